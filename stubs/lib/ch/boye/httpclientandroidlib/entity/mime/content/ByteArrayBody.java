/*
 * Stand-in for ch.boye.httpclientandroidlib, a repackaged Apache HttpClient for Android that no
 * registry serves: only the members the app calls, each handing the work on to
 * cz.msebera.android:httpclient, a served repackaging of Apache HttpClient and HttpMime.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

import ch.boye.httpclientandroidlib.entity.ContentType;

public class ByteArrayBody extends cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody {

	public ByteArrayBody(byte[] data, ContentType contentType, String filename) {
		super(data, contentType.type, filename);
	}
}
