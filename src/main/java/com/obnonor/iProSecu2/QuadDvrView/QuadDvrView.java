/*
 * Shows live video from the selected DVR's channels in a pager whose pages hold 4, 9 or 16 views,
 * and keeps the current page in step with the application's selected channel (page = channel /
 * VIEW_PER_PAGE). onCreate builds one LiveNodeEntry per channel and hands the list to the pager
 * adapter; selecting a page stops the old page's fragment and starts the new one, and onPause
 * stops the current one. A Handler-driven slide show steps through the pages at a stored interval,
 * and back or home stops it before they can close the activity. Buttons open a split-mode dialog,
 * which rebuilds the pages through refreshViewPager, or the event search and playback screens.
 */
package com.obnonor.iProSecu2.QuadDvrView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.LogBrowser.DvrPlaybackSetting;
import com.obnonor.iProSecu2.LogBrowser.LogBrowserDvrSetting;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.LiveNodeEntry;
import com.obnonor.iProSecu2.QuadIPCamView.QuadIPCamPageFragment;
import com.obnonor.iProSecu2.QuadIPCamView.QuadIPCamPageFragment.QuadPageFragmentCallback;
import com.obnonor.iProSecu2.QuadIPCamView.QuadIPCamPagerAdapter;
import com.obnonor.iProSecu2.R;
import com.obnonor.iProSecu2.SingleIPCamView.SingleIPCamView;
import com.obnonor.iProSecu2.setting.SettingView;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

public class QuadDvrView extends SherlockFragmentActivity implements OnClickListener, QuadPageFragmentCallback {
	private Context mContext;
	/** The number of views per page, taken from the DVR split mode. */
	public static int VIEW_PER_PAGE;
	private ViewPager mViewPager;
	private LinearLayout mButtonView, mButtonEventSearch, mButtonTimeSearch, mTabButton;
	private QuadIPCamPageFragment mFragment;
	private QuadIPCamPagerAdapter mPagerAdapter;
	private ArrayList<LiveNodeEntry> mNodeEntries;
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	private DvrController mDvr;
	/**
	 * Index of the shown page, always derived from the selected channel by integer division, e.g.
	 * channel 10 with 4 views per page gives page 2.
	 */
	private int mCurrentPage;
	/**
	 * Rounded up so a partly filled last page still counts, e.g. 10 channels at 9 per page give 2
	 * pages.
	 */
	private int mTotalPage;
	private SharedPreferences settings;

	public static final String FAVORITE_MODE = "in_favorite_mode";
	private boolean isFavorite = false;
	/**
	 * Set by onConfigurationChanged and read in onPageSelected so a newly selected page gets the
	 * same layout as the old one.
	 */
	private boolean isLandscape = false;
	/**
	 * True while the slide show runs; it decides the menu contents, what back and home do, and
	 * whether onResume reposts the slide runnable.
	 */
	private boolean mSlideState = false;
	private Handler slideHandler = new Handler();
	/**
	 * Slide interval in milliseconds, as Handler.postDelayed takes it.
	 */
	private long duration;

	/**
	 * The dialog checks item viewType.ordinal() and the listener maps the chosen index through
	 * values(), so the constant order must match the item order of the dvrviewtype array.
	 */
	private enum allViewType {
		QUAD, NINE, SIXTEEN
	};

	/**
	 * Static, so it outlives one activity instance; a split mode other than 4, 9 or 16 matches no
	 * case below and leaves the previous value in place.
	 */
	private static allViewType viewType = allViewType.QUAD;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		mNodeEntries = new ArrayList<LiveNodeEntry>();

		settings = getSharedPreferences("SETTING", Context.MODE_PRIVATE);
		duration = settings.getLong("INTERVAL", SettingView.duration);

		// Keeps the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Add back button on the action bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);

		isFavorite = getIntent().getBooleanExtra(FAVORITE_MODE, false);
		setContentView(R.layout.quad_dvr_view);

