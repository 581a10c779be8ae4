/*
 * Stand-in for ch.boye.httpclientandroidlib, a repackaged Apache HttpClient for Android that no
 * registry serves: only the members the app calls, each handing the work on to
 * cz.msebera.android:httpclient, a served repackaging of Apache HttpClient and HttpMime.
 */
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;

import java.io.IOException;

public class HttpClient {

	private final cz.msebera.android.httpclient.client.HttpClient client;

	public HttpClient(cz.msebera.android.httpclient.client.HttpClient client) {
		this.client = client;
	}

	public HttpResponse execute(HttpPost request) throws IOException {
		return new HttpResponse(client.execute(request));
	}
}
