package com.obnonor.iProSecu2.LiveView;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.obnonor.iProSecu2.utils.ContentTransformUtils;

/**
 * Routes touches on the content view to pan, pinch-zoom and double-tap zoom, then animates the
 * content back to fit when the finger lifts. Gestures and the fit only act when the view
 * implements TransformableContent.
 */
public class TouchController implements View.OnTouchListener {
  private static final long FIT_ANIM_DURATION = 300;
  /**
   * Zoom-in cap: once the transformed width exceeds three times the boundary width, further
   * zoom-in is refused.
   */
  private static final int MAX_SCALE = 3;

  private TransformableContent mTransformContent;
  private View mContentView;
  private final GestureDetector mGestureDetector;
  private final ScaleGestureDetector mScaleGestureDetector;
  private Animation mFitAnimation;

  private boolean mIsVerticalTransformLocked = false;
  private boolean mIsHorizontalTransformLocked = false;
  private boolean mIsScaling = false;
  private final RectF mScaledRegion = new RectF();

  // This runnable performs the fitting animation, and reschedule itself if
  // the animation has not done.
  private final Runnable mAutoFitRunnable = new Runnable() {
    private final Transformation mTransform = new Transformation();

    @Override
    public void run() {
      // mFitAnimation is replaced by every autoFitScreen call, so a pending frame always steps the
      // latest animation.
      if (mTransformContent != null && mFitAnimation != null) {
        // getTransformation returns false once the animation has finished, which ends the
        // self-reposting loop.
        if (mFitAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
            mTransform)) {
          mTransformContent.setContentMatrix(mTransform.getMatrix());
          //Run the same Runnable after one frame, so this Runnable will be
          //posted one frame later and keep the view animating.
          ViewCompat.postOnAnimation(mContentView, this);
        }
      }
    }
  };

  private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
    private float mPrevX;
    private float mPrevY;

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // the scaling has ended, reset the scaling state
      mIsScaling = false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      //start a scaling, set mIsScaling as true
      mIsScaling = true;
      // Seeds the focus so that the first onScale pans by the movement since the gesture began,
      // not from a stale point.
      mPrevX = detector.getFocusX();
      mPrevY = detector.getFocusY();
      return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      if (mTransformContent != null) {
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();
        // Pans by the focus movement before zooming, so a two-finger drag also moves the content
        // and the zoom pivots on the new focus.
        float deltaX = focusX - mPrevX;
        float deltaY = focusY - mPrevY;
        ContentTransformUtils.panBy(mTransformContent, deltaX, deltaY);

        ContentTransformUtils.getTransformedRegion(mTransformContent, mScaledRegion);
        float scaleFactor = detector.getScaleFactor();
        // Only zoom-in is blocked at the cap; zoom-out always applies. Example: with a 400 px
        // boundary the cap is 1200 px, so with a 1250 px region a factor of 1.1 is ignored and 0.9
        // is applied.
        if (scaleFactor > 1.0f
            && mScaledRegion.width() > (mTransformContent.getBoundaryWidth() * MAX_SCALE)) {
          // do nothing if scale has reached the max.
        } else {
          ContentTransformUtils.zoomBy(mTransformContent, scaleFactor, focusX, focusY);
        }
        mPrevX = focusX;
        mPrevY = focusY;
      }
      return true;
    }
  };

  private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
        float distanceY) {
      if (mTransformContent != null) {
        // A locked axis has its delta zeroed, so the other axis still pans.
        if (mIsHorizontalTransformLocked) {
          distanceX = 0 ;
        }
        if (mIsVerticalTransformLocked) {
          distanceY = 0 ;
        }
        // GestureDetector distances are previous minus current position, so they are negated to
        // move the content with the finger.
        ContentTransformUtils.panWithBoundary(mTransformContent, -distanceX, -distanceY);
      }
      return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
        float velocityY) {
      return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }
  };

  public TouchController(Context context, View contentView) {
    mGestureDetector = new GestureDetector(context, mOnGestureListener);
    mScaleGestureDetector = new ScaleGestureDetector(context, mOnScaleGestureListener) ;
    mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
      }

      @Override
      public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
      }

      // double tap to zoom in, or to reset the scale type once the max is reached.
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        // Below the cap this zooms by three about the tap point. At or past the cap it applies
        // scale type 3, the same default the constructor sets.
        if (mTransformContent == null) {
          return false;
        }
        ContentTransformUtils.getTransformedRegion(mTransformContent, mScaledRegion);
        // zoom in only if scale has not reached the max.
        if (mScaledRegion.width() < (mTransformContent.getBoundaryWidth() * MAX_SCALE)) {
          ContentTransformUtils.zoomBy(mTransformContent, MAX_SCALE, e.getX(), e.getY());
        } else {
          setContentScaleType(3);
        }
        return false;
      }});
    mContentView = contentView;
    // Any other view leaves mTransformContent null, and pan, zoom and fit then do nothing.
    if (mContentView instanceof TransformableContent) {
      mTransformContent = (TransformableContent) mContentView;
    }
    //set the default content scale type
    setContentScaleType(3);
    // A zero-length fit, so the content starts fitted with no visible animation.
    autoFitScreen(/*immediate=*/true);
  }

  public void lockHorizontalTransformation() {
    mIsHorizontalTransformLocked = true;
  }

  public void unlockHorizontalTransformation() {
    mIsHorizontalTransformLocked = false;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    mGestureDetector.onTouchEvent(event);
    mScaleGestureDetector.onTouchEvent(event);
    final int action = event.getAction() & MotionEvent.ACTION_MASK;
    switch (action) {
      // Keeps parents from taking over the gesture while the user pans or zooms.
      case MotionEvent.ACTION_DOWN: {
        stopInterceptEvent() ;
        break ;
      }
      case MotionEvent.ACTION_UP: {
        //Enable this event to travel back to parent views.
        startInterceptEvent() ;
        // Auto-fit the screen with animation.
        autoFitScreen(/*immediate=*/false);
        break;
      }
      case MotionEvent.ACTION_CANCEL: {
        // A cancelled gesture ends as a lift does.
        startInterceptEvent() ;
        autoFitScreen(/*immediate=*/false);
        break ;
      }
    }
    //we always return true for the event to make sure we can receive the
    //action_up and cancel the interception
    return true;
  }

  /**
   * True when the content's left edge lies left of the view, so there is hidden content to pan
   * right into.
   */
  public boolean isTowardRightPannable() {
    boolean toRight = false;
    if (mTransformContent != null) {
      ContentTransformUtils.getTransformedRegion(mTransformContent, mScaledRegion);
      if (mScaledRegion.left < 0) {
        toRight = true;
      }
    }
    return toRight;
  }

  /**
   * True when the content's right edge extends past the view width.
   */
  public boolean isTowardLeftPannable() {
    boolean toLeft = false;
    if (mTransformContent != null) {
      int boundaryWidth = mTransformContent.getBoundaryWidth();
      ContentTransformUtils.getTransformedRegion(mTransformContent, mScaledRegion);
      if (mScaledRegion.right > boundaryWidth) {
        toLeft = true;
      }
    }
    return toLeft;
  }

  // set the content transform according to the scale type.
  public void setContentScaleType(int scaleType) {
    ContentTransformUtils.scale(mTransformContent, scaleType);
  }

  public void autoFitScreen(boolean immediate) {
    if (mTransformContent != null) {
      long duration = immediate ? 0 : FIT_ANIM_DURATION;
      mFitAnimation = ContentTransformUtils.createFitBoundaryAnimation(
          mTransformContent, duration);
      // A null animation is skipped and nothing is posted.
      if (mFitAnimation != null) {
        mFitAnimation.start();
        // The runnable reposts itself every frame until the animation ends.
        ViewCompat.postOnAnimation(mContentView, mAutoFitRunnable);
      }
    }
  }

  /**
   * Needs the view to have a parent, so it only works while the view is attached.
   */
  private void stopInterceptEvent() {
    //Prevent the event to travel back to its parent views
    mContentView.getParent().requestDisallowInterceptTouchEvent(true) ;
  }

  private void startInterceptEvent() {
    //Enable this event can travel back to its parent views
    mContentView.getParent().requestDisallowInterceptTouchEvent(false) ;
  }
}
