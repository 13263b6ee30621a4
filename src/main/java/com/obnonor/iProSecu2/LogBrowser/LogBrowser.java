/*
 * Browses a camera's stored recordings in three levels: the dates, the entries of one date, and
 * one entry shown. mLevel holds the level. Item clicks move down a level; the back key and the
 * action bar's up button move up. Each list change runs an AsyncTask that asks mIPCam in the
 * background, then fills the shared adapter and sets the next click listener. A jpg entry is
 * loaded as one image, an avi entry is passed to PushVideoActivity, and any other entry is played
 * frame by frame by PlayLogImageThread, which posts its frames through mHandler.
 */
package com.obnonor.iProSecu2.LogBrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.ffmpeg.FfmpegMediaPlayer;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.PushVideo.PushVideoActivity;
import com.obnonor.iProSecu2.R;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

public class LogBrowser extends SherlockFragmentActivity {
	/**
	 * Date lists recording dates, Log lists the entries of mDateSelected, and Display shows one
	 * entry; onResume and both up paths switch on it.
	 */
	private enum LogDisplayMode {Date, Log, Display};

	/**
	 * Looked up in onCreate from the "selectedID" extra and left null when that extra is absent or
	 * negative.
	 */
	private IPCamController mIPCam;
	private TextView mLogCaptionTextView;
	private ListView mLogListView;
	private LinearLayout mLogInfoArea;
	private ImageView mLogImageView;
	private SeekBar mLogImageSeekBar;
	/**
	 * Reused at both list levels: each load calls setDateMode or setListMode first, then setList
	 * once its data arrives.
	 */
	private LogAdapter mLogAdapter;

