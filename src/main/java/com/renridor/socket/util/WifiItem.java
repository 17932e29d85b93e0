package com.renridor.socket.util;

/**
 * The network a speaker is sent to: its SSID, security (NONE, WEP, WPA, WPA2) and cipher (AES,
 * TKIP), as Command.setSSID, setWirelessSecurity and setCipher take them.
 */
public class WifiItem {
	private String ssid;
	private String security;
	private String cipher;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getCipher() {
		return cipher;
	}

	public void setCipher(String cipher) {
		this.cipher = cipher;
	}
}
