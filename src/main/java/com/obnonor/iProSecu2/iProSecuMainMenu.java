/*
 * Shows the three menu buttons and routes each tap. The camera and DVR buttons first switch the
 * application-wide mode and then open the same list screen, so the mode is set before that screen
 * starts. The settings button opens the settings screen. On a fresh creation the menu also checks
 * its launching intent for push extras and forwards them to the push list, setting the mode the
 * same way first.
 */
package com.obnonor.iProSecu2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnonor.iProSecu2.ListIPCamView.ListIPCamView;
import com.obnonor.iProSecu2.PushVideo.PushListActivity;
import com.obnonor.iProSecu2.setting.SettingView;

/**
 * The launcher and the root of the back stack: cameras, DVRs and settings. A tapped push
 * notification opens it too, and it shows that notification's events.
 */
public class iProSecuMainMenu extends SherlockActivity implements View.OnClickListener {

	/**
	 * CLEAR_TOP closes every screen above the menu.
	 */
	public static void goBack(Context fromContext) {
		Intent intent = new Intent(fromContext, iProSecuMainMenu.class);
		// With only CLEAR_TOP and no SINGLE_TOP, an existing menu lower in the task is finished
		// and recreated with this intent. The intent carries no FROM_PUSH extra, so the recreated
		// menu opens no push list.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		fromContext.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		findViewById(R.id.main_menu_ipcam).setOnClickListener(this);
		findViewById(R.id.main_menu_dvr).setOnClickListener(this);
		findViewById(R.id.main_menu_setting).setOnClickListener(this);
		// Only on a fresh start. After a configuration change or restore, savedInstanceState is
		// non-null, so the same notification intent does not open the push list a second time.
		if (savedInstanceState == null) openPushList(getIntent());
	}

	/**
	 * Opened from a push notification (FROM_PUSH): the push events of its kind, cameras when
	 * IPCAM_OR_DVR is true.
	 */
	private void openPushList(Intent intent) {
		if (intent.getBooleanExtra("FROM_PUSH", false)) {
			// A missing IPCAM_OR_DVR defaults to true, the camera side.
			boolean ipcam = intent.getBooleanExtra("IPCAM_OR_DVR", true);
			if (ipcam) {
				IPCamApplication.getInstance().enterIPCamMode();
			} else {
				IPCamApplication.getInstance().enterDvrMode();
			}
			// The mode is entered before the push list starts, the same order onClick keeps for
			// the list screen.
			Intent pushList = new Intent(this, PushListActivity.class);
			// Both extras are passed on so the push list sees the same kind and origin.
			pushList.putExtra("IPCAM_OR_DVR", ipcam);
			pushList.putExtra("FROM_PUSH", true);
			startActivity(pushList);
		}
	}

	@Override
	public void onClick(View v) {
		IPCamApplication application = IPCamApplication.getInstance();
		switch (v.getId()) {
		case R.id.main_menu_ipcam:
			// The two device cases differ only in the mode entered before the same ListIPCamView
			// intent.
			application.enterIPCamMode();
			startActivity(new Intent(this, ListIPCamView.class));
			break;
		case R.id.main_menu_dvr:
			application.enterDvrMode();
			startActivity(new Intent(this, ListIPCamView.class));
			break;
		case R.id.main_menu_setting:
			startActivity(new Intent(this, SettingView.class));
			break;
		}
	}
}
