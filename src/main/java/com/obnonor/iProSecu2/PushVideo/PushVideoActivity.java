/*
 * Shows a pushed video clip. The activity takes either a direct clip address from its launch
 * intent, or a JSON "message" extra whose mac finds a node whose site a worker thread asks for the
 * clip path. Once an address is known, setUrl builds a fresh player and starts a DownloadAviFile
 * thread. That thread copies the clip to the cache and posts playLocalFile to hand the file to the
 * player. Player callbacks are relayed through mHandler to updateUi and the progress views, which
 * keep the portrait and landscape button pairs in step. One loading dialog is shared by these
 * steps and is dismissed on first playback, on a player error or before any warning.
 */
package com.obnonor.iProSecu2.PushVideo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.iProSecu2.R;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PushVideoActivity extends SherlockFragmentActivity {
	/**
	 * Set by the download thread once the copy loop ends, then read by playLocalFile on the main
	 * thread.
	 */
	private File mFile;
	/**
	 * Address most recently passed to setUrl; DownloadAviFile keeps its own copy of it.
	 */
	private String mUrl;
	/**
	 * Replaced by each setUrl call and set to null in onDestroy, which is why the posted runnables
	 * test it before use.
	 */
	private FfmpegImageViewPlayer mPlayer;
	private LinearLayout mBottomLayout;
	private TextView mNodeName;
	private TextView mVideoTime;
	private SeekBar mPlayerProgressSeekBar;
	private TextView mPlayerProgressTextView;
	private TextView mPlayerDurationTextView;
	private ImageButton mPlayerPlayPauseButton;
	private ImageButton mPlayerReplayButton;
	private ImageButton mPlayerPlayPauseLandsButton;
	private ImageButton mPlayerReplayLandsButton;	
	private ImageView mPlayerView;
	/**
	 * Shared loading dialog; every path that dismisses it also sets it to null, so a later setUrl
	 * can show a new one.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Created during field initialisation of the activity, so it is bound to the main thread and
	 * posts from worker threads or player callbacks run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Landscape hides the action bar, both labels and the bottom bar and shows the overlay button
	 * pair; any other orientation reverses this. onCreate calls this directly so the first layout
	 * matches the starting orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		final ActionBar actionBar = getSupportActionBar();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.hide();
			mNodeName.setVisibility(View.GONE);
			mVideoTime.setVisibility(View.GONE);
			mBottomLayout.setVisibility(View.GONE);
			mPlayerPlayPauseLandsButton.setVisibility(View.VISIBLE);
			mPlayerReplayLandsButton.setVisibility(View.VISIBLE);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.show();
			mNodeName.setVisibility(View.VISIBLE);
			mVideoTime.setVisibility(View.VISIBLE);
			mBottomLayout.setVisibility(View.VISIBLE);
			mPlayerPlayPauseLandsButton.setVisibility(View.GONE);
			mPlayerReplayLandsButton.setVisibility(View.GONE);
		}
		super.onConfigurationChanged(newConfig);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.push_video);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// Views must be bound before onConfigurationChanged is called below, since it changes
		// their visibility.
		mBottomLayout = (LinearLayout) this.findViewById(R.id.bottom_layout);
		mPlayerView = (ImageView) this.findViewById(R.id.log_browser_image);
		if (mPlayer != null) {
			mPlayer.setView(mPlayerView);
		}
		mNodeName = (TextView) this.findViewById(R.id.push_video_label);
		mVideoTime = (TextView) this.findViewById(R.id.push_video_time);
		mPlayerProgressSeekBar = (SeekBar) this.findViewById(R.id.log_browser_seek);
		mPlayerProgressTextView = (TextView) this.findViewById(R.id.video_progress);
		mPlayerDurationTextView = (TextView) this.findViewById(R.id.video_duration);
		mPlayerPlayPauseButton = (ImageButton) this.findViewById(R.id.player_play_pause_button);
		mPlayerPlayPauseLandsButton = (ImageButton) this.findViewById(R.id.player_play_pause_button_lands);
		mPlayerPlayPauseButton.setOnClickListener(playPauseListener);
		mPlayerPlayPauseLandsButton.setOnClickListener(playPauseListener);
		mPlayerReplayButton = (ImageButton) this.findViewById(R.id.player_replay_button);
		mPlayerReplayLandsButton = (ImageButton) this.findViewById(R.id.player_replay_button_lands);
		mPlayerReplayButton.setOnClickListener(replayListener);
		mPlayerReplayLandsButton.setOnClickListener(replayListener);

		// Stays up from launch until the player first reports playing, a player error occurs or a
		// warning is shown.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(PushVideoActivity.this, "",
					"Loading");
		}

		mPlayerProgressSeekBar.setEnabled(true);
		if (mPlayerProgressSeekBar != null) {
			mPlayerProgressSeekBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						// Position when a drag began; -1 marks that no start position is held.
						int progressSeekStart = -1;

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							progressSeekStart = seekBar.getProgress();
							if (mPlayer != null) {
								mPlayer.pause();
							}
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							int progress = seekBar.getProgress();
							LogUtil.e("onStopTrackingTouch " + progress);
							// A drag that moved at least one unit seeks, while a touch that left
							// the position unchanged resumes the player paused in
							// onStartTrackingTouch. Example: start 10, stop 10 gives 0 and
							// resumes; stop 12 seeks to 12.
							if (Math.abs(progress - progressSeekStart) >= 1) {
								if (mPlayer != null) {
									mPlayer.seekTo(progress);
								}
							} else {
								progressSeekStart = -1;
								if (mPlayer != null) {
									mPlayer.resume();
								}
							}
						}
					});
		}

		// Applied by hand because the orientation-dependent visibility lives only in
		// onConfigurationChanged.
		this.onConfigurationChanged(this.getResources().getConfiguration());

		// A direct "uri" extra wins, and the labels then come from the intent; only without it is
		// the "message" extra parsed.
		final String uri = getIntent().getStringExtra("uri");
		if (uri != null) {
			mNodeName.setText(getIntent().getStringExtra("nodeName"));
			mVideoTime.setText(getIntent().getStringExtra("videoTime"));
			setUrl(uri);
		} else {
			final String message = getIntent().getStringExtra("message");
			if (message != null) {
				LogUtil.e("Message " + message);
				processMessage(message);
			}
		}
	}

	@Override
	protected void onDestroy() {
		LogUtil.e("PushVideoActivity.onDestroy");
		// Stopping and clearing the player makes runnables still queued on mHandler, such as
		// playLocalFile and updateUi, skip their work.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Only the "message" extra is handled for a reused activity, and only when it is there.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final String message = intent.getStringExtra("message");
		LogUtil.e("Message " + message);
		if (message != null) {
			processMessage(message);
		}
	}

	/**
	 * Reads time and mac on the main thread; if either key is missing the JSONException is only
	 * logged and the loading dialog stays up.
	 */
	private void processMessage(String message) {
		try {
			final JSONObject messageInJson = new JSONObject(message);
			final String pushTime = messageInJson.getString("time");
			mVideoTime.setText(pushTime);
			final String mac = messageInJson.getString("mac");
			IPCamPool ipCamPool = IPCamApplication.getInstance().getIPCamPool();
			
			final NodeController node = ipCamPool.getNodeByMac(mac);
			if (node != null) {
				// The site lookups run on a new thread; all view changes from it go through
				// mHandler or showWarning.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Channel -1 means the message had no ch value, so the site-wide push
							// API and the bare site name are used. Example: ch "2" gives ch = 2
							// and a name of the site name, " - ", then channel 2's name.
							int ch = -1;
							final String chString = messageInJson.optString("ch");
							if (chString.length() > 0) {
								ch = Integer.parseInt(chString);
							}
							final String push = messageInJson.getString("push");
							final String pushPathAccessUrl;
							final String nodeName;
							if (ch >= 0) {
								pushPathAccessUrl = node.getSite().getPushPathApi(push, ch);
								nodeName = node.getSite().getName() + " - "
										+ node.getSite().getChannelName(ch);
							} else {
								pushPathAccessUrl = node.getSite().getPushPathApi(push);
								nodeName = node.getSite().getName();
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mNodeName.setText(nodeName);
								}
							});

							// Angle brackets in the reply become double quotes before JSON
							// parsing, so a reply of {<video>:<x>} is read as {"video":"x"}.
							String pushPath = UrlUtil.getString(pushPathAccessUrl)
									.replace("<", "\"").replace(">", "\"");
							LogUtil.e("Push Path: " + pushPathAccessUrl + " => " + pushPath);

							final JSONObject pushPathJson = new JSONObject(pushPath);
							final String videoPath;
							videoPath = pushPathJson.getString("video");
							// The video field holds either a clip path or a status; NONE and the
							// three status strings, compared ignoring case, each end in a warning
							// instead of playback.
							if (videoPath != null && !videoPath.equalsIgnoreCase("NONE")) {
								if (videoPath.equalsIgnoreCase("search fail")) {
									final String information = getString(R.string.alert_dialog_push_search_fail);
									showWarning(information);
								} else if (videoPath.equalsIgnoreCase("Invalid video")) {
									final String information = getString(R.string.alert_dialog_push_avi_error);
									showWarning(information);
								} else if (videoPath.equalsIgnoreCase("time out")) {
									final String information = getString(R.string.alert_dialog_push_time_out);
									showWarning(information);
								} else {
									// Only a real path reaches setUrl, and it is posted because
									// setUrl touches views and the dialog.
									final String pushUrl = node.getSite().getPushVideoApi(videoPath);
									LogUtil.e("Video Path: " + pushUrl);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											setUrl(pushUrl);
										}
									});
								}
							} else {
								final String information = getString(R.string.alert_dialog_no_video);
								showWarning(information);
							}
						} catch (JSONException e) {
							// Any JSON failure in the reply, including a missing video key, shows
							// the no-video warning.
							final String information = getString(R.string.alert_dialog_no_video);
							showWarning(information);
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				// No node matches this mac, so a dialog is shown whose first key event finishes
				// the activity.
				final String noNodeInformation = getString(R.string.alert_dialog_no_node);
				final AlertDialog.Builder dialog = new AlertDialog.Builder(PushVideoActivity.this);
				dialog.setMessage(noNodeInformation);
				dialog.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,
							KeyEvent event) {
						finish();
						return false;
					}
				});
				dialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and releases the player of an earlier clip, creates a new player and starts the download. Playback begins only when the download
	 * finishes and playLocalFile runs.
	 */
	private void setUrl(String url) {
		mUrl = url;
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(PushVideoActivity.this, "",
					"Loading");
		}

		// The earlier player is stopped and released before the field is overwritten by the new
		// one.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
		mPlayer = new FfmpegImageViewPlayer(false);
		mPlayer.addListener(new SixMediaPlayerListener() {
			// Kept per player, so the loading dialog is dismissed only on the first update that
			// finds this player playing.
			boolean prepared = false;

			@Override
			public void onPlayerDestroy() {

			}

			@Override
			public void onPlayerUpdate() {
				if (!prepared && mPlayer.isPlaying()) {
					prepared = true;
					LogUtil.e("Player Prepared");
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				
				// Every update schedules a control refresh on the main thread.
				mHandler.post(updateUi);
			}

			@Override
			public void onPlayerComplete() {
				LogUtil.e("Player Completed");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Pins the bar to its end when playback completes.
						mPlayerProgressSeekBar.setProgress(mPlayerProgressSeekBar
								.getMax());
					}
				});
				mHandler.post(updateUi);
			}

			@Override
			public void onVolume(int flag, int value) {

			}

			@Override
			public void onProgress(final int progress, final int secondary,
					final int duration) {
				LogUtil.d("Progress " + progress + " " + secondary + " "
						+ duration);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mPlayerProgressSeekBar != null) {
							mPlayerProgressSeekBar.setMax(duration);
							mPlayerProgressSeekBar.setProgress(progress);
						}

						if (mPlayerProgressTextView != null) {
							// Progress and duration are shown as whole seconds: 125 gives 02:05.
							// The seek bar takes the same values, so seekTo in the seek listener
							// receives a position in these units.
							int min = progress / 60;
							int sec = progress % 60;
							mPlayerProgressTextView.setText(String.format(
									"%02d:%02d", min, sec));
						}

						if (mPlayerDurationTextView != null) {
							int min = duration / 60;
							int sec = duration % 60;
							mPlayerDurationTextView.setText(String.format(
									"%02d:%02d", min, sec));
						}
					}
				});
			}

			@Override
			public void onError(SixMediaPlayerError code, String msg) {
				// Errors only log and drop the dialog; no warning is shown and the activity stays
				// open.
				LogUtil.e("Code " + code.ordinal() + " : " + msg);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});

		mPlayer.setView(mPlayerView);
		// Playback is deferred; nothing is handed to the player until the download thread posts
		// playLocalFile.
		new DownloadAviFile(mUrl).start();
	}

	/**
	 * Rebuilds control state from the player: restarts the progress poll only while playing, swaps
	 * both play/pause icons, disables play/pause while preparing and, on completion, shows the
	 * duration in both time fields.
	 */
	private Runnable updateUi = new Runnable() {
		@Override
		public void run() {
			// Removing before posting keeps at most one updateProgress chain alive, since each run
			// reposts itself.
			mHandler.removeCallbacks(updateProgress);
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					mHandler.post(updateProgress);
				}

				if (mPlayer.isPlaying()) {
					// A new StateListDrawable is built on each refresh; the empty state set is the
					// fallback used when the button is not pressed.
					final StateListDrawable states = new StateListDrawable();
					states.addState(new int[] { android.R.attr.state_pressed },
							getResources().getDrawable(R.drawable.playback_pause_pressed));
					states.addState(new int[] {  },
							getResources().getDrawable(R.drawable.playback_pause_normal));
					mPlayerPlayPauseButton.setImageDrawable(states);
					mPlayerPlayPauseLandsButton.setImageDrawable(states);
				} else {
					final StateListDrawable states = new StateListDrawable();
					states.addState(new int[] { android.R.attr.state_pressed },
							getResources().getDrawable(R.drawable.playback_play_pressed));
					states.addState(new int[] {  },
							getResources().getDrawable(R.drawable.playback_play_normal));
					mPlayerPlayPauseButton.setImageDrawable(states);
					mPlayerPlayPauseLandsButton.setImageDrawable(states);
				}

				if (mPlayer.isPreparing()) {
					mPlayerPlayPauseButton.setEnabled(false);
					mPlayerPlayPauseLandsButton.setEnabled(false);
				} else {
					mPlayerPlayPauseButton.setEnabled(true);
					mPlayerPlayPauseLandsButton.setEnabled(true);
				}

				mPlayerReplayButton.setEnabled(true);
				mPlayerReplayLandsButton.setEnabled(true);
				if (mPlayer.isCompleted()) {
					int duration = mPlayer.getDuration();
					if (mPlayerProgressTextView != null) {
						int min = duration / 60;
						int sec = duration % 60;
						mPlayerProgressTextView.setText(String.format(
								"%02d:%02d", min, sec));
					}
					if (mPlayerDurationTextView != null) {
						int min = duration / 60;
						int sec = duration % 60;
						mPlayerDurationTextView.setText(String.format(
								"%02d:%02d", min, sec));
					}
				}
			}
		}
	};

	/**
	 * Does nothing until the download has set mFile, or once onDestroy has cleared the player.
	 */
	private Runnable playLocalFile = new Runnable() {
		@Override
		public void run() {
			LogUtil.e("File Downloaded");
			if (mFile != null && mPlayer != null) {
				mPlayer.setUri(mFile.getAbsolutePath());
			}
		}
	};

	private OnClickListener playPauseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Neither playing nor paused means the player has no running source, so playLocalFile
			// is posted, which does nothing until the download has set mFile.
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			} else if (mPlayer.isPaused()) {
				mPlayer.resume();
			} else {
				mHandler.post(playLocalFile);
			}

			// Posted after the action so both icons reflect the new state.
			mHandler.post(updateUi);
		}
	};

	private OnClickListener replayListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both replay buttons share this; it uses mPlayer directly, so it depends on setUrl
			// having created a player.
			mPlayer.restart();
		}
	};

	private Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			// Polls once a second while playing. The value from getProgress is not used here; the
			// time views change only through onProgress and the completion branch below.
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					mPlayer.getProgress();
					mHandler.postDelayed(updateProgress, 1000);
				} else if (mPlayer.isCompleted()) {
					mPlayerProgressSeekBar.setProgress(mPlayerProgressSeekBar
							.getMax());
				}
			}
		}
	};

	/**
	 * Copies the whole clip to a fixed file in the app's own cache, overwriting any earlier copy, and
	 * only then posts playLocalFile. On an IOException nothing is posted and the player stays
	 * without a source, as when the clip can't be reached. Both streams are closed either way.
	 */
	private class DownloadAviFile extends Thread {
		/**
		 * Shadows the activity's mUrl so the thread keeps the address it started with even if
		 * setUrl runs again.
		 */
		private String mUrl;

		public DownloadAviFile(String url) {
			mUrl = url;
		}

		@Override
		public void run() {
			InputStream inputStream = UrlUtil.getInputStream(mUrl);
			// An unreachable address ends the thread quietly, leaving the loading dialog up and
			// the player without a source.
			if (inputStream == null) {
				return;
			}

			// Every download writes the same cache file name, so a new clip replaces the previous
			// copy.
			File file = new File(getCacheDir(), "test.avi");

			byte[] buffer = new byte[1024];

			int bufferLength = 0;
			try (InputStream input = inputStream; FileOutputStream fileOutput = new FileOutputStream(file)) {
				int size = 0;
				// read returns -1 at the end of the stream; the loop condition also stops on a
				// zero-length read.
				while ((bufferLength = input.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					size += bufferLength;
					LogUtil.v(size + " Downloaded");
				}
				fileOutput.close();

				// Assigned only after the loop finishes without an exception, right before
				// playLocalFile is posted.
				mFile = file;
				mHandler.post(playLocalFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			super.run();
		}
	};

	/**
	 * Can be called from the worker thread because all its work runs in a posted runnable. It
	 * dismisses the loading dialog first, and cancelling the warning finishes the activity.
	 */
	private void showWarning(final String information) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				final AlertDialog.Builder dialog = new AlertDialog.Builder(PushVideoActivity.this);
				dialog.setMessage(information);
				dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						finish();
					}
				});
				dialog.show();
			}
		});
	}
	
	/**
	 * Up in the action bar sets RESULT_CANCELED and closes the activity; every item is reported as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		final int itemId = item.getItemId();			
		switch (itemId) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return true;
	}
}
