package com.evvalor.compass;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds one city record parsed from a JSON line, preferring locale-suffixed keys and falling back
 * to the plain key.
 */
public class CityModel {

	public static volatile int seed;

	public int id;
	public String photo;
	public String continent;
	public String country;
	public String city;
	public double lat;
	public double lon;

	public CityModel() {
	}

	public CityModel(JSONObject obj) {
		// For locale "ru" it reads "country_ru" and falls back to "country" when that value is
		// missing or empty; the same applies to continent and city.
		String lang = Locale.getDefault().getLanguage();
		this.id = makeId();
		this.continent = obj.optString("continent_" + lang);
		if (this.continent == null || this.continent.equals(""))
			this.continent = obj.optString("continent");
		this.country = obj.optString("country_" + lang);
		if (this.country == null || this.country.equals(""))
			this.country = obj.optString("country");
		this.city = obj.optString("city_" + lang);
		if (this.city == null || this.city.equals(""))
			this.city = obj.optString("city");
		this.photo = obj.optString("photo");
		this.lat = obj.optDouble("lat");
		this.lon = obj.optDouble("lon");
	}

	/**
	 * Ids come from a static counter, so they are unique only within one process run and start at
	 * 1 again after a restart.
	 */
	public static int makeId() {
		seed++;
		return seed;
	}
}
