package com.mlsdev.android.vtuner.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Adds the parameters that every radio request carries: the mac that the token gave, and the
 * language.
 */
public class UrlBuilder {

	private static final UrlBuilder mInstance = new UrlBuilder();
	private String mMac = "";
	private String mLanguage = "eng";

	public static UrlBuilder getInstance() {
		return mInstance;
	}

	public void setMacValue(Context context, String token) {
		mMac = token;
	}

	public void setRequestParameters(Context context) {
		mLanguage = context.getResources().getConfiguration().locale.getISO3Language();
		if (mLanguage.length() == 0) {
			mLanguage = Locale.ENGLISH.getISO3Language();
		}
	}

	/**
	 * The url with "mac=...&dlang=..." added; LoadingAndParsingTask puts its paging before "mac".
	 */
	public String getRequestUrlAndr(String url) {
		String separator = url.endsWith("?") ? "" : "&";
		return url + separator + "mac=" + mMac + "&dlang=" + mLanguage;
	}
}
