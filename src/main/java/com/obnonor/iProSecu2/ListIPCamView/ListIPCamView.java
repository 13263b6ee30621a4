/*
 * Shows the phone's IP cameras or DVRs from the shared pool as a sortable list, choosing one of
 * the two from the application's current mode each time it matters. onCreate binds a camera or DVR
 * adapter once. Each onResume re-sorts the pool in the background, starts a worker thread that
 * fetches snapshots for online cameras, re-attaches the click listeners and registers the message
 * handler, which onPause deregisters. Tapping a row opens a live view, shows a toast, or asks
 * IPCamService to reload the device. A long press offers edit or delete, and an edit mode changes
 * the list, menu and action bar together.
 */
package com.obnonor.iProSecu2.ListIPCamView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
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
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.obnonor.iProSecu2.Favorite.FavoriteListActivity;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamHandler;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.IPCamService;
import com.obnonor.iProSecu2.ListDvrView.ListDvrAdapter;
import com.obnonor.iProSecu2.ListNodeEditView.ListNodeEditView;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.PushVideo.PushListActivity;
import com.obnonor.iProSecu2.QuadDvrView.QuadDvrView;
import com.obnonor.iProSecu2.QuadIPCamView.QuadIPCamView;
import com.obnonor.iProSecu2.R;
import com.obnonor.iProSecu2.SingleIPCamView.SingleIPCamView;
import com.obnonor.iProSecu2.iProSecuMainMenu;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.util.ArrayList;

public class ListIPCamView extends SherlockFragmentActivity {

	private static final String TAG = "ListIPCamView";
	/**
	 * Context menu item ids, added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	public static final int MENU_ITEM_INSERT = 1;
	public static final int MENU_ITEM_REMOVE = 2;
	public static final int MENU_ITEM_EDIT = 3;

	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;

	private LinearLayout mSortByTitleBtn;
	private LinearLayout mSortByIpBtn;
	private LinearLayout mSortByStatusBtn;

	private LinearLayout mFavoriteIPCamButton;
	private LinearLayout mAddIPCamButton;
	private LinearLayout mSearchIPCamButton;
	private LinearLayout mQuadIPCamButton;
	private LinearLayout mEventButton;

	private LinearLayout mButtonBar;

	// 0 = by IP, 1 = by title, 2 = by status
	private int mSortState = 1;
	/**
	 * True while the list is in edit mode. It is passed to the adapters, and it decides whether
	 * the button bar, the edit menu entry and the custom action bar title are shown.
	 */
	private boolean mEditState = false;
	private Context mContext;
	private ListView mListIPCamView;
	private ListIPCamAdapter mIPCamAdapter;
	private ListDvrAdapter mDvrAdapter;
	/**
	 * Receives the pool's refresh messages only between register in onResume and deregister in
	 * onPause.
	 */
	private ListIPCamHandler mListIPCamHandler;

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, an instance already in the task is returned to and the
	 * activities above it are closed, instead of another copy being stacked.
	 */
	public static void goBack(Context fromContext) {
		Intent intent = new Intent(fromContext, ListIPCamView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		fromContext.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_ipcam);

		mSortByTitleBtn = (LinearLayout) this.findViewById(R.id.list_sort_by_title);
		mSortByIpBtn = (LinearLayout) this.findViewById(R.id.list_sort_by_ip);
		mSortByStatusBtn = (LinearLayout) this.findViewById(R.id.list_sort_by_status);
		mListIPCamView = (ListView) this.findViewById(R.id.ipcam_list_view);
		mFavoriteIPCamButton = (LinearLayout) this.findViewById(R.id.list_ipcam_favorite_button);
		mAddIPCamButton = (LinearLayout) this.findViewById(R.id.list_ipcam_add_ipcam_button);
		mSearchIPCamButton = (LinearLayout) this.findViewById(R.id.list_ipcam_search_ipcam_button);
		mQuadIPCamButton = (LinearLayout) this.findViewById(R.id.list_ipcam_go_quad_view_button);
		mEventButton = (LinearLayout) this.findViewById(R.id.list_ipcam_event_log);

		mButtonBar = (LinearLayout) this.findViewById(R.id.list_tab_button);

		mIPCamApplication = IPCamApplication.getInstance();
		mContext = this;

		mListIPCamHandler = new ListIPCamHandler(this);
		mIPCamPool = mIPCamApplication.getIPCamPool();

		// Only the adapter for the current mode is created, so the other adapter field stays null;
		// refreshListView checks for null for this reason.
		if (mIPCamApplication.inIPCamMode()) {
			ArrayList<IPCamController> list = mIPCamPool.getIPCamList();
			mIPCamAdapter = new ListIPCamAdapter(this, list, mEditState);
			mListIPCamView.setAdapter(mIPCamAdapter);
		} else {
			ArrayList<DvrController> list = mIPCamPool.getDvrList();
			mDvrAdapter = new ListDvrAdapter(this, list, mEditState);
			mListIPCamView.setAdapter(mDvrAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-sorts by the last chosen key on every resume, so devices added or edited elsewhere
		// appear in order. tabSelected then highlights the matching tab.
		new SortIPCamAsync().execute(mSortState);
		tabSelected(mSortState);

		if (mEditState) {
			EditStateActionBar();
		} else {
			NormalStateActionBar();
		}

		if (mIPCamApplication.inIPCamMode()) {
			// Runs off the UI thread because updateSnapshot does network work. The pool size is
			// read again on each pass, and offline cameras are skipped. Each camera gets at most
			// three attempts. For example, a camera that fails once and then succeeds ends with
			// count=2 and posts one message to refreshHandler, which redraws the list on the UI
			// thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Try up to three times to fetch a snapshot for each online camera
					for (int currentCam = 0; currentCam < mIPCamPool.getIpcamSize(); currentCam++) {
						IPCamController ipcam = mIPCamPool.getIPCam(currentCam);
						if (ipcam.getState().isOnline()) {
							int count = 0;
							Boolean snapshotUpdated = false;
							// The loop stops at the first success or after the third attempt. The
							// Boolean is unboxed for the comparison.
							while ((count < 3) && (snapshotUpdated == false)) {
								snapshotUpdated = ipcam.updateSnapshot();
								if (snapshotUpdated) {
									Message msg = new Message();
									refreshHandler.sendMessage(msg);
								}
								count++;
								LogUtil.d("currentCam=" + currentCam + ", count=" + count + ", " + snapshotUpdated);
							}
						}
					}
				}
			}).start();
		}

