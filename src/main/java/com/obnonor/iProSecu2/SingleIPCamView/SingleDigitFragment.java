/*
 * Supplies this fragment's view by inflating the single_digit_fragment layout, and holds no state
 * of its own.
 */
package com.obnonor.iProSecu2.SingleIPCamView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnonor.iProSecu2.R;

/**
 * The bar shown in PTZ mode for a camera without PTZ: the picture can only be zoomed digitally.
 */
public class SingleDigitFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's host adds the returned view to container
		// itself; container only supplies the layout parameters here.
		return inflater.inflate(R.layout.single_digit_fragment, container, false);
	}
}
