/*
 * Fragment with three pan-tilt-zoom image buttons (zoom in, zoom out, home) that passes each click
 * to the hosting activity as an integer message code. onAttach takes the activity as a
 * SingleTabButtonFragment.ButtonListener, and onResume finds the buttons and gives them one shared
 * click handler that maps the clicked view's id to a code.
 */
package com.obnonor.iProSecu2.SingleIPCamView;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.obnonor.iProSecu2.R;
import com.obnonor.iProSecu2.SingleIPCamView.SingleTabButtonFragment.ButtonListener;

public class SinglePTZButtonFragment extends Fragment {

	private ButtonListener mButtonListener;
	private ImageButton mButtonPtzZoomIn;
	private ImageButton mButtonPtzZoomOut;
	private ImageButton mButtonPtzHome;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// ButtonListener, so any activity that hosts this fragment must implement it.
		mButtonListener = (ButtonListener)activity;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.single_ptz_button_fragment, container, false);
	}
	
	public void onResume(){
		super.onResume();
        // Buttons are looked up through the activity's view hierarchy, not this fragment's own
        // view, so these ids must be unique across the whole activity layout; the lookups and
        // listener wiring run again on every resume.
        mButtonPtzZoomIn	= (ImageButton)getActivity().findViewById(R.id.single_ptz_zoom_in);
        mButtonPtzZoomOut	= (ImageButton)getActivity().findViewById(R.id.single_ptz_zoom_out);
        mButtonPtzHome	    = (ImageButton)getActivity().findViewById(R.id.single_ptz_home);
        
        MyButtonClickListener clickListener = new MyButtonClickListener();
        
        mButtonPtzZoomIn.setOnClickListener(clickListener);
        mButtonPtzZoomOut.setOnClickListener(clickListener);
        mButtonPtzHome.setOnClickListener(clickListener);
	}

	
	class MyButtonClickListener implements View.OnClickListener {
		
		public void onClick(View v) {
			
			// Clicks on views with any other id are ignored.
			switch (v.getId()) {
				case R.id.single_ptz_zoom_out:
					mButtonListener.buttonClickListener(ButtonListener.MSG_PTZ_ZOOM_OUT);
					break;
				case R.id.single_ptz_home:
					mButtonListener.buttonClickListener(ButtonListener.MSG_PTZ_HOME);
					break;
				case R.id.single_ptz_zoom_in:
					mButtonListener.buttonClickListener(ButtonListener.MSG_PTZ_ZOOM_IN);
					break;
				default:
					break;
			}
		}
	}
	
}
