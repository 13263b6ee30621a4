package com.obnonor.iProSecu2.NodeManager;

/**
 * For IPCam, the channel is IPCAM_CHANNEL
 *
 */
public class LiveNodeEntry {
	
	/* Channel for IP Camera */
	public static final int IPCAM_CHANNEL = -1;
	
	/**
	 * Pairs a controller with a channel; neither changes after construction.
	 */
	private NodeController mNodeController;
	private int mChannel;
	
	public LiveNodeEntry(NodeController node, int channel) {
		mNodeController = node;
		mChannel = channel;
	}
	
	public NodeController getNode() {
		return mNodeController;
	}
	
	public int getChannel() {
		return mChannel;
	}
}
