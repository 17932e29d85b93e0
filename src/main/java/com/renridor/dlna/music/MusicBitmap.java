package com.renridor.dlna.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

/**
 * The cover of a track: its album art address, or else the picture embedded in the track itself.
 * Either gives null when there is none.
 */
public class MusicBitmap {
	private static final String TAG = "MusicBitmap";

	public static Bitmap getBitmap(URI artUri) {
		try {
			InputStream in = artUri.toURL().openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "no album art at " + artUri);
			return null;
		}
	}

	public static Bitmap getBitmap(Context context, String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			byte[] picture = retriever.getEmbeddedPicture();
			return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
		} catch (Exception e) {
			Log.w(TAG, "no embedded picture in " + url);
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing to release
			}
		}
	}
}
