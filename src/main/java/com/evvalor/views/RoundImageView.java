/*
 * Draws a bitmap clipped to an oval that fills the view, with an optional stroked border. Images
 * that arrive as a Bitmap or a BitmapDrawable go through calcAll, which builds the shader and
 * paints. Anything else is handed to ImageView and drawn as usual, and useSuperDraw chooses
 * between the two paths. onMeasure records the view size that onDraw uses to scale and centre the
 * shader on each frame.
 */
package com.evvalor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {

	private Paint mBitmapPaint;
	private int mBorderColor = 0xDD00DD00;
	private float mBorderWidth = 2.0f;
	private Bitmap bitmap;
	private int viewW, viewH;
	private Rect mBitmapRect;
	private RectF mBitmapFRect;
	private BitmapShader mBitmapShader;
	private Matrix mShaderMatrix;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private RectF mBorderFRect;
	private Rect mBorderRect;
	private Paint mBorderPaint;

	/**
	 * When true, onDraw takes the plain ImageView path; calcAll clears it, and a non-bitmap
	 * drawable sets it again.
	 */
	private boolean useSuperDraw;

	public RoundImageView(Context context) {
		super(context);
		// With no bitmap yet, plain ImageView drawing is used.
		useSuperDraw = true;
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		processAttributes(attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		processAttributes(attrs);
	}

	private void processAttributes(AttributeSet attrs) {
		// Only index 0, android:src, is read; a missing src yields a null drawable, which takes
		// the plain ImageView path.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs,
				new int[] { android.R.attr.src,
						android.R.attr.background, android.R.attr.layout_width, android.R.attr.layout_height });
		Drawable d = attributes.getDrawable(0);
		attributes.recycle();
		if (d instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) d).getBitmap();
			calcAll();
		} else {
			super.setImageDrawable(d);
			useSuperDraw = true;
		}
	}

	/**
	 * The colour and width reach mBorderPaint only when calcAll next runs, which happens on the
	 * next image set. onDraw reads mBorderWidth directly for the inset and the zero check.
	 */
	public void setBorder(float border, int borderCol) {
		this.mBorderColor = borderCol;
		this.mBorderWidth = border;
	}

	@Override
	public void setImageBitmap(Bitmap srcBitmap) {
		this.bitmap = srcBitmap;
		calcAll();
		invalidate();
	}

	@Override
	public void setImageDrawable(Drawable d) {
		if (d instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) d).getBitmap();
			calcAll();
			invalidate();
		} else {
			super.setImageDrawable(d);
			useSuperDraw = true;
		}
	}

	@Override
	public void setImageResource(int resId) {
		Drawable d = getContext().getResources().getDrawable(resId);
		if (d instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) d).getBitmap();
			calcAll();
			invalidate();
		} else {
			super.setImageDrawable(d);
			useSuperDraw = true;
		}
	}

	private void calcAll() {
		useSuperDraw = false;
		mBitmapWidth = bitmap.getWidth();
		mBitmapHeight = bitmap.getHeight();
		mBitmapRect = new Rect();
		mBitmapFRect = new RectF();
		mBorderRect = new Rect();
		mBorderFRect = new RectF();
		mShaderMatrix = new Matrix();

		mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		mBitmapPaint = new Paint();
		mBitmapPaint.setStyle(Paint.Style.FILL);
		mBitmapPaint.setAntiAlias(true);

		mBorderPaint = new Paint();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setColor(mBorderColor);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Read after super.onMeasure sets them, so drawing uses this pass's size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewW = this.getMeasuredWidth();
		viewH = this.getMeasuredHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (useSuperDraw) {
			super.onDraw(canvas);
			return;
		}
		float k1, k2;
		int dX, dY;
		// Each axis is handled on its own: a bitmap smaller than the view is centred at scale 1,
		// and a larger one is scaled to fit the view. For example, a 100 x 400 bitmap in a 200 x
		// 200 view gets dX 50, k1 1, dY 0 and k2 0.5, so the aspect ratio can change.
		k1 = viewW / (float) mBitmapWidth;
		k2 = viewH / (float) mBitmapHeight;
		if (mBitmapWidth < viewW) {
			dX = (int) ((viewW - mBitmapWidth) / 2.0f);
			k1 = 1;
		} else {
			dX = 0;
		}
		if (mBitmapHeight < viewH) {
			dY = (int) ((viewH - mBitmapHeight) / 2.0f);
			k2 = 1;
		} else {
			dY = 0;
		}
		mShaderMatrix.reset();
		mShaderMatrix.postTranslate(dX, dY);
		mShaderMatrix.postScale(k1, k2);
		mBitmapShader.setLocalMatrix(mShaderMatrix);
		mBitmapPaint.setShader(mBitmapShader);

		mBitmapRect.set(0, 0, viewW, viewH);
		mBitmapFRect.set(mBitmapRect);

		mBorderRect.set(0, 0, viewW, viewH);
		mBorderFRect.set(mBitmapRect);
		// A stroke is centred on the oval's edge, so insetting by half its width keeps the whole
		// border inside the view.
		mBorderFRect.left += mBorderWidth / 2.0f;
		mBorderFRect.top += mBorderWidth / 2.0f;
		mBorderFRect.right -= mBorderWidth / 2.0f;
		mBorderFRect.bottom -= mBorderWidth / 2.0f;

		if (mBorderWidth > 0.0f) {
			canvas.drawOval(mBitmapFRect, mBitmapPaint);
			canvas.drawOval(mBorderFRect, mBorderPaint);
		} else {
			canvas.drawOval(mBitmapFRect, mBitmapPaint);
		}
	}

}
