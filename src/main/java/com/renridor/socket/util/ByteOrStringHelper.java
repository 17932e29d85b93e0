package com.renridor.socket.util;

import java.nio.charset.Charset;

/**
 * Converts between the text that device frames carry and Java strings, both ways in UTF-8.
 */
public class ByteOrStringHelper {

	private static final Charset CHARSET = Charset.forName("UTF-8");

	public static String ByteToString(byte[] bytes) {
		return new String(bytes, CHARSET);
	}

	public static byte[] StringToByte(String str) {
		return str.getBytes(CHARSET);
	}
}
