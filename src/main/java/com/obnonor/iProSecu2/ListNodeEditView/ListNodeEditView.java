/*
 * Edits an existing camera or DVR entry in the shared pool, or adds a new one, from a settings
 * form. onCreate takes the entry the application has selected for the current mode, or -1 for a
 * new entry, and initializeNodeData fills the form from it. Save, save as new and the test button
 * all go through saveNode, which checks the fields and runs CheckNodeStatusAsync to probe the
 * device. Depending on the result, it shows a warning or calls goSaveNode, which runs
 * SaveNodeAsync to write the pool and then ConnectNodeAsync to connect and set push before
 * finishing with RESULT_OK. The testConnect and saveAsNew flags, the mNodeSerialNumber index and
 * one shared progress dialog carry state across these tasks.
 */
package com.obnonor.iProSecu2.ListNodeEditView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.IPCamService;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.iProSecu2.NodeManager.NodeState;
import com.obnonor.iProSecu2.R;

public class ListNodeEditView extends SherlockFragmentActivity {

	public static final String TAG = "ListNodeEditView";
	/**
	 * These intent extras are read only when adding a new node, to prefill name, IP and port; if
	 * any of them is present, the action bar title also changes to cancel.
	 */
	public static final String KEY_NODE_NAME = "ListNodeEditView.Name";
	public static final String KEY_NODE_IP = "ListNodeEditView.IP";
	public static final String KEY_NODE_PORT = "ListNodeEditView.Port";
	public static final int MENU_ITEM_SAVE = 1;
	public static final int MENU_ITEM_DELETE = 2;
	public static final int MENU_ITEM_DISCARD = 3;

	private Context mContext = null;
	private NodeSite mNodeSite = null;
	private EditText mEditName = null;
	private EditText mEditIP = null;
	private EditText mEditPort = null;
	private EditText mEditAccount = null;
	private EditText mEditPassword = null;
	private ToggleButton mPushCheckBox = null;
	private ToggleButton mStreamSelector = null;
	private LinearLayout mStreamLayout = null;
	private LinearLayout mStatusLayout = null;
	private TextView mStatus = null;
	private Button mTestButton = null;

