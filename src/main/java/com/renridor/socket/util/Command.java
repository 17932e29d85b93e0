/*
 * Builds and parses the byte frames exchanged with a device. Every frame built here has byte 0 set
 * to 0, byte 1 holding the frame length minus 2, and byte 2 a checksum. Bytes 3–4 hold a two-byte
 * code from CommandValue, and any payload starts at byte 5. Most settings have a request builder,
 * an isGetX test that matches a reply's code, and a parser that reads the value at byte 5. getSum
 * must run after every other byte is filled, since it sums bytes 3 onward.
 */
package com.renridor.socket.util;

public class Command{

	/**
	 * Returned by the recv methods in place of text when a reply is too short or fails its
	 * checksum.
	 */
	public static final String REQUEST_FAILED = "request failed";
 
	
	/**
	 * Eagerly created shared instance; the class has no instance fields, so callers on any thread
	 * share no mutable state through it.
	 */
	private static final Command mInstance=new Command();
	public static final Command getInstance(){
		return mInstance;
	}
	
	/*get product name */
	public byte[] getProductName() {
		// A bare query frame: 5 bytes with no payload, so the length byte is 3 (5 − 2).
		byte commond[] = new byte[5];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_PRODUCTNAME[0];
		commond[4] = CommandValue.GET_PRODUCTNAME[1];
		// The checksum is written last because getSum reads bytes 3 onward, which must already
		// hold the code.
		commond[2] = getSum(commond);
		return commond;
	}
	public String recvProductName(byte[] buffer) {
		if (hasPayload(buffer) && checkSum(buffer)) {
			// Text runs from byte 5 for buffer[1] − 3 bytes, the length byte minus the checksum
			// and two code bytes; a 12-byte reply has buffer[1] = 10 and decodes 7 bytes.
			return ByteOrStringHelper.ByteToString(subBytes(buffer, 5, buffer[1] - 3));
		}
		return REQUEST_FAILED;
	}
	/*get Device name*/
	public byte[] getDeviceName() {
		byte commond[] = new byte[5];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_DEVICENAME[0];
		commond[4] = CommandValue.GET_DEVICENAME[1];
		commond[2] = getSum(commond);
		return commond;
	}
	public String recvDeviceName(byte[] buffer) {
		if (!hasPayload(buffer)) {
			return REQUEST_FAILED;
		}
		// Read only after hasPayload, so the length is at least 3 and the frame fits the buffer.
		int len = buffer[1];
		if (checkSum(buffer)) {
			return ByteOrStringHelper.ByteToString(subBytes(buffer, 5, len - 3));
		}
		return REQUEST_FAILED;
	}
	/* Set Device name */
	public byte[] setDeviceName(String name) {
		// The frame is 5 header bytes plus the encoded name; a 4-byte name gives 9 bytes and a
		// length byte of 7. Names over 125 bytes wrap the length byte when it is cast.
		byte[] namebyte = ByteOrStringHelper.StringToByte(name);
		int len = 5 + namebyte.length;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_DEVICENAME[0];
		commond[4] = CommandValue.SET_DEVICENAME[1];
		for (int i = 5; i < len; i++) {
			commond[i] = namebyte[i - 5];
		}
		commond[2] = getSum(commond);
		return commond;
	}
	/**
	 * Matches only the code at bytes 3–4, with no length or checksum test; the array must have at
	 * least 5 bytes.
	 */
	public boolean isGetDeviceName(byte bs[]) {
		if (bs != null && bs[3] == CommandValue.GET_DEVICENAME[0]
				&& bs[4] == CommandValue.GET_DEVICENAME[1]) {
			return true;
		} else {
			return false;
		}
	}
	/* Set SSID*/
	public byte[] setSSID(String name) {
		// Same layout as setDeviceName, with the SSID text as payload.
		byte[] namebyte = ByteOrStringHelper.StringToByte(name);
		int len = 5 + namebyte.length;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_SSID[0];
		commond[4] = CommandValue.SET_SSID[1];
		for (int i = 5; i < len; i++) {
			commond[i] = namebyte[i - 5];
		}
		commond[2] = getSum(commond);
		return commond;
	}
	/*Set WirelessSecurity*/
	public byte[] setWirelessSecurity(String name) {
		// The one-byte payload holds the security mode; namebyte is used only for its length.
		byte[] namebyte = new byte[1];
		int len = 5 + namebyte.length;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_WIRELESSECURITY[0];
		commond[4] = CommandValue.SET_WIRELESSECURITY[1];
		// Names match case-insensitively; an unrecognized name leaves byte 5 at 0 from array
		// initialization.
		if ("NONE".equalsIgnoreCase(name)) {
			commond[5] = CommandValue.WIRELESSECURITY_NONE;
		} else if ("WEP".equalsIgnoreCase(name)) {
			commond[5] = CommandValue.WIRELESSECURITY_WEP;
		} else if ("WPA".equalsIgnoreCase(name)) {
			commond[5] = CommandValue.WIRELESSECURITY_WPA;
		} else if ("WPA2".equalsIgnoreCase(name)) {
			commond[5] = CommandValue.WIRELESSECURITY_WPA2;
		}
		commond[2] = getSum(commond);
		return commond;
	}
	/*set Cipher*/
	public byte[] setCipher(String name) {
		byte[] namebyte = new byte[1];
		int len = 5 + namebyte.length;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_CIPHER[0];
		commond[4] = CommandValue.SET_CIPHER[1];
		// Only AES and TKIP are recognized; any other name leaves the mode byte 0.
		if ("AES".equalsIgnoreCase(name)) {
			commond[5] = CommandValue.CIPHER_AES;
		} else if ("TKIP".equalsIgnoreCase(name)) {
			commond[5] = CommandValue.CIPHER_TKIP;
		}
		commond[2] = getSum(commond);
		return commond;
	}
	/*  Set passphrase*/
	public byte[] setPassword(String pass) {
		// Passphrase bytes follow the code from byte 5, as in setDeviceName.
		byte[] passbyte = ByteOrStringHelper.StringToByte(pass);
		int len = 5 + passbyte.length;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.RESET_DEV_PASSPHRASE[0];
		commond[4] = CommandValue.RESET_DEV_PASSPHRASE[1];
		for (int i = 5; i < len; i++) {
			commond[i] = passbyte[i - 5];
		}
		commond[2] = getSum(commond);
		return commond;
	}
	/* Apply Wireless Network Configuration*/
	public byte[] setReboot() {
		// Sends the apply-wireless-configuration code with no payload.
		byte commond[] = new byte[5];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.APPLY_WIRELESSNETWORKCONFIGURATION[0];
		commond[4] = CommandValue.APPLY_WIRELESSNETWORKCONFIGURATION[1];
		
		commond[2] = getSum(commond);
		return commond;
	}
	/* Get WHA Status*/
	public byte[] getWHAStatus() {
		int len = 5;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_WHA_STATUS[0];
		commond[4] = CommandValue.GET_WHA_STATUS[1];
		commond[2] = getSum(commond);
		return commond;
	}
	/* Set WHA Status */
	public byte[] setWHAStatus(byte mode) {
		// One mode byte at index 5, so the length byte is 4.
		int len = 5 + 1;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_WHA_STATUS[0];
		commond[4] = CommandValue.SET_WHA_STATUS[1];
		commond[5] = mode;
		commond[2] = getSum(commond);
		return commond;
	}
	/**
	 * Also requires 6 bytes, so the parser can read the mode at byte 5.
	 */
	public boolean isGetWHAStatus(byte bs[]) {
		if (bs != null && bs.length >= 6 && bs[3] == CommandValue.GET_WHA_STATUS[0]
				&& bs[4] == CommandValue.GET_WHA_STATUS[1]) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Stand-alone, unknown codes and short replies all give DEFAULT; only the master and follow
	 * codes map elsewhere.
	 */
	public DevEntity.WHA_STATUS getWHAStatus(byte bs[]) {
		if (bs == null  || bs.length < 6) {
			return DevEntity.WHA_STATUS.DEFAULT;
		}
		if (bs[5] == CommandValue.WHA_MASTER) {
			return DevEntity.WHA_STATUS.MASTER;
		} else if (bs[5] == CommandValue.WHA_FOLLOW) {
			return DevEntity.WHA_STATUS.FOLLOW;
		} else if (bs[5] == CommandValue.WHA_STAND_ALONE) {
			return DevEntity.WHA_STATUS.DEFAULT;
		} else {
			return DevEntity.WHA_STATUS.DEFAULT;
		}
	} 
	/**
	 * Same mapping as the array overload, for a mode byte already taken from a reply.
	 */
	public DevEntity.WHA_STATUS getWHAStatus(byte status) {
		if (status == CommandValue.WHA_MASTER) {
			return DevEntity.WHA_STATUS.MASTER;
		} else if (status == CommandValue.WHA_FOLLOW) {
			return DevEntity.WHA_STATUS.FOLLOW;
		} else if (status == CommandValue.WHA_STAND_ALONE) {
			return DevEntity.WHA_STATUS.DEFAULT;
		} else {
			return DevEntity.WHA_STATUS.DEFAULT;
		}
	}
	/**
	 * The int gain is narrowed to its low 8 bits; e.g. 200 becomes the byte −56 (0xC8).
	 */
	public byte[] setBassGain(int i) {
		int len = 6;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_BASSGAIN[0];
		commond[4] = CommandValue.SET_BASSGAIN[1];
		commond[5] = (byte) i;
		commond[2] = getSum(commond);
		return commond;
	}
	public byte[] getBassGain() {
		int len = 5;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_BASSGAIN[0];
		commond[4] = CommandValue.GET_BASSGAIN[1];
		commond[2] = getSum(commond);
		return commond;
	}
	public boolean isGetBassGain(byte bs[]) {
		if (bs != null && bs[3] == CommandValue.GET_BASSGAIN[0]
				&& bs[4] == CommandValue.GET_BASSGAIN[1]) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * A null or short reply gives 0, which looks the same as a real gain of 0.
	 */
	public byte getBassGain(byte bs[]) {
		if (bs == null || bs.length < 6) {
			return 0;
		} else {
			return bs[5];
		}
	}
	/**
	 * Same frame as setBassGain with the mid-gain code.
	 */
	public byte[] setMidGain(int i) {
		int len = 6;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_MIDGAIN[0];
		commond[4] = CommandValue.SET_MIDGAIN[1];
		commond[5] = (byte) i;
		commond[2] = getSum(commond);
		return commond;
	}
	public byte[] getMidGain() {
		int len = 5;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_MIDGAIN[0];
		commond[4] = CommandValue.GET_MIDGAIN[1];
		commond[2] = getSum(commond);
		return commond;
	}
	public boolean isGetMidGain(byte bs[]) {
		if (bs != null && bs[3] == CommandValue.GET_MIDGAIN[0]
				&& bs[4] == CommandValue.GET_MIDGAIN[1]) {
			return true;
		} else {
			return false;
		}
	}
	public byte getMidGain(byte bs[]) {
		if (bs == null || bs.length < 6) {
			return 0;
		} else {
			return bs[5];
		}
	}
	public byte[] setTrebGain(int i) {
		int len = 6;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_TREBGAIN[0];
		commond[4] = CommandValue.SET_TREBGAIN[1];
		commond[5] = (byte) i;
		commond[2] = getSum(commond);
		return commond;
	}
	public byte[] getTrebGain() {
		int len = 5;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_TREBGAIN[0];
		commond[4] = CommandValue.GET_TREBGAIN[1];
		commond[2] = getSum(commond);
		return commond;
	}
	public boolean isGetTrebGain(byte bs[]) {
		if (bs != null && bs[3] == CommandValue.GET_TREBGAIN[0]
				&& bs[4] == CommandValue.GET_TREBGAIN[1]) {
			return true;
		} else {
			return false;
		}
	}
	public byte getTrebGain(byte bs[]) {
		if (bs == null || bs.length < 6) {
			return 0;
		} else {
			return bs[5];
		}
	}
	/**
	 * The volume is narrowed to one byte the same way as the gain setters.
	 */
	public byte[] setVolume(int i) {
		int len = 6;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_VOLUME[0];
		commond[4] = CommandValue.SET_VOLUME[1];
		commond[5] = (byte) i;
		commond[2] = getSum(commond);
		return commond;
	}
	public byte[] getVolume() {
		int len = 5;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_VOLUME[0];
		commond[4] = CommandValue.GET_VOLUME[1];
		commond[2] = getSum(commond);
		return commond;
	}
	public boolean isGetVolume(byte bs[]) {
		if (bs != null && bs.length >= 6 && bs[3] == CommandValue.GET_VOLUME[0]
				&& bs[4] == CommandValue.GET_VOLUME[1]) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * i is an offset past the code bytes, so i = 0 reads byte 5. There is no bounds check here;
	 * isGetVolume only guarantees that byte 5 exists.
	 */
	public byte getVolume(byte bs[], int i) {
		return bs[i + 5];
	}
	public byte[] setEcoFeature(byte i) {
		int len = 6;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_ECO_FEATURE[0];
		commond[4] = CommandValue.SET_ECO_FEATURE[1];
		commond[5] = i;
		commond[2] = getSum(commond);
		return commond;
	}
	public byte[] getEcoFeature() {
		int len = 5;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_ECO_FEATURE[0];
		commond[4] = CommandValue.GET_ECO_FEATURE[1];
		commond[2] = getSum(commond);
		return commond;
	}
	public boolean isGetEcoFeature(byte bs[]) {
		if (bs != null && bs[3] == CommandValue.GET_ECO_FEATURE[0]
				&& bs[4] == CommandValue.GET_ECO_FEATURE[1]) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Only ECO_ENABLE yields true; disable, unknown codes and short replies all yield false.
	 */
	public boolean getEcoFeature(byte bs[]) {
		if (bs == null||bs.length < 6)
			return false;
		if (bs[5] == CommandValue.ECO_ENABLE)
			return true;
		else if (bs[5] == CommandValue.ECO_DISABLE)
			return false;
		return false;
	}
	/* get Version*/
	public byte[] getVersion() {
		byte commond[] = new byte[5];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_FIRMWAREVERSION[0];
		commond[4] = CommandValue.GET_FIRMWAREVERSION[1];

		commond[2] = getSum(commond);
		return commond;
	}
	/**
	 * Same length and checksum checks and decoding as recvDeviceName.
	 */
	public String recvVersion(byte[] buffer) {
		if (!hasPayload(buffer)) {
			return REQUEST_FAILED;
		}
		int len = buffer[1];
		if (checkSum(buffer)) {
			return ByteOrStringHelper.ByteToString(subBytes(buffer, 5, len - 3));
		}
		return REQUEST_FAILED;
	}
	/* get Stereo Feature*/
	public byte[] getStereoFeature() {
		byte commond[] = new byte[5];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_STEREO_FEATURE[0];
		commond[4] = CommandValue.GET_STEREO_FEATURE[1];
		commond[2] = getSum(commond);
		return commond;
	}
	/* set Stereo Feature*/
	public byte[] setStereoFeature(byte i) {
		int len = 6;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_STEREO_FEATURE[0];
		commond[4] = CommandValue.SET_STEREO_FEATURE[1];
		commond[5] = i;
		commond[2] = getSum(commond);
		return commond;
	}
	public boolean isGetStereoFeature(byte bs[]) {
		if (bs != null && bs[3] == CommandValue.GET_STEREO_FEATURE[0]
				&& bs[4] == CommandValue.GET_STEREO_FEATURE[1]) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Unrecognized codes and short replies fall back to NORMAL.
	 */
	public DevEntity.STEREO_FEATURE getStereoFeature(byte bs[]) {
		if (bs != null && bs.length >= 6) {
			if (bs[5] == CommandValue.STEREO_NORMAL)
				return DevEntity.STEREO_FEATURE.NORMAL;
			else if (bs[5] == CommandValue.STEREO_LEFT)
				return DevEntity.STEREO_FEATURE.LEFT;
			else if (bs[5] == CommandValue.STEREO_RIGHT)
				return DevEntity.STEREO_FEATURE.RIGHT;
			else
				return DevEntity.STEREO_FEATURE.NORMAL;
		} else {
			return DevEntity.STEREO_FEATURE.NORMAL;
		}
	}
	/* get Power Cable Status */
	public byte[] getPowerCableStatus() {
		byte commond[] = new byte[5];
		commond[0] = 0;
		commond[1] = 3;
		commond[3] = CommandValue.GET_POWER_CABLE_STATUS[0];
		commond[4] = CommandValue.GET_POWER_CABLE_STATUS[1];
		commond[2] = getSum(commond);
		return commond;
	}
	public boolean isGetPowerCableStatus(byte bs[]) {
		if (bs != null && bs[3] == CommandValue.GET_POWER_CABLE_STATUS[0]
				&& bs[4] == CommandValue.GET_POWER_CABLE_STATUS[1]) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * A null or short reply reports POWER_BATTERY rather than a separate failure value.
	 */
	public byte getPowerCableStatus(byte bs[]) {
		if (bs != null && bs.length >= 6) {
			return bs[5];
		} else {
			return CommandValue.POWER_BATTERY;
		}
	}
	/* set Internet Grade */
	public byte[] setInternetGrade(String url) {
		byte[] namebyte = ByteOrStringHelper.StringToByte(url);
		int len = 5 + namebyte.length;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_INTERNET_GRADE[0];
		commond[4] = CommandValue.SET_INTERNET_GRADE[1];
		for (int i = 5; i < len; i++) {
			commond[i] = namebyte[i - 5];
		}
		commond[2] = getSum(commond);
		return commond;
	}
	/**
	 * Matches a reply that carries the set-internet-grade code.
	 */
	public boolean isSetInternetGrade(byte bs[]) {
		if (bs != null && bs[3] == CommandValue.SET_INTERNET_GRADE[0]
				&& bs[4] == CommandValue.SET_INTERNET_GRADE[1]) {
			return true;
		} else {
			return false;
		}
	}
	/* set Radio URL */
	public byte[] setRadioURI(String url, byte smscMimeCode) {
		// Byte 5 carries the given code and the URI starts at byte 6, one byte later than the
		// other overload. A 10-byte URI gives 16 bytes and a length byte of 14.
		byte[] namebyte = ByteOrStringHelper.StringToByte(url);
		int len = 6 + namebyte.length;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_RADIO_URI[0];
		commond[4] = CommandValue.SET_RADIO_URI[1];
		commond[5] = smscMimeCode;

		for (int i = 6; i < len; i++) {
			commond[i] = namebyte[i - 6];
		}
		commond[2] = getSum(commond);
		return commond;
	}
	/* set Radio URL */
	public byte[] setRadioURI(String url) {
		// Without the extra code byte, the URI starts directly at byte 5.
		byte[] namebyte = ByteOrStringHelper.StringToByte(url);
		int len = 5 + namebyte.length;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_RADIO_URI[0];
		commond[4] = CommandValue.SET_RADIO_URI[1];

		for (int i = 5; i < len; i++) {
			commond[i] = namebyte[i - 5];
		}
		commond[2] = getSum(commond);
		return commond;
	}
	/**
	 * The status byte is sent under the SET_RADIO_STOP code; the one-element array only sets the
	 * payload length.
	 */
	public byte[] setRadioPlaybackStatus(byte status) {
		byte[] data = new byte[1];
		data[0] = status;
		int len = 5 + data.length;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.SET_RADIO_STOP[0];
		commond[4] = CommandValue.SET_RADIO_STOP[1];
		commond[5] = data[0];
		commond[2] = getSum(commond);
		return commond;
	}
	/* Get Radio Playback Status*/
	public boolean isGetRadioPlaybackStatus(byte bs[]) {
		// The length check comes first, so the code bytes and byte 5 can be read.
		if (bs == null || bs.length < 6)
			return false;
		if (bs[3] == CommandValue.GET_RADIO_PLAYBACK[0]
				&& bs[4] == CommandValue.GET_RADIO_PLAYBACK[1]) {
			return true;
		}
		return false;
	}
	public byte[] getRadioPlaybackStatus() {
		// The empty data array gives a 5-byte frame with length byte 3, like the other bare
		// queries.
		byte[] data = new byte[0];
		int len = 5 + data.length;
		byte commond[] = new byte[len];
		commond[0] = 0;
		commond[1] = (byte) (len - 2);
		commond[3] = CommandValue.GET_RADIO_PLAYBACK[0];
		commond[4] = CommandValue.GET_RADIO_PLAYBACK[1];
		commond[2] = getSum(commond);
		return commond;
	}
	/* Get Radio Playback Status*/
	public DevEntity.RADIO_PLAYBACK_STATUS getRadioPlaybackStatus(byte[] bs, int len) {
		// len is an offset past byte 5, as in getVolume; only RADIO_PLAY maps to PLAYING,
		// everything else to STOPPED.
		if (bs[len + 5] == CommandValue.RADIO_STOP)
			return DevEntity.RADIO_PLAYBACK_STATUS.STOPPED;
		else if (bs[len + 5] == CommandValue.RADIO_PLAY)
			return DevEntity.RADIO_PLAYBACK_STATUS.PLAYING;
		else
			return DevEntity.RADIO_PLAYBACK_STATUS.STOPPED;
	}
	/* check that the length byte fits the received buffer */
	private boolean hasPayload(byte[] buffer) {
		// Needs the 5 header bytes, then a length byte of at least 3 (checksum slot plus code)
		// whose frame, length + 2, fits the array. For example, buffer[1] = 10 needs 12 bytes. A
		// length byte above 127 reads as negative and is rejected.
		if (buffer == null || buffer.length < 5) {
			return false;
		}
		int len = buffer[1];
		return len >= 3 && len + 2 <= buffer.length;
	}
	/* check Sum value of Commond */
	private boolean checkSum(byte[] commond) {
		byte value = 0;
		// Sums every byte from index 3 to the end of the array, the same way getSum does, so bytes
		// past the declared frame are included.
		for (int i = 3; i < commond.length; i++) {
			value += commond[i];
		}
		// Byte addition wraps, so the match is modulo 256; bytes 100 and 100 sum to −56.
		if (value == commond[2])
			return true;
		return false;
	}
	/* Sub String of byte */
	private byte[] subBytes(byte[] src, int begin, int count) {
		// Copies count bytes from begin; callers keep begin + count within src through hasPayload.
		byte[] bs = new byte[count];
		for (int i = begin; i < begin + count; i++)
			bs[i - begin] = src[i];
		return bs;
	}
	/* Get Sum value of commond */
	public byte getSum(byte[] commond) {
		// An 8-bit wrapping sum of bytes 3 to the end, so bytes 0–2 are left out, including the
		// still-empty checksum slot. Code bytes 1 and 2 with payload 5 give 8.
		byte value = 0;
		for (int i = 3; i < commond.length; i++) {
			value += commond[i];
		}
		return value;
	}
}
