/*
 * Dialog that fetches one snapshot from a camera, shows a resized preview, and lets the user save
 * it under a chosen folder and filename. The first window focus, and each refresh, starts a
 * LoadSnapshotAsync that streams the camera image into a cache temp file and decodes a
 * 640x480-bounded preview. While it runs the save, refresh and path buttons lose their listeners,
 * and onPostExecute restores them. Saving copies the temp file, not the bitmap, to the target
 * path, and onStop deletes the temp file.
 */
package com.obnonor.iProSecu2.SingleIPCamView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.R;
import com.obnonor.iProSecu2.utils.FileUtil;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.utils.PickDirectoryDialog.PickDirectoryCallback;
import com.obnonor.utils.PickDirectoryDialog.PickDirectoryDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class SnapshotDialog extends Dialog {

	private ImageView mSnapshotImage;
	/**
	 * Decoded preview of the last load; save only checks it for null, the saved bytes come from
	 * mTempFile.
	 */
	private Bitmap mSnapshot;
	private EditText mSnapshotFilename;
	private TextView mSnapshotPath;
	private ImageButton mSnapshotPathSelect;
	private ImageButton mSnapshotSave;
	private ImageButton mSnapshotRefresh;
	private ImageButton mSnapshotDiscard;
	private Context mContext;
	private IPCamController mIPCam;
	/**
	 * Cache file holding the raw image bytes of the latest load; replaced on each load and deleted
	 * when the dialog stops.
	 */
	private File mTempFile;
	/**
	 * Guards onWindowFocusChanged so the automatic load happens only on the first focus gain.
	 */
	private boolean firstTime = true;
	
	public SnapshotDialog(Context context, IPCamController ipcam) {
		super(context);
		mContext = context;
		mIPCam = ipcam;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.snapshot_dialog);
		
		mSnapshotImage = (ImageView) findViewById(R.id.snapshot_dialog_snapshot);
		mSnapshotFilename = (EditText) findViewById(R.id.snapshot_dialog_filename);
		mSnapshotPath = (TextView) findViewById(R.id.snapshot_dialog_path);
		mSnapshotPathSelect = (ImageButton) findViewById(R.id.snapshot_dialog_path_select);
		mSnapshotSave = (ImageButton) findViewById(R.id.snapshot_dialog_save);
		mSnapshotRefresh = (ImageButton) findViewById(R.id.snapshot_dialog_refresh);
		mSnapshotDiscard = (ImageButton) findViewById(R.id.snapshot_dialog_discard);
		
		mSnapshotPathSelect.setOnClickListener(LookUpPath);
		
		String snapshotPath = IPCamApplication.SNAPSHOT_PATH_DEFAULT;

		// Preparing filename of the snapshot for saving.
		Date current = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// Builds siteName_yyyyMMdd_HHmmss.jpg, so a site named Door gives Door_ followed by eight
		// date digits, an underscore and six time digits; java.sql.Date is a java.util.Date, so
		// the formatter accepts it.
		String outputFilename = mIPCam.getSite().getName()+"_"+sdf.format(current)+".jpg";
		
		mSnapshotPath.setText(snapshotPath);
		mSnapshotFilename.setText(outputFilename);
		
		mSnapshotSave.setOnClickListener(saveSnapshot);
		
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		
		mSnapshotDiscard.setOnClickListener(leaveDialog);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Load the snapshot once, when the dialog first gains focus.
		if(hasFocus && firstTime) {
			firstTime = false;
			new LoadSnapshotAsync().execute();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private View.OnClickListener saveSnapshot = new View.OnClickListener() {
		public void onClick(View v) {
			String path = mSnapshotPath.getText().toString();
			String filename = mSnapshotFilename.getText().toString();
			// The folder comes from the path text, either the default or one picked in
			// PickDirectoryDialog, and is joined to the edited filename with a slash.
			String fullPath = path + "/"+ filename;
			String notice;
			try {
				// If no preview was loaded, an error notice is shown but the dialog still closes.
				if(mSnapshot!=null) {
					File targetFile = new File(fullPath);
					FileUtil.copy(mTempFile, targetFile);
					notice = mContext.getString(R.string.snapshot_saved_in) + " " + fullPath;
				} else {
					notice = mContext.getString(R.string.snapshot_save_error);
				}
				// Reached only when the copy did not throw; on a file or IO error the dialog stays
				// open so the user can change the path and try again.
				dismiss();
			} catch (FileNotFoundException e) {
				notice = mContext.getString(R.string.snapshot_save_error) +", "+ 
						 mContext.getString(R.string.please_check_path);
				e.printStackTrace();
			} catch (IOException e) {
				notice = mContext.getString(R.string.snapshot_save_error) +", "+
						 mContext.getString(R.string.io_error);
				e.printStackTrace();
			}
			// A toast reports the outcome in every case, success or error.
			Toast.makeText(mContext, notice, Toast.LENGTH_SHORT).show();
		}
	};
	
	@Override
	protected void onStop() {
		// The temp file goes with the dialog.
		if(mTempFile != null)
			mTempFile.delete();
		super.onStop();
	}

	private View.OnClickListener refreshSnapshot = new View.OnClickListener() {
		
		public void onClick(View v) {
			// onPreExecute clears the listeners, so further taps on refresh do nothing until this
			// load finishes.
			new LoadSnapshotAsync().execute();
		}
	};
	
	private View.OnClickListener leaveDialog = new View.OnClickListener() {
		
		public void onClick(View v) {
			dismiss();
		}
	};
	 
	private View.OnClickListener LookUpPath = new View.OnClickListener() {
		 
		public void onClick(View v) {
			// The picker opens at whatever path is currently shown, and ModifyCurrentPath writes
			// the choice back.
			new PickDirectoryDialog( mContext, 
									 mSnapshotPath.getText().toString(), 
									 ModifyCurrentPath
								   ).show();
		}
	};
		
	private PickDirectoryCallback ModifyCurrentPath = new PickDirectoryCallback() {
		
		public void onSelected(File pathSelected) {
			// Set the text to the selected path.
			mSnapshotPath.setText(pathSelected.getAbsolutePath());
		}
	};
	
	private class LoadSnapshotAsync extends AsyncTask<Void, Void, Bitmap> {
		
		/**
		 * Name parts for File.createTempFile, which adds a unique middle part, so each load gets a
		 * fresh file in the cache directory.
		 */
		public static final String PREFIX = "stream2file";
	    public static final String SUFFIX = ".jpg";
	    
		protected void onPreExecute() {
			mSnapshotImage.setImageResource(R.drawable.loading);
			deactivateButtons();
			super.onPreExecute();
		}
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap snapshot = null;
			// May be null; the null check below then skips the copy and the task returns a null
			// bitmap.
			InputStream inStream = mIPCam.getSnapshotInputStream();
			// The stream, and the file below, are closed however the copy ends.
			try (inStream) {
				if(inStream!=null) {
					File outputDir = mContext.getCacheDir();
					// Each load creates a new cache file in place of the last one. It is written
					// here on the worker thread and read by save only after onPostExecute re-enables
					// it.
					if (mTempFile != null)
						mTempFile.delete();
					mTempFile = File.createTempFile(PREFIX, SUFFIX, outputDir);
					try (FileOutputStream out = new FileOutputStream(mTempFile)) {
					
					byte[] buffer = new byte[1024];
					int length = 0;
					length = inStream.read(buffer);
					// Copies in 1 KB chunks until read returns 0 or -1.
					while ( length > 0 )
					{
						out.write(buffer, 0, length);
						length = inStream.read(buffer);
					}
					
					out.flush();
					out.close();
					}
					// Decodes the file written above into a bitmap bounded by 640 by 480 for
					// display; any IOException before this leaves snapshot null.
					snapshot = ImageUtil.ResizeBitmap(mTempFile.getAbsolutePath(), 640, 480);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return snapshot;
		}
		protected void onPostExecute(Bitmap snapshot) {
			// A null bitmap from a failed load clears the image view.
			mSnapshotImage.setImageBitmap(snapshot);
			// A load that ends after the dialog has closed leaves no file behind.
			if(!isShowing() && mTempFile != null)
				mTempFile.delete();
			// A null value here makes a later save show the error notice.
			mSnapshot = snapshot;
			activateButtons();
			super.onPostExecute(snapshot);
		}
		
	}
	
	/**
	 * Restores the same listeners that onCreate set.
	 */
	private void activateButtons() {
		mSnapshotSave.setOnClickListener(saveSnapshot);
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotPathSelect.setOnClickListener(LookUpPath);
	}
	
	/**
	 * With the listeners removed, taps on save, refresh and path do nothing during a load; discard
	 * stays active, so the dialog can still be closed.
	 */
	private void deactivateButtons() {
		mSnapshotSave.setOnClickListener(null);
		mSnapshotRefresh.setOnClickListener(null);
		mSnapshotPathSelect.setOnClickListener(null);
	}

}
