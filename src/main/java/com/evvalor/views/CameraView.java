/*
 * Shows a live camera preview in a SurfaceView and uses the same camera for still photos and video
 * recording. getCameraInstance opens the camera, records in static state whether it faces front,
 * and the camera is then passed to the constructor. surfaceChanged applies settings through
 * tuneCamera and starts the preview, while surfaceDestroyed stops any recording and releases the
 * camera. doPhoto hands the JPEG to MyPictureCallback, which builds an upright bitmap off the main
 * thread, restarts the preview and calls the PhotoCallback, and startVideo and stopVideo lend the
 * camera to a MediaRecorder and report through a StateCallback.
 */
package com.evvalor.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvalor.tools.Pictures;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback 
{
	/**
	 * Receives code 1 and the rotated photo, which is null when the JPEG could not be decoded.
	 */
	public interface PhotoCallback
	{
	    public abstract void OnResult(int code, Bitmap result);
	}	
	
	/**
	 * started follows a successful recorder start; stopped receives whatever flag stopVideo was
	 * given.
	 */
	public interface StateCallback
	{
	    public abstract void started();
	    public abstract void stopped(boolean withError);
	}	
	
	/**
	 * Raw parameter keys and values, used only below Froyo, where the orientation setters are not
	 * called.
	 */
	private static final String CAMERA_PARAM_ORIENTATION = "orientation";
	private static final String CAMERA_PARAM_LANDSCAPE = "landscape";
	private static final String CAMERA_PARAM_PORTRAIT = "portrait";
	private static final String CAMERA_PARAM_ROTATION = "rotation";
	
	/**
	 * While true, tuneCamera gives the back camera a continuous-picture focus mode (auto before
	 * Ice Cream Sandwich). doPhoto then shoots at once instead of waiting for an autofocus result.
	 */
	private static final boolean USE_NO_AUTOFOCUS = true;
    private static final int MIN_OPTIMAL_WIDTH = 400;
    /**
     * Static, so one setting covers all views. It starts as FLASH_OFF and is read only in
     * tuneCamera, so a change takes effect at the next surfaceChanged.
     */
    private static int useFlash;
    
    public static final int FLASH_OFF  = 0;
    public static final int FLASH_ON   = 1;
    public static final int FLASH_AUTO = 2; 
    
    private static boolean withProgress = true;
    private static final String VIDEO_PATH = "/Video/";
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Activity context;
    private File innerFile;
    private MediaRecorder mrec;
    private StateCallback stateCallback = null;
    private long timeseed = System.currentTimeMillis();
    /**
     * Set by getCameraInstance, so that call must come before the view is built. tuneCamera,
     * getCameraId, the photo transform and startVideo all read it.
     */
    private static boolean mFace;
    
	/**
	 * The camera must already be open. Push buffers are the surface type older Android versions
	 * need for a camera preview.
	 */
	public CameraView(Activity context, Camera camera) {
		super(context);
		this.context = context;
		mCamera = camera;
		mHolder = getHolder(); 	// Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed. 
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
	}

	
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// A recording in progress is stopped before its camera is released.
		stopVideo(true);
		if (mCamera != null)
        {
            try
            {
                mCamera.stopPreview();
            } catch (Exception e) { }
            // mCamera is set only in the constructor, so once it is released here and nulled,
            // doPhoto, reconnect and surfaceChanged return early and a new camera needs a new
            // CameraView.
            mCamera.release();
            mCamera = null;
        }

		
	}

	
	@SuppressLint("NewApi") 
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Null when getCameraInstance failed or after surfaceDestroyed released the camera.
		if (mCamera == null) 
		{
			Log.e("+++", "Camera not ready yet (NULL)");
			return;
		}
      
        if (mHolder.getSurface() == null){
              // preview surface does not exist
              return;
        }

      
        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e){
              // ignore: tried to stop a non-existent preview
        }
        
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        tuneCamera(mCamera, width, height);

		// start preview with new settings
        try {
        	mCamera.setPreviewDisplay(mHolder);
        	mCamera.startPreview();
        	Log.i("+++", "startPreview!");
     
        } catch (Exception e){
        	Log.e("+++", "Error surfaceChanged starting camera preview: " + e.getClass().getName() + ":" + e.getMessage());
        }
	}
	
	
	/**
	 * Opens the front or back camera and stores that choice in mFace even when opening throws.
	 * Errors are logged and give null.
	 */
	public static Camera getCameraInstance(boolean face)
	{
		Camera c = null;
		mFace = face;
		try {
			c = Camera.open(mFace ? Camera.CameraInfo.CAMERA_FACING_FRONT :Camera.CameraInfo.CAMERA_FACING_BACK);
			if (c == null)
			{
				Log.e("+++", "camera is not available");
				return null;
			}
      } catch (Exception e) {
         // Camera is not available (in use or does not exist)
      	Log.e("+++", "Exception init camera:" + e.getClass().getName() + ":" + e.getMessage());
      }    
      return c; 					// returns null if camera is unavailable
	}
	
	
	/**
	 * Builds one Parameters object and applies it with a single setParameters call: back-camera
	 * extras, a preview size from getOptimalSize, the angle from getCameraRightOrientation, the
	 * flash mode from useFlash and the NV21 preview format. Failures of the extras or of the final
	 * apply are only logged.
	 */
	@SuppressLint("NewApi") 
	@SuppressWarnings("deprecation")
	public void tuneCamera(Camera camera, int width, int height) 
	{
		Camera.Parameters parameters = camera.getParameters();
		
		// ANTIBANDING, SCENE, FOCUS - is NOT supported on some devices
		try
		{
			// These extras are set for the back camera only. An exception here skips the remaining
			// extras but not the later settings.
			if (!mFace)
			{
				parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
				parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
				if (CameraView.USE_NO_AUTOFOCUS)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		            	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					else
		            	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
			}
		}catch(Exception e)
		{
			Log.e("+++", "Exception set camera extra params:" + e.getClass().getName() + ":" + e.getMessage());
		}
		
	    
		Camera.Size optimalSize = null;
		try
		{
			 optimalSize = getOptimalSize(parameters.getSupportedPreviewSizes(), width, height);
		} catch (Exception e) 
		{
			Log.e("+++", "Exception get optimal camera size:" + e.getClass().getName() + ":" + e.getMessage());
		}
	    
		int degrees = getCameraRightOrientation(camera);
	    Log.i("+++", "SET Right Orientation:" + degrees);
	    
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) 
	    {
	    	if (degrees == 90 || degrees == 270) 
	    		parameters.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_PORTRAIT);
	    	else
	    		parameters.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_LANDSCAPE);
	    	parameters.set(CAMERA_PARAM_ROTATION, degrees);
	    }
	    else 
	    {
	    	Log.i("+++", "SET Right Orientation - AHA!");
	    	// setDisplayOrientation turns the on-screen preview, and setRotation sets the rotation
	    	// applied to captured JPEGs; both use the same angle.
	    	camera.setDisplayOrientation(degrees);
	    	parameters.setRotation(degrees);
	    }
	   
	    Log.i("+++", "SET PREVIEW SIZE:");
	    // Preview sizes are in the camera's own orientation, whatever the display orientation.
	    parameters.setPreviewSize(optimalSize.width, optimalSize.height);
	    
	    String param = Camera.Parameters.FLASH_MODE_OFF;
	    // Any value other than the three constants leaves the mode off.
	    switch (useFlash)
	    {
	    	case FLASH_OFF:	param = Camera.Parameters.FLASH_MODE_OFF; break;
	    	case FLASH_ON:	param = Camera.Parameters.FLASH_MODE_ON; break;
	    	case FLASH_AUTO:param = Camera.Parameters.FLASH_MODE_AUTO; break;
	    }
	    
	    
	    parameters.setFlashMode(param);
	    parameters.setPreviewFormat(ImageFormat.NV21);
	   
	    try 
	    {
	    	camera.setParameters(parameters);
		} catch (Exception e) 
		{
			Log.e("+++", "Exception set camera params:" + e.getClass().getName() + ":" + e.getMessage());
		}
	}
	
	@SuppressLint("NewApi") 
	@SuppressWarnings("deprecation")
	public  int getCameraRightOrientation(Camera camera){
	       Camera.CameraInfo info =  new Camera.CameraInfo();
	       int screenRotation = 0;
	       Camera.getCameraInfo(0, info);
	       switch (context.getWindowManager().getDefaultDisplay().getRotation()) {
	           case Surface.ROTATION_0: screenRotation = 0; break;
	           case Surface.ROTATION_90: screenRotation = 90; break;
	           case Surface.ROTATION_180: screenRotation = 180; break;
	           case Surface.ROTATION_270: screenRotation = 270; break;
	       }
	       int result;
	       if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	              result = (360 - ((info.orientation + screenRotation) % 360)) % 360;
	       } else {
	              result = (info.orientation - screenRotation + 360) % 360;
	       }
	       return result;
	}
	
	
	/**
	 * Returns the index of the first camera facing the side held in mFace, or -1 when none does.
	 */
	@SuppressWarnings("deprecation")
	private int getCameraId(Camera camera)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
	    for (int i = 0; i < Camera.getNumberOfCameras(); i++)	// Find the ID of the camera facing the selected side
	    {
	      Camera.getCameraInfo(i, info);

	      if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !mFace) || (info.facing== Camera.CameraInfo.CAMERA_FACING_FRONT && mFace))
	      { 
	    	 Log.i("+++", "Camera found"); 
	      	return i;
	      }
	    }
	    
	    return -1;
	}
	
	
	
	/**
	 * The first size becomes the default, because on the first pass the width and height tests
	 * always succeed and assign only while nothing is chosen. After that only the aspect test
	 * replaces the choice, and it skips sizes no wider than MIN_OPTIMAL_WIDTH. Example: a
	 * 1080x1920 surface (aspect 0.5625) with sizes 1920x1080 then 640x480. The first size gives a
	 * diff of 1.215, and 640x480 then wins with 1.333 - 0.5625 = 0.771.
	 */
	@SuppressWarnings("deprecation")
	private static Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) 
	{
		Camera.Size optimalSize = null;
	    double minDiffW = Double.MAX_VALUE;
	    double minDiffH = Double.MAX_VALUE;
	    
	    float minDiffAspect = Float.MAX_VALUE;
	    
	    

	    for (Camera.Size size : sizes) 
	    {
	    	Log.i("+++", "try:" + size.width + "x" + size.height + " aspect:" + (float) size.width / size.height);
	    	
	    	if (Math.abs(size.width - w) < minDiffW) 
	    	{
	    		if (optimalSize == null)
	    			optimalSize = size;
	    		minDiffW = Math.abs(size.width - w);
	    		Log.i("+++", "best W!");
	    	} 
	    	if (Math.abs(size.height - h) < minDiffH) 
	    	{
	    		if (optimalSize == null)
	    			optimalSize = size;
	    	    minDiffH = Math.abs(size.height - h);
	    	    Log.i("+++", "best H!");
	    	}
	    	
	    	float sizeaspect = (float) size.width / size.height;
	    	float aspect     = (float) w / h;
	    	
	    	if (Math.abs(sizeaspect - aspect) < minDiffAspect) 
	        {
	    		if (size.width > MIN_OPTIMAL_WIDTH)
	    		{
	    			minDiffAspect = Math.abs((float) size.width / size.height - aspect);
	    			Log.i("+++", "best Aspect!");
	    			optimalSize = size;
	    		}
	    	}
	    }  
	    
	    Log.i("+++", "RESULT:" + optimalSize.width + "x" + optimalSize.height);
		return optimalSize;
	}
	
	
	/**
	 * With USE_NO_AUTOFOCUS true, the autofocus branch is skipped and takePicture runs at once.
	 * When no camera is held, or takePicture throws, rc is never called.
	 */
	public void doPhoto(PhotoCallback rc)
	{
		MyPictureCallback jpegHook = new MyPictureCallback(rc);
		     
        if (mCamera == null)
            return;
        
        if (!USE_NO_AUTOFOCUS)
        {
	        try
	        {    
	        	mCamera.autoFocus(new TakePictureOnFocus(this, jpegHook));
	            return;
	        } catch (Exception e)
	        {
	        	Log.e("+++", "ERROR autoFocus() " + e.getMessage());
	        }
        }
        
        try {
        	mCamera.takePicture(null, null, jpegHook);
	    } catch (Exception e) 
	    {
	    	Log.e("+++", "ERROR TakePicture() " + e.getMessage());
	    }

	}
	
	
	
	/**
	 * Turns the captured JPEG into an upright bitmap on a background thread, showing a progress
	 * dialog meanwhile when withProgress is set. It then restarts the preview and passes the
	 * bitmap to the listener.
	 */
	class MyPictureCallback implements Camera.PictureCallback 
	{
		private PhotoCallback externalListener = null;
    
		public MyPictureCallback(PhotoCallback listener) 
		{
			externalListener = listener;
		}
		
		
		public void onPictureTaken(final byte[] data, Camera camera) 
		{
			new AsyncTask<Void, Void, Void>() 
        	{
				
				private ProgressDialog progressDialog;
				private Bitmap result;
        		@Override
        		protected void onPreExecute() 
        		{
        			super.onPreExecute();
        			if (withProgress)
        			{
        				progressDialog = ProgressDialog.show(context, "", "Wait...", true);
        				progressDialog.show();
        			}
        		}

        		@Override
        		protected Void doInBackground(Void... arg0) 
        		{
        			 Bitmap b = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            
        			if (b == null)
        			{
        				Log.e("+++", "Decoded bitmap is NULL");
        				return null;
        			}
            
        			Matrix matrix = new Matrix();
        			// The front image is mirrored first, then every photo is turned 90 degrees
        			// clockwise, so a 640x480 JPEG becomes 480x640.
        			if (mFace)
        				matrix.preScale(-1.0f, 1.0f);
        			matrix.postRotate(90.0f);
            
                    result = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                    // The rotated copy is a new bitmap, so the decoded original can be recycled.
                    b.recycle();
                    return null;
        		}

        		@Override
        		protected void onPostExecute(Void result) 
        		{
        			// The camera stops its preview after takePicture, so the preview is restarted
        			// here before the listener runs.
        			reconnect();
        			
        			super.onPostExecute(result);
        			if (progressDialog != null)
        				progressDialog.dismiss();
        			
        			// this.result below is the task's bitmap field, since the parameter named
        			// result shadows it.
        			if (externalListener != null)
        				externalListener.OnResult(1, this.result);
        		}
        	}.execute(new Void[0]);
		} 
	}
	
	
	public void reconnect()
	{
        if (mCamera == null)
            return;
		
		mCamera.stopPreview();
		mCamera.startPreview();
	}
	
	
	/**
	 * Records from the held camera and the microphone into a new numbered .mp4 under VIDEO_PATH on
	 * external storage, for at most maxDuration milliseconds. On any failure the recorder is
	 * released, the camera is locked again and stateCallback.started is not called.
	 */
	@SuppressLint("NewApi") 
	@SuppressWarnings("deprecation")
	public void startVideo(int maxDuration)
	{
		try
		{
			mrec = new MediaRecorder();  

			// The camera must be unlocked before MediaRecorder can use it; stopVideo and the
			// failure path lock it back.
			mCamera.unlock();
			mrec.setCamera(mCamera);

			mrec.setPreviewDisplay(mHolder.getSurface());
			mrec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mrec.setAudioSource(MediaRecorder.AudioSource.MIC);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// Front recordings take the 480p profile of camera id 1; back recordings use the
				// default camera's 720p profile.
				if (mFace)
					mrec.setProfile(CamcorderProfile.get(1, CamcorderProfile.QUALITY_480P));
				else
					mrec.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
			}
			
			mrec.setPreviewDisplay(mHolder.getSurface());
			mrec.setMaxDuration(maxDuration);
			
			// File names count up from the time the CameraView was made, so a new view does not
			// overwrite earlier recordings.
			String timeStamp = ""+timeseed;
			timeseed ++;
			Pictures.checkDir(Environment.getExternalStorageDirectory() + VIDEO_PATH);
			innerFile = new File(Environment.getExternalStorageDirectory() + VIDEO_PATH + timeStamp + ".mp4");
     		mrec.setOutputFile(innerFile.getAbsolutePath());

     		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
     		{
     			// The orientation hint tells players to rotate the video: 270 degrees for the
     			// front camera, 90 for the back.
     			if (mFace)
     				mrec.setOrientationHint(270);
     			else
     				mrec.setOrientationHint(90);
     		}
     		
     		mrec.setOnInfoListener(new MediaRecorder.OnInfoListener()
     		{
     			@Override
     			public void onInfo(MediaRecorder mr, int what, int extra) 
     			{
     				// Reaching maxDuration stops and releases the recorder through stopVideo,
     				// which reports true to the state callback.
     				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
     					stopVideo(true);
     			}
     		});
     		
     		mrec.prepare();
     		mrec.start();
     		Log.i("+++", "Rec started. stateCallback");
     		if (stateCallback != null)
     			stateCallback.started();
		}catch (Exception e)
		{
			Log.i("+++", "Problem Start:" + e.getClass() + ":" + e.getMessage());
			mrec.release();
			mrec = null;
			if (mCamera != null)
				mCamera.lock();
		}
	}
	
	
	
	/**
	 * Resets and releases the recorder, locks the camera back and reports stopped(auto). Without
	 * an active recording it does nothing, so repeated calls have no further effect.
	 */
	public void stopVideo(boolean auto)
	{
		if (mrec != null)
		{
			mrec.reset();
			mrec.release();
			mrec = null;
			if (mCamera != null)
				mCamera.lock();
 		
			if (stateCallback != null)
				stateCallback.stopped(auto);
		}
	}
	
	
	
	/**
	 * File set by the latest startVideo; null before any call.
	 */
	public File getFile()
	{
		return innerFile;
	}
	
	
	public void setStateCallback(StateCallback stateCallback) {
		this.stateCallback = stateCallback;
	}
	
	
	public StateCallback getStateCallback() {
		return stateCallback;
	}
	
	
	/**
	 * Stored statically for all views and applied at the next tuneCamera call, not to the running
	 * preview.
	 */
	public void setFlashMode(int flashMode)
	{
		CameraView.useFlash = flashMode;
	}

}
