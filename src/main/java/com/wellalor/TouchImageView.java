package com.wellalor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is fitted and centred, zooms with a pinch (1x to 4x) and pans with a
 * drag while zoomed. A single tap still goes to the OnClickListener and a long press to the
 * OnLongClickListener.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private Matrix matrix = new Matrix();
	private float zoom = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				keepInView();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A second finger is a pinch: the pager must not take the gesture for a page turn.
		if (event.getPointerCount() > 1 && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * True while the zoomed image has more to show on that side (direction < 0: left).
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF r = imageRect();
		if (zoom <= 1f || r == null)
			return false;
		return direction < 0 ? r.left < -0.5f : r.right > getWidth() + 0.5f;
	}

	private RectF imageRect() {
		Drawable d = getDrawable();
		if (d == null || matrix == null)
			return null;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		return r;
	}

	/**
	 * Back to zoom 1 with the whole image fitted and centred.
	 */
	private void fit() {
		Drawable d = getDrawable();
		if (matrix == null)
			return;
		zoom = 1f;
		matrix.reset();
		if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0)
			matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	/**
	 * Centres the image on an axis where it is smaller than the view, else stops it from leaving
	 * a gap at an edge.
	 */
	private void keepInView() {
		RectF r = imageRect();
		if (r == null)
			return;

		// Horizontal shift
		float dx = 0;
		if (r.width() <= getWidth()) {
			dx = (getWidth() - r.width()) / 2 - r.left;
		}
		else if (r.left > 0) {
			dx = -r.left;
		}
		else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}

		// Vertical shift
		float dy = 0;
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2 - r.top;
		}
		else if (r.top > 0) {
			dy = -r.top;
		}
		else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}

		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
