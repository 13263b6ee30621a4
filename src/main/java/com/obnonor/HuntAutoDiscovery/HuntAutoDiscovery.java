/*
 * Probes a list of host:port targets on a background thread and lists the devices whose node type
 * matches the requested kind. All network work happens in probe on the worker thread. Each match
 * is posted through mHandler, so mFound and the adapter change only on the UI thread. A last post
 * hides the progress view after every target has been tried. Each row also says whether a pool
 * camera or DVR already uses that ip and port. A tap clears the selected channel and DVR and
 * passes the device's name, ip and port to ListNodeEditView.
 */
package com.obnonor.HuntAutoDiscovery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.iProSecu2.ConnectionManager.NodeConnection;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.ListNodeEditView.ListNodeEditView;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.iProSecu2.NodeManager.NodeState;
import com.obnonor.iProSecu2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Lists the devices of the kind asked for (extra IPCAM_OR_DVR: true for cameras) that answer at the
 * addresses of the "DISCOVERY" preference in "SETTING", by default the discovery_targets string:
 * host:port entries separated by commas. A tap opens the editor filled with the device.
 */
public class HuntAutoDiscovery extends SherlockActivity implements AdapterView.OnItemClickListener {
	public static final String PREF_DISCOVERY = "DISCOVERY";
	private static final String NAME = "name";
	private static final String ADDRESS = "address";

	/**
	 * Rows for the SimpleAdapter. Each row maps NAME and ADDRESS for display, plus the
	 * ListNodeEditView ip and port keys that onItemClick reads. The list is changed only inside
	 * runnables posted to mHandler.
	 */
	private ArrayList<HashMap<String, String>> mFound = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter mAdapter;
	/**
	 * Created with the activity on the UI thread, so it posts to the main looper; the probe thread
	 * relies on this to reach the views and the adapter.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True when cameras are wanted, false for DVRs; probe compares it with NodeState.modelIsIPCam.
	 */
	private boolean mIPCam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hunt_auto_discovery);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// A missing extra means cameras.
		mIPCam = getIntent().getBooleanExtra("IPCAM_OR_DVR", true);
		mAdapter = new SimpleAdapter(this, mFound, android.R.layout.simple_list_item_2,
				new String[] { NAME, ADDRESS }, new int[] { android.R.id.text1, android.R.id.text2 });
		ListView list = (ListView) findViewById(R.id.discovery_list);
		list.setEmptyView(findViewById(R.id.discovery_empty));
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		// Read on the UI thread and captured as final, so the worker thread never touches the
		// preferences.
		final String targets = getSharedPreferences("SETTING", Context.MODE_PRIVATE)
				.getString(PREF_DISCOVERY, getString(R.string.discovery_targets));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Targets are probed one after another, so the total wait is the sum of their
				// timeouts. Example: "camA:80, camB" trims to "camA:80" and probes ("camA", "80").
				// "camB" splits into one part and is skipped, as is any entry with more than one
				// colon.
				for (String target : targets.split(",")) {
					String[] hostPort = target.trim().split(":");
					if (hostPort.length == 2) probe(hostPort[0], hostPort[1]);
				}
				// Posted after the loop, so it runs after every row that probe posted.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.discovery_progress).setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. Any failure to fetch node info drops the target silently.
	 */
	private void probe(String ip, String port) {
		NodeConnection connection = new NodeConnection();
		String model;
		try {
			model = connection.openXmlUrl(NodeSite.getNodeInfoApi(ip, port)).get(NodeState.SETTING_NODE_TYPE);
		} catch (Exception e) {
			return;
		}
		// A reply without the node type key gives null and is dropped, as is a device of the other
		// kind.
		if (model == null || NodeState.modelIsIPCam(model) != mIPCam) return;
		// Stays empty when the camera mode reply has no brand, so the row then shows an empty
		// first line above the address.
		String name = "";
		try {
			Hashtable<String, String> mode = connection.openXmlUrl(NodeSite.getCameraModeApi(ip, port));
			if (mode.get(NodeState.CAMERA_MODE_BRAND) != null) {
				name = mode.get(NodeState.CAMERA_MODE_BRAND) + " " + mode.get(NodeState.CAMERA_MODE_CAMERA_MODE);
			}
		} catch (Exception e) {
			// The name stays empty, and the device's own name is fetched when it is saved.
		}
		final HashMap<String, String> item = new HashMap<String, String>();
		item.put(NAME, name);
		item.put(ListNodeEditView.KEY_NODE_IP, ip);
		item.put(ListNodeEditView.KEY_NODE_PORT, port);
		boolean added = false;
		// Compares the exact ip and port strings with every pool camera and DVR, so "080" and "80"
		// count as different.
		IPCamPool pool = IPCamApplication.getInstance().getIPCamPool();
		ArrayList<NodeController> nodes = new ArrayList<NodeController>(pool.getIPCamList());
		nodes.addAll(pool.getDvrList());
		for (NodeController node : nodes) {
			added |= ip.equals(node.getSite().getIp()) && port.equals(node.getSite().getPort());
		}
		// Example: ip "camA" with port "80", already in the pool, gives "camA:80 " followed by the
		// discovery_added text.
		item.put(ADDRESS, ip + ":" + port + (added ? " " + getString(R.string.discovery_added) : ""));
		// The row is built off the UI thread but added through the handler, because the adapter
		// must see list changes only on the UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mFound.add(item);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has no header, so the position indexes mFound directly.
		HashMap<String, String> item = mFound.get(position);
		IPCamApplication.getInstance().setChannelSelected(-1);
		IPCamApplication.getInstance().setDvrSelected(-1);
		Intent intent = new Intent(this, ListNodeEditView.class);
		intent.putExtra(ListNodeEditView.KEY_NODE_NAME, item.get(NAME));
		intent.putExtra(ListNodeEditView.KEY_NODE_IP, item.get(ListNodeEditView.KEY_NODE_IP));
		intent.putExtra(ListNodeEditView.KEY_NODE_PORT, item.get(ListNodeEditView.KEY_NODE_PORT));
		startActivity(intent);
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
