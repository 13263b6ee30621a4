/*
 * Shows a DVR's event log, filtered by the time range, event type and channel passed in as intent
 * extras. A LoadDvrLogThread fetches every event for the selected channel and disk from the
 * DvrController and filters them into mSelectList. It then asks the handler to post a runnable
 * that builds a fresh adapter over that list. Tapping a motion or alarm entry stores its time and
 * channel in the application and opens DvrPlaybackView. The time-search button chains a date
 * picker and a time picker that open playback at the chosen moment. The request, receive, filter
 * and display moments are formatted and logged.
 */
package com.obnonor.iProSecu2.LogBrowser;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TimePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.R;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.widget.FloatingSectionListView;
import com.obnonor.widget.SectionListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogBrowserDvr extends SherlockFragmentActivity {

	/**
	 * Each run fetches the whole list, filters it and only then requests the refresh. This is
	 * because the adapter is built from mSelectList, which filterList fills.
	 */
	private class LoadDvrLogThread extends StopableThread {

		@Override
		public void run() {
			mHandler.onLoadStart();

	           /****** TEST THREAD UTILIZATION:: date-formate current Time ******/
            Date sendDate = new Date(System.currentTimeMillis());
            mSendRequestTime = SDF.format(sendDate);
            		 
            Log.e("LogBrowser", "LogBrowser:mSendRequestTime: "+mSendRequestTime);
			
			// Replaces mEventList on every run, and filterList reads this new list rather than the
			// previous one.
			mEventList = mDvr.getEvent(mDvrChannel, mCurrentHardDisk);
			
			/****** TEST THREAD UTILIZATION:: date-formate current Time ******/
            Date receiveDate = new Date(System.currentTimeMillis());
            mFinishReceiveTime = SDF.format(receiveDate);
           
            Log.e("LogBrowser", "LogBrowser:mFinishReceiveTime: "+mFinishReceiveTime);
			// Must come before onListRefresh, or the adapter would show the previous run's
			// selection.
			filterList();
			/****** TEST THREAD UTILIZATION:: date-formate current Time ******/
            Date filterDate = new Date(System.currentTimeMillis());
            mFinishFilterTime = SDF.format(filterDate);
            
            Log.e("LogBrowser", "LogBrowser:mFinishFilterTime: "+mFinishFilterTime);
			mHandler.onListRefresh();
			super.run();
		}
	}

	/**
	 * Turns a finished load into a list update and ends the loading state started by onLoadStart
	 * in the thread.
	 */
	private class LogBrowserDvrHandler extends HuntHandler {

		public LogBrowserDvrHandler(Context context) {
			super(context);
		}

	
		/**
		 * Builds a new adapter over mSelectList on each refresh. onLoadComplete is called only
		 * after the adapter is set on the list view.
		 */
		public void onListRefresh() {
			post(new Runnable() {
				@Override
				public void run() {
					// mSelectList is the same object every time; filterList clears and refills it
					// in place.
					mAdapter = new DvrLogAdapter(mSelectList);
					mLogListView.setAdapter(mAdapter);
				
		            /****** TEST THREAD UTILIZATION:: date-formate current Time ******/
		            Date printDate = new Date(System.currentTimeMillis());
		            mFinishPrintTime = SDF.format(printDate);

		            Log.e("LogBrowser", "LogBrowser:mFinishPrintTime: "+mFinishPrintTime);
		    
					mHandler.onLoadComplete();
				}
			});
		}

	}

	private static final String TAG = LogBrowserDvr.class.getSimpleName();

	/**
	 * Keys shared with LogBrowserDvrSetting. Times are in epoch seconds, and the type is a spinner
	 * position where 0 means any. The channel is a zero-based index, or -1 for all.
	 */
	public static final String LOG_START_TIME = "logStartTime";
	public static final String LOG_END_TIME = "logEndTime";
	public static final String LOG_EVENT_TYPE = "logEventType";
	public static final String LOG_EVENT_CH = "logEventChannel";
	
	/**
	 * Epoch seconds, shifted in onCreate by the local zone offset before being compared with event
	 * times.
	 */
	private int startTime;
	private int endTime;
	/**
	 * searchType 0 accepts every type, and any other value n matches ordinal n-1. searchCH -1
	 * accepts every channel, and any other value c matches channel c+1.
	 */
	private int searchType;
	private int searchCH;
	
    private Calendar mCalendar;
    
	private FloatingSectionListView mLogListView;
	private DvrLogAdapter mAdapter;

	private String mSendRequestTime;
	private String mFinishReceiveTime;
	private String mFinishFilterTime;
	private String mFinishPrintTime;
	
	private ImageButton mTimeSearchImageButton;
	private ImageButton mRefreshImageButton;

	private Integer mDvrSn;
	private DvrController mDvr;
	
	private Integer mDvrChannel;
	private Integer mCurrentHardDisk;
	private Integer mPlaybackTime;
	private ArrayList<DvrEventLog> mEventList, mSelectList;

	private LogBrowserDvrHandler mHandler;
	private StopableThread mBackgroundThread;

	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	static{
		// Runs once at class load, so later changes to the default zone do not reach this
		// formatter.
		SDF.setTimeZone(TimeZone.getDefault());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_browser_dvr);

		final ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(R.string.actionbar_back);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		mCalendar = Calendar.getInstance();
		// Current time truncated to whole seconds in an int, the unit used by the extras and by
		// event times.
		int now = (int) (mCalendar.getTimeInMillis() / 1000L);
	    Log.d(TAG+"-now", SDF.format(now*1000L));
		
		// Without extras the range runs from 0 up to now, so every event not later than the
		// current time passes the time check.
		startTime = getIntent().getIntExtra(LOG_START_TIME, 0);
		endTime = getIntent().getIntExtra(LOG_END_TIME, now);
		searchType = getIntent().getIntExtra(LOG_EVENT_TYPE, 0);
		searchCH = getIntent().getIntExtra(LOG_EVENT_CH, -1);
		Log.d(TAG+"-start", SDF.format(startTime*1000L));
		Log.d(TAG+"-end", SDF.format(endTime*1000L));
		Log.d(TAG+"-type", Integer.toString(searchType));
		
		// Shift the search range by the local zone's offset
		TimeZone timeZone = TimeZone.getDefault();
		Log.e("LogBrowser","RawOffset:: "+timeZone.getRawOffset());

		// With an offset of 28,800,000 ms, 28,800 s is added to both ends. The offset is the one in
		// force at each end, daylight saving time included, as the DVR's clock shows it.
		startTime += (int) (timeZone.getOffset(startTime * 1000L) / 1000L);
		endTime += (int) (timeZone.getOffset(endTime * 1000L) / 1000L);

		// Created before the thread starts because filterList calls clear() on it.
		mSelectList = new ArrayList<DvrEventLog>();
		mLogListView = (FloatingSectionListView) findViewById(R.id.log_dialog_list);
		mLogListView.setOnItemClickListener(new SectionListView.OnSectionItemClickListener() {
			@Override
			public void onSectionItemClick(AdapterView<?> parent, View view,
					int sectionPosition, long sectionItemId) {
			}

			@Override
			public void onChildItemClick(AdapterView<?> parent, View view,
					int groupPos, int childPos, long sectionItemId) {
				DvrEventLog item = mAdapter.getChildItem(groupPos, childPos);
				// Only motion and alarm entries open playback; taps on other types do nothing.
				if (item.getType() == DvrEventLog.DvrEventType.MOTION
						|| item.getType() == DvrEventLog.DvrEventType.ALARM) {
					IPCamApplication.getInstance().setDvrPlaybackTime(
							item.getTimeInSeconds());
					// Event channels are 1-based, and the selection is 0-based: channel 3 becomes
					// index 2. Channel 0 leaves the previous selection unchanged.
					if(item.getChannel() != 0 )
					IPCamApplication.getInstance().setChannelSelected( item.getChannel()-1);
					Intent intentToPlayback = new Intent(LogBrowserDvr.this,
							DvrPlaybackView.class);
					startActivity(intentToPlayback);
				}
			}

		});
		// The DVR and channel come from application state and must be set before the load thread
		// starts below.
		mDvrSn = IPCamApplication.getInstance().getDvrSelected();
		mDvr = IPCamApplication.getInstance().getIPCamPool().getDvr(mDvrSn);
		mDvrChannel = IPCamApplication.getInstance().getChannelSelected();

		mHandler = new LogBrowserDvrHandler(this);

		// Always loads from disk 0; nothing in this class changes it.
		mCurrentHardDisk = 0;
		mBackgroundThread = new LoadDvrLogThread();
		mBackgroundThread.start();

		mTimeSearchImageButton = (ImageButton) findViewById(R.id.btn_search);
		mRefreshImageButton = (ImageButton) findViewById(R.id.btn_refresh);


		mRefreshImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Keeps to one load at a time: a refresh tap while a load is still running is
				// ignored.
				if (mBackgroundThread == null || !mBackgroundThread.isAlive()) {
					mBackgroundThread = new LoadDvrLogThread();
					mBackgroundThread.start();
				}
			}
		});

		mTimeSearchImageButton.setOnClickListener(onClickTimeSearch);
	}

	@Override
	protected void onDestroy() {
		// Asks the running load to stop so it does not post a refresh after the activity is gone.
		if(mBackgroundThread != null) mBackgroundThread.stopThread();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not.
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
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        return super.onKeyDown(keyCode, e);
    }
  
	/**
	 * Keeps, in their original order, the events that pass the time, type and channel checks.
	 */
	private void filterList() {
		mSelectList.clear();
		for (int i = 0; i < mEventList.size(); i++) {
			if (logInTime(mEventList.get(i)) && logSelectedType(mEventList.get(i)) 
			    && logSelectedCH(mEventList.get(i)))
				mSelectList.add(mEventList.get(i));
		}
	}

	/**
	 * Both ends are inclusive. With a range of 1000..2000, an event at 2000 is kept and one at
	 * 2001 is dropped.
	 */
	private boolean logInTime(DvrEventLog log) {
		int time = log.getTimeInSeconds();
		if ((startTime <= time) && (time <= endTime)) {
			return true;
		} else
			return false;
	}

	/**
	 * For example, searchType 1 matches only the type whose ordinal is 0.
	 */
	private boolean logSelectedType(DvrEventLog log) {
		if (searchType == 0 || (searchType - 1) == log.getType().ordinal())
			return true;// match
		else
			return false;
	}

	
	/**
	 * For example, searchCH 2 matches only events on channel 3.
	 */
	private boolean logSelectedCH(DvrEventLog log) {
		if (searchCH == -1 || (searchCH + 1) == log.getChannel())
			return true;// match
		else
			return false;
	}	
	
	// *************** Date Searching ********************//
    private View.OnClickListener onClickTimeSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new calendar each time, so the picker opens at today's date rather than the last
            // pick.
            mCalendar = Calendar.getInstance();
            DatePickerDialog datePicker = new DatePickerDialog(
                LogBrowserDvr.this, onDateSet, 
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH), 
                mCalendar.get(Calendar.DAY_OF_MONTH));

            datePicker.show();
        }
    };

    private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month,
            int dayOfMonth) {
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      
            TimePickerDialog timePicker = new TimePickerDialog(
                LogBrowserDvr.this, onTimeSet, 
                mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE), false);
            timePicker.show();
        }
    };

    private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            // The zone is changed after the fields are set, so when the time is recomputed the
            // picked wall-clock time is read as UTC. Picking 14:30 gives the seconds of 14:30 UTC.
            mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
           
            // The seconds field still holds the value from Calendar.getInstance() in onClick,
            // since only the hour and minute were replaced.
            int playbackTime = (int) (mCalendar.getTimeInMillis() / 1000L);

        	IPCamApplication.getInstance().setDvrPlaybackTime(playbackTime);
        	Intent intentToPlaybackView =
        	    new Intent(LogBrowserDvr.this,
        	    DvrPlaybackView.class);
        	
        	startActivity(intentToPlaybackView);
        }
    };    
}
