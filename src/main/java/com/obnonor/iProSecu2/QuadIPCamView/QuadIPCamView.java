/*
 * Shows the application's IP cameras in a paged grid, each page holding as many cameras as the
 * split mode (4, 9 or 16), built from either the whole camera pool or only the favorites,
 * depending on the intent. initialize builds the entry list and pager adapter, and each page
 * change stops the old page's video and starts the new one's. onResume and onPause start and stop
 * the current page's video. The selected channel stored in IPCamApplication is the shared state:
 * the current page is derived from it as channel / split mode, and it is written back on page
 * changes and tile taps. A Handler-driven slide show advances pages every duration milliseconds,
 * and landscape orientation switches to fullscreen with the action bar and button bar hidden.
 */
package com.obnonor.iProSecu2.QuadIPCamView;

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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.obnonor.iProSecu2.Favorite.FavoriteListActivity;
import com.obnonor.iProSecu2.Favorite.FavoriteListIPCamActivity;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.ListIPCamView.ListIPCamView;
import com.obnonor.iProSecu2.ListNodeEditView.ListNodeEditView;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.LiveNodeEntry;
import com.obnonor.iProSecu2.PushVideo.PushListActivity;
import com.obnonor.iProSecu2.R;
import com.obnonor.iProSecu2.SingleIPCamView.SingleIPCamView;
import com.obnonor.iProSecu2.iProSecuMainMenu;
import com.obnonor.iProSecu2.setting.SettingView;

import java.util.ArrayList;

public class QuadIPCamView extends SherlockFragmentActivity implements View.OnClickListener, QuadIPCamPageFragment.QuadPageFragmentCallback {
	private static final String TAG = "QuadIPCamView";

	/**
	 * Intent extra holding an ordinal into allViewType; initialize defaults it to 1, which is
	 * QUAD.
	 */
	public static final String VIEWTYPE = "VIEWTYPE";
	/**
	 * Intent extra; when true, only favorite cameras are paged and the button bar is not shown.
	 */
	public static final String FAVORITE_MODE = "in_favorite_mode";

	private boolean isFavorite = false;

	private int mCurrentPage;
	private int mTotalPage;
	/**
	 * Cameras per page, re-read from the application in initialize and refreshViewPager; it is a
	 * divisor in the page arithmetic, so it must be positive, since integer division by zero
	 * throws ArithmeticException.
	 */
	private static int mSplitMode;

	private ViewPager mViewPager;
	private QuadIPCamPageFragment mFragment;
	private QuadIPCamPagerAdapter mPagerAdapter;

	/**
	 * Static, so the last chosen layout outlives this instance; its ordinal preselects the choice
	 * in the view-type dialog.
	 */
	private static allViewType viewType = allViewType.QUAD;

	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;

	private ArrayList<LiveNodeEntry> mNodeEntries;

	private LinearLayout mButtonBar;
	private LinearLayout mFavoriteIPCamButton;
	private LinearLayout mAddIPCamButton;
	private LinearLayout mSearchIPCamButton;
	private LinearLayout mListIPCamButton;
	private LinearLayout mEventButton;

	private SharedPreferences settings;
	/**
	 * Slide show delay in milliseconds, passed to Handler.postDelayed.
	 */
	private long duration;
	/**
	 * While true, the options menu is empty, the button bar is hidden and back or home ends the
	 * slide show instead of leaving.
	 */
	private boolean mSlideState = false;
	private boolean isLandscape = false;
	private Context mContext;

	/**
	 * Created during activity construction on the main thread, so slideShow runs on the UI thread
	 * and may touch the ViewPager.
	 */
	private Handler slideHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the page listener can cast it to QuadPageFragmentCallback.
		mContext = this;
		settings = getSharedPreferences("SETTING", Context.MODE_PRIVATE);
		duration = settings.getLong("INTERVAL", SettingView.duration);
		// Keeps the display awake while live video plays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// set up action bar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(R.layout.action_bar_title, null);

		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		customActionBarView.setLayoutParams(layoutParams);

		((TextView) customActionBarView.findViewById(R.id.actionbar_title)).setText(R.string.title_activity_ipcam);
		actionBar.setCustomView(customActionBarView);

