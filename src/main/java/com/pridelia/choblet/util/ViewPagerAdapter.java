/*
 * Lets a ViewPager show plain views. Subclasses build each page in getView, instantiateItem adds
 * that page to the pager and returns the view itself as the page's key, destroyItem removes it
 * again, and isViewFromObject matches by identity.
 */
package com.pridelia.choblet.util;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter whose pages are plain views made by getView.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

	private final Activity m_activity;

	public ViewPagerAdapter(Activity activity) {
		m_activity = activity;
	}

	public abstract View getView(int position, ViewPager pager);

	protected View inflate(int layoutId) {
		// The view is inflated with no parent, so it gets no layout params from the pager until
		// instantiateItem adds it.
		return m_activity.getLayoutInflater().inflate(layoutId, null);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = getView(position, (ViewPager) container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
