/*
 * Shows the names of the favorite lists held by the application's IPCamPool and opens one when it
 * is tapped. A tap records the chosen position in the pool before starting
 * FavoriteListIPCamActivity. An edit flag is switched on by the edit menu item and cleared by the
 * home or back key. That flag shows or hides the adapter's delete buttons and the menu. When not
 * editing, home and back return to ListIPCamView.
 */
package com.obnonor.iProSecu2.Favorite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.ListIPCamView.ListIPCamView;
import com.obnonor.iProSecu2.R;

import java.util.ArrayList;

public class FavoriteListActivity extends SherlockFragmentActivity
{
	private Context mContext;
	private boolean mEditState = false;
	private IPCamPool mIPCamPool;
	private FavoriteListAdapter mListAdapter;

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The position has to be stored in the pool before the next activity starts, because
			// the intent carries no extras and the pool is the only thing holding the choice.
			mIPCamPool.setFavoriteIPCamList(position);

			Intent favoriteListIPCamIntent = new Intent(mContext, FavoriteListIPCamActivity.class);
			startActivity(favoriteListIPCamIntent);
		}
	};

	public static void goBack(Context context)
	{
		Intent actionGoBack = new Intent(context, FavoriteListActivity.class);
		// CLEAR_TOP brings an existing instance forward and finishes the activities above it
		// instead of stacking a new copy.
		actionGoBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(actionGoBack);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_favorite_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		ListView listView = (ListView) findViewById(R.id.favorite_list);
		listView.setOnItemClickListener(mItemClickListener);

		mIPCamPool = IPCamApplication.getInstance().getIPCamPool();
		ArrayList<String> nameList = mIPCamPool.getFavoriteListName();

		mListAdapter = new FavoriteListAdapter(this, nameList);
		listView.setAdapter(mListAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and rebuilt on every invalidate, so the edit item appears only while
		// not editing.
		menu.clear();

		if (!mEditState)
		{
			getSupportMenuInflater().inflate(R.menu.favorite_list, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case android.R.id.home:
				// The flag is changed before invalidating so that onPrepareOptionsMenu sees the
				// new state. The adapter then redraws to hide the delete buttons.
				if (mEditState)
				{
					mEditState = false;
					NormalStateActionBar();
					supportInvalidateOptionsMenu();
					mListAdapter.refreshList(mEditState);
				}
				else
				{
					ListIPCamView.goBack(mContext);
				}

				break;

			case R.id.menu_edit:
				mEditState = true;
				EditStateActionBar();
				supportInvalidateOptionsMenu();
				mListAdapter.refreshList(mEditState);
				break;

			default:
				break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed here, so the default finish never runs. It either leaves edit
		// mode or navigates to ListIPCamView.
		boolean returnBool = true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mEditState)
			{
				mEditState = false;
				NormalStateActionBar();
				supportInvalidateOptionsMenu();
				mListAdapter.refreshList(mEditState);
			}
			else
			{
				ListIPCamView.goBack(mContext);
			}
		}
		else
		{
			returnBool = super.onKeyDown(keyCode, event);
		}

		return returnBool;
	}

	private void EditStateActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.actionbar_done);
	}

	private void NormalStateActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.actionbar_back);
	}
}
