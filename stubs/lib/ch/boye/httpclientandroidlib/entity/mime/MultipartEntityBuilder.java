/*
 * Stand-in for ch.boye.httpclientandroidlib, a repackaged Apache HttpClient for Android that no
 * registry serves: only the members the app calls, each handing the work on to
 * cz.msebera.android:httpclient, a served repackaging of Apache HttpClient and HttpMime.
 */
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;

import java.io.File;

public class MultipartEntityBuilder {

	private final cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder builder =
			cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder.create();

	public static MultipartEntityBuilder create() {
		return new MultipartEntityBuilder();
	}

	public MultipartEntityBuilder setMode(HttpMultipartMode mode) {
		builder.setMode(cz.msebera.android.httpclient.entity.mime.HttpMultipartMode.valueOf(mode.name()));
		return this;
	}

	public MultipartEntityBuilder addPart(String name, ByteArrayBody body) {
		builder.addPart(name, body);
		return this;
	}

	public MultipartEntityBuilder addBinaryBody(String name, File file, ContentType contentType, String filename) {
		builder.addBinaryBody(name, file, contentType.type, filename);
		return this;
	}

	public HttpEntity build() {
		return new HttpEntity(builder.build());
	}
}
