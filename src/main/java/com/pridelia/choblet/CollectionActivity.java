/*
 * Runs the main screen as a three-page pager for places, deals and settings, under a custom action
 * bar with search, region, map and done controls and a row of radio tabs. Filter, place-type and
 * area changes are pushed into every page fragment that implements IPageFragment, and the pager,
 * radio tabs and title are kept in step through their change listeners. A timer checks location
 * services every two seconds on the UI thread and shows a settings dialog when they are off. On
 * the first resume and after a return from the background, it resets to the first page and fetches
 * transactions, whose result decides whether the places overlay is shown.
 */
package com.pridelia.choblet;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.MapsInitializer;
import com.pridelia.choblet.service.FetchTransactionsTask;
import com.pridelia.choblet.service.FetchTransactionsTaskListener;
import com.pridelia.choblet.util.Fonts;
import com.pridelia.choblet.util.MaterialTabStrip;
import com.pridelia.choblet.util.NullSafeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Receives fetched transactions through onFetchedTransactions and background notices through
 * onApplicationWentToBackground, which MemoryBoss calls once registered as a component callback.
 */
public class CollectionActivity extends FragmentActivity
								implements FetchTransactionsTaskListener, MemoryBossListener
{
	private final static String TAG = "Collection Activity";
	private final static String SHOWED_TUTORIAL_KEY = "ShowedTutorial";
	/**
	 * Intent extra key read by getIncomingFenceID.
	 */
	public static String EXTRA_GEOFENCE_ID = "geofence_id";

	/**
	 * Current type and area filters, stored lowercased, with null meaning all; selectRegion(area,
	 * type) writes them, and the spinner and tab paths each keep one of them unchanged.
	 */
	String placeType;
	String placeArea;
	String allTypes;
	String deliveryCode;
	String email;
	String savings;
	String userType;
	int status;
	private CharSequence mTitle;

	Choblet choblet = Choblet.getInstance();
	JSONObject jsonResponse;
	ViewPager m_vwPager;

	View m_vwActionBar;
	/**
	 * Starts true so the first onResume also resets the page and fetches transactions, and is set
	 * true again whenever the app goes to the background.
	 */
	boolean m_bWentToBackground = true;

	PagerAdapter m_pagerAdapter;
	ArrayAdapter<String> m_placeAreaAdapter;

	/**
	 * Non-null only while an overlay is attached, and createOverlay and removeOverlay both guard
	 * on it.
	 */
	View m_vwPlacesOverlayParent;
	View m_vwSlideOutParent;
	MaterialTabStrip m_placesTab;

	ViewGroup m_layoutRegions;
	View m_layoutPlaceholder;
	RelativeLayout m_layoutSearch;
	TextView m_editSearchText;

	ToggleButton m_toggleMap;
	ImageView m_btnJiggles;
	ImageView m_btnSearch;
	ImageView m_btnRegions;
	
	TextView m_btnDone;
	TextView m_selectedPlace;
	TextView textTitle;
	
	SharedPreferences m_prefs;
	Spinner m_placeAreas;
	/**
	 * Non-null from the moment the dialog is built until 2 seconds after it is dismissed, which
	 * stops the 2-second poll from stacking dialogs.
	 */
	AlertDialog m_alertLocationServices = null;
	MemoryBoss m_memoryboss;
	
	RadioGroup radioTabGroup;
	RadioButton radioPlaces, radioDeals, radioSettings;
	/**
	 * Limits the overlay decision in onFetchedTransactions to the first result this activity
	 * receives.
	 */
	private boolean shownOverlay = false;
	private Timer locationServicesTimer;


	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);

		Log.d(TAG, "onCreate Called");
		
		// Must be unregistered in onDestroy, which it is, before the activity goes away.
		m_memoryboss = new MemoryBoss(this);
		registerComponentCallbacks(m_memoryboss);
		choblet.setCollectionActivity(this);
		
		m_prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());

		MapsInitializer.initialize(getApplicationContext());
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(R.color.chobletRed)));
			// The title, selected-place label and buttons found below all live in this inflated
			// custom view.
			m_vwActionBar = getLayoutInflater().inflate(R.layout.fragment_actionbar,
					null);
			actionBar.setCustomView(m_vwActionBar);
			actionBar.setDisplayShowCustomEnabled(true);

			textTitle = (TextView) m_vwActionBar.findViewById(R.id.textTitle);
			textTitle.setText("");
			textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
			textTitle.setTextSize(21);
		}

		m_placesTab = (MaterialTabStrip) findViewById(R.id.placeTabStrip);
		m_placesTab.setTabSelectListener(new MaterialTabStrip.TabSelectListener()
		{
			public void tabSelected(int tabIndex, String tabText)
			{
				// Tab 0 is the heading that getDistinctField puts first, so it maps to null,
				// meaning all types.
				CollectionActivity.this.selectPlaceType(tabIndex == 0 ? null : tabText);
			}
		});
		
		m_toggleMap = (ToggleButton) findViewById(R.id.toggleMap);
		m_toggleMap.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Only the visible page switches map mode, and its buttons are then refreshed
					// for the new state.
					IPageFragment fragContent = getContentFragment();
					if (fragContent != null)
						fragContent.showMap(isChecked);
					
					// Only switching the map on collapses the regions panel and lifts the pager;
					// switching it off leaves the layout as it is.
					if (isChecked)
					{
						m_layoutRegions.setVisibility(View.INVISIBLE);
						animatePagerTop(0);
					}
						
					updateActionBarButtons();
				}
			}
		);

		m_layoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
		m_layoutSearch.setVisibility(View.INVISIBLE);

		m_layoutRegions = (ViewGroup) findViewById(R.id.layoutRegions);
		m_layoutRegions.setVisibility(View.INVISIBLE);

		m_layoutPlaceholder = findViewById(R.id.layoutPlaceholder);
		m_layoutPlaceholder.setVisibility(View.VISIBLE);
		
		m_editSearchText = (TextView) findViewById(R.id.editSearchText);
		m_editSearchText.setText("");
		m_editSearchText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// The filter is stripped of accents and lowercased, and the placeholder shows only
				// while it is empty; only the current page receives it.
				String strFilter = NullSafeUtils.deAccent(s.toString()).toLowerCase();
				m_layoutPlaceholder.setVisibility(NullSafeUtils.isEmpty(strFilter) ? View.VISIBLE : View.INVISIBLE);
	
				int page = CollectionActivity.this.m_vwPager.getCurrentItem();
				Fragment frag = CollectionActivity.this.m_pagerAdapter.getItem(page);
				if (frag instanceof IPageFragment)
				{
					IPageFragment pagefragment = (IPageFragment) frag;
					pagefragment.setFilter(strFilter);
				}
			}
		});

		// Tapping the selected area text behaves like the regions button.
		m_selectedPlace = (TextView) m_vwActionBar.findViewById(R.id.abSelectedPlace);
		m_selectedPlace.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				toggleRegions();
			}
		});

		m_btnDone = (TextView) m_vwActionBar.findViewById(R.id.abDone);
		m_btnDone.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Unchecking the toggle fires its listener, which leaves map mode and swaps Done
				// back for the regions controls.
				m_toggleMap.setChecked(false);
			}
		});

		m_btnSearch = (ImageView) m_vwActionBar.findViewById(R.id.imgSearch);
		m_btnSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Any open overlay is dismissed first, and opening search hides the regions panel
				// so only one panel pushes the pager down.
				removeOverlay();
				int visibility = m_layoutSearch.getVisibility();
				if (visibility != View.VISIBLE)
				{
					// Make the search field visible
					m_editSearchText.setText("");
					m_layoutSearch.setVisibility(View.VISIBLE);
					m_layoutRegions.setVisibility(View.INVISIBLE);
					// The pager slides down by the panel's height so the panel shows above it.
					animatePagerTop(m_layoutSearch.getHeight());
				}
				else
				{
					// Hide the search field
					m_layoutSearch.setVisibility(View.INVISIBLE);
					animatePagerTop(0);
				}
			}
		});

		m_btnRegions = (ImageView) m_vwActionBar.findViewById(R.id.imgRegions);
		m_btnRegions.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				toggleRegions();
			}
		});

		// These must be found before initContentViews, which checks radioPlaces and calls the
		// radio buttons from its listeners.
		radioTabGroup = (RadioGroup) findViewById(R.id.radioTabGroup);
		radioPlaces = (RadioButton) findViewById(R.id.radioPlaces);
		radioDeals = (RadioButton) findViewById(R.id.radioDeals);
		radioSettings = (RadioButton)findViewById(R.id.radioSettings);

		initContentViews();

		// Create a Runnable handler for the checkLocationServices
		Runnable RunnableCheckLocationServices = new Runnable()
		{
			public void run()
			{
				CollectionActivity.this.checkLocationServices();
			}
		};

		// Check quickly and periodically for location services
		locationServicesTimer = new Timer();
		// The timer task runs on a background thread, so it posts the check to the UI thread; a
		// delay of 0 and a period of 2000 ms mean an immediate check and then one every two
		// seconds until onDestroy cancels it.
		locationServicesTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				runOnUiThread(RunnableCheckLocationServices);
			}
		}, 0, 2000);

		getIncomingFenceID();
		
		// If this is a GUEST user, we will need to hide a few things
		if (choblet.isGuestUser())
		{
			// Guests lose the settings tab and its spacer, and the guest icon closes this screen.
			radioSettings.setVisibility(View.GONE);
			findViewById(R.id.spacer).setVisibility(View.GONE);
			m_vwActionBar.findViewById(R.id.imgGuest).setVisibility(View.VISIBLE);
			m_vwActionBar.findViewById(R.id.imgGuest).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}

		// Both calls read the same cached location list; with no locations the tabs hold only the
		// all-types heading.
		checkLocationsAvailable();
		populatePlaceTypeTabs();
	}

	/**
	 * Shows or hides the regions panel, hiding search when it opens and rebuilding the spinner
	 * each time so its selection matches placeArea.
	 */
	private void toggleRegions()
	{
		removeOverlay();
		
		int vis = m_layoutRegions.getVisibility();
		if (vis != View.VISIBLE)
		{
			m_layoutRegions.setVisibility(View.VISIBLE);
			m_layoutSearch.setVisibility(View.INVISIBLE);
			populatePlaceAreas();
			animatePagerTop(m_layoutRegions.getHeight());
		}
		else
		{
			// Hide the regions panel
			m_layoutRegions.setVisibility(View.INVISIBLE);
			animatePagerTop(0);
		}
	}

	/**
	 * Shows a non-cancelable notice when the cached location list is empty; its only button just
	 * closes it.
	 */
	private void checkLocationsAvailable()
	{
		LocationsSingleton singleton = LocationsSingleton.get(getApplicationContext());
		ArrayList<JSONObject> locations = singleton.getLocations();	// Should we make another call to server in background?
		if (locations.isEmpty())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sorry)
				.setMessage(R.string.noWobletAtYourLocation)
				.setCancelable(false)
				.setPositiveButton(R.string.bummer, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				})
				.setIcon(R.drawable.choblet_small_logo)
				.show();
		}
	}

	/**
	 * Moves the pager to the Y position topInset over 150 ms. 0 puts it back
	 * at the top.
	 */
	private void animatePagerTop(int topInset)
	{
		// Never animate if the values are the same
		if (m_vwPager.getY() != topInset)
			m_vwPager.animate().y(topInset).setDuration(150).start();
	}

	/**
	 * Returns the page fragment for the current pager position, or null when that fragment is not
	 * an IPageFragment.
	 */
	private IPageFragment getContentFragment()
	{
		int page = m_vwPager.getCurrentItem();
		Fragment frag = m_pagerAdapter.getItem(page);
		IPageFragment pagefragment = null;
		if (frag instanceof IPageFragment)
			pagefragment = (IPageFragment) frag;
		
		return pagefragment;
	}

	/**
	 * Each page decides whether search, map toggle and type tabs show; in map mode the regions
	 * button and label give way to Done, and a page that is not an IPageFragment hides every
	 * button.
	 */
	public void updateActionBarButtons()
	{
		int page = m_vwPager.getCurrentItem();
		Fragment frag = m_pagerAdapter.getItem(page);
		if (frag instanceof IPageFragment)
		{
			IPageFragment pagefragment = (IPageFragment) frag;
			m_btnSearch.setVisibility(pagefragment.showSearchButton() ? View.VISIBLE : View.INVISIBLE);
			m_toggleMap.setVisibility(pagefragment.showMapButton() ? View.VISIBLE : View.INVISIBLE);
			m_placesTab.setVisibility(pagefragment.showPlacesTab() ? View.VISIBLE : View.GONE);
			if (m_toggleMap.isChecked())
			{
				m_btnRegions.setVisibility(View.INVISIBLE);
				m_selectedPlace.setVisibility(View.INVISIBLE);
				m_btnDone.setVisibility(View.VISIBLE);
			}
			else
			{
				m_btnRegions.setVisibility(pagefragment.showRegionsButton() ? View.VISIBLE : View.INVISIBLE);
				m_selectedPlace.setVisibility(pagefragment.showRegionsButton() ? View.VISIBLE : View.INVISIBLE);
				m_btnDone.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			m_btnRegions.setVisibility(View.INVISIBLE);
			m_selectedPlace.setVisibility(View.INVISIBLE);
			m_btnSearch.setVisibility(View.INVISIBLE);
			m_toggleMap.setVisibility(View.INVISIBLE);
			m_btnDone.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// The location check and the memory callbacks end with this screen.
		locationServicesTimer.cancel();
		unregisterComponentCallbacks(m_memoryboss);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The fetch result arrives later through onFetchedTransactions.
		if (m_bWentToBackground)
		{
			m_bWentToBackground = false;
			if (m_vwPager != null)
				m_vwPager.setCurrentItem(0);
			
			FetchTransactionsTask task = new FetchTransactionsTask(this, this, choblet.getEmail(), choblet.getToken());
			task.execute();
		}

		// Don't show the warning dialog unless enough time has elapsed. This timer
		// resets after onDismiss
		checkLocationServices();
	}
	
	@Override
	public void onBackPressed()
	{
		// Consume the back button press, for now
	}

	/**
	 * Builds its three fragments once and returns the same instance for a position on every call,
	 * which lets the activity reach the live pages through getItem.
	 */
	public class PagerAdapter extends FragmentPagerAdapter
	{
		ArrayList<Fragment> listPages = new ArrayList<Fragment>();
		
		public PagerAdapter(FragmentManager fm)
		{
			super(fm);

			listPages.add(new LocationListFragment());
			listPages.add(new DealListFragment());
			listPages.add(new SettingsListFragment());
		}

		@Override
		public Fragment getItem(int index)
		{
			if (listPages.size() == 0)
				return null;
			
			// Out-of-range positions are clamped to the last page, so getItem(5) returns the
			// settings fragment.
			if (index >= listPages.size())
				index = listPages.size() - 1;
			
			return listPages.get(index);
		}

		@Override
		public int getCount()
		{
			return listPages.size();
		}
		
		/**
		 * Positions outside 0 to 2 get an empty title.
		 */
		public CharSequence getPageTitle(int position)
		{
			String title = "";
		     switch (position)
		     {
		     	case 0:  title = CollectionActivity.this.getResources().getString(R.string.homePlaces); break;
		     	case 1:  title = CollectionActivity.this.getResources().getString(R.string.homeDeals); break;
		     	case 2:  title = CollectionActivity.this.getResources().getString(R.string.homeSettings); break;
		     }
		     return title;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Only logs and does not call the superclass, so pages stay attached to the pager.
			Log.d(TAG, "destroy!");
		}
	}

	void initContentViews()
	{
		m_pagerAdapter = new PagerAdapter(getSupportFragmentManager());
		m_vwPager = (ViewPager)findViewById(R.id.collectionPager);
		m_vwPager.setAdapter(m_pagerAdapter);
		m_vwPager.setOnPageChangeListener(
			new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrollStateChanged(int state)
				{
				}
	
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}
	
				@Override
				public void onPageSelected(int position)
				{
					// Only the places page, position 0, keeps the overlay.
					if (position != 0)
						removeOverlay();

					textTitle.setText(CollectionActivity.this.m_pagerAdapter.getPageTitle(position));

					// Collapse everything
					m_layoutSearch.setVisibility(View.INVISIBLE);
					m_layoutRegions.setVisibility(View.INVISIBLE);
					animatePagerTop(0);
					
					// Clear everything if the user swipes
					m_editSearchText.setText("");
					if (m_toggleMap.isChecked())
						m_toggleMap.setChecked(false);
					
					// Show what is necessary for this page
					for (int i = 0; i < m_pagerAdapter.getCount(); i++)
					{
						Fragment frag = m_pagerAdapter.getItem(i);
						if (frag instanceof IPageFragment)
						{
							IPageFragment pagefragment = (IPageFragment) frag;
							pagefragment.showMap(false);
							pagefragment.setFilter("");
						}
					}
	
					// Checking the radio fires the radio listener, which finds the pager already
					// on this page and only sets the title.
					switch (position)
					{
						case 0: radioPlaces.setChecked(true); break;
						case 1: radioDeals.setChecked(true); break;
						case 2: radioSettings.setChecked(true); break;
					}
					
					updateActionBarButtons();
				}
			}
		);

		// Clearing before the listener is attached means the later setChecked on radioPlaces is
		// seen as a change and sets the title.
		radioTabGroup.clearCheck();
		radioTabGroup.setOnCheckedChangeListener(
			new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					if (checkedId != R.id.radioPlaces)
						CollectionActivity.this.removeOverlay();
					
					int prev_page = CollectionActivity.this.m_vwPager.getCurrentItem();
					int page_count = CollectionActivity.this.m_pagerAdapter.getCount();
					int page = prev_page;

					// A page is chosen only if the adapter has that many pages; otherwise the
					// pager stays where it is.
					if (checkedId == R.id.radioPlaces && page_count > 0)
						page = 0;
					else if (checkedId == R.id.radioDeals && page_count > 1)
						page = 1;
					else if (checkedId == R.id.radioSettings && page_count > 2)
						page = 2;
					
					// Moving the pager fires onPageSelected, which collapses the panels and syncs
					// the buttons.
					if (page != prev_page)
						CollectionActivity.this.m_vwPager.setCurrentItem(page);
					
					if (CollectionActivity.this.textTitle != null)
						textTitle.setText(CollectionActivity.this.m_pagerAdapter.getPageTitle(page));
				}
			}
		);

		m_vwPager.setCurrentItem(0);
		textTitle.setText(m_pagerAdapter.getPageTitle(0));
		radioPlaces.setChecked(true);

		m_placeAreas = (Spinner) findViewById(R.id.region_area);
		findViewById(R.id.regions_go).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CollectionActivity.this.selectRegion();
			}
		});
	}
	
	private void selectRegion()
	{
		// Spinner position 0 is the all-areas heading, so it maps to null, and the current place
		// type is kept.
		String tempPlaceArea = m_placeAreas.getSelectedItemPosition() == 0 ? null : m_placeAreas.getSelectedItem().toString();
		selectRegion(tempPlaceArea, placeType);
	}
	
	/**
	 * Keeps the current area and changes only the type.
	 */
	private void selectPlaceType(String type)
	{
		// Changing the place type
		selectRegion(placeArea, type);
	}
	
	// Pass in null for allAreas or allTypes for all areas / types
	private void selectRegion(String area, String type)
	{
		// Example: selectRegion("Midtown", null) stores "midtown" and null, hands both to every
		// page and shows "Midtown" in the label.
		String tempPlaceArea = area == null ? null : area.toLowerCase();
		String tempPlaceType = type == null ? null : type.toLowerCase();

		placeArea = tempPlaceArea;
		placeType = tempPlaceType;
		
		for (int i = 0; i < m_pagerAdapter.getCount(); i++)
		{
			Fragment frag = m_pagerAdapter.getItem(i);
			if (frag == null || !(frag instanceof IPageFragment))
				continue;
			
			IPageFragment pagefragment = (IPageFragment) frag;
			pagefragment.setPlaceTypeAndArea(tempPlaceArea, tempPlaceType);
		}

		m_selectedPlace.setText(area == null ? "" : area);
		// The pager returns to the top, but the regions panel's visibility is left as it is.
		animatePagerTop(0);
	}
	
	void createOverlay()
	{
		// Does nothing while an overlay is already shown.
		if (m_vwPlacesOverlayParent != null)
			return;
		
		RelativeLayout layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
		m_vwPlacesOverlayParent = getLayoutInflater().inflate(R.layout.place_overlay_view, null);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutContent.addView(m_vwPlacesOverlayParent, lp);

		View vwOverlay = m_vwPlacesOverlayParent.findViewById(R.id.vwOverlay);

		Animation downAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_overlay_down);
		vwOverlay.startAnimation(downAnimation);

		// Any touch on the overlay removes it and is consumed, so it never reaches the views
		// beneath.
		m_vwPlacesOverlayParent.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				removeOverlay();
				return true;
			}
		});
	}
	
	boolean removeOverlay()
	{
		// Returns false when no overlay is shown, and true once the exit animation has been
		// started.
		if (m_vwPlacesOverlayParent == null)
			return false;
		
		final View vwOverlayParent = m_vwPlacesOverlayParent;
		// The field is cleared at once, so repeated calls return false and a new overlay can be
		// created while the old one animates out.
		m_vwPlacesOverlayParent = null;

		Animation upAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_overlay_up);
		upAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				RelativeLayout layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
				// The captured view is removed only after the upward animation ends.
				layoutContent.removeView(vwOverlayParent);
			}
		});
		
		View vwOverlay = vwOverlayParent.findViewById(R.id.vwOverlay);
		vwOverlay.startAnimation(upAnimation);

		return true;
	}
	
	
	private void populatePlaceTypeTabs()
	{
		List<String> listPlaceTypes = getPlaceTypes();
		// Tabs follow getPlaceTypes order, so the heading sits at index 0 as the tab listener
		// expects.
		for (String type : listPlaceTypes)
			m_placesTab.addTab(type);
	}

	private void populatePlaceAreas()
	{
		getContentFragment();
		List<String> listPlaceAreas = getPlaceAreas();
		
		// Picks the entry equal to placeArea ignoring case; with a null area or no match it stays
		// 0, the heading. For a list of heading, "Eastside", "Midtown" and an area of "midtown",
		// pos becomes 2.
		int pos = 0;
		for (int i = 0; i < listPlaceAreas.size(); i++)
		{
			String strArea = listPlaceAreas.get(i);
			if (placeArea != null && placeArea.compareToIgnoreCase(strArea) == 0)
				pos = i;
		}
		
		m_placeAreaAdapter = new ArrayAdapter<String>(this, R.layout.item_spinner, R.id.place_type_name, listPlaceAreas);
		m_placeAreaAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
		m_placeAreas.setAdapter(m_placeAreaAdapter);
		m_placeAreas.setSelection(pos);
	}

	private List<String> getPlaceTypes()
	{
		return getDistinctField("placeType", R.string.all_types);
	}
	
	private List<String> getPlaceAreas()
	{

		return getDistinctField("neighborhood", R.string.all_areas);
	}

	/**
	 * Collects each distinct string value of the field across all cached locations, skipping any
	 * that throw on lookup, then sorts them and puts the heading first; values "Park", "Cafe",
	 * "Park" give heading, "Cafe", "Park".
	 */
	private List<String> getDistinctField(String field, int headingId)
	{
		ArrayList<String> listValues = new ArrayList<String>();
		ArrayList<JSONObject> listPlaces = LocationsSingleton.get(this).getLocations();
		for (JSONObject jsonPlace : listPlaces) {
			try {
				String value = jsonPlace.getString(field);
				if (!listValues.contains(value))
					listValues.add(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Put them in sorted order
		Collections.sort(listValues);
		
		// Add the "All" button to the top.
		listValues.add(0, getString(headingId));
		return listValues;
	}

	/**
	 * Runs on resume and on every timer tick. When location is on, it dismisses any open dialog;
	 * when it is off and no dialog exists, it builds one whose Yes button opens the system
	 * location settings.
	 */
	protected void checkLocationServices()
	{
		if (Choblet.isLocationEnabled(this))
		{
			if (m_alertLocationServices != null)
				m_alertLocationServices.dismiss();
		}
		else
		{
			if (m_alertLocationServices == null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.locationServicesNotAvailableTitle);
				builder.setMessage(R.string.locationServicesNotAvailableMessage);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int which)
					{
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});

				builder.setNegativeButton(R.string.no, null);
				m_alertLocationServices = builder.create();
				// The field is cleared only 2 seconds after dismissal, so with the 2-second poll
				// the dialog can return about 2 to 4 seconds later.
				m_alertLocationServices.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Give it a couple seconds before showing again
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								m_alertLocationServices = null;
							}
						}, 2000);
					}
				});

				m_alertLocationServices.show();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Takes the latest parsable createDate, skipping entries that are missing or fail to parse,
	 * and counts whole days from midnight of that date to now.
	 */
	@Override
	public void onFetchedTransactions(ArrayList<JSONObject> listTransactions) {
		if (shownOverlay) return;
		shownOverlay = true;

		// Find the most recent sale
		SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateLast = null;
		for (JSONObject jsonTransaction : listTransactions)
		{
			try
			{
				String strDate = jsonTransaction.getString("createDate");
				Date date = dateParser.parse(strDate);
				if (dateLast == null || dateLast.compareTo(date) < 0)
					dateLast = date;
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
			
		long daysSinceLastTransaction = -1;
		if (dateLast != null)
		{
			Calendar calLastTransaction = Calendar.getInstance();
			calLastTransaction.setTime(dateLast);
			calLastTransaction.set(Calendar.HOUR_OF_DAY, 0);
			calLastTransaction.set(Calendar.MINUTE, 0);
			calLastTransaction.set(Calendar.SECOND, 0);
			calLastTransaction.set(Calendar.MILLISECOND, 0);

			Calendar calNow = Calendar.getInstance();
			// Example: a last sale at 23:00 one day, checked at 01:00 the next, is 25 hours after
			// its midnight, which gives 1 day.
			daysSinceLastTransaction = (calNow.getTimeInMillis() - calLastTransaction.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
		}

		// The overlay shows when no date could be read, which leaves -1, or when the last sale is
		// more than 30 days old.
		if (daysSinceLastTransaction < 0 || daysSinceLastTransaction > 30)
			createOverlay();
	}

	@Override
	public void onApplicationWentToBackground() {
		// The next onResume then returns to the first page and fetches transactions again.
		m_bWentToBackground = true;
	}


	/**
	 * Returns the geofence ID passed by the intent
	 * @return int geofence ID
	 */
	private int getIncomingFenceID() {
		if (getIntent() != null && getIntent().hasExtra(EXTRA_GEOFENCE_ID)) {
			return getIntent().getIntExtra(EXTRA_GEOFENCE_ID, -1);
		}

		// -1 stands for no intent or no geofence extra.
		return -1;
	}
}
