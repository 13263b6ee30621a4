/*
 * Binds a spinner of interval choices to the long "INTERVAL" in the private "SETTING" preferences.
 * The stored milliseconds are divided by 1000 to find the matching entry in seconds, and each
 * selection is multiplied back by 1000 and committed. The action bar's home button only finishes
 * the screen.
 */
package com.obnonor.iProSecu2.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.iProSecu2.R;

import java.util.Arrays;

/**
 * Sets the slide show interval, kept as "INTERVAL" in milliseconds in the "SETTING" preferences.
 */
public class SettingView extends SherlockActivity {
	/**
	 * The interval in milliseconds until one is chosen.
	 */
	public static long duration = 5000;

	private SharedPreferences settings;
	private String[] mIntervals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_view);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		settings = getSharedPreferences("SETTING", Context.MODE_PRIVATE);
		// Interval choices in seconds.
		mIntervals = getResources().getStringArray(R.array.slide_intervals);
		Spinner interval = (Spinner) findViewById(R.id.setting_interval);
		interval.setAdapter(new ArrayAdapter<String>(this, R.layout.interval_spinner_item, mIntervals));
		// Example: a stored 10000 becomes "10", and with nothing stored the static duration 5000
		// gives "5". Integer division drops any fraction, so 2500 would look for "2".
		String current = Long.toString(settings.getLong("INTERVAL", duration) / 1000);
		// A value that is not among the choices gives indexOf -1, and max turns that into the
		// first entry.
		interval.setSelection(Math.max(0, Arrays.asList(mIntervals).indexOf(current)));
		interval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each choice is saved at once with commit, so the value holds however the screen
				// is left. Entries must parse as whole numbers; "10" is stored as 10000.
				settings.edit().putLong("INTERVAL", Long.parseLong(mIntervals[position]) * 1000).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, not just home, so the item counts as handled either way.
		return true;
	}
}
