/*
 * Fetches a snapshot from an IP camera controller on a background task and shows it in a small
 * untitled dialog, with one button to fetch again and one to close. The first fetch starts when
 * the dialog window first gains focus, guarded by a one-shot flag, and later fetches come from the
 * refresh button. While a fetch runs, the refresh button's listener is detached and is put back
 * when the result arrives, so the button cannot start a second fetch while one is pending.
 */
package com.obnonor.iProSecu2.ListNodeEditView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.R;

public class TestConnectDialog extends Dialog {
	private ImageView mSnapshotImage;
	private ImageButton mSnapshotRefresh;
	private ImageButton mSnapshotDiscard;
	private IPCamController	mIPCam;
	private Bitmap mSnapshot;
	private Context mContext;
	/**
	 * Cleared on the first focus gain, so the dialog regaining focus later does not start another
	 * fetch.
	 */
	private boolean firstTime = true;
	
	public TestConnectDialog(Context context, IPCamController ipcam) {
		super(context);
		mContext = context;
		mIPCam = ipcam;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window feature request above has to come before setContentView, so these two calls
		// keep this order.
		setContentView(R.layout.site_test_dialog);
		
		mSnapshotImage = (ImageView)findViewById(R.id.snapshot_dialog_snapshot);
		mSnapshotRefresh = (ImageButton)findViewById(R.id.snapshot_dialog_refresh);
		mSnapshotDiscard = (ImageButton)findViewById(R.id.snapshot_dialog_discard);

		// Kept as a field so onPostExecute can reattach this same listener after onPreExecute
		// detached it.
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotDiscard.setOnClickListener(leaveDialog);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// load the first snapshot once the dialog is shown
		if (hasFocus && firstTime) {
			firstTime = false;
			new LoadSnapshotAsync().execute();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private View.OnClickListener refreshSnapshot = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new LoadSnapshotAsync().execute();
		}
	};
	
	private View.OnClickListener leaveDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TestConnectDialog.this.dismiss();
		}
	};
	
	private class LoadSnapshotAsync extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			mSnapshotImage.setImageResource(R.drawable.loading);
			// disable refresh while a snapshot is loading
			mSnapshotRefresh.setOnClickListener(null);
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Runs off the UI thread, so the controller's snapshot call does not block the dialog
			// while it waits.
			Bitmap s = mIPCam.updateAndGetSnapShot();
			return s;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
	        // Runs on the UI thread after the fetch; the image is replaced and the refresh button
	        // is enabled again.
	        mSnapshotImage.setImageBitmap(result);
			mSnapshot = result;
			mSnapshotRefresh.setOnClickListener(refreshSnapshot);
			super.onPostExecute(result);
		}
	}
}
