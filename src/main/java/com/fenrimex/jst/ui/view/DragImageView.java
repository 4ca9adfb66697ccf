package com.fenrimex.jst.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be dragged with one finger and zoomed with two, once it has
 * been given its activity and the screen size. Until then it is a plain ImageView. The picture
 * stays inside the screen below the status bar: a side smaller than that is centred, a larger
 * one may not leave a gap at an edge. Zoom goes from the size it first had up to MAX_ZOOM times
 * that.
 */
public class DragImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Activity mActivity;
	private int screen_W, screen_H;
	/** The picture's matrix, taken over from the layout's scale type at the first touch. */
	private Matrix matrix;
	private float minScale;
	private float lastX, lastY;
	/** Distance between two fingers, 0 when not zooming. */
	private float lastDistance;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmActivity(Activity activity) {
		mActivity = activity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mActivity == null || getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		if (matrix == null) {
			matrix = new Matrix(getImageMatrix());
			minScale = scale();
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(matrix);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDistance = distance(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Dragging goes on with the finger that stays.
			int other = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(other);
			lastY = event.getY(other);
			lastDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastDistance > 0 && event.getPointerCount() > 1) {
				float distance = distance(event);
				float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale() * distance / lastDistance));
				float factor = target / scale();
				matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				lastDistance = distance;
			} else {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			keepOnScreen();
			setImageMatrix(matrix);
			break;
		}
		return true;
	}

	private float scale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void keepOnScreen() {
		Rect frame = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		RectF picture = new RectF(getDrawable().getBounds());
		matrix.mapRect(picture);
		matrix.postTranslate(shift(picture.left, picture.right, screen_W),
				shift(picture.top, picture.bottom, screen_H - frame.top));
	}

	/** How far to move a side running from start to end so that it fits an area of size. */
	private static float shift(float start, float end, int size) {
		if (end - start < size) {
			return (size - end - start) / 2;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
