/*
 * Fragment with the tab bar's four buttons (channel, stream, audio, SD card) and the
 * ButtonListener contract through which it and the PTZ fragment report clicks to their host
 * activity. create stores a favorite-mode flag in the arguments, onCreate reads it back, and
 * onResume hides the stream button when the flag is set and wires one shared handler that turns
 * view ids into MSG_ codes.
 */
package com.obnonor.iProSecu2.SingleIPCamView;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obnonor.iProSecu2.R;

public class SingleTabButtonFragment extends Fragment {

	private ButtonListener mButtonListener;
	private LinearLayout mButtonSwitchChannel;
	private LinearLayout mButtonSwitchStream;
    private LinearLayout mButtonSwitchAudio;
    private LinearLayout mButtonSdCard;
    private boolean mFavoriteMode = false;

    /**
     * The flag travels in the arguments Bundle so it is still there when the system recreates the
     * fragment; onCreate reads it back from getArguments, so instances are expected to come from
     * this method.
     */
    public static SingleTabButtonFragment create(boolean favorite) {
        SingleTabButtonFragment f = new SingleTabButtonFragment();
        Bundle args = new Bundle();
        args.putBoolean("favoriteMode", favorite);
        f.setArguments(args);

        return f;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ButtonListener, or this cast throws ClassCastException.
		mButtonListener = (ButtonListener)activity;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mFavoriteMode = getArguments().getBoolean("favoriteMode");
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.single_tab_button_fragment, container, false);
	}
	
	public void onResume(){
		super.onResume();
        // The buttons are found through the activity's views, so these ids must be unique in the
        // activity's layout; this runs on every resume.
        mButtonSwitchChannel	    = (LinearLayout)getActivity().findViewById(R.id.btn_channel);
        mButtonSwitchStream	        = (LinearLayout)getActivity().findViewById(R.id.btn_stream);
        mButtonSwitchAudio	        = (LinearLayout)getActivity().findViewById(R.id.btn_audio);
        mButtonSdCard	            = (LinearLayout)getActivity().findViewById(R.id.btn_sdcard);

        // In favorite mode the stream button is removed from the layout with GONE, which also
        // frees its space; it still gets the click listener below but cannot be tapped.
        if(mFavoriteMode) {
            mButtonSwitchStream.setVisibility(View.GONE);
        }

        MyButtonClickListener clickListener = new MyButtonClickListener();
        
        mButtonSwitchChannel.setOnClickListener(clickListener);
        mButtonSwitchStream.setOnClickListener(clickListener);
        mButtonSwitchAudio.setOnClickListener(clickListener);
        mButtonSdCard.setOnClickListener(clickListener);
	}
	
	class MyButtonClickListener implements View.OnClickListener {
		
		public void onClick(View v) {
			
			// Each recognised id sends exactly one code; any other view id does nothing.
			switch (v.getId()) {
				case R.id.btn_channel:
					mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_CHANNEL);
					break;
				case R.id.btn_audio:
					mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_AUDIO);
                    break;
                case R.id.btn_stream:
                    mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_STREAM);
                    break;
                case R.id.btn_sdcard:
                    mButtonListener.buttonClickListener(ButtonListener.MSG_SDCARD);
                    break;
				default:
					break;
			}
		}
	}

    /**
     * Contract the host activity implements to receive button presses from both button fragments;
     * the constants are the codes passed to it.
     */
    public interface ButtonListener{

        static public final int MSG_PTZ =				55;
        static public final int MSG_SNAPSHOT =			32817;
        static public final int MSG_PTZ_ZOOM_IN =		32818;
        static public final int MSG_PTZ_ZOOM_OUT =		32819;
        static public final int MSG_PTZ_HOME =			32820;
        static public final int MSG_PTZ_LIGHT =			32821;
        static public final int MSG_PTZ_ALERT =			32822;
        static public final int MSG_SWITCH_CHANNEL =	32833;
        static public final int MSG_SWITCH_AUDIO =		32834;
        static public final int MSG_SDCARD =		    32836;
        static public final int MSG_EVENT_SEARCH =	    32837;
        static public final int MSG_TIME_SEARCH =		32838;
        static public final int MSG_SWITCH_STREAM =		32839;

        /**
         * Called on the UI thread from the click handlers with one of the MSG_ codes above.
         */
        public void buttonClickListener(int buttonId);
    }
	
}
