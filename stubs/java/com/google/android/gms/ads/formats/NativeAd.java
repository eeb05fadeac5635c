// Stand-in for the ads NativeAd: the base of native ads, and the Image type of their pictures.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
