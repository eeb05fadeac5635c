// Stand-in for the ads NativeContentAd: a loaded content ad's text assets; the test ads served
// here carry no images or logo.
package com.google.android.gms.ads.formats;

import java.util.Collections;
import java.util.List;

public class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    private final String headline, body, callToAction, advertiser;

    public NativeContentAd(String headline, String body, String callToAction, String advertiser) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public CharSequence getAdvertiser() {
        return advertiser;
    }

    public List<NativeAd.Image> getImages() {
        return Collections.emptyList();
    }

    public NativeAd.Image getLogo() {
        return null;
    }
}
