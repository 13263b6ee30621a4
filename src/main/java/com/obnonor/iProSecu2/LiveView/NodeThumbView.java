/*
 * Shows a small thumbnail of a node that a caller refreshes by calling update again and again.
 * Each update checks the node state, fetches one snapshot scaled to the view's current size, and
 * posts every view change to the handler; the return value tells the caller whether to keep
 * calling. Failed fetches in a row are counted, and once there are more than MAX_SUCCESSIVE_ERROR
 * of them the offline image shows and update returns false. reset, and any successful fetch,
 * clears the count.
 */
package com.obnonor.iProSecu2.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.NodeController;
import com.obnonor.iProSecu2.NodeManager.NodeState;
import com.obnonor.iProSecu2.R;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;

public class NodeThumbView extends FrameLayout {
	private ImageView mImageView;
	private ActivityIndicator mLoadingView;
	private NodeController	mController;
	/**
	 * Set once the first snapshot is shown; reset does not clear it, so start shows the spinner
	 * only before any snapshot has been shown.
	 */
	private boolean isPlaying;
	private int mChannel;
	private Handler mHandler = new Handler();
	private int mSuccessiveError;
	/**
	 * Since the test is "greater than", failures one to 15 in a row still return true, and the
	 * 16th returns false.
	 */
	private static final int MAX_SUCCESSIVE_ERROR = 15;
	
	public NodeThumbView(Context context) {
		super(context);
		initView(context);
	}

	public NodeThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NodeThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		mImageView = new ImageView(context);
		mImageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(mImageView);
		
		mLoadingView = new ActivityIndicator(context, null, android.R.attr.progressBarStyleSmall);
		LayoutParams loadingLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingLayoutParams.gravity = Gravity.CENTER;
		mLoadingView.setLayoutParams(loadingLayoutParams);
		addView(mLoadingView);
		isPlaying = false;
		mSuccessiveError = 0;
	}
	
	/**
	 * Also starts the failure count anew, for the node that the view shows next.
	 */
	public void reset() {
		mImageView.setImageResource(R.drawable.transparent);
		mLoadingView.stop();
		mSuccessiveError = 0;
	}
	
	public void setIpcam(IPCamController controller) {
		// mChannel is left unchanged; the IP camera snapshot address does not use it.
		reset();
		mController = controller;
	}
	
	public void setDvr(DvrController controller, int channel) {
		reset();
		mController = controller;
		mChannel = channel;
	}
	
	public void start() {
		// The spinner is skipped once a snapshot has been shown, so later starts do not cover the
		// picture.
		if(!isPlaying) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					NodeThumbView.this.mLoadingView.start();
				}
			});
		}
	}
	
	// returns whether the thumbnail should keep being updated
	public boolean update() {
		// With no controller set, false tells the caller to stop updating.
		if (mController == null) return false;
		NodeState state = mController.getState();
		if (state.isOnline()) {
			// One success sets the count back to zero, so e.g. 10 failures, one success, then 10
			// more never reach the limit.
			if (decodeJpeg()) {
				mSuccessiveError = 0;
				return true;
			}
			mSuccessiveError++;
			if (mSuccessiveError > MAX_SUCCESSIVE_ERROR) {
				mHandler.post(notifyError);
				return false;
			}
			return true;
		} else if (state.isLoading()) {
			// While the node is still loading, fetches are not tried and not counted, and the
			// caller keeps updating.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mImageView.setImageResource(R.drawable.loading);
				}
			});
			return true;
		} else {
			mHandler.post(notifyError);
			return false;
		}
	}
	
	/**
	 * Returns true once a bitmap has been decoded and its display has been posted; a null address
	 * or a null bitmap returns false, and update counts that as a failure.
	 */
	private boolean decodeJpeg() {
		if (mController == null) return false;
		String imageUrl;
		if (mController.getSite().isIpcam()) {
			imageUrl = mController.getSite().getSnapshotApi();
		} else {
			imageUrl = mController.getSite().getDvrSnapshotApi(mChannel);
			LogUtil.e("Image URL: "+imageUrl);
		}
		if (imageUrl == null) return false;
		// The view's current size is passed in, so the bitmap is scaled to fit the thumbnail.
		final Bitmap image = ImageUtil.ResizeBitmap(imageUrl, mImageView.getWidth(), mImageView.getHeight(), true);
		if(image!=null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					isPlaying = true;
					mLoadingView.stop();
					mImageView.setImageBitmap(image);
				}
			});
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Hides the spinner and shows the offline image; update posts it to the handler each time it
	 * gives up.
	 */
	private Runnable notifyError = new Runnable() {
		@Override
		public void run() {
			mLoadingView.stop();
			mImageView.setImageResource(R.drawable.offline);
		}
	};
}
