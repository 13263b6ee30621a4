/*
 * Drives the live thumbnails of one page of the camera grid from the main thread's message queue.
 * The page fragment sends INITIATE_INFORMATION to fill the labels and bind each NodeThumbView to
 * its IPCam or DVR channel, then INITIATE_THREAD to start a background thread that keeps calling
 * update() on those views. DESTROY_THREAD stops that thread and REFRESH_THREAD replaces it. The
 * view arrays and the node list belong to the fragment that built them and are shared with it. The
 * number of slots comes from the application's IPCam or DVR split mode.
 */
package com.obnonor.iProSecu2.QuadIPCamView;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnonor.iProSecu2.IPCamHandler;
import com.obnonor.iProSecu2.LiveView.NodeThumbView;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.LiveNodeEntry;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.lib.thread.StopableThread;

import java.util.ArrayList;

public class QuadIPCamHandler extends IPCamHandler {

	// message flags
	public static final int INITIATE_THREAD = 0x301;
	public static final int REFRESH_THREAD = 0x302;
	public static final int DESTROY_THREAD = 0x303;
	public static final int INITIATE_INFORMATION = 0x304;

	// gesture constants
	public static final int PREVIOUS_PAGE = 0x401;
	public static final int NEXT_PAGE = 0x402;

	private static final String TAG = "QuadIPCamHandler";

	/**
	 * Number of slots on the page. It starts at 4 and is reset by showInformation, so an update
	 * thread created afterwards is sized from the last value shown.
	 */
	private int mSplitMode = 4;
	private LinearLayout[] mQuadView;
	private NodeThumbView[] mIPCamView;
	private TextView[] mIPCamText;
	private TextView[] mIPCamIPText;
	private ArrayList<LiveNodeEntry> mNodeEntries;
	private QuadNodeUpdateThread mThread;

	public QuadIPCamHandler(Context attachedContext,
			LinearLayout[] quadView, NodeThumbView[] image,
			TextView[] text, TextView[] ipText,
			ArrayList<LiveNodeEntry> nodeList) {

		super(attachedContext);
		// save the views pointers.
		mQuadView = quadView;
		mIPCamView = image;
		mIPCamText = text;
		mIPCamIPText = ipText;
		mNodeEntries = nodeList;
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case INITIATE_THREAD:
			startViewUpdateThreads();
			break;

		case REFRESH_THREAD:
			refreshViewUpdateThreads();
			break;

		case DESTROY_THREAD:
			stopViewUpdateThreads();
			break;
		case INITIATE_INFORMATION:
			showInformation();
			break;
		}
		// Every message is passed on to IPCamHandler after the local cases, including
		// PREVIOUS_PAGE and NEXT_PAGE sent by the gesture detector, which this switch does not
		// handle.
		super.handleMessage(msg);
	}

	private void showInformation() {
		if (mIPCamApplication.inIPCamMode())
			mSplitMode = mIPCamApplication.getIpcamSplitMode();
		else
			mSplitMode = mIPCamApplication.getDvrSplitMode();

		for (int view = 0; view < mSplitMode; view++) {
			showInformation(view);
		}
	}

	/**
	 * Fills one slot. A slot past the end of the node list is reset and made INVISIBLE, so it
	 * keeps its space in the grid; with split 4 and three entries, slot 3 is hidden.
	 */
	private void showInformation(int viewIndex) {
		if (viewIndex < mNodeEntries.size()) {
			mQuadView[viewIndex].setVisibility(View.VISIBLE);
			// Only the four-slot grid keeps the name and address labels.
			if (mSplitMode != 4) {
				mIPCamText[viewIndex].setVisibility(View.GONE);
				mIPCamIPText[viewIndex].setVisibility(View.GONE);
			}
			NodeController nodeController = mNodeEntries.get(viewIndex)
					.getNode();
			int channel = mNodeEntries.get(viewIndex).getChannel();
			// A negative channel marks a standalone IPCam. Zero or above selects that channel of a
			// DVR, and the controller is cast to match.
			if (channel < 0) {
				// It is an IPCam, it does not have channel information.
				mIPCamText[viewIndex].setText(nodeController.getSite().getName());
				mIPCamIPText[viewIndex].setText(nodeController.getSite()
						.getIp()
						+ ":"
						+ nodeController.getSite().getPort());
				mIPCamView[viewIndex].setIpcam((IPCamController) nodeController);
				mIPCamView[viewIndex].start();
			} else {
				// It is a DVR, show channel information.
				String name = nodeController.getSite().getChannelName(channel);
				mIPCamText[viewIndex].setText(String.valueOf(nodeController
						.getSite().getName())
						+ " - " + name);
				mIPCamIPText[viewIndex].setText(nodeController.getSite()
						.getIp()
						+ ":"
						+ nodeController.getSite().getPort());
				mIPCamView[viewIndex].setDvr((DvrController) nodeController,
						channel);
				mIPCamView[viewIndex].start();
			}
		} else {
			mIPCamView[viewIndex].reset();
			mQuadView[viewIndex].setVisibility(View.INVISIBLE);
		}
	}

	private class QuadNodeUpdateThread extends StopableThread {
		// sized by the split mode at the time the thread is created
		private boolean[] valid = new boolean[mSplitMode];

		@Override
		public void run() {
			Integer i;
			boolean threadContinue = false;
			// setup valid values.
			for (i = 0; i < mSplitMode; i++) {
				if (i < mNodeEntries.size())
					valid[i] = true;
				else
					valid[i] = false;
			}

			// Each pass calls update() on every slot that is still valid. A slot whose update
			// returns false, or whose view is null, drops out for good. The loop ends when no slot
			// is valid or when the inherited threadRunning flag turns false.
			while (threadRunning) {
				// update frames
				threadContinue = false;
				for (i = 0; i < mSplitMode && threadRunning; i++) {
					if (valid[i]) {
						if (mIPCamView[i] != null) {
							valid[i] = mIPCamView[i].update();
						}
						else
							valid[i] = false;
					}
					if (valid[i])
						threadContinue = true;
				}

				// if all streams are invalid, end the loop
				if (!threadContinue)
					break;
			}
			super.run();
		}
	}

	private void startViewUpdateThreads() {
		mThread = new QuadNodeUpdateThread();
		mThread.start();
	}

	private void stopViewUpdateThreads() {
		if (mThread != null) {
			mThread.stopThread();
			mThread = null;
		}
	}

	private void refreshViewUpdateThreads() {
		// Stopping first leaves mThread pointing at a single running thread before the replacement
		// starts.
		stopViewUpdateThreads();
		startViewUpdateThreads();
	}
}
