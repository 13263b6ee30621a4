/*
 * Lets the user choose a playback start time and channel, then hands both to the application and
 * opens the DVR playback screen. onCreate defaults the start to 24 hours before now and shows a
 * channel spinner only when the launching intent supplies no channel. Tapping the time runs a date
 * dialog then a time dialog, both writing into one shared Calendar whose result becomes startTime.
 * Tapping play shifts startTime by the local zone offset before storing it.
 */
package com.obnonor.iProSecu2.LogBrowser;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DvrPlaybackSetting extends SherlockActivity implements View.OnClickListener{

    private LinearLayout mChannelLayout;
    private TextView mStartTime;
    private Spinner mSearchChannel;
    private ImageButton mPlayback;

    /**
     * Shared by all instances; the static block fixes it to the default zone read when the class
     * is loaded.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    private Calendar mCalendar;
    private ArrayAdapter mChannelAdapter = null;
    private String[] mChannelArray = null;
    /**
     * Epoch seconds held as int; multiplied by 1000L wherever it is formatted or used for the zone
     * offset.
     */
    private int startTime;
    /**
     * Zero-based channel position; the spinner selection writes it directly.
     */
    private int searchCH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvr_playback_search);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // Without the "logEventChannel" extra the value is -1, which the check below turns into
        // channel 0 with the channel picker shown; any other value is kept and the picker hidden.
        searchCH = getIntent().getIntExtra("logEventChannel", -1);
        mChannelArray = getIntent().getStringArrayExtra("getChannelNames");
        mChannelLayout = (LinearLayout) findViewById(R.id.dvr_playback_search_channel_layout);
        mStartTime  = (TextView) findViewById(R.id.dvr_playback_search_starttime);
        mSearchChannel = (Spinner) findViewById(R.id.dvr_playback_search_channel);
        mPlayback = (ImageButton)findViewById(R.id.dvr_playback_play);

        mStartTime.setOnClickListener(this);
        mPlayback.setOnClickListener(this);

        if (searchCH == -1){
            mChannelLayout.setVisibility(View.VISIBLE);
            searchCH = 0;
        }else{
            mChannelLayout.setVisibility(View.GONE);
        }

        // Names passed in the intent fill the spinner; otherwise the fixed channels resource array
        // is used.
        if (mChannelArray != null){
            mChannelAdapter = new ArrayAdapter<String>(this, R.layout.interval_spinner_item, mChannelArray);
        }else{
             mChannelAdapter = ArrayAdapter.createFromResource(this, R.array.channels, R.layout.interval_spinner_item);
        }
        mSearchChannel.setAdapter(mChannelAdapter);
        mSearchChannel.setSelection(0);
        mSearchChannel.setOnItemSelectedListener(OnChannelSelected);

        mCalendar = Calendar.getInstance();
        // Example: at 1,700,000,000 s now, the start becomes 1,699,913,600, exactly one day
        // earlier.
        startTime = (int)(mCalendar.getTimeInMillis()/1000) - 24*3600;
        mStartTime.setText(DATE_FORMAT.format(startTime*1000L));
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

        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.dvr_playback_search_starttime:
            showDatePicker();
            break;
        case R.id.dvr_playback_play:
            TimeZone timeZone = TimeZone.getDefault();
            // Uses the zone's offset at that time, daylight saving included, as the DVR's clock
            // shows it. Example: at UTC+8, 28800 s are added before the time is stored.
            int timeOffset = timeZone.getOffset(startTime * 1000L)/1000;

            IPCamApplication.getInstance().setDvrPlaybackTime(startTime+timeOffset);
            IPCamApplication.getInstance().setChannelSelected(searchCH);
            Intent intentToPlayback = new Intent(this, DvrPlaybackView.class);
            startActivity(intentToPlayback);
            break;

        default:
            break;
        }
    }

    private AdapterView.OnItemSelectedListener OnChannelSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int pos, long id) {
            searchCH = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void showDatePicker(){
        // A fresh Calendar at the current moment, so the dialogs open on today's date and the
        // current hour and minute, and any earlier pick is discarded.
        mCalendar = Calendar.getInstance();

        DatePickerDialog datePicker = new DatePickerDialog(this, onDateSet, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)){

            // Overridden with an empty body so the dialog's own stop handling does not run when it
            // closes.
            @Override
            protected void onStop() {
            }

        };

        datePicker.show();
    }

    private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged.
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DATE, day);

            TimePickerDialog timePicker = new TimePickerDialog(DvrPlaybackSetting.this, onTimeSet, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true){

                @Override
                protected void onStop() {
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
            // Seconds and milliseconds are never reset, so they carry over from when the date
            // dialog opened: picking 10:30 at 14:05:42 gives a start of 10:30:42; the int division
            // drops the milliseconds.
            startTime = (int)(mCalendar.getTimeInMillis()/1000);

            mStartTime.setText(DATE_FORMAT.format(mCalendar.getTimeInMillis()));
        }

    };
}
