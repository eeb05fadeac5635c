/*
 * Receives the list of transactions collected by FetchTransactionsTask.
 */
package com.pridelia.choblet.service;

import java.util.ArrayList;

import org.json.JSONObject;

public interface FetchTransactionsTaskListener {

  void onFetchedTransactions(ArrayList<JSONObject> transactions);
}
