/*
 * Exercises the main screen as fixes, sensor events, swipes, touches and a photo download reach
 * it. Distance text and the colour of the circle behind it follow the latest fix, or the fixed
 * fallback position when permission is denied. Heading tests compare the dial and needle target
 * angles with values worked out from the same readings, declination and bearing. Other tests drag
 * the header and the side panel and wait on the looper clock until each settles, check the spirit
 * level's bubble against its circle, and serve a photo from a loopback server into the page and
 * the file cache.
 */
package com.evvalor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.dialogs.MenuDialog;
import com.evvalor.tools.FileCache;
import com.evvalor.tools.Prefs;
import com.evvalor.tools.Utils;
import com.evvalor.views.InertionView;
import com.evvalor.views.Waterpass;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

	/**
	 * The fallback position the distance and heading are measured from when there is no fix.
	 */
	private static final double PITER_LAT = 59.91744613647461, PITER_LON = 30.325057983398438;

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The drawable resource the distance circle was created from, telling red, blue and green
	 * apart.
	 */
	private static int circle(MainActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.dist_bg)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void distanceAndAccuracyFollowTheFixes() {
		grantLocation();
		MainActivity activity = startMain();
		PointModel target = currentPoint(activity);

		// Half a degree of latitude is about 55.6 km, shown as "56" km on a blue circle for a
		// network fix.
		fix(LocationManager.NETWORK_PROVIDER, target.latitude + 0.5, target.longitude);
		assertEquals(R.drawable.circle_blue, circle(activity));
		assertEquals("56", text(activity, R.id.distance));
		assertEquals(app().getString(R.string.label_km), text(activity, R.id.dist_unit));

		// A thousandth of a degree is about 111 m; a GPS fix turns the circle green and the unit
		// to metres.
		fix(LocationManager.GPS_PROVIDER, target.latitude + 0.001, target.longitude);
		assertEquals(R.drawable.circle_green, circle(activity));
		assertEquals("111", text(activity, R.id.distance));
		assertEquals(app().getString(R.string.label_m), text(activity, R.id.dist_unit));
	}

	@Test
	public void withoutPermissionTheFallbackPositionIsUsed() {
		MainActivity activity = startMain();
		// A denied result makes the screen fall back to the fixed position, with a toast.
		activity.onRequestPermissionsResult(889, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Until you grant the permission"));

		PointModel target = currentPoint(activity);
		float[] results = new float[3];
		Location.distanceBetween(PITER_LAT, PITER_LON, target.latitude, target.longitude, results);
		// Distance from the fallback in metres, divided by 1000 and rounded, is the km text; no
		// fix leaves the circle red.
		assertEquals("" + Math.round(results[0] / 1000), text(activity, R.id.distance));
		assertEquals(R.drawable.circle_red, circle(activity));
	}

	@Test
	public void headingTurnsTheDialAndTheNeedle() throws Exception {
		Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		grantLocation();
		MainActivity activity = startMain();
		// lying flat with magnetic north along the device's x axis: it heads west, 270 degrees
		send(accelerometer, 0f, 0f, 9.8f);
		send(magnetometer, 20f, 0f, -40f);

		// Declination at the fallback position, now, as the activity would compute it.
		float declination = new GeomagneticField((float) PITER_LAT, (float) PITER_LON, 0f,
				System.currentTimeMillis()).getDeclination();
		// The dial turns against the heading: with a declination of 10 it would be 360 - 280 = 80.
		float dial = 360 - (270 + declination);
		assertEquals(dial, angle(activity.compassView), 0.01f);
		PointModel target = currentPoint(activity);
		float[] results = new float[3];
		// results[1] is the initial bearing from the fallback to the target.
		Location.distanceBetween(PITER_LAT, PITER_LON, target.latitude, target.longitude, results);
		// the needle shows the bearing to head from here
		assertEquals(InertionView.normalize(results[1] + dial),
				InertionView.normalize(angle(activity.findViewById(R.id.needle))), 0.01f);
	}

	@Test
	public void aSwipeShowsTheNextPageWhichIsSavedAndRestored() {
		MainActivity activity = startMain();
		String distance = text(activity, R.id.distance);
		// Dragging 200 px to the left moves to page 1.
		activity.mPager.beginFakeDrag();
		activity.mPager.fakeDragBy(-200f);
		activity.mPager.endFakeDrag();
		// One second on the looper clock lets the page settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(1, activity.mPager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.arrow_left).getVisibility());
		// The page position is saved in Prefs as "position".
		assertEquals(1, Prefs.getIntProperty("position"));
		assertNotEquals(distance, text(activity, R.id.distance));

		// A new activity reads it back and opens on page 1.
		controller.pause().stop().destroy();
		assertEquals(1, startMain().mPager.getCurrentItem());
	}

	/**
	 * Builds a single-pointer event at (x, y), sends it to the view and recycles it.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void theHeaderGrowsWhenDraggedAndSnapsToAStableSize() {
		MainActivity activity = startMain();
		View page = page(activity, 0);
		View base = page.findViewById(R.id.base);
		// Header heights in pixels for 70 dp and 160 dp.
		int small = Utils.dp2px(70, activity), large = Utils.dp2px(160, activity);
		assertEquals(small, base.getLayoutParams().height);

		touch(page, MotionEvent.ACTION_DOWN, 100, 30);
		// Dragging down two thirds of the difference grows the header by the same amount; at
		// density 1 that is 70 + 60 = 130 px.
		touch(page, MotionEvent.ACTION_MOVE, 100, 30 + (large - small) * 2 / 3);
		assertEquals(small + (large - small) * 2 / 3, base.getLayoutParams().height);
		touch(page, MotionEvent.ACTION_UP, 100, 30 + (large - small) * 2 / 3);
		// After release the header animates; one second later it has settled at the large size.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(large, base.getLayoutParams().height);
	}

	@Test
	public void aPhotoNotInTheCacheIsFetchedShownAndCached() throws Exception {
		// A 40 by 40 PNG is served, so the shown bitmap's width proves it came from here.
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		HttpServer server = serve(Map.of("/photo.png", png.toByteArray()));
		try {
			PointModel point = PointModel.get(PointModel.getIds()[0]);
			// Stored before startMain so the page is built with the loopback URL.
			point.photo = base(server) + "/photo.png";
			PointModel.store(point);
			MainActivity activity = startMain();
			// The same cache directory and URL give the file the app writes; waiting on it covers
			// the background download.
			File cached = new FileCache(activity, Environment.getExternalStorageDirectory() + "/COMPASS/cache/").getFile(point.photo);
			waitFor(cached::exists);

			View photo = page(activity, 0).findViewById(R.id.photo);
			assertEquals(View.VISIBLE, photo.getVisibility());
			assertEquals(40, shownBitmap(photo).getWidth());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aTapOnTheCentreExplainsTheCircles() {
		MainActivity activity = startMain();
		activity.findViewById(R.id.center).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.choose_list);
		// Three rows, in the order red, blue, green.
		assertEquals(3, list.getAdapter().getCount());
		int[] texts = {R.string.explication_red, R.string.explication_blue, R.string.explication_green};
		for (int i = 0; i < texts.length; i++)
			assertEquals(app().getString(texts[i]), ((MenuDialog.MenuDialogItem) list.getAdapter().getItem(i)).text);
	}

	/**
	 * The bubble's offset from the centre of the level.
	 */
	private static int[] bubble(Waterpass level) {
		View bubble = level.getChildAt(0);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bubble.getLayoutParams();
		int centre = level.getWidth() / 2 - bubble.getWidth() / 2;
		return new int[]{params.leftMargin - centre, params.topMargin - centre};
	}

	@Test
	public void theBubbleMovesTowardTheTiltAndStaysInTheCircle() throws Exception {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		MainActivity activity = startMain();
		Waterpass level = activity.findViewById(R.id.waterpass);
		// Tilting toward x moves the bubble right, with no vertical offset.
		send(accelerometer, 1f, 0f, 9.7f);
		waitFor(() -> bubble(level)[0] > 0);
		assertEquals(0, bubble(level)[1]);

		// A strong tilt with no z must not push the bubble past the circle's edge.
		send(accelerometer, 9f, -9f, 0f);
		// Real time, not the looper clock, lets the bubble's movement run before the main thread
		// catches up.
		Thread.sleep(1500);
		idle();
		int[] offset = bubble(level);
		assertTrue(offset[1] > 0);
		double radius = level.getWidth() / 2.0 - level.getChildAt(0).getWidth() / 2.0;
		// One pixel of slack allows for rounding of the margins.
		assertTrue(Math.hypot(offset[0], offset[1]) <= radius + 1);
	}

	private static int panelPosition(MainActivity activity) {
		return ((FrameLayout.LayoutParams) activity.findViewById(R.id.panel_wrapper).getLayoutParams()).leftMargin;
	}

	@Test
	public void aTapOnTheHandleOpensAndClosesThePanel() {
		MainActivity activity = startMain();
		// One second on the looper clock lets the panel settle closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View panel = activity.findViewById(R.id.panel_wrapper);
		int closed = panelPosition(activity);
		// Closed, the panel sits off screen except for 50 dp.
		assertEquals(-panel.getWidth() + Utils.dp2px(50, activity), closed);

		for (int expected : new int[]{0, closed}) {
			// A tap 10 px from the right edge hits the handle; the first tap opens the panel to 0,
			// the second closes it again.
			touch(panel, MotionEvent.ACTION_DOWN, panel.getWidth() - 10, 10);
			touch(panel, MotionEvent.ACTION_UP, panel.getWidth() - 10, 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(expected, panelPosition(activity));
		}
	}
}
