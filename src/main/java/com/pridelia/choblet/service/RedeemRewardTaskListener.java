package com.pridelia.choblet.service;

/**
 * <p>
 * callback interface to send the response back to the calling activity
 * </p>
 */
public interface RedeemRewardTaskListener {

    /**
     * Receives the response's status, 1 for success; 0 when the call or parse failed.
     */
    void onRedeemedReward(int status);
}
