/*
 * Drives one camera's live view from messages posted to this handler. The stream commands start,
 * stop or restart the NodeLiveView. The information command fills the name and address labels and
 * binds the view to the selected node, either as an IP camera or as one DVR channel. The node and
 * channel come from the LiveNodeEntry given at construction.
 */
package com.obnonor.iProSecu2.SingleIPCamView;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.obnonor.iProSecu2.IPCamHandler;
import com.obnonor.iProSecu2.LiveView.NodeLiveView;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.LiveNodeEntry;
import com.obnonor.iProSecu2.NodeManager.NodeController;

public class SingleIPCamHandler extends IPCamHandler {

	private static final String TAG = "SingleIPCamHandler";

	/**
	 * Fixed at construction; mChannel is read only on the DVR path.
	 */
	private NodeController mNodeSelected;
	private int mChannel;
	
	private NodeLiveView mIPCamView;

	/** Commands **/
	public static final int INITIATE_THREAD = 0x00008041;
	public static final int DESTROY_THREAD = 0x00008042;
	public static final int REFRESH_THREAD = 0x00008043;
	public static final int INITIATE_INFORMATION = 0x00008044;

	/** Views **/
	private TextView mIPCamText;
	private TextView mIPCamIP;

	public SingleIPCamHandler(Context context, NodeLiveView mIPCamView,
			TextView ipCamText, TextView ipCamIP, LiveNodeEntry liveNode) {
		super(context);
		this.mIPCamView = mIPCamView;
		this.mIPCamText = ipCamText;
		this.mIPCamIP = ipCamIP;

		this.mNodeSelected = liveNode.getNode();
		this.mChannel = liveNode.getChannel();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case INITIATE_THREAD:
			startIPCamDisplay();
			break;
		case DESTROY_THREAD:
			stopIPCamDisplay();
			break;
		case REFRESH_THREAD:
			// A refresh stops the view and then starts it again.
			stopIPCamDisplay();
			startIPCamDisplay();
			break;
		case INITIATE_INFORMATION:
			// The application mode picks the cast: the node becomes an IPCamController in IP
			// camera mode and a DvrController otherwise, so a node of the other type throws
			// ClassCastException.
			if (mIPCamApplication.inIPCamMode()) {
				showIPCamInformation();
			} else {
				showDvrInformation();
			}
			break;
		default:
			break;
		}
		// Every message, handled here or not, is also passed on to the base handler.
		super.handleMessage(msg);
	}

	private void showIPCamInformation() {
		mIPCamText.setText(mNodeSelected.getSite().getName());
		mIPCamIP.setText(mNodeSelected.getSite().getIp() + ":"
				+ mNodeSelected.getSite().getPort());
		mIPCamView.setIpcam((IPCamController) mNodeSelected);
		Log.d("Stream", mNodeSelected.getSite().getIp()+"SingleLiveView "+mNodeSelected.getSite().getHighQuality());
	}

	private void showDvrInformation() {
		// DVR labels add the channel name after the site name, separated by " - ".
		mIPCamText.setText(mNodeSelected.getSite().getName() + " - "
				+ mNodeSelected.getSite().getChannelName(mChannel));
		mIPCamIP.setText(mNodeSelected.getSite().getIp() + ":"
				+ mNodeSelected.getSite().getPort());
		mIPCamView.setDvr((DvrController) mNodeSelected, mChannel, mNodeSelected.getSite().getHighQuality());
	}

	private void startIPCamDisplay() {
		mIPCamView.start();
	}

	private void stopIPCamDisplay() {
		mIPCamView.stop();
	}

}
