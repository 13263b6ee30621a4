/*
 * Plays a camera's RTSP stream in a SurfaceView through MediaPlayer and reports its state to an
 * IPCamHandler. Playback needs both a call to start and a created surface; whichever happens
 * second calls startRtspPlayer. That method prepares the player asynchronously, and playback
 * begins in onPrepared. Errors release the player, and a run of certain info warnings is also
 * reported as an error.
 */
package com.obnonor.iProSecu2.SingleIPCamView;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obnonor.iProSecu2.IPCamHandler;
import com.obnonor.iProSecu2.NodeManager.IPCamController;

import java.io.IOException;

public class SingleIPCamRtspPlayer implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	private static final String TAG = "SingleIPCamRtspPlayer";
	private static final int MEDIAPLAYER_MAX_WARNING = 10;
	
	private SurfaceHolder mHolder;
	private MediaPlayer mPlayer = null;
	private IPCamController mIPCam;
	private boolean mViewStart = false;
	private boolean mVideoStart = false;
	private IPCamHandler mHandler;
	/**
	 * Counts MEDIA_INFO_UNKNOWN callbacks with extra 14 or 16 since the last startRtspPlayer.
	 */
	private int mMediaPlayerWarning;
	
	public SingleIPCamRtspPlayer(SurfaceView surface, IPCamHandler handler)
	{
		mHandler = handler;
		mHolder = surface.getHolder();
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	// The surface buffer is fixed at 320 by 240 pixels, whatever size the view has.
    	mHolder.setFixedSize(320, 240);
		mHolder.addCallback(this);
	}
	
	public void start(IPCamController ipcam)
	{
		mIPCam = ipcam;
		mVideoStart = true;
		// If the surface does not exist yet, surfaceCreated starts playback later with the
		// controller stored here.
		if(mViewStart == true)
		{
			startRtspPlayer();
		}
	}
	public void stop()
	{
		// A surface created later no longer starts playback.
		mVideoStart = false;
		stopRtspPlayer();
	}
	
	private void startRtspPlayer()
	{
		// A player kept from an earlier start is reset and reused. After stop or onError the field
		// is null, so a new player is made.
		if(mPlayer != null)
		{
			mPlayer.reset();
		} else {
			mPlayer = new MediaPlayer();
		}
		mMediaPlayerWarning = 0;
		try {
			mPlayer.setDisplay(mHolder);
			mPlayer.setScreenOnWhilePlaying(true);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnInfoListener(this);
			// The stream address comes from the controller's site, so start must have set mIPCam
			// before this runs.
			mPlayer.setDataSource(mIPCam.getSite().getRtspApi());
			// Playback begins in onPrepared. Setup exceptions are logged and reach the handler as
			// errors.
			mPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IOException e) {
			e.printStackTrace();
			onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}
	
	private void stopRtspPlayer()
	{
		if(mPlayer != null)
		{
			// Clearing the field after release keeps later calls off the freed player and makes
			// the next start build a new one.
			mPlayer.release();
			mPlayer = null;
		}		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mViewStart = true;
		if(mVideoStart == true)
		{
			startRtspPlayer();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPlayer.start();
		if(mHandler != null)
		{
			mHandler.sendEmptyMessage(36866);			
		} else {
			Log.e(TAG, "Handler not Specified");
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "Handling onError "+Integer.toString(what)+" "+Integer.toString(extra));
		if(mHandler != null)
		{
			mHandler.sendEmptyMessage(36867);
		} else {
			Log.e(TAG, "Handler not Specified");
		}

		// Returning true marks the error handled, so no completion callback follows. Releasing the
		// player and dropping the reference makes the next startRtspPlayer create a new MediaPlayer.
		mp.release();
		mPlayer = null;
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if(what == MediaPlayer.MEDIA_INFO_UNKNOWN)
		{
			switch(extra)
			{
			// Only these two extra codes count as warnings; other info events are only logged.
			case 14:
			case 16:
				mMediaPlayerWarning++;
				break;
			}
		}
		//Too many warnings, report a player error
		if(mMediaPlayerWarning > MEDIAPLAYER_MAX_WARNING)
		{
			if(mHandler != null)
			{
				mHandler.sendEmptyMessage(36867);
			} else {
				Log.e(TAG, "Handler not Specified");
			}
		}
		
		Log.w(TAG, "Handling onInfo "+Integer.toString(what)+" "+Integer.toString(extra));
		return true;
	}

}
