/*
 * Extends ImageView so the whole picture is drawn turned by an angle around a pivot point;
 * setDRotation stores the angle in degrees and invalidates so onDraw applies it on the next frame.
 */
package com.evvalor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotatingImageView extends ImageView {

	private float rotation = 0;
	private float pivotX = 0;
	private float pivotY = 0;
	public int measuredWidth = 0;
	public int measuredHeight = 0;

	public RotatingImageView(Context context) {
		super(context);
	}

	public RotatingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotatingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// save and restore keep the rotation from carrying into later drawing on the same canvas.
		canvas.save();
		canvas.rotate(rotation, pivotX, pivotY);
		super.onDraw(canvas);
		canvas.restore();
	}

	public void setPivotPoint(float X, float Y) {
		pivotX = X;
		pivotY = Y;
	}

	public void setDRotation(float angle) {
		this.rotation = angle;
		this.invalidate();
	}
}
