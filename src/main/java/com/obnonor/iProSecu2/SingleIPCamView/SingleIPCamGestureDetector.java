package com.obnonor.iProSecu2.SingleIPCamView;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obnonor.iProSecu2.IPCamHandler;

/**
 * Forwards touches on a view to a GestureDetector and turns flings into PTZ commands posted to the
 * handler.
 */
public class SingleIPCamGestureDetector implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	private final static String TAG = "mSingleIPCamTouchManager";

	private GestureDetector mGestureDetector;

	/**
	 * Minimum travel in raw pixels for a fling to count on each axis; a travel of exactly 100
	 * sends nothing.
	 */
	private static final int PTZ_THRESHOLD_X = 100;
	private static final int PTZ_THRESHOLD_Y = 100;

	private IPCamHandler mSingleIPCamHandler;

	public SingleIPCamGestureDetector(IPCamHandler painter) {
		mSingleIPCamHandler = painter;
		mGestureDetector = new GestureDetector(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Must return true, or the detector reports the down as unhandled and the fling for this
	 * gesture never arrives.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.d(TAG, "Fling Event");
		float e1X = e1.getX();
		float e1Y = e1.getY();
		float e2X = e2.getX();
		float e2Y = e2.getY();
		float distanceX = Math.abs(e1X - e2X);
		float distanceY = Math.abs(e1Y - e2Y);
		float distanceRatio = distanceX / distanceY;
		Boolean movementDirectionX = (e1X < e2X) ? true : false;
		Boolean movementDirectionY = (e1Y < e2Y) ? true : false;
		// Horizontal fling past the threshold sends a PTZ pan command
		if (distanceX > PTZ_THRESHOLD_X) {
			// The axes are checked independently, so a diagonal fling sends both a pan and a tilt.
			// For example, x going from 50 to 200 travels 150 > 100 to the right and sends 32852.
			if (movementDirectionX) {
				mSingleIPCamHandler
						.sendEmptyMessage(SingleIPCamView.MSG_FLING_RIGHT);
			} else {
				mSingleIPCamHandler
						.sendEmptyMessage(SingleIPCamView.MSG_FLING_LEFT);
			}
		}
		// Vertical fling past the threshold sends a PTZ tilt command
		if (distanceY > PTZ_THRESHOLD_Y) {
			if (movementDirectionY) {
				mSingleIPCamHandler
						.sendEmptyMessage(SingleIPCamView.MSG_FLING_DOWN);
			} else {
				mSingleIPCamHandler
						.sendEmptyMessage(SingleIPCamView.MSG_FLING_UP);
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
