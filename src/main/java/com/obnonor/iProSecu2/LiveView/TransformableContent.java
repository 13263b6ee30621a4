package com.obnonor.iProSecu2.LiveView;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Content whose display matrix can be read and replaced, with a boundary size that pan and zoom
 * limits are measured against.
 */
public interface TransformableContent {
  //get and set the content matrix.
  void getContentMatrix(Matrix matrix);
  void setContentMatrix(Matrix matrix);
  //get the size of the content.
  void getContentSize(RectF rect) ;
  //get the size of the widget boundary
  int getBoundaryWidth();
  int getBoundaryHeight();
}
