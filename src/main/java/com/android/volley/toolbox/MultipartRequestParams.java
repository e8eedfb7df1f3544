/*
 * Collects text and file fields for a multipart/form-data upload and builds them into one Apache
 * HttpEntity.
 */
package com.android.volley.toolbox;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text and file fields of a multipart/form-data body, in the order they were put. A null key or
 * value is not added. getEntity builds the body with httpmime.
 */
public class MultipartRequestParams {

	/**
	 * LinkedHashMap keeps the order in which keys were put. Putting a key again replaces its value
	 * but keeps its first position.
	 */
	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	/**
	 * Holds the file fields, kept apart from text fields. getEntity therefore writes every text
	 * part before any file part, whatever order put was called in.
	 */
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public MultipartRequestParams() {
	}

	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void put(String key, File file) {
		if (key != null && file != null) {
			fileParams.put(key, file);
		}
	}

	/**
	 * Text fields go as UTF-8 text/plain parts, files as application/octet-stream parts named
	 * after the file. The entity's content type carries the boundary.
	 */
	public HttpEntity getEntity() {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Sets the charset for the part headers, so non-ASCII field names and file names are
		// encoded as UTF-8.
		builder.setCharset(Consts.UTF_8);
		ContentType textType = ContentType.create("text/plain", Consts.UTF_8);
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			builder.addTextBody(entry.getKey(), entry.getValue(), textType);
		}
		for (Map.Entry<String, File> entry : fileParams.entrySet()) {
			File file = entry.getValue();
			builder.addBinaryBody(entry.getKey(), file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
		}
		return builder.build();
	}
}
