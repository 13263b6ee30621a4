/*
 * Fetches the event list on an AsyncTask, then parses it on the UI thread. Matching events go to
 * mEvents and their display rows to mRows at the same positions, so a tap at a position sends that
 * event's JSON text as the "message" extra. Events with a "ch" field are DVR events; those without
 * one are camera events.
 */
package com.obnonor.iProSecu2.PushVideo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.iProSecu2.PushServer;
import com.obnonor.iProSecu2.R;
import com.obnonor.lib.utils.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push events the push server holds for this phone: camera events (extra IPCAM_OR_DVR true)
 * or DVR events, which carry a channel. A tap plays the event's clip in PushVideoActivity.
 */
public class PushListActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	private static final String TITLE = "title";
	private static final String TIME = "time";
	/**
	 * Parallel to mRows: index i of both lists is the same event, which onItemClick relies on.
	 */
	private ArrayList<JSONObject> mEvents = new ArrayList<JSONObject>();
	private ArrayList<HashMap<String, String>> mRows = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter mAdapter;
	private boolean mIPCam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_list);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// A missing extra means camera events.
		mIPCam = getIntent().getBooleanExtra("IPCAM_OR_DVR", true);
		mAdapter = new SimpleAdapter(this, mRows, android.R.layout.simple_list_item_2,
				new String[] { TITLE, TIME }, new int[] { android.R.id.text1, android.R.id.text2 });
		ListView list = (ListView) findViewById(R.id.push_list);
		list.setEmptyView(findViewById(R.id.push_list_empty));
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		new LoadEventsAsync().execute();
	}

	private class LoadEventsAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Runs on the worker thread; a null result leaves the list empty.
			return UrlUtil.getString(PushServer.getEventListApi());
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) return;
			try {
				JSONArray events = new JSONArray(result);
				for (int i = 0; i < events.length(); i++) {
					JSONObject event = events.getJSONObject(i);
					// With mIPCam true, an event that has "ch" is skipped; with false, an event
					// without "ch" is skipped.
					if (event.has("ch") == mIPCam) continue;
					HashMap<String, String> row = new HashMap<String, String>();
					// ch counts from 0 in the reply and is shown from 1: ch 2 shows as "name - CH
					// 3".
					row.put(TITLE, event.optString("name") + (mIPCam ? "" : " - CH " + (event.optInt("ch") + 1)));
					row.put(TIME, event.optString("time"));
					mEvents.add(event);
					mRows.add(row);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, PushVideoActivity.class);
		intent.putExtra("message", mEvents.get(position).toString());
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so no menu selection goes on to other handlers.
		return true;
	}
}