	// IPCamera related
	private IPCamController mIPCam = null;
	/**
	 * Index into the pool's IPCam list in IPCam mode or its DVR list otherwise, with -1 meaning a
	 * new node. SaveNodeAsync rewrites it so ConnectNodeAsync can look up the controller that was
	 * just stored.
	 */
	private int mNodeSerialNumber;
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool = null;
	private DvrController mDvr = null;
	/**
	 * Set only by the test button. It makes the check report its result without offering or
	 * running a save; both menu save items clear it again.
	 */
	private boolean testConnect = false;
	/**
	 * Set by the save-as-new item; SaveNodeAsync then stores the form as an extra node even when
	 * an existing one is being edited.
	 */
	private boolean saveAsNew = false;
	/**
	 * Non-null while a check, save and connect chain is running. saveNode starts no second check
	 * while it is set, and every end of the chain dismisses and clears it.
	 */
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_setting);

		// ActionBar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

		mEditName = (EditText) findViewById(R.id.site_setting_name_edit);
		mEditIP = (EditText) findViewById(R.id.site_setting_ip_edit);
		mEditPort = (EditText) findViewById(R.id.site_setting_port_edit);
		mEditAccount = (EditText) findViewById(R.id.site_setting_account_edit);
		mEditPassword = (EditText) findViewById(R.id.site_setting_password_edit);
		mPushCheckBox = (ToggleButton) findViewById(R.id.checkbox_push);
		mStreamSelector = (ToggleButton) findViewById(R.id.site_setting_stream);
		mStreamLayout = (LinearLayout) findViewById(R.id.site_setting_stream_layout);
		mStatusLayout = (LinearLayout) findViewById(R.id.site_setting_status_layout);
		mStatus = (TextView) findViewById(R.id.site_setting_status);
		mTestButton = (Button) findViewById(R.id.site_setting_test_button);
		mTestButton.setOnClickListener(testConnectListener);

		// The cast assumes the application object is an IPCamApplication; the pool and the
		// selected indexes both come from it.
		mIPCamApplication = (IPCamApplication) getApplicationContext();
		mContext = this;
		mIPCamPool = mIPCamApplication.getIPCamPool();

		// When the selected index is -1, mNodeSite stays null and initializeNodeData takes the
		// add-new branch instead of reading it.
		if (mIPCamApplication.inIPCamMode()) {
			mNodeSerialNumber = mIPCamApplication.getChannelSelected();
			if (mNodeSerialNumber != -1) {
				mIPCam = mIPCamPool.getIPCam(mNodeSerialNumber);
				mNodeSite = mIPCam.getSite();
			}
		} else {
			mNodeSerialNumber = mIPCamApplication.getDvrSelected();
			if (mNodeSerialNumber != -1) {
				mDvr = mIPCamPool.getDvr(mNodeSerialNumber);
				mNodeSite = mDvr.getSite();
			}
		}
		initializeNodeData();
	}

	public void initializeNodeData() {
		// Initialize the data
		if (mNodeSerialNumber != -1) {
			// Edit exist node
			mEditName.setText(mNodeSite.getName());
			mEditIP.setText(mNodeSite.getIp());
			mEditPort.setText(mNodeSite.getPort());
			mEditAccount.setText(mNodeSite.getAccount());
			mEditPassword.setText(mNodeSite.getPassword());

			// The push toggle is shown on only when the site both supports push and has it
			// enabled.
			if (mNodeSite.canPush() && mNodeSite.isPush()) {
				mPushCheckBox.setChecked(true);
			} else {
				mPushCheckBox.setChecked(false);
			}

			if (mNodeSite.getHighQuality() == true) {
				mStreamSelector.setChecked(true);
			} else {
				mStreamSelector.setChecked(false);
			}

			// The status shows the first state that holds, in this order: online, loading, bad
			// account, bad position, otherwise offline.
			if (mIPCamApplication.inIPCamMode()) {
				if (mIPCam.getState().isOnline()) {
					mStatus.setText(R.string.ipcam_status_online);
				} else if (mIPCam.getState().isLoading()) {
					mStatus.setText(R.string.ipcam_status_loading);
				} else if (mIPCam.getState().isBadAccount()) {
					mStatus.setText(R.string.ipcam_status_bad_account);
				} else if (mIPCam.getState().isBadPosition()) {
					mStatus.setText(R.string.ipcam_status_bad_position);
				} else {
					mStatus.setText(R.string.ipcam_status_offline);
				}
			} else {
				if (mDvr.getState().isOnline()) {
					mStatus.setText(R.string.ipcam_status_online);
				} else if (mDvr.getState().isLoading()) {
					mStatus.setText(R.string.ipcam_status_loading);
				} else if (mDvr.getState().isBadAccount()) {
					mStatus.setText(R.string.ipcam_status_bad_account);
				} else if (mDvr.getState().isBadPosition()) {
					mStatus.setText(R.string.ipcam_status_bad_position);
				} else {
					mStatus.setText(R.string.ipcam_status_offline);
				}
			}

			mStatusLayout.setVisibility(LinearLayout.VISIBLE);
		} else {
			// Add new node
			final String nodeName = getIntent().getStringExtra(KEY_NODE_NAME);
			if (nodeName != null) {
				mEditName.setText(nodeName);
			}
			final String ip = getIntent().getStringExtra(KEY_NODE_IP);
			if (ip != null) {
				mEditIP.setText(ip);
			}
			final String port = getIntent().getStringExtra(KEY_NODE_PORT);
			if (port != null) {
				mEditPort.setText(port);
			}

			// A new node defaults the stream toggle to on and hides the status row, since it has
			// no connection state yet.
			mStreamSelector.setChecked(true);
			mStatusLayout.setVisibility(LinearLayout.GONE);

			// A caller that prefilled any field gets the action bar title changed to cancel; home
			// still calls discardNode either way.
			if (nodeName != null || ip != null || port != null) {
				final ActionBar actionBar = getSupportActionBar();
				actionBar.setTitle(R.string.actionbar_cancel);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_TITLE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// ActionBar
		final MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.button_item_save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			discardNode();
			break;
		case R.id.menu_save:
			// Both save items clear testConnect, so an earlier test press cannot suppress the
			// save; the two items differ only in saveAsNew.
			testConnect = false;
			saveAsNew = false;
			saveNode();
			break;
		case R.id.menu_save_as_new:
			testConnect = false;
			saveAsNew = true;
			saveNode();
			break;
		}
		return true;
	}

	/**
	 * Returns an empty string when IP, port, account and password are all non-empty. Otherwise it
	 * joins the message for each empty field with newlines; for example, an empty IP and password
	 * give the no-IP message, a newline, then the no-password message. The name is not checked.
	 */
	private String checkInput(NodeSite node) {
		String errorMsg = "";
		if (node.getIp().length() == 0) {
			if (errorMsg.length() > 0) {
				errorMsg += "\n";
			}
			errorMsg += mContext.getString(R.string.error_no_ip);
		}
		if (node.getPort().length() == 0) {
			if (errorMsg.length() > 0) {
				errorMsg += "\n";
			}
			errorMsg += mContext.getString(R.string.error_no_port);
		}
		if (node.getAccount().length() == 0) {
			if (errorMsg.length() > 0) {
				errorMsg += "\n";
			}
			errorMsg += mContext.getString(R.string.error_no_account);
		}
		if (node.getPassword().length() == 0) {
			if (errorMsg.length() > 0) {
				errorMsg += "\n";
			}
			errorMsg += mContext.getString(R.string.error_no_password);
		}

		return errorMsg;
	}

	public void saveNode() {
		// The NodeSite is built from the form's current text and toggles. Its camera-or-DVR type
		// is set later by goSaveNode, after the device has been probed.
		NodeSite newSiteInfo = new NodeSite(mEditName.getText().toString(),
				mEditIP.getText().toString(), mEditPort.getText().toString(),
				mEditAccount.getText().toString(), mEditPassword.getText()
						.toString(), mPushCheckBox.isChecked(),
				mStreamSelector.isChecked());

		String errorMsg = checkInput(newSiteInfo);
		if (errorMsg.length() > 0) {
			// Need to verify the data is correct
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			String error = mContext.getString(R.string.title_error);
			builder.setTitle(error);
			builder.setMessage(errorMsg);

			String ok = mContext.getString(R.string.dialog_ok);
			builder.setNegativeButton(ok, nullListener);
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			// While a chain's progress dialog is still set, a repeated press starts no second
			// check.
			if (mProgressDialog == null) {
				new CheckNodeStatusAsync().execute(newSiteInfo);
			}
		}
	}

	public void discardNode() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Writes the node into the pool in the background. On success it chains to ConnectNodeAsync;
	 * on failure it finishes with RESULT_CANCELED.
	 */
	private class SaveNodeAsync extends AsyncTask<NodeSite, Void, Boolean> {

		private NodeSite newSiteInfo;

		@Override
		protected void onPreExecute() {
			// After a warning dialog, the check's progress dialog has already been dismissed and
			// cleared, so a new one is shown. On the direct online path, the existing one is kept.
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(mContext, "", "Connecting...", true, false);
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(NodeSite... node) {
			newSiteInfo = node[0];

			Boolean modifyResult = false;
			if (saveAsNew) {
				mNodeSerialNumber = -1;
			}
			// An edited node saved as the other type leaves its own list and is added to the
			// other one, as its index belongs to its own list.
			if (mNodeSerialNumber != -1 && newSiteInfo.isIpcam() != mIPCamApplication.inIPCamMode()) {
				if (newSiteInfo.isIpcam()) {
					mIPCamPool.removeDvr(mNodeSerialNumber);
				} else {
					mIPCamPool.removeIPCam(mNodeSerialNumber);
				}
				mNodeSerialNumber = -1;
			}

			// Runs after the resets above, so a "save as new" on an existing node is stored as
			// an extra node and the original is left unchanged.
			if (mNodeSerialNumber == -1) {
				// Add a new Node
				if (newSiteInfo.isIpcam()) {
					// IPCam
					mNodeSerialNumber = mIPCamPool.getIpcamSize();
					// The index was taken as the list size before adding; for example, with 3
					// IPCams stored the new one gets index 3, which ConnectNodeAsync then reads
					// back.
					modifyResult = mIPCamPool.addIPCam(newSiteInfo);

				} else {
					// DVR
					mNodeSerialNumber = mIPCamPool.getDvrSize();
					modifyResult = mIPCamPool.addDvr(newSiteInfo);
				}
			} else {
				// Modify a node
				if (newSiteInfo.isIpcam()) {
					modifyResult = mIPCamPool.updateIPCam(mNodeSerialNumber,
							newSiteInfo);
				} else {
					modifyResult = mIPCamPool.updateDvr(mNodeSerialNumber,
							newSiteInfo);
				}
			}
			return modifyResult;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the progress dialog is left showing, because ConnectNodeAsync dismisses
			// it when it finishes.
			if (result) {
				// Save success, connect and leave
				new ConnectNodeAsync().execute(newSiteInfo);
			} else {
				Log.e(TAG, "Modified Error");

				setResult(RESULT_CANCELED);
				mProgressDialog.dismiss();
				mProgressDialog = null;
				finish();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Connects the node that was just saved, reading its controller back from the pool at
	 * mNodeSerialNumber, so it depends on SaveNodeAsync having set that index first. It shows no
	 * dialog of its own and relies on the progress dialog still being up.
	 */
	private class ConnectNodeAsync extends AsyncTask<NodeSite, Void, String> {

		private NodeSite nodeSite;

		@Override
		protected String doInBackground(NodeSite... node) {
			// Save success, connect
			nodeSite = node[0];
			String errorMsg = null;
			if (nodeSite.isIpcam()) {
				IPCamController ipcam = mIPCamPool
						.getIPCam(mNodeSerialNumber);
				ipcam.connect();
				// setPush returns a message string that may be null; onPostExecute acts only on
				// the exact value "device full".
				errorMsg = ipcam.setPush();
				Drawable onlineImage = mContext.getResources().getDrawable(
						R.drawable.list_ipcam_online);
				
				ipcam.setSnapshot(onlineImage);

				// Ask the service to load the IPCam parameters
				Intent intentLoadIPCamParameter = new Intent(mContext,
						IPCamService.class);
				// Only for IPCams, the service is asked to load the camera's parameters, with the
				// stored site's id naming the camera.
				intentLoadIPCamParameter.putExtra("Command", IPCamService.CMD_IPCAM_PARAMETER);
				intentLoadIPCamParameter.putExtra("IPCamId", mIPCamPool
						.getIPCam(mNodeSerialNumber)
						.getSite().getId());
				startService(intentLoadIPCamParameter);
			} else {
				DvrController dvr = mIPCamPool.getDvr(mNodeSerialNumber);
				dvr.connect();
				errorMsg = dvr.setPush();
			}
			return errorMsg;
		}

		@Override
		protected void onPostExecute(String result) {
			// On "device full", the controller's current site is written back to the pool, and the
			// activity finishes with RESULT_OK only after the user confirms. Any other result,
			// including null, finishes at once.
			if (result != null && result.equals("device full")) {
				// Save success and prompt device full message, while connect
				if (nodeSite.isIpcam()) {
					IPCamController ipcam = mIPCamPool
							.getIPCam(mNodeSerialNumber);
					mIPCamPool.updateIPCam(mNodeSerialNumber, ipcam.getSite());
				} else {
					DvrController dvr = mIPCamPool.getDvr(mNodeSerialNumber);
					mIPCamPool.updateDvr(mNodeSerialNumber, dvr.getSite());
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.err_full_device);
				String ok = mContext.getString(R.string.dialog_ok);
				builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ListNodeEditView.this.setResult(RESULT_OK);
						mProgressDialog.dismiss();
						mProgressDialog = null;
						finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}else{
				// Save success and leave
				ListNodeEditView.this.setResult(RESULT_OK);
				mProgressDialog.dismiss();
				mProgressDialog = null;
				finish();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Probes the form's settings with a temporary controller before anything is stored. From the
	 * resulting state it decides whether to warn, show a test result or save.
	 */
	private class CheckNodeStatusAsync extends
			AsyncTask<NodeSite, Void, NodeState> {
		private String errorMessage;
		private NodeSite mNode;

		@Override
		protected void onPreExecute() {
			
			String connecting = mContext.getString(R.string.ipcam_status_loading);	
			mProgressDialog = ProgressDialog.show(mContext, "", connecting, true, false);
			super.onPreExecute();
		}

		@Override
		protected NodeState doInBackground(NodeSite... node) {
			mNode = node[0];

			// This controller is built only from the form data and is not in the pool; connect
			// fills its state with the online status and the reported device type.
			NodeController controller = new NodeController(mNode);

			// Get model, online state, successful state
			errorMessage = controller.connect();
			return controller.getState();
		}

		@Override
		protected void onPostExecute(NodeState state) {
			// If the device is online but its type disagrees with the current mode, the user is
			// offered saving it as the other type. For example, in IPCam mode a device reporting
			// as a DVR gets the save-DVR button, which calls goSaveNode(true).
			if (state.isOnline()){
				if(!state.isIPCam && mIPCamApplication.inIPCamMode()){
					String errorMsg = mContext.getString(R.string.warning_not_ipcam);
					String operationSaveDvr = mContext.getString(R.string.dialog_save_dvr);
					String operationSaveIPCam = mContext.getString(R.string.dialog_save_ipcam);

					tripleOptionAlert(errorMsg,operationSaveIPCam,operationSaveDvr);

					mProgressDialog.dismiss();
					mProgressDialog = null;
				}else if(state.isIPCam && !mIPCamApplication.inIPCamMode()){
					String errorMsg = mContext.getString(R.string.warning_not_dvr);
					String operationSaveDvr = mContext.getString(R.string.dialog_save_dvr);
					String operationSaveIPCam = mContext.getString(R.string.dialog_save_ipcam);

					tripleOptionAlert(errorMsg,operationSaveDvr,operationSaveIPCam);

					mProgressDialog.dismiss();
					mProgressDialog = null;
				}else{
					
					// In test mode an IPCam gets the TestConnectDialog on a new controller, while
					// a DVR gets only a success message; neither path stores anything.
					if(testConnect){
						mProgressDialog.dismiss();
						mProgressDialog = null;
						if(state.isIPCam){
							IPCamController ipcam = new IPCamController(mNode);
							TestConnectDialog testDialog = new TestConnectDialog(mContext,ipcam);
							testDialog.show();
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle(R.string.msg_successful);
							String ok = mContext.getString(R.string.dialog_ok);
							builder.setNegativeButton(ok, nullListener);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}else{
						goSaveNode(false);
					}
				}
			}else if(state.isOffline()){
				String errorMsg = mContext.getString(R.string.warning_node_offline);
				dualOptionAlert(errorMsg);
				
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}else if(state.isBadAccount()){
				String errorMsg = mContext.getString(R.string.warning_bad_account);
				dualOptionAlert(errorMsg);
				
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}else{
				Log.e(TAG,"Unknow State");

				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			super.onPostExecute(state);
		}

		/**
		 * The continue button saves with the mode's own type; in test mode it is left out, so only
		 * cancel remains.
		 */
		private void dualOptionAlert(String errorMsg){
			// Need to verify the data is correct
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			String warning = mContext.getString(R.string.title_warning);
			builder.setTitle(warning);
			builder.setMessage(errorMsg);

			if(!testConnect){
				String operationContinue = mContext.getString(R.string.dialog_continue);
				builder.setPositiveButton(operationContinue, saveNodeListener);
			}

			String operationCancel = mContext.getString(R.string.dialog_cancel);
			builder.setNegativeButton(operationCancel, nullListener);

			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * The neutral button, labelled caption2, saves the node with its type flipped against the
		 * mode; in test mode it is left out.
		 */
		private void tripleOptionAlert(String errorMsg, String caption1,String caption2){
			// Need to verify the data is correct
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			String warning = mContext.getString(R.string.title_warning);
			builder.setTitle(warning);
			builder.setMessage(errorMsg);

			if(!testConnect){
				builder.setNeutralButton(caption2, saveNodeInverseListener);
			}

			String operationCancel = mContext.getString(R.string.dialog_cancel);
			builder.setNegativeButton(operationCancel, nullListener);

			AlertDialog dialog = builder.create();
			dialog.show();
		}

		// Save button
		private DialogInterface.OnClickListener saveNodeListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				goSaveNode(false);
			}
		};
		
		// Save As button with inverse state
		private DialogInterface.OnClickListener saveNodeInverseListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goSaveNode(true);
			}
		};
		
		/**
		 * The mode's own type is set with 1 in IPCam mode and 0 in DVR mode, and inverse flips it.
		 * The type must be set before SaveNodeAsync runs, because saving and connecting branch on
		 * isIpcam().
		 */
		private void goSaveNode(boolean inverse){
			if(inverse){
				// Save As Button
				if(mIPCamApplication.inIPCamMode()){
					mNode.setIpcam(0);
				}else{
					mNode.setIpcam(1);
				}
			}else{
				// Regular Save Button
				if(mIPCamApplication.inIPCamMode()){
					mNode.setIpcam(1);
				}else{
					mNode.setIpcam(0);
				}
			}
			// mNode is the same NodeSite the check probed, now with its type set, so the saved
			// data matches what was tested.
			new SaveNodeAsync().execute(mNode);
		}
	}

	// Cancel Button
	private DialogInterface.OnClickListener nullListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Do nothing, just close the dialog
		}
	};
	
	
	
	/**
	 * Runs the same validation and probe as saving, but with testConnect set, so
	 * CheckNodeStatusAsync only reports the result and never stores.
	 */
	private View.OnClickListener testConnectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			testConnect = true;
			saveNode();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without calling setResult here, so the caller sees the default cancelled
		// result unless an earlier step set one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);

	}
}
