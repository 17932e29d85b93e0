/*
 * Browses a DLNA media server and prepares its tracks for playback. The constructor puts the
 * ContentTree root container at the bottom of the browse stack. saveDidlListAndPosition keeps only
 * the non-container entries of a listing and maps the chosen index into that filtered list.
 * prepare reads the item at playPosition, fills the track fields and builds DIDL-Lite metadata
 * from its first resource. setPlayPosition clamps the position and notifies now-playing listeners,
 * while content listeners are ignored.
 */
package com.renridor.dlna.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.renridor.dlna.music.ContentTree;
import com.renridor.dlna.music.MusicBitmap;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DMSBrowseHelper implements BaseBrowseHelper
{
    private final static String TAG = DMSBrowseHelper.class.getSimpleName();
    /**
     * Called by setPlayPosition each time it accepts a position.
     */
    private List<NowPlayingListener> m_nowPlayingListeners = new ArrayList<NowPlayingListener>();

    /** 
     * 唯一标识一个设备，所以可以通过这个数据查到其对应的 Device 对象
     */
    private String deviceUdn ;    
    /** 
     * 当前是否是本地浏览 
     */
    private boolean isLocalDevice;
    private String mUri;
    private String mMetaData;
    private String singer = "";
    private String songName = "";
    private Bitmap songImage = null;
    private int durationSeconds = 0;
    private int relTime = 0;

    public DMSBrowseHelper (boolean isLocal, String udn) 
    {
    	this.isLocalDevice = isLocal;
    	this.deviceUdn = udn;
        browseObjectStack = new Stack<DIDLObject>();
        // Browsing starts from the ContentTree root, which stays at the bottom of the stack.
        DIDLObject object = ContentTree.getNode(ContentTree.ROOT_ID).getContainer();
        browseObjectStack.push(object);
    }
    
	@Override
	public void addListener(NowPlayingListener listener) 
	{
		m_nowPlayingListeners.add(listener);
	}

	@Override
	public void removeListener(NowPlayingListener listener) 
	{
		m_nowPlayingListeners.remove(listener);
	}

    /**
     * isLocalDevice picks the local or remote server map. The result is null when the UDN is not
     * in that map.
     */
    public Device getDevice (UpnpDeviceManager manager)
    {
        Device device = null;
        if(isLocalDevice)
        {
            if(manager.getLocalDmsMap().containsKey(deviceUdn))
                device = (Device) manager.getLocalDmsMap().get(deviceUdn);
        }
        else
        {
            if(manager.getRemoteDmsMap().containsKey(deviceUdn))
                device = (Device) manager.getRemoteDmsMap().get(deviceUdn);
        }
        return device;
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
        // Always 0 here; no mime code is taken from the item.
        return 0;
    }

    public String getDeviceUdn ()
    {
    	return this.deviceUdn;
    }

    private List<DIDLObject> didlList = new ArrayList<DIDLObject>();
    /**
     * Integer.MAX_VALUE means nothing chosen yet: getPlayDIDLObject returns null for it, and
     * setPlayPosition refuses it.
     */
    private int playPosition = Integer.MAX_VALUE;
    
    public void saveDidlListAndPosition (List<DIDLObject> list, int position)
    {
    	// The list is cleared and refilled in place, so anyone holding it from getDidlList sees
    	// the new contents.
    	didlList.clear();
        boolean isDirChange = false;
    	for (int i = 0; i < list.size(); i++)
    	{
    		DIDLObject object = list.get(i);
    		if (object instanceof Container)
    		{
                isDirChange = true;
    			continue;
    		}
    		else
    		{
    			didlList.add(object);
    		}
    	}

        // The index is remapped only when containers were removed. Example: [folderA, song1,
        // song2] with position 2 gives didlList [song1, song2], and song2 is found at index 1. If
        // the chosen entry is itself a container, no match is found and playPosition keeps its
        // previous value.
        if (isDirChange)
        {
            DIDLObject object = list.get(position);
            for (int i = 0; i < didlList.size(); i++)
            {
                if (didlList.get(i).equals(object))
                {
                    playPosition = i;
                    break;
                }
            }
        }
        else
        {
            playPosition = position;
        }
    }
    
    public DIDLObject getPlayDIDLObject ()
    {
        if (didlList != null && playPosition >= 0 && playPosition < didlList.size())
        {
            return didlList.get(playPosition);
        }
        else
        {
            return null;
        }
    }
    
    public List<DIDLObject> getDidlList () 
    {
    	return this.didlList;
    }

    public DIDLObject getDIDLObject (int position)
    {
        if (didlList != null && position >= 0 && position < didlList.size())
        {
            return didlList.get(position);
        }
        else
        {
            return null;
        }
    }
    
    private Stack<DIDLObject> browseObjectStack;
    
    public Stack<DIDLObject> getBrowseObjectStack () 
    {
    	return this.browseObjectStack;
    }
    
    public void setBrowseObjectStack (Stack<DIDLObject> objs)
    {
    	this.browseObjectStack = objs;
    }

    /**
     * 该函数主要生成两个比较关键的数据：
     * 
     * 1，播出去的资源的地址 uri（该地址预期是能够直接播放的！）
     * 2，播出去的地址所对应的元数据
     */
    public void prepare () 
    {
    	mUri = "";
        mMetaData = "";
        
        DIDLObject didlObj = getPlayDIDLObject();
        // Containers or no selection leave the URI and metadata as empty strings.
        if (didlObj == null || !(didlObj instanceof Item)) {
        	return;
        }
        
        String url = null;
        // Only the first resource is used, both for the URL and for every res attribute below.
        if (didlObj.getResources() != null && didlObj.getResources().get(0) != null) {
            url = ((Res) didlObj.getResources().get(0)).getValue();
        }
        if (url == null) {
            return;
        }

        String itemID = didlObj.getId();
        String itemPID = didlObj.getParentID();
        String itemRestricted = (didlObj.isRestricted()) ? "1" : "0";
        String title = didlObj.getTitle();
        String creator = didlObj.getCreator();
        String album = didlObj.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
        URI artUri = didlObj.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        String artist = didlObj.getCreator();

        String proto = didlObj.getFirstResource().getProtocolInfo().getProtocol().toString();
        String network = didlObj.getFirstResource().getProtocolInfo().getNetwork();
        String contentFormat = didlObj.getFirstResource().getProtocolInfo().getContentFormat();
        String dlnaInfo = didlObj.getFirstResource().getProtocolInfo().getAdditionalInfo();
        // A wildcard fourth protocolInfo field is replaced by fixed DLNA operation and flag
        // values.
        if (dlnaInfo.equals("*")) {
            dlnaInfo = "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        }
        Long bitrate = didlObj.getFirstResource().getBitrate();
        String bitrateStr = "";
        // Bitrate, sample frequency and channel count are each written only when the server
        // supplied them; the leading space lets them be joined straight into the res tag.
        if (bitrate != null) {
            bitrateStr = " bitrate=\"" + bitrate.toString() + "\"";
        }
        Long sampleFreq = didlObj.getFirstResource().getSampleFrequency();
        String sampleFreqStr = "";
        if (sampleFreq != null) {
            sampleFreqStr = " sampleFrequency=\"" + sampleFreq.toString() + "\"";
        }
        Long nrAudioChannels = didlObj.getFirstResource().getNrAudioChannels();
        String numberAudioChannels = "";
        if (nrAudioChannels != null) {
            numberAudioChannels = " nrAudioChannels=\"" + nrAudioChannels.toString() + "\"";
        }
        String size = didlObj.getFirstResource().getSize().toString();
        String duration = didlObj.getFirstResource().getDuration();
        // Fractional seconds are cut off: "0:03:25.500" becomes "0:03:25", which fromTimeString
        // turns into 205 seconds.
        if (duration.indexOf(".") != -1)
        {
            duration = duration.substring(0, duration.indexOf("."));
        }

        singer = creator;
        songName = title;
        Bitmap bmp;
        // Album art is used when the item has a URI for it; otherwise MusicBitmap works from the
        // media URL itself.
        if (artUri != null) {
            bmp = MusicBitmap.getBitmap(artUri);
        }
        else{
            bmp = MusicBitmap.getBitmap(PlaybackHelper.MAIN_CONTEXT, url);
        }
        songImage = bmp;
        durationSeconds = (int) ModelUtil.fromTimeString(duration);
        // A new track starts at 0 seconds played.
        relTime = 0;
        size = " size=\"" + size + "\"";
        duration = " duration=\"" + duration + "\"";

        // Text values and the URL are XML-escaped; the protocolInfo parts are inserted as they
        // are.
        String meta = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">"
                + "<item id=\"" + escapeXml(itemID) + "\" parentID=\"" + escapeXml(itemPID) + "\" restricted=\"" + itemRestricted + "\">"
                + "<dc:title>"+ escapeXml(title) + "</dc:title>"
                + "<dc:creator>"+ escapeXml(creator) + "</dc:creator>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<upnp:album>"+ escapeXml(album) +"</upnp:album>"
                + "<upnp:artist role=\"Performer\">" + escapeXml(artist) + "</upnp:artist>"
                + "<res protocolInfo=\""+ proto + ":" + network + ":" + contentFormat + ":" + dlnaInfo + "\"" + bitrateStr + sampleFreqStr + numberAudioChannels + size + duration +  ">"
                + escapeXml(url) + "</res></item></DIDL-Lite>";

        mUri = url;
        mMetaData = meta;
        Log.v(TAG, "uri: " + mUri);
        Log.v(TAG, "meta: " + mMetaData);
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
	public void addListener(ContentListener listener)
	{
		
	}

	@Override
	public void removeListener(ContentListener listener)
	{
		
	}

	@Override
	public boolean needLoad() {
		return true;
	}

	@Override
	public int getSongCount() 
	{
		// Counts playable items only, since containers were filtered out.
		return didlList == null ? 0 : didlList.size();
	}

	@Override
	public int getPlayPosition() 
	{
		return playPosition;
	}

	@Override
	public boolean setPlayPosition (int position)
	{
		boolean ret = false;
		// Integer.MAX_VALUE returns false and leaves the position and listeners untouched.
		if (position != Integer.MAX_VALUE)
		{
			ret = true;
			this.playPosition = position;
            // Clamping example with 3 items: 7 becomes 2 and -4 becomes 0. With an empty list the
            // result is -1, so getPlayDIDLObject returns null.
            if (this.playPosition < 0)
            {
                this.playPosition = 0;
            }
            else if (this.playPosition >= didlList.size())
            {
                this.playPosition = didlList.size() - 1;
            }
            // Listeners are told even when the position was clamped or didn't change.
            for ( NowPlayingListener listener : m_nowPlayingListeners )
            {
                listener.onPlaySongUpdated ();
            }
		}
		
		return ret;
	}
}
