/*
 * Drives the app's real classes under Robolectric and checks a number of separate rules, each test
 * building its own input through helpers inherited from AppTestBase and through Robolectric
 * shadows of Android services. Several tests touch app-wide state, such as App.database, the
 * stored points and the instance handed out by OndyLocationService.getInstance. The expected
 * values are what pin each rule down: the wording of ages, the switch from metres to kilometres,
 * which location source counts, how WebTask codes a reply, and how an import treats a bad line.
 * Two private helpers build inputs: latitudeAt turns a distance into a position, and withAssets
 * turns text into a context's assets.
 */
package com.evvalor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evvalor.tools.FileCache;
import com.evvalor.tools.ImageProc;
import com.evvalor.tools.OndyLocationService;
import com.evvalor.tools.Prefs;
import com.evvalor.tools.WebTask;
import com.evvalor.views.RoundImageView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public class RulesTest extends AppTestBase {

	@Test
	public void timeAgoPicksTheUnitAtEachThreshold() {
		// Times are Unix seconds: 0 reads as never and any future time as now. The cases expect
		// whole units with the unit kept plural, so 40 days reads as 1 months and 400 days as 1
		// years, and 25 hours is still counted in hours.
		long now = System.currentTimeMillis() / 1000;
		long minute = 60, hour = 60 * minute, day = 24 * hour;
		Object[][] cases = {
				{0L, "never"}, {now + hour, "now"}, {now - 30, "now"}, {now - 2 * minute, "2 minutes ago"},
				{now - 3 * hour, "3 hours ago"}, {now - 25 * hour, "25 hours ago"}, {now - 2 * day, "2 days ago"},
				{now - 40 * day, "1 months ago"}, {now - 400 * day, "1 years ago"}};
		for (Object[] c : cases)
			assertEquals(c[1], MainActivity.getTimeAgo(app(), (Long) c[0]));
	}

	/**
	 * The latitude north of the target at which a fix is that many metres away.
	 */
	private static double latitudeAt(PointModel target, double metres) {
		// Searches along the meridian between the target and one degree north, roughly 111 km, so
		// any distance under that can be found; the distances used here are at most 12.6 km.
		double low = target.latitude, high = target.latitude + 1;
		float[] results = new float[1];
		// Sixty halvings shrink the one-degree bracket to about 2^-60 degrees, well under what a
		// double resolves at these latitudes.
		for (int i = 0; i < 60; i++) {
			double middle = (low + high) / 2;
			Location.distanceBetween(middle, target.longitude, target.latitude, target.longitude, results);
			// Low starts at the target, at distance 0, and only moves while it stays nearer than
			// the wanted distance, so the result lies at or just under it; this is why 2999.7 m
			// can be expected to read 2999 and not 3000.
			if (results[0] < metres) low = middle;
			else high = middle;
		}
		return low;
	}

	@Test
	public void distanceIsTruncatedMetresBelow3000AndRoundedKilometresFrom() {
		grantLocation();
		MainActivity activity = startMain();
		// The test takes the point with the first id to be the one whose distance the activity
		// shows.
		PointModel target = PointModel.get(PointModel.getIds()[0]);
		TextView distance = activity.findViewById(R.id.distance), unit = activity.findViewById(R.id.dist_unit);
		// far enough apart and late enough for the GPS request's 10 m and 1 s
		Object[][] cases = {{2999.7, "2999", "m"}, {12600.0, "13", "km"}, {3000.2, "3", "km"}};
		for (Object[] c : cases) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			fix(LocationManager.GPS_PROVIDER, latitudeAt(target, (Double) c[0]), target.longitude);
			// The number and unit views are read together: 2999.7 m gives 2999 m, cut rather than
			// rounded, 3000.2 m already gives 3 km, and 12600 m gives 13 km, rounded up from 12.6.
			assertEquals(c[1] + " " + c[2], distance.getText() + " " + unit.getText());
		}
	}

	private static List<Integer> listen(OndyLocationService service) {
		List<Integer> sources = new ArrayList<>();
		// Each delivered fix is recorded only by its source, so the tests compare sequences of
		// sources.
		service.setListener((location, source) -> sources.add(source));
		service.open();
		// Idling lets the service finish whatever it delivers while opening; clearing afterwards
		// leaves the returned list, which the listener keeps filling, with only what each test
		// then causes.
		idle();
		sources.clear();
		return sources;
	}

	private static ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
	}

	@Test
	public void aGpsFixOutranksTheNetworkUntilGpsGoesOff() {
		OndyLocationService service = OndyLocationService.getInstance(app());
		List<Integer> sources = listen(service);
		// A network fix comes first, then a GPS fix about 110 m north is taken over it; two
		// seconds later a network fix about 55 km away still gets no callback, so the list holds
		// just NET then GPS.
		fix(LocationManager.NETWORK_PROVIDER, 10, 10);
		fix(LocationManager.GPS_PROVIDER, 10.001, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		fix(LocationManager.NETWORK_PROVIDER, 10.5, 10);
		assertEquals(List.of(OndyLocationService.SOURCE_NET, OndyLocationService.SOURCE_GPS), sources);

		// the network's fixes show it is on: its level once GPS goes off
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		// Once GPS is off, the level falls to SOURCE_NET and the listener's last call carries NET
		// as well, although no new fix arrived.
		assertEquals(OndyLocationService.SOURCE_NET, service.getAccuracy());
		assertEquals(OndyLocationService.SOURCE_NET, (int) sources.get(sources.size() - 1));
	}

	@Test
	public void withoutGpsTheNetworkThatReportedItselfOnIsTheBest() {
		OndyLocationService service = OndyLocationService.getInstance(app());
		List<Integer> sources = listen(service);
		// No network fix is ever sent here; turning the network provider off and back on is its
		// only sign of being on, and the test expects that alone to make SOURCE_NET the level once
		// GPS goes off after one GPS fix.
		locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		fix(LocationManager.GPS_PROVIDER, 10, 10);
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals(OndyLocationService.SOURCE_NET, service.getAccuracy());
		assertEquals(OndyLocationService.SOURCE_NET, (int) sources.get(sources.size() - 1));
	}

	@Test
	public void jsonRequestsReportTheServersStatus() throws Exception {
		// One reply per outcome: a status of OK gives code 0 with the object, any other status or
		// no status gives ERROR_SERVER_REPORT with the object, an empty body gives
		// ERROR_EMPTY_DATA and text that is not JSON gives ERROR_JSON_INCORRECT, the last two with
		// null.
		String[][] answers = {{"/ok", "{\"status\":\"OK\",\"value\":1}"}, {"/denied", "{\"status\":\"REQUEST_DENIED\"}"},
				{"/nostatus", "{\"value\":1}"}, {"/empty", ""}, {"/text", "not json"}};
		Map<String, byte[]> bodies = new HashMap<>();
		for (String[] answer : answers)
			bodies.put(answer[0], answer[1].getBytes(StandardCharsets.UTF_8));
		HttpServer server = serve(bodies);
		String base = base(server);
		List<String> results = new ArrayList<>();
		try {
			for (String[] answer : answers) {
				new WebTask(app(), base + answer[0], "", (code, json) -> results.add(code + " " + json)).execute();
				// Each request waits for its own result before the next starts, so results line up
				// with answers; indexOf finds the row by identity, since arrays do not override
				// equals.
				waitFor(() -> results.size() == Arrays.asList(answers).indexOf(answer) + 1);
			}
		} finally {
			// Stopped in finally so the port is released even when a wait fails.
			server.stop(0);
		}
		assertEquals(Arrays.asList("0 {\"value\":1}",
				WebTask.ERROR_SERVER_REPORT + " {\"status\":\"REQUEST_DENIED\"}",
				WebTask.ERROR_SERVER_REPORT + " {\"value\":1}",
				WebTask.ERROR_EMPTY_DATA + " null",
				WebTask.ERROR_JSON_INCORRECT + " null"), results);

		// With the default network inactive, the task is only constructed, never executed, and its
		// result is read at once: the test expects the no-network case to call back from the
		// constructor.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		new WebTask(app(), base + "/ok", "", (code, json) -> results.add(code + " " + json));
		assertEquals(WebTask.ERROR_NO_NETWORK + " null", results.get(results.size() - 1));
	}

	@Test
	public void pointsAreUpdatedByIdGetFreeIdsAndReadNullWhenNone() throws Exception {
		List<PointModel> points = PointModel.getAll();
		PointModel first = points.get(0);
		first.name = "Renamed";
		// Storing a point whose id already exists updates that point: the count stays the same and
		// the new name reads back by id.
		PointModel.store(first);
		assertEquals(points.size(), PointModel.getAll().size());
		assertEquals("Renamed", PointModel.get(first.id).name);

		// ids of a moment ahead are taken; when it comes, makeId skips them
		long start = System.currentTimeMillis() + 2000, taken = 500;
		// One transaction keeps the 500 inserts quick, and the assertion after it checks the clock
		// had not yet reached start, so every taken id was stored before its moment came.
		App.database.beginTransaction();
		for (long id = start; id < start + taken; id++) {
			PointModel point = new PointModel();
			point.id = id;
			PointModel.store(point);
		}
		App.database.setTransactionSuccessful();
		App.database.endTransaction();
		assertTrue(System.currentTimeMillis() < start);
		while (System.currentTimeMillis() < start)
			Thread.sleep(1);
		// If the clock reads start, ids start through start + 499 are in use, so makeId is
		// expected to give start + 500.
		assertEquals(start + taken, PointModel.makeId());

		// After clear, getAll gives null, not an empty list.
		PointModel.clear();
		assertNull(PointModel.getAll());
	}

	/**
	 * A context whose assets are the given files.
	 */
	private static Context withAssets(String... nameAndText) throws Exception {
		// Builds a temporary zip laid out like an APK, each name stored under assets/ and its text
		// encoded as Windows-1251, the charset the tests read real assets with. Arguments
		// alternate name and text; an odd count fails at the last name.
		File apk = File.createTempFile("assets", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (int i = 0; i < nameAndText.length; i += 2) {
				zip.putNextEntry(new ZipEntry("assets/" + nameAndText[i]));
				zip.write(nameAndText[i + 1].getBytes(Charset.forName("Windows-1251")));
			}
		}
		// Reflection is needed because this constructor and addAssetPath are not part of the
		// public SDK.
		AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		return new ContextWrapper(app()) {
			@Override public AssetManager getAssets() {
				return assets;
			}

			// Returning the wrapper itself keeps code that goes through getApplicationContext on
			// these assets instead of the real app's.
			@Override public Context getApplicationContext() {
				return this;
			}
		};
	}

	@Test
	public void aMalformedLineEndsAnImportButKeepsTheLinesBefore() throws Exception {
		// Each file holds a good line, a malformed one and a further line, and only the line
		// before the malformed one is expected to survive.
		Context context = withAssets(
				"points.dat", "{\"continent\":\"Europe\",\"country\":\"Italy\",\"city\":\"Rome\",\"lat\":41.9,\"lon\":12.5}\n{oops\n"
						+ "{\"continent\":\"Europe\",\"country\":\"Spain\",\"city\":\"Madrid\",\"lat\":40.4,\"lon\":-3.7}\n",
				"default-en.dat", "{\"name\":\"Rome\",\"latitude\":41.9,\"longitude\":12.5}\n{oops\n{\"name\":\"Madrid\"}\n");
		List<CityModel> cities = App.loadCityList(context);
		assertEquals(1, cities.size());
		assertEquals("Rome", cities.get(0).city);

		// Cleared first so the count covers only this import; loadDefaultList is expected to
		// return false for the broken file while still keeping Rome.
		PointModel.clear();
		assertFalse(App.loadDefaultList(context));
		assertEquals(1, PointModel.getAll().size());
		assertEquals("Rome", PointModel.getAll().get(0).name);
	}

	@Test
	public void anotherLanguageReadsTheDefaultsWithoutALanguage() throws Exception {
		// A copy of the current configuration switched to German; the context made from it is
		// expected to fall back to default-.dat, the asset with no language in its name, and to
		// report success.
		Configuration config = new Configuration(app().getResources().getConfiguration());
		config.setLocale(Locale.GERMAN);
		PointModel.clear();
		assertTrue(App.loadDefaultList(app().createConfigurationContext(config)));

		List<String> expected = new ArrayList<>();
		// Expected names come from that asset line by line, so the stored points must keep the
		// file's order.
		for (String line : new String(app().getAssets().open("default-.dat").readAllBytes(), "Windows-1251").split("\n"))
			expected.add(new JSONObject(line).getString("name"));
		List<String> names = new ArrayList<>();
		for (PointModel point : PointModel.getAll())
			names.add(point.name);
		assertEquals(expected, names);
	}

	@Test
	public void aShorterSavedArrayLeavesNoTrailingEntries() {
		// Saving a one-item list over a three-item one must drop the k_1 and k_2 entries the
		// longer list left, not only rewrite the first.
		Prefs.saveArray(Arrays.asList("a", "b", "c"), "k");
		Prefs.saveArray(Arrays.asList("x"), "k");
		assertEquals(List.of("x"), Prefs.loadArray("k"));
		assertFalse(Prefs.containsKey("k_1"));
		assertFalse(Prefs.containsKey("k_2"));
	}

	@Test
	public void cacheFileNamesAreStableAndDistinctAndAMissingFolderClears() {
		String a = "http://photos.example/a.jpg", b = "http://photos.example/b.jpg";
		// Names must depend only on the URL: the same URL twice gives one name, two URLs give two.
		assertEquals(FileCache.makeFilename(a), FileCache.makeFilename(a));
		assertNotEquals(FileCache.makeFilename(a), FileCache.makeFilename(b));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "photos");
		// The constructor is expected to create the folder, since delete returns true only for an
		// existing empty folder; clear must then cope with the folder being gone.
		FileCache cache = new FileCache(app(), folder.getPath());
		assertTrue(folder.delete());
		cache.clear();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void picturesKeepTheirBitmapAndDrawAtTheirMeasuredSize() {
		// Native graphics mode makes bitmaps real, so drawn pixels can be read back; rotateBitmap
		// is given a copy so red stays usable whatever happens to that input.
		Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// no turn gives the same, unchanged picture back
		assertFalse(ImageProc.rotateBitmap(red.copy(Bitmap.Config.ARGB_8888, false), 0).isRecycled());

		Bitmap screen = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		RoundImageView view = new RoundImageView(app());
		// This first draw comes before any bitmap is set, so a view with no picture must draw
		// without failing.
		view.draw(new Canvas(screen));
		view.setImageBitmap(red);
		// An exact 50 by 50 measure and layout give the view the size it draws at; the centre
		// pixel at 25,25 then falls inside the picture and must be red.
		int exactly50 = View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY);
		view.measure(exactly50, exactly50);
		view.layout(0, 0, 50, 50);
		view.draw(new Canvas(screen));
		assertEquals(Color.RED, screen.getPixel(25, 25));
	}
}
