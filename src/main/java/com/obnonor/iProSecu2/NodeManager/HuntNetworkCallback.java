/*
 * Receives a string resource id describing the outcome of a background request.
 */
package com.obnonor.iProSecu2.NodeManager;

public interface HuntNetworkCallback {
	public void onGetResponse(int stringResId);
}
