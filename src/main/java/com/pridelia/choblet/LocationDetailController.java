/*
 * Shows the detail screen for one location, passed in as a JSON string under EXTRA_LOCATION and
 * parsed once in onCreate into mLocation, which later handlers and tasks keep reading. onCreate
 * fills the action bar, a static map with a marker, the address, price and mode icons, the rewards
 * list with its points ring, the photo pager and the business text. Redeeming a reward and joining
 * the wireless queue both show m_dialogWait and run LoginTask, then start a task whose result
 * returns through onRedeemedReward or onUseWobleWirelessAddToQueue, which dismiss that dialog.
 * FavoriteTask and UnfavoriteTask post to the service URL, share the status field, and on success
 * update LocationsSingleton and swap the favourite button's listener.
 */
package com.pridelia.choblet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.pridelia.choblet.service.LoginTask;
import com.pridelia.choblet.service.LoginTaskListener;
import com.pridelia.choblet.service.RedeemRewardTask;
import com.pridelia.choblet.service.RedeemRewardTaskListener;
import com.pridelia.choblet.service.UseWobleWirelessAddToQueueTask;
import com.pridelia.choblet.service.UseWobleWirelessAddToQueueTaskListener;
import com.pridelia.choblet.util.AndroidUtils;
import com.pridelia.choblet.util.Fonts;
import com.pridelia.choblet.util.ViewPagerAdapter;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both task listener interfaces so RedeemRewardTask and UseWobleWirelessAddToQueueTask
 * can hand their status back to this activity.
 */
