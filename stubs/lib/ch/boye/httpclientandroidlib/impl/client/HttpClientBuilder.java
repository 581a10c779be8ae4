/*
 * Stand-in for ch.boye.httpclientandroidlib, a repackaged Apache HttpClient for Android that no
 * registry serves: only the members the app calls, each handing the work on to
 * cz.msebera.android:httpclient, a served repackaging of Apache HttpClient and HttpMime.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.client.HttpClient;

public class HttpClientBuilder {

	private final cz.msebera.android.httpclient.impl.client.HttpClientBuilder builder =
			cz.msebera.android.httpclient.impl.client.HttpClientBuilder.create();

	public static HttpClientBuilder create() {
		return new HttpClientBuilder();
	}

	public HttpClient build() {
		return new HttpClient(builder.build());
	}
}
