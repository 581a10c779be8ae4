/*
 * Application subclass that prepares shared state before any screen opens. It initialises Prefs,
 * keeps the application context in a static field, and opens the ActiveRecord database that holds
 * PointModel, with an index on id. On the first launch only, it seeds that database from a
 * locale-specific asset. Both asset readers expect one JSON object per line in Windows-1251 and
 * skip blank lines.
 */
package com.evvalor.compass;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.evvalor.tools.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kroz.activerecord.ActiveRecordBase;
import org.kroz.activerecord.ActiveRecordException;
import org.kroz.activerecord.Database;
import org.kroz.activerecord.DatabaseBuilder;

public class App extends Application {

	public static final String APP_PATH = "/COMPASS/";

	public static final String MARKET_URL = "https://play.google.com/store/apps/details?id=com.evvalor.compass";

	public static final boolean ADDS = false;
	private static final String DATABASE_NAME = "MagicCompasBase";
	private static final int DATABASE_VERSION = 6;

	/**
	 * Set once in initDB and read by other classes; these stay null if opening the database
	 * failed.
	 */
	public static volatile ActiveRecordBase activeRecordBase;
	public static volatile Database database;
	public static Context context;

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {

		// Prefs has to be ready before check() reads and writes its keys.
		Prefs.init(getApplicationContext());
		context = getApplicationContext();

		// initDB must run first, because on the first start check clears and fills PointModel.
		initDB();
		check();

		super.onCreate();
	}

	private void initDB() {
		DatabaseBuilder builder = new DatabaseBuilder(DATABASE_NAME);
		builder.addClass(PointModel.class);
		builder.addIndex(new DatabaseBuilder.Index(PointModel.class, "IDX_POINT_MODEL_ID", "id"));

		Database.setBuilder(builder);
		try {
			// An ActiveRecordException is only logged, and onCreate then continues into check().
			database = Database.createInstance(this, DATABASE_NAME, DATABASE_VERSION);
			database.open();
			activeRecordBase = ActiveRecordBase.createInstance(database);

			Log.i("+++", "Database Opened");
		} catch (ActiveRecordException e) {
			Log.e("+++", "Cannot open database " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void check() {

		// Only the first start wipes the points, loads the defaults and resets position to 0.
		if (Prefs.containsKey("check")) {
			Log.i("+++", "Database exists");
		} else {
			Log.i("+++", "Database to be create");

			PointModel.clear();
			Prefs.addIntProperty("position", 0);
			loadDefaultList(getApplicationContext());

			// The flag is written even if loadDefaultList returned false, so seeding is not tried
			// again on later starts.
			Prefs.addIntProperty("check", 1);
		}
	}

	public static List<CityModel> loadCityList(Context context) {
		List<CityModel> list = new ArrayList<CityModel>();
		BufferedReader reader = null;
		String s = null;
		try {
			// Reads city records, not saved points; the result is used only as a list in memory.
			reader = new BufferedReader(new InputStreamReader(context.getApplicationContext().getAssets().open("points.dat"), "Windows-1251"));
			while ((s = reader.readLine()) != null) {
				if (s.trim().equals(""))
					continue;

				// A malformed line ends the loop; the cities parsed before it are still returned,
				// and the bad line is logged.
				JSONObject obj = new JSONObject(s);
				CityModel item = new CityModel(obj);
				list.add(item);
			}
			Log.i("+++", "DB imported.");
		} catch (IOException e) {
			Log.e("+++", "IO Error importing db");
		} catch (JSONException e) {
			Log.e("+++", "JSON Error importing db LINE:" + s);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}

		// Never null: on any error the list holds only what was read before the failure.
		return list;
	}

	// точки по умолчанию
	public static boolean loadDefaultList(Context context) {
		BufferedReader reader = null;
		long currentTime = System.currentTimeMillis() / 1000;
		// Only Russian and English have their own files; any other language, for example "de",
		// opens "default-.dat".
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		if (!lang.equals("ru") && !lang.equals("en"))
			lang = "";
		String s = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open("default-" + lang + ".dat"), "Windows-1251"));
			// If the reader reports no data ready, a single fallback point is stored and the
			// method still returns true.
			if (reader.ready()) {
				while ((s = reader.readLine()) != null) {
					if (s.trim().equals(""))
						continue;

					JSONObject obj = new JSONObject(s);
					PointModel item = new PointModel(obj);
					// Records without an id or time get a fresh id and the load time in seconds.
					if (item.id == 0)
						item.id = PointModel.makeId();
					if (item.time == 0)
						item.time = currentTime;

					PointModel.store(item);
				}
			} else {
				Log.e("+++", "Cannot load defaults for language:" + lang);

				// в случае ошибки создадим атлантический океан
				PointModel m = new PointModel();
				m.name = "Atlantic Ocean";
				m.id = PointModel.makeId();
				m.time = currentTime;
				m.latitude = 0;
				m.longitude = 0;
				PointModel.store(m);
				return true;
			}

			Log.e("+++", "Loaded default points:" + PointModel.getAll().size());

		} catch (IOException e) {
			// Each failure returns false, but points stored before the failure remain in the
			// database.
			Log.e("+++", "IO Error importing db (inital) " + e.getClass().getName() +" " + e.getMessage());
			return false;
		} catch (JSONException e) {
			Log.e("+++", "JSON Error importing db LINE:" + s);
			return false;
		} catch (Exception e) {
			Log.e("+++", "Error importing db:"+e.getClass().getName()+":" + e.getMessage());
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}

		return true;
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
	}

	@Override public void onTerminate() {
		super.onTerminate();
	}
}
