/*
 * Changes where a TransformableContent is drawn by reading its matrix, applying one change, and
 * writing the matrix back. Pans and zooms are post-concatenated, so they act in view coordinates
 * after all earlier changes. getTransformedRegion maps the content's size rectangle through that
 * matrix. The bounded pan and the fit animation both work from that rectangle and the boundary
 * width and height. scale replaces the matrix outright, and the fit animation reuses its centre
 * case.
 */
package com.obnonor.iProSecu2.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.obnonor.iProSecu2.LiveView.TransformableContent;

/**
 * Pan and zoom of a TransformableContent through its matrix. A null content is left alone.
 */
public class ContentTransformUtils {

	public static void panBy(TransformableContent content, float dx, float dy) {
		if (content == null) return;
		Matrix matrix = new Matrix();
		content.getContentMatrix(matrix);
		// postTranslate applies the shift after the existing scale, so dx and dy are in view
		// pixels whatever the zoom.
		matrix.postTranslate(dx, dy);
		content.setContentMatrix(matrix);
	}

	/**
	 * Pans only along a side where the content is larger than the view, and no further than its
	 * edges.
	 */
	public static void panWithBoundary(TransformableContent content, float dx, float dy) {
		if (content == null) return;
		RectF region = new RectF();
		getTransformedRegion(content, region);
		panBy(content, clamp(dx, region.left, region.right, content.getBoundaryWidth()),
				clamp(dy, region.top, region.bottom, content.getBoundaryHeight()));
	}

	/**
	 * Keeps the region's start at or below 0 and its end at or above boundary. Example: region
	 * 0..800 in a 480 view with delta -100 gives min(0, -100) = -100, then max(480 - 800 = -320,
	 * -100) = -100, so it moves. A delta of 50 gives min(0, 50) = 0, so nothing moves.
	 */
	private static float clamp(float delta, float start, float end, int boundary) {
		if (end - start <= boundary) return 0;
		return Math.max(boundary - end, Math.min(-start, delta));
	}

	public static void zoomBy(TransformableContent content, float factor, float pivotX, float pivotY) {
		if (content == null) return;
		Matrix matrix = new Matrix();
		content.getContentMatrix(matrix);
		// postScale about the pivot keeps the view point (pivotX, pivotY) fixed. Factor 2 doubles
		// the content around it, a factor below 1 shrinks it, and nothing bounds the result.
		matrix.postScale(factor, factor, pivotX, pivotY);
		content.setContentMatrix(matrix);
	}

	/**
	 * Where the content lies in the view's coordinates.
	 */
	public static void getTransformedRegion(TransformableContent content, RectF region) {
		if (content == null) return;
		Matrix matrix = new Matrix();
		content.getContentMatrix(matrix);
		// The content size is written into region first; mapRect then replaces it in place with
		// the bounding box of the mapped rectangle.
		content.getContentSize(region);
		matrix.mapRect(region);
	}

	/**
	 * Sets the matrix for an ImageView.ScaleType value: 1 fills the view, 2, 3 and 4 fit the
	 * content to the start, centre or end; any other value is the identity.
	 */
	public static void scale(TransformableContent content, int scaleType) {
		if (content == null) return;
		content.setContentMatrix(scaleMatrix(content, scaleType));
	}

	private static Matrix scaleMatrix(TransformableContent content, int scaleType) {
		Matrix matrix = new Matrix();
		RectF size = new RectF();
		content.getContentSize(size);
		RectF boundary = new RectF(0, 0, content.getBoundaryWidth(), content.getBoundaryHeight());
		// An empty content size or boundary, or a type outside 1 to 4, leaves the identity, so
		// setRectToRect is never asked to map from or to a zero-size rectangle.
		if (scaleType >= 1 && scaleType <= 4 && !size.isEmpty() && !boundary.isEmpty()) {
			// ScaleToFit's values are FILL, START, CENTER and END, so scaleType - 1 picks them for
			// 1 to 4. Example: 320x240 content in a 480x800 view with type 3 scales by 1.5 to
			// 480x360 and moves down 220 to centre it.
			matrix.setRectToRect(size, boundary, Matrix.ScaleToFit.values()[scaleType - 1]);
		}
		return matrix;
	}

	/**
	 * An animation back to a fitting matrix: content smaller than the view is fitted to its
	 * centre; larger content is moved so no gap shows at its edges. Null when it already fits.
	 */
	public static Animation createFitBoundaryAnimation(TransformableContent content, long duration) {
		if (content == null) return null;
		final Matrix from = new Matrix();
		content.getContentMatrix(from);
		RectF region = new RectF();
		getTransformedRegion(content, region);
		int width = content.getBoundaryWidth();
		int height = content.getBoundaryHeight();
		Matrix to;
		// The content is refitted to the centre only when both sides are smaller than the view. If
		// either side is at least as large, only a translation is added and the zoom is kept.
		if (region.width() < width && region.height() < height) {
			to = scaleMatrix(content, 3);
		} else {
			to = new Matrix(from);
			to.postTranslate(fitOffset(region.left, region.right, width), fitOffset(region.top, region.bottom, height));
		}
		// Matrix.equals compares the nine values, so content that already fits gives null and the
		// caller has nothing to run.
		if (to.equals(from)) return null;
		final float[] start = new float[9];
		final float[] end = new float[9];
		from.getValues(start);
		to.getValues(end);
		// Each of the nine values is interpolated linearly from start to end, and the result goes
		// into the Transformation's matrix. The content's own matrix is not changed here.
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				float[] values = new float[9];
				for (int i = 0; i < 9; i++) {
					values[i] = start[i] + (end[i] - start[i]) * interpolatedTime;
				}
				t.getMatrix().setValues(values);
			}
		};
		animation.setDuration(duration);
		// The boundary size is given as both object and parent size, so the animation is
		// initialized before it is handed back.
		animation.initialize(width, height, width, height);
		return animation;
	}

	private static float fitOffset(float start, float end, int boundary) {
		// A side no larger than the view is centred. Example: 100..300 in 480 gives (480 - 300 -
		// 100) / 2 = 40, moving it to 140..340 with margins of 140 on both sides.
		if (end - start <= boundary) return (boundary - end - start) / 2;
		// A larger side is pulled back so no gap shows: a start above 0 moves to 0, otherwise an
		// end short of the boundary moves to it. Example: -100..400 in 480 gets +80.
		if (start > 0) return -start;
		if (end < boundary) return boundary - end;
		return 0;
	}
}
