/*
 * Shows the favorite IP cameras as a sortable list. A tap on a row opens the single-camera view,
 * starts a reload, or shows a status toast. On each resume it re-sorts the shared camera pool in a
 * background task, highlights the matching sort tab, sets up the action bar for normal or edit
 * mode, and registers a handler that redraws rows when camera data or images change. Pause
 * deregisters that handler. The edit flag drives the action bar, the options menu and the adapter,
 * and each toggle redraws all three.
 */
package com.obnonor.iProSecu2.Favorite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamHandler;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.IPCamService;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.QuadIPCamView.QuadIPCamView;
import com.obnonor.iProSecu2.R;
import com.obnonor.iProSecu2.SingleIPCamView.SingleIPCamView;
import com.obnonor.lib.utils.LogUtil;

public class FavoriteListIPCamActivity extends SherlockFragmentActivity {

	private Context mContext;

	private LinearLayout mSortByTitleBtn;
	private LinearLayout mSortByIpBtn;
	private LinearLayout mSortByStatusBtn;

	private ListView mListIPCamView;

	private FavoriteListIPCamAdapter mIPCamAdapter;

	private IPCamPool mIPCamPool;

	/**
	 * When true, rows show delete buttons, the options menu is empty, and home or back leave edit
	 * mode instead of leaving the screen.
	 */
	private boolean mEditState = false;

	// 0: by IP, 1: by title, 2: by status
	private int mSortState = 1;

	private ListIPCamHandler mListIPCamHandler = new ListIPCamHandler(mContext);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentView(R.layout.activity_favorite_list_ipcam);

		mSortByTitleBtn = (LinearLayout) findViewById(R.id.list_sort_by_title);
		mSortByIpBtn = (LinearLayout) findViewById(R.id.list_sort_by_ip);
		mSortByStatusBtn = (LinearLayout) findViewById(R.id.list_sort_by_status);

		mListIPCamView = (ListView) findViewById(R.id.ipcam_list_view);
		mListIPCamView.setOnItemClickListener(mOnItemClickListener);

		// The pool is shared across the application, and the adapter reads camera state from the
		// same instance.
		mIPCamPool = IPCamApplication.getInstance().getIPCamPool();

		// Starts from the pool's current favorite id list; onResume then re-sorts and refreshes
		// it.
		mIPCamAdapter = new FavoriteListIPCamAdapter(mContext,
				mIPCamPool.getFavoriteIPCamList(), mEditState);
		mListIPCamView.setAdapter(mIPCamAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-sorts on every return to the screen, using the last chosen order, which is title on
		// first start.
		new SortIPCamAsync().execute(mSortState);
		// tabSelected is also what attaches the tab click listeners, so the tabs do not respond
		// until this first call.
		tabSelected(mSortState);

		if (mEditState)
			EditStateActionBar();
		else
			NormalStateActionBar();

		// Paired with deregister in onPause; while it is registered, data and image refresh
		// messages redraw the list.
		mListIPCamHandler.register();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mListIPCamHandler.deregister();
	}

	// A Handler for IPCamService
	private class ListIPCamHandler extends IPCamHandler {

		public ListIPCamHandler(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both a data change and a new snapshot redraw every row, because the adapter reads
			// state and image per row when it binds.
			case IPCamHandler.MSG_IPCAM_DATA_REFRESH:
			case IPCamHandler.MSG_IPCAM_IMAGE_REFRESH:
				refreshListView();
				break;
			default:
				// Any other message code is logged as an error but is still passed to the base
				// handler below.
				LogUtil.e("Error Message: " + Integer.toString(msg.what));
			}

