/*
 * A dialog that keeps the current folder in mCurrent and the names shown in mNames, which the
 * adapter wraps directly. show is the one place both are updated: it records the folder, prints
 * its absolute path, rebuilds the names and tells the adapter. Row taps map back to a File through
 * mNames, and the select button passes mCurrent to the callback and closes the dialog.
 */
package com.obnonor.utils.PickDirectoryDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonor.iProSecu2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders from a start path: a tap on ".." goes up, on a folder goes into it; the select
 * button hands the current folder to the callback.
 */
public class PickDirectoryDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String PARENT = "..";
	private File mCurrent;
	private PickDirectoryCallback mCallback;
	/**
	 * The adapter holds this same list, so it must be changed in place and followed by
	 * notifyDataSetChanged, never replaced.
	 */
	private ArrayList<String> mNames = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private TextView mPath;

	public PickDirectoryDialog(Context context, String path, PickDirectoryCallback callback) {
		super(context);
		mCurrent = new File(path);
		mCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_directory_dialog);
		setTitle(R.string.pick_directory);
		mPath = (TextView) findViewById(R.id.pick_directory_path);
		mAdapter = new ArrayAdapter<String>(getContext(), R.layout.pick_directory_dialog_item, R.id.directory_name, mNames);
		ListView list = (ListView) findViewById(R.id.pick_directory_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.pick_directory_select).setOnClickListener(this);
		// Must come after mPath and mAdapter are set, since show writes to both.
		show(mCurrent);
	}

	private void show(File directory) {
		mCurrent = directory;
		mPath.setText(directory.getAbsolutePath());
		mNames.clear();
		// The ".." row appears except at the file-system root, where getParentFile is null; when
		// present it is always row 0.
		if (directory.getParentFile() != null) mNames.add(PARENT);
		// listFiles gives null when the folder cannot be read, which leaves only the ".." row.
		// Sorting is by path, and entries that are not folders are left out.
		File[] children = directory.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory()) mNames.add(child.getName());
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = mNames.get(position);
		// ".." goes to getParentFile, which exists whenever that row was shown; any other name is
		// a child of the current folder.
		show(name.equals(PARENT) ? mCurrent.getParentFile() : new File(mCurrent, name));
	}

	@Override
	public void onClick(View v) {
		// The callback runs before the dialog is dismissed.
		mCallback.onSelected(mCurrent);
		dismiss();
	}
}