		initialize();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would still return the first intent and initialize would
		// read stale extras.
		setIntent(intent);
		initialize();
	}

	private void initialize() {
		isFavorite = getIntent().getBooleanExtra(FAVORITE_MODE, false);
		// An ordinal outside 0..3 makes values()[...] throw ArrayIndexOutOfBoundsException.
		int viewTypePosition =  getIntent().getIntExtra(VIEWTYPE,1);
		viewType = allViewType.values()[viewTypePosition];

		// Inflates a fresh layout on every call, so all views, listeners and the adapter below are
		// rebound each time.
		setContentView(R.layout.quad_view);

		PagerTabStrip strip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		strip.setTabIndicatorColorResource(R.color.white);

		mViewPager = (ViewPager) findViewById(R.id.quad_viewpager_fragment);
		mFavoriteIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_favorite_button);
		mAddIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_add_ipcam_button);
		mSearchIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_search_ipcam_button);
		mListIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_go_list_view_button);
		mEventButton = (LinearLayout) findViewById(R.id.quad_ipcam_event_log);
		mButtonBar = (LinearLayout) findViewById(R.id.quad_tab_button);

		mIPCamApplication = IPCamApplication.getInstance();
		mIPCamPool = mIPCamApplication.getIPCamPool();
		mSplitMode = mIPCamApplication.getIpcamSplitMode();

		/* Get current screen page */
		mCurrentPage = mIPCamApplication.getChannelSelected() / mSplitMode;
		mNodeEntries = new ArrayList<LiveNodeEntry>();

		if (isFavorite) {
			mButtonBar.setVisibility(View.INVISIBLE);
			// Rounds up so a partial last page counts: 5 favorites with split 4 gives 1.25, so 2
			// pages; no favorites gives 0 pages.
			mTotalPage = (int) Math.ceil((float) mIPCamPool.getFavoriteIPCamList().size() / mSplitMode);

			for (int id : mIPCamPool.getFavoriteIPCamList()) {
				mNodeEntries.add(new LiveNodeEntry(mIPCamPool.getIPCamById(id), -1));
			}
		} else {
			mButtonBar.setVisibility(View.VISIBLE);
			mTotalPage = (int) Math.ceil((float) mIPCamPool.getIpcamSize() / mSplitMode);

			for (IPCamController node : mIPCamPool.getIPCamList()) {
				mNodeEntries.add(new LiveNodeEntry(node, -1));
			}
		}

		mPagerAdapter = new QuadIPCamPagerAdapter(getSupportFragmentManager(), mTotalPage, mNodeEntries);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(mCurrentPage);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// stops the video of the old page and starts the one of the new page
			@Override
			public void onPageSelected(int position) {
				// mCurrentPage still names the page being left here; it is updated only below.
				mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
				mFragment.stopVideo();

				// Selects the first channel of the new page: position 2 with split 9 stores 18,
				// and 18 / 9 recomputes page 2.
				mIPCamApplication.setChannelSelected(mSplitMode * position);
				mCurrentPage = mIPCamApplication.getChannelSelected() / mSplitMode;
				mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
				// The cast holds because this activity implements QuadPageFragmentCallback.
				mFragment.setOnClickCallback((QuadIPCamPageFragment.QuadPageFragmentCallback) mContext);
				mFragment.startVideo();
	
				if (isLandscape) {
					mFragment.setLandscape();
				} else {
					mFragment.setPortrait();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		mFavoriteIPCamButton.setOnClickListener(this);
		mAddIPCamButton.setOnClickListener(this);
		mSearchIPCamButton.setOnClickListener(this);
		mListIPCamButton.setOnClickListener(this);
		mEventButton.setOnClickListener(this);

		// Menu contents depend on isFavorite and mSlideState, so the menu is rebuilt after they
		// are reset.
		supportInvalidateOptionsMenu();
		// Applies the current orientation's fullscreen and bar visibility to the freshly inflated
		// views.
		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Another screen may have changed the selected channel, so the page is derived again; a
		// channel of -1 gives page 0, because Java integer division truncates toward zero.
		mCurrentPage = mIPCamApplication.getChannelSelected() / mSplitMode;
		mViewPager.setCurrentItem(mCurrentPage);
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setOnClickCallback(this);
		mFragment.startVideo();

		// Rebuilds the pages from the pool and the stored split mode, which may have changed while
		// the activity was away.
		refreshViewPager();

		// onPause removed the pending slide step, so it is reposted here.
		if (mSlideState) {
			slideHandler.postDelayed(slideShow, duration);
		}
	}

	@Override
	protected void onPause() {
		if (mSlideState) {
			slideHandler.removeCallbacks(slideShow);
		}

		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.stopVideo();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		final ActionBar actionBar = getSupportActionBar();
		// The current page's fragment receives the orientation through setScreen.
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setOnClickCallback(this);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
			mFragment.setScreen(isLandscape);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.hide();
			mButtonBar.setVisibility(View.GONE);
		} else {
			isLandscape = false;
			mFragment.setScreen(isLandscape);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.show();
			// In portrait the bar is shown only in normal, non-favorite mode; INVISIBLE keeps its
			// space in the layout, unlike GONE in landscape.
			if (mSlideState || isFavorite) {
				mButtonBar.setVisibility(View.INVISIBLE);
			} else {
				mButtonBar.setVisibility(View.VISIBLE);
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quad_ipcam_favorite_button: {
			Intent intentToFavorite = new Intent(mContext, FavoriteListActivity.class);
			startActivity(intentToFavorite);
			break;
		}
		case R.id.quad_ipcam_go_list_view_button:
			 final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // The dialog's items must follow allViewType's order, because viewTypeSelected maps
            // the tapped index through values().
            builder.setSingleChoiceItems(R.array.viewtype, viewType.ordinal(), viewTypeSelected);
		    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface inter, int which) {
		        }
		    });
		    builder.create().show();
			
			break;
		case R.id.quad_ipcam_add_ipcam_button: {
			// On return, onResume turns this -1 into page 0.
			mIPCamApplication.setChannelSelected(-1);
			Intent intentAddIPCam = new Intent(mContext, ListNodeEditView.class);
			startActivity(intentAddIPCam);
			break;
		}
		case R.id.quad_ipcam_search_ipcam_button:
			Intent intentToAutoDiscovery = new Intent(mContext, HuntAutoDiscovery.class);
			intentToAutoDiscovery.putExtra("IPCAM_OR_DVR", true);
			startActivity(intentToAutoDiscovery);
			break;
		case R.id.quad_ipcam_event_log:
            Intent intentToEventLog = new Intent(mContext, PushListActivity.class);
            // The event log gets the application's current mode, whereas the discovery screen
            // above always gets true.
            intentToEventLog.putExtra("IPCAM_OR_DVR", mIPCamApplication.inIPCamMode());
            intentToEventLog.putExtra("FROM_PUSH", false);
            startActivity(intentToEventLog);
            break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Cleared first because this runs after every supportInvalidateOptionsMenu; during a slide
		// show nothing is inflated, so only home remains to stop it.
		menu.clear();
		if (!mSlideState) {
			if (isFavorite) {
				getSupportMenuInflater().inflate(R.menu.menu_quad_ipcam_favorite, menu);
			} else {
				getSupportMenuInflater().inflate(R.menu.button_quad_slide, menu);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean aItemSelected = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home: {
			// Home and back share the same logic, so both end a running slide show before
			// navigating.
			if (mSlideState) {
				goNormalState();
			} else {
				if (isFavorite) {
					FavoriteListActivity.goBack(this);
				} else {
					iProSecuMainMenu.goBack(this);
				}
			}
			break;
		}
		case R.id.menu_slide: {
			startSlideShow();
			break;
		}
		case R.id.menu_listview: {
			Intent intentToFavorite = new Intent(mContext, FavoriteListIPCamActivity.class);
			startActivity(intentToFavorite);
			break;
		}
		// Each split option stores the new mode in the application, and refreshViewPager reads it
		// back into mSplitMode.
		case R.id.menu_split4: {
			viewType = allViewType.QUAD;
			mIPCamApplication.setIpcamSplitMode(4);
			refreshViewPager();
			break;
		}
		case R.id.menu_split9: {
			viewType = allViewType.NINE;
			mIPCamApplication.setIpcamSplitMode(9);
			refreshViewPager();
			break;
		}
		case R.id.menu_split16: {
			viewType = allViewType.SIXTEEN;
			mIPCamApplication.setIpcamSplitMode(16);
			refreshViewPager();
			break;
		}
		default:
			aItemSelected = super.onOptionsItemSelected(item);
			break;
		}

		return aItemSelected;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes back, so the default finish never runs for this key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSlideState) {
				goNormalState();
			} else {
				if (isFavorite) {
					FavoriteListActivity.goBack(this);
				} else {
					iProSecuMainMenu.goBack(this);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startSlideShow() {
		mSlideState = true;
		// The first page advance happens only after one full delay.
		slideHandler.postDelayed(slideShow, duration);

		/* Update GUI and hide tab button */
		mButtonBar.setVisibility(View.INVISIBLE);
		supportInvalidateOptionsMenu();

		final ActionBar actionBar = getSupportActionBar();
		// Drops the custom title view and shows a plain title as the stop hint; home-as-up stays,
		// so tapping home stops the show.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setTitle(R.string.actionbar_stop);
	}

	private void goNormalState() {
		mSlideState = false;
		// Removing callbacks when none are queued has no effect, so this is harmless if no step is
		// pending.
		slideHandler.removeCallbacks(slideShow);

		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setScreen(isLandscape);

		/* Update GUI and show tab button, which landscape keeps hidden */
		if (isLandscape) {
			mButtonBar.setVisibility(View.GONE);
		} else if (isFavorite) {
			mButtonBar.setVisibility(View.INVISIBLE);
		} else {
			mButtonBar.setVisibility(View.VISIBLE);
		}
		supportInvalidateOptionsMenu();

		final ActionBar actionBar = getSupportActionBar();
		// Restores the same custom title view built in onCreate, because startSlideShow removed
		// DISPLAY_SHOW_CUSTOM.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(R.layout.action_bar_title, null);

		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		customActionBarView.setLayoutParams(layoutParams);

		((TextView) customActionBarView.findViewById(R.id.actionbar_title)).setText(R.string.title_activity_ipcam);
		actionBar.setCustomView(customActionBarView);
	}

	/**
	 * Steps through pages and wraps: with 3 pages it goes 0, 1, 2, 0. Each step fires
	 * onPageSelected, which swaps the playing video; with 0 or 1 page it just sets item 0 again.
	 */
	private Runnable slideShow = new Runnable() {
		@Override
		public void run() {
			if (mCurrentPage < mTotalPage - 1) {
				mViewPager.setCurrentItem(mCurrentPage + 1);
			} else {
				mViewPager.setCurrentItem(0);
			}
			// Reposts itself, so the loop runs until onPause or goNormalState removes it.
			slideHandler.postDelayed(this, duration);
		}
	};

	@Override
	public void onViewSelected(int no) {
		/* Get selected channel */
		mIPCamApplication.setChannelSelected(mSplitMode * mCurrentPage + no);

		Intent intentToSingleIPCamView = new Intent(mContext, SingleIPCamView.class);
		intentToSingleIPCamView.putExtra(SingleIPCamView.CAM_VIEW_MODE, isFavorite ? SingleIPCamView.MODE_IPCAM_FAVORITE : SingleIPCamView.MODE_IPCAM);
		startActivity(intentToSingleIPCamView);
	}

	/**
	 * Ordinal order matters: it is the VIEWTYPE extra's value and the dialog's item index.
	 */
	private static enum allViewType{
	    LIST, QUAD, NINE, SIXTEEN;
	}
	DialogInterface.OnClickListener viewTypeSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	viewType = allViewType.values()[which];
            switch (viewType) {
            case LIST: {
                // Opens the list screen; the current grid is still refreshed below with the
                // unchanged split mode.
                Intent intentToList = new Intent(mContext, ListIPCamView.class);
                startActivity(intentToList);
                break;
            	}
            case QUAD: {
            	mIPCamApplication.setIpcamSplitMode(4);
            	break;
            	}
            case NINE: {
            	mIPCamApplication.setIpcamSplitMode(9);
            	break;
            }
            case SIXTEEN: {
            	mIPCamApplication.setIpcamSplitMode(16);
            	break;
            }
            }
            // Dismisses the dialog on any choice, since single-choice items do not close it by
            // themselves.
            dialog.dismiss();
            refreshViewPager();            
        }
	};
	
	/**
	 * Rebuilds the entries and page count from the current pool and split mode, then restarts
	 * video on mCurrentPage. The page index itself is not recomputed here, even though the page
	 * size may have changed.
	 */
	public void refreshViewPager(){
		mSplitMode = mIPCamApplication.getIpcamSplitMode();
		mNodeEntries = new ArrayList<LiveNodeEntry>();
		if (isFavorite) {
			mTotalPage = (int) Math.ceil((float) mIPCamPool.getFavoriteIPCamList().size() / mSplitMode);

			for (int id : mIPCamPool.getFavoriteIPCamList()) {
				mNodeEntries.add(new LiveNodeEntry(mIPCamPool.getIPCamById(id), -1));
			}
		} else {
			mTotalPage = (int) Math.ceil((float) mIPCamPool.getIpcamSize() / mSplitMode);

			for (IPCamController node : mIPCamPool.getIPCamList()) {
				mNodeEntries.add(new LiveNodeEntry(node, -1));
			}
		}
		// Hands the new page count and entries to the existing adapter instead of creating a new
		// one.
		mPagerAdapter.refreshFragment(mTotalPage, mNodeEntries);
		Log.e(TAG,"mTotalPage: "+mTotalPage);
		// The page fragment is fetched again after the refresh, then gets the callback and starts
		// video.
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setOnClickCallback(this);
		mFragment.startVideo();
	}
}
