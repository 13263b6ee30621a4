/*
 * Shows the live video of one camera node channel as a full-size image with a centred loading
 * spinner on top. After setIpcam or setDvr chooses the controller and channel, start checks the
 * node state and, when online, streams H.264 through the shared HuntStreamManager singleton. A
 * player error falls back to Motion JPEG, then to single JPEG snapshots, and finally to the
 * offline image. View changes are posted to the view's handler. In touch mode, pinch and pan
 * through TouchController are switched on only once a first frame has been shown, tracked by
 * firstImage.
 */
package com.obnonor.iProSecu2.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.obnonor.iProSecu2.H264.HuntH264LiveVideoPlayer;
import com.obnonor.iProSecu2.Jpeg.JpegVideoPlayer;
import com.obnonor.iProSecu2.MotionJpeg.MotionJpegVideoPlayer;
import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.iProSecu2.NodeManager.NodeState;
import com.obnonor.iProSecu2.R;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.utils.LogUtil;

public class NodeLiveView extends FrameLayout {
	private TransformableImageView mImageView;
	private ActivityIndicator mLoadingView;
	private NodeController	mController;
	private SixMediaPlayerInterface mVideoPlayer;
	/**
	 * This view's listener on the shared stream manager, while the manager streams for it.
	 */
	private HuntVideoStreamCallback mHuntCallback;
	/**
	 * setIpcam uses this to choose the stream channel; only the DVR path passes it to the stream
	 * manager.
	 */
	private boolean mHighQuality = true;
	/**
	 * For setIpcam(controller) this is the stream index the site returns for the quality setting;
	 * frames whose channel differs are dropped.
	 */
	private int mChannel;
	private boolean isDvr;
	private boolean onTouch = false;
	private Handler mHandler = new Handler();
	/**
	 * True until a frame has been shown in touch mode; goH264 and goMotionJpeg set it back to
	 * true.
	 */
	private boolean firstImage = true;
	
	public NodeLiveView(Context context) {
		super(context);
		initView(context);
	}

	public NodeLiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NodeLiveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		mImageView = new TransformableImageView(context);
		mImageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mImageView.setScaleType(ScaleType.FIT_XY);
		addView(mImageView);
		
