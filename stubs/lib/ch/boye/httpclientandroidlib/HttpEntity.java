/*
 * Stand-in for ch.boye.httpclientandroidlib, a repackaged Apache HttpClient for Android that no
 * registry serves: only the members the app calls, each handing the work on to
 * cz.msebera.android:httpclient, a served repackaging of Apache HttpClient and HttpMime.
 */
package ch.boye.httpclientandroidlib;

import cz.msebera.android.httpclient.entity.HttpEntityWrapper;

public class HttpEntity extends HttpEntityWrapper {

	public HttpEntity(cz.msebera.android.httpclient.HttpEntity entity) {
		super(entity);
	}
}
