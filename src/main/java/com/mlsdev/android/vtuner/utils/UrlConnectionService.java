/*
 * Performs a blocking HTTP GET with 30-second connect and read timeouts, and returns the whole
 * body.
 */
package com.mlsdev.android.vtuner.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlConnectionService {

	private static final int TIMEOUT = 30000;

	/**
	 * The body of a GET request as UTF-8 text; a status other than 200 is an IOException.
	 */
	public static String getStringResponse(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		try {
			// A status other than 200 throws before the input stream is opened, so an error body
			// is never read here.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Disconnect runs on both success and failure, so the connection is released either
			// way.
			con.disconnect();
		}
	}
}
