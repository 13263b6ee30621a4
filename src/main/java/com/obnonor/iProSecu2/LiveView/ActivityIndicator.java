/*
 * Progress spinner whose start and stop can be called from any thread: each posts its visibility
 * change to a handler created along with the view, so the change runs on the thread that built it.
 */
package com.obnonor.iProSecu2.LiveView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ActivityIndicator extends ProgressBar {
    private Handler mHandler = new Handler();

    public ActivityIndicator(Context context) {
        super(context);
        initView();
    }

    public ActivityIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ActivityIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
    	
    }
    
    public void start() {
    	mHandler.post(new Runnable() {
		    @Override
		    public void run() {
			ActivityIndicator.this.setVisibility(VISIBLE);
		    }
		});
    	
    }

    public void stop() {
    	mHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    // GONE rather than INVISIBLE also frees the spinner's space in the layout.
		    ActivityIndicator.this.setVisibility(GONE);
		            }
		    });

    }
 }
