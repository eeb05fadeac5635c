/*
 * Shows the user's transaction history. onCreate starts FetchTransactionsTask with the stored
 * email and token, and the task hands the parsed list to onFetchedTransactions, which turns it
 * into a two-line list adapter.
 */
package com.pridelia.choblet;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.pridelia.choblet.service.FetchTransactionsTask;
import com.pridelia.choblet.service.FetchTransactionsTaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the user's transactions, a row each with the place name and the date.
 */
public class TransactionHistoryActivity extends ListActivity implements FetchTransactionsTaskListener {

	Choblet choblet = Choblet.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction_history);
		setTitle(R.string.historyTitle);

		// The activity is both the context and the listener, so the results come back to
		// onFetchedTransactions.
		new FetchTransactionsTask(this, this, choblet.getEmail(), choblet.getToken()).execute();
	}

	@Override
	public void onFetchedTransactions(ArrayList<JSONObject> listTransactions) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// optString gives "" for a missing key, so a transaction without placeName or createDate
		// shows an empty line instead of failing.
		for (JSONObject transaction : listTransactions) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("placeName", transaction.optString("placeName"));
			row.put("createDate", transaction.optString("createDate"));
			rows.add(row);
		}
		// The key and id arrays pair up in order: placeName goes to text1 and createDate to text2
		// of the platform's two-line row.
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "placeName", "createDate" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
