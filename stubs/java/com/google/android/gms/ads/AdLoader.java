// Stand-in for the ads AdLoader: the ad service answers each load with one plain test content
// ad (headline, body, call to action, advertiser; no images), delivered on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeContentAd;

public final class AdLoader {
    public static final class Builder {
        private NativeContentAd.OnContentAdLoadedListener contentAdListener;

        // The ad unit only picks which ads a real server would send; the test ad is the same.
        public Builder(Context context, String adUnitId) {
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentAdListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(contentAdListener);
        }
    }

    private final NativeContentAd.OnContentAdLoadedListener contentAdListener;
    private int served;

    private AdLoader(NativeContentAd.OnContentAdLoadedListener contentAdListener) {
        this.contentAdListener = contentAdListener;
    }

    public void loadAd(AdRequest request) {
        if (contentAdListener == null) return;
        final NativeContentAd ad = new NativeContentAd("Test ad " + (++served),
                "This is a test ad.", "Learn more", "Test advertiser");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                contentAdListener.onContentAdLoaded(ad);
            }
        });
    }
}
