/*
 * Loads a bitmap for a URL in the background and passes it, with the caller's list number and
 * bundle, to a LoadingCallback on the UI thread. A shared ImageCache is checked in memory first,
 * then through getBitmap, and the image is downloaded only when both miss. downloadImage tries
 * retrieveImageData up to three times, stores the raw bytes in the cache, then decodes them. The
 * cache is a static field created by the first task constructed, so every later task shares it and
 * its settings. Manageable tasks register with TaskManager when built and remove themselves after
 * delivering.
 */
package com.mlsdev.android.vtuner.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.github.droidfu.cachefu.ImageCache;
import com.mlsdev.android.vtuner.utils.TaskManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadingTask extends AsyncTask<String, Object, Bitmap> {

    public interface LoadingCallback {
        void setDrawable(Bitmap drawable, int listNum, Bundle bundle);
    }

    private static final String TAG = "LoadingTask";

    /**
     * Shared by all instances and created lazily in the constructor, using the first task's
     * context for the disk cache.
     */
    private static ImageCache imageCache;
    private static final int DEFAULT_RETRY_HANDLER_SLEEP_TIME = 1000;
    private static final int DEFAULT_POOL_SIZE = 3;
    private static final int DEFAULT_NUM_RETRIES = 3;
    private static final int DEFAULT_HTTP_TIMEOUT = 30000;
    /**
     * 60*24 = 1440 minutes, so cached images expire after one day.
     */
    private static final int DEFAULT_TTL_MINUTES = 60 * 24;

    private static long expirationInMinutes = DEFAULT_TTL_MINUTES;

    /**
     * Set when downloadImage ends without an image, either after all retries throw or when the
     * server gives no content length; onPostExecute then delivers null.
     */
    private boolean mIsException = false;

    private Context mContext;
    private LoadingCallback mCallback;
    private int mListNum;
    private Bundle mBundle;
    private TaskManager mTaskManager;
    private String mId;

    public LoadingTask(Context context, LoadingCallback callback, boolean isManageable) {
        this(context, callback, 0, null, isManageable);
    }

    public LoadingTask(Context context, LoadingCallback callback, Bundle b, boolean isManageable) {
        this(context, callback, 0, b, isManageable);
    }

    public LoadingTask(Context context, LoadingCallback callback, int listNum, Bundle b, boolean isManageable) {
        mContext = context;
        mCallback = callback;
        mListNum = listNum;
        mBundle = b;
        if (imageCache == null) {
            // Runs only for the first task ever constructed, so contexts passed to later tasks are
            // not used by the cache.
            imageCache = new ImageCache(25, expirationInMinutes, DEFAULT_POOL_SIZE);
            imageCache.enableDiskCache(mContext, 1);
        }

        if (isManageable) {
            mTaskManager = TaskManager.getInstance();
            mId = "task_id_" + System.currentTimeMillis();
            mTaskManager.addTask(mId, this);
        }

    }

    @Override
    protected Bitmap doInBackground(String... uris) {
        Bitmap drawable;
        String uri = uris[0];
        // A non-null bitmap from getBitmap after a memory miss is logged as a file-cache hit; only
        // null leads to a download.
        if (imageCache.containsKeyInMemory(uri)) {
            Log.e(TAG, "Memory cache was hit for " + uri);
            drawable = imageCache.getBitmap(uri);
        } else {
            drawable = imageCache.getBitmap(uri);
            if (drawable == null) {
                Log.e(TAG, "No image was found in cache for " + uri);
                drawable = this.downloadImage(uri);
            } else {
                Log.e(TAG, "File cache was hit for " + uri);
            }
        }
        return drawable;
    }

    /**
     * Each attempt that throws sleeps one second before the next, so three failures block this
     * background thread for at least three seconds. The bytes are cached before decoding, so they
     * stay cached even if decodeByteArray returns null.
     */
    protected Bitmap downloadImage(String url) {
        for (int i = 1; i <= DEFAULT_NUM_RETRIES; i++) {
            try {
                byte[] imageData = retrieveImageData(url);
                if (imageData != null) {
                    imageCache.put(url, imageData);
                    return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                }
                // no content length: give up without retrying
                break;
            } catch (Throwable e) {
                Log.w(TAG, "download for " + url + " failed (attempt " + i + ")");
                e.printStackTrace();
                SystemClock.sleep(DEFAULT_RETRY_HANDLER_SLEEP_TIME);
            }
        }
        mIsException = true;
        return null;
    }

    /**
     * Reads at most contentLength bytes in 8 KB chunks, asking each read only for what remains.
     * The loop also stops at end of stream, so a short body returns fewer bytes than announced. A
     * negative length gives null without reading the body.
     */
    private byte[] retrieveImageData(String url) throws IOException {

        URL uri = new URL(url);
        HttpURLConnection con = (HttpURLConnection) uri.openConnection();
        con.setConnectTimeout(DEFAULT_HTTP_TIMEOUT);
        con.setReadTimeout(DEFAULT_HTTP_TIMEOUT);

        int contentLength = con.getContentLength();

        if (contentLength < 0) {
            return null;
        }

        Log.d(TAG, "fetching image " + url + " (" + contentLength + ")");

        // retrieve content
        BufferedInputStream istream = new BufferedInputStream(con.getInputStream());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int bytesRead = 0;
        int offset = 0;
        try {
            while (bytesRead != -1 && offset < contentLength) {
                // For a length of 20000, the reads request 8192, 8192, then 3616 bytes.
                bytesRead = istream.read(chunk, 0, Math.min(chunk.length, contentLength - offset));
                if (bytesRead > 0) {
                    received.write(chunk, 0, bytesRead);
                    offset += bytesRead;
                }
            }
        } finally {
            // close, also when a read fails
            istream.close();
            con.disconnect();
        }
        byte[] imageData = received.toByteArray();

        return imageData;

    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A failed download delivers null; the callback is then cleared so the task no longer
        // references it.
        if (mIsException) {
            mCallback.setDrawable(null, mListNum, mBundle);
        } else {
            mCallback.setDrawable(result, mListNum, mBundle);
        }
        mCallback = null;
        if (mId != null) {
            mTaskManager.removeTask(mId);
        }
    }
}
