/*
 * Shows a still image from one DVR channel and lets the user save it as a JPEG file. When the
 * dialog first gains window focus, LoadSnapshotAsync copies the controller's snapshot stream into
 * a cache temp file and decodes a resized preview from it off the UI thread; the refresh button
 * repeats that load. The load, the save listener and onStop share mTempFile and mSnapshot: save
 * copies the temp file to the chosen folder and name, and onStop deletes it. While a load runs,
 * the save, refresh and path buttons lose their listeners and get them back when it ends.
 */
package com.obnonor.iProSecu2.SingleDvrView;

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
import com.obnonor.iProSecu2.NodeManager.DvrController;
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

public class DvrSnapshotDialog extends Dialog {
	// component
	private ImageView mSnapshotImage;
	private EditText mSnapshotFilename;
	private TextView mSnapshotPath;
	private ImageButton mSnapshotPathSelect;
	private ImageButton mSnapshotSave;
	private ImageButton mSnapshotRefresh;
	private ImageButton mSnapshotDiscard;
	
	// member variable
	private Context mContext;
	private DvrController mDvr;
	/**
	 * Preview decoded by the last load; null when nothing has loaded or the load failed, and then
	 * save shows an error instead of copying.
	 */
	private Bitmap mSnapshot;
	private File mTempFile;
	private int mChannel;
	/**
	 * Lets only the first focus gain start a load, so a later return of focus, such as after the
	 * directory picker closes, does not reload.
	 */
	private boolean firstTime = true;

	public DvrSnapshotDialog(Context context, DvrController mDvrSelected,
			int channel) {
		super(context);
		mContext = context;
		mDvr = mDvrSelected;
		mChannel = channel;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		
		String outputFilename;
		Date current = new Date(System.currentTimeMillis());
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");  
    	// The channel is zero-based, so channel 0 is written as CH1, and the timestamp follows
    	// with no separator: site name, _CH1, the yyyyMMdd_HHmmss time, then .jpg.
    	outputFilename = mDvr.getSite().getName() + "_CH" + Integer.toString(mChannel + 1) + sdf.format(current) + ".jpg";
		
    	mSnapshotPath.setText(snapshotPath);
		mSnapshotFilename.setText(outputFilename);
		mSnapshotSave.setOnClickListener(saveSnapshot);
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotDiscard.setOnClickListener(leaveDialog);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The first load starts here rather than in onCreate, and firstTime keeps it to one run.
		if(hasFocus && firstTime) {
			firstTime = false;
			(new LoadSnapshotAsync()).execute();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	private void activateButtons() {
		mSnapshotSave.setOnClickListener(saveSnapshot);
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotPathSelect.setOnClickListener(LookUpPath);
	}
	
	/**
	 * Clearing the listeners keeps a second load or a save from starting mid-load; discard keeps
	 * its listener so the user can still leave.
	 */
	private void deactivateButtons() {
		mSnapshotSave.setOnClickListener(null);
		mSnapshotRefresh.setOnClickListener(null);
		mSnapshotPathSelect.setOnClickListener(null);
	}
	
	private class LoadSnapshotAsync extends AsyncTask<Void, Void, Bitmap> {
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
			InputStream inStream = mDvr.getSnapshotInputStream(mChannel);
			// The stream, and the file below, are closed however the copy ends.
			try (inStream) {
				
				if(inStream != null) {
					File outputDir = mContext.getCacheDir();
					// Each load makes a new temp file in place of the last one, and mTempFile
					// points to it. Save copies from it.
					if (mTempFile != null)
						mTempFile.delete();
					mTempFile = File.createTempFile(PREFIX, SUFFIX, outputDir);
					
				    try (FileOutputStream out = new FileOutputStream(mTempFile)) {
				    // Copies in 1 KB chunks until read returns 0 or -1.
				    byte buf[]=new byte[1024];
				    int len;
				    while((len=inStream.read(buf))>0)
				       out.write(buf,0,len);
				    out.flush();
				    out.close();
				    }
				    
					// The preview is decoded from the written file with 640 and 480 as the target
					// size, while the full bytes stay on disk for saving.
					snapshot = ImageUtil.ResizeBitmap(mTempFile.getAbsolutePath(), 640, 480);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Null when the controller gave no stream or an IOException occurred.
			return snapshot;
		}
		
		protected void onPostExecute(Bitmap snapshot) {
			// A null result clears the loading image and leaves nothing shown.
			mSnapshotImage.setImageBitmap(snapshot);
			// A load that ends after the dialog has closed leaves no file behind.
			if(!isShowing() && mTempFile != null)
				mTempFile.delete();
			mSnapshot = snapshot;
			activateButtons();
			super.onPostExecute(snapshot);
		}
	}
	
	
	private View.OnClickListener saveSnapshot = new View.OnClickListener() {  
		public void onClick(View v) {
			String target;
			String Folder = mSnapshotPath.getText().toString();
			String Name = mSnapshotFilename.getText().toString();
			File savePath;
			String errorMsg;
			// The path is joined by plain concatenation of the two text fields, so the folder text
			// must not end with a slash to avoid a doubled one.
			target =  Folder +"/" + Name;
			try {
				if(mSnapshot != null) {
					savePath = new File(target);
					// Saves the downloaded bytes from the temp file, not the resized preview, so
					// the saved image keeps its original size.
					FileUtil.copy(mTempFile, savePath);
					errorMsg = mContext.getString(R.string.snapshot_saved_in) + " " + target;
				} else {
					errorMsg = mContext.getString(R.string.snapshot_save_error);
				}
				// Reached on success or when nothing was loaded; after an exception the dialog
				// stays open so the user can fix the path. A toast is shown in every case.
				dismiss();
			} catch (FileNotFoundException e) {
				errorMsg = mContext.getString(R.string.snapshot_save_error) + ", "
						+ mContext.getString(R.string.please_check_path);
				e.printStackTrace();
			} catch (IOException e) {
				errorMsg = mContext.getString(R.string.snapshot_save_error) + ", "
						+ mContext.getString(R.string.io_error);
				e.printStackTrace();
			}
			Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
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
		// A new task is made each time because one AsyncTask instance can run only once.
		public void onClick(View v) {
			(new LoadSnapshotAsync()).execute();
		}
	};
	
	private View.OnClickListener leaveDialog = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	private View.OnClickListener LookUpPath = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker opens at the folder currently shown, and the choice comes back through
			// ModifyCurrentPath.
			PickDirectoryDialog pickDirDialog = new PickDirectoryDialog(
					mContext,
					mSnapshotPath.getText().toString(),
					ModifyCurrentPath);
			pickDirDialog.show();

		}
	};
	
	private PickDirectoryCallback ModifyCurrentPath = new PickDirectoryCallback() {
		@Override
		public void onSelected(File pathSelected) {
			mSnapshotPath.setText(pathSelected.getAbsolutePath());
		}
	};
}
