/*
 * Stand-in for the two outside servers the app asks: the public geocoding web service behind
 * Api.geoSearch and the config list behind Api.init. It listens on a free loopback port and
 * answers from the app's own assets/points.dat and from stubs/host/apps.dat.
 */
package com.evvalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoServer {

	public static final String GEOCODE_PATH = "/maps/api/geocode/json";
	public static final String APPS_PATH = "/apps.dat";

	private final HttpServer server;

	public GeoServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(GEOCODE_PATH, exchange -> answer(exchange, geocode(exchange).toString().getBytes(StandardCharsets.UTF_8)));
		server.createContext(APPS_PATH, exchange -> answer(exchange, Files.readAllBytes(Paths.get("stubs/host/apps.dat"))));
		server.start();
	}

	public String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	/**
	 * Sets the properties Api reads its addresses from.
	 */
	public void pointAppHere() {
		System.setProperty("compass.geosearch", url(GEOCODE_PATH) + "?");
		System.setProperty("compass.apps", url(APPS_PATH));
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getRequestBody().readAllBytes();
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * One result per place whose city or country contains the address, ignoring case.
	 */
	private static JSONObject geocode(HttpExchange exchange) throws IOException {
		String address = "";
		String query = exchange.getRequestURI().getRawQuery();
		// Only the address parameter is read and any key or other parameter is ignored, so no
		// request is refused, whereas the public geocoding service answers REQUEST_DENIED without
		// a valid key.
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith("address="))
				address = URLDecoder.decode(pair.substring("address=".length()), "UTF-8").trim();
		try {
			JSONArray results = new JSONArray();
			String status = "INVALID_REQUEST";
			if (!address.isEmpty()) {
				String wanted = address.toLowerCase(Locale.ROOT);
				for (String line : Files.readAllLines(Paths.get("src/main/assets/points.dat"), Charset.forName("Windows-1251"))) {
					if (line.trim().isEmpty())
						continue;
					JSONObject place = new JSONObject(line);
					String city = place.optString("city"), country = place.optString("country");
					if (!city.toLowerCase(Locale.ROOT).contains(wanted) && !country.toLowerCase(Locale.ROOT).contains(wanted))
						continue;
					JSONObject location = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lon"));
					// Each result holds only formatted_address and geometry.location, while the
					// public service's results also carry fields such as address_components,
					// place_id and types.
					results.put(new JSONObject().put("formatted_address", city + ", " + country)
							.put("geometry", new JSONObject().put("location", location)));
				}
				status = results.length() > 0 ? "OK" : "ZERO_RESULTS";
			}
			return new JSONObject().put("status", status).put("results", results);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
