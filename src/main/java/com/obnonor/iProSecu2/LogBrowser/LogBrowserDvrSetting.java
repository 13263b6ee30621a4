/*
 * Search form that collects a time range, an event type and a channel, then launches LogBrowserDvr
 * with them as intent extras. Start and end default to the 24 hours before the form opened. Each
 * time field opens a date picker and then a time picker, and chooseStartTime records which field
 * the result goes to. The channel spinner puts an "all" entry at position 0, so a position maps to
 * channel index position-1. Search refuses a start later than the end and shows an alert instead.
 */
package com.obnonor.iProSecu2.LogBrowser;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.iProSecu2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class LogBrowserDvrSetting extends SherlockActivity implements
		View.OnClickListener {

	private Calendar mCalendar;
	private ArrayAdapter<String> mTypeAdapter;
	/**
	 * Raw type because the adapter comes either from the passed channel names or from a resource
	 * array.
	 */
	private ArrayAdapter mChannelAdapter;
	private TextView mStartTime, mEndTime;
	private Spinner mSearchType, mSearchChannel;

	/**
	 * Channel names from the CHANNEL_NAMES extra. When they are absent, the log_search_channels
	 * resource is listed instead.
	 */
	private String[] mChannelArray;
	private LinearLayout mChannelLayout;
	private ImageButton mLogSearch;

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm", Locale.US);
	
	public static final String CHANNEL_NAMES = "getChannelNames";
	private String getNameApi;

	/**
	 * startTime and endTime are epoch seconds with no zone shift; LogBrowserDvr applies the offset
	 * when it reads them.
	 */
	private int startTime, endTime, searchType, searchCH;
	/**
	 * Set by onClick before a picker opens and read in onTimeSet to choose the field being edited.
	 */
	private boolean chooseStartTime = false;

	static {
		DATE_FORMAT.setTimeZone(TimeZone.getDefault());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_browser_dvr_search);

		final ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(R.string.actionbar_back);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        
		// -1 means the caller fixed no channel, and then the spinner decides it.
		searchCH = getIntent().getIntExtra(LogBrowserDvr.LOG_EVENT_CH, -1);
		mChannelArray = getIntent().getStringArrayExtra(CHANNEL_NAMES);
		
		mChannelLayout = (LinearLayout) findViewById(R.id.log_dvr_channel_layout);
		mStartTime = (TextView) findViewById(R.id.log_dvr_search_starttime);
		mEndTime = (TextView) findViewById(R.id.log_dvr_search_endtime);

		mSearchType = (Spinner) findViewById(R.id.log_dvr_search_type);
		mSearchChannel = (Spinner) findViewById(R.id.log_dvr_search_channel);

		mLogSearch = (ImageButton) findViewById(R.id.log_dvr_search);

		/*
		 * set OnClick Listeners
		 */
		mStartTime.setOnClickListener(this);
		mEndTime.setOnClickListener(this);

		mLogSearch.setOnClickListener(this);

		/*
		 * set channelLayout visibility
		 */
		if (searchCH == -1) {
			// The channel row shows only when no channel was fixed by the caller.
			mChannelLayout.setVisibility(View.VISIBLE);
		} else {
			mChannelLayout.setVisibility(View.GONE);
		}

		/********** Search MATCH **********/
		String[] typeArray = getResources().getStringArray(R.array.log_type);
		mTypeAdapter = new ArrayAdapter<String>(this,
				R.layout.interval_spinner_item, typeArray);
		mSearchType.setAdapter(mTypeAdapter);

		if (mChannelArray != null) {
			// One extra slot for the "all" entry, so 4 names make a 5-entry list with the names at
			// positions 1 to 4.
			String[] channelArray = new String[mChannelArray.length + 1];

			channelArray[0] = getString(R.string.log_browser_dvr_channel_all);
			for (int i = 0; i < mChannelArray.length; i++) {
				channelArray[i + 1] = mChannelArray[i];
			}

			mChannelAdapter = new ArrayAdapter<String>(this,
					R.layout.interval_spinner_item, channelArray);
		} else {
			mChannelAdapter = ArrayAdapter.createFromResource(this,
					R.array.log_search_channels, R.layout.interval_spinner_item);
		}

		/********** Search MATCH **********/
		mSearchChannel.setAdapter(mChannelAdapter);
		// Position 0 is "all", which the listener turns into searchCH -1.
		mSearchChannel.setSelection(0);
		mSearchChannel.setOnItemSelectedListener(OnChannelSelected);

		mCalendar = Calendar.getInstance();
		final int now = (int) (mCalendar.getTimeInMillis() / 1000L);
		// Default range is the last 24 hours: 86,400 seconds before now up to now.
		startTime = now - 3600 * 24;
		endTime = now;

		mStartTime.setText(DATE_FORMAT.format(startTime * 1000L));
		mEndTime.setText(DATE_FORMAT.format(endTime * 1000L));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.log_dvr_search_starttime:
			chooseStartTime = true;
			showDatePicker();
			break;
		case R.id.log_dvr_search_endtime:
			chooseStartTime = false;
			showDatePicker();
			break;
		case R.id.log_dvr_search:
			if (checkTimeRange()) {
				// The raw spinner position is sent. LogBrowserDvr treats 0 as any type and
				// position p as the type with ordinal p-1.
				searchType = mSearchType.getSelectedItemPosition();
				Intent intentToLogBrowser = new Intent(this,
						LogBrowserDvr.class);
				intentToLogBrowser.putExtra(LogBrowserDvr.LOG_START_TIME,
						startTime);
				intentToLogBrowser.putExtra(LogBrowserDvr.LOG_END_TIME, endTime);
				intentToLogBrowser.putExtra(LogBrowserDvr.LOG_EVENT_TYPE,
						searchType);
				intentToLogBrowser.putExtra(LogBrowserDvr.LOG_EVENT_CH,
						searchCH);

				startActivity(intentToLogBrowser);
			}
			break;
		}
	}

	/**
	 * Stores the picked date in mCalendar and chains a 24-hour time picker, which completes the
	 * value.
	 */
	private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, month);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	      
			TimePickerDialog timePicker = new TimePickerDialog(
			        LogBrowserDvrSetting.this, onTimeSet, 
	                mCalendar.get(Calendar.HOUR_OF_DAY), 
			        mCalendar.get(Calendar.MINUTE), true){
                // Empty body without a call to super, so none of the dialog's own onStop handling
                // runs when it closes.
                @Override 
                protected void onStop(){      
                } 
			};
			
			timePicker.show();
		}
	};

	private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			
			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mCalendar.set(Calendar.MINUTE, minute);
			
			if (chooseStartTime) {
				// The seconds come from the Calendar.getInstance() in showDatePicker. Picking
				// 09:15 at 14:02:37 therefore stores the 09:15:37 moment.
				startTime = (int) (mCalendar.getTimeInMillis() / 1000L);
				mStartTime.setText(DATE_FORMAT.format(mCalendar
						.getTimeInMillis()));
			} else {
				endTime = (int) (mCalendar.getTimeInMillis() / 1000L);
				mEndTime.setText(DATE_FORMAT.format(mCalendar.getTimeInMillis()));
			}
		}
	};

	private void showDatePicker() {
		// Fresh calendar, so the picker opens at today's date and not at the current field value.
		mCalendar = Calendar.getInstance();
		DatePickerDialog datePicker = new DatePickerDialog(
				LogBrowserDvrSetting.this, onDateSet, mCalendar.get(Calendar.YEAR), 
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH)){

			@Override 
            protected void onStop(){      
			};
		};
		
		datePicker.show();
	}

	/**
	 * Equal start and end pass the check; only a start after the end shows the alert and blocks
	 * the search.
	 */
	private boolean checkTimeRange() {
		boolean timeRange = true;
		if (startTime > endTime) {
            AlertDialog.Builder adb =
            	new AlertDialog.Builder(LogBrowserDvrSetting.this);

            adb.setTitle(getString(R.string.err_search_time_range));
            String okString = getString(R.string.dialog_ok);
            
            // The button has no action of its own; pressing it just dismisses the alert.
            adb.setNegativeButton(okString,
            	new DialogInterface.OnClickListener(){
            		public void onClick(DialogInterface dialog, int which){
            		}
            	}
            );

			adb.create().show();
		
		    timeRange = false;
		} 
		return timeRange;
	}
	
	private AdapterView.OnItemSelectedListener OnChannelSelected = 
		new AdapterView.OnItemSelectedListener() {
	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, 
					int pos, long id) {
				// Position 0 gives -1 (all channels). Position 3 gives 2, which LogBrowserDvr
				// matches as channel 3.
				searchCH = pos - 1;
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	};	
}
