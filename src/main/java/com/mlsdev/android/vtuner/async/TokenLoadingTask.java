/*
 * Fetches a token off the UI thread by trying each url passed to execute in turn until one answers
 * with an EncryptedToken element, then gives the token, or the last error, to the callback on the
 * UI thread.
 */
package com.mlsdev.android.vtuner.async;

import android.os.AsyncTask;

import com.mlsdev.android.vtuner.utils.DebugLog;
import com.mlsdev.android.vtuner.utils.UrlConnectionService;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the radio service's token: the first url, and the backup url when that fails.
 */
public class TokenLoadingTask extends AsyncTask<String, Object, String> {

	private static final String TAG = "TokenLoadingTask";
	/**
	 * Group 1 holds the token without its surrounding whitespace; for example "<EncryptedToken>
	 * ab12 </EncryptedToken>" gives "ab12".
	 */
	private static final Pattern TOKEN_PATTERN = Pattern.compile("<EncryptedToken>\\s*([^<]+?)\\s*</EncryptedToken>");

	public interface TokenLoadingCallback {
		void onLoaded(String token);

		void onFailed(Throwable t);
	}

	private TokenLoadingCallback mCallback;
	private Exception mError;

	public TokenLoadingTask(TokenLoadingCallback callback) {
		mCallback = callback;
	}

	@Override
	protected String doInBackground(String... urls) {
		// The first url that yields a token ends the loop. Each failure overwrites mError, so when
		// all urls fail onFailed gets the last one. With no urls at all, onFailed gets null.
		for (String url : urls) {
			try {
				return loadToken(url);
			} catch (IOException e) {
				DebugLog.v(TAG, "token from " + url + " failed", e);
				mError = e;
			}
		}
		return null;
	}

	private String loadToken(String url) throws IOException {
		String response = UrlConnectionService.getStringResponse(url);
		Matcher matcher = TOKEN_PATTERN.matcher(response);
		if (!matcher.find()) {
			throw new IOException("no token in " + response);
		}
		return matcher.group(1);
	}

	@Override
	protected void onPostExecute(String token) {
		if (token != null) {
			mCallback.onLoaded(token);
		} else {
			mCallback.onFailed(mError);
		}
	}
}
