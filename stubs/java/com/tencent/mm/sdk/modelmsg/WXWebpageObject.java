/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXWebpageObject: a web page link
 * (its URL and extra info) carried by a WXMediaMessage.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
    public String extInfo;
}
