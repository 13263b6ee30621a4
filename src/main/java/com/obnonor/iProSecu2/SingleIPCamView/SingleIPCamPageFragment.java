/*
 * Shows one live camera page inside a pager: either a standalone IP camera or one channel of a
 * DVR, found in the application's pool by the id and channel in the fragment arguments. onCreate
 * resolves the controller, and onCreateView builds the views and the SingleIPCamHandler that
 * drives the picture. onResume and onPause register that handler and start or stop the stream
 * through it by message codes. A function bar triggers alarm, recording, snapshot and PTZ actions
 * on the selected controller, and results come back as toasts through LocalHandler. In PTZ mode
 * the picture's touch zoom is replaced by a gesture detector that turns flings and pinches into
 * PTZ commands for IPCamService.
 */
package com.obnonor.iProSecu2.SingleIPCamView;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.iProSecu2.H264.HuntH264LiveVideoPlayer;
import com.obnonor.iProSecu2.IPCamApplication;
import com.obnonor.iProSecu2.IPCamHandler;
import com.obnonor.iProSecu2.IPCamPool;
import com.obnonor.iProSecu2.IPCamService;
import com.obnonor.iProSecu2.ListNodeEditView.ListNodeEditView;
import com.obnonor.iProSecu2.LiveView.NodeLiveView;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.HuntNetworkCallback;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.LiveNodeEntry;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.iProSecu2.R;
import com.obnonor.iProSecu2.SingleDvrView.DvrSnapshotDialog;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

public class SingleIPCamPageFragment extends Fragment {
	private static final String TAG = "SingleIPCamPageFragment";
	/**
	 * Argument keys read back in onCreate: ARG_ID holds the node site id, and ARG_CHANNEL holds
	 * the DVR channel or a negative value for a standalone IP camera.
	 */
	public static final String ARG_ID = "node_id";
	public static final String ARG_CHANNEL = "node_channel";
	

	public static final int ARROW_NUM = 4;
	// index 0: muted, index 1: audio out
	private int mAudioImageIdArray[] = {R.drawable.single_audio_mute, 
			R.drawable.single_audio_out
	};

	/**
	 * Kept by setScreen even before the views exist, so onCreateView can apply the matching
	 * layout.
	 */
	private boolean isLandscape = false;
	/**
	 * True while the PTZ gesture detector owns the picture's touches; the layout listener from
	 * setDigitZoomOn checks it before turning touch zoom back on.
	 */
	private boolean isPTZstate = false;
	/**
	 * Static, so the function bar's shown or hidden choice is shared by every page and survives a
	 * page being rebuilt; setPortrait reads it.
	 */
	private static boolean sFunBtnVisible = true;

	private HuntH264LiveVideoPlayer mH264LivePlayer;
	
	private SingleTabButtonFragment.ButtonListener mButtonListener;

	private NodeLiveView mIPCamImage = null;
	private TextView mIPCamText = null;
	private TextView mIPCamIP = null;
	private LinearLayout mFuncBar = null;
	private LinearLayout mEditBar = null;
	private ImageButton mAlertButton;
	private ImageButton mRecordButton;
	private ImageButton mSnapshotButton;
	private ImageButton mPTZButton;
	private ImageButton mEditButton;
	private ImageButton mRotateButton;
	private ImageButton mDeleteButton;
	private ImageView mAudioState = null;
	
	private int mChannel;
	private IPCamController mIPCamSelected;
	private DvrController mDvrSelected;
	private NodeController mNodeSelected;
	/**
	 * Flipped by every startVideo and stopVideo call; startVideo sends INITIATE_THREAD only when
	 * the flag is true at the time of the call.
	 */
	private boolean readyForStartVideo = false;
	private SingleIPCamHandler mSingleIPCamHandler = null;
	private LocalHandler mLocalHandler = null;
	
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;