	private FfmpegMediaPlayer mPlayer;
	/**
	 * The motion clip playing now, stopped when back or up leaves it. mClipPaused tells that the
	 * screen's pause stopped it, so that it goes on from its next frame on resume.
	 */
	private PlayLogImageThread mPlayLogImageThread;
	private boolean mClipPaused;
	/**
	 * Created with the activity on the UI thread, so runnables that PlayLogImageThread posts to it
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private LogDisplayMode mLevel;
	/**
	 * The click listeners index these from the end, so list row 0 maps to the last element.
	 */
	private ArrayList<String> mDateList, mLogList;
	/**
	 * LoadLogListAsyncForDate reads mDateSelected as at least eight characters, year, month and
	 * day; the extension of mLogSelected picks how the entry is shown.
	 */
	private String mDateSelected, mLogSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_browser);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		int selectedID = getIntent().getIntExtra("selectedID", -1);
		if(selectedID >= 0) {
			mIPCam = IPCamApplication.getInstance().getIPCamPool().getIPCamById(selectedID);
		}

		mLogCaptionTextView = (TextView) findViewById(R.id.log_browser_caption);

		mLogListView = (ListView) findViewById(R.id.log_dialog_list);
		mLogInfoArea = (LinearLayout) findViewById(R.id.log_browser_info);
		mLogImageView = (ImageView) findViewById(R.id.log_browser_image);
		mLogImageSeekBar = (SeekBar) findViewById(R.id.log_browser_seek);

		mLogAdapter = new LogAdapter();
		mLogListView.setAdapter(mLogAdapter);

		// onResume, which follows onCreate, loads the date list because of this starting level.
		mLevel = LogDisplayMode.Date;
	}

	@Override
	protected void onResume() {
		// Reloads the list for the current level. At the Display level only a clip that the pause
		// stopped goes on.
		switch(mLevel) {
		case Date:
			new LoadDateListAsync().execute();
			break;

		case Log:
			new LoadLogListAsyncForDate().execute(mDateSelected);
			break;

		case Display:
			// mClipPaused is true only if onPause stopped a live thread, so mPlayLogImageThread is
			// set here. Its imageSn already points past the last posted frame: a thread stopped
			// after frames 0 to 4 holds 5, and the new thread starts at 5.
			if(mClipPaused) {
				(mPlayLogImageThread = new PlayLogImageThread(mPlayLogImageThread.mPath, mPlayLogImageThread.imageSn)).start();
			}
			break;
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The player is released and a motion clip still playing is stopped when leaving the
		// screen, so no playback continues in the background.
		if(mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// The isInterrupted test leaves out a thread that back or up already stopped but whose
		// loop has not yet ended, so such a clip is not restarted on resume.
		mClipPaused = mPlayLogImageThread != null && mPlayLogImageThread.isAlive() && !mPlayLogImageThread.isInterrupted();
		if(mClipPaused) {
			mPlayLogImageThread.interrupt();
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = true;

		// Back is consumed at every level and returns true; only the Date level ends the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}

			switch(mLevel) {
			case Date:
				finish();
				break;

			case Log:
				new LoadDateListAsync().execute();
				mLevel = LogDisplayMode.Date;
				break;

			// Stops a motion clip still playing and detaches the seek bar and image listeners
			// before returning to the entry list, so later touches cannot act on the old frame list.
			case Display:
				if(mPlayLogImageThread != null) {
					mPlayLogImageThread.interrupt();
				}
				mLogImageView.setOnClickListener(null);
				mLogImageSeekBar.setVisibility(View.GONE);
				mLogImageSeekBar.setEnabled(false);
				mLogImageSeekBar.setOnSeekBarChangeListener(null);

				new LoadLogListAsyncForDate().execute(mDateSelected);
				mLevel = LogDisplayMode.Log;
				break;
			}
		}

		else {
			retval = super.onKeyDown(keyCode, event);
		}

		return retval;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The super call's result is not used; every item returns true.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		// Handles each level the same way as the back key in onKeyDown.
		case android.R.id.home:
			if(mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}

			switch(mLevel) {
			case Date:
				finish();
				break;

			case Log:
				new LoadDateListAsync().execute();
				mLevel = LogDisplayMode.Date;
				break;

			case Display:
				if(mPlayLogImageThread != null) {
					mPlayLogImageThread.interrupt();
				}
				mLogImageView.setOnClickListener(null);
				mLogImageSeekBar.setVisibility(View.GONE);
				mLogImageSeekBar.setEnabled(false);
				mLogImageSeekBar.setOnSeekBarChangeListener(null);

				new LoadLogListAsyncForDate().execute(mDateSelected);
				mLevel = LogDisplayMode.Log;
				break;
			}

			return true;
		}

		return true;
	}

	private class LoadDateListAsync extends AsyncTask<Void, Void, ArrayList<String>> {
		@Override
		protected void onPreExecute() {
			mLogListView.setVisibility(View.VISIBLE);
			mLogInfoArea.setVisibility(View.INVISIBLE);

			mLogAdapter.setDateMode();
			mLogAdapter.notifyDataSetChanged();

			// The site name is set as the caption but hidden at this level.
			mLogCaptionTextView.setText(mIPCam.getSite().getName());
			mLogCaptionTextView.setVisibility(View.GONE);

			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			// A null argument asks for the date list. The field is set as well because the click
			// listener reads mDateList, not the task result.
			mDateList = mIPCam.getPlayBack(null);
			return mDateList;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			mLogAdapter.setList(mDateList);
			mLogAdapter.notifyDataSetChanged();
			// The listener is set only after the new data is in, so a tap indexes the list the
			// user sees.
			mLogListView.setOnItemClickListener(onItemClickBrowseLogItem);

			super.onPostExecute(result);
		}
	}

	private AdapterView.OnItemClickListener onItemClickBrowseLogItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Position counts from the list's end: with three dates, row 0 selects index 2 and row
			// 2 selects index 0.
			mDateSelected = mDateList.get(mDateList.size() - 1 - position);
			new LoadLogListAsyncForDate().execute(mDateSelected);

			mLevel = LogDisplayMode.Log;
		}
	};

	private class LoadLogListAsyncForDate extends AsyncTask<String, Void, ArrayList<String>> {
		@Override
		protected void onPreExecute() {
			mLogListView.setVisibility(View.VISIBLE);
			mLogInfoArea.setVisibility(View.INVISIBLE);

			mLogAdapter.setListMode();
			mLogAdapter.notifyDataSetChanged();

			// The first eight characters are read as YYYYMMDD and shown as YYYY-MM-DD; a shorter
			// value throws here.
			String year = mDateSelected.substring(0, 4);
			String month = mDateSelected.substring(4, 6);
			String date = mDateSelected.substring(6, 8);
			mLogCaptionTextView.setText(new StringBuilder().append(year).append("-")
					.append(month).append("-").append(date).toString());
			mLogCaptionTextView.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			String date = params[0];
			// Like the date list, the result is kept in mLogList for the next click listener.
			mLogList = mIPCam.getPlayBack(date);
			return mLogList;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			mLogAdapter.setList(mLogList);
			mLogAdapter.notifyDataSetChanged();
			mLogListView.setOnItemClickListener(onItemClickShowLogImage);

			super.onPostExecute(result);
		}
	}

	private AdapterView.OnItemClickListener onItemClickShowLogImage = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Same reversal as for dates: row 0 is the last entry of mLogList.
			mLogSelected = mLogList.get(mLogList.size() - 1 - position);
			LogUtil.v(mLogSelected);

			// The extension is the text after the last dot, compared without case; with no dot,
			// lastIndexOf gives -1 and the whole string is compared.
			String fileType = mLogSelected.substring(mLogSelected.lastIndexOf('.') + 1, mLogSelected.length());
			LogUtil.v(fileType);

			if(fileType.equalsIgnoreCase("jpg")) {
				new LoadLogImageAsync().execute(mLogSelected);
				mLevel = LogDisplayMode.Display;
			}

			else if(fileType.equalsIgnoreCase("avi")) {
				// The controller turns the entry into a playable path. The file name's first six
				// characters are read as hours, minutes and seconds, so "123456.avi" gives
				// 12:34:56. mLevel stays Log because another activity shows the video.
				String aviPath = mIPCam.getAvi(mLogSelected);
				LogUtil.e(aviPath);

				String fileName = mLogSelected.substring(mLogSelected.lastIndexOf('/') + 1, mLogSelected.length());
				String hr = fileName.substring(0, 2);
				String min = fileName.substring(2, 4);
				String sec = fileName.substring(4, 6);

				Intent intentToAviViewer = new Intent(LogBrowser.this, PushVideoActivity.class);
				intentToAviViewer.putExtra("uri", aviPath);
				intentToAviViewer.putExtra("nodeName", mIPCam.getSite().getName());
				intentToAviViewer.putExtra("videoTime", new StringBuilder().append(mDateSelected)
						.append(" ").append(hr).append(":").append(min).append(":").append(sec).toString());
				startActivity(intentToAviViewer);
			}

			else {
				// Any other extension is played as a motion clip. Only the name after the last
				// slash is passed; the thread pairs it with mDateSelected to fetch its frames.
				String fileName = mLogSelected.substring(mLogSelected.lastIndexOf('/') + 1, mLogSelected.length());
				LogUtil.v("Motion JPEG " + fileName );
				(mPlayLogImageThread = new PlayLogImageThread(fileName)).start();
				mLevel = LogDisplayMode.Display;
			}
		}
	};

	/**
	 * Shows one image. The seek bar also uses it to show a single frame of a clip, without
	 * changing mLevel.
	 */
	private class LoadLogImageAsync extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			mLogListView.setVisibility(View.INVISIBLE);
			mLogInfoArea.setVisibility(View.VISIBLE);

			mLogImageView.setImageResource(R.drawable.loading);

			mLogCaptionTextView.setText(new StringBuilder(String.valueOf(mIPCam.getSite().getName())).append(" / ")
					.append(mDateSelected).append(" / ").append(mLogSelected).toString());
			// The caption with site, date and entry is built but hidden.
			mLogCaptionTextView.setVisibility(View.GONE);

			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String logSelected = params[0];
			// Runs off the UI thread; onPostExecute puts the result into the image view.
			Bitmap bm = mIPCam.getPlayBackImage(logSelected);
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			mLogImageView.setImageBitmap(result);

			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches a clip's frame list once, then fetches and posts each frame in order. The runnables
	 * below read its fields on the UI thread while run writes them.
	 */
	private class PlayLogImageThread extends Thread {
		private String mPath;
		private int imageSn;
		private Bitmap logImage;
		private ArrayList<String> logImageList;

		/**
		 * Reads logImage and imageSn when the UI thread runs it, not when it was posted.
		 */
		private Runnable postLogImage = new Runnable() {
			@Override
			public void run() {
				mLogImageView.setImageBitmap(logImage);
				mLogImageSeekBar.setProgress(imageSn);
			}
		};

		private Runnable setupSeekBar = new Runnable() {
			@Override
			public void run() {
				// With n frames the bar runs from 0 to n-1, one step per frame. It is posted with
				// every frame, but only the list size matters.
				mLogImageSeekBar.setMax(logImageList.size() - 1);
			}
		};

		/**
		 * Posted only after a full play. Releasing the seek bar shows that one frame through
		 * LoadLogImageAsync rather than restarting playback.
		 */
		private Runnable enableClicks = new Runnable() {
			@Override
			public void run() {
				mLogImageView.setOnClickListener(restartMotionJpegPlayer);
				mLogImageSeekBar.setEnabled(true);
				mLogImageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Taps are held off while the frame load starts and then allowed again.
						mLogImageView.setOnClickListener(null);

						new LoadLogImageAsync().execute(logImageList.get(seekBar.getProgress()));

						mLogImageView.setOnClickListener(restartMotionJpegPlayer);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {}
				});
			}
		};

		private View.OnClickListener restartMotionJpegPlayer = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a new player thread at the frame the seek bar currently points to, not at
				// frame 0. Further taps wait until it has played.
				mLogImageView.setOnClickListener(null);
				(mPlayLogImageThread = new PlayLogImageThread(mPath, mLogImageSeekBar.getProgress())).start();
			}
		};

		/**
		 * Both constructors change views, so they must run on the UI thread, as every caller here
		 * does; the seek bar stays disabled until enableClicks.
		 */
		public PlayLogImageThread(String mPath) {
			this.mPath = mPath;
			this.imageSn = 0;

			mLogListView.setVisibility(View.INVISIBLE);
			mLogInfoArea.setVisibility(View.VISIBLE);
			mLogImageView.setImageResource(R.drawable.loading);
			mLogImageSeekBar.setVisibility(View.VISIBLE);
			mLogImageSeekBar.setEnabled(false);
		}

		/**
		 * imageSn is the frame index playback starts from.
		 */
		public PlayLogImageThread(String mPath, int imageSn) {
			this.mPath = mPath;
			this.imageSn = imageSn;

			mLogListView.setVisibility(View.INVISIBLE);
			mLogInfoArea.setVisibility(View.VISIBLE);
			mLogImageView.setImageResource(R.drawable.loading);
			mLogImageSeekBar.setVisibility(View.VISIBLE);
			mLogImageSeekBar.setEnabled(false);
		}

		@Override
		public void run() {
			logImageList = mIPCam.getPlayBackMotionImage(mDateSelected, mPath);

			// Interruption is checked only between frames, so a frame already being fetched is
			// still posted and counted.
			while (imageSn < logImageList.size() && !isInterrupted()) {
				logImage = mIPCam.getPlayBackImage(logImageList.get(imageSn));

				LogUtil.v(logImageList.get(imageSn));

				mHandler.post(setupSeekBar);
				mHandler.post(postLogImage);
				imageSn++;
			}
			// The seek bar and the click-to-replay listener are enabled only after the last frame
			// has been posted, and not for a clip that back or the pause has stopped.
			if (!isInterrupted()) {
				mHandler.post(enableClicks);
			}
			super.run();
		}
	}
}
