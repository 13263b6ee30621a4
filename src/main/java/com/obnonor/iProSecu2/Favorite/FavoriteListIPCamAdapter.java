/*
 * Binds the list of favorite camera ids to list rows. Each row looks up its id in the
 * application's camera pool when it binds. It shows the site name, ip:port, a status text and an
 * image chosen by the camera's state, and it shows a delete button only in edit mode. The activity
 * swaps in a new list and edit flag through refreshList. A delete tap removes the favorite at the
 * row position stored on the button.
 */
package com.obnonor.iProSecu2.Favorite;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.R;

import java.util.ArrayList;

public class FavoriteListIPCamAdapter extends BaseAdapter implements
		View.OnClickListener {

	private Context mContext;

	/**
	 * Holds camera ids, not controllers: row i maps to id mFavoriteList.get(i).
	 */
	private ArrayList<Integer> mFavoriteList;

	private boolean mEditState;

	public FavoriteListIPCamAdapter(Context context,
			ArrayList<Integer> favoriteList, boolean editState) {
		mContext = context;
		mFavoriteList = favoriteList;
		mEditState = editState;
	}

	@Override
	public int getCount() {
		return mFavoriteList.size();
	}

	@Override
	public Integer getItem(int position) {
		return mFavoriteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0; rows are told apart by position and getItem, not by this id.
		return 0;
	}

	private static class ViewHolder {
		private ImageView mCamImage;
		private TextView mCamName;
		private TextView mCamInfo;
		private TextView mCamStatus;
		private ImageButton mCamDelete;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		View vi = convertView;
		// A recycled row is reused and only rebound below; a new row is inflated only when none is
		// given.
		if (convertView == null) {
			vi = LayoutInflater.from(mContext).inflate(
					R.layout.listview_item_ipcam, null);
		}

		holder = new ViewHolder();

		holder.mCamImage = (ImageView) vi.findViewById(R.id.IPCamImageView);
		holder.mCamName = (TextView) vi.findViewById(R.id.IPCamName);
		holder.mCamInfo = (TextView) vi.findViewById(R.id.IPCamInfo);
		holder.mCamStatus = (TextView) vi.findViewById(R.id.IPCamStatus);
		holder.mCamDelete = (ImageButton) vi.findViewById(R.id.IPCamDelete);

		// The delete button carries its list position
		holder.mCamDelete.setTag(position);

		IPCamPool ipCamPool = IPCamApplication.getInstance().getIPCamPool();
		// The controller is looked up again on each bind, so state changes show on the next
		// notifyDataSetChanged.
		IPCamController currentCam = ipCamPool.getIPCamById(mFavoriteList
				.get(position));

		holder.mCamName.setText(currentCam.getSite().getName());

		holder.mCamInfo.setText(currentCam.getSite().getIp() + ":"
				+ currentCam.getSite().getPort());

		// States are tested in the order online, loading, bad account, bad position, and anything
		// else shows as offline. Online rows show the latest snapshot, or a stock online image
		// while there is none.
		if (currentCam.getState().isOnline()) {
			Bitmap snapshot = currentCam.getSnapshot();
			if (snapshot != null)
				holder.mCamImage.setImageBitmap(snapshot);
			else
				holder.mCamImage.setImageResource(R.drawable.list_ipcam_online);
			holder.mCamStatus
					.setText(R.string.ipcam_status_online);
		} else if (currentCam.getState().isLoading()) {
			holder.mCamImage.setImageResource(R.drawable.list_ipcam_loading);
			holder.mCamStatus
					.setText(R.string.ipcam_status_loading);
		} else if (currentCam.getState().isBadAccount()) {
			holder.mCamImage.setImageResource(R.drawable.list_ipcam_error);
			holder.mCamStatus
					.setText(R.string.ipcam_status_bad_account);
		} else if (currentCam.getState().isBadPosition()) {
			holder.mCamImage.setImageResource(R.drawable.list_ipcam_error);
			holder.mCamStatus.setText(R.string.ipcam_status_bad_position);
		} else {
			holder.mCamImage.setImageResource(R.drawable.list_ipcam_offline);
			holder.mCamStatus
					.setText(R.string.ipcam_status_offline);
		}

		// GONE rather than INVISIBLE, so outside edit mode the button takes no space.
		if (mEditState)
			holder.mCamDelete.setVisibility(View.VISIBLE);
		else
			holder.mCamDelete.setVisibility(View.GONE);
		holder.mCamDelete.setOnClickListener(this);

		return vi;
	}

	public void refreshList(ArrayList<Integer> favoriteList, boolean editState) {
		// Replaces the list and the edit flag; notifyDataSetChanged then makes the list rebind
		// every visible row.
		mFavoriteList = favoriteList;
		mEditState = editState;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView gives the row position, which is removed from the pool's current
		// favorite list number before the rows are redrawn.
		IPCamPool ipCamPool = IPCamApplication.getInstance().getIPCamPool();
		ipCamPool.removeIPCamFavorite(ipCamPool.getFavoriteIPCamListNo(),
				(Integer) v.getTag());
		this.notifyDataSetChanged();
	}
}
