/*
 * Adds nothing to ListIPCamAdapter. DVR rows get the state icon because the parent shows a
 * snapshot only for IPCamController nodes.
 */
package com.obnonor.iProSecu2.ListDvrView;

import android.content.Context;

import com.obnonor.iProSecu2.ListIPCamView.ListIPCamAdapter;
import com.obnonor.iProSecu2.NodeManager.DvrController;

import java.util.ArrayList;

/**
 * The DVR rows: the same row as a camera's, with the state icon in place of a snapshot.
 */
public class ListDvrAdapter extends ListIPCamAdapter {

	public ListDvrAdapter(Context context, ArrayList<DvrController> dvrList, boolean editState) {
		super(context, dvrList, editState);
	}
}
