package com.pridelia.choblet.service;

/**
 * <p>
 * Callback interface to inform the calling activity of the result of the
 * auto-login attempt
 * </p>
 */
public interface AutoLoginTaskListener {

	/**
	 * result code
	 * @param responseID
	 * @param status
	 * @param errorID
	 * @param errorMessage
	 */
    void onAutoLoginResult(int responseID, int status, int errorID, String errorMessage);	
}
