package com.obnonor.iProSecu2.QuadIPCamView;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class is used for processing touch events
 */
public class QuadIPCamGestureDetector implements View.OnTouchListener,
		GestureDetector.OnGestureListener {
	/**
	 * Handler that receives PREVIOUS_PAGE and NEXT_PAGE when a horizontal fling is recognised.
	 */
	private static final String TAG = "QuadIPCamTouchManager";
	private GestureDetector mGestureDetector;
	private QuadIPCamHandler mQuadIPCamHandler;

	/**
	 * Constructor
	 * 
	 * @param handler
	 *            : the handler to process fling event
	 */
	public QuadIPCamGestureDetector(QuadIPCamHandler handler) {
		Log.d(TAG, "Install Gesture Detector");
		
		mQuadIPCamHandler = handler;
		mGestureDetector = new GestureDetector(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// The detector only observes the event; returning false leaves the touch unconsumed for
		// the view's own handling.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent
	 * )
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent
	 * , android.view.MotionEvent, float, float)
	 */
	public boolean onFling(MotionEvent flingStartPoint,
			MotionEvent flingEndPoint, float flingSpeedX, float flingSpeedY) {
		Log.d(TAG, "Fling Event");
		// get fling start point and end point
		float flingStartPointX = flingStartPoint.getX();
		float flingStartPointY = flingStartPoint.getY();
		float flingEndPointX = flingEndPoint.getX();
		float flingEndPointY = flingEndPoint.getY();
		// get x/y axis fling distance
		float absFlingDistanceX = Math.abs(flingStartPointX - flingEndPointX);
		float absFlingDistanceY = Math.abs(flingStartPointY - flingEndPointY);
		// calculate fling slope
		float flingSlope = absFlingDistanceX / absFlingDistanceY;

		// determine fling direction and distance
		Boolean flingDirection = (flingStartPointX < flingEndPointX);
		// Only a mostly horizontal fling turns the page: horizontal travel over twice the vertical
		// and over 100 px. Any other fling is ignored but still reported as handled.
		if (flingSlope > 2.00f && absFlingDistanceX > 100) {
			// A finger moving right shows the previous page and moving left shows the next, as
			// when swiping through pages.
			if (flingDirection) {
				Log.d(TAG, "Fling to Right");
				mQuadIPCamHandler
						.sendEmptyMessage(QuadIPCamHandler.PREVIOUS_PAGE);
			} else {
				Log.d(TAG, "Fling to Left");
				mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.NEXT_PAGE);
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent
	 * )
	 */
	public void onLongPress(MotionEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent
	 * , android.view.MotionEvent, float, float)
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent
	 * )
	 */
	public void onShowPress(MotionEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent
	 * )
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
