/*
 * Feeds a list view with rows built from a list of strings, in either date mode, with one row per
 * day string, or log mode, with one row per file path. While no list is set, the adapter reports
 * one row, which is a loading placeholder. Switching mode clears the list, so the placeholder
 * shows until setList supplies new data. Rows appear in reverse list order, and each row is
 * inflated anew without reusing convertView.
 */
package com.obnonor.iProSecu2.LogBrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.R;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

public class LogAdapter extends BaseAdapter {
	
	private enum LogMode {
		Date,
		List
	};

	private ArrayList<String> mLogList;
	private LogMode mMode;
	
	// ================================================================================
	// Public API
	
	public LogAdapter() {
		
	}
	
	public void setDateMode() {
		mLogList = null;
		mMode = LogMode.Date;
	}
	
	public void setListMode() {
		mLogList = null;
		mMode = LogMode.List;
	}
	
	/**
	 * Only stores the reference and sends no change notification here, so the caller has to
	 * refresh the list view.
	 */
	public void setList(ArrayList<String> data) {
		mLogList = data;
	}
	
	
	// ================================================================================
	// Override Methods
	
	@Override
	public int getCount() {
		// A null list means loading and is shown as exactly one row; an empty list gives zero
		// rows.
		return mLogList == null? 1 : mLogList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		
		// The index is mirrored: with three entries, position 0 shows element 2 and position 2
		// shows element 0, so the last entry appears at the top.
		if (mLogList == null)
			v = generateLoadingItem();
		
		else if (mMode == LogMode.Date)
			v = generateDateItem(mLogList.size() - 1 - position);
			
		else if (mMode == LogMode.List)
			v = generateLogItem(mLogList.size() - 1 - position);
		
		else {
			LogUtil.e("Undefined Mode: " + mMode.toString());
			v = null;
		}
		
		return v;
	}

	// ================================================================================
	// Private Methods

	private View generateLoadingItem() {
		LayoutInflater inflater = LayoutInflater.from(IPCamApplication.getInstance());
		// The row is inflated with no parent, so it is not attached to the list, and each call
		// creates a new view.
		View row = inflater.inflate(R.layout.list_loading_item, null);
		return row;
	}
	
	private View generateDateItem(int position) {
		// The string must have at least eight characters, read as characters 0-3 for the year, 4-5
		// for the month and 6-7 for the day, then joined with hyphens. A shorter string throws
		// StringIndexOutOfBoundsException.
		String logDate = mLogList.get(position);
		String year = logDate.substring(0, 4);
		String month = logDate.substring(4, 6);
		String date = logDate.substring(6, 8);
		
		LayoutInflater inflater = LayoutInflater.from(IPCamApplication.getInstance());
		View row = inflater.inflate(R.layout.log_browser_date_item, null);
		
		TextView logContent = (TextView) row.findViewById(R.id.log_content);
		logContent.setText(year + "-" + month + "-" + date);
		
		return row;
	}
	
	private View generateLogItem(int position) {
		String path = mLogList.get(position);
		// Takes the file name after the last slash. When there is no slash, lastIndexOf gives -1,
		// so substring starts at 0 and the whole string is used.
		String content = path.substring(path.lastIndexOf('/') + 1, path.length());
		
		// The name must start with six time digits and a type letter: for example, "123045a.jpg"
		// gives 12:30:45, type a and extension jpg.
		String hr = content.substring(0, 2);
		String min = content.substring(2, 4);
		String sec = content.substring(4, 6);
		String logType = content.substring(6, 7);
		// When the name has no dot, the whole name becomes the extension and falls through to the
		// none label.
		String fileType = content.substring(content.lastIndexOf('.') + 1, content.length());
		
		LayoutInflater inflater = LayoutInflater.from(IPCamApplication.getInstance());
		View row = inflater.inflate(R.layout.log_browser_log_item, null);
		
		TextView logTimeText = (TextView) row.findViewById(R.id.log_time);
		TextView logTypeText = (TextView) row.findViewById(R.id.log_type);
		TextView logExtText = (TextView) row.findViewById(R.id.log_ext);
		
		logTimeText.setText(hr + ":" + min + ":" + sec);
		
		String logTypeInformation = null;
		// Type letters match case-insensitively; an unknown letter is logged and leaves the type
		// text null.
		if (logType.equalsIgnoreCase("s")) 
			logTypeInformation = IPCamApplication.getInstance().getString(R.string.log_type_s);
		else if (logType.equalsIgnoreCase("n")) 
			logTypeInformation = IPCamApplication.getInstance().getString(R.string.log_type_n);
		else if (logType.equalsIgnoreCase("f")) 
			logTypeInformation = IPCamApplication.getInstance().getString(R.string.log_type_f);
		else if (logType.equalsIgnoreCase("a")) 
			logTypeInformation = IPCamApplication.getInstance().getString(R.string.log_type_a);
		else LogUtil.e("Undefined Log Type: " + logType);
		logTypeText.setText(logTypeInformation);
		
		String logExtInformation;
		// Extension matching is case-sensitive, so "JPG" maps to the none label.
		if (fileType.equals("jpg")) 
			logExtInformation = IPCamApplication.getInstance().getString(R.string.log_ext_jpg);
		else if (fileType.equals("avi")) 
			logExtInformation = IPCamApplication.getInstance().getString(R.string.log_ext_avi);
		else logExtInformation = IPCamApplication.getInstance().getString(R.string.log_ext_none);
		logExtText.setText(logExtInformation);
		
		return row;
	}
	
}
