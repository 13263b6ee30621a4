/*
 * Shows and hides a loading dialog and shows alert dialogs with one OK button. Every dialog call
 * is posted to the handler's own thread, so callers on any thread can trigger them.
 */
package com.obnonor.iProSecu2.LogBrowser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obnonor.iProSecu2.R;

/** Create Loading when starting to load. Remove Loading when complete
 **/
public class HuntHandler extends HandlerWithLoading {
	
	private ProgressDialog mProgressDialog;
	private Context mContext;
	
	public HuntHandler(Context ctx) {
		mContext = ctx;
		mProgressDialog = null;
	}
	
	@Override
	public void onLoadStart() {
		post(new Runnable() {
			@Override
			public void run() {	
				String title = "", message = mContext.getString(R.string.loading);
				// The arguments are an empty title, the loading text, indeterminate progress, and
				// false so that the dialog cannot be cancelled with the back key.
				mProgressDialog = ProgressDialog.show(mContext, title, message, true, false);
			}
		});
	}
	
	@Override
	public void onLoadComplete() {
		// This posts to the same queue as onLoadStart, so the dismiss runs after the show that
		// assigned mProgressDialog.
		post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
			}
		});
	}
	
	@Override
	public void onAlert(final String title, final String msg) {
		post(new Runnable() {
			@Override
			public void run() {
				generateAlertDialog(title, msg).show();
			}
		});
	}
	
	private AlertDialog generateAlertDialog(String title, String message) {
		// build the alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String ok = mContext.getString(R.string.dialog_ok);
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
			}
		});
		
		return builder.create();
	}
}
