package com.pridelia.choblet.service;

/**
 * <p>
 * callback interface to send the response back to the calling activity
 * </p>
 */
public interface RedeemWirelessDealTaskListener {

    /**
     * Receives the response's "body" as a string, or "-1" when the call or parse failed.
     */
    void onRedeemWirelessDeal(String status);
}
