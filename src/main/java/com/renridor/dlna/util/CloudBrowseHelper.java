/*
 * Prepares internet radio stations from a list of vTuner items for playback. The caller passes the
 * list and chosen index to saveItemListAndPosition. prepare then reads that station, fills the
 * track fields, builds the URL and a DIDL-Lite description, and starts a background logo download.
 * The download's result comes back through setDrawable, which passes it on to content listeners.
 * Now-playing listeners are ignored, and the browse stack is only stored and returned to callers.
 */
package com.renridor.dlna.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.renridor.dlna.music.MusicServer;
import com.mlsdev.android.vtuner.async.LoadingTask;
import com.mlsdev.android.vtuner.data.ItemBase;
import com.mlsdev.android.vtuner.data.RadioStationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CloudBrowseHelper implements BaseBrowseHelper, LoadingTask.LoadingCallback
{
    private final static String TAG = "CloudBrowseHelper";
    private String mUri;
    private String mMetaData;
    private List<BaseBrowseHelper.ContentListener> mListeners;
    private List<ItemBase> mItemList;
    private Stack<String> mBrowseStack;
    /**
     * Integer.MAX_VALUE until a position is saved, so getItem returns null before then.
     */
    private int mPlayPosition = Integer.MAX_VALUE;
    private String singer = "";
    private String songName = "";
    private Bitmap songImage = null;
    private int durationSeconds = 0;
    private int relTime = 0;
    /**
     * SMSC code picked by prepare from MusicServer's mime table; returned by getSmscMimeCode.
     */
    private byte mMimeType;
    // The request of the current station's logo; a logo that answers an earlier one is dropped.
    private Bundle mLogoRequest;

    public CloudBrowseHelper ()
    {
        mListeners = new ArrayList<ContentListener>();
        mBrowseStack = new Stack<String>();
    }

    /**
     * 该函数主要生成两个比较关键的数据：
     *
     * 1，播出去的普通资源的地址 uri（该地址预期是能够直接播放的）
     * 2，播出去的地址所对应的元数据
     */
    public void prepare ()
    {
        // Cleared first, so if reading the item fails partway, getURI and getMetaData return empty
        // strings instead of the previous station's.
        mUri = "";
        mMetaData = "";

        // The list and position must already be set, and the entry there must be a
        // RadioStationItem; this lookup has no range check of its own.
        RadioStationItem item = (RadioStationItem) mItemList.get(mPlayPosition);
        String url = item.getStationUrl();
        singer = item.getName ();
        songName = item.getDescription ();
        String logoUrl = item.getStationLogo ();
        // The old logo is dropped right away. With no logo URL it stays null, because no download
        // is started.
        songImage = null;
        // A fresh Bundle for each prepare marks this request, so setDrawable can tell it apart
        // from a download started for an earlier station.
        mLogoRequest = new Bundle();
        if (!TextUtils.isEmpty(logoUrl) )
        {
            // Every occurrence of "logotv" in the logo URL is turned into "logo" before loading.
            logoUrl = logoUrl.replace("logotv", "logo");
            Log.i(TAG, logoUrl);
            new LoadingTask (PlaybackHelper.MAIN_CONTEXT, this, mLogoRequest, true).execute(logoUrl);
        }

        // A station mime type missing from the table falls back to the table's "DEFAULT" entry.
        mMimeType = MusicServer.MUSIC_MIME_SMSC_CODE.containsKey(item.getMimeType()) ?  (Byte) MusicServer.MUSIC_MIME_SMSC_CODE.get(item.getMimeType()) : (Byte) MusicServer.MUSIC_MIME_SMSC_CODE.get("DEFAULT");
        Log.i(TAG, item.getMimeType() + "," + mMimeType);
        // Item id, parent id, album and every res attribute are fixed text, not taken from the
        // station; only title, creator, artist and URL vary.
        String meta = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"5\" parentID=\"1\" restricted=\"0\">";
        meta += "<dc:title>"+escapeXml(songName)+"</dc:title><dc:creator>"+escapeXml(singer)+"</dc:creator>";
        meta += "<upnp:class>object.item.audioItem.musicTrack</upnp:class>";
        meta += "<upnp:album>album</upnp:album>";
        meta += "<upnp:artist role=\"Performer\">"+escapeXml(singer)+"</upnp:artist>";
        meta += "<res protocolInfo=\"http-get:*:audio/mpeg:*:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000\" bitrate=\"16000\" sampleFrequency=\"44100\" nrAudioChannels=\"2\" size=\"31944670\" duration=\"0:03:25\">";
        // The URL is escaped only inside the XML, so "a&b" becomes "a&amp;b" in the metadata while
        // mUri keeps "a&b".
        meta += escapeXml(url) + "</res></item></DIDL-Lite>";

        mUri = url;
        mMetaData = meta;
    }

    // Escapes text placed into the DIDL-Lite XML; null stays null
    private static String escapeXml (String text)
    {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    @Override
    public String getURI()
    {
        return mUri;
    }

    @Override
    public String getMetaData()
    {
        return mMetaData;
    }

    @Override
    public void addListener(NowPlayingListener listener)
    {

    }

    @Override
    public void removeListener(NowPlayingListener listener)
    {

    }

    @Override
    public String getSinger()
    {
        return singer;
    }

    @Override
    public String getSongName()
    {
        return songName;
    }

    @Override
    public Bitmap getSongImage()
    {
        return songImage;
    }

    @Override
    public int getDurationSeconds()
    {
        return durationSeconds;
    }

    @Override
    public int getRelTime()
    {
        return relTime;
    }

    @Override
    public byte getSmscMimeCode()
    {
        return mMimeType;
    }

    /**
     * Keeps the caller's list reference as is, so later changes to that list show up here.
     */
    public void saveItemListAndPosition( List<ItemBase> list, int position )
    {
        mItemList = list;
        mPlayPosition = position;
    }
    
    public List<ItemBase> getItemList () 
    {
    	return mItemList;
    }

    public void setItemList (List<ItemBase> list)
    {
        mItemList = list;
    }
    
    public Stack<String> getBrowseStack () 
    {
    	return mBrowseStack;
    }

    public void setBrowseStack (Stack<String> list)
    {
        mBrowseStack = list;
    }

	@Override
	public void setDrawable(Bitmap bmp, int index, Bundle data)
	{
        // Logo callback from LoadingTask. The current station's logo replaces the image and tells
        // content listeners.
        if (data != mLogoRequest) {
            return;
        }
        songImage = bmp;
        fireOnContentUpdated ();
	}
	
    private void fireOnContentUpdated ()
    {
        // Holds the list's lock while firing, the same lock that addListener and removeListener
        // take, so the list isn't changed during the loop.
        synchronized (mListeners) {
            for ( ContentListener listener : mListeners ) {
                listener.onContentUpdated();
            }
        }
    }

	@Override
	public boolean needLoad() {
		return true;
	}

	@Override
	public void addListener(ContentListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(ContentListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	@Override
	public int getSongCount() {
		// Always 0, whatever the size of the item list.
		return 0;
	}

	@Override
	public int getPlayPosition() 
	{
		return mPlayPosition;
	}

	@Override
	public boolean setPlayPosition (int position)
	{
        // Any value is accepted and true is always returned; bounds are only checked later by
        // getItem.
        mPlayPosition = position;
		return true;
	}

	public ItemBase getItem ()
    {
        // Example: a list of 3 items with position 3 or MAX_VALUE gives null, while position 2
        // gives the last item.
        if (mItemList != null && mPlayPosition >= 0 && mPlayPosition < mItemList.size())
        {
            return mItemList.get(mPlayPosition);
        } else
        {
            return null;
        }
    }
}
