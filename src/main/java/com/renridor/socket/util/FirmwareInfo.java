/*
 * Holds one firmware entry parsed from the update list, and offers static checks that read the
 * middle field of a dotted device version against two thresholds.
 */
package com.renridor.socket.util;

public class FirmwareInfo {
	private String productName;
	private String versionNo;
	private String url1;
	private String url2;
	private boolean reset;

	private static final int LOWEST_VERSION = 31;
	private static final int RADIO_VERSION = 33;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
	}

	public String getUrl1() {
		return url1;
	}

	public void setUrl1(String url1) {
		this.url1 = url1;
	}

	public String getUrl2() {
		return url2;
	}

	public void setUrl2(String url2) {
		this.url2 = url2;
	}

	public boolean isLatestVersion(String version) {
		return version.equalsIgnoreCase(versionNo);
	}

	public static boolean isLowerVersion(String version) {
		return getVersionNo(version) < LOWEST_VERSION;
	}

	public static boolean isRadioVersion(String version) {
		return getVersionNo(version) >= RADIO_VERSION;
	}

	/**
	 * Example: "1.32.5" gives 32, which is not lower than 31 and is below 33, so it is not a radio
	 * version. Anything without exactly three parts, or with a non-numeric middle part, gives 0,
	 * which counts as lower and not radio.
	 */
	private static int getVersionNo(String version) {
		int i = 0;
		if (version != null && version != "") {
			String[] versplit = version.split("\\.");
			if (versplit.length == 3) {
				try {
					i = Integer.parseInt(versplit[1]);
				}
				catch (NumberFormatException e) {
				}
			}
		}
		return i;
	}

	public boolean isReset() {
		return reset;
	}

	public void setReset(boolean reset) {
		this.reset = reset;
	}
}
