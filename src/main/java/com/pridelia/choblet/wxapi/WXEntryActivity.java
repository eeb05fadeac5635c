package com.pridelia.choblet.wxapi;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen WeChat returns to after a share; it closes itself.
 */
public class WXEntryActivity extends Activity {

	/** The WeChat app id registered for this app (a placeholder until one is issued). */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
