/*
 * Shows recorded video from one DVR channel as a stream of bitmaps in a single image view. On each
 * resume it reads the selected DVR serial, channel and playback time string from the application
 * object. It then reconfigures the shared stream manager, registers a frame callback and starts
 * the stream, while HuntHandler shows a loading dialog until a frame arrives. A delayed timeout
 * closes the activity if no frame comes in time, and each frame cancels it.
 */
package com.obnonor.iProSecu2.LogBrowser;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.R;

public class DvrPlaybackView extends SherlockFragmentActivity {

	private DvrController mDvr;
	private Integer mDvrSn, mDvrChannel;
	
	private ImageView mScreen;
	private HuntHandler mHandler;
	
	private String mPlaybackTimeString;
	
	private HuntStreamManager mManager;
	
	/**
	 * Runs on the handler's thread only if no frame has removed it first; it dismisses the loading
	 * dialog and then finishes the activity.
	 */
	private Runnable onTimeout = new Runnable() {
		@Override
		public void run() {
			mHandler.onLoadComplete();
			finish();
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
    	
        setContentView(R.layout.dvr_playback_view);
        
        mScreen = (ImageView) findViewById(R.id.ipcam_single_image);
        
        // The handler is created here on the UI thread, so its posted work, its dialogs and the
        // timeout all run on that thread.
        mHandler = new HuntHandler(this);
	}
	
	@Override
	protected void onResume() {
		mDvrSn = IPCamApplication.getInstance().getDvrSelected();
		mDvrChannel = IPCamApplication.getInstance().getChannelSelected();
		mDvr = IPCamApplication.getInstance().getIPCamPool().getDvr(mDvrSn);
		
		IPCamApplication.getInstance().getDvrPlaybackTime();
		mPlaybackTimeString = IPCamApplication.getInstance().getDvrPlaybackTimeString();
		
		mHandler.onLoadStart();
		// The manager is a shared instance, so it is stopped before its node and playback time are
		// replaced, ending any stream still running.
		mManager = HuntStreamManager.getInstance();
		mManager.stop();
		mManager.setNode(mDvr, mDvrChannel);
		mManager.setPlayback(mPlaybackTimeString);
		mManager.addListener(new HuntVideoStreamCallback() {
			
			@Override
			public void onHuntVideoImage(int nodeChannelId, int status, final Bitmap bitmap) {
				mHandler.onLoadComplete();
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mScreen.setImageBitmap(bitmap);
					}
				});
				
				// Since the timeout is removed here and not posted again, the 30-second limit
				// applies only until the first image arrives.
				mHandler.removeCallbacks(onTimeout);
			}
		});
		
		mManager.start();
		
		// Close the view if no image arrives within 30 seconds
		mHandler.postDelayed(onTimeout, 30000);

		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Clears the playback time set in onResume as well as stopping the stream. The timeout
		// waits for onResume, which posts it again.
		mHandler.removeCallbacks(onTimeout);
		mManager.stop();
		mManager.resetPlayback();
		
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		
		// Up navigation in the action bar closes the activity with RESULT_CANCELED; every item is
		// reported as handled by returning true.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return true;
	}
}
