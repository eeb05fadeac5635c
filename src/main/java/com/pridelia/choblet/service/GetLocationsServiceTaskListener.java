package com.pridelia.choblet.service;

/**
 * Receives the status of the last request made; 1 means success and 0 means no status was parsed.
 */
public interface GetLocationsServiceTaskListener {

	/**
	 * result of the get locations service call
	 * @param status
	 */
	void onGetLocationsService(Integer status);
}
