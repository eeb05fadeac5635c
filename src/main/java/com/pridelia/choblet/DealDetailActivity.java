/*
 * Shows one deal and the place that offers it, and lets the user share or redeem it. onCreate
 * parses the deal JSON from the intent, looks up its location, then fills the map, address, price,
 * photos and business text. The fields mDeal and mLocation it sets are read again by later click
 * handlers and isSitDown. Redeeming goes through a confirm dialog, a fresh login, then a wireless
 * or standard redeem task chosen by isSitDown. The task reports back through onRedeemWirelessDeal
 * or onRedeemDeal, which open the matching dialog or toast the returned text.
 */
package com.pridelia.choblet;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.pridelia.choblet.service.RedeemDealTask;
import com.pridelia.choblet.service.RedeemDealTaskListener;
import com.pridelia.choblet.service.RedeemWirelessDealTask;
import com.pridelia.choblet.service.RedeemWirelessDealTaskListener;
import com.pridelia.choblet.util.AndroidUtils;
import com.pridelia.choblet.util.Fonts;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealDetailActivity extends
		FragmentActivity implements
		RedeemDealTaskListener, RedeemWirelessDealTaskListener {
	
	
	private static final String TAG = "DealDetailActivity";
	
	/**
	 * Shared app state that supplies the guest check, the credentials for the fresh login and the
	 * card code shown in both redeem dialogs.
	 */
	Choblet choblet=Choblet.getInstance();
		
	/**
	 * Stays null when the location lookup fails; the map block checks for that and then adds no
	 * marker.
	 */
	LatLng locLatLon;
	GoogleMap map;
	
	
	int locationID;
	int dealID;
	int status;
	String locName;
	TextView name;
	String citystate;
	double lat;
	double lon;
	private String provider;
	TextView textTitle;
	TextView textDealName;
	TextView textLongDesc;
	TextView textExpiration;	
	TextView textUseDeal;

	View vwActionBar;	
	/**
	 * Parsed from the "choblet.DEAL" string extra in onCreate.
	 */
	JSONObject mDeal;
	/**
	 * Fetched from LocationsSingleton by the deal's locationID, read as a string rather than the
	 * int stored in locationID.
	 */
	JSONObject mLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_detail);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
		    actionBar.setDisplayShowHomeEnabled(false);
		    actionBar.setDisplayShowTitleEnabled(false);
		    actionBar.setDisplayHomeAsUpEnabled(false);
		    actionBar.setHomeButtonEnabled(false);
		    actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.chobletRed)));
            vwActionBar = getLayoutInflater().inflate(R.layout.fragment_actionbar, null);
            actionBar.setCustomView(vwActionBar);
            actionBar.setDisplayShowCustomEnabled(true);            
            
            textTitle = (TextView)vwActionBar.findViewById(R.id.textTitle);
            textTitle.setText(R.string.app_name);
            textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
            textTitle.setTextSize(21);
            
		}
		// Any failure here is only logged, not rethrown, so the fields set later in this block,
		// such as locLatLon and locName, keep their defaults.
		try {
			String dealString = (String)getIntent().getSerializableExtra("choblet.DEAL");
			mDeal = new JSONObject(dealString);

			locationID = mDeal.getInt("locationID");
			dealID = mDeal.getInt("dealID");
			mLocation = LocationsSingleton.get(this)
					.getLocation(mDeal.getString("locationID"));
			locLatLon = new LatLng(mLocation.getDouble("lat"),
					mLocation.getDouble("lon"));
			locName = mLocation.getString("placeName");
		} catch (Exception je) {
			Log.d(TAG, "mLocation exception caught");
		}

		try {
			View btnUseWoblet = findViewById(R.id.useWoblet);
			btnUseWoblet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Guests are sent back to startup instead of redeeming.
					if (Choblet.getInstance().isGuestUser()) {
						Choblet.getInstance().returnToStartup(DealDetailActivity.this);
					} else {
						new AlertDialog.Builder(DealDetailActivity.this)
							.setTitle(R.string.redeemDealTitle)
							.setMessage(R.string.redeemDealMessage)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Log in again before redeeming the deal
									new LoginTask(DealDetailActivity.this, choblet.getEmail(), choblet.getPassword(), new LoginTaskListener() {								
										@Override
										public void onLoginResult(int status, int errorID, String errorMessage) {
											// The redeem task starts from this callback whatever
											// status or error the login reports. The result comes
											// back to this activity through the listener methods
											// below.
											try {
												// This local string shadows the int field dealID and
												// is the form the redeem tasks take.
												String dealID = mDeal.getString("dealID");
												if (isSitDown()) {
													new RedeemWirelessDealTask(DealDetailActivity.this, DealDetailActivity.this, dealID).execute();
												} else {
													new RedeemDealTask(DealDetailActivity.this, DealDetailActivity.this, dealID).execute();
												}
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									} ).execute();
								}})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}})
							.setIcon(R.drawable.choblet_small_logo)
							.show();
					}
				}
			});
		} catch (Exception ex) {
			Log.d(TAG, "wireless choblet exception caught");
		}
		
		Log.d(TAG, locLatLon + "  " + locName);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.locationMap);
		// When the map is not available, all marker and camera setup is skipped and the rest of
		// the screen still loads.
		if (mapFragment.getMap() != null) {

			map = mapFragment.getMap();
            // Gestures and zoom controls are turned off, so the map only shows the pin.
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            
			if (locLatLon != null) {
				// A zero in either coordinate is taken as missing coordinates, so no marker or
				// camera move happens.
				if ((locLatLon.latitude != 0) && (locLatLon.longitude != 0)) {
					map.addMarker(new MarkerOptions().position(locLatLon)
							.title(locName)
								.icon(BitmapDescriptorFactory
									  .fromResource(R.drawable.pin_red)));
					// Jumps to zoom 11.9 and then animates in to 13.9 over 2000 ms.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(locLatLon,
							11.9f));
					map.animateCamera(CameraUpdateFactory.zoomTo(13.9f), 2000,
							null);
				}
			}
		}

		Log.d(TAG, "LatLng :" + locLatLon);

		try {
			name = (TextView) findViewById(R.id.location_name);
			name.setText(mLocation.get("placeName").toString());
            name.setTypeface(Fonts.getHelveticaCondensedBold(this));

			textUseDeal = (TextView)findViewById(R.id.textUseDeal);
			textUseDeal.setTypeface(Fonts.getHelveticaCondensedBold(this));			
			
			TextView address1 = (TextView) findViewById(R.id.address1);
			address1.setText(mLocation.get("address1").toString());

			citystate = mLocation.get("city").toString() + ", "
					+ mLocation.get("state").toString();
			TextView address2 = (TextView) findViewById(R.id.address2);
			address2.setText(citystate);

			TextView distance = (TextView) findViewById(R.id.location_distance);
			Double dist = Double.parseDouble(mLocation.get("distance").toString());
			// Cuts off the value instead of rounding it: 3.47 gives (int)34.7 = 34, then 3.4,
			// shown as "3.4 mi, " plus the city.
			double rounded = (int) (10 * dist) / 10.0;
			String city = mLocation.getString("city");
			distance.setText(String.valueOf(rounded) + " mi, " + city);

			int priceRating = mLocation.getInt("priceRating");
			TextView priceOn =(TextView)findViewById(R.id.priceOn);
			TextView priceOff =(TextView)findViewById(R.id.priceOff);
            priceOn.setTypeface(Fonts.getHelveticaCondensedBold(this));
            priceOff.setTypeface(Fonts.getHelveticaCondensedBold(this));			
			// Splits a five-symbol scale into filled and unfilled parts: priceRating 2 gives "$$"
			// on and "$$$" off. A rating outside 0 to 5 makes substring throw, which skips the
			// rest of this try block.
			priceOn.setText("$$$$$".substring(0, priceRating));
			priceOff.setText("$$$$$".substring(0, 5 - priceRating));

			ImageView imgPlace = (ImageView)findViewById(R.id.deal_list_image);                        
			String logoURL = mLocation.get("appHeaderImg").toString();
		    Picasso.with(this)
                .load(logoURL)
                .placeholder(R.drawable.blank_image)
                .into(imgPlace);
		
		    ImageView imgModeQRCode = (ImageView)findViewById(R.id.imgModeQRCode);
            ImageView imgModeQRCode2 = (ImageView)findViewById(R.id.imgModeQRCode2);
		    ImageView imgModeWireless = (ImageView)findViewById(R.id.imgModeWireless);
		    ImageView imgModeWireless2 = (ImageView)findViewById(R.id.imgModeWireless2);
		    
		    // All four icons are hidden first, then exactly one pair is shown for the redeem mode.
		    imgModeQRCode.setVisibility(View.INVISIBLE);
            imgModeQRCode2.setVisibility(View.INVISIBLE);
		    imgModeWireless.setVisibility(View.INVISIBLE);
		    imgModeWireless2.setVisibility(View.INVISIBLE);
		    
		    if (isSitDown()) {
		        imgModeWireless.setVisibility(View.VISIBLE);
		        imgModeWireless2.setVisibility(View.VISIBLE);
		    } else {
                imgModeQRCode.setVisibility(View.VISIBLE);
                imgModeQRCode2.setVisibility(View.VISIBLE);
		    }
		    
			textDealName = (TextView)findViewById(R.id.textDealName);
			textLongDesc = (TextView)findViewById(R.id.textLongDesc);
			textExpiration = (TextView)findViewById(R.id.dealExpiration);
			
			textDealName.setText(mDeal.get("dealTitle").toString());
			textLongDesc.setText(mDeal.get("dealDescLong").toString());
			
			// opt returns null for a missing key. An end date that AndroidUtils.parseDate cannot
			// turn into a Date also hides the expiration label.
			Object end = mDeal.opt("endDate");
			if (end != null) {
			    Date exp = AndroidUtils.parseDate(end.toString());
			    if (exp == null) {
					textExpiration.setVisibility(View.GONE);
			    } else {
    	            textExpiration.setVisibility(View.VISIBLE);
    				textExpiration.setText("Expires on " + AndroidUtils.formatDate(this, exp));
			    }
			} else {
				textExpiration.setVisibility(View.GONE);
			}

			TextView desc = (TextView) findViewById(R.id.description);
			desc.setText(mLocation.getString("description"));

			final String phoneNumber = mLocation.getString("phone");

			// An empty number is still shown, but it gets no tap handler.
			if (phoneNumber != null) {
				TextView phone = (TextView) findViewById(R.id.phone);
				phone.setText(phoneNumber);

				if (phoneNumber.length() > 0) {
					phone.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// ACTION_DIAL opens the dialer with the number filled in; the user
							// still has to place the call.
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + phoneNumber));
							startActivity(intent);
						}
					});
				}
			}
		} catch (JSONException je) {
			Log.d(TAG, "JSONException exception " + je.toString());
		} catch (Exception e) {
			Log.d(TAG, "herotext exception caught");
		}

		LinearLayout additionalPhotos = (LinearLayout)findViewById(R.id.additionalPhotos);
		final ViewPager additionalPhotoPager = (ViewPager)findViewById(R.id.additionalPhotoPager);
		final TextView additionalPhotoLabel = (TextView)findViewById(R.id.additionalPhotosLabel);
		
		try {
			JSONArray photos = null;
			// A missing or empty photo array hides the whole additional photos section.
			if (mDeal.has("additional_photos")) {
			    photos = mDeal.getJSONArray("additional_photos");
			}
			if ((photos == null) || (photos.length() == 0)) {
			    additionalPhotos.setVisibility(View.GONE);
			} else {
			    additionalPhotoPager.setAdapter(new LocationDetailController.AdditionalPhotoAdapter(this, locName, photos, "photo_url"));

		        // The label counts from 1: with four photos it starts at "1 / 4", and selecting
		        // page index 2 changes it to "3 / 4".
		        additionalPhotoLabel.setText(String.format(Locale.US, "%d / %d", 1, photos.length()));
			        
			    // The anonymous listener can only capture a final variable, so the array is copied
			    // into one.
			    final JSONArray array = photos;
			    
			    additionalPhotoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        additionalPhotoLabel.setText(String.format(Locale.US, "%d / %d", position + 1, array.length()));
                    }
                    
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                    
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
        LinearLayout businessInfo = (LinearLayout)findViewById(R.id.businessInfo);
        TextView businessInfoText = (TextView)findViewById(R.id.businessInfoText);
        try {
            String info = null;
            if (mDeal.has("bottomText")) {
                info = mDeal.getString("bottomText");
            }
            // The literal text "null", in any case, is also treated as no business info.
            if ((info == null) || (info.length() == 0) || (info.compareToIgnoreCase("null") == 0)) {
                businessInfo.setVisibility(View.GONE);
            } else {
                // Newlines become <br> because HTML rendering would otherwise merge them into
                // spaces.
                businessInfoText.setText(Html.fromHtml(info.replace("\n", "<br>")));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

		// hide the region button
		View imgRegions = vwActionBar.findViewById(R.id.imgRegions);
		imgRegions.setVisibility(View.GONE);
		
		int padding = getResources().getDimensionPixelSize(R.dimen.share_padding);
		
		// The action bar's search slot is reused as the share button.
		ImageView btn = (ImageView)vwActionBar.findViewById(R.id.imgSearch);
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
	 * Shares the place name and location id, plus whatever bitmap the header ImageView shows at
	 * that moment. That bitmap may be the placeholder if Picasso has not finished, and it is null
	 * when the drawable is not a BitmapDrawable.
	 */
	private void doShare()
	{
        try {
            String name = mLocation.getString("placeName");
            String id = mDeal.getString("locationID");
            Bitmap bmp = null;
            
            ImageView imgLogo = (ImageView)findViewById(R.id.deal_list_image);
            Drawable drawable = imgLogo.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                bmp = ((BitmapDrawable)drawable).getBitmap();
            }
        
            AndroidUtils.selectShare(this, bmp, id, name);
        } 
        catch (Exception ex)
        {
           ex.printStackTrace();
        }
	}
	
	/**
	 * True only when the location's sitDown value is 1. Any exception, such as an unset mLocation
	 * or a missing key, gives false, so the deal takes the QR path.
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
	
	public void showUseWobletQRCode() {
		// A full-screen translucent dialog without a title bar.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.fragment_use_choblet_deal_qr);
		// Touching outside does not close it; the close button dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		
		TextView lblTitle = (TextView)dialog.findViewById(R.id.lblTitle);
		lblTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
		lblTitle.setTextSize(27);
		
		TextView lblMessage = (TextView)dialog.findViewById(R.id.lblMessage);
		lblMessage.setTypeface(Fonts.getHelveticaCondensedBold(this));
		lblMessage.setTextSize(18);
		
		TextView lblAccountNumber = (TextView)dialog.findViewById(R.id.textAccountNumber);
		lblAccountNumber.setText(choblet.getFormattedCardCode());
		
		View btnClose = dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                dialog.dismiss();
			}
		});
		
		ImageView imgQRCode = (ImageView)dialog.findViewById(R.id.QRCode);
		
		// Create the qr code and display it
        JSONObject body = new JSONObject();
        try {
            body.put("UserEmail", choblet.getEmail());
        } catch (Exception ex) {
        }
        String qrData = body.toString();
        // Passed to QRCodeEncoder as the image dimension, in pixels.
        int qrCodeDimension = 800;

        Bitmap bitmap;
        try {
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrData, null,
                    "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), qrCodeDimension);
            bitmap = qrCodeEncoder.encodeAsBitmap();
            imgQRCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

		dialog.show();
	}
	
    /**
     * Same dialog setup as showUseWobletQRCode, but with the wireless layout and no QR code.
     */
    public void showUseWobletWireless() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.fragment_use_choblet_deal_wireless);
        dialog.setCanceledOnTouchOutside(false);
        
        TextView lblTitle = (TextView)dialog.findViewById(R.id.lblTitle);
        lblTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
        lblTitle.setTextSize(27);
        
        TextView lblMessage = (TextView)dialog.findViewById(R.id.lblMessage);
        lblMessage.setTypeface(Fonts.getHelveticaCondensedBold(this));
        lblMessage.setTextSize(18);
        
        TextView lblAccountNumber = (TextView)dialog.findViewById(R.id.textAccountNumber);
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

	/**
	 * Called by RedeemDealTask. Only "1" or "true" counts as success and opens the QR dialog; any
	 * other text, such as a server error message, is shown as a toast as it came.
	 */
	@Override
	public void onRedeemDeal(String result) {
		if (result.equals("1") || result.equals("true")) {
			showUseWobletQRCode();
		} else {
			Toast.makeText(DealDetailActivity.this, result, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Called by RedeemWirelessDealTask with the same success rule, opening the wireless dialog
     * instead.
     */
    @Override
    public void onRedeemWirelessDeal(String result) {
        if (result.equals("1") || result.equals("true")) {
            showUseWobletWireless();
        } else {
            Toast.makeText(DealDetailActivity.this, result, Toast.LENGTH_SHORT).show();
        }
    }

}
