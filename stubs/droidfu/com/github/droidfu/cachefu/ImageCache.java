/*
 * Stand-in for droid-fu's ImageCache, which no registry serves: a memory and disk cache of
 * downloaded image bytes with entries that expire, holding only what LoadingTask calls.
 */
package com.github.droidfu.cachefu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {

    private final ConcurrentHashMap<String, byte[]> memory;
    private final ConcurrentHashMap<String, Long> stored = new ConcurrentHashMap<String, Long>();
    private final long expirationMillis;
    private File diskDir;

    public ImageCache(int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
        memory = new ConcurrentHashMap<String, byte[]>(initialCapacity, 0.75f, maxConcurrentThreads);
        expirationMillis = expirationInMinutes * 60 * 1000;
    }

    public void enableDiskCache(Context context, int storageDevice) {
        // storageDevice is ignored and files always go under the internal cache directory, unlike
        // droid-fu, which uses external storage when the SD card is asked for and mounted.
        diskDir = new File(context.getCacheDir(), "droidfu/imagecache");
        diskDir.mkdirs();
    }

    public boolean containsKeyInMemory(String url) {
        Long time = stored.get(url);
        if (time != null && System.currentTimeMillis() - time > expirationMillis) {
            memory.remove(url);
            stored.remove(url);
        }
        return memory.containsKey(url);
    }

    public void put(String url, byte[] data) {
        memory.put(url, data);
        stored.put(url, System.currentTimeMillis());
        if (diskDir != null) {
            try (FileOutputStream out = new FileOutputStream(diskFile(url))) {
                out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap getBitmap(String url) {
        byte[] data = containsKeyInMemory(url) ? memory.get(url) : null;
        if (data == null && diskDir != null) {
            File file = diskFile(url);
            if (file.exists() && System.currentTimeMillis() - file.lastModified() <= expirationMillis) {
                try {
                    data = Files.readAllBytes(file.toPath());
                    memory.put(url, data);
                    stored.put(url, file.lastModified());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private File diskFile(String url) {
        return new File(diskDir, Integer.toHexString(url.hashCode()));
    }
}
