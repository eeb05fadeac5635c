/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory: createWXAPI returns an
 * IWXAPI that talks to the installed WeChat app (package com.tencent.mm) through the platform:
 * isWXAppInstalled asks the PackageManager for that package, and sendReq hands the message to it
 * as an ACTION_SEND text intent (title, description and link) that carries the request's scene,
 * SendMessageToWX.Req.WXSceneSession (a chat) or WXSceneTimeline (Moments), as the int extra
 * "scene", returning whether that app could be started.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public final class WXAPIFactory {

    static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeChatApi(context, appId);
    }

    private static final class WeChatApi implements IWXAPI {
        private final Context context;
        private String appId;

        WeChatApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            if (req == null || req.message == null) return false;
            WXMediaMessage msg = req.message;
            StringBuilder text = new StringBuilder();
            append(text, msg.title);
            if (msg.description != null && !msg.description.equals(msg.title)) append(text, msg.description);
            if (msg.mediaObject instanceof WXWebpageObject) append(text, ((WXWebpageObject) msg.mediaObject).webpageUrl);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(WECHAT_PACKAGE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            if (msg.title != null) intent.putExtra(Intent.EXTRA_SUBJECT, msg.title);
            intent.putExtra("scene", req.scene);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                return false;
            }
        }

        private static void append(StringBuilder text, String part) {
            if (part == null || part.isEmpty()) return;
            if (text.length() > 0) text.append('\n');
            text.append(part);
        }
    }
}
