/*
 * Checks how Api.init reports this package's server address from the list GeoServer serves: code 0
 * with the address when the list names the package, code 4 with an empty address when it does not,
 * and ERROR_EMPTY_DATA with null when the list cannot be had.
 */
package com.evvalor.compass;

import static org.junit.Assert.assertEquals;

import com.evvalor.stubs.GeoServer;
import com.evvalor.tools.WebTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ServerConfigTest extends AppTestBase {

	@Test
	public void initFindsThisPackagesServerOrReportsNone() throws Exception {
		GeoServer server = new GeoServer();
		try {
			server.pointAppHere();
			List<String> results = new ArrayList<>();
			Api.init(app(), (code, uri) -> results.add(code + " " + uri));
			waitFor(() -> results.size() == 1);
			assertEquals("0 https://compass.example/api/", results.get(0));

			// Cleared so the next init starts with no address kept from the first call.
			AppTestBase.setStatic(Api.class, "SERVER_URI", null);
			// a list with no line for this package
			System.setProperty("compass.apps", server.url(GeoServer.GEOCODE_PATH));
			Api.init(app(), (code, uri) -> results.add(code + " " + uri));
			waitFor(() -> results.size() == 2);
			assertEquals("4 ", results.get(1));

			// a list the server does not have
			System.setProperty("compass.apps", server.url("/missing.dat"));
			Api.init(app(), (code, uri) -> results.add(code + " " + uri));
			waitFor(() -> results.size() == 3);
			assertEquals(WebTask.ERROR_EMPTY_DATA + " null", results.get(2));
		} finally {
			server.stop();
		}
	}
}
