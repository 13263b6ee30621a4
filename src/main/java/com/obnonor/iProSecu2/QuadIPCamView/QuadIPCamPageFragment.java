/*
 * Shows one page of the camera grid. The arguments carry parallel lists of node IDs and channels,
 * which onCreate turns into LiveNodeEntry objects through the application's IPCam pool.
 * onCreateView inflates a 4-, 9- or 16-slot layout according to the current split mode, binds each
 * slot's box, thumbnail and labels, and builds a QuadIPCamHandler over those arrays. onResume
 * registers the handler and asks it to fill the slots; onPause stops the update thread and
 * deregisters the handler. A tap on a slot is reported to the optional callback with the slot's
 * index on this page.
 */
package com.obnonor.iProSecu2.QuadIPCamView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.LiveView.NodeThumbView;
import com.obnonor.iProSecu2.NodeManager.LiveNodeEntry;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.iProSecu2.R;

import java.util.ArrayList;

/**
 * This PageFragment is a fragment for each page of the whole Quad View scheme. Each PageFragment
 * will show as many IPCams as the current split mode allows on the page.
 *
 */
public class QuadIPCamPageFragment extends Fragment implements View.OnClickListener {
    // Define the resource IDs for each IPCam-view.
    private static final int[] Quad_View_Ids = { R.id.quad_view_box1,
            R.id.quad_view_box2, R.id.quad_view_box3, R.id.quad_view_box4,
            R.id.quad_view_box5, R.id.quad_view_box6, R.id.quad_view_box7,
            R.id.quad_view_box8, R.id.quad_view_box9, R.id.quad_view_box10,
            R.id.quad_view_box11, R.id.quad_view_box12, R.id.quad_view_box13,
            R.id.quad_view_box14, R.id.quad_view_box15, R.id.quad_view_box16 };
    /**
     * The four ID tables are indexed by slot, so slot i uses the i-th box, thumbnail, name label
     * and address label. Each table holds 16 entries, which limits IPCAM_PER_PAGE to 16.
     */
    private static final int[] IPCam_View_Ids = { R.id.ipcam_quad_view1,
            R.id.ipcam_quad_view2, R.id.ipcam_quad_view3, R.id.ipcam_quad_view4,
            R.id.ipcam_quad_view5, R.id.ipcam_quad_view6, R.id.ipcam_quad_view7,
            R.id.ipcam_quad_view8, R.id.ipcam_quad_view9, R.id.ipcam_quad_view10,
            R.id.ipcam_quad_view11, R.id.ipcam_quad_view12, R.id.ipcam_quad_view13,
            R.id.ipcam_quad_view14, R.id.ipcam_quad_view15, R.id.ipcam_quad_view16 };
    private static final int[] IPCam_Text_Ids = { R.id.ipcam_quad_label1,
            R.id.ipcam_quad_label2, R.id.ipcam_quad_label3, R.id.ipcam_quad_label4,
            R.id.ipcam_quad_label5, R.id.ipcam_quad_label6, R.id.ipcam_quad_label7,
            R.id.ipcam_quad_label8, R.id.ipcam_quad_label9, R.id.ipcam_quad_label10,
            R.id.ipcam_quad_label11, R.id.ipcam_quad_label12, R.id.ipcam_quad_label13,
            R.id.ipcam_quad_label14, R.id.ipcam_quad_label15, R.id.ipcam_quad_label16  };
    private static final int[] IPCam_IP_Ids = { R.id.ipcam_quad_ip1,
            R.id.ipcam_quad_ip2, R.id.ipcam_quad_ip3, R.id.ipcam_quad_ip4,
            R.id.ipcam_quad_ip5, R.id.ipcam_quad_ip6, R.id.ipcam_quad_ip7,
            R.id.ipcam_quad_ip8 , R.id.ipcam_quad_ip9, R.id.ipcam_quad_ip10,
            R.id.ipcam_quad_ip11, R.id.ipcam_quad_ip12, R.id.ipcam_quad_ip13,
            R.id.ipcam_quad_ip14, R.id.ipcam_quad_ip15, R.id.ipcam_quad_ip16};


    public static final String ARG_PAGE = "page_num";
    public static final String ARG_ID_ARRAY = "node_id_array";
    public static final String ARG_CHANNEL_ARRAY = "node_channel_array";
    private boolean isLandscape = false;
    private TextView[] mIPCamText;
    private TextView[] mIPCamIP;

    private ArrayList<LiveNodeEntry> mNodeEntries;
    private ArrayList<Integer> mIdList, mChannelList;
    private LinearLayout[] mQuadView;
    private NodeThumbView[] mIPCamView;
    
    /**
     * Flipped by every startVideo call and by every stopVideo call that finds a handler; see
     * startVideo.
     */
    private boolean readyForStartVideo = false;
    private QuadIPCamHandler mQuadIPCamHandler = null;
    /**
     * Static, so the value set by the most recent onCreateView is shared by every page instance,
     * including the loops in setLandscape and setPortrait.
     */
    protected static int IPCAM_PER_PAGE;

    QuadPageFragmentCallback mCallback;

