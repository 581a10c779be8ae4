/*
 * Runs the app under Robolectric as the host would, builds MainActivity on demand, and puts the
 * app's static singletons back to null after every test so the next test's App starts from
 * nothing. Helpers drive what the screen reacts to: the main looper, simulated location fixes,
 * sensor events, menu dialogs and a loopback HTTP server. Others read private view state by
 * reflection, the angle a dial turns to and the bitmap a photo view shows. Sensors and permissions
 * have to be set before startMain so the activity finds them when it is created.
 */
package com.evvalor.compass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.evvalor.tools.CompassService;
import com.evvalor.tools.OndyLocationService;
import com.evvalor.tools.Prefs;
import com.evvalor.views.InertionView;
import com.evvalor.views.RoundImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Runs the app as the host does: App, then MainActivity. The app's singletons live as long as
 * the process, which here outlives each test, so they are reset after every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Set by startMain and null if a test never started the activity.
	 */
	protected ActivityController<MainActivity> controller;

	@After
	public void resetProcess() throws Exception {
		// Takes the activity through the rest of its lifecycle so it stops listening before the
		// singletons are cleared.
		if (controller != null)
			controller.pause().stop().destroy();
		// Each of these fields outlives the test in the shared process, so without clearing them
		// the next test would see this test's services, preferences and server address.
		setStatic(CompassService.class, "instance", null);
		setStatic(OndyLocationService.class, "instance", null);
		setStatic(OndyLocationService.class, "best_accuracy_now", 0);
		setStatic(Prefs.class, "settings", null);
		setStatic(Prefs.class, "editor", null);
		setStatic(Api.class, "SERVER_URI", null);
	}

	/**
	 * getDeclaredField finds only fields declared in that exact class, and setAccessible lets
	 * private statics be written; a null receiver is how a static field is set.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected MainActivity startMain() {
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs whatever the activity posted to the main looper while starting.
		idle();
		return controller.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets background work finish and its results reach the main thread, 5 s at most.
	 */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 250 tries of 20 ms make the 5 s limit; the condition is checked before each sleep, so a
		// condition already true costs no wait.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		// Fails the test if the condition is still false when the time is up.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Taps an item of the menu dialog showing now.
	 */
	protected static void pickMenuItem(int position) {
		// Clicks the row at that zero-based position of the latest dialog's list, then runs what
		// the click posted.
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.choose_list);
		shadowOf(list).performItemClick(position);
		idle();
	}

	protected static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Time and elapsed realtime are set to now so the fix counts as current; the shadow
	 * LocationManager hands it to the registered listeners.
	 */
	protected static void fix(String provider, double lat, double lon) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/**
	 * A loopback server of the test's own that answers each path with its body.
	 */
	protected static HttpServer serve(Map<String, byte[]> bodies) throws IOException {
		// Port 0 lets the system choose a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bodies.forEach((path, body) -> server.createContext(path, exchange -> {
			// A length of -1 tells HttpExchange no body follows, since 0 would mean a chunked
			// body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}));
		server.start();
		return server;
	}

	protected static String base(HttpServer server) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/**
	 * The view of the main screen's page at that position.
	 */
	protected static View page(MainActivity activity, int position) {
		// instantiateItem returns the fragment the adapter holds for that position, whose view
		// holds the page's widgets.
		return ((PageFragment) activity.mAdapter.instantiateItem(activity.mPager, position)).getView();
	}

	/**
	 * The point of the page showing now.
	 */
	protected static PointModel currentPoint(MainActivity activity) {
		// Page positions index PointModel.getIds(), so page n shows the n-th stored point.
		return PointModel.get(PointModel.getIds()[activity.mPager.getCurrentItem()]);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static Sensor addSensor(int type) {
		// The sensor must be added before startMain for the activity to register a listener on it.
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	/**
	 * The angle a dial or needle is turning to.
	 */
	protected static float angle(InertionView view) throws Exception {
		// targetAngle is private, so it is read by reflection.
		Field field = InertionView.class.getDeclaredField("targetAngle");
		field.setAccessible(true);
		return field.getFloat(view);
	}

	/**
	 * The bitmap a page's round photo view shows.
	 */
	protected static Bitmap shownBitmap(View photo) throws Exception {
		Field field = RoundImageView.class.getDeclaredField("bitmap");
		field.setAccessible(true);
		return (Bitmap) field.get(photo);
	}

	protected static void send(Sensor sensor, float x, float y, float z) {
		// Delivers the x, y and z values to every listener registered for that sensor.
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build();
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(event);
	}
}
