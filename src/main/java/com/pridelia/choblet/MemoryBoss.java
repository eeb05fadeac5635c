package com.pridelia.choblet;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * Tells its listener when the app's UI is hidden, that is when the app went to the background.
 */
public class MemoryBoss implements ComponentCallbacks2 {

	private final MemoryBossListener m_listener;

	public MemoryBoss(MemoryBossListener listener) {
		m_listener = listener;
	}

	@Override
	public void onTrimMemory(int level) {
		if (level == TRIM_MEMORY_UI_HIDDEN)
			m_listener.onApplicationWentToBackground();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
	}
}
