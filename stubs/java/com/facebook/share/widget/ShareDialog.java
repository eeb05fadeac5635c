/*
 * Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog: show(activity, content)
 * opens Facebook's sharer page for the content's link with the platform's ACTION_VIEW (the
 * Facebook app or a browser handles it), instead of the SDK's own share dialog.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    static final String SHARER_URL = "https://www.facebook.com/sharer/sharer.php?u=";

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Uri link = content.getContentUrl();
        Uri sharer = Uri.parse(SHARER_URL + Uri.encode(link == null ? "" : link.toString()));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, sharer));
        } catch (ActivityNotFoundException e) {
            Log.w("ShareDialog", "No app can open " + sharer, e);
        }
    }
}
