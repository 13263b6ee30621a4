/*
 * Shows one camera stream at a time in a swipeable pager, built from every IP camera in the pool,
 * from the favorite IP cameras, or from every video channel of the selected DVR, as chosen by an
 * intent extra. onCreate builds the list of LiveNodeEntry pages and hands it to the pager adapter.
 * The current page is tracked both in mCurrentPage and in the application's selected channel, so a
 * page change stops video and audio on the old page and starts video on the new one. Four button
 * fragments share one container and are shown one at a time. The normal, edit, PTZ and slide-show
 * states decide which bar is visible, whether swiping works and which menu is inflated. Lifecycle
 * methods pause and restore streaming, audio and the slide timer, while dialogs write quality
 * changes to the pool and send preset commands to IPCamService.
 */
package com.obnonor.iProSecu2.SingleIPCamView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.iProSecu2.Favorite.AddFavoriteActivity;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.IPCamService;
import com.obnonor.iProSecu2.LogBrowser.DvrPlaybackSetting;
import com.obnonor.iProSecu2.LogBrowser.LogBrowser;
import com.obnonor.iProSecu2.LogBrowser.LogBrowserDvrSetting;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.LiveNodeEntry;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.iProSecu2.R;
import com.obnonor.iProSecu2.SingleDvrView.SingleDVRButtonFragment;
import com.obnonor.iProSecu2.setting.SettingView;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

/**
 * Activity hosting the single-camera pager; it also receives clicks from the button bar fragments
 * through buttonClickListener.
 */
