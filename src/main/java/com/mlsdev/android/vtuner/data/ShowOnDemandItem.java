package com.mlsdev.android.vtuner.data;

/**
 * An on-demand show, opened as a listing of its episodes.
 */
public class ShowOnDemandItem extends ItemWithUrl {
	private static final String ID_TAG="ShowOnDemandID";
	private static final String NAME_TAG="ShowOnDemandName";
	private static final String URL_TAG="ShowOnDemandURL";
	private static final String URL_BACKUP_TAG="ShowOnDemandURLBackUp";
	private String id;
	private String name;

	public String getName() {
		return name;
	}

	/**
	 * Parse a field - part of an XML Parser.
	 */
	public void parse(String tag, String value) {
		if (ID_TAG.equals(tag)) {
			id = value;
		} else if (NAME_TAG.equals(tag)) {
			name = htmlToText(value);
		} else if (URL_TAG.equals(tag)) {
			setUrl(value);
		} else if (URL_BACKUP_TAG.equals(tag)) {
			setUrlBackUp(value);
		}
	}
}
