package com.pridelia.choblet.util;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads native content ads ahead of time for the ad rows of the lists.
 */
public class AdmobFetcher {

	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private static final int PREFETCH_COUNT = 3;

	private final List<NativeAd> m_ads = new ArrayList<NativeAd>();

	public void prefetchAds(Context context) {
		AdLoader loader = new AdLoader.Builder(context, AD_UNIT_ID)
				.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
					@Override
					public void onContentAdLoaded(NativeContentAd ad) {
						m_ads.add(ad);
					}
				}).build();
		for (int i = 0; i < PREFETCH_COUNT; i++)
			loader.loadAd(new AdRequest.Builder().build());
	}

	/** One of the loaded ads for that index, or null while none has loaded. */
	public NativeAd getAdForIndex(int index) {
		if (m_ads.isEmpty())
			return null;
		return m_ads.get(index % m_ads.size());
	}
}
