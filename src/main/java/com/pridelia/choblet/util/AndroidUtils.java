/*
 * Static helpers used across the app: moving work between the main thread and a shared cached
 * thread pool, converting dp to pixels, reading the package version, building a storage path,
 * wrapping coordinates, checking email text, showing a share chooser, and parsing or formatting
 * dates. init should run first and on the main thread. It creates the Handler that runOnUIThread
 * posts to, and new Handler() binds to the calling thread's looper. It also records the display
 * density that toPixels uses. The share chooser sends the same location link through a Facebook
 * share dialog, an explicit ACTION_SEND intent or the WeChat SDK.
 */
package com.pridelia.choblet.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.model.LatLng;
import com.pridelia.choblet.R;
import com.pridelia.choblet.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Declared abstract and holding only static members, so it is not instantiated; its state lives in
 * static fields filled by init.
 */
public abstract class AndroidUtils {
    public static boolean isDebug() {
        return false;
    }

    private static final ExecutorService m_executor = Executors.newCachedThreadPool();
    /**
     * Stays null until init runs; while it is null, runOnUIThread called off the main thread drops
     * its runnable without running it.
     */
    private static Handler m_handler = null;
    /**
     * Pixels in one dp, set by init; it is 0 until then, so toPixels returns 0 before init.
     */
    private static float m_fPixelsPerDp;

