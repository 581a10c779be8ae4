/*
 * Stand-in for ch.boye.httpclientandroidlib, a repackaged Apache HttpClient for Android that no
 * registry serves: only the members the app calls, each handing the work on to
 * cz.msebera.android:httpclient, a served repackaging of Apache HttpClient and HttpMime.
 */
package ch.boye.httpclientandroidlib.entity;

public final class ContentType {

	public static final ContentType MULTIPART_FORM_DATA =
			new ContentType(cz.msebera.android.httpclient.entity.ContentType.MULTIPART_FORM_DATA);

	public final cz.msebera.android.httpclient.entity.ContentType type;

	private ContentType(cz.msebera.android.httpclient.entity.ContentType type) {
		this.type = type;
	}

	public static ContentType create(String mimeType) {
		return new ContentType(cz.msebera.android.httpclient.entity.ContentType.create(mimeType));
	}
}
