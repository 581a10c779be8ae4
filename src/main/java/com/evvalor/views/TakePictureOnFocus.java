/*
 * Autofocus callback that takes the picture through the given MyPictureCallback only when focusing
 * succeeds. After a failed focus no picture is taken and the photo listener is never called.
 */
package com.evvalor.views;

import android.hardware.Camera;
import android.util.Log;

class TakePictureOnFocus implements Camera.AutoFocusCallback  
{
	final CameraView owner;
	final CameraView.MyPictureCallback takenListener;
	

	TakePictureOnFocus(CameraView owner, CameraView.MyPictureCallback takenListener)
	{
		this.owner = owner;
		this.takenListener = takenListener;
	}
	
	@Override
	public void onAutoFocus(boolean focusSuccess, Camera cam)
	{
		if (focusSuccess)
		{
			try 
			{
				cam.takePicture(null, null, takenListener);
			} catch (Exception e)
			{
				Log.e("+++", "ERROR TakePicture() " + e.getMessage());
			}
		}
	}
}
