/*
 * Binds each NodeController of the given list to a listview_item_ipcam row. The picture and status
 * text come from the node state, checked in a fixed order. Each delete button carries its row
 * position as its tag, and a click casts the context to ListIPCamView and passes it that position.
 * refreshList swaps the list and edit flag and redraws.
 */
package com.obnonor.iProSecu2.ListIPCamView;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.iProSecu2.NodeManager.NodeState;
import com.obnonor.iProSecu2.R;

import java.util.ArrayList;

/**
 * One row per node of the pool list: name, ip:port, state and, for an online camera, its
 * snapshot. In edit state each row shows a delete button that asks ListIPCamView to delete it.
 */
public class ListIPCamAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	/**
	 * Held by reference, not copied; changes to it show after notifyDataSetChanged.
	 */
	private ArrayList<? extends NodeController> mNodeList;
	private boolean mEditState;

	public ListIPCamAdapter(Context context, ArrayList<? extends NodeController> nodeList, boolean editState) {
		mContext = context;
		mNodeList = nodeList;
		mEditState = editState;
	}

	public void refreshList(ArrayList<? extends NodeController> nodeList, boolean editState) {
		mNodeList = nodeList;
		mEditState = editState;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mNodeList.size();
	}

	@Override
	public Object getItem(int position) {
		return mNodeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row keeps its old content, so every view below is set again on each call.
		View row = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.listview_item_ipcam, null);
		NodeController node = mNodeList.get(position);
		NodeState state = node.getState();
		((TextView) row.findViewById(R.id.IPCamName)).setText(node.getSite().getName());
		((TextView) row.findViewById(R.id.IPCamInfo)).setText(node.getSite().getIp() + ":" + node.getSite().getPort());

		int image, status;
		// Checked in this order, so a node that is both online and loading shows online, and a bad
		// account wins over a bad position.
		if (state.isOnline()) {
			image = R.drawable.list_ipcam_online;
			status = R.string.ipcam_status_online;
		} else if (state.isLoading()) {
			image = R.drawable.list_ipcam_loading;
			status = R.string.ipcam_status_loading;
		} else if (state.isBadAccount() || state.isBadPosition()) {
			image = R.drawable.list_ipcam_error;
			status = state.isBadAccount() ? R.string.ipcam_status_bad_account : R.string.ipcam_status_bad_position;
		} else {
			image = R.drawable.list_ipcam_offline;
			status = R.string.ipcam_status_offline;
		}
		ImageView imageView = (ImageView) row.findViewById(R.id.IPCamImageView);
		// A null snapshot, or any node that is not an IPCamController, falls back to the state
		// icon.
		Bitmap snapshot = state.isOnline() && node instanceof IPCamController ? ((IPCamController) node).getSnapshot() : null;
		if (snapshot != null) {
			imageView.setImageBitmap(snapshot);
		} else {
			imageView.setImageResource(image);
		}
		((TextView) row.findViewById(R.id.IPCamStatus)).setText(status);

		ImageButton delete = (ImageButton) row.findViewById(R.id.IPCamDelete);
		// The tag is updated on every bind because recycled rows move to other positions.
		delete.setTag(position);
		delete.setVisibility(mEditState ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(this);
		return row;
	}

	@Override
	public void onClick(View v) {
		((ListIPCamView) mContext).checkItemDelete((Integer) v.getTag());
	}
}
