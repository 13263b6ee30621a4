/*
 * Shows five DVR control buttons and passes each press to the hosting activity as a message code.
 * The activity must implement SingleTabButtonFragment.ButtonListener, which onAttach casts it to.
 * The layout is inflated in onCreateView, and onResume finds the buttons and binds one shared
 * listener that maps view ids to codes.
 */
package com.obnonor.iProSecu2.SingleDvrView;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obnonor.iProSecu2.R;
import com.obnonor.iProSecu2.SingleIPCamView.SingleTabButtonFragment;

public class SingleDVRButtonFragment extends Fragment {
	private LinearLayout mButtonSwitchChannel;
	private LinearLayout mButtonSwitchStream;
	private LinearLayout mButtonSwitchAudio;
	private LinearLayout mButtonEventSearch;
	private LinearLayout mButtonTimeSearch;
	private SingleTabButtonFragment.ButtonListener mButtonListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement ButtonListener.
		this.mButtonListener = (SingleTabButtonFragment.ButtonListener)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.single_dvr_button_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Looks the buttons up through the activity's view hierarchy, not the fragment's own view,
		// so these ids must be unique within the activity. The listeners are bound again on each
		// resume.
		mButtonSwitchChannel = (LinearLayout) getActivity().findViewById(R.id.btn_dvr_channel);
		mButtonSwitchStream = (LinearLayout) getActivity().findViewById(R.id.btn_dvr_stream);
		mButtonSwitchAudio = (LinearLayout) getActivity().findViewById(R.id.btn_dvr_audio);
		mButtonEventSearch = (LinearLayout) getActivity().findViewById(R.id.btn_event_search);
		mButtonTimeSearch = (LinearLayout) getActivity().findViewById(R.id.btn_time_search);
		
		MyButtonClickListener clickListener = new MyButtonClickListener();
		mButtonSwitchChannel.setOnClickListener(clickListener);
		mButtonSwitchStream.setOnClickListener(clickListener);
		mButtonSwitchAudio.setOnClickListener(clickListener);
		mButtonEventSearch.setOnClickListener(clickListener);
		mButtonTimeSearch.setOnClickListener(clickListener);

	}

	/**
	 * One instance serves all five buttons and tells them apart by view id.
	 */
	class MyButtonClickListener implements View.OnClickListener {

		// Passes the action code for the pressed button on to the hosting activity
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_event_search:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_EVENT_SEARCH);
				break;
			case R.id.btn_time_search:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_TIME_SEARCH);
				break;
			case R.id.btn_dvr_channel:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_CHANNEL);
				break;
			case R.id.btn_dvr_stream:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_STREAM);
				break;
			case R.id.btn_dvr_audio:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_AUDIO);
				break;
			// Ids without a matching case are ignored.
			default:
				break;
			}
		}
	}
}
