/*
 * Bitmap helpers: rotating with a trim of the corners, drawing an image inside a white frame, and
 * clearing pixels inside or outside a circle.
 */
package com.evvalor.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

public class ImageProc {

	/**
	 * On success bmOrg is recycled, unless createBitmap handed it back as the result, so callers
	 * must not use it afterwards. If createBitmap fails, bmOrg is returned unrecycled.
	 */
	public static Bitmap rotateBitmap(Bitmap bmOrg, float angle) {
		int w = bmOrg.getWidth();
		
		Matrix matrix = new Matrix();
		matrix.setRotate(angle); // rotation matrix
		
		Bitmap bmRot;
		try {
			bmRot = Bitmap.createBitmap(bmOrg, 0, 0, 
				bmOrg.getWidth(), bmOrg.getHeight(),
				matrix, true);
		} catch (Exception e) {
			// may be Illegal params
			Log.e("+++", "Illegal params rotating BMP");
			return bmOrg;
		}
			
		if (bmRot != bmOrg) bmOrg.recycle();
			
		// getScale is 1 at multiples of 90 degrees and 0.6 at 45; at 45 degrees scale becomes
		// about 1.667, and for w = 300 delta is about 200, so about 100 pixels are cut from each
		// side of the larger rotated bitmap.
		float scale = getScale(angle);
		scale = 1 / scale;
		matrix.postScale(scale, scale);
			
		int delta = (int)(w * (scale-1));
		int newW = bmRot.getWidth() - delta;
		int newH = bmRot.getHeight() - delta;
		int delta2 = delta/2;

		Bitmap bmRes = Bitmap.createBitmap(bmRot, delta2, delta2, newW, newH);
		if (bmRes != bmRot) bmRot.recycle();
		return bmRes;
	}
	
	public static float getScale(float rotation) {
		double d = (rotation/180)*Math.PI;
		double scale = 1.0 - Math.abs(0.4f * Math.sin(2*d));  
		return ((float)scale);
	}
	
	public static Bitmap addWhiteBorder(Bitmap bmp, int borderSize) {
		// Keeps the original size: e.g. a 100x100 bitmap with borderSize 5 is scaled to 90x90 and
		// drawn at (5, 5) on white.
		Bitmap res = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
		Canvas canvas = new Canvas(res);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		bmp = Bitmap.createScaledBitmap(bmp, 
			bmp.getWidth() - borderSize*2, 
			bmp.getHeight() - borderSize*2, 
			true);
		canvas.drawBitmap(bmp, borderSize, borderSize, paint);
		return res;
	}
	
	// return: 0:OK, 1:NULL, 2:Error
	public static int cutHole(Bitmap bmp, float x0, float y0, float radius, boolean invert) {
		if (bmp == null || bmp.getConfig() == null) {
			Log.e("+++", "cannot do Filter - bitmap or Config is null");
			return (1);
		}
		try {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int[] pix = new int[w * h];       
			bmp.getPixels(pix, 0, w, 0, 0, w, h);       
			// Index i maps to row i / w and column i % w; pixels strictly inside the circle are
			// set to 0, which is transparent, or with invert, those on or outside it.
			for (int i=0; i<pix.length; i++) {
				int j = i/w;
				int k = i%w;
				float x = x0 - k;
				float y = y0 - j;
				if (((x*x+y*y < radius*radius)) ^ invert)
					pix[i] = 0;
			}
			// setPixels throws on an immutable bitmap; that exception, like any other here,
			// returns 2.
			bmp.setPixels(pix, 0, w, 0, 0, w, h);
			return (0);
		}
		catch (Exception ex) {
			Log.e("+++", "ColorFilter Exception:" + ex.getClass().getName() + ":" + ex.getMessage());
			return (2);
		}
	}	

}
