/*
 * Adapts a list of favorite names to rows that each show a name and a delete button, with the
 * button visible only in edit mode. Each delete button carries its row position as a tag. Pressing
 * it removes the favorite at that position through the application's IPCamPool and redraws the
 * list.
 */
package com.obnonor.iProSecu2.Favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.R;

import java.util.ArrayList;

public class FavoriteListAdapter extends BaseAdapter implements View.OnClickListener
{
	private Context mContext;
	private ArrayList<String> mNameList;
	private boolean mEditState;

	/**
	 * Edit mode starts off, because the field defaults to false.
	 */
	public FavoriteListAdapter(Context context, ArrayList<String> nameList)
	{
		mContext = context;
		mNameList = nameList;
	}

	public FavoriteListAdapter(Context context, ArrayList<String> nameList, boolean editState)
	{
		mContext = context;
		mNameList = nameList;
		mEditState = editState;
	}

	@Override
	public int getCount()
	{
		return mNameList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mNameList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;

		if (row == null)
		{
			// A recycled row is reused as is, so the text, tag and visibility below must be reset
			// on every call.
			row = LayoutInflater.from(mContext).inflate(R.layout.listview_item_favorite_list, null);
		}

		TextView name = (TextView) row.findViewById(R.id.list_name);
		ImageButton CamDelete = (ImageButton) row.findViewById(R.id.IPCamDelete);

		// The tag holds the current position, which onClick reads back to pick the favorite to
		// remove.
		CamDelete.setTag(position);

		name.setText(mNameList.get(position));

		if (mEditState)
		{
			CamDelete.setVisibility(View.VISIBLE);
		}
		else
		{
			CamDelete.setVisibility(View.GONE);
		}

		CamDelete.setOnClickListener(this);

		return row;
	}

	public void refreshList(boolean editState)
	{
		mEditState = editState;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v)
	{
		IPCamPool ipcamPool = IPCamApplication.getInstance().getIPCamPool();
		// The removal goes through the pool, not mNameList; notifyDataSetChanged then redraws from
		// mNameList.
		ipcamPool.removeFavoriteList((Integer) v.getTag());
		notifyDataSetChanged();
	}

}
