/*
 * Finds this app's server URI in a remote tab-separated config list and runs address geocoding
 * requests that it turns into PointModel objects. Both methods work asynchronously through WebTask
 * and report through a ResultCallback: code 0 on success, otherwise a WebTask error code. The URI
 * found is kept in the static SERVER_URI. The system properties "compass.apps" and
 * "compass.geosearch" replace the default base URLs when set.
 */
package com.evvalor.compass;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.evvalor.tools.Pictures;
import com.evvalor.tools.ResultCallback;
import com.evvalor.tools.WebTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api {

	private final static String APPS_URI = "http://config.example/apps.dat";
	private static String SERVER_URI;
	private static String SERVER_URI_GEOSEARCH = "http://maps.googleapis.com/maps/api/geocode/json?";

	/**
	 * The point type codes index R.array.point_types in PageFragment.showPoint, and TYPE_MAN is
	 * the only type that shows a state label there.
	 */
	protected final static int TYPE_HERE = 0;
	protected final static int TYPE_CITY = 1;
	protected final static int TYPE_POI = 2;
	protected final static int TYPE_MAN = 3;

	public static void init(final Context context, final ResultCallback<String> cb) {

		Pictures.checkDir(Environment.getExternalStorageDirectory() + "/COMPASS/");

		new WebTask(context, System.getProperty("compass.apps", APPS_URI), new ResultCallback<String>() {
			@Override public void onResult(int code, String data) {
				if (code == 0 && data != null) {
					String dataArr[] = data.split("\n");
					for (String item : dataArr) {
						String uriArr[] = item.split("\t");
						if (uriArr[0].equals(context.getPackageName())) {
							SERVER_URI = uriArr[1];
							// The callback runs once for every line that matches this package, not
							// only for the first.
							cb.onResult(0, SERVER_URI);
							Log.i("+++", "Server URI got success:" + SERVER_URI);
						}
					}

					// ERROR_NOT_FOUND with an empty string means no line named this package.
					if (SERVER_URI == null) {
						cb.onResult(WebTask.ERROR_NOT_FOUND, "");
						Log.e("+++", "Cannot found web configuration in " + APPS_URI);
					}
				} else {
					Log.e("+++", "API init failed. code:" + code + " data:" + data);
					// A non-zero transport code is passed on as it is; code 0 with null data
					// becomes ERROR_EMPTY_DATA.
					cb.onResult(code != 0 ? code : WebTask.ERROR_EMPTY_DATA, null);
				}
			}
		}).execute();
	}

	public static void geoSearch(Context context, final String query, final ResultCallback<List<PointModel>> cb) {

		String str = query;
		try {
			// The query is URL-encoded, so "Red Square" is sent as "Red+Square"; if the encoding
			// is refused, the raw query is sent.
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("+++", "ENCODE Error:" + str);
			e.printStackTrace();
		}

		String webRequest = "sensor=false&address=" + str;

		// This WebTask form takes an extra empty string and hands the parsed response to a
		// JSONObject callback.
		new WebTask(context, System.getProperty("compass.geosearch", SERVER_URI_GEOSEARCH) + webRequest, "", new ResultCallback<JSONObject>() {
			@Override public void onResult(int code, JSONObject result) {

				// A non-zero code returns at once with a null list; result is read only when the
				// code is 0.
				if (code != 0) {
					Log.e("+++", "result code is not 0");
					cb.onResult(code, null);
					return;
				}

				if (result.optString("status") != null) {
					Log.i("+++", "Response comes, status:" + result.optString("status"));
				}

				JSONArray arr = result.optJSONArray("results");

				// Entries lacking geometry.location are skipped, so cb can get 0 with an empty
				// list. A missing or empty results array gives ERROR_EMPTY_DATA.
				if (arr != null && arr.length() > 0) {
					List<PointModel> list = new ArrayList<>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.optJSONObject(i);
						if (item == null)
							continue;
						JSONObject geometry = item.optJSONObject("geometry");
						if (geometry == null)
							continue;
						JSONObject location = geometry.optJSONObject("location");
						if (location == null)
							continue;

						// Every geocoded hit gets a fresh in-memory id, the city type, state 0,
						// and the current time in whole seconds.
						PointModel point = new PointModel();
						point.id = PointModel.makeId();
						point.name = item.optString("formatted_address");
						point.photo = item.optString("point");
						point.type = TYPE_CITY;
						// optDouble gives NaN when lat or lng is absent.
						point.latitude = location.optDouble("lat");
						point.longitude = location.optDouble("lng");
						point.state = 0;
						point.time = System.currentTimeMillis() / 1000;

						list.add(point);
					}
					cb.onResult(0, list);
					Log.i("+++", "search result:" + result.toString());
				} else {
					Log.e("+++", "No results found:" + result.toString());
					cb.onResult(WebTask.ERROR_EMPTY_DATA, null);
				}
			}
		}).execute();
	}

}
