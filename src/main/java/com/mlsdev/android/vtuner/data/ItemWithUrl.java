package com.mlsdev.android.vtuner.data;

/**
 * An item that opens another listing: its address and the backup server's.
 */
public class ItemWithUrl extends ItemBase {
	private String url;
	private String urlBackUp;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrlBackUp() {
		return urlBackUp;
	}
	public void setUrlBackUp(String urlBackUp) {
		this.urlBackUp = urlBackUp;
	}
}
