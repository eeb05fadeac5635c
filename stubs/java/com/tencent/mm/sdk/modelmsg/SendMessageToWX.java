/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.SendMessageToWX: its Req holds a
 * message to send, a transaction id and the scene (a chat or Moments), with the scene constants.
 */
package com.tencent.mm.sdk.modelmsg;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req {
        /** Share to a chat with friends. */
        public static final int WXSceneSession = 0;
        /** Share to Moments. */
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
