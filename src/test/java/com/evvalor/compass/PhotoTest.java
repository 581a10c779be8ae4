/*
 * Takes a photo for the current point through TakePhotoActivity with shadow cameras: CameraStandIn
 * for all tests, BrokenCamera where a shot must fail. openCamera taps the panel's photo view,
 * captures the started intent and builds the camera activity from it, and returnToMain hands its
 * result back in the order an activity stack would. Native graphics mode gives real bitmap
 * encoding and decoding. The tests check a good shot stored as the point's photo and shown again
 * after a restart, an undecodable shot leaving the camera open, and closing the camera leaving the
 * point unchanged.
 */
package com.evvalor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import com.evvalor.stubs.CameraStandIn;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@Config(shadows = CameraStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppTestBase {

	private MainActivity activity;
	private ActivityController<TakePhotoActivity> camera;
	private Intent intent;

	/**
	 * Grants location and starts the main screen before the camera can be opened from it.
	 */
	private TakePhotoActivity openCamera() {
		grantLocation();
		activity = startMain();
		// the pages have photo views too
		activity.findViewById(R.id.panel_wrapper).findViewById(R.id.photo).performClick();
		// The intent the main screen started for a result, reused to build the camera and to
		// deliver its result.
		intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The main activity goes to the background as it would while the camera is on top.
		controller.pause().stop();
		camera = Robolectric.buildActivity(TakePhotoActivity.class, intent).setup();
		return camera.get();
	}

	/**
	 * Pauses the camera, gives the main screen its result and resumes it, then stops and destroys
	 * the camera; the result arrives with no data.
	 */
	private void returnToMain(TakePhotoActivity shot) {
		camera.pause();
		shadowOf(activity).receiveResult(intent, shadowOf(shot).getResultCode(), null);
		controller.start().resume();
		camera.stop().destroy();
		idle();
	}

	private View currentPhotoView() {
		return page(activity, activity.mPager.getCurrentItem()).findViewById(R.id.photo);
	}

	@Test
	public void theShotBecomesTheCurrentPointsPhoto() throws Exception {
		TakePhotoActivity shot = openCamera();
		shot.findViewById(R.id.profile_shot).performClick();
		// The camera finishes once the shot has been handled in the background.
		waitFor(shot::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(shot).getResultCode());
		// The shot is written as tt.jpg under the app's directory.
		assertTrue(new File(Environment.getExternalStorageDirectory() + App.APP_PATH + "tt.jpg").length() > 0);

		returnToMain(shot);
		PointModel point = currentPoint(activity);
		// The point's photo is named from its id, not a URL.
		assertEquals("photo-" + point.id, point.photo);
		assertEquals(View.VISIBLE, currentPhotoView().getVisibility());

		// the page is built anew from the stored point and the image cache
		controller.pause().stop().destroy();
		activity = startMain();
		View photo = currentPhotoView();
		assertEquals(View.VISIBLE, photo.getVisibility());
		assertNotNull(shownBitmap(photo));
	}

	/**
	 * A camera whose shot is no picture.
	 */
	@Implements(Camera.class)
	public static class BrokenCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(new byte[]{1, 2, 3}, null);
		}
	}

	@Test
	@Config(shadows = BrokenCamera.class)
	public void aShotThatCannotBeDecodedLeavesTheCameraOpen() throws Exception {
		TakePhotoActivity shot = openCamera();
		shot.findViewById(R.id.profile_shot).performClick();
		// Waits until the latest dialog, shown while the shot is handled, closes.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(shot.isFinishing());
	}

	@Test
	public void closingTheCameraChangesNothing() {
		// Closing finishes the camera with RESULT_CANCELED.
		TakePhotoActivity shot = openCamera();
		shot.findViewById(R.id.profile_photo_close).performClick();
		assertTrue(shot.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(shot).getResultCode());

		returnToMain(shot);
		// The first point keeps its empty photo and its page hides the photo view.
		assertEquals("", PointModel.get(PointModel.getIds()[0]).photo);
		assertEquals(View.GONE, currentPhotoView().getVisibility());
	}
}