		final PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		pagerTabStrip.setTabIndicatorColorResource(R.color.white);

		mViewPager = (ViewPager) findViewById(R.id.quad_viewpager_fragment);
		mButtonView = (LinearLayout) findViewById(R.id.btn_view);
		mButtonEventSearch = (LinearLayout) findViewById(R.id.btn_event_search);
		mButtonTimeSearch = (LinearLayout) findViewById(R.id.btn_time_search);
		mTabButton = (LinearLayout) findViewById(R.id.quad_tab_button);

		mButtonView.setOnClickListener(this);
		mButtonEventSearch.setOnClickListener(this);
		mButtonTimeSearch.setOnClickListener(this);

		mIPCamApplication = IPCamApplication.getInstance();
		mIPCamPool = mIPCamApplication.getIPCamPool();
		int dvrSelected = mIPCamApplication.getDvrSelected();
		mDvr = mIPCamPool.getDvr(dvrSelected);

		// Sets the number of video per page that saved in application first.
		VIEW_PER_PAGE = mIPCamApplication.getDvrSplitMode();
		// Sets the viewType corresponding to the number of video per page.
		switch (VIEW_PER_PAGE) {

		case 4:
			viewType = allViewType.QUAD;
			break;

		case 9:
			viewType = allViewType.NINE;
			break;

		case 16:
			viewType = allViewType.SIXTEEN;
			break;
		}

		// Sets the initial page number to skip previous pages so that the videos on each page can be maintained properly.
		mCurrentPage = mIPCamApplication.getChannelSelected() / VIEW_PER_PAGE;

		// The float cast matters: plain integer division of 10 by 4 would give 2 and drop the last
		// partial page, while ceil(2.5) gives 3.
		mTotalPage = (int) Math.ceil((float) mDvr.getState().getVideoNumber() / VIEW_PER_PAGE);
		for (int i = 0; i < mDvr.getState().getVideoNumber(); i++)
			mNodeEntries.add(new LiveNodeEntry(mDvr, i));

		mPagerAdapter = new QuadIPCamPagerAdapter(getSupportFragmentManager(), mTotalPage, mNodeEntries);
		mViewPager.setAdapter(mPagerAdapter);
		// The page listener is registered only afterwards, so this first selection does not run
		// onPageSelected; video for it is started in onResume.
		mViewPager.setCurrentItem(mCurrentPage);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Stops the previous video before startVideo the current one and
				// maintains current page corresponding to the correct view type.
				mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
				// mCurrentPage still holds the page being left at this point, so this stops the
				// old page's fragment.
				mFragment.stopVideo();
				// The selected channel becomes the first channel of the new page, e.g. position 2
				// at 9 per page gives channel 18, and page 2 is derived back from it.
				mIPCamApplication.setChannelSelected(VIEW_PER_PAGE * position);
				mCurrentPage = mIPCamApplication.getChannelSelected() / VIEW_PER_PAGE;

				mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
				// The activity itself implements QuadPageFragmentCallback, so mContext can be cast
				// to it.
				mFragment.setOnClickCallback((QuadPageFragmentCallback) mContext);
				mFragment.startVideo();

