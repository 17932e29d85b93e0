/*
 * Defines what a media source must provide for playback. It prepares a playable URI and its
 * DIDL-Lite metadata, reports the current track's details, position and SMSC mime code, and lets
 * callers subscribe to now-playing and content updates through the two nested listener interfaces.
 */
package com.renridor.dlna.util;

import android.graphics.Bitmap;

public interface BaseBrowseHelper
{
    public void prepare();
    public String getURI();
    public String getMetaData();
    public void addListener (NowPlayingListener listener);
    public void removeListener (NowPlayingListener listener);
    public void addListener (ContentListener listener);
    public void removeListener (ContentListener listener);
    public boolean needLoad ();
    public String getSinger ();
    public String getSongName();
    public Bitmap getSongImage();
    public int getDurationSeconds();
    public int getRelTime();
    public int getSongCount();
    public int getPlayPosition();
    public byte getSmscMimeCode ();
    public boolean setPlayPosition (int pos);
    public interface NowPlayingListener {
        public void onPlaySongUpdated();
    }
    public interface ContentListener {
        public void onContentUpdated();
    }
}
