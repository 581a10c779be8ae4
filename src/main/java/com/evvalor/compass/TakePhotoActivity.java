/*
 * Full-screen camera screen that crops a circular photo. A dark mask with a round hole is laid
 * over the preview, and the hole's size and place come from the screen width. When a shot comes
 * back, the same circle is scaled to the bitmap's size, cut out as a square and masked round. The
 * result is then saved to a fixed file and handed to MainActivity.setCameraBitmap before the
 * screen finishes with RESULT_OK. The camera is opened in onResume and released in onPause and
 * onDestroy, and the toggles for the front camera and the flash reopen it so that the new setting
 * takes effect.
 */
package com.evvalor.compass;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evvalor.tools.ImageProc;
import com.evvalor.tools.ImageUtils;
import com.evvalor.tools.Pictures;
import com.evvalor.tools.Utils;
import com.evvalor.views.CameraView;

import java.io.File;

public class TakePhotoActivity extends Activity {
	private ImageButton doShot, photoCancel;
	/**
	 * Vertical offset added to the hole's centre and to the crop top; it is never assigned, so it
	 * stays 0.
	 */
	private float TOP_PANEL_SIZE;
	private Bitmap currentBitmap;

	private FrameLayout cameraContainer;
	private View cameraShader;
	private ImageView background;
	private CameraView cameraView;
	private Camera mCamera;
	private boolean mFace = false;
	private int mFlash = CameraView.FLASH_OFF;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_takephoto);

		cameraContainer = (FrameLayout) findViewById(R.id.camera_container);
		cameraShader = findViewById(R.id.camera_shader);
		background = (ImageView) findViewById(R.id.photo_mask);
		doShot = (ImageButton) findViewById(R.id.profile_shot);
		photoCancel = (ImageButton) findViewById(R.id.profile_photo_close);

		Bitmap mask = Bitmap.createBitmap(MainActivity.getScreenWidth(this),
				MainActivity.getScreenHeight(this),
				Bitmap.Config.ARGB_4444);

		// Partly transparent black over the whole screen; cutHole then clears the circle where the
		// preview shows through.
		mask.eraseColor(0xAA000000);
		
		// Radius in screen pixels: on a 1080-pixel-wide screen with dp2px(10) giving 30, the
		// radius is 540 - 30 = 510.
		final float radius = MainActivity.getScreenWidth(this)/2
				-Utils.dp2px(10, this);
		final float centerY = MainActivity.getScreenWidth(this)/2
				+ TOP_PANEL_SIZE+Utils.dp2px(5, this);
		
		
		ImageProc.cutHole(mask, mask.getWidth()/2.0f, centerY, radius, false);
		
		background.setImageBitmap(mask);
		

		doShot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraView.doPhoto(new CameraView.PhotoCallback() {

					@Override
					public void OnResult(int res, Bitmap bitmap) {
						Log.i("+++", "Picture taken "+
								(bitmap==null 
								? "NULL" 
								: (bitmap.getWidth()+"x"+bitmap.getHeight())));
						// A shot that could not be decoded leaves the camera open for another one.
						if (bitmap == null)
							return;
						
						// Maps the on-screen radius to bitmap pixels by width: a 2160-pixel-wide
						// bitmap on a 1080 screen turns 510 into 1020.
						float curRadius = radius*bitmap.getWidth()/MainActivity.getScreenWidth(TakePhotoActivity.this);
						float curTop = bitmap.getHeight()*
								(TOP_PANEL_SIZE+Utils.dp2px(5, TakePhotoActivity.this))/
								MainActivity.getScreenWidth(TakePhotoActivity.this);
						// Square crop of side 2*curRadius centred horizontally;
						// Bitmap.createBitmap throws if this square runs past the bitmap's edges.
						currentBitmap = Bitmap.createBitmap(bitmap,
								(int)(bitmap.getWidth()/2 -  curRadius), 
								(int)curTop, 
								(int)(curRadius*2), 
								(int)(curRadius*2));
						ImageProc.cutHole(currentBitmap, 
								currentBitmap.getWidth()/2, 
								currentBitmap.getHeight()/2, 
								currentBitmap.getHeight()/2, 
								true);
					
						// Every shot is written to the same file path, in the app's folder.
						Pictures.checkDir(Environment.getExternalStorageDirectory() + App.APP_PATH);
						ImageUtils.saveImage(new File(Environment.getExternalStorageDirectory() + App.APP_PATH + "tt.jpg"), 
								currentBitmap);
						// The source frame is freed only after the crop, which holds its own
						// pixels, has been saved.
						bitmap.recycle();
						
						MainActivity.setCameraBitmap(currentBitmap);
						
						setResult(RESULT_OK);
						finish();						
					}
					
				});
			}
		});
		
		photoCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});
	}


	@Override
	protected void onResume() {
		// The camera is opened before super.onResume, and connectCamera does nothing if one is
		// already held.
		connectCamera("resume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, null);
		super.onBackPressed();
	}
	


	public void connectCamera(String reason) {		
		// Guard against opening a second camera when one is already connected.
		if (mCamera != null) return;

		mCamera = CameraView.getCameraInstance(mFace);
		cameraView = new CameraView(this, mCamera);
		cameraView.setFlashMode(mFlash);

		// Rotates the preview by 180 degrees; the shot bitmap itself is not touched here.
		mCamera.setDisplayOrientation(180);
		
		// Clears any old preview view so that only the new CameraView sits in the container.
		if (cameraContainer.getChildCount() != 0)
			cameraContainer.removeAllViews();
		
		FrameLayout.LayoutParams lp = 
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.MATCH_PARENT);
		cameraContainer.addView(cameraView, lp);

		// The shader covers the container while no camera is held and is hidden once the preview
		// is attached.
		cameraShader.setVisibility(View.GONE);
		Log.i("+++", "Release camera");
	}

	public void releaseCamera() {
		Log.i("+++", "Release camera");
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			// Nulling the field lets the next connectCamera open a camera again.
			mCamera = null;
		}

		cameraShader.setVisibility(View.VISIBLE);
		
		if (cameraContainer.getChildCount() != 0)
			cameraContainer.removeAllViews();
	}


	public void cameraToggle() {
		// mFace is passed to getCameraInstance on the reconnect, so the switch only takes effect
		// through release and reconnect.
		mFace = !mFace;
		releaseCamera();
		connectCamera("cameraToggle");
	}

	/**
	 * Cycles off → on → auto → off and returns the new value.
	 */
	public int cameraFlashToggle() {
		// Relies on the modes from FLASH_OFF to FLASH_AUTO being consecutive ints; reconnecting
		// applies the new mode through setFlashMode.
		mFlash++;
		if (mFlash > CameraView.FLASH_AUTO)
			mFlash = CameraView.FLASH_OFF;

		releaseCamera();
		connectCamera("flash Toggle");
		return mFlash;
	}

}
