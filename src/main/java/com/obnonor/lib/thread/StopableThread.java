/*
 * A cooperative stop flag: stopThread clears the volatile threadRunning so a loop in run sees it
 * on its next check, and isRunning reads it from any thread.
 */
package com.obnonor.lib.thread;

/**
 * A thread whose run loop checks threadRunning. Subclasses end their run with super.run(), which
 * marks the thread as no longer running.
 */
public class StopableThread extends Thread {
	/**
	 * Starts true, so isRunning is true even before start is called.
	 */
	protected volatile boolean threadRunning = true;

	public void stopThread() {
		threadRunning = false;
	}

	public boolean isRunning() {
		return threadRunning;
	}

	@Override
	public void run() {
		threadRunning = false;
	}
}