			super.handleMessage(msg);
		}
	}

	// Item click
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		// The row position maps to a camera id through the adapter, and the id maps to its
		// controller in the pool. If the camera is online, the position is stored as the selected
		// channel and the single view opens in favorite mode. If it is loading or has a bad
		// account, a short toast shows the site name. In any other case (offline or bad position)
		// the camera is set to loading, a reload command for that id goes to the service, and the
		// list redraws so the row shows the loading image at once.
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Get the IP Cam ID of this position
			int camId = mIPCamAdapter.getItem(position);

			// Get the IP Cam controller
			IPCamController currentIPCamController = mIPCamPool
					.getIPCamById(camId);

			// Do action
			if (currentIPCamController.getState().isOnline()) {
				// Set the selected channel
				IPCamApplication.getInstance().setChannelSelected(position);

				// Jump into Single view activity
				Intent intentToSingleIPCamView = new Intent(mContext,
						SingleIPCamView.class);
				intentToSingleIPCamView.putExtra(SingleIPCamView.CAM_VIEW_MODE, SingleIPCamView.MODE_IPCAM_FAVORITE);
				mContext.startActivity(intentToSingleIPCamView);
			} else if (currentIPCamController.getState().isLoading()) {
				// IP Cam is still loading
				String isStillLoading = mContext
						.getString(R.string.is_still_loading);
				String message = currentIPCamController.getSite().getName()
						+ " " + isStillLoading;
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			} else if (currentIPCamController.getState().isBadAccount()) {
				// Bad IP Cam user name or password
				String hasBadAccount = mContext
						.getString(R.string.has_bad_account);
				String message = currentIPCamController.getSite().getName()
						+ " " + hasBadAccount;
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			} else {
				// IP Cam is offline or bad position
				// Set state to loading
				currentIPCamController.getState().setLoading();

				// Load IP Cam parameters
				Intent intentLoadIPCamParameter = new Intent(mContext,
						IPCamService.class);
				intentLoadIPCamParameter.putExtra("Command", IPCamService.CMD_IPCAM_RELOAD);
				intentLoadIPCamParameter.putExtra("IPCamId", camId);
				mContext.startService(intentLoadIPCamParameter);

				// refresh list view
				refreshListView();
			}
		}
	};

	// Create option menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	// Prepare option menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The menu is rebuilt on every prepare. It is inflated only outside edit mode, so edit
		// mode shows no items, and supportInvalidateOptionsMenu after each toggle triggers this
		// rebuild.
		menu.clear();
		if (!mEditState) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.favorite_list_ipcam, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case android.R.id.home:
			// Home first leaves edit mode; it leaves the screen only when already in normal mode.
			if (mEditState) {
				mEditState = false;

				// Set the action bar format
				NormalStateActionBar();

				// Force draw options menu
				supportInvalidateOptionsMenu();

				// Refresh List view
				refreshListView();
			} else {
				FavoriteListActivity.goBack(FavoriteListIPCamActivity.this);
			}
			break;

		case R.id.menu_edit:
			mEditState = true;

			// Set the action bar format
			EditStateActionBar();

			// Force draw options menu
			supportInvalidateOptionsMenu();

			// Refresh List view
			refreshListView();
			break;

		case R.id.menu_split4:
			goQuadView(4);
			break;

		case R.id.menu_split9:
			goQuadView(9);
			break;

		case R.id.menu_split16:
			goQuadView(16);
			break;
		}

		// Returns true for every item, whether or not a case matched.
		return true;
	}

	// When Back Soft Key is pressed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		// Back is always consumed here and behaves like home: it leaves edit mode first, otherwise
		// goes back. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mEditState) {
				mEditState = false;

				// Set the action bar format
				NormalStateActionBar();

				// Force draw options menu
				supportInvalidateOptionsMenu();

				// Refresh List view
				refreshListView();
			} else {
				FavoriteListActivity.goBack(FavoriteListIPCamActivity.this);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	// go Quad View
	private void goQuadView(int quadModeValue) {

		// Any count not listed keeps the value used for 4. Example: menu_split9 passes 9, which
		// gives VIEWTYPE 2, while the application stores the raw 9 as its split mode.
		int quadMode = 1;

		switch (quadModeValue) {
		case 4:
			quadMode = 1;
			break;
		case 9:
			quadMode = 2;
			break;
		case 16:
			quadMode = 3;
			break;
		}

		IPCamApplication.getInstance().setIpcamSplitMode(quadModeValue);
		Intent intentToQuad = new Intent(mContext, QuadIPCamView.class);
		intentToQuad.putExtra("VIEWTYPE", quadMode);
		intentToQuad.putExtra("in_favorite_mode", true);
		startActivity(intentToQuad);
	}

	// Set the action bar format
	// Done
	private void EditStateActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// Replaces all display options, so the custom title view from normal mode is hidden and
		// the plain "done" title shows.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.actionbar_done);
	}

	// Set the action bar format
	// IPCam
	private void NormalStateActionBar() {

		ActionBar actionBar = getSupportActionBar();
		// Turns the custom view back on and the plain title off; a new centered title view is
		// inflated on each call.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);

		// Set Action Bar Title
		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Setup the title
		View view = layoutInflater.inflate(R.layout.action_bar_title, null);
		ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		mParams.gravity = Gravity.CENTER;
		view.setLayoutParams(mParams);
		TextView titleText = (TextView) view.findViewById(R.id.actionbar_title);
		titleText.setText(R.string.title_activity_ipcam);

		actionBar.setCustomView(view);
	}

	// Tab control
	private View.OnClickListener SortIPCam = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The tab that is already selected has no listener, so only a change of order reaches
			// this code.
			int id = v.getId();
			switch (id) {

			case R.id.list_sort_by_title:
				mSortState = 1;
				break;

			case R.id.list_sort_by_ip:
				mSortState = 0;
				break;

			case R.id.list_sort_by_status:
				mSortState = 2;
				break;
			}

			// Sort IPCam
			new SortIPCamAsync().execute(new Integer[] { mSortState });

			// Set the tab status
			tabSelected(mSortState);
		}
	};

	// Asynchronous task that executes sort IP Cam
	private class SortIPCamAsync extends AsyncTask<Integer, Void, Void> {

		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			String message = mContext.getString(R.string.sorting_ipcam);

			// Indeterminate and not cancelable, so the user waits until the sort finishes.
			mProgressDialog = ProgressDialog.show(mContext, null, message,
					true, false);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// Sorts the shared pool off the UI thread; the adapter sees the new order only after
			// refreshListView runs in onPostExecute.
			mIPCamPool.sortIPCam(true, params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Refreshing before dismissing means the dialog closes over the already re-ordered
			// list.
			refreshListView();
			mProgressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Resets all three tabs to unselected and clickable, then selects the tab for code i and
	 * removes its listener. Example: i = 0 selects the IP tab, and tapping it again does nothing
	 * until another tab is chosen. A code outside 0 to 2 leaves all tabs unselected and clickable.
	 */
	private void tabSelected(int i) {
		mSortByTitleBtn.setSelected(false);
		mSortByIpBtn.setSelected(false);
		mSortByStatusBtn.setSelected(false);

		mSortByTitleBtn.setOnClickListener(SortIPCam);
		mSortByIpBtn.setOnClickListener(SortIPCam);
		mSortByStatusBtn.setOnClickListener(SortIPCam);

		switch (i) {
		case 0:
			mSortByIpBtn.setSelected(true);
			mSortByIpBtn.setOnClickListener(null);
			break;

		case 1:
			mSortByTitleBtn.setSelected(true);
			mSortByTitleBtn.setOnClickListener(null);
			break;

		case 2:
			mSortByStatusBtn.setSelected(true);
			mSortByStatusBtn.setOnClickListener(null);
			break;
		default:
			break;
		}
	}

	private void refreshListView() {
		// Fetches the list from the pool again and passes the current edit flag, so the adapter
		// also picks up edit mode changes.
		mIPCamAdapter.refreshList(mIPCamPool.getFavoriteIPCamList(), mEditState);
	}
}