public class SingleIPCamView extends SherlockFragmentActivity 
	implements SingleTabButtonFragment.ButtonListener
{	
	private static final String TAG = "SingleIPCamView";
	
	/**
	 * Values accepted in the CAM_VIEW_MODE intent extra; any other value leaves the list mode at
	 * IPCAM.
	 */
	public static final int MODE_IPCAM 				= 1;
	public static final int MODE_DVR 				= 2;
	public static final int MODE_IPCAM_FAVORITE 	= 3;
	
	public static final String CAM_VIEW_MODE = "cam_view_mode";
		
	/**
	 * Private selectors passed to showCurrentButtons; each picks one of the four button fragments,
	 * and any other value, such as 0, hides them all.
	 */
	private static final int FRAGMENT_IPCAM 		= 17;
	private static final int FRAGMENT_DVR 			= 18;
	private static final int FRAGMENT_PTZ 			= 19;
	private static final int FRAGMENT_DIGIT 			= 20;
	
	private enum CAM_LIST_MODE{IPCAM, DVR, IPCAM_FAVORITE};
	
	/**
	 * Source of the pages, set once in onCreate from the intent; later switches throughout the
	 * class branch on it.
	 */
	private CAM_LIST_MODE mCamListMode = CAM_LIST_MODE.IPCAM;
			
	private Context mContext;
	
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	private DvrController mDvrSelected;
	private IPCamController mIPCamSelected;
		
	private ViewPager mViewPager;
	private PagerTabStrip mPagerStrip;
	private SingleIPCamPagerAdapter mPagerAdapter;
	private SingleIPCamPageFragment mFragment;
	private SingleTabButtonFragment tabButton;
	private SingleDVRButtonFragment dvrButton;
	private SinglePTZButtonFragment ptzButton;
    private SingleDigitFragment digitFragment;
	
	private FragmentManager mFragmentManager;
	
	private LinearLayout mButtonBar;
	
	/**
	 * Index of the page on screen; in DVR mode it is also the channel number sent with preset
	 * commands and checked for PTZ support.
	 */
	private int mCurrentPage;
    /**
     * Page count used by the slide show to wrap back to the first page.
     */
    private int mTotalPage;
    
    /**
     * Pool index of the DVR, kept so quality changes can be written back to the same pool entry.
     */
    private int mDvrSelectedSN;
    
    public static final int MSG_FLING_UP = 0x8051;
    public static final int MSG_FLING_DOWN = 0x8052;
    public static final int MSG_FLING_LEFT = 0x8053;
    public static final int MSG_FLING_RIGHT = 0x8054;
    
    /**
     * Flags for the three non-normal states; goNormalState clears all three, enterPTZ clears edit
     * and slide when it sets PTZ, while startSlideShow and goEditState set only their own flag.
     */
    private boolean mEditState = false;
    private boolean mPTZState = false;
    private boolean mSlideState = false;
    
    /**
     * Runs the slideShow runnable; removing its callbacks is what stops the slide show.
     */
    private Handler slideHandler = new Handler();
    /**
     * Delay between slides in milliseconds, as postDelayed takes it, read from the "INTERVAL"
     * setting in onCreate.
     */
    private long duration;
    
    /**
     * One entry per page; IP cameras use channel -1, and a DVR gets one entry per channel carrying
     * the channel index.
     */
    private ArrayList<LiveNodeEntry> mNodeEntries = new ArrayList<LiveNodeEntry>();
	    
    /**
     * Whether the current page's audio is on, so orientation and lifecycle changes can stop and
     * restore it.
     */
    private boolean isAudioPlaying = false;

	/**
	 * Orientation last applied, passed to each page fragment so a newly shown page matches the
	 * screen.
	 */
	private boolean isLandscape = false;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		settings = getSharedPreferences("SETTING", Context.MODE_PRIVATE);
		// Falls back to SettingView.duration when no interval has been saved.
		duration = settings.getLong("INTERVAL", SettingView.duration);
		
		mContext = this;
		// Keeps the screen awake while a stream is displayed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mIPCamApplication = (IPCamApplication)getApplication();
        mIPCamPool = mIPCamApplication.getIPCamPool();
        
        supportInvalidateOptionsMenu();
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		
		// Maps the intent's view mode to the list mode; a missing extra means MODE_IPCAM.
		switch(getIntent().getIntExtra(CAM_VIEW_MODE, MODE_IPCAM))
		{
			case MODE_IPCAM:
				mCamListMode = CAM_LIST_MODE.IPCAM;
				break;
			case MODE_DVR:
				mCamListMode = CAM_LIST_MODE.DVR;
				break;
			case MODE_IPCAM_FAVORITE:
				mCamListMode = CAM_LIST_MODE.IPCAM_FAVORITE;
			default:
				break;
		}
		
		setContentView(R.layout.single_view);			
		
		mPagerStrip = (PagerTabStrip)findViewById(R.id.pager_tab_strip);
		mPagerStrip.setTabIndicatorColorResource(R.color.white);
		
		mViewPager = (ViewPager)findViewById(R.id.single_viewpager_fragment);
		
		mButtonBar = (LinearLayout)findViewById(R.id.tab_button);

		mFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

        // Only the tab button fragment is told whether the list is favorites.
        tabButton 	= SingleTabButtonFragment.create(mCamListMode == CAM_LIST_MODE.IPCAM_FAVORITE);
        dvrButton 	= new SingleDVRButtonFragment();
        ptzButton 	= new SinglePTZButtonFragment();
        digitFragment = new SingleDigitFragment();
        
        // All four button fragments share the tab_button container; showCurrentButtons hides them
        // all and shows one, so the bar displays a single set at a time.
        fragmentTransaction.add(R.id.tab_button, tabButton, "tabButtons");
        fragmentTransaction.add(R.id.tab_button, dvrButton, "dvrButtons");
        fragmentTransaction.add(R.id.tab_button, ptzButton, "ptzButtons");
        fragmentTransaction.add(R.id.tab_button, digitFragment, "digitFragment");        
        fragmentTransaction.commit();
        
		switch(mCamListMode)
		{
			case IPCAM:
				showCurrentButtons(FRAGMENT_IPCAM);
				
				// Pages follow the pool's order, so in this mode a page index is also the index
				// passed to getIPCam.
				for (IPCamController ipcam : mIPCamPool.getIPCamList()) {
					mNodeEntries.add(new LiveNodeEntry(ipcam, -1));
				}
				// Set initial IPCam's ID
		        mCurrentPage = mIPCamApplication.getChannelSelected();
		        mTotalPage = mIPCamPool.getIpcamSize();
		        // The channel selected in the application is used as the starting page.
		        mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
				
				break;
			case DVR:
				showCurrentButtons(FRAGMENT_DVR);
				
				// Set initial DVR's ID
		        mDvrSelectedSN = mIPCamApplication.getDvrSelected();
		        mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
		        
		        mCurrentPage = mIPCamApplication.getChannelSelected();
		        // One page per video channel reported by the DVR's state; a DVR reporting 4
		        // channels yields pages 0 to 3, each pointing at the same DVR with its own channel
		        // index.
		        mTotalPage = mDvrSelected.getState().getVideoNumber();
		        
		        for (int idx = 0; idx < mTotalPage; idx++) {
		        	mNodeEntries.add(new LiveNodeEntry(mDvrSelected, idx));
		        }
				break;
			case IPCAM_FAVORITE:
				showCurrentButtons(FRAGMENT_IPCAM);
				
				// Favorites are stored as camera ids and looked up in the pool; a page index here
				// is a place in the favorite list, so the camera is taken from the entry instead
				// of getIPCam.
				for (int id : mIPCamPool.getFavoriteIPCamList()) {
					mNodeEntries.add(new LiveNodeEntry(mIPCamPool.getIPCamById(id), -1));
				}
				mCurrentPage = mIPCamApplication.getChannelSelected();
				mTotalPage = mIPCamPool.getFavoriteIPCamList().size();
				mIPCamSelected = (IPCamController) mNodeEntries.get(mCurrentPage).getNode();
				
				break;
		}
		
		mPagerAdapter = new SingleIPCamPagerAdapter(getSupportFragmentManager(), mNodeEntries);
		
		mViewPager.setAdapter(mPagerAdapter);
		// Opens on the saved channel rather than page 0.
		mViewPager.setCurrentItem(mCurrentPage);
			
		/* OnPageChangeListener methods */
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// mCurrentPage still holds the previous index here, so the first getItem returns the
			// page being left and its video is stopped; audio is stopped outright and not resumed
			// on the new page.
			public void onPageSelected(int position) {
				
				mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);	
				mFragment.stopVideo();
				stopAudio();
				
				// The new position is stored in the application and read back, keeping it equal to
				// the page for DvrEventSearch and DvrTimeSearch, which read the application's
				// value.
				mIPCamApplication.setChannelSelected(position);
				mCurrentPage = mIPCamApplication.getChannelSelected();
				
				// DVR mode needs no update because the one DVR serves every page.
				switch(mCamListMode)
				{
				case IPCAM:
					mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
					break;
				case IPCAM_FAVORITE:
					mIPCamSelected = (IPCamController) mNodeEntries.get(mCurrentPage).getNode();
					break;
				default:
					break;
				}
				
				mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
				mFragment.startVideo();			
				// The new page is told the orientation so its layout matches the current screen.
				mFragment.setScreen(isLandscape);
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// Applies the starting orientation once, since onConfigurationChanged is otherwise called
		// only when the configuration changes.
		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	protected void onResume() {
		LogUtil.i(TAG, "onResume");
		super.onResume();
		
		// Restores the page from the application's selected channel, then reselects the camera the
		// same way onPageSelected does.
		mCurrentPage = mIPCamApplication.getChannelSelected();
		switch(mCamListMode)
		{
		case IPCAM:
			mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
			break;
		case IPCAM_FAVORITE:
			mIPCamSelected = (IPCamController) mNodeEntries.get(mCurrentPage).getNode();
			break;
		default:
			break;
		}
		
        mViewPager.setCurrentItem(mCurrentPage);
		
		mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);	
		// Video stopped in onPause is restarted; PTZ and edit states survive a pause and are
		// reapplied to the page, and the slide show is re-posted because onPause removed its
		// callback.
		mFragment.startVideo();
		
		if(mPTZState) mFragment.setPTZon();
		if(mEditState) mFragment.setEditBtnVisible();
		if(mSlideState) slideHandler.postDelayed(slideShow, duration);
	}
	
	
	@Override
	protected void onPause()
	{
		// Cancels the pending slide so the pager is not advanced while paused; mSlideState stays
		// set so onResume can restart it.
		if(mSlideState)
		{
			slideHandler.removeCallbacks(slideShow);
		}
		
		mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);	
		mFragment.stopVideo();
		
		if(isAudioPlaying) stopAudio();
		
		// Also stops the shared stream manager, beyond the page's own video.
		HuntStreamManager.getInstance().stop();
		
        super.onPause();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		LogUtil.i(TAG, "onConfigurationChanged");
		
		// Audio is stopped and the flag set back to true so the check below restarts it on the
		// current page.
		if(isAudioPlaying)
		{
			stopAudio();
			isAudioPlaying = true;
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);		
		
		if(isAudioPlaying) startAudio();
				
		// Landscape goes full screen and hides the action bar and button bar; edit and PTZ states
		// are left first because their controls live in the hidden bar, while a slide show on its
		// own keeps running.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Landscape
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.hide();
			mButtonBar.setVisibility(View.GONE);
			
			if(mEditState || mPTZState)
			{
				goNormalState();
			}
			
			isLandscape = true;
			mFragment.setScreen(isLandscape);			
			mFragment.setDigitZoomOn();
		}
		else
		{
			// Portrait
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.show();
			mButtonBar.setVisibility(View.VISIBLE);
			
			isLandscape = false;
			mFragment.setScreen(isLandscape);
			mFragment.setDigitZoomOn();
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
		
		// The menu is rebuilt on every invalidation so its items match the current state: PTZ
		// state shows the PTZ menu, and edit or slide state leaves it empty.
		menu.clear();
		
		if (mPTZState) {
			getSupportMenuInflater().inflate(R.menu.menu_ptz_ipcam, menu);
		} else if (!mEditState && !mSlideState) {
			switch (mCamListMode) {
			case IPCAM:
				getSupportMenuInflater().inflate(R.menu.menu_single_ipcam, menu);
				break;
			case DVR:
				// DVR mode uses the quad slide menu.
				getSupportMenuInflater().inflate(R.menu.button_quad_slide, menu);
				break;
			case IPCAM_FAVORITE:
				getSupportMenuInflater().inflate(R.menu.menu_single_ipcam_favorite, menu);
			default:
				break;
			}
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		switch(id)
		{
			case android.R.id.home:
				// Home acts as the Done or Stop button: outside the normal state it returns to
				// normal instead of closing.
				if(!mEditState && !mPTZState && !mSlideState)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
				else
				{
					goNormalState();
				}
				break;
			case R.id.menu_save:
				// menu_save opens the preset list for saving and menu_load for loading; both send
				// the choice to IPCamService.
				showPTZPresetPointDialog(false);				
				break;
			case R.id.menu_edit:
				if (!mEditState) {					
					goEditState();
				}
				break;
			case R.id.menu_slide:					
				startSlideShow();
				break;
			case R.id.menu_load:
				showPTZPresetPointDialog(true);
				break;
			case R.id.menu_ipcam_favorite:
				LogUtil.d("Favorite ID: " + mIPCamSelected.getSite().getId());
				
				Intent intent = new Intent(mContext, AddFavoriteActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_remove_favorite:
				// Removes the favorite at the current page index from the favorite list and closes
				// the screen.
				mIPCamPool.removeIPCamFavorite(mIPCamPool.getFavoriteIPCamListNo(), mCurrentPage);
				finish();
				break;
			default:
				// Unhandled items go to the superclass, whose result is returned.
				ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back follows the same rule as the home button and always consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(!mEditState && !mPTZState && !mSlideState)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			else
			{
				goNormalState();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	
	/**
	 * Hides all four button fragments and shows the one matching the selector in a single
	 * transaction; 0 or any unknown value leaves the bar empty, as slide and edit states use.
	 */
	@SuppressWarnings("incomplete-switch")
	private void showCurrentButtons(int fragment) {
		// Show current fragment
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.hide(tabButton);
		fragmentTransaction.hide(dvrButton);
		fragmentTransaction.hide(ptzButton);
		fragmentTransaction.hide(digitFragment);
		
		switch(fragment) {
			case FRAGMENT_IPCAM:
				fragmentTransaction.show(tabButton);
				break;
			case FRAGMENT_DVR:
				fragmentTransaction.show(dvrButton);
				break;
			case FRAGMENT_PTZ:
				fragmentTransaction.show(ptzButton);
				break;
			case FRAGMENT_DIGIT:
				fragmentTransaction.show(digitFragment);
				break;
		}
		fragmentTransaction.commit();
	}
	
	/**
	 * The first advance is posted after one interval, the button bar is emptied and the page's
	 * function buttons hidden, and the menu is rebuilt empty with the title set to Stop; home,
	 * back or entering PTZ ends it.
	 */
	private void startSlideShow()
	{
		mSlideState = true;		
		slideHandler.postDelayed(slideShow, duration);
		
		showCurrentButtons(0);
		
		mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setFunBtnInvisible();
		
		supportInvalidateOptionsMenu();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_stop);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	}
	
	/**
	 * Swiping is blocked by a touch listener that consumes every event, the tab strip is hidden,
	 * the bar emptied and the page's edit button shown.
	 */
	private void goEditState()
	{
		mEditState = true;		
		mViewPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disable swipe
				return true;
			}
		});
		mPagerStrip.setVisibility(View.INVISIBLE);
		
		showCurrentButtons(0);
		
		mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setEditBtnVisible();
		
		supportInvalidateOptionsMenu();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_done);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	}
	
	/**
	 * Cancels the slide callback, re-enables swiping with a listener that returns false so the
	 * pager handles touches, restores the mode's button bar and resets the page's buttons.
	 */
	private void goNormalState()
	{
		mEditState = false;
		mPTZState = false;
		mSlideState = false;
		
		slideHandler.removeCallbacks(slideShow);
		mViewPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		mPagerStrip.setVisibility(View.VISIBLE);
		switch(mCamListMode)
		{
		case IPCAM:
			showCurrentButtons(FRAGMENT_IPCAM);
			break;
		case DVR:
			showCurrentButtons(FRAGMENT_DVR);
			break;
		case IPCAM_FAVORITE:
			showCurrentButtons(FRAGMENT_IPCAM);
			break;
		}
		
		mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setPTZoff();
		mFragment.setEditBtnInvisible();
		mFragment.setFunBtnVisible();
		// The PTZ button is shown only when the selected IP camera supports PTZ, or in DVR mode
		// when the current channel is a PTZ channel.
		if((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) ||
				(mIPCamApplication.inDvrMode() && mDvrSelected.getState().isPTZChannel(mCurrentPage)))
		{
			mFragment.setPTZBtnVisible();
		}
		else
		{
			mFragment.setPTZBtnInvisible();
		}
		
		supportInvalidateOptionsMenu();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	}
	
	
	/**
	 * The current page fragment is fetched first so PTZ commands go to the page on screen.
	 */
	@Override
	public void buttonClickListener(int id)
	{
		mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);	
		
		// Switch Button Handler
		switch(id)
		{
			case MSG_PTZ:
				enterPTZ();
				break;
			case MSG_SWITCH_STREAM:
				showSwitchStreamDialog();
				break;
			// The channel dialog opens only when there is more than one page to choose from.
			case MSG_SWITCH_CHANNEL:
				switch(mCamListMode)
				{
				case IPCAM:
					if(mIPCamPool.getIpcamSize() > 1) showSwitchChannelDialog();
					break;
				case DVR:
					if(mDvrSelected.getState().getVideoNumber() > 1) showSwitchChannelDialog();
					break;
				case IPCAM_FAVORITE:
					if(mNodeEntries.size() > 1) showSwitchChannelDialog();
				}
				break;
			case MSG_SDCARD:
				// SD card browsing needs playback support; otherwise only a short toast is shown.
				if(mIPCamSelected.getState().hasPlayBack)
				{
					showIPCamSDCard();
				}
				else
				{
					Toast.makeText(mContext, "No SD Card !", Toast.LENGTH_SHORT).show();
				}
				break;
			// Toggles audio; starting needs an online camera in IP camera mode, while DVR mode has
			// no such check.
			case MSG_SWITCH_AUDIO:
				if(isAudioPlaying)
				{
					stopAudio();
				}
				else if((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isOnline()) ||
						mIPCamApplication.inDvrMode())
				{
					startAudio();
				}
				break;
			case MSG_EVENT_SEARCH:
				DvrEventSearch();
				break;
			case MSG_TIME_SEARCH:
				DvrTimeSearch();
				break;
			// PTZ move buttons
			case MSG_PTZ_ZOOM_IN:
				// IP cameras need PTZ support; in DVR mode the command goes through the DVR PTZ
				// path with no per-channel check.
				if((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ))
				{
					mFragment.initiatePTZService(NodeSite.PTZ_COMMAND_ZOOM_IN_CODE);
				}
				else if(mIPCamApplication.inDvrMode())
				{
					mFragment.initiateDvrPTZService(NodeSite.PTZ_COMMAND_ZOOM_IN_CODE);
				}
				break;
			case MSG_PTZ_ZOOM_OUT:
				if((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ))
				{
					mFragment.initiatePTZService(NodeSite.PTZ_COMMAND_ZOOM_OUT_CODE);
				}
				else if(mIPCamApplication.inDvrMode())
				{
					mFragment.initiateDvrPTZService(NodeSite.PTZ_COMMAND_ZOOM_OUT_CODE);
				}
				break;
			case MSG_PTZ_HOME:
				if((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ))
				{
					mFragment.initiatePTZService(NodeSite.PTZ_COMMAND_HOME_CODE);
				}
				else if(mIPCamApplication.inDvrMode())
				{
					mFragment.initiateDvrPTZService(NodeSite.PTZ_COMMAND_HOME_CODE);
				}
				break;
		}
		
	}
	
	
	/**
	 * Only moves the pager; onPageSelected then switches streams and the selected camera.
	 */
	DialogInterface.OnClickListener channelSelected = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int position)
		{
	        mViewPager.setCurrentItem(position);				
			dialog.dismiss();
		}
	};
	
	DialogInterface.OnClickListener streamSelected = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int position)
		{
			// Item 0 is "High" and item 1 "Medium" in showSwitchStreamDialog, so position 0 means
			// high quality.
			boolean setToHighQuality = ((position == 0)? true:false);
						
			// Nothing is saved or refreshed when the chosen quality equals the current one.
			if(mIPCamApplication.inIPCamMode() && setToHighQuality != mIPCamSelected.getSite().getHighQuality())
			{
				// Update quality
				mIPCamSelected.getSite().setHighQuality(setToHighQuality);
				// Update other place
				// The camera's own place in the pool: in favorites mode the page is a place in the
				// favorite list.
				mIPCamPool.updateIPCam(mIPCamPool.getIPCamSnById(mIPCamSelected.getSite().getId()), mIPCamSelected.getSite());
				mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
				mFragment.refreshVideo();
			}
			else if(mIPCamApplication.inDvrMode() && setToHighQuality != mDvrSelected.getSite().getHighQuality())
			{
				// Update quality
				mDvrSelected.getSite().setHighQuality(setToHighQuality);
				// Update other place
				mIPCamPool.updateDvr(mDvrSelectedSN, mDvrSelected.getSite());
				mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
				mFragment.refreshVideo();
			}
			
			dialog.dismiss();
		}
	};
	
	/**
	 * The list position is shifted by one, so "Point1" at position 0 is sent as preset 1 and
	 * "Point10" as 10; DVR commands also carry the current page as the channel.
	 */
	DialogInterface.OnClickListener loadPointSelected = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int position)
		{
			if(mIPCamApplication.inIPCamMode())
			{
				Intent intentLoadPoint = new Intent(mContext, IPCamService.class);
				intentLoadPoint.putExtra("Command", IPCamService.CMD_IPCAM_PRESET_LOAD);
				intentLoadPoint.putExtra("IPCamId", mIPCamSelected.getSite().getId());
				intentLoadPoint.putExtra("IPCamPTZCommand", position + 1);
				startService(intentLoadPoint);
			}
			else if(mIPCamApplication.inDvrMode())
			{
				Intent intentLoadDvrParameter =new Intent(mContext, IPCamService.class);
				intentLoadDvrParameter.putExtra("Command", IPCamService.CMD_DVR_PRESET_LOAD);
				intentLoadDvrParameter.putExtra("DvrId", mDvrSelected.getSite().getId());
				intentLoadDvrParameter.putExtra("DvrPTZCommand", position + 1);
				intentLoadDvrParameter.putExtra("DvrChannel", mCurrentPage);
				startService(intentLoadDvrParameter);
			}
			
			dialog.dismiss();
		}
	};
	
	/**
	 * Same intent shape as loading, with the save command instead.
	 */
	DialogInterface.OnClickListener savePointSelected = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int position)
		{
			if(mIPCamApplication.inIPCamMode())
			{
				Intent intentLoadPoint = new Intent(mContext, IPCamService.class);
				intentLoadPoint.putExtra("Command", IPCamService.CMD_IPCAM_PRESET_SAVE);
				intentLoadPoint.putExtra("IPCamId", mIPCamSelected.getSite().getId());
				intentLoadPoint.putExtra("IPCamPTZCommand", position + 1);
				startService(intentLoadPoint);
			}
			else if(mIPCamApplication.inDvrMode())
			{
				Intent intentLoadDvrParameter =new Intent(mContext, IPCamService.class);
				intentLoadDvrParameter.putExtra("Command", IPCamService.CMD_DVR_PRESET_SAVE);
				intentLoadDvrParameter.putExtra("DvrId", mDvrSelected.getSite().getId());
				intentLoadDvrParameter.putExtra("DvrPTZCommand", position + 1);
				intentLoadDvrParameter.putExtra("DvrChannel", mCurrentPage);
				startService(intentLoadDvrParameter);
			}
			
			dialog.dismiss();
		}
	};
	
	/**
	 * Lists names for the current mode with the current page preselected; the list order must
	 * match the page order so the index given to channelSelected lands on the right page.
	 */
	private void showSwitchChannelDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		switch(mCamListMode)
		{
		case IPCAM:
			builder.setTitle(R.string.select_ipcam);
			builder.setSingleChoiceItems(mIPCamPool.getAllIpcamName(), mCurrentPage, channelSelected);
			break;
		case DVR:
			builder.setTitle(R.string.select_channel);
			builder.setSingleChoiceItems(mDvrSelected.getSite().getChannelArray(), mCurrentPage, channelSelected);
			break;
		case IPCAM_FAVORITE:
			builder.setTitle(R.string.select_ipcam);
			builder.setSingleChoiceItems(mIPCamPool.getAllFavoriteIpcamName(), mCurrentPage, channelSelected);
		}
		
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The node is the IP camera in IP camera mode and the DVR otherwise; its current quality
	 * preselects High at 0 or Medium at 1.
	 */
	private void showSwitchStreamDialog()
	{
		NodeController node;
		
		if(mIPCamApplication.inIPCamMode()) node = mIPCamSelected;
		else node = mDvrSelected;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.select_stream);
		final CharSequence[] choice = new CharSequence[2];
		choice[0] = "High";
		choice[1] = "Medium";
		builder.setSingleChoiceItems(choice, (node.getSite().getHighQuality())? 0:1, streamSelected);
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Both audio methods act on the current page's fragment and set the flag to match.
	 */
	private void startAudio()
	{
		mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.startAudio();
		
		isAudioPlaying = true;
	}
	
	public void stopAudio()
	{
		mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.stopAudio();
		
		isAudioPlaying = false;
	}
	
	/**
	 * Ends edit and slide states and blocks swiping; PTZ-capable IP cameras and all DVR channels
	 * get the PTZ button bar, other cameras the digital zoom bar.
	 */
	private void enterPTZ()
	{
		mEditState = false;
		mPTZState = true;
		mSlideState = false;
		slideHandler.removeCallbacks(slideShow);
		mViewPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disable touch
				return true;
			}
		});
		mPagerStrip.setVisibility(View.INVISIBLE);
		if((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) ||
				mIPCamApplication.inDvrMode())
		{
			showCurrentButtons(FRAGMENT_PTZ);
		}
		else
		{
			showCurrentButtons(FRAGMENT_DIGIT);
		}
		
		mFragment = (SingleIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setPTZon();
		
		supportInvalidateOptionsMenu();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_done);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	}
	
	/**
	 * Stops audio before opening the log browser for the selected camera's id.
	 */
	private void showIPCamSDCard() {
		this.stopAudio();
		
		Intent intentToLogBrowser = new Intent(this, LogBrowser.class);
		intentToLogBrowser.putExtra("selectedID", mIPCamSelected.getSite().getId());
		this.startActivity(intentToLogBrowser);
	}
		
	/**
	 * Passes the application's selected channel, which onPageSelected keeps equal to the current
	 * page.
	 */
	private void DvrEventSearch() {
		Intent intentToLogBrowser = new Intent(this, LogBrowserDvrSetting.class);
		intentToLogBrowser.putExtra("logEventChannel", mIPCamApplication.getChannelSelected());
		this.startActivity(intentToLogBrowser);
	}
	
	/**
	 * Offers ten preset points with none preselected; load decides which listener receives the
	 * choice.
	 */
	private void showPTZPresetPointDialog(boolean load)
	{
		final CharSequence[] items =
		{ "Point1", "Point2", "Point3", "Point4", "Point5", "Point6", "Point7", "Point8", "Point9", "Point10" };
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.select_preset_point);
		builder.setSingleChoiceItems(items, -1, load ? loadPointSelected : savePointSelected);
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void DvrTimeSearch() {
		Intent intentToPlaybackView = new Intent(this, DvrPlaybackSetting.class);
		intentToPlaybackView.putExtra("logEventChannel", mIPCamApplication.getChannelSelected());
		this.startActivity(intentToPlaybackView);
		
	}
	
	/**
	 * Advances one page or wraps: with 4 pages, page 2 goes to 3 and page 3 goes to 0, and
	 * onPageSelected then switches the video. It re-posts itself each time, so it runs until its
	 * callbacks are removed.
	 */
	private Runnable slideShow = new Runnable() {
		public void run() {
			if(mCurrentPage < mTotalPage - 1)
			{	
				mViewPager.setCurrentItem(mCurrentPage + 1);
			}
			else
			{
				mViewPager.setCurrentItem(0);
			}
			
			slideHandler.postDelayed(this, duration);
		}
	};
}
