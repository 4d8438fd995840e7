package com.fenvofen.sm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar standing upright: the bar is drawn turned a quarter left, so the minimum is at the bottom
 * and the maximum at the top, and a touch sets the progress from its height.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// The bar is laid out lying down, so it gets the height as its length.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Turned upright, the bar's left padding lies at the bottom and its right padding at
			// the top; the top end is the maximum, the bottom end 0.
			int length = getHeight() - getPaddingLeft() - getPaddingRight();
			if (length > 0) {
				float fromBottom = getHeight() - event.getY() - getPaddingLeft();
				setProgress((int) (getMax() * fromBottom / length));
				// Lays the lying bar out again so the thumb follows the new progress.
				onSizeChanged(getWidth(), getHeight(), 0, 0);
			}
			break;
		}
		return true;
	}
}
