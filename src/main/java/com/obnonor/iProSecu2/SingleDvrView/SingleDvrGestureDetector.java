/*
 * Turns fling gestures on a view into PTZ direction messages for an IPCamHandler. Set as a view's
 * touch listener, it passes each MotionEvent to a GestureDetector that calls back into this same
 * object, and only onFling acts. onDown returns true so the detector keeps tracking the gesture
 * and can report a fling.
 */
package com.obnonor.iProSecu2.SingleDvrView;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obnonor.iProSecu2.IPCamHandler;

public class SingleDvrGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private static final String TAG = "mSingleIPCamTouchManager";
	private GestureDetector mGestureDetector;
	private IPCamHandler mSingleDvrHandler;
	/**
	 * Least distance in pixels between the down and up points along an axis before that axis sends
	 * a message.
	 */
	private static final int PTZ_THRESHOLD_X = 100;
	private static final int PTZ_THRESHOLD_Y = 100;
	
	public SingleDvrGestureDetector(IPCamHandler handler)
	{
		super();
		
		mSingleDvrHandler = handler;
		
		mGestureDetector = new GestureDetector(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		return mGestureDetector.onTouchEvent(event);
	}


	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	// Translates a fling into PTZ messages (right/left, then down/up) for the handler
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.d(TAG, "Fling Event");
		
		float X1 = e1.getX(); float Y1 = e1.getY();
		float X2 = e2.getX(); float Y2 = e2.getY();
		float AbsDistanceX = Math.abs(X1-X2);
		float AbsDistanceY = Math.abs(Y1-Y2);
		float FlingRatio = AbsDistanceX/AbsDistanceY;
		Boolean FlingDirectionX = (X1 < X2) ? true : false;
		Boolean FlingDirectionY = (Y1 < Y2) ? true : false;
		
		
		// Each axis is checked separately, so a diagonal can send two messages. For example, from
		// (50,300) to (250,120): dx is 200, more than 100, with X1 < X2, which sends FLING_RIGHT;
		// dy is 180 with Y1 > Y2, which sends FLING_UP.
		if (AbsDistanceX > PTZ_THRESHOLD_X) 
			if (FlingDirectionX)
				mSingleDvrHandler.sendEmptyMessage(SingleDvrHandler.MSG_FLING_RIGHT);
			else mSingleDvrHandler.sendEmptyMessage(SingleDvrHandler.MSG_FLING_LEFT);
		if (AbsDistanceY > PTZ_THRESHOLD_Y) 
			if (FlingDirectionY)
				mSingleDvrHandler.sendEmptyMessage(SingleDvrHandler.MSG_FLING_DOWN);
			else mSingleDvrHandler.sendEmptyMessage(SingleDvrHandler.MSG_FLING_UP);
		
		
		// The fling counts as handled even when neither threshold is passed.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

	@Override
	public void onShowPress(MotionEvent e) { }


	@Override
	public boolean onSingleTapUp(MotionEvent e) { return false; }

}
