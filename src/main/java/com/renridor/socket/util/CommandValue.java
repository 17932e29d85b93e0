/*
 * Defines the shared constants for the device socket protocol: the product names that mark a
 * supported speaker, single-byte option values, and two-byte command prefixes. Most prefixes are
 * literal arrays, but five are built by static helpers while the interface initialises. Each of
 * those helpers starts from a zeroed two-byte array and sets one byte. The array constants are
 * mutable, so any code that writes into one changes it for every later reader.
 */
package com.renridor.socket.util;

public interface CommandValue {
	/**
	 * DevEntity compares a reported product name against these two strings exactly, case included,
	 * to decide whether a device is kept.
	 */
	String PRODUCT_NAD_MT1 = "NAD MT1";
	String PRODUCT_NAD_MT2 = "NAD MT2";

	byte WHA_STAND_ALONE = 0x00;
	byte WHA_MASTER = 0x01;
	byte WHA_FOLLOW = 0x02;

	byte STEREO_NORMAL = 0x00;
	byte STEREO_LEFT = 0x01;
	byte STEREO_RIGHT = 0x02;

	byte POWER_BATTERY = 0x00;
	byte POWER_CABLE = 0x01;

	byte EXIT_WHA = 0;

	byte ENTER_WHA = 0x01;

	int port = 50001;

	byte ECO_DISABLE = 0;
	byte ECO_ENABLE = 1;

	byte RADIO_STOP = 0x00;
	byte RADIO_PLAY = 0x01;

	byte WIRELESSECURITY_NONE = 0x00;
	byte WIRELESSECURITY_WEP = 0x01;
	byte WIRELESSECURITY_WPA = 0x02;
	byte WIRELESSECURITY_WPA2 = 0x03;

	byte CIPHER_TKIP = 0x00;
	byte CIPHER_AES = 0x01;

	byte[] GET_FIRMWAREVERSION = buildGetFirmwareVersion();
	byte[] GET_PRODUCTNAME = buildGetProductName();
	byte[] GET_DEVICENAME = buildGetDeviceName();
	byte[] SET_DEVICENAME = new byte[] {0x02, 0x01};
	byte[] SET_SSID = new byte[] {0x03, 0x01};
	byte[] SET_WIRELESSECURITY = new byte[] {0x03, 0x02};
	byte[] SET_CIPHER = new byte[] {0x03, 0x03};
	byte[] RESET_DEV_PASSPHRASE = new byte[] {0x03, 0x04};
	byte[] APPLY_WIRELESSNETWORKCONFIGURATION = new byte[] {0x03, 0x07};
	byte[] SET_BASSGAIN = new byte[] {0x04, 0x03};
	byte[] GET_BASSGAIN = new byte[] {0x04, 0x02};
	byte[] GET_MIDGAIN = new byte[] {0x04, 0x0C};
	byte[] SET_MIDGAIN = new byte[] {0x04, 0x0D};
	byte[] GET_TREBGAIN = new byte[] {0x04, 0x06};
	byte[] SET_TREBGAIN = new byte[] {0x04, 0x07};
	byte[] GET_WHA_STATUS = new byte[] {0x05, 0x02};
	byte[] SET_WHA_STATUS = new byte[] {0x05, 0x03};
	byte[] GET_VOLUME = new byte[] {0x05, 0x04};
	byte[] SET_VOLUME = new byte[] {0x05, 0x05};
	byte[] GET_ECO_FEATURE = new byte[] {0x05, 0x06};
	byte[] SET_ECO_FEATURE = new byte[] {0x05, 0x07};
	byte[] GET_STEREO_FEATURE = new byte[] {0x05, 0x10};
	byte[] SET_STEREO_FEATURE = new byte[] {0x05, 0x11};
	byte[] SET_INTERNET_GRADE = buildSetInternetGrade();
	byte[] GET_POWER_CABLE_STATUS = new byte[] {0x06, 0x02};
	byte[] SET_RADIO_URI = buildSetRadioUri();
	byte[] SET_RADIO_STOP = new byte[] {0x07, 0x01};
	byte[] GET_RADIO_PLAYBACK = new byte[] {0x07, 0x02};

	/**
	 * Only the second byte is set, giving {0x00, 0x04}; the first byte keeps Java's default zero.
	 */
	static byte[] buildGetFirmwareVersion() {
		byte[] cmd = new byte[2];
		cmd[1] = 0x04;
		return cmd;
	}

	static byte[] buildGetProductName() {
		byte[] cmd = new byte[2];
		cmd[1] = 0x05;
		return cmd;
	}

	/**
	 * Only the first byte is set, giving {0x02, 0x00}, the same leading byte as SET_DEVICENAME.
	 */
	static byte[] buildGetDeviceName() {
		byte[] cmd = new byte[2];
		cmd[0] = 0x02;
		return cmd;
	}

	static byte[] buildSetInternetGrade() {
		byte[] cmd = new byte[2];
		cmd[0] = 0x06;
		return cmd;
	}

	static byte[] buildSetRadioUri() {
		byte[] cmd = new byte[2];
		cmd[0] = 0x07;
		return cmd;
	}
}
