/*
 * A Handler that adds loading-start, loading-complete and alert callbacks for subclasses to
 * implement.
 */
package com.obnonor.iProSecu2.LogBrowser;

import android.os.Handler;

public abstract class HandlerWithLoading extends Handler {
	public abstract void onLoadStart();
	public abstract void onLoadComplete();
	public abstract void onAlert(String title, String msg);
}
