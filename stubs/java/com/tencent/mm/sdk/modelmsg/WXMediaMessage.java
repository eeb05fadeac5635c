/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXMediaMessage: the message to share
 * (its media object, title, description and thumbnail). Holds only what the app sets.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

    /** What a message carries; WXWebpageObject is the only kind the app sends. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public Bitmap thumbImage;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public final void setThumbImage(Bitmap thumb) {
        this.thumbImage = thumb;
    }
}
