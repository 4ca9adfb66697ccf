/*
 * A custom View that splits its height into equal bands, one per index letter, and maps a touch's
 * y position to a band. dispatchTouchEvent updates choose, notifies the listener, updates the
 * dialog TextView and then invalidates. onDraw reads choose to highlight the touched letter. The
 * dialog view and the listener are both optional, and each is null-checked before use.
 */
package com.fenrimex.jst.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧的字母索引: draws A-Z and # top to bottom, reports the letter under the finger and shows it in
 * the dialog TextView while touched.
 */
public class SideBar extends View {
	private static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private int choose = -1;// 选中的字母
	private Paint paint = new Paint();
	private TextView mTextDialog;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 显示当前字母的TextView
	 */
	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets an equal band; in a 540 px tall view, each of the 27 bands is 20 px.
		float singleHeight = (float) getHeight() / letters.length;
		paint.setAntiAlias(true);
		// The text takes 80% of the band but is capped at 12 sp, so a tall bar does not draw
		// oversized letters.
		paint.setTextSize(Math.min(singleHeight * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.rgb(33, 65, 98));
			paint.setFakeBoldText(i == choose);
			float xPos = (getWidth() - paint.measureText(letters[i])) / 2;
			// The baseline is the bottom of band i minus half the spare space; with a 20 px band
			// and 16 px text, letter 0 is drawn at y = 20 - 2 = 18.
			canvas.drawText(letters[i], xPos, singleHeight * (i + 1) - (singleHeight - paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// This inverts the band math: y = 250 in a 540 px view gives 250 / 540 * 27 = 12.5,
		// truncated to 12, "M". An index outside 0..26 from a finger dragged past the ends is
		// skipped below.
		int letterIndex = (int) (event.getY() / getHeight() * letters.length);// 点击的字母
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
		} else {
			setBackgroundColor(0x40000000);
			// Only a change of letter notifies, so holding on one letter fires the listener once.
			// Because choose returns to -1 on release, touching the same letter again notifies
			// again.
			if (letterIndex != choose && letterIndex >= 0 && letterIndex < letters.length) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[letterIndex]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(letters[letterIndex]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = letterIndex;
			}
		}
		invalidate();
		// Returning true claims the whole gesture, so the later MOVE and UP events keep arriving
		// here.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