    /**
     * The two lists are parallel: entry i of channelList belongs to ID i. Both are stored in the
     * arguments so the fragment can be rebuilt from them.
     */
    public static QuadIPCamPageFragment create(ArrayList<Integer> idList, ArrayList<Integer> channelList) {
        QuadIPCamPageFragment quadPageFragment = new QuadIPCamPageFragment();

        Bundle arg = new Bundle();
        arg.putIntegerArrayList(ARG_ID_ARRAY, idList);
        arg.putIntegerArrayList(ARG_CHANNEL_ARRAY, channelList);
        quadPageFragment.setArguments(arg);

        return quadPageFragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO","onCreate..");

		mIdList = this.getArguments().getIntegerArrayList(ARG_ID_ARRAY);
        mChannelList =  this.getArguments().getIntegerArrayList(ARG_CHANNEL_ARRAY);
        
        // Prepare the node entry lists.
        mNodeEntries = new ArrayList<LiveNodeEntry>();
        for (int index = 0; index < mIdList.size(); index++) {
            NodeController nodeController;
            // A negative channel means the ID names a standalone IPCam; otherwise the ID is looked
            // up as a DVR.
            if (mChannelList.get(index) < 0)
                nodeController = IPCamApplication.getInstance().getIPCamPool()
                        .getIPCamById(mIdList.get(index));
            else
                nodeController = IPCamApplication.getInstance().getIPCamPool()
                        .getDvrById(mIdList.get(index));
            mNodeEntries.add(new LiveNodeEntry(nodeController,
                    mChannelList.get(index)));
        }

		
	}

	public void onResume()
	{
		super.onResume();


        // The handler is created in onCreateView, which runs before onResume.
        mQuadIPCamHandler.register();
		mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.INITIATE_INFORMATION);
		startVideo();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		ViewGroup rootView = null;
		// The split mode is read again each time the view is created, so a changed setting takes
		// effect when the page is rebuilt.
		if(IPCamApplication.getInstance().inIPCamMode()==true)
			IPCAM_PER_PAGE = IPCamApplication.getInstance().getIpcamSplitMode();
		else
			IPCAM_PER_PAGE = IPCamApplication.getInstance().getDvrSplitMode();
		mQuadView = new LinearLayout[IPCAM_PER_PAGE];
		mIPCamView = new NodeThumbView[IPCAM_PER_PAGE];
		mIPCamText = new TextView[IPCAM_PER_PAGE];
		mIPCamIP = new TextView[IPCAM_PER_PAGE];
		switch(IPCAM_PER_PAGE){
			case 4:
				rootView = (ViewGroup) inflater.inflate(R.layout.quad_page_fragment, container, false);
				break;
			case 9:
				rootView = (ViewGroup) inflater.inflate(R.layout.quad_page_fragment_9, container, false);
				break;
			case 16:
				rootView = (ViewGroup) inflater.inflate(R.layout.quad_page_fragment_16, container, false);
				break;
			// Any other split mode uses the four-slot layout.
			default:
				rootView = (ViewGroup) inflater.inflate(R.layout.quad_page_fragment, container, false);
				break;

		}

		// bind the IPCam views of this page.
		 for (int i = 0 ; i < IPCAM_PER_PAGE ; i++) {
		 	mQuadView[i] = (LinearLayout) rootView.findViewById(Quad_View_Ids[i]);
		 	mIPCamView[i] = (NodeThumbView) rootView.findViewById(IPCam_View_Ids[i]);
		 	mIPCamText[i] = (TextView) rootView.findViewById(IPCam_Text_Ids[i]);
            mIPCamIP[i] = (TextView) rootView.findViewById(IPCam_IP_Ids[i]);
            // The tag holds the slot index that onClick reports. It is the position on this page,
            // not in the whole node list.
            mQuadView[i].setTag(i);
            mQuadView[i].setOnClickListener(this);
		 }
        // Applies an orientation that setScreen stored before the view existed.
        if (isLandscape)
            setLandscape();
        else
            setPortrait();
        // Built after the arrays are filled, because the handler keeps these same arrays and
        // mNodeEntries.
        mQuadIPCamHandler = new QuadIPCamHandler(getActivity(), mQuadView, mIPCamView, mIPCamText, mIPCamIP, mNodeEntries);
		return rootView;
	}

    public interface QuadPageFragmentCallback {
        void onViewSelected(int position);
    }

    public void setOnClickCallback(QuadPageFragmentCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        if (mCallback != null) {
            mCallback.onViewSelected(position);
        }
    }

    /**
     * May be called before onCreateView. The flag is stored, and the null check skips the view
     * changes until the arrays exist.
     */
    public void setScreen(boolean landscape) {
        isLandscape = landscape;
        if (mIPCamText != null) {
            if (this.isLandscape)
                setLandscape();
            else
                setPortrait();
        }
    }

    public void setLandscape() {
        for (int i = 0; i < IPCAM_PER_PAGE; i++) {
            mIPCamText[i].setVisibility(View.GONE);
            mIPCamIP[i].setVisibility(View.GONE);
        }
    }

    public void setPortrait() {
        for (int i = 0; i < IPCAM_PER_PAGE; i++) {
            // Labels come back only in the four-slot grid, which matches the handler hiding them
            // for other split modes.
            if(IPCAM_PER_PAGE == 4){
                mIPCamText[i].setVisibility(View.VISIBLE);
                mIPCamIP[i].setVisibility(View.VISIBLE);
            }
            mQuadView[i].setOnClickListener(this);
        }
    }

	/**
	 * Sends INITIATE_THREAD only if the flag is already set, then flips it. Starting from false,
	 * onResume only arms the flag, and the next startVideo call starts the thread. stopVideo flips
	 * the flag back after sending DESTROY_THREAD.
	 */
	public void startVideo(){
		if(readyForStartVideo ==true){
			mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.INITIATE_THREAD);
		}
		readyForStartVideo = !readyForStartVideo;
	}
	public void stopVideo(){
		// The flag flips only when a stop message is actually sent, that is, once onCreateView has
		// built the handler.
		if(mQuadIPCamHandler!=null){
			mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.DESTROY_THREAD);
			readyForStartVideo = !readyForStartVideo;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		stopVideo();
		mQuadIPCamHandler.deregister();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("INFO","MyFragment Destroy...");
	}
}
