package jeus.servlet.engine.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jeus.servlet.http.CaseInsensitiveHeaderNameMap;

/**
 * One part of a multipart body as the parser meets it: its headers and a stream over its body,
 * which ends at the next boundary. The stream is valid only until the iterator moves on.
 */
final class RequestItem {
	private final CaseInsensitiveHeaderNameMap<String> headers;
	private final String fieldName;
	private final String contentType;
	private final String name;
	private final InputStream stream;

	RequestItem(CaseInsensitiveHeaderNameMap<String> headers, String fieldName, String name, InputStream stream) {
		this.headers = headers;
		this.fieldName = fieldName;
		this.name = name;
		this.stream = stream;
		List<String> types = headers.get("Content-Type");
		this.contentType = (types == null || types.isEmpty()) ? null : types.get(0);
	}

	CaseInsensitiveHeaderNameMap<String> getHeaders() {
		return headers;
	}

	String getFieldName() {
		return fieldName;
	}

	String getContentType() {
		return contentType;
	}

	/**
	 * A part without a file name in its Content-Disposition is a plain form field.
	 */
	boolean isFormField() {
		return name == null;
	}

	/**
	 * The file name the client submitted, or null for a form field.
	 */
	String getName() {
		return name;
	}

	InputStream openStream() throws IOException {
		return stream;
	}
}