				if (isLandscape)
					mFragment.setLandscape();
				else
					mFragment.setPortrait();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
		});

		// Applies the layout for the current orientation.
		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checks if the current DVR is reachable, otherwise finish the activity.
		int dvrSelected = IPCamApplication.getInstance().getDvrSelected();
		// The DVR is looked up again from the current selection; if it reports offline, the
		// activity closes without starting any video.
		mDvr = mIPCamPool.getDvr(dvrSelected);

		if (!mDvr.getState().isOnline()) {
			finish();
		} else {
			// The selected channel may have changed while another screen was shown, e.g. through
			// onViewSelected, so the page is derived again: channel 13 at 4 per page gives page 3.
			mCurrentPage = mIPCamApplication.getChannelSelected() / VIEW_PER_PAGE;
			mViewPager.setCurrentItem(mCurrentPage);
			mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
			mFragment.setOnClickCallback(this);
			mFragment.startVideo();
			// Rebuilds the pages from the stored split mode, which may have changed meanwhile, and
			// starts the current page's fragment.
			refreshViewPager();
			if (mSlideState) {
				// Resumes the slide show that onPause stopped; the first step comes after one full
				// interval.
				slideHandler.postDelayed(slideShow, duration);
			}
		}
	}

	@Override
	protected void onPause() {
		if (mSlideState) {
			// Removing the pending step keeps the pager from changing pages while the activity is
			// paused.
			slideHandler.removeCallbacks(slideShow);
		}
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.stopVideo();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ActionBar actionBar = getSupportActionBar();
		// onCreate calls this after the adapter is created, so mPagerAdapter is set; moving that
		// call earlier would fail here.
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setOnClickCallback(this);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// For landscape, hides the bars and tab buttons too.
			isLandscape = true;
			mFragment.setScreen(isLandscape);
			// Landscape uses the whole screen for the video grid.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.hide();
			mTabButton.setVisibility(View.GONE);
		} else {
			// For portrait, shows the bars too.
			isLandscape = false;
			mFragment.setScreen(isLandscape);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.show();
			mTabButton.setVisibility(View.VISIBLE);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.button_quad_slide, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and refilled only when no slide show runs, so the slide item is
		// hidden while it runs; supportInvalidateOptionsMenu calls here again whenever mSlideState
		// changes.
		menu.clear();
		if (!mSlideState) {
			getSupportMenuInflater().inflate(R.menu.button_quad_slide, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handles the action bar menu items.
		boolean result = true;
		int id = item.getItemId();

		switch (id) {

		// While the slide show runs, home stops it and restores the back title; only otherwise
		// does it close the activity with RESULT_CANCELED.
		case android.R.id.home: {
			if (mSlideState) {
				mSlideState = false;
				slideHandler.removeCallbacks(slideShow);
				supportInvalidateOptionsMenu();
				ActionBar actionBar = getSupportActionBar();
				actionBar.setTitle(R.string.actionbar_back);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		}
		case R.id.menu_slide: {
			startSlideShow();
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles the physical back button behaviors.
		boolean result = true;

		switch (keyCode) {

		// Mirrors the home action: the first press stops a running slide show, the next one closes
		// the activity.
		case KeyEvent.KEYCODE_BACK: {

			if (mSlideState) {
				mSlideState = false;
				slideHandler.removeCallbacks(slideShow);
				supportInvalidateOptionsMenu();
				ActionBar actionBar = getSupportActionBar();
				actionBar.setTitle(R.string.actionbar_back);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Each run moves one page forward, wrapping from the last page to 0 (with 3 pages, page 2 goes
	 * to 0), then reposts itself, so it repeats every interval until removeCallbacks; each page
	 * change goes through onPageSelected, which swaps the running video.
	 */
	private Runnable slideShow = new Runnable() {

		@Override
		public void run() {
			if (mCurrentPage < (mTotalPage - 1)) {
				mViewPager.setCurrentItem(mCurrentPage + 1);
			} else {
				mViewPager.setCurrentItem(0);
			}
			slideHandler.postDelayed(this, duration);
		}
	};

	/**
	 * The first page change comes one interval after the start; the title switches to the stop
	 * text, and the home arrow then stops the show.
	 */
	private void startSlideShow() {
		mSlideState = true;
		slideHandler.postDelayed(slideShow, duration);
		supportInvalidateOptionsMenu();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_stop);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Override
	public void onClick(View v) {
		// Channel names of the DVR.
		String[] channelArray = mDvr.getSite().getChannelArray();

		switch (v.getId()) {
		// Changes the number of viewable videos on each page.
		case R.id.btn_view: {
			// Launches an alertDialog to let user select the desired viewType.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The current layout is preselected; choosing an item runs viewTypeSelected right
			// away, with no confirm button.
			builder.setSingleChoiceItems(R.array.dvrviewtype, viewType.ordinal(), viewTypeSelected);
			// Cancel only closes the dialog and leaves the layout as it was.
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.create().show();
			break;
		}
		// Launches an activity for users to search event by date.
		case R.id.btn_event_search: {
			Intent intentToLogBrowser = new Intent(this, LogBrowserDvrSetting.class);
			intentToLogBrowser.putExtra("logEventChannel", -1); // -1: search all channels
			intentToLogBrowser.putExtra("getChannelNames", channelArray);
			startActivity(intentToLogBrowser);
			break;
		}
		// Launches an activity for users to playback video by date.
		case R.id.btn_time_search: {
			Intent intentToPlayback = new Intent(this, DvrPlaybackSetting.class);
			intentToPlayback.putExtra("logEventChannel", -1); // -1: search all channels
			intentToPlayback.putExtra("getChannelNames", channelArray);
			startActivity(intentToPlayback);
			break;
		}
		}
	}

	/**
	 * Stores the chosen split mode on both the DVR controller and the application;
	 * refreshViewPager reads the application's value.
	 */
	DialogInterface.OnClickListener viewTypeSelected = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the index of the chosen item, e.g. 1 gives NINE and a split mode of 9.
			viewType = allViewType.values()[which];
			switch (viewType) {

			case QUAD:
				mDvr.setDvrSplitMode(4);
				mIPCamApplication.setDvrSplitMode(4);
				viewType = allViewType.QUAD;
				break;

			case NINE:
				mDvr.setDvrSplitMode(9);
				mIPCamApplication.setDvrSplitMode(9);
				viewType = allViewType.NINE;
				break;

			case SIXTEEN:
				mDvr.setDvrSplitMode(16);
				mIPCamApplication.setDvrSplitMode(16);
				viewType = allViewType.SIXTEEN;
				break;

			}
			dialog.dismiss();
			refreshViewPager();
		}
	};

	/**
	 * Rebuilds the pages for the current split mode and DVR channel count, then starts video on
	 * the current page.
	 */
	public void refreshViewPager() {
		// Reinitialized the QuadIPCamPagerAdapter by using the new viewType corresponding to user's selection.
		VIEW_PER_PAGE = mIPCamApplication.getDvrSplitMode();
		// Same rounding as in onCreate: 10 channels at 16 per page give 1 page.
		mTotalPage = (int) Math.ceil((float) mDvr.getState().getVideoNumber() / VIEW_PER_PAGE);
		// A larger split leaves fewer pages: the view moves to the last one left, as the pager does.
		if (mCurrentPage >= mTotalPage)
			mCurrentPage = mTotalPage - 1;
		// The same list object is refilled in place, then handed to the adapter with the new page
		// count.
		mNodeEntries.clear();
		for (int i = 0; i < mDvr.getState().getVideoNumber(); i++)
			mNodeEntries.add(new LiveNodeEntry(mDvr, i));
		mPagerAdapter.refreshFragment(mTotalPage, mNodeEntries);
		LogUtil.e("mTotalPage: " + mTotalPage);

		// Causes the desired page and view to be started properly.
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setOnClickCallback(this);
		// The page shown after the rebuild needs its callback and video set again.
		mFragment.startVideo();

	}

	@Override
	public void onViewSelected(int view) {
		// Allows user to view a video in iPCam view when tapping on a selected video in dvr view.
		mIPCamApplication.setChannelSelected((VIEW_PER_PAGE * mCurrentPage + view));
		Intent intentToSingleIPCamView = new Intent(mContext, SingleIPCamView.class);
		// MODE_DVR tells the single view that the selected channel belongs to the DVR.
		intentToSingleIPCamView.putExtra(SingleIPCamView.CAM_VIEW_MODE, SingleIPCamView.MODE_DVR);
		startActivity(intentToSingleIPCamView);
	}
}