	/**
	 * Only the site id and channel go into the arguments, and onCreate looks the controller up
	 * again in the pool, so a page rebuilt from its saved arguments finds it too.
	 */
	public static SingleIPCamPageFragment create(
			NodeController nodeController, 
			int channel) {
		SingleIPCamPageFragment singlePageFragment = new SingleIPCamPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ID, nodeController.getSite().getId());
		args.putInt(ARG_CHANNEL, channel);
		singlePageFragment.setArguments(args);
		return singlePageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChannel = getArguments().getInt(ARG_CHANNEL);
		int nodeId = getArguments().getInt(ARG_ID);
		mIPCamPool = IPCamApplication.getInstance().getIPCamPool();
		// A negative channel marks a standalone IP camera, and zero or more picks that channel of
		// a DVR; mNodeSelected holds whichever was found, for the generic LiveNodeEntry.
		if (mChannel < 0) {
			mIPCamSelected = mIPCamPool.getIPCamById(nodeId);
			mNodeSelected = mIPCamSelected;
		} else {
			mDvrSelected = mIPCamPool.getDvrById(nodeId);
			mNodeSelected = mDvrSelected;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume and onPause mirror each other: here the handler is registered and then started,
		// and there it is stopped and then deregistered.
		mSingleIPCamHandler.register();
		mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.INITIATE_INFORMATION);
		startVideo();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopVideo();
		mSingleIPCamHandler.deregister();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "onCreateView..");
		// The host activity must implement ButtonListener, or this cast fails; the PTZ button
		// forwards its clicks to it.
		mButtonListener = (SingleTabButtonFragment.ButtonListener) getActivity();
		// Releases a player left from an earlier view of this fragment before a new view is
		// inflated.
		if (mH264LivePlayer != null) {
			mH264LivePlayer.release();
			mH264LivePlayer = null;
		}
		ViewGroup rootView = 
				(ViewGroup) inflater.inflate(R.layout.single_page_fragment, container, false);
		mIPCamImage = (NodeLiveView)rootView.findViewById(R.id.ipcam_single_image);
		mIPCamText = (TextView) rootView.findViewById(R.id.ipcam_single_label);
		mIPCamIP = (TextView) rootView.findViewById(R.id.ipcam_single_ip);
		mFuncBar = (LinearLayout) rootView.findViewById(R.id.single_func_bar);
		mAlertButton = (ImageButton) rootView.findViewById(R.id.single_alert);
		mRecordButton = (ImageButton) rootView.findViewById(R.id.single_record);
		mSnapshotButton = (ImageButton) rootView.findViewById(R.id.single_snapshot);
		mPTZButton = (ImageButton) rootView.findViewById(R.id.single_ptz);
		mEditBar = (LinearLayout) rootView.findViewById(R.id.single_edit_bar);
		mEditButton = (ImageButton) rootView.findViewById(R.id.ipcam_single_edit);
		mRotateButton = (ImageButton) rootView.findViewById(R.id.ipcam_single_rotate);
		mDeleteButton = (ImageButton) rootView.findViewById(R.id.ipcam_single_delete);
		// All seven buttons share one listener, which tells them apart by view id.
		mAlertButton.setOnClickListener(EditButtonsListener);
		mRecordButton.setOnClickListener(EditButtonsListener);
		mSnapshotButton.setOnClickListener(EditButtonsListener);
		mPTZButton.setOnClickListener(EditButtonsListener);
		mEditButton.setOnClickListener(EditButtonsListener);
		mRotateButton.setOnClickListener(EditButtonsListener);
		mDeleteButton.setOnClickListener(EditButtonsListener);
		mAudioState = (ImageView) rootView.findViewById(R.id.single_audio_state);
		// Applies the orientation that setScreen may have stored before this view existed.
		if (isLandscape)
			setLandscape(); 
		else
			setPortrait();
		
		// The handler gets the picture, label and address views plus a LiveNodeEntry for the
		// selected node and channel; the rest of the page drives it only by message codes.
		mSingleIPCamHandler = new SingleIPCamHandler(
				getActivity(), 
				mIPCamImage, 
				mIPCamText, 
				mIPCamIP, 
				new LiveNodeEntry(mNodeSelected, mChannel));
		mLocalHandler = new LocalHandler(getActivity());
		mSinglePTZGestureDetector = new SinglePTZGestureDetector();
		mIPCamApplication = (IPCamApplication)getActivity().getApplication();
		mIPCamPool = mIPCamApplication.getIPCamPool();
		
		// Detect PTZ mode
		if ((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) ||
				(mIPCamApplication.inDvrMode() && mDvrSelected.getState().isPTZChannel(mChannel))) {
			setPTZBtnVisible();
		} else {
			setPTZBtnInvisible();
		}
		
		// Digit zoom is the default touch mode until setPTZon replaces it.
		setDigitZoomOn();
		return rootView;
	}
	
	@SuppressLint("NewApi")
	public void setDigitZoomOn() {
		if (mIPCamImage != null) {
			// Each layout change of the picture reinstalls its touch zoom, unless PTZ mode is on
			// at that moment.
			mIPCamImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				
				public void onLayoutChange(View v, int left, int top, int right,
						int bottom, int oldLeft, int oldTop, int oldRight,
						int oldBottom) {
					if(isPTZstate == false) {
						mIPCamImage.setOnTouch();
					}
				}
			});
		}
	}
	
	public void setDigitZoomOff() {
		if (mIPCamImage != null) {
			mIPCamImage.resetOnTouch();
		}
	}
	
	/**
	 * Setting isPTZstate stops the layout listener from turning zoom back on, so the gesture
	 * detector keeps the picture's touches.
	 */
	public void setPTZon(){
		setPTZBtnInvisible();
		setDigitZoomOff();
		isPTZstate = true;
		mIPCamImage.setOnTouchListener(mSinglePTZGestureDetector);
	}
	
	/**
	 * Clears the gesture detector and lets later layout changes restore digit zoom.
	 */
	public void setPTZoff() {
		mIPCamImage.setOnTouchListener(null);
		setDigitZoomOn();
		isPTZstate = false;
	}
	
	/**
	 * Shows or hides the button's parent container, so views grouped with the button follow it;
	 * INVISIBLE keeps the space it takes in the layout.
	 */
	public void setPTZBtnVisible() {
		((View) mPTZButton.getParent()).setVisibility(View.VISIBLE);
	}
	
	public void setPTZBtnInvisible() {
		((View) mPTZButton.getParent()).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The edit bar and the function bar take turns, and showing one removes the other with GONE.
	 */
	public void setEditBtnVisible() {
		mEditBar.setVisibility(View.VISIBLE);
		mFuncBar.setVisibility(View.GONE);
	}
	
	public void setEditBtnInvisible() {
		mEditBar.setVisibility(View.GONE);
		mFuncBar.setVisibility(View.VISIBLE);
	}
	
	public void setFunBtnVisible() {
		mFuncBar.setVisibility(View.VISIBLE);
		sFunBtnVisible = true;
	}
	
	/**
	 * INVISIBLE keeps the bar's space in the layout, and the static flag carries the choice to
	 * every page's setPortrait.
	 */
	public void setFunBtnInvisible() {
		mFuncBar.setVisibility(View.INVISIBLE);
		sFunBtnVisible = false;
	}
	
	public void setScreen(boolean isLandscape0) {
		isLandscape = isLandscape0;
		// The views exist only after onCreateView; before that, only the flag is stored.
		if (mIPCamText != null) {
			if (isLandscape)
				setLandscape();
			else
				setPortrait();
		}
	}
	
	/**
	 * Landscape shows the picture alone, hiding the label, address, function bar and audio icon.
	 */
	public void setLandscape() {
		mIPCamText.setVisibility(View.GONE);
		mIPCamIP.setVisibility(View.GONE);
		mFuncBar.setVisibility(View.GONE);
		mAudioState.setVisibility(View.GONE);
	}
	
	public void setPortrait() {
		mIPCamText.setVisibility(View.VISIBLE);
		mIPCamIP.setVisibility(View.VISIBLE);
		if (sFunBtnVisible)
			mFuncBar.setVisibility(View.VISIBLE);
		else
			mFuncBar.setVisibility(View.INVISIBLE);
		mAudioState.setVisibility(View.VISIBLE);
	}
	
	/**
	 * stopVideo and startVideo each flip readyForStartVideo, so a refresh leaves the flag as it
	 * was; between them the handler is asked for INITIATE_INFORMATION again.
	 */
	public void refreshVideo() {
		stopVideo();
		mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.INITIATE_INFORMATION);
		startVideo();
	}

	/**
	 * From false, the first call only arms the flag and sends nothing; a call made while it is
	 * true sends INITIATE_THREAD and leaves it false.
	 */
	public void startVideo() {
		if (readyForStartVideo) { 
			mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.INITIATE_THREAD);
		}
		readyForStartVideo = !readyForStartVideo;
	}
	
	/**
	 * Always sends DESTROY_THREAD and then flips the flag: true before the call becomes false, and
	 * false becomes true.
	 */
	public void stopVideo() { 
		mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.DESTROY_THREAD);
		readyForStartVideo = !readyForStartVideo;
	}

	/**
	 * Index 1 is the audio-out icon; the switch goes to the HuntStreamManager singleton rather
	 * than to this page's handler.
	 */
	public void startAudio() {
		mAudioState.setImageResource(mAudioImageIdArray[1]);
		HuntStreamManager.getInstance().setAudio(true);
	}

	public void stopAudio() {
		mAudioState.setImageResource(mAudioImageIdArray[0]);
		HuntStreamManager.getInstance().setAudio(false);
	}
	
	/**
	 * Handler for this page's own messages; a PTZ command message is only logged before the base
	 * class handles it like any other.
	 */
	public class LocalHandler extends IPCamHandler {
		
		public LocalHandler(Context context) {
			super(context);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IPCamHandler.MSG_PTZ_COMMAND_SENT:
				Log.e(TAG, "MSG_PTZ_COMMAND_SENT");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
		/**
		 * Network callbacks from the function bar call this, and the toast is queued through post
		 * rather than shown at once.
		 */
		public void showToast(final int stringID) {
			post(new Runnable() {
				@Override
				public void run() {
					// A page that has left its activity shows nothing.
					if (SingleIPCamPageFragment.this.getActivity() != null)
						Toast.makeText(SingleIPCamPageFragment.this.getActivity(), stringID, Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
	
	/**
	 * Touch listener installed by setPTZon: pinches become zoom commands and flings become pan and
	 * tilt commands, each sent through the PTZ method for the current mode.
	 */
	public class SinglePTZGestureDetector implements 
	View.OnTouchListener, 
	GestureDetector.OnGestureListener {
		
		/**
		 * mode is ZOOM only between a second finger going down and a finger going up, and oldDist
		 * is the finger spacing at that start.
		 */
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		int mode = NONE;
		float oldDist = 1f;
		float newDist = 1f;
		/**
		 * Minimum fling travel in pixels on each axis before a pan or tilt command is sent.
		 */
		private static final int PTZ_THRESHOLD_X = 100;
		private static final int PTZ_THRESHOLD_Y = 100;
		private GestureDetector mGestureDetector;
		
		public SinglePTZGestureDetector() {
			// The detector gets each event from onTouch and calls back onDown and onFling on this
			// object.
			mGestureDetector = new GestureDetector(this);
		}

		public boolean onTouch(View v, MotionEvent event) {
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// While a finger is down the parent view may not take over the touch, so it does
				// not steal a PTZ gesture; lifting the finger gives control back.
				stopInterceptEvent();
	            break;
            case MotionEvent.ACTION_UP:
            	startInterceptEvent();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger going down starts a pinch, and its spacing is the reference for
				// the release.
				oldDist = spacing(event);
				mode = ZOOM;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// If the fingers are wider than at the start, the command is zoom in; otherwise,
				// including equal spacing, it is zoom out. For example, 200 px growing to 300
				// sends ZOOM_IN, and 300 to 300 sends ZOOM_OUT. If the app is in neither mode,
				// nothing is sent.
				if (mode == ZOOM) {
					newDist = spacing(event);
                    if (newDist > oldDist) {
                    	if (mIPCamApplication.inIPCamMode())
                    		initiatePTZService(NodeSite.PTZ_COMMAND_ZOOM_IN_CODE);
                    	else if (mIPCamApplication.inDvrMode())
                    		initiateDvrPTZService(NodeSite.PTZ_COMMAND_ZOOM_IN_CODE);
                    } else {
                    	if (mIPCamApplication.inIPCamMode())
                    		initiatePTZService(NodeSite.PTZ_COMMAND_ZOOM_OUT_CODE);
                    	else if (mIPCamApplication.inDvrMode())
                    		initiateDvrPTZService(NodeSite.PTZ_COMMAND_ZOOM_OUT_CODE);
                    }
                }
				mode = NONE;
				break;
			}
			// Every event also goes to the GestureDetector, and its result becomes this listener's
			// result.
			return mGestureDetector.onTouchEvent(event);
		}

		private void stopInterceptEvent() {
			mIPCamImage.getParent().requestDisallowInterceptTouchEvent(true);
		}
		
		private void startInterceptEvent() {
			mIPCamImage.getParent().requestDisallowInterceptTouchEvent(false);
		}
		
		/**
		 * Straight-line distance between the first two pointers: dx 30 and dy 40 give 50. It is
		 * called only on pointer down or up, when a second pointer exists.
		 */
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}

		/**
		 * Returning true claims the gesture, so onTouch returns true for ACTION_DOWN and the view
		 * keeps receiving the moves and the release that make up a fling.
		 */
		public boolean onDown(MotionEvent e) {
			return true;
		}

		public boolean onFling(MotionEvent flingStartPoint, MotionEvent flingEndPoint,
				float velocityX, float velocityY) {
			float flingStartPointX = flingStartPoint.getX();
			float flingStartPointY = flingStartPoint.getY();
			float flingEndPointX = flingEndPoint.getX();
			float flingEndPointY = flingEndPoint.getY();
			float absFlingDistanceX = Math.abs(flingStartPointX - flingEndPointX);
			float absFlingDistanceY = Math.abs(flingStartPointY - flingEndPointY);
			// True means the finger moved right, or down.
			Boolean flingDirectionX = flingStartPointX < flingEndPointX;
			Boolean flingDirectionY = flingStartPointY < flingEndPointY;

			// Each axis is tested on its own, so a diagonal fling can send two commands. The
			// command runs against the finger: a rightward fling from x 50 to 200 (150 > 100)
			// sends LEFT, and a downward one sends UP.
			if(absFlingDistanceX > PTZ_THRESHOLD_X) {

				if(flingDirectionX) {
					if (mIPCamApplication.inIPCamMode())
						initiatePTZService(NodeSite.PTZ_COMMAND_LEFT_CODE);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(NodeSite.PTZ_COMMAND_LEFT_CODE);
				} else {
					if (mIPCamApplication.inIPCamMode())
						initiatePTZService(NodeSite.PTZ_COMMAND_RIGHT_CODE);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(NodeSite.PTZ_COMMAND_RIGHT_CODE);
				}
			}
			if(absFlingDistanceY > PTZ_THRESHOLD_Y) {

				if(flingDirectionY) {
					if (mIPCamApplication.inIPCamMode())
						initiatePTZService(NodeSite.PTZ_COMMAND_UP_CODE);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(NodeSite.PTZ_COMMAND_UP_CODE);
				} else {
					if (mIPCamApplication.inIPCamMode())
						initiatePTZService(NodeSite.PTZ_COMMAND_DOWN_CODE);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(NodeSite.PTZ_COMMAND_DOWN_CODE);
				}
			}
			// The fling is reported as consumed whether or not a threshold was passed.
			return true;
		}

		public void onLongPress(MotionEvent e) {
		}

		/**
		 * Scrolls and taps are left unhandled.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
	
	/**
	 * Created in onCreateView and installed only by setPTZon.
	 */
	private SinglePTZGestureDetector mSinglePTZGestureDetector = null;
	
	private View.OnClickListener EditButtonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.single_alert:
				// In IP camera mode the camera is asked; otherwise the DVR is asked for this
				// page's channel. The callback's string id is shown as a toast.
				if (mIPCamApplication.inIPCamMode()) {
					mIPCamSelected.setAlarmOut(new HuntNetworkCallback() {

						public void onGetResponse(int stringID) {
							mLocalHandler.showToast(stringID);
						}
					});
				} else {
					mDvrSelected.setAlarmOut(mChannel, new HuntNetworkCallback() {

						public void onGetResponse(int stringID) {
							mLocalHandler.showToast(stringID);
						}
					});
				}
				break;
			case R.id.single_record:
				if (mIPCamApplication.inIPCamMode()) {
					mIPCamSelected.setLiveRecord(new HuntNetworkCallback() {

						public void onGetResponse(int stringID) {
							mLocalHandler.showToast(stringID);
						}
					});
				} else {
					mDvrSelected.setLiveRecord(mChannel, new HuntNetworkCallback() {

						public void onGetResponse(int stringID) {
							mLocalHandler.showToast(stringID);
						}
					});
				}
				break;
			case R.id.single_snapshot:
				// Opens the snapshot dialog that matches the mode; the DVR version also gets the
				// channel.
				if (mIPCamApplication.inIPCamMode())
					new SnapshotDialog(getActivity(), mIPCamSelected).show();
				else 
					new DvrSnapshotDialog(getActivity(), mDvrSelected, mChannel).show();
				break;
			case R.id.single_ptz:
				// PTZ mode is not switched here; the host activity gets MSG_PTZ and decides.
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_PTZ);
				break;
			case R.id.ipcam_single_delete:
				// Looks up the camera's serial in the pool from its site id; the removal waits for
				// the user to confirm.
				checkItemDelete(mIPCamPool.getIPCamSnById(mIPCamSelected.getSite().getId()));
				break;
			case R.id.ipcam_single_edit:
				// Audio is switched off before leaving for the edit screen.
				stopAudio();
				Intent intentToEditIPCamView
					= new Intent(getActivity(), ListNodeEditView.class);
				getActivity().startActivity(intentToEditIPCamView);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * The message only reaches LocalHandler, which logs it; the command itself goes to
	 * IPCamService as the Command, IPCamId and IPCamPTZCommand extras.
	 */
	public void initiatePTZService(int aPTZCommand) {
		Message msg = new Message();
		msg.what = IPCamHandler.MSG_PTZ_COMMAND_SENT;
		msg.arg1 = mIPCamSelected.getSite().getId();
		msg.arg2 = aPTZCommand;
		mLocalHandler.sendMessage(msg);
		Intent intentLoadIPCamParameter = 
				new Intent(getActivity(), IPCamService.class);
		intentLoadIPCamParameter.putExtra(
				"Command", 
				IPCamService.CMD_IPCAM_PTZ);
		intentLoadIPCamParameter.putExtra(
				"IPCamId", 
				mIPCamSelected.getSite().getId());
		intentLoadIPCamParameter.putExtra(
				"IPCamPTZCommand", aPTZCommand);
		getActivity().startService(intentLoadIPCamParameter);
	}
	
	/**
	 * Same as initiatePTZService, but with the DVR command, the DVR id and the page's channel as
	 * extras.
	 */
	public void initiateDvrPTZService(int aPTZCommand) {
		Message msg = new Message();
		msg.what = IPCamHandler.MSG_PTZ_COMMAND_SENT;
		msg.arg1 = mDvrSelected.getSite().getId();
		msg.arg2 = aPTZCommand;
		mLocalHandler.sendMessage(msg);
		Intent intentLoadDvrParameter = 
				new Intent(getActivity(), IPCamService.class);
		intentLoadDvrParameter.putExtra(
				"Command", 
				IPCamService.CMD_DVR_PTZ);
		intentLoadDvrParameter.putExtra(
				"DvrId", 
				mDvrSelected.getSite().getId());
		intentLoadDvrParameter.putExtra(
				"DvrPTZCommand", aPTZCommand);
		intentLoadDvrParameter.putExtra(
				"DvrChannel", mChannel);
		getActivity().startService(intentLoadDvrParameter);
	}
	
	/**
	 * Cancel does nothing, and OK turns audio off before deleting.
	 */
	private void checkItemDelete(final int selectedIPCamSN){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String checkMessage = getActivity().getString(R.string.check_delete_dialog);
		builder.setTitle(checkMessage);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				stopAudio();
				itemDelete(selectedIPCamSN);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void itemDelete(final int selectedIPCamSN){
		//Delete push set, its URL read before the removal below shifts the pool's indexes
		final String deleteUrl = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getPushSetApi(false);
		// The push-set request runs on its own thread, and only its result is logged; it is sent
		// whether or not the removal below succeeds.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				String result = UrlUtil.getString(deleteUrl);
				LogUtil.d("getPushSetApi" + result);
			}		
		});
		thread.start();
		
		// On success the host activity closes; on failure a toast names the camera, read again
		// from the pool.
		Boolean removeResult = mIPCamPool.removeIPCam(selectedIPCamSN);
		if (removeResult) {
			getActivity().finish();
			Log.e(TAG, "Removing IPCam: " + selectedIPCamSN);
		} else {
			String name = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
			String toastMessage = getActivity().getString(R.string.error_remove_ipcam);
			toastMessage += " " + name;
			Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Error Removing IPCam: " + name);
		}
	}
}