		// Puts back the listeners that deactivateButtons removed before another activity was
		// opened.
		activateButtons();
		mListIPCamHandler.register();
	}

	@Override
	protected void onPause() {
		// Deregisters before the base pause so no refresh message reaches the list while the
		// activity is in the background.
		mListIPCamHandler.deregister();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.button_list_edit, menu);
		return true;
	}

	/**
	 * supportInvalidateOptionsMenu leads here. The menu is cleared and refilled only outside edit
	 * mode, so the edit button disappears while editing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		if (mEditState == false)
			getSupportMenuInflater().inflate(R.menu.button_list_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Enters edit mode. The adapters redraw with the edit flag, the bottom bar is hidden, the
		// menu is rebuilt without the edit button, and the action bar shows the done title with an
		// up arrow.
		case R.id.menu_edit:
			if (mEditState == false) {
				mEditState = true;
				refreshListView();
				mButtonBar.setVisibility(View.GONE);
				supportInvalidateOptionsMenu();
				EditStateActionBar();
			}
			break;
		// The up arrow only leaves edit mode when editing; otherwise it returns to the main menu.
		case android.R.id.home:
			if (mEditState) {
				mEditState = false;
				refreshListView();
				mButtonBar.setVisibility(View.VISIBLE);
				supportInvalidateOptionsMenu();
				NormalStateActionBar();
			} else
				iProSecuMainMenu.goBack(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back mirrors the home action and is always consumed, so the activity is never finished
		// by the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mEditState) {
				mEditState = false;
				refreshListView();
				mButtonBar.setVisibility(View.VISIBLE);
				supportInvalidateOptionsMenu();
				NormalStateActionBar();
			} else
				iProSecuMainMenu.goBack(this);
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	
	/**
	 * Fetches the current list from the pool again and hands it with the edit flag to the adapter
	 * for the current mode. If that adapter was never created, nothing happens.
	 */
	private void refreshListView() {
		if (mIPCamApplication.inIPCamMode()) {
			ArrayList<IPCamController> list = mIPCamPool.getIPCamList();
			if (mIPCamAdapter != null)
				mIPCamAdapter.refreshList(list, mEditState);
		} else {
			ArrayList<DvrController> list = mIPCamPool.getDvrList();
			if (mDvrAdapter != null)
				mDvrAdapter.refreshList(list, mEditState);
		}
	}

	
	/**
	 * Shows an indeterminate progress dialog that cannot be cancelled, sorts the pool on a
	 * background thread, then redraws and dismisses the dialog on the UI thread. onPreExecute runs
	 * synchronously inside execute(), so the dialog is already up when execute returns.
	 */
	private class SortIPCamAsync extends AsyncTask<Integer, Void, Void> {

		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String message = mContext.getString(R.string.sorting_ipcam);
			mProgressDialog = ProgressDialog.show(mContext, null, message, true, false);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			if (mIPCamApplication.inIPCamMode()) {
				// params[0] is the sort key, coded as in mSortState: 0 IP, 1 title, 2 status.
				mIPCamPool.sortIPCam(false, params[0]);
			} else {
				mIPCamPool.sortDvr(params[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			refreshListView();
			mProgressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	
	/**
	 * Resets all three tabs to unselected and clickable, then selects the tab for mode and removes
	 * its listener, so tapping the current sort does nothing. For example, mode 0 selects the IP
	 * tab and leaves title and status clickable. Any other value leaves every tab unselected and
	 * clickable.
	 */
	private void tabSelected(int mode) {
		mSortByTitleBtn.setSelected(false);
		mSortByIpBtn.setSelected(false);
		mSortByStatusBtn.setSelected(false);
		mSortByTitleBtn.setOnClickListener(SortIPCam);
		mSortByIpBtn.setOnClickListener(SortIPCam);
		mSortByStatusBtn.setOnClickListener(SortIPCam);

		switch (mode) {
		case 1:
			mSortByTitleBtn.setSelected(true);
			mSortByTitleBtn.setOnClickListener(null);
			break;
		case 0:
			mSortByIpBtn.setSelected(true);
			mSortByIpBtn.setOnClickListener(null);
			break;
		case 2:
			mSortByStatusBtn.setSelected(true);
			mSortByStatusBtn.setOnClickListener(null);
			break;
		default:
			break;
		}

	}

	/**
	 * An id outside the switch keeps the previous mSortState. activateButtons runs right after the
	 * task starts, not when it ends. Until the task ends, the modal progress dialog covers the
	 * screen.
	 */
	private View.OnClickListener SortIPCam = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			deactivateButtons();

			switch (v.getId()) {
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
			new SortIPCamAsync().execute(mSortState);
			tabSelected(mSortState);

			activateButtons();
		}
	};

	private View.OnClickListener FavoriteIPCam = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intentToFavorite = new Intent(mContext, FavoriteListActivity.class);
			startActivity(intentToFavorite);
		}

	};

	/**
	 * Sets both the channel and the DVR selection to -1 before opening the editor. itemEdit
	 * instead stores a real position in one of them.
	 */
	private View.OnClickListener AddIPCam = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			deactivateButtons();
			mIPCamApplication.setChannelSelected(-1);
			mIPCamApplication.setDvrSelected(-1);
			Intent intentAddIPCam = new Intent(mContext, ListNodeEditView.class);
			mContext.startActivity(intentAddIPCam);
		}
	};

	private View.OnClickListener SearchIPCam = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			deactivateButtons();
			Intent intentToAutoDiscovery = new Intent(ListIPCamView.this, HuntAutoDiscovery.class);
			// true in camera mode and false in DVR mode, so the target screen knows which kind of
			// device to look for.
			intentToAutoDiscovery.putExtra("IPCAM_OR_DVR", mIPCamApplication.inIPCamMode());
			startActivity(intentToAutoDiscovery);
		}
	};
	
	private View.OnClickListener EventLog = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			deactivateButtons();
			Intent intentToEventLog = new Intent(ListIPCamView.this, PushListActivity.class);
			intentToEventLog.putExtra("IPCAM_OR_DVR", mIPCamApplication.inIPCamMode());
			intentToEventLog.putExtra("FROM_PUSH", false);
			startActivity(intentToEventLog);
		}
	};

	/**
	 * A tap on a choice fires this callback at once. Position 0 only closes the dialog. Positions
	 * 1, 2 and 3 set the split mode to 4, 9 and 16 tiles, then open QuadIPCamView with the
	 * position as VIEWTYPE. For example, picking index 2 stores 9 and passes VIEWTYPE 2.
	 */
	DialogInterface.OnClickListener viewTypeSelected = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int position) {
			if (position > 0) {
				switch (position) {
				case 1:
					mIPCamApplication.setIpcamSplitMode(4);
					break;
				case 2:
					mIPCamApplication.setIpcamSplitMode(9);
					break;
				case 3:
					mIPCamApplication.setIpcamSplitMode(16);
					break;
				}

				Intent intentToQuad = new Intent(mContext, QuadIPCamView.class);
				intentToQuad.putExtra("VIEWTYPE", position);
				intentToQuad.putExtra("in_favorite_mode", false);
				mContext.startActivity(intentToQuad);
			}
			dialog.dismiss();
		}
	};

	/**
	 * The picker opens only when the pool holds at least one camera, with the first entry
	 * preselected. The empty cancel listener still closes the dialog, because dialog buttons
	 * dismiss it by default. The dialog does not block, so the buttons are re-activated right
	 * after it is shown.
	 */
	private View.OnClickListener GoQuadIPCam = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			deactivateButtons();
			if (mIPCamPool.getIpcamSize() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setSingleChoiceItems(R.array.viewtype, 0, viewTypeSelected);
				builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				AlertDialog listMenu = builder.create();
				listMenu.show();
			} else
				Toast.makeText(mContext, R.string.error_no_ipcam, Toast.LENGTH_SHORT).show();
			activateButtons();
		}
	};

	/**
	 * The row position is used directly as the pool index, so the adapter order must match the
	 * pool order; sorting is applied to the pool itself. An online camera opens the single view. A
	 * loading camera or one with a bad account only shows a toast. Any other camera is marked
	 * loading, a reload by id is sent to IPCamService, and the list is redrawn. A second tap then
	 * reaches the loading toast instead of sending another reload.
	 */
	private AdapterView.OnItemClickListener GoSingleIPCam = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			deactivateButtons();
			IPCamController currentIPCamController = mIPCamPool.getIPCam(position);

			if (currentIPCamController.getState().isOnline()) {
				mIPCamApplication.setChannelSelected(position);
				Intent intentToSingleIPCamView = new Intent(mContext, SingleIPCamView.class);
				intentToSingleIPCamView.putExtra(SingleIPCamView.CAM_VIEW_MODE, SingleIPCamView.MODE_IPCAM);
				mContext.startActivity(intentToSingleIPCamView);
			} else if (currentIPCamController.getState().isLoading()) {
				String is_still_loading = mContext.getString(R.string.is_still_loading);
				String message = currentIPCamController.getSite().getName() + " " + is_still_loading;
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			} else if (currentIPCamController.getState().isBadAccount()) {
				String has_bad_account = mContext.getString(R.string.has_bad_account);
				String message = currentIPCamController.getSite().getName() + " " + has_bad_account;
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			} else {
				Integer camId = mIPCamPool.getIPCam(position).getSite().getId();
				mIPCamPool.getIPCam(position).getState().setLoading();
				Intent intentLoadIPCamParameter = new Intent(mContext, IPCamService.class);
				intentLoadIPCamParameter.putExtra("Command", IPCamService.CMD_IPCAM_RELOAD);
				intentLoadIPCamParameter.putExtra("IPCamId", camId);
				mContext.startService(intentLoadIPCamParameter);
				refreshListView();
			}
			activateButtons();
		}
	};

	/**
	 * Follows the same state branches as the camera handler, but does not detach the listeners. An
	 * online DVR with exactly one video opens the single view in DVR mode; any other count opens
	 * the quad DVR view. The channel starts at 0 in both cases.
	 */
	private AdapterView.OnItemClickListener GoSingleDvr = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			DvrController currentDvrController = mIPCamPool.getDvr(position);

			if (currentDvrController.getState().isOnline()) {
				mIPCamApplication.setDvrSelected(position);
				mIPCamApplication.setChannelSelected(0);
				if (currentDvrController.getState().getVideoNumber() == 1) {
					Intent intentGoDvrView = new Intent(mContext, SingleIPCamView.class);
					intentGoDvrView.putExtra(SingleIPCamView.CAM_VIEW_MODE, SingleIPCamView.MODE_DVR);
					mContext.startActivity(intentGoDvrView);
				} else {
					Intent intentGoDvrView = new Intent(mContext, QuadDvrView.class);
					mContext.startActivity(intentGoDvrView);
				}
			} else if (currentDvrController.getState().isLoading()) {
				String dvrName = currentDvrController.getSite().getName();
				String is_still_loading = mContext.getString(R.string.is_still_loading);
				Toast.makeText(mContext, dvrName + " " + is_still_loading, Toast.LENGTH_SHORT).show();
			} else if (currentDvrController.getState().isBadAccount()) {
				String dvrName = currentDvrController.getSite().getName();
				String has_bad_account = mContext.getString(R.string.has_bad_account);
				Toast.makeText(mContext, dvrName + " " + has_bad_account, Toast.LENGTH_SHORT).show();
			} else {
				mIPCamPool.getDvr(position).getState().setLoading();
				Intent intentLoadDvrParameter = new Intent(mContext, IPCamService.class);
				intentLoadDvrParameter.putExtra("Command", IPCamService.CMD_DVR_RELOAD);
				intentLoadDvrParameter.putExtra("DvrId", mIPCamPool.getDvr(position).getSite().getId());
				mContext.startService(intentLoadDvrParameter);
				refreshListView();
			}
		}
	};

	/**
	 * The camera, DVR and image codes just refresh the list. Any other code is logged as an error,
	 * but it is still passed to the base handler.
	 */
	private class ListIPCamHandler extends IPCamHandler {

		public ListIPCamHandler(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IPCamHandler.MSG_IPCAM_DATA_REFRESH:
				refreshListView();
				break;
			case IPCamHandler.MSG_DVR_DATA_REFRESH:
				refreshListView();
				break;
			case IPCamHandler.MSG_IPCAM_IMAGE_REFRESH:
				refreshListView();
				break;
			default:
				Log.e(TAG, "Error Message: " + Integer.toString(msg.what));
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Detaches the list and bottom-bar listeners so that a second tap cannot start another action
	 * while one is under way. The sort tabs are managed only by tabSelected.
	 */
	private void deactivateButtons() {
		mListIPCamView.setOnItemClickListener(null);
		mListIPCamView.setOnCreateContextMenuListener(null);
		mFavoriteIPCamButton.setOnClickListener(null);
		mAddIPCamButton.setOnClickListener(null);
		mSearchIPCamButton.setOnClickListener(null);
		mQuadIPCamButton.setOnClickListener(null);
		mEventButton.setOnClickListener(null);
	}

	/**
	 * Chooses the row handler by mode. The favorites button gets its listener in both modes but is
	 * hidden in DVR mode. Passing this as the context-menu listener routes long presses to
	 * onCreateContextMenu.
	 */
	private void activateButtons() {
		if (mIPCamApplication.inIPCamMode()) {
			mListIPCamView.setOnItemClickListener(GoSingleIPCam);
			mFavoriteIPCamButton.setVisibility(View.VISIBLE);
		} else {
			mListIPCamView.setOnItemClickListener(GoSingleDvr);
			mFavoriteIPCamButton.setVisibility(View.GONE);
		}
		mListIPCamView.setOnCreateContextMenuListener(this);
		mFavoriteIPCamButton.setOnClickListener(FavoriteIPCam);
		mAddIPCamButton.setOnClickListener(AddIPCam);
		mSearchIPCamButton.setOnClickListener(SearchIPCam);
		mQuadIPCamButton.setOnClickListener(GoQuadIPCam);
		mEventButton.setOnClickListener(EventLog);

	}

	/**
	 * Stores the row position as the channel selection in camera mode, or as the DVR selection in
	 * DVR mode, before opening the editor.
	 */
	public void itemEdit(int selectedIPCamSN) {
		if (mIPCamApplication.inIPCamMode())
			mIPCamApplication.setChannelSelected(selectedIPCamSN);
		else
			mIPCamApplication.setDvrSelected(selectedIPCamSN);

		Intent intentEditIPCam = new Intent(mContext, ListNodeEditView.class);
		mContext.startActivity(intentEditIPCam);
	}

	/**
	 * Reads the device's push-setting URL and requests it on a separate thread that is not
	 * awaited; the reply is only logged. The request is sent whether or not the removal succeeds.
	 * On a failed removal, the name is read from the same index for the toast and the error log.
	 */
	public void itemDelete(final int selectedIPCamSN) {
		Boolean removeResult;
		if (mIPCamApplication.inIPCamMode()) {
			// Read before the removal below, which shifts the pool's indexes.
			final String getPushSetApi = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getPushSetApi(false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					String resultPush = UrlUtil.getString(getPushSetApi);
					LogUtil.d("getPushSetApi" + resultPush);
				}
			}).start();
			removeResult = mIPCamPool.removeIPCam(selectedIPCamSN);
		} else {
			// Read before the removal below, which shifts the pool's indexes.
			final String getPushSetApi = mIPCamPool.getDvr(selectedIPCamSN).getSite().getPushSetApi(false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					String resultPush = UrlUtil.getString(getPushSetApi);
					LogUtil.d("getPushSetApi" + resultPush);
				}
			}).start();
			removeResult = mIPCamPool.removeDvr(selectedIPCamSN);
		}

		if (removeResult)
			refreshListView();
		else {
			String name;
			if (mIPCamApplication.inIPCamMode()) {
				name = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
			} else {
				name = mIPCamPool.getDvr(selectedIPCamSN).getSite().getName();
			}
			String message = mContext.getString(R.string.error_remove_ipcam) + " " + name;
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Error Removing IPCam: " + name);
		}
	}

	/**
	 * Only the OK button deletes. The position is final because the anonymous listener captures
	 * it, and it is used later when the button is pressed.
	 */
	public void checkItemDelete(final int selectedIPCamSN) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = mContext.getString(R.string.check_delete_dialog);
		builder.setTitle(message);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				itemDelete(selectedIPCamSN);
			}
		});

		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog listMenu = builder.create();
		listMenu.show();

	}

	/**
	 * The cast to AdapterContextMenuInfo holds because the activity is registered as the
	 * context-menu listener only on the list view. The header shows the name of the device at the
	 * long-pressed row.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		String name;
		if (mIPCamApplication.inIPCamMode()) {
			name = mIPCamPool.getIPCam(info.position).getSite().getName();
		} else {
			name = mIPCamPool.getDvr(info.position).getSite().getName();
		}
		menu.setHeaderTitle(name);
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit)
				.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_ITEM_REMOVE, 0, R.string.menu_delete).setIcon(
				android.R.drawable.ic_menu_delete);
	}

	/**
	 * Returns false whichever item was chosen. A returned false lets normal menu processing
	 * continue.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		super.onContextItemSelected(item);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int selectedIPCamSN = info.position;
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
			itemEdit(selectedIPCamSN);
			break;
		case MENU_ITEM_REMOVE:
			checkItemDelete(selectedIPCamSN);
			break;
		default:
			Log.e(TAG, "Invalid Context Item Selected: " + item.getItemId());
			break;
		}
		return false;
	}
	
	/**
	 * The up arrow together with the done title makes a tap go to the android.R.id.home branch,
	 * which leaves edit mode.
	 */
	private void EditStateActionBar() {
		final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setTitle(R.string.actionbar_done);
	}
	
	/**
	 * Replaces the title with a custom view centered across the bar, with text chosen by mode. In
	 * DVR mode it also hides the quad-view button, which the camera-only quad picker would
	 * otherwise offer.
	 */
	private void NormalStateActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customNav = inflater.inflate(R.layout.action_bar_title, null);
		ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		mParams.gravity = Gravity.CENTER;
		customNav.setLayoutParams(mParams);
		TextView actionBarTitle = (TextView) customNav.findViewById(R.id.actionbar_title);
		if(mIPCamApplication.inIPCamMode())
			actionBarTitle.setText(R.string.title_activity_ipcam);
		else{
			actionBarTitle.setText(R.string.title_activity_dvr);	
			mQuadIPCamButton.setVisibility(View.GONE);
		}
		actionBar.setCustomView(customNav);
		
	}
	
	/**
	 * Created while the activity is being constructed on the UI thread, so it is bound to the main
	 * looper. This lets the snapshot worker thread ask for a list redraw on the UI thread. The
	 * message content is ignored.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshListView();
			super.handleMessage(msg);
		}
	};

}
