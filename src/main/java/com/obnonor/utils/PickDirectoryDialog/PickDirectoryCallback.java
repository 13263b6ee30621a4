/*
 * Receives the folder chosen in PickDirectoryDialog when its select button is pressed.
 */
package com.obnonor.utils.PickDirectoryDialog;

import java.io.File;

public interface PickDirectoryCallback {
	public void onSelected(File pathSelected);
}
