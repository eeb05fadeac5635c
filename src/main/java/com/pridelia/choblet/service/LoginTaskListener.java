/*
 * Receives the login status, error ID and error message.
 */
package com.pridelia.choblet.service;

public interface LoginTaskListener {

	/**
	 * Login response result
	 */
	void onLoginResult(int status, int errorID, String errorMessage);

}
