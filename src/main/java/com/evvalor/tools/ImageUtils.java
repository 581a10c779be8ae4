/*
 * Static helpers that decode image files into bitmaps, either whole or downsampled by a power of
 * two, and turn them upright from their EXIF orientation. They also save bitmaps as JPEG, pick a
 * text colour for a background, parse space-separated colour strings and list a directory by name
 * suffix. Every decode reads the file through FlushedInputStream. getRotation reads the
 * orientation tag from a file, and cropAndRotate applies the matching transform to a bitmap
 * decoded from that file.
 */
package com.evvalor.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils
{
	private static int REQUIRED_SIZE_X = 800;
	private static int REQUIRED_SIZE_Y = 800;
	
	/**
	 * Decodes at full resolution. Returns null when the file can't be opened (the
	 * FileNotFoundException is an IOException and is caught) or can't be decoded.
	 */
	public static Bitmap loadBitmap(File path)
	{
		// Set options
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inPurgeable = true;
		option.inInputShareable = false;
		option.inTempStorage = new byte[32*1024];
		
		// return decoded Bitmap
		Bitmap out = null;
		try (InputStream in = new FlushedInputStream(new FileInputStream(path)))
		{
			out = BitmapFactory.decodeStream(in, null, option);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return out;
	}
	
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ************************** PUBLIC ************************ */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	public static Bitmap loadResizedBitmap(File path)
	{
		return (loadResizedBitmap(path, REQUIRED_SIZE_X, REQUIRED_SIZE_Y));
	}
	
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ************************** PUBLIC ************************ */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	public static Bitmap loadResizedBitmap(File path, int targetWidth, int targetHeight)
	{
		// First, set options in the right way
		BitmapFactory.Options option = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated, so the size is known before the sample size is chosen.
		option.inJustDecodeBounds = true;
		
		// Now, decode image but only bounds stuff
		try (InputStream in = new FlushedInputStream(new FileInputStream(path)))
		{
			BitmapFactory.decodeStream(in, null, option);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// calculate how close we can be *with a power of 2*
		int width_tmp = option.outWidth;
		int height_tmp = option.outHeight;
		int powerOf2 = 1;
		// Halves both sides while each half would stay at or above its target. A 4000x3000 image
		// with an 800x800 target becomes 2000x1500 (sample 2), then stops because 1500/2 = 750 is
		// below 800, so decoding yields about 2000x1500. A source already below the target, or a
		// bounds pass that gave no size, keeps the sample at 1.
		while(true)
		{
			if (width_tmp / 2 < targetWidth || height_tmp / 2 < targetHeight)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			powerOf2 *= 2;
		}
		
		// Now that we have a power of 2 size, decode with bitmapfactory
		// Set options
		BitmapFactory.Options option2 = new BitmapFactory.Options();
		option2.inSampleSize = powerOf2;
		option2.inDither = false;
		option2.inPurgeable = true;
		option2.inInputShareable = false;
		option2.inTempStorage = new byte[32*1024];
		
		// return decoded Bitmap
		Bitmap out = null;
		// The file is opened again because the first stream was closed by its try-with-resources.
		// Null comes back on open or decode failure, as in loadBitmap.
		try (InputStream in = new FlushedInputStream(new FileInputStream(path)))
		{
			out = BitmapFactory.decodeStream(in, null, option2);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return out;
	}
	
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ************************** PUBLIC ************************ */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	public static void saveImage(File path, Bitmap bitmap)
	{
		// Any exception, including one from a null bitmap or a failed write, is caught, and the
		// method returns without telling the caller.
		try
		{
			// Bitmap -> byte array
			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			// Quality 100 is the top of the 0-100 JPEG scale. The whole image is encoded in memory
			// before the file is opened, and FileOutputStream then replaces any existing content.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
			byte arr[] = outstr.toByteArray();
			
			// Write to file
			try (FileOutputStream out = new FileOutputStream(path))
			{
				out.write(arr);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ************************** PUBLIC ************************ */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	public static boolean useLightFont(int color)
	{
		// Darkness is one minus the weighted luma (0.299 red, 0.587 green, 0.114 blue over 0-255
		// channels), and alpha is ignored. Pure red gives 1 - 76.245/255 ≈ 0.70, so it gets a
		// light font. Mid grey (128,128,128) gives about 0.498, which is not above 0.5, so it
		// doesn't.
		double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		if (darkness <= 0.5)
			return false; // It's a light color
		else
			return true; // It's a dark color
	}
	
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ************************** PUBLIC ************************ */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	public static int fromRGBA(String str)
	{
		// Empty input gives opaque white. Otherwise the first three fields are floats in 0..1,
		// scaled by 255 and rounded, and any later field is ignored; "0.5 0 1 1" gives rgb(128, 0,
		// 255) since 127.5 rounds up. A double space yields an empty field that fails to parse,
		// and fewer than three fields throws.
		if (str.equals(""))
			return (Color.rgb(255, 255, 255));
		String arr[] = str.split(" ");
		return (Color.rgb(Math.round(Float.parseFloat(arr[0]) * 255), Math.round(Float.parseFloat(arr[1]) * 255),
				Math.round(Float.parseFloat(arr[2]) * 255)));
	}
	
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ************************** PUBLIC ************************ */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	// An InputStream whose skip() keeps skipping until n bytes are skipped or EOF is reached
	public static class FlushedInputStream extends FilterInputStream
	{
		public FlushedInputStream(InputStream inputStream)
		{
			super(inputStream);
		}
		
		@Override
		public long skip(long n) throws IOException
		{
			long totalBytesSkipped = 0L;
			// One skip on the wrapped stream may move fewer bytes than asked, even none, so the
			// loop asks again for the remainder. With no progress, one byte is read instead: -1
			// ends the loop, otherwise it counts as one skipped byte. The total falls short of n
			// only at end of stream, and n of zero or less returns 0 at once.
			while (totalBytesSkipped < n)
			{
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L)
				{
					int b = read();
					if (b < 0)
						break; // we reached EOF
					else
						bytesSkipped = 1; // we read one byte
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
	
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ************************** PUBLIC ************************ */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	public static Bitmap cropAndRotate(Bitmap tmp, int rotation)
	{
		Bitmap bitmap = tmp;
		// EXIF orientation 1 (normal) and 0 (undefined) need no transform, and unlisted larger
		// values hit the default case. Both return the input bitmap itself.
		if (rotation > 1)
		{
			Matrix m = new Matrix();
			
			switch (rotation)
			{
				// Rotation
			case ExifInterface.ORIENTATION_ROTATE_90:
				m.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				m.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				m.setRotate(-90);
				break;
			
			// Flip
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				m.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				// Rotating 180 degrees then mirroring left-right gives a top-bottom flip.
				// Transpose and transverse likewise follow a quarter turn with a left-right
				// mirror.
				m.setRotate(180);
				m.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				m.setRotate(90);
				m.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				m.setRotate(-90);
				m.postScale(-1, 1);
				break;
			
			default:
				m = null;
			}
			
			if (m != null)
			{
				// The new bitmap is built first and the input is then recycled, so once a
				// transform applies the caller must use only the returned bitmap.
				Bitmap rotated_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				bitmap.recycle();
				bitmap = rotated_bitmap;
			}
		}
		
		return bitmap;
	}
	
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ************************** PUBLIC ************************ */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	public static int getRotation(File f)
	{
		ExifInterface exif = null;
		try
		{
			// On IOException the method logs and returns 0, the ORIENTATION_UNDEFINED value, so
			// cropAndRotate leaves the bitmap as is.
			exif = new ExifInterface(f.getAbsolutePath());
		}
		catch (IOException e)
		{
			Log.i("+++", "ERROR getting EXIF info from photo:" + f.getAbsolutePath());
			return 0;
		}
		
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		
		String o = "OTHER";
		// The switch only builds a log label. The raw EXIF constant is returned, not degrees, and
		// flips or normal orientation log as "OTHER".
		switch (orientation)
		{
		case ExifInterface.ORIENTATION_UNDEFINED:
			o = "UNDEF";
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			o = "TRANS";
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			o = "TRAV";
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			o = "180";
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			o = "270";
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			o = "90";
			break;
		}
		Log.i("+++", "EXIF ROTATION:" + o);
		return orientation;
	}
	
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ************************** PUBLIC ************************ */
	/* ******************************************************************** */
	/* ******************************************************************** */
	/* ******************************************************************** */
	public static List<File> listFiles(File dir, String suffix)
	{
		List<File> output = new ArrayList<File>();
		// listFiles() returns null when dir is not a readable directory, which gives an empty list.
		// The suffix match is case-sensitive against the absolute path, and an empty suffix
		// matches everything.
		File[] files = dir.listFiles();
		if (files == null) return output;
		// File.listFiles has no guaranteed order, and directories whose names end with the suffix
		// are kept as well.
		for (File child : files)
		{
			if (child.getAbsolutePath().endsWith(suffix))
				output.add(child);
		}
		return output;
	}
}
