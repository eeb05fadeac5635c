/*
 * A horizontal row of text tabs with a coloured bar drawn beneath the selected one. addTab
 * inflates and appends a tab. A tab click, or a call to selectTab, records the index, recolours
 * the tab texts and redraws. onDraw places the bar by summing child widths. A tap also reports the
 * index and text to the registered TabSelectListener, and the selected index is kept across state
 * save and restore.
 */
package com.pridelia.choblet.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridelia.choblet.R;

public class MaterialTabStrip extends LinearLayout {

	public interface TabSelectListener {
		public void tabSelected(int position, String title);
	}
	
	private final Paint mSelectedIndicatorPaint;

	private final int mSelectedIndicatorThickness;

	private int mSelectedTab;

	private int mNormalColor;

	private int mSelectorColor;

	@SuppressWarnings("unused")
	private int mSelectorPosition;
	private TabSelectListener mListener;

	public MaterialTabStrip(Context context) {
		this(context, null);
	}

	public MaterialTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Enable the Tab Strip's own draw phase so the indicator gets drawn.
		setWillNotDraw(false);

		setOrientation(HORIZONTAL);
		mNormalColor = context.getResources().getColor(R.color.darkgrey);
		mSelectorColor = context.getResources().getColor(R.color.tabSelector);
		mSelectedIndicatorThickness = getResources().getDimensionPixelOffset(
				R.dimen.tabs_indicator_thickness);
		mSelectedIndicatorPaint = new Paint();
		mSelectedIndicatorPaint.setColor(mSelectorColor);
		// The bottom padding reserves a strip as tall as the indicator so tabs are laid out above
		// it, and disabling clip-to-padding keeps the bar drawn there visible.
		setPadding(0, 0, 0, mSelectedIndicatorThickness);
		setClipToPadding(false);

		// Layout previews get three sample tabs with the first selected.
		if (isInEditMode()) {
			addTab("Tab 1");
			addTab("Tab 2");
			addTab("Tab 3");
			selectTab(0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getChildCount() != 0) {
			final int height = getHeight();
			int left = 0;
			// The bar's left edge is the sum of the widths of all earlier tabs; with widths 100
			// and 120 and tab 2 selected, left is 220 and right is 220 plus tab 2's width.
			for (int i = 0; i < mSelectedTab; i++) {
				left += getTabWidth(i);
			}
			final int right = left + getTabWidth(mSelectedTab);

			// Draw the indicator under the selected tab
			canvas.drawRect(left, height - mSelectedIndicatorThickness, right,
					height, mSelectedIndicatorPaint);

		}
	}

	private int getTabWidth(int position) {
		// Out-of-range positions count as zero width, so an index past the last tab yields a
		// zero-width bar at the far right.
		if (position < 0 || position >= getChildCount()
				|| getChildAt(position) == null) {
			return 0;
		}
		return getChildAt(position).getWidth();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// The parent's state is nested in the Bundle so onRestoreInstanceState can unwrap it
		// before passing it on.
		Bundle instance = new Bundle();
		instance.putParcelable("instanceState", super.onSaveInstanceState());
		instance.putInt("selectorPosition", mSelectorPosition);
		instance.putInt("selectedTab", mSelectedTab);
		return instance;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle instance = (Bundle) state;
			mSelectorPosition = instance.getInt("selectorPosition");
			// Only tabs already added at this point get recoloured.
			selectTab(instance.getInt("selectedTab"));
			state = instance.getParcelable("instanceState");

		}
		super.onRestoreInstanceState(state);
	}

	public void setTabSelectListener(TabSelectListener listener) {
		mListener = listener;
	}

	protected TextView createTab(final Context context) {
		TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.view_tab, this, false);
		
		// The inflated layout params are replaced with wrap-content in both directions.
		LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lp);

		return view;

	}

	public void addTab(final CharSequence title) {
		OnClickListener tabClickListener = new TabClickListener();

		TextView view = createTab(getContext());
		view.setText(title);
		view.setOnClickListener(tabClickListener);
		addView(view);

	}

	public void selectTab(int position) {

		// No range check; an unmatched index leaves every tab in the normal colour.
		mSelectedTab = position;

		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setTextColor(i == position ? mSelectorColor : mNormalColor);
		}
		invalidate();

	}

	private class TabClickListener implements OnClickListener {

		@Override
		public void onClick(View tabView) {
			for (int i = 0; i < getChildCount(); i++) {
				// The clicked tab's index is found by identity among the current children.
				if (getChildAt(i) == tabView) {
					selectTab(i);
					if (mListener != null) {
						mListener.tabSelected(i, ((TextView) getChildAt(i))
								.getText().toString());
					}
				}
			}
		}
	}

}
