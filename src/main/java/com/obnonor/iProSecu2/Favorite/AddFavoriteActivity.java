/*
 * Adds the camera selected in IPCamApplication to one of the pool's favorite lists, looking up
 * that camera's id once in onCreate. A tap on a list name adds the id to the list at the tapped
 * position. The create button first appends a new list with the typed name, then adds the id to
 * the last list. Both paths finish the activity.
 */
package com.obnonor.iProSecu2.Favorite;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.R;

/**
 * Adds the selected camera to a favorite list: a tap on a list, or a new list made from the name
 * typed in.
 */
public class AddFavoriteActivity extends SherlockActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private IPCamPool mIPCamPool;
	/**
	 * The site id, not the pool index, is what addIPCamFavorite receives.
	 */
	private Integer mIPCamId;
	private EditText mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_favorite);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_cancel);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		IPCamApplication application = IPCamApplication.getInstance();
		mIPCamPool = application.getIPCamPool();
		// The selected channel is the camera's pool index.
		mIPCamId = mIPCamPool.getIPCam(application.getChannelSelected()).getSite().getId();
		mName = (EditText) findViewById(R.id.add_favorite_name);
		findViewById(R.id.add_favorite_create).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.add_favorite_list);
		// The row position equals the favorite list index, which onItemClick relies on.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mIPCamPool.getFavoriteListName()));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mIPCamPool.addIPCamFavorite(position, mIPCamId);
		finish();
	}

	@Override
	public void onClick(View v) {
		String name = mName.getText().toString().trim();
		// A name that is empty after trimming does nothing and keeps the screen open.
		if (name.length() > 0) {
			mIPCamPool.addFavoriteList(name);
			// Uses the last index as the new list's: with three lists before, the size becomes 4
			// and index 3 is used.
			mIPCamPool.addIPCamFavorite(mIPCamPool.getFavoriteListName().size() - 1, mIPCamId);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so no menu selection goes on to other handlers.
		return true;
	}
}