		mLoadingView = new ActivityIndicator(context, null, android.R.attr.progressBarStyleLarge);
		LayoutParams loadingLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingLayoutParams.gravity = Gravity.CENTER;
		mLoadingView.setLayoutParams(loadingLayoutParams);
		addView(mLoadingView);
	}

	/**
	 * If a frame was already shown in touch mode, matrix scaling and the touch controller are
	 * applied at once; otherwise the next frame handler applies them.
	 */
	public void setOnTouch() {
		LogUtil.d("LiveView setOnTouch");
		onTouch = true;
		if (!firstImage) {
			LogUtil.d("LiveView setOnTouch"+firstImage);
			mImageView.setScaleType(ScaleType.MATRIX);
			mImageView.setOnTouchListener(new TouchController(getContext(), mImageView));
		}
		
	}

	/**
	 * firstImage is left as it is, so a later setOnTouch applies the touch mode at once if a frame
	 * was already shown in touch mode.
	 */
	public void resetOnTouch() {
		onTouch = false;
		mImageView.setScaleType(ScaleType.FIT_XY);
		mImageView.setOnTouchListener(null);
	}
	
	private void reset() {
		// The previous player and stream are stopped before the controller changes, so they do not
		// keep feeding this view.
		stop();
		mImageView.setImageResource(R.drawable.transparent);
	}
	
	public void setIpcam(IPCamController controller) {
		reset();
		isDvr = false;
		mController = controller;
		// Reads the site's quality preference and maps it to a stream channel, e.g. the
		// high-quality stream index when the preference is true.
		mHighQuality = mController.getSite().getHighQuality();
		mChannel = mController.getSite().getStream(mHighQuality);
	}
	
	public void setIpcam(IPCamController controller, int channel) {
		reset();
		isDvr = false;
		mController = controller;
		// mHighQuality keeps its previous value here.
		mChannel = channel;
	}
	
	public void setDvr(DvrController controller, int channel, boolean high) {
		reset();
		isDvr = true;
		mController = controller;
		mChannel = channel;
		mHighQuality = high;
	}
	
	public void start() {
		// Posted to the handler. Online shows the spinner and tries H.264, loading shows the
		// loading image, and any other state shows the offline image.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				NodeState state = mController.getState();
				if (state.isOnline()) {
					mLoadingView.start();
					goH264();
				} else if (state.isLoading()) {
					mImageView.setImageResource(R.drawable.loading);
				} else {
					notifyError.run();
				}
			}
		});
	}
	
	/**
	 * The shared stream stops too while it still streams for this view.
	 */
	public void stop() {
		if (mVideoPlayer != null) {
			// Stop comes before release so playback ends before the player's resources are freed.
			mVideoPlayer.stop();
			mVideoPlayer.release();
		}
		if (HuntStreamManager.getInstance().removeListener(mHuntCallback)) {
			HuntStreamManager.getInstance().stop();
		}
	}
	
	private void goH264() {
		// Runs on the handler, and the player and listener are replaced each time, so a restart
		// does not keep the earlier player in mVideoPlayer.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				firstImage = true; 
				LogUtil.e("LiveView H.264");
				mVideoPlayer = new HuntH264LiveVideoPlayer(mImageView);
				mVideoPlayer.addListener(h264LiveVideoPlayerListener);
				HuntStreamManager manager = HuntStreamManager.getInstance();
				// The manager is a singleton shared with other views, so any stream it runs is
				// stopped before it is pointed at this node and channel.
				manager.stop();
				manager.setNode(mController,mChannel);
				// Only DVRs get the quality flag; for IP cameras the quality is already chosen
				// through the channel from getStream.
				if(isDvr==true)manager.setHighQuality(mHighQuality);
				// The callback is stored so stop can remove exactly this view's listener from the
				// manager.
				manager.setListener(mHuntCallback = new HuntVideoStreamCallback() {
					@Override
					public void onHuntVideoImage(int ch, int timestamp, final Bitmap bitmap) {
						// A frame for another channel of the same node is ignored.
						if (ch == mChannel ) {
							// Frames are posted to the handler so the image and spinner are
							// changed on the view's thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mLoadingView.stop();
									mImageView.setImageBitmap(bitmap);
									// Only the first frame in touch mode switches to matrix
									// scaling, so the touch controller is not rebuilt on every
									// frame.
									if(onTouch && firstImage){
										firstImage = false;
										mImageView.setScaleType(ScaleType.MATRIX);
										mImageView.setOnTouchListener(new TouchController(getContext(), mImageView));
									}
								}
								
							});
						}
					}

				});
				manager.start();

			}
		});
	}
	
	private void goMotionJpeg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				firstImage = true; 
				LogUtil.e("Motion JPEG");
				mVideoPlayer = new MotionJpegVideoPlayer(mImageView);
				mVideoPlayer.addListener(motionJpegLiveVideoPlayerListener);
				
				if (isDvr) {
					// DVRs need the channel in the stream address, while an IP camera's address
					// has none; both ask for the "vga" size.
					mVideoPlayer.setUri(mController.getSite().getMotionJpegApi("vga", mChannel));
				} else {
					mVideoPlayer.setUri(mController.getSite().getMotionJpegApi("vga"));
				}
			}
		});
	}
	
	private void goJpeg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LogUtil.e("JPEG");
				mVideoPlayer = new JpegVideoPlayer(mImageView);
				mVideoPlayer.addListener(jpegLiveVideoPlayerListener);
				// Same split as Motion JPEG: the channel goes into the snapshot address only for a
				// DVR.
				if (isDvr)
					mVideoPlayer.setUri(mController.getSite().getSnapshotApi(mChannel));
				else
					mVideoPlayer.setUri(mController.getSite().getSnapshotApi());
			}
		});
	}
	/**
	 * Listener for the H.264 player; an error moves playback down to Motion JPEG.
	 */
	private SixMediaPlayerListener h264LiveVideoPlayerListener = new SixMediaPlayerListener() {

		@Override
		public void onError(SixMediaPlayerError code, String message) {
			LogUtil.e("H.264 Player Error: Code "+code.name()+" Message "+message);
			// fall back to Motion JPEG
			goMotionJpeg();
		}

		@Override
		public void onPlayerUpdate() {
			// The spinner hides only once the player reports it is playing; the touch setup is
			// posted to the image view so it runs on its thread.
			if(mVideoPlayer.isPlaying()) {
				mLoadingView.stop();
				if(onTouch&&firstImage){
					firstImage=false;
					mImageView.post(new Runnable(){
						@Override
						public void run() {
							mImageView.setScaleType(ScaleType.MATRIX);
							mImageView.setOnTouchListener(new TouchController(getContext(), mImageView));
						}

					});
				}
			}
		}

		@Override
		public void onProgress(int current, int buffer, int total) {
		}

		@Override
		public void onPlayerComplete() {
		}

		@Override
		public void onVolume(int level, int max) {
		}

		@Override
		public void onPlayerDestroy() {
		}
	};
	
	/**
	 * Same as the H.264 listener, except that an error moves playback down to single JPEG
	 * snapshots.
	 */
	private SixMediaPlayerListener motionJpegLiveVideoPlayerListener = new SixMediaPlayerListener() {

		@Override
		public void onError(SixMediaPlayerError code, String message) {
			LogUtil.e("Motion JPEG Player Error: Code "+code.name()+" Message "+message);
			// fall back to single JPEG snapshots
			goJpeg();
		}

		@Override
		public void onPlayerUpdate() {
			if(mVideoPlayer.isPlaying()) {
				mLoadingView.stop();
				if(onTouch&&firstImage){
					firstImage=false;
					mImageView.post(new Runnable(){
						@Override
						public void run() {
							mImageView.setScaleType(ScaleType.MATRIX);
							mImageView.setOnTouchListener(new TouchController(getContext(), mImageView));
						}

					});
				}
			}
		}

		@Override
		public void onProgress(int current, int buffer, int total) {
		}

		@Override
		public void onPlayerComplete() {
		}

		@Override
		public void onVolume(int level, int max) {
		}

		@Override
		public void onPlayerDestroy() {
		}
	};
	
	/**
	 * Last step of the fallback chain; an error here shows the offline image instead of trying
	 * another player.
	 */
	private SixMediaPlayerListener jpegLiveVideoPlayerListener = new SixMediaPlayerListener() {

		@Override
		public void onError(SixMediaPlayerError code, String message) {
			LogUtil.e("JPEG Player Error: Code "+code.name()+" Message "+message);
			// Posted rather than run directly, so the view changes in notifyError happen on the
			// view's thread.
			mHandler.post(notifyError);
		}

		@Override
		public void onPlayerUpdate() {
			if(mVideoPlayer.isPlaying()) {
				mLoadingView.stop();
				if(onTouch&&firstImage){
					firstImage=false;
					mImageView.post(new Runnable(){
						@Override
						public void run() {
							mImageView.setScaleType(ScaleType.MATRIX);
							mImageView.setOnTouchListener(new TouchController(getContext(), mImageView));
						}

					});
				}
			}
		}

		@Override
		public void onProgress(int current, int buffer, int total) {
		}

		@Override
		public void onPlayerComplete() {
		}

		@Override
		public void onVolume(int level, int max) {
		}

		@Override
		public void onPlayerDestroy() {
		}
	};
	
	/**
	 * Shared final state for an offline node or a failed last player: hides the spinner and shows
	 * the offline image.
	 */
	private Runnable notifyError = new Runnable() {
		@Override
		public void run() {
			mLoadingView.stop();
			mImageView.setImageResource(R.drawable.offline);
		}
	};
}
