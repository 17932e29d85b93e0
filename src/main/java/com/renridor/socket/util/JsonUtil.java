/*
 * Fetches the firmware list over HTTP and turns it into FirmwareInfo objects: getJsonContent
 * downloads the body as text, and parseJsonString reads its "firmware" array, one FirmwareInfo per
 * entry.
 */
package com.renridor.socket.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	private static final String JSON_FIRMWARE = "firmware";
	private static final String JSON_URL1 = "url1";
	private static final String JSON_URL2 = "url2";
	private static final String JSON_PRODUCT_NAME = "name";
	private static final String JSON_VERSION = "version";
	private static final String JSON_RESET = "reset";
	private static final String JSON_TRUE = "true";
	private static final String JSON_FALSE = "false";

	/**
	 * 根据URL获取Json串
	 *
	 * @param urlStr
	 * @return
	 */
	public static String getJsonContent(String urlStr) {
		// Both timeouts are 3 s. A non-200 response or an IO error returns an empty string, so
		// callers must handle "". The connection is released either way.
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL(urlStr);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(3000);
			httpConn.setReadTimeout(3000);
			httpConn.setDoInput(true);
			httpConn.setRequestMethod("GET");
			int responseCode = httpConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return convertStream2Json(httpConn.getInputStream());
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return "";
	}

	/**
	 * 将输入流转换成json
	 *
	 * @param inputStream
	 * @return
	 */
	private static String convertStream2Json(InputStream inputStream) {
		// Reads the stream in 1 KB chunks into memory and decodes it with the platform default
		// charset; an IO error returns an empty string.
		String jsonStr = "";
		// ByteArrayOutputStream相当于内存输出流
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		// 将输入流转移到内存输出流中
		try {
			while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, len);
			}
			// 将内存流转换为字符串
			jsonStr = new String(out.toByteArray());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * 解析json
	 *
	 * @param jsonStr
	 * @return
	 */
	public static FirmwareInfo[] parseJsonString(String jsonStr) {
		// Holds as many entries as the list once it is read
		FirmwareInfo[] fwinfos = new FirmwareInfo[2];
		// If the text cannot be parsed or lacks the firmware array, the two-slot array of nulls
		// from above is returned, so callers must check entries for null.
		try {
			JSONObject jsonContent = new JSONObject(jsonStr);
			JSONArray firmware = jsonContent.getJSONArray(JSON_FIRMWARE);
			fwinfos = new FirmwareInfo[firmware.length()];
			for (int i = 0; i < firmware.length(); i++) {
				FirmwareInfo fwinfo = new FirmwareInfo();
				// A non-object entry throws ClassCastException, which this method does not catch.
				JSONObject item = (JSONObject) firmware.get(i);
				// 产品名称
				String product = item.getString(JSON_PRODUCT_NAME);
				fwinfo.setProductName(product);
				// 产品固件的版本号
				String version = item.getString(JSON_VERSION);
				fwinfo.setVersionNo(version);
				// 固件更新地址
				String url1 = item.getString(JSON_URL1);
				fwinfo.setUrl1(url1);
				// 固件标签是否允许reset，取false返回,默认为true
				boolean reset = true;
				// reset is true unless the key is present with the exact string value false.
				if (item.has(JSON_RESET) && item.getString(JSON_RESET).equals(JSON_FALSE)) {
					reset = false;
				}
				fwinfo.setReset(reset);
				// 备用更新固件地址
				if (item.has(JSON_URL2)) {
					String url2 = item.getString(JSON_URL2);
					fwinfo.setUrl2(url2);
				}
				fwinfos[i] = fwinfo;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return fwinfos;
	}
}
