/*
 * An ImageView that exposes its drawable's transform through the TransformableContent contract:
 * callers read and replace the display matrix, query the drawable's intrinsic size, and use the
 * view's own width and height as the boundary.
 */
package com.obnonor.iProSecu2.LiveView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class TransformableImageView extends ImageView implements TransformableContent {
  private static final boolean DEBUG = false ;
  /**
   * The one matrix the view displays; setContentMatrix copies into it rather than keeping the
   * caller's object, so later changes to the passed matrix do not move the image.
   */
  private final Matrix mDisplayMatrix = new Matrix();
  private Paint mDebugPaint ;
  private RectF mDebugRect ;

  public TransformableImageView(Context context) {
    super(context);
    //we set the scale type to MATRIX, so our matrix won't be messed by
    //the scale type effect.
    setScaleType(ScaleType.MATRIX);
    setImageMatrix(mDisplayMatrix);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  @Override
  public void getContentSize(RectF rect) {
    float width = 0;
    float height = 0;
    Drawable drawable = getDrawable();
    if (drawable != null) {
      width = drawable.getIntrinsicWidth();
      height = drawable.getIntrinsicHeight();
    }
    // With no drawable the rect is 0 by 0; a drawable without an intrinsic size reports -1 for
    // that side.
    rect.set(0, 0, width, height);
  }

  @Override
  public void setContentMatrix(Matrix matrix) {
    mDisplayMatrix.set(matrix);
    setImageMatrix(mDisplayMatrix);
  }

  @Override
  public void getContentMatrix(Matrix matrix) {
    // Copies out, so the caller can modify its matrix freely without affecting what is shown.
    matrix.set(mDisplayMatrix);
  }

  @Override
  public int getBoundaryWidth() {
    // Zero until the view has been laid out.
    return getWidth();
  }

  @Override
  public int getBoundaryHeight() {
    return getHeight();
  }
}