    /**
     * Can be called repeatedly: the Handler is created only on the first call, while the density
     * is re-read on every call.
     */
    public static void init(Context _context) {
        if (m_handler == null) {
            m_handler = new Handler();
        }

        m_fPixelsPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, _context.getResources().getDisplayMetrics());
    }

    /**
     * Looper.myLooper() is null on threads that never prepared a looper, so those threads report
     * false.
     */
    public static boolean isUIThread() {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    public static float getPixelsPerDp() {
        return m_fPixelsPerDp;
    }

    /**
     * Truncates rather than rounds: at 1.5 pixels per dp, toPixels(3) computes 4.5 and returns 4;
     * at 2.0, toPixels(15) returns 30.
     */
    public static int toPixels(int _iDP) {
        return (int) (_iDP * m_fPixelsPerDp);
    }

    public static ExecutorService executor() {
        return m_executor;
    }

    /**
     * Hands the work to the pool only when called on the main thread; from any other thread it
     * runs synchronously, so the caller waits until the runnable ends. A null runnable is ignored.
     */
    public static void runOffUIThread(Runnable _runnable) {
        if (_runnable != null) {
            if (AndroidUtils.isUIThread()) {
                m_executor.execute(_runnable);
            } else {
                _runnable.run();
            }
        }
    }

    /**
     * Runs the runnable at once when already on the main thread, so it can finish before this
     * method returns. Otherwise it posts to the Handler from init, or drops the runnable if init
     * has not run. Null is ignored.
     */
    public static void runOnUIThread(Runnable _runnable) {
        if (_runnable != null) {
            if (AndroidUtils.isUIThread()) {
                _runnable.run();
            } else if (m_handler != null) {
                m_handler.post(_runnable);
            }
        }
    }

    /**
     * Returns 0 when the package info cannot be found or is null, so 0 means unknown rather than a
     * real version.
     */
    public static int getVersionCode(Context _context) {
        int iReturn = 0;
        try {
            PackageInfo pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            if (pInfo != null) {
                iReturn = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return iReturn;
    }

    /**
     * Appends MemberCard and a trailing separator to the external storage root, giving
     * root/MemberCard/; the directory itself is not created here.
     */
    public static String getStoragePath() {
        StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
        sb.append(File.separator).append("MemberCard").append(File.separator);
        return sb.toString();
    }

    public static LatLng toLatLng(double _latitude, double _longitude) {
        return new LatLng(_latitude, _longitude);
    }

    /**
     * A null location gives null instead of throwing, so callers with no known location can pass
     * it straight through.
     */
    public static LatLng toLatLng(Location _location) {
        if (_location == null) {
            return null;
        }

        return toLatLng(_location.getLatitude(), _location.getLongitude());
    }

    /**
     * matches() requires the whole string to fit the platform email pattern, so text with extra
     * characters around an address, such as a trailing space, fails.
     */
    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Pairs a label with a drawable resource id for one share row; toString returns the label so
     * default adapter rendering shows it.
     */
    public static class ShareItem {
        public String Name;
        public int Icon;

        public ShareItem(String name, int icon) {
            Name = name;
            Icon = icon;
        }

        @Override
        public String toString() {
            return Name;
        }
    }

    private static final String SHARE_URL = "http://share.example/location.html?locationID=";

    public static void selectShare(final Activity context, final Bitmap bitmap, final String locationId, final String locationName) {
        // Row order must match the case numbers in onClick below (0 Facebook, 1 Twitter, 2 WeChat
        // Moments, 3 WeChat friends); reordering one without the other sends users to the wrong
        // target.
        final ShareItem[] items = new ShareItem[] {
                new ShareItem(context.getString(R.string.facebook), R.drawable.share_facebook),
                new ShareItem(context.getString(R.string.twitter), R.drawable.share_twitter),
                new ShareItem(context.getString(R.string.wechat_moments), R.drawable.share_moments),
                new ShareItem(context.getString(R.string.wechat_friends), R.drawable.share_wechat),
        };
        ListAdapter adapter = new ArrayAdapter<ShareItem>(context,
                android.R.layout.select_dialog_item, android.R.id.text1, items) {
            // Inflates a fresh item_share row on every call and ignores convertView, filling the
            // name and icon from the same items array the click handler indexes.
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_share, parent, false);
                TextView tv = (TextView) v.findViewById(R.id.share_item_name);
                ImageView iv = (ImageView) v.findViewById(R.id.share_item_image);
                tv.setText(items[position].Name);
                iv.setImageResource(items[position].Icon);
                return v;
            }
        };

        new AlertDialog.Builder(context)
                .setTitle("Share")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    // item is the tapped row's position; an index outside 0 to 3 does nothing.
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                        case 0:
                            shareFacebook(context, locationId, locationName);
                            break;
                        case 1:
                            shareTwitter(context, locationId, locationName);
                            break;
                        case 2:
                            shareWeChatMoments(context, locationId, locationName);
                            break;
                        case 3:
                            shareWeChatFriends(context, locationId, locationName);
                            break;
                        }
                    }
                }).show();
    }

    private static void shareTwitter(Context context, String locationId, String locationName) {
        shareByIntent(context, "com.twitter", SHARE_URL + locationId);
    }

    /**
     * Needs an Activity because ShareDialog.show attaches the share dialog to it; the link is the
     * share URL with the location id appended, and the title is the app name.
     */
    private static void shareFacebook(Activity context, String locationId, String locationName) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(SHARE_URL + locationId))
                .setContentTitle(context.getString(R.string.app_name))
                .build();

        ShareDialog.show(context, content);
    }

    /**
     * Finds every activity that accepts plain-text ACTION_SEND, takes the first whose package name
     * contains packageName as a substring, and launches that component explicitly so no chooser
     * appears. If nothing matches, it falls through to a short toast.
     */
    private static void shareByIntent(Context context, String packageName, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo res : resInfo) {
                if (res.activityInfo.packageName.contains(packageName)) {
                    Intent intent = new Intent(shareIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    context.startActivity(intent);
                    return;
                }
            }
        }
        Toast.makeText(context, "App is not installed", Toast.LENGTH_SHORT).show();
    }

    private static void shareWeChatFriends(Context context, String locationId, String locationName) {
        shareWeChat(context, locationId, locationName, SendMessageToWX.Req.WXSceneSession);
    }

    private static void shareWeChatMoments(Context context, String locationId, String locationName) {
        shareWeChat(context, locationId, locationName, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * Registers the app id on every call before checking that WeChat is installed; if it is not, a
     * toast replaces the share. Otherwise it sends a web page message: the link is the share URL
     * plus the id, the location name serves as title, description and extra info, and the launcher
     * icon is the thumbnail. scene chooses a chat session or the timeline.
     */
    private static void shareWeChat(Context context, String locationId, String locationName, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WXEntryActivity.APP_ID, false);
        api.registerApp(WXEntryActivity.APP_ID);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "App is not installed", Toast.LENGTH_SHORT).show();
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = SHARE_URL + locationId;
        webpage.extInfo = locationName;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = locationName;
        msg.description = locationName;
        // The cast requires ic_launcher to resolve to a BitmapDrawable; any other drawable type
        // would throw ClassCastException.
        Bitmap thumb = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * Builds a per-request tag: the type followed by the current time in milliseconds, or the
     * digits alone when type is null. Two calls in the same millisecond get the same tag.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private static Uri getBitmapFile(Context context, Bitmap bitmap) {
        Uri uri = null;
        try {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File imageFile = new File(dir, "share.jpg");

            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);

            fos.close();
            uri = Uri.fromFile(imageFile);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return uri;
    }

    /**
     * Reads the fixed pattern of year-month-day plus 24-hour time with seconds, in the device's
     * default time zone.
     */
    private static DateFormat expirationDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Any parse failure, such as malformed text, yields null instead of an exception.
     */
    public static Date parseDate(String text) {
        Date date = null;
        try {
            date = expirationDateFormat.parse(text);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Uses the user's short date format for the current locale and settings, so the output has no
     * time part and varies between devices.
     */
    public static String formatDate(Context context, Date dt) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        return format.format(dt);
    }
}
