/*
 * Builds a multipart/form-data request body in memory and passes the server's reply on unparsed.
 * getBody asks getParams and getFileParts for the parts and writes each one through writeTextPart
 * or writeFilePart, which open it with the boundary line. It then ends the body with the closing
 * delimiter. The boundary is fixed per instance, so the Content-Type from getBodyContentType and
 * the body name the same delimiter. The listener given at construction receives the response that
 * parseNetworkResponse wrapped.
 */
package com.beldevio.android.appexe.UIParts;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A Volley request whose body is multipart/form-data. Subclasses supply the text fields through
 * getParams and the file parts through getFileParts. The response is handed over as the raw
 * NetworkResponse.
 */
public abstract class VolleyMultipartRequest extends Request<NetworkResponse> {

	private static final String TWO_HYPHENS = "--";
	private static final String LINE_END = "\r\n";
	/**
	 * It is "apiclient-" followed by the clock in milliseconds, fixed once for the request's life
	 * so header and body agree.
	 */
	private final String boundary = "apiclient-" + System.currentTimeMillis();

	private final Response.Listener<NetworkResponse> listener;

	public VolleyMultipartRequest(int method, String url,
			Response.Listener<NetworkResponse> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data;boundary=" + boundary;
	}

	/**
	 * Writes each text field, then each file part, then the closing boundary. Text is encoded as
	 * UTF-8.
	 */
	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			Map<String, String> params = getParams();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					writeTextPart(bos, entry.getKey(), entry.getValue());
				}
			}
			Map<String, DataPart> files = getFileParts();
			if (files != null) {
				for (Map.Entry<String, DataPart> entry : files.entrySet()) {
					writeFilePart(bos, entry.getKey(), entry.getValue());
				}
			}
			// The final delimiter carries "--" on both sides of the boundary; it marks the end of
			// the last part.
			write(bos, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
			return bos.toByteArray();
		} catch (IOException e) {
			// A write failure yields null rather than a partial body.
			return null;
		}
	}

	/**
	 * The file parts, keyed by form field name. None by default.
	 */
	protected Map<String, DataPart> getFileParts() throws AuthFailureError {
		return null;
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
		try {
			// The cache entry is derived from the response headers; the response itself is passed
			// through as is.
			return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(NetworkResponse response) {
		listener.onResponse(response);
	}

	private void writeTextPart(ByteArrayOutputStream bos, String name, String value)
			throws IOException {
		write(bos, TWO_HYPHENS + boundary + LINE_END);
		write(bos, "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
		write(bos, "Content-Type: text/plain; charset=UTF-8" + LINE_END);
		write(bos, LINE_END);
		// A null value is written as an empty field, so the part is still sent.
		write(bos, (value == null ? "" : value) + LINE_END);
	}

	private void writeFilePart(ByteArrayOutputStream bos, String name, DataPart part)
			throws IOException {
		write(bos, TWO_HYPHENS + boundary + LINE_END);
		write(bos, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ part.getFileName() + "\"" + LINE_END);
		// A null or blank type leaves out the part's Content-Type line.
		if (part.getType() != null && part.getType().trim().length() > 0) {
			write(bos, "Content-Type: " + part.getType() + LINE_END);
		}
		write(bos, LINE_END);
		// Null content gives a file part with headers but no bytes.
		if (part.getContent() != null) {
			bos.write(part.getContent());
		}
		// This line end separates the raw bytes from the next boundary line.
		write(bos, LINE_END);
	}

	private static void write(ByteArrayOutputStream bos, String text) throws IOException {
		// Every header and text value is encoded as UTF-8.
		bos.write(text.getBytes("UTF-8"));
	}

	/**
	 * One file of a multipart body: its file name, bytes and MIME type.
	 */
	public static class DataPart {
		private String fileName;
		private byte[] content;
		private String type;

		public DataPart(String name, byte[] data, String mimeType) {
			fileName = name;
			content = data;
			type = mimeType;
		}

		public String getFileName() {
			return fileName;
		}

		public byte[] getContent() {
			return content;
		}

		public String getType() {
			return type;
		}
	}
}
