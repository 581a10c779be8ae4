/*
 * Stand-in for ch.boye.httpclientandroidlib, a repackaged Apache HttpClient for Android that no
 * registry serves: only the members the app calls, each handing the work on to
 * cz.msebera.android:httpclient, a served repackaging of Apache HttpClient and HttpMime.
 */
package ch.boye.httpclientandroidlib;

public class HttpResponse {

	private final cz.msebera.android.httpclient.HttpResponse response;

	public HttpResponse(cz.msebera.android.httpclient.HttpResponse response) {
		this.response = response;
	}

	/**
	 * Null when the response has no body.
	 */
	public HttpEntity getEntity() {
		return response.getEntity() == null ? null : new HttpEntity(response.getEntity());
	}
}