public class LocationDetailController extends FragmentActivity implements
		RedeemRewardTaskListener, UseWobleWirelessAddToQueueTaskListener {
	/**
	 * Intent extra key for the location; onCreate casts the extra to String and parses it as a
	 * JSON object.
	 */
	public final static String EXTRA_LOCATION = "choblet.LOCATION";
	public final static String EXTRA_DEAL = "choblet.DEAL";
	private final static String TAG = "Location Activity";
	GoogleMap map;
	TextView name;
	TextView totalPoints;
	TextView textTitle;
	TextView textUseWoblet;
	ImageButton favorite;
	String locName;
	String citystate;
	/**
	 * token, email and locID are rewritten by each favourite task from the Choblet singleton and
	 * mLocation just before it builds its request body.
	 */
	String token;
	String email;
	String locID;
	/**
	 * Holds the last parsed favourite-request status; if a request throws before parsing, the task
	 * returns whatever an earlier call left here, 0 at first.
	 */
	int status;
	/**
	 * Read from the location's pointsEarned only when it has rewards; each confirmed redemption
	 * lowers it locally and pushes the new value to LocationsSingleton.
	 */
	int pointsEarned;
	/**
	 * Set in onCreate from mLocation; used for the wireless queue request and for
	 * LocationsSingleton updates.
	 */
	String locationID;
	LatLng locLatLon;
	LinearLayout layoutRewards;
	View layoutPointsStatus;
	JSONArray rewards;
	JSONObject mLocation;
	View vwActionBar;
	/**
	 * Wait dialog shown before a login-then-request chain; the listener callbacks dismiss it and
	 * set it back to null.
	 */
	ProgressDialog m_dialogWait;
	PointsCircleView pointsCircle;
	/**
	 * Rewards keyed by pointsRequired, so iteration yields rows in ascending cost; two rewards
	 * with the same cost leave only the one put last.
	 */
	TreeMap<Integer, JSONObject> mapRewards;

	/**
	 * Supplies the stored email, password, token and formatted card code used by every request and
	 * dialog here.
	 */
	Choblet choblet = Choblet.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate(Bundle) called");
		setContentView(R.layout.activity_location_detail);

		// The action bar setup, including vwActionBar and textTitle, runs only when getActionBar
		// returns non-null.
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(R.color.chobletRed)));
			actionBar.setTitle(R.string.app_name);

			// Custom action bar layout; its imgRegions is hidden here and its imgSearch is reused
			// at the end of onCreate as the share button.
			vwActionBar = getLayoutInflater().inflate(
					R.layout.fragment_actionbar, null);

			vwActionBar.findViewById(R.id.imgRegions).setVisibility(View.GONE);

			actionBar.setCustomView(vwActionBar);
			actionBar.setDisplayShowCustomEnabled(true);

			textTitle = (TextView) vwActionBar.findViewById(R.id.textTitle);
			textTitle.setText(R.string.app_name);
			textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
			textTitle.setTextSize(21f);
		}

		pointsCircle = (PointsCircleView) findViewById(R.id.vwPointsCircle);

		try {
			// If the extra is missing or not valid JSON, the failure is only logged and mLocation
			// stays null.
			mLocation = new JSONObject(
					(String) this.getIntent().getSerializableExtra(
							EXTRA_LOCATION));
		} catch (Exception e) {
			Log.d(TAG, "mLocation exception caught");
		}

		Log.d(TAG, "location Data: " + mLocation.toString());

		try// locationID
		{
			// Each section sits in its own try, so a missing key skips only that section and the
			// rest of the screen still fills.
			locationID = mLocation.getString("locationID");
			Log.d(TAG, "LocationID is :" + locationID);
		} catch (Exception e) {
			Log.d(TAG, "locationID exception caught");
		}

		try // map position and place name
		{
			// When lat or lon is missing, locLatLon stays null and the map section below adds no
			// marker.
			locLatLon = new LatLng(mLocation.getDouble("lat"),
					mLocation.getDouble("lon"));
			locName = mLocation.getString("placeName");

		} catch (Exception e) {
			Log.d(TAG, "exception caught on map stuff");
			e.printStackTrace();
		}

		try // wireless choblet button
		{
			View useWoblet = this.findViewById(R.id.useWoblet);

			// Sit-down locations join a queue over the network; all others show a QR code locally.
			if (isSitDown()) {
				useWoblet.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Choblet.getInstance().isGuestUser()) {
							Choblet.getInstance().returnToStartup(LocationDetailController.this);
						}
						else
						{
							
							// Non-cancellable so the user waits for onUseWobleWirelessAddToQueue,
							// which dismisses it.
							m_dialogWait = new ProgressDialog(
									LocationDetailController.this);
							m_dialogWait.setMessage(getResources().getString(
									R.string.pleaseWait));
							m_dialogWait.setCancelable(false);
							m_dialogWait.show();
							new LoginTask(LocationDetailController.this,
									choblet.getEmail(), choblet.getPassword(),
									new LoginTaskListener() {

										public void onLoginResult(int status,
												int errorID, String errorMessage) {
											// The queue request is built inside the login
											// callback, so it reads choblet.getToken() only after the
											// login task has finished. It runs whatever login
											// status comes back.
											new UseWobleWirelessAddToQueueTask(
													choblet.getToken(),
													locationID,
													LocationDetailController.this,
													LocationDetailController.this)
													.execute();

										}

									}).execute();

						}
					}
				});
			} else {
				useWoblet.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Choblet.getInstance().isGuestUser())
						{
							Choblet.getInstance().returnToStartup(LocationDetailController.this);
						}
						else
							showUseWobletQRCode(0);
					}
				});
			}
		} catch (Exception e) {
			Log.d(TAG, "wireless choblet exception caught");
		}

		// Favourite button: starts from isFavorite; FavoriteTask and UnfavoriteTask rewire it.
		favorite = (ImageButton) findViewById(R.id.favorite);
		// optString yields an empty string for a missing key, so only an exact "1" counts as
		// favourite.
		final boolean isFavorite = "1".equals(mLocation.optString("isFavorite"));
		favorite.setImageResource(isFavorite ? R.drawable.favorite : R.drawable.favorite_grey);
		favorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This listener keeps the isFavorite value from onCreate; a successful task's
				// onPostExecute replaces it with a listener matching the new state.
				favorite.setImageResource(isFavorite ? R.drawable.favorite_grey : R.drawable.favorite);
				if (isFavorite) new UnfavoriteTask().execute(); else new FavoriteTask().execute();
			}
		});

		Log.d(TAG, locLatLon + "  " + locName);
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.locationMap);
		// When getMap returns null the map field stays unset and no marker is drawn.
		if (fm.getMap() != null) {
			map = fm.getMap();
			// All gestures and zoom controls are off, so the map acts as a fixed preview.
			map.getUiSettings().setAllGesturesEnabled(false);
			map.getUiSettings().setZoomControlsEnabled(false);

			if (locLatLon != null) {
				map.addMarker(new MarkerOptions().position(locLatLon)
						.title(locName)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.pin_red)));

				// Updates the location and zoom of the MapView
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(locLatLon, 11.9F));
				// The camera jumps to zoom 11.9 and then animates to 13.9 over 2000 ms.
				map.animateCamera(CameraUpdateFactory.zoomTo(13.9F), 2000, null);
			}
		}

		Log.d(TAG, "LatLng :" + locLatLon);

		try // herotext
		{

			name = (TextView) this.findViewById(R.id.location_name);
			name.setText(mLocation.get("placeName").toString());
			name.setTypeface(Fonts.getHelveticaCondensedBold(this));

			textUseWoblet = (TextView) this.findViewById(R.id.textUseDeal);
			textUseWoblet.setTypeface(Fonts.getHelveticaCondensedBold(this));

			TextView address1 = (TextView) this.findViewById(R.id.address1);
			address1.setText(mLocation.get("address1").toString());
			citystate = mLocation.get("city").toString() + ", "
					+ mLocation.get("state").toString();

			TextView address2 = (TextView) this.findViewById(R.id.address2);
			address2.setText(citystate);

			TextView distance = (TextView) this
					.findViewById(R.id.location_distance);
			double dist = Double.parseDouble(mLocation.get("distance")
					.toString());
			// Truncates to one decimal: 3.47 gives 34.7, cast to 34, then 3.4.
			double rounded = (int) (dist * 10) / 10.0;
			String city = mLocation.getString("city");
			distance.setText(String.valueOf(rounded) + " mi, " + city);

			int priceRating = mLocation.getInt("priceRating");
			TextView priceOn = (TextView) findViewById(R.id.priceOn);
			TextView priceOff = (TextView) findViewById(R.id.priceOff);
			priceOn.setTypeface(Fonts.getHelveticaCondensedBold(this));
			priceOff.setTypeface(Fonts.getHelveticaCondensedBold(this));

			final String PRICESTR = "$$$$$";
			// For priceRating 2, priceOn shows "$$" and priceOff "$$$"; a rating outside 0 to 5
			// throws in substring, the generic catch takes it, and the mode icons below are
			// skipped.
			priceOn.setText(PRICESTR.substring(0, priceRating));
			priceOff.setText(PRICESTR.substring(0, 5 - priceRating));

			ImageView imgPlace = (ImageView) this
					.findViewById(R.id.deal_list_image);

			String logoURL = mLocation.get("appHeaderImg").toString();
			Picasso.with(this).load(logoURL).placeholder(R.drawable.blank_image).into(imgPlace);
			
			ImageView imgModeQRCode = (ImageView) this
					.findViewById(R.id.imgModeQRCode);
			ImageView imgModeQRCode2 = (ImageView) this
					.findViewById(R.id.imgModeQRCode2);
			ImageView imgModeWireless = (ImageView) this
					.findViewById(R.id.imgModeWireless);
			ImageView imgModeWireless2 = (ImageView) this
					.findViewById(R.id.imgModeWireless2);
			// All four mode icons start hidden, then sitDown decides which pair is shown.
			imgModeQRCode.setVisibility(View.INVISIBLE);
			imgModeQRCode2.setVisibility(View.INVISIBLE);
			imgModeWireless.setVisibility(View.INVISIBLE);
			imgModeWireless2.setVisibility(View.INVISIBLE);

			if (mLocation.getInt("sitDown") == 1) // wireless
			{
				imgModeWireless.setVisibility(View.VISIBLE);
				imgModeWireless2.setVisibility(View.VISIBLE);
			} else // qrcode
			{
				imgModeQRCode.setVisibility(View.VISIBLE);
				imgModeQRCode2.setVisibility(View.VISIBLE);
			}
		} catch (JSONException je) {
			Log.d(TAG, "JSONException exception " + je.toString());
		} catch (Exception e) {
			Log.d(TAG, "herotext exception caught");
		}

		layoutRewards = (LinearLayout) this.findViewById(R.id.layoutRewards);
		try {
			// A missing rewards key throws here and the outer catch logs it, leaving the rewards
			// container as laid out.
			rewards = mLocation.getJSONArray("rewards");
			int len = rewards.length();
			mapRewards = new TreeMap<Integer, JSONObject>();
			Log.d(TAG, rewards.toString());
			if (len > 0) {
				// A field, so each confirmed redemption below lowers it for the next one.
				pointsEarned = mLocation.getInt("pointsEarned");

				// highest becomes the largest pointsRequired, the full-ring value;
				// pointsNextReward becomes the smallest pointsRequired above pointsEarned, or 0 if
				// none. With rewards 50, 100, 200 and 120 earned: highest 200, next 200.
				int highest = 0;
				int pointsNextReward = 0;

				try {
					for (int x = 0; x < len; ++x) {
						JSONObject reward = rewards.getJSONObject(x);
						int preq = reward.getInt("pointsRequired");
						mapRewards.put(preq, reward);

						if (highest < preq) {
							highest = preq;
						}
						if (preq > pointsEarned
								&& (pointsNextReward == 0 || pointsNextReward > preq)) {
							pointsNextReward = preq;
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// Final copy so the redemption dialog callbacks can redraw the ring against the
				// same maximum.
				final int pointsHighestRequired = highest;
				pointsCircle.setPoints(pointsEarned, pointsHighestRequired);

				totalPoints = (TextView) this.findViewById(R.id.userPoints);
				totalPoints.setTypeface(Fonts.getHelveticaCondensedBold(this));
				totalPoints.setText(Integer.toString(pointsEarned));

				TextView textDollarMsg = (TextView) this
						.findViewById(R.id.textDollarMsg);
				textDollarMsg.setTypeface(Fonts
						.getHelveticaCondensedBold(this));

				TextView textPointsMsg = (TextView) this
						.findViewById(R.id.textPointsMsg);
				textPointsMsg.setTypeface(Fonts
						.getHelveticaCondensedBold(this));
				textPointsMsg.setVisibility(View.INVISIBLE);

				// Shows how many points remain, for example 200 minus 120 gives 80; with no reward
				// above the current points, pointsNextReward is 0 and the message stays hidden.
				if (pointsNextReward > pointsEarned) {
					textPointsMsg.setVisibility(View.VISIBLE);
					textPointsMsg.setText(String.format(
							getResources().getString(
									R.string.placesPointsNextReward),
							pointsNextReward - pointsEarned));
				}

				this.layoutPointsStatus = this
						.findViewById(R.id.layoutPointsStatus);

				this.layoutPointsStatus.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(),
								R.string.placesRewardMessage, Toast.LENGTH_SHORT)
								.show();

					}
				});
				try {
					for (Entry<Integer, JSONObject> entry : mapRewards
							.entrySet()) {
						int points = entry.getKey();
						JSONObject reward = entry.getValue();

						String rewardName = reward.getString("rewardName");
						int rewardID = reward.getInt("rewardID");

						RewardEntryView vwReward = new RewardEntryView(this);
						// Enabled only when the reward cost is at most pointsEarned at build time;
						// this is not recomputed after a redemption, so the confirm handler checks
						// again.
						boolean enabled = (points <= pointsEarned);
						vwReward.setReward(rewardID, points, rewardName,
								enabled);
						layoutRewards.addView(vwReward);

						Log.d(TAG, reward.get("rewardName").toString());

						if (enabled) {
							vwReward.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (v instanceof RewardEntryView) {
										final RewardEntryView vwReward = (RewardEntryView) v;
										if (Choblet.getInstance().isGuestUser()) {
											Choblet.getInstance().returnToStartup(LocationDetailController.this);
										} else {
											new AlertDialog.Builder(
													LocationDetailController.this)
													.setTitle(
															R.string.redeemRewardTitle)
													.setMessage(
															R.string.redeemRewardMessage)
													.setPositiveButton(
															android.R.string.yes,
															new DialogInterface.OnClickListener() {
		
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// Checks against the current pointsEarned, which an
																	// earlier redemption in this screen may have
																	// lowered; the deduction and redraw happen locally
																	// before any server call.
																	if (pointsEarned >= vwReward.points) {
																		pointsEarned -= vwReward.points;
																		totalPoints
																				.setText(Integer
																						.toString(pointsEarned));
																		pointsCircle
																				.setPoints(
																						pointsEarned,
																						pointsHighestRequired);
																		m_dialogWait = new ProgressDialog(
																				LocationDetailController.this);
																		m_dialogWait
																				.setMessage(getResources()
																						.getString(
																								R.string.pleaseWait));
																		m_dialogWait
																				.setCancelable(false);
																		m_dialogWait
																				.show();
		
																		// Logs in again first; the callback stores the
																		// reduced points in LocationsSingleton and then
																		// starts RedeemRewardTask, whose result arrives in
																		// onRedeemedReward.
																		new LoginTask(
																				LocationDetailController.this,
																				choblet.getEmail(),
																				choblet.getPassword(),
																				new LoginTaskListener() {
		
																					@Override
																					public void onLoginResult(
																							int status,
																							int errorID,
																							String errorMessage) {
																						LocationsSingleton
																								.get(
																										getApplication())
																								.updatePoints(
																										locationID,
																										pointsEarned);
		
																						new RedeemRewardTask(
																								isSitDown(),
																								choblet.getToken(),
																								vwReward.rewardID,
																								LocationDetailController.this,
																								LocationDetailController.this)
																								.execute();
		
																					}
																				})
																				.execute();
		
																	} else {
																		Toast.makeText(
																				getApplication(),
																				R.string.notEnoughPoints,
																				Toast.LENGTH_SHORT)
																				.show();
		
																	}
																}
		
															})
													.setNegativeButton(
															android.R.string.cancel,
															new DialogInterface.OnClickListener() {
		
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
		
																}
		
															})
													.setIcon(
															R.drawable.choblet_small_logo)
													.show();
										}
									}
								}

							});
						} else {
							vwReward.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Toast.makeText(getApplicationContext(),
											R.string.notEnoughPoints,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				final View rewardContainer = this
						.findViewById(R.id.rewardsContainer);
				rewardContainer.setVisibility(View.GONE);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try // description
		{
			TextView desc = (TextView) this.findViewById(R.id.description);
			desc.setText(mLocation.getString("description"));

			// phone
			final String phoneNumber = mLocation.getString("phone");
			if (phoneNumber != null) {
				TextView phone = (TextView) this.findViewById(R.id.phone);
				phone.setText(phoneNumber);

				// An empty number leaves the text blank with no click action; a non-empty one
				// opens the dialer prefilled through a tel: URI, without placing the call.
				if (phoneNumber.length() > 0) {
					phone.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + phoneNumber));
							startActivity(intent);
						}
					});
				}
			}
		} catch (Exception e1) {
			Log.d(TAG, "description exception caught");
		}

		final LinearLayout additionalPhotos = (LinearLayout) this
				.findViewById(R.id.additionalPhotos);
		final ViewPager additionalPhotoPager = (ViewPager) this
				.findViewById(R.id.additionalPhotoPager);
		final TextView additionalPhotoLabel = (TextView) this.findViewById(R.id.additionalPhotosLabel);

		try {
			final JSONArray photos = mLocation.getJSONArray("additionalPhotos");
			if (photos != null && photos.length() != 0) {
				// The pager gets one page per photo object, reading the photoURL key of each.
				additionalPhotoPager.setAdapter(new AdditionalPhotoAdapter(
						this, mLocation.getString("placeName"), photos,
						"photoURL"));

				additionalPhotoLabel.setText(String.format(Locale.US, "%d / %d",
						1, photos.length()));
				additionalPhotoPager
						.setOnPageChangeListener(new OnPageChangeListener() {

							@Override
							public void onPageScrolled(int position,
									float positionOffset,
									int positionOffsetPixels) {
							}

							@Override
							public void onPageSelected(int position) {
								// Positions are zero-based, so the third page of five shows "3 /
								// 5".
								additionalPhotoLabel.setText(String.format(Locale.US, 
										"%d / %d",
										position + 1,
										photos.length()));
							}

							@Override
							public void onPageScrollStateChanged(int state) {
							}
						});
			} else {
				// An empty array hides the whole photo section.
				additionalPhotos.setVisibility(View.GONE);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		final LinearLayout businessInfo = (LinearLayout) this
				.findViewById(R.id.businessInfo);
		final TextView businessInfoText = (TextView) this
				.findViewById(R.id.businessInfoText);

		try {
			String info = mLocation.getString("bottomText");
			// Hides the section when bottomText is empty or the literal text null in any case, the
			// string a JSON null gives from getString.
			if (info == null || info.length() == 0
					|| info.compareToIgnoreCase("null") == 0) {
				businessInfo.setVisibility(View.GONE);
			} else {
				// Newlines become <br> because Html.fromHtml treats raw newlines as plain
				// whitespace.
				businessInfoText.setText(Html.fromHtml(info.replace("\n",
						"<br>")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final int padding = getResources().getDimensionPixelSize(
				R.dimen.share_padding);
		// Reuses the action bar's search image as a share button with a share icon and padding.
		ImageView btn = (ImageView) vwActionBar.findViewById(R.id.imgSearch);
		btn.setImageResource(R.drawable.share_icon);
		btn.setPadding(padding, padding, padding, padding);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doShare();
			}
		});
	}

	/**
	 * Draws a progress ring: a grey disc, a yellow wedge from twelve o'clock sized by earned over
	 * highest, then a white inner disc of 0.82 times the radius, so the ring is 18% of the radius
	 * thick. Until setPoints runs it shows 62 of 100.
	 */
	public static class PointsCircleView extends View {
		int m_pointsEarned = 62;
		int m_pointsHighestRequired = 100;
		Paint paint = null;

		public PointsCircleView(Context context) {
			super(context);
		}

		public PointsCircleView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Stores both values and calls invalidate so the next onDraw uses them.
		 */
		public void setPoints(int pointsEarned, int pointsHighestRequired) {
			m_pointsEarned = pointsEarned;
			m_pointsHighestRequired = pointsHighestRequired;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			float width = getWidth();
			// Only the width is read; the circle's diameter is the view width and the height plays
			// no part.
			float radius = width * 0.5f;

			if (paint == null) {
				paint = new Paint();
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			// Fills the whole canvas white before drawing the circles.
			canvas.drawPaint(paint);

			paint.setColor(Color.parseColor("#809B9B9B"));
			canvas.drawCircle(radius, radius, radius, paint);

			float sweepAngle = 0;
			if (m_pointsHighestRequired > 0) {
				// The float 360.f comes first so the division is not integer division; 120 of 200
				// gives a 216 degree wedge, and points above the maximum sweep past 360, a full
				// ring.
				sweepAngle = (360.f * m_pointsEarned / m_pointsHighestRequired);
			}

			RectF rcircle = new RectF(0, 0, width, width);
			paint.setColor(Color.parseColor("#FFF3CA44"));
			canvas.drawArc(rcircle, -90, sweepAngle, true, paint);

			paint.setColor(Color.WHITE);
			canvas.drawCircle(radius, radius, 0.82f * radius, paint);

		}
	}

	/**
	 * True only when sitDown reads as the integer 1; a missing or non-numeric value yields false.
	 */
	public boolean isSitDown() {
		boolean bResult = false;

		try {
			if (mLocation.getInt("sitDown") == 1) {
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (Exception ex) {
		}

		return bResult;
	}

	public void showWirelessConfirm() {
		// Full-screen translucent dialog showing the formatted card code; touches outside do not
		// close it, only the close button does.
		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.fragment_use_choblet_wireless);
		dialog.setCanceledOnTouchOutside(false);

		// Customize title and message appearances.
		TextView lblTitle = (TextView) dialog.findViewById(R.id.lblTitle);
		lblTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
		lblTitle.setTextSize(27);

		TextView lblMessage = (TextView) dialog.findViewById(R.id.lblMessage);
		lblMessage.setTypeface(Fonts.getHelveticaCondensedBold(this));
		lblMessage.setTextSize(18);

		TextView lblAccountNumber = (TextView) dialog
				.findViewById(R.id.textAccountNumber);
		lblAccountNumber.setText(choblet.getFormattedCardCode());

		View btnClose = dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void showUseWobletQRCode(Integer type) {
		// Builds the JSON {"UserEmail": email}, encodes it as an 800 pixel QR code and shows it
		// with the card code; the type argument does not change the output.
		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.fragment_use_choblet_qr);
		dialog.setCanceledOnTouchOutside(false);

		// Customize title and message appearances.
		TextView lblTitle = (TextView) dialog.findViewById(R.id.lblTitle);
		lblTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
		lblTitle.setTextSize(27.0f);

		TextView lblMessage = (TextView) dialog.findViewById(R.id.lblMessage);
		lblMessage.setTypeface(Fonts.getHelveticaCondensedBold(this));
		lblMessage.setTextSize(18.0f);

		TextView lblAccountNumber = (TextView) dialog
				.findViewById(R.id.textAccountNumber);
		lblAccountNumber.setText(choblet.getFormattedCardCode());

		View btnClose = dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		ImageView imgQRCode = (ImageView) dialog.findViewById(R.id.QRCode);

		JSONObject body = new JSONObject();

		try {
			body.put("UserEmail", choblet.getEmail());
		} catch (Exception ex) {
		}

		String qrData = body.toString();
		int qrCodeDimension = 800;

		try {
			// QR code - this part is provided by ZXing (third party
			// library)

			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrData, null,
					"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),
					qrCodeDimension);
			Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
			imgQRCode.setImageBitmap(bitmap);
		} catch (WriterException e1) {
			e1.printStackTrace();
		}

		dialog.show();
	}

	@Override
	public void onRedeemedReward(int status) {
		if (m_dialogWait != null && m_dialogWait.isShowing())
		{
			m_dialogWait.dismiss();
			m_dialogWait=null;
		}
		
		if (status == 1) {
			if (isSitDown()) {
				showWirelessConfirm();
			}
			else
			{
				showUseWobletQRCode(1);
			}
				
		} else {
			Toast.makeText(this, getString(R.string.rewardRedemptionFailed),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void doShare() {
		try {
			String name = mLocation.getString("placeName");
			String id = mLocation.getString("locationID");

			Bitmap bmp = null;

			// Only a BitmapDrawable in the header image yields a bitmap; with anything else, null
			// goes to AndroidUtils.selectShare.
			Drawable drawable = ((ImageView) this
					.findViewById(R.id.deal_list_image)).getDrawable();
			if (drawable instanceof BitmapDrawable) {
				bmp = ((BitmapDrawable) drawable).getBitmap();
			}

			AndroidUtils.selectShare(this, bmp, id, name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * One reward row; its public fields keep the reward id and cost so the redeem click handler
	 * can read them back from the clicked view.
	 */
	public static class RewardEntryView extends RelativeLayout {
		public int rewardID;
		public int points;
		public String name;
		public boolean enabled;
		private TextView textRewardPoints;
		private TextView textRewardName;
		private RelativeLayout btnRedeem;
		private TextView textRedeem;

		public RewardEntryView(Context context) {
			super(context);
			init();
		}

		public RewardEntryView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public RewardEntryView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		/**
		 * Each constructor calls this, inflating the row layout into this view and setting the
		 * bold font on its three labels.
		 */
		private void init() {
			inflate(getContext(), R.layout.reward_entry_view, this);

			textRewardPoints = (TextView) findViewById(R.id.textRewardPoints);
			textRewardName = (TextView) findViewById(R.id.textRewardName);
			btnRedeem = (RelativeLayout) findViewById(R.id.btnRedeem);
			textRedeem = (TextView) findViewById(R.id.textRedeem);
			textRewardPoints.setTypeface(Fonts
					.getHelveticaCondensedBold(getContext()));
			textRewardName.setTypeface(Fonts
					.getHelveticaCondensedBold(getContext()));
			textRedeem.setTypeface(Fonts
					.getHelveticaCondensedBold(getContext()));
		}

		public void setReward(int _rewardid, int _points, String _name,
				boolean _enabled) {
			rewardID = _rewardid;
			points = _points;
			name = _name;
			enabled = _enabled;

			// Enabled rows get dark text and a solid red button; disabled rows get grey text and a
			// dashed outline.
			if (enabled) {
				textRewardPoints.setTextColor(Color.parseColor("#4A4A4A"));
				textRewardName.setTextColor(Color.parseColor("#4A4A4A"));
				textRedeem.setTextColor(Color.WHITE);
				btnRedeem.setBackgroundResource(R.drawable.rounded_rect_red);
			} else {
				textRewardPoints.setTextColor(Color.parseColor("#C3C3C3"));
				textRewardName.setTextColor(Color.parseColor("#C3C3C3"));
				textRedeem.setTextColor(Color.parseColor("#C3C3C3"));
				btnRedeem
						.setBackgroundResource(R.drawable.rounded_rect_dashed);
			}

			// A 50 point reward shows "50 pts - " ahead of the reward name.
			textRewardPoints.setText(String.format("%d pts - ", points));
			textRewardName.setText(name);
		}
	}

	/**
	 * Posts requestID 257 with token, username and locationID to the service URL, reads the status
	 * from the JSON reply, and on status 1 removes the favourite in LocationsSingleton and rewires
	 * the button to FavoriteTask.
	 */
	private class UnfavoriteTask extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog dialog = new ProgressDialog(
				LocationDetailController.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.pleaseWait));
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.spinning_wheel));
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... paramaters) {

			try {
				HttpClient httpclient = services.getNewHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(
						R.string.url));
				email = choblet.getEmail();
				token = choblet.getToken();
				locID = mLocation.getString("locationID");

				JSONObject body = new JSONObject();
				body.put("requestID", 257);
				body.put("token", token);
				body.put("username", email);
				body.put("locationID", locID);

				StringEntity se = new StringEntity(body.toString());
				try {
					httppost.setEntity(se);

					// Execute HTTP Post Request
					HttpResponse response;
					response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					java.io.InputStream is = entity.getContent();
					String getResponse = services.inputStreamToString(is)
							.toString();
					JSONObject responseBody = new JSONObject(getResponse);
					// The reply carries status as a string, so it is parsed to an int.
					status = Integer.parseInt(responseBody.getString("status"));
					Log.d(TAG, getResponse);
					Log.d(TAG, responseBody.toString());

				} catch (Exception e) {
					Log.d(TAG, "Exception login1: " + e);
					e.printStackTrace();
				}

			} catch (Exception e) {
				Log.d(TAG, "Exception login2: " + e);
				e.printStackTrace();
			}
			// Returns the shared field, so an exception before parsing returns an earlier status.
			return status;
		}

		@Override
		protected void onPostExecute(Integer response) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// The click already showed the grey icon; only a status of 1 records the change and
			// swaps the listener.
			if (response == 1) {
				LocationsSingleton.get(getApplication()).unfavoriteLocation(locationID);

				try {
					favorite.setImageResource(R.drawable.favorite_grey);
					Log.d(TAG, "not favorite");
					favorite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							favorite.setImageResource(R.drawable.favorite);
							new FavoriteTask().execute();

						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}
	}

	/**
	 * Background request with requestID 256 that adds this location to favourites. It is the
	 * mirror of UnfavoriteTask and uses the same shared status field.
	 */
	private class FavoriteTask extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog dialog = new ProgressDialog(
				LocationDetailController.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.pleaseWait));
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.spinning_wheel));
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... paramaters) {

			try {
				HttpClient httpclient = services.getNewHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(
						R.string.url));
				email = choblet.getEmail();
				token = choblet.getToken();
				locID = mLocation.getString("locationID");

				JSONObject body = new JSONObject();
				body.put("requestID", 256);
				body.put("username", email);
				body.put("locationID", locID);
				body.put("token", token);

				StringEntity se = new StringEntity(body.toString());

				try {
					httppost.setEntity(se);

					// Execute HTTP Post Request
					HttpResponse response;
					response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					java.io.InputStream is = entity.getContent();
					String getResponse = services.inputStreamToString(is)
							.toString();
					Log.d(TAG, getResponse);
					JSONObject responseBody = new JSONObject(getResponse);
					status = Integer.parseInt(responseBody.getString("status"));
					Log.d(TAG, responseBody.toString());

				} catch (Exception e) {
					Log.d(TAG, "Exception login1: " + e);
					e.printStackTrace();
				}

			} catch (Exception e) {
				Log.d(TAG, "Exception login2: " + e);
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer response) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// The icon was already switched by the click, so success only records the favourite
			// and installs a listener that runs UnfavoriteTask.
			if (response == 1) {
				LocationsSingleton.get(getApplication()).favoriteLocation(locationID);

				favorite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						favorite.setImageResource(R.drawable.favorite_grey);
						new UnfavoriteTask().execute();
					}
				});

			}
		}
	}

	@Override
	public void onUseWobleWirelessAddToQueue(int status) {
		if (m_dialogWait != null && m_dialogWait.isShowing())
		{
			m_dialogWait.dismiss();
			m_dialogWait=null;
		}

		if (status == 1) {
			showWirelessConfirm();
		} else {
			Toast.makeText(this, getString(R.string.wirelessWobletFailed),
					Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Pager adapter over a JSON array of photo objects; each page loads the URL under mKey with
	 * Picasso, and a tap opens ImageViewer with that URL and the place name as title.
	 */
	public static class AdditionalPhotoAdapter extends ViewPagerAdapter
	{
		private String mPlaceName;
		private JSONArray mItems;
		private String mKey;
		private Activity mActivity;

		public AdditionalPhotoAdapter(Activity activity, String placeName, JSONArray items, String key)
		{
			super(activity);

			mPlaceName = placeName;
			mActivity = activity;
			mItems = items;
			mKey = key;
		}

		@Override
		public int getCount()
		{
			// One page per array element, including elements that lack the key.
			return mItems.length();
		}

		@Override
		public View getView(int position, ViewPager pager)
		{
			View view = this.inflate(R.layout.view_location_photo);

			try
			{
				ImageView iv = (ImageView)view.findViewById(R.id.location_photo_page);
				// When an element lacks the key, the page still returns with neither image nor
				// click handler.
				final String url = ((JSONObject)mItems.get(position)).getString(mKey);

				iv.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							Intent intent = new Intent(mActivity, ImageViewer.class);
							intent.putExtra("image_url", url);
							intent.putExtra("the_title", mPlaceName);
							mActivity.startActivity(intent);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

				});

				Picasso.with(mActivity).load(url).placeholder(R.drawable.blank_image).into(iv);
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}

			return view;
		}
	}
}
