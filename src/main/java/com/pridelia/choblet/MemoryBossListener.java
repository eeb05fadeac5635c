/*
 * Callback for code that reports when the application went to the background.
 */
package com.pridelia.choblet;

public interface MemoryBossListener {
void onApplicationWentToBackground();
}
