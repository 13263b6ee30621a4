/*
 * Groups several SixDownloadTask children into one task that sums their progress and sizes, passes
 * pause, resume and stop on to every child, and relays child completion and interruption to its
 * own listeners. Each child gets the shared inner taskListener when it is added. total counts the
 * children added, and finished counts child completions, and group listeners get onComplete when
 * the two match. start starts the children in list order; if one fails, the children started
 * before it are stopped and listeners are told of the interruption.
 */
package com.obnonor.lib.client.downloader;

import android.util.Log;

import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class SixMultiDownloadTask extends SixTask {
	/**
	 * Children in the order they were added; start and every sum walk this list in that order.
	 */
	private List<SixDownloadTask> mTask = new ArrayList<SixDownloadTask>();
	/**
	 * Group listeners; every add, remove and iteration synchronizes on this list itself.
	 */
	private List<SixTaskListener> mListener = new ArrayList<SixTaskListener>();
	/**
	 * Number of non-null children added, compared with finished in onComplete.
	 */
	private int total = 0;
	private int finished = 0;
	
	/**
	 * A null array and null entries are skipped, so total counts only the children actually hooked
	 * to taskListener.
	 */
	public SixMultiDownloadTask(String name, SixDownloadTask[] task, Object data) {
		super(name);
		mData = data;
		
		if(task != null) {
			for(int i = 0; i < task.length; i++) {
				if(task[i] != null) {
					task[i].addListener(taskListener);
					mTask.add(task[i]);
					total++;
				}
			}
		}
	}
	
	public void addTask(SixDownloadTask t) {
		if(t != null) {
			t.addListener(taskListener);
			mTask.add(t);
			total++;
		}
	}
	
	/**
	 * onProgress passes this sum to group listeners as their total argument.
	 */
	public long getDuration() {
		long ret = 0;
		for(int i = 0; i < mTask.size(); i++) {
			SixDownloadTask childTask = mTask.get(i);
			ret  += childTask.getDuration();
		}
		
		return ret;
	}
	
	/**
	 * Children at 300 and 500 give 800.
	 */
	public long getProgress() {
		long ret = 0;
		for(int i = 0; i < mTask.size(); i++) {
			SixDownloadTask childTask = mTask.get(i);
			ret  += childTask.getProgress();
		}
		
		return ret;
	}
	
	@Override
	public boolean start() {
		boolean result = false;
		// callback from SixTask is told before any child starts, even when start then fails or the
		// list is empty.
		callback.onStart(this);
		for(int i = 0; i < mTask.size(); i++) {
			SixDownloadTask childTask = mTask.get(i);
			boolean res = childTask.start();
			if(res == false) {
				// Stop every task that was already started before the failing one
				i--;
				while(i >= 0) {
					childTask = mTask.get(i);
					childTask.stop();
					i--;
				}
				// After the loop, childTask is the first task, or the failing task when the first one
				// failed, so state is copied from that task.
				state = childTask.state;
				Log.e("TASK POOL", "END FALSE");
				if(mListener != null) {
					synchronized(mListener) {
						Iterator<SixTaskListener> iter = mListener.iterator();
						while(iter.hasNext()) {
							SixTaskListener listener = iter.next();
							listener.onInterrupted(this);
						}
					}
				}
				return result;
			}
		}
		// An empty group is a failure: state becomes ERROR, listeners get onInterrupted, and start
		// returns false.
		if(mTask.size() == 0) {
			state = SixTaskState.ERROR;
			if(mListener != null) {
				synchronized(mListener) {
					Iterator<SixTaskListener> iter = mListener.iterator();
					while(iter.hasNext()) {
						SixTaskListener listener = iter.next();
						listener.onInterrupted(this);
					}
				}
			}
		}
		else
			result = true;
		return result;
	}

	@Override
	public boolean pause() {
		// Each child is called whatever it returns, and true is returned; resume and stop work the
		// same way.
		for(int i = 0; i < mTask.size(); i++) {
			SixDownloadTask childTask = mTask.get(i);
			childTask.pause();
		}
		return true;
	}

	@Override
	public boolean resume() {
		for(int i = 0; i < mTask.size(); i++) {
			SixDownloadTask childTask = mTask.get(i);
			childTask.resume();
		}
		return true;
	}

	@Override
	public boolean stop() {
		for(int i = 0; i < mTask.size(); i++) {
			SixDownloadTask childTask = mTask.get(i);
			childTask.stop();
		}
		return true;
	}

	@Override
	public void addListener(SixTaskListener listener) {
		synchronized(mListener) {
			mListener.add(listener);
		}
	}

	@Override
	public void removeListener(SixTaskListener listener) {
		synchronized(mListener) {
			mListener.remove(listener);
		}
	}

	/**
	 * One instance is shared by all children, so its fields span every child rather than one.
	 */
	private SixTaskListener taskListener = new SixTaskListener() {
		long duration = -1;
		float lastProgress = 0;
		
		@Override
		public void onStart(SixTask task) {
		}

		@Override
		public void onProgress(SixTask task, long progress, long total) {
			// The first progress event after construction or after a completion records a start
			// time, which onComplete uses to log elapsed milliseconds.
			if(duration == -1) {
				duration = Calendar.getInstance().getTime().getTime();
			}
			long p = 0;
			long t = 0;
			for(int i = 0; i < mTask.size(); i++) {
				SixDownloadTask childTask = mTask.get(i);
				p  += childTask.getProgress();
				t += childTask.getDuration();
			}

			// p / t is whole-number division (800 / 1000 gives 0); when lastProgress is above that
			// ratio, p is raised to lastProgress times t.
			if(lastProgress > p / t) {
				p = (long) (lastProgress * t);
			}
			
			synchronized(mListener) {
				for(SixTaskListener listener: mListener) {
					
					// Group listeners receive the summed values, not the reporting child's own
					// progress and total.
					listener.onProgress(SixMultiDownloadTask.this, p, t);
				}
			}
		}

		@Override
		public void onComplete(SixTask task) {
			// finished counts completions from all children. Listeners get onComplete once, when finished
			// equals total, and then the list is cleared so later events reach no listener.
			finished++;
			if(finished == total) {
				synchronized(mListener) {
					for(SixTaskListener listener: mListener)
						listener.onComplete(SixMultiDownloadTask.this);
					mListener.clear();
				}
			}
			// Each child completion logs the time since the first progress event, then resets
			// duration so the next progress event starts a new timing.
			if(duration != -1) {
				duration = Calendar.getInstance().getTime().getTime() - duration;
				Log.e("IN CACHE", "DOWNLOAD " + duration);
				duration = -1;
			}
		}

		@Override
		public void onInterrupted(SixTask task) {
			// One child's interruption stops every child, including the one reporting, and is
			// relayed once for each interrupted child.
			for(int i = 0; i < mTask.size(); i++) {
				SixDownloadTask childTask = mTask.get(i);
				childTask.stop();
			}
			if(mListener != null) {
				synchronized(mListener) {
					for(SixTaskListener listener: mListener)
						listener.onInterrupted(SixMultiDownloadTask.this);
				}
			}
		}
	};
}
