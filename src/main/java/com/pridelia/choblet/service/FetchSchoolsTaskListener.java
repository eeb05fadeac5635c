package com.pridelia.choblet.service;

import org.json.JSONArray;

/**
 * <p>
 * Callback interface to send the list of schools back to the calling 
 * activity
 * </p>
 */
public interface FetchSchoolsTaskListener {

    /**
     * Receives a non-null array, which is empty when the fetch failed.
     */
    void onFetchedSchools(JSONArray schools);
}
