/*
 * Publishes the phone's audio library on the network as a UPnP MediaServer. start brings up an
 * embedded Jetty server on a free port and loads the MediaStore tracks into ContentTree, with
 * resource urls that point at that port. It then registers a local device whose ContentDirectory
 * browses the same tree. A renderer fetches a track through FileHandler, which maps the url path
 * back to its tree node and streams the node's file. stop unregisters the device and then stops
 * HTTP, and refresh rebuilds the tree for a new address.
 */
package com.renridor.dlna.music;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.renridor.activity.NadApplication;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.fourthline.cling.UpnpService;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.fourthline.cling.util.MimeType;

/**
 * The phone's own media server: its music as a UPnP MediaServer over ContentTree, and an HTTP
 * server that hands each track's file to the renderer that plays it.
 */
public class MusicServer {
	private static final String TAG = "MusicServer";

	/**
	 * The code that Command.setRadioURI sends for a stream's mime type.
	 */
	public static final HashMap<String, Byte> MUSIC_MIME_SMSC_CODE = new HashMap<String, Byte>();

	static {
		// Lookups need these exact upper-case format names as keys.
		MUSIC_MIME_SMSC_CODE.put("DEFAULT", (byte) 0);
		MUSIC_MIME_SMSC_CODE.put("MP3", (byte) 1);
		MUSIC_MIME_SMSC_CODE.put("AAC", (byte) 2);
		MUSIC_MIME_SMSC_CODE.put("WMA", (byte) 3);
	}

	private UpnpService m_upnpService;
	private Context m_context;
	private LocalDevice m_localDevice;
	private Server m_httpServer;
	/**
	 * This is the port Jetty bound when given port 0. Every track url embeds it, so the track urls
	 * match only the server that is running now.
	 */
	private int m_httpPort;

	/**
	 * The phone's address on its network: the first IPv4 address of an interface that is up and
	 * is no loopback.
	 */
	public static InetAddress getLocalIpAddress(Context context) throws UnknownHostException {
		try {
			// Interfaces are checked in the order the system lists them, and the first IPv4
			// address found wins. IPv6 addresses are passed over.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address) {
						return addr;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is reached when no interface qualifies or the enumeration failed. start catches it,
		// and the device is then not registered.
		throw new UnknownHostException("no local address");
	}

	/**
	 * Starts the HTTP side, fills the content tree and adds the media server to the registry.
	 */
	public synchronized void start(UpnpService upnpService, Context context) {
		// m_localDevice doubles as the running flag, so a second start while the server runs does
		// nothing.
		if (m_localDevice != null) {
			return;
		}
		m_upnpService = upnpService;
		m_context = context.getApplicationContext();
		try {
			// Port 0 lets the system choose a free port, which is read back once start() returns.
			m_httpServer = new Server(new InetSocketAddress(0));
			m_httpServer.setHandler(new FileHandler());
			m_httpServer.start();
			m_httpPort = ((ServerConnector) m_httpServer.getConnectors()[0]).getLocalPort();
			// The tree is filled before the device is added, so the first Browse already sees the
			// tracks.
			refresh(getLocalIpAddress(m_context));

			LocalService<ContentDirectoryService> contentDirectory = new AnnotationLocalServiceBinder()
					.read(ContentDirectoryService.class);
			contentDirectory.setManager(new DefaultServiceManager<ContentDirectoryService>(
					contentDirectory, ContentDirectoryService.class));
			LocalService<ConnectionManagerService> connectionManager = new AnnotationLocalServiceBinder()
					.read(ConnectionManagerService.class);
			connectionManager.setManager(new DefaultServiceManager<ConnectionManagerService>(
					connectionManager, ConnectionManagerService.class));

			// The UDN is a name-based UUID built from a fixed prefix and the device's ANDROID_ID,
			// so the same phone gets the same UDN on every start.
			m_localDevice = new LocalDevice(
					new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("NAD Media Tuner MediaServer " + Settings.Secure
							.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID)).getBytes()))),
					new UDADeviceType("MediaServer", 1),
					new DeviceDetails(NadApplication.MY_MODEL, new ManufacturerDetails("NAD"),
							new ModelDetails("NAD Media Tuner", "Music on this phone", "1.0")),
					new LocalService[] { contentDirectory, connectionManager });
			// Stored so other screens can recognise this server; DMSListActivity uses it for the
			// my-music entry.
			NadApplication.LOCAL_UDN = m_localDevice.getIdentity().getUdn().toString();
			m_upnpService.getRegistry().addDevice(m_localDevice);
		} catch (Exception e) {
			Log.e(TAG, "music server did not start", e);
		}
	}

	public synchronized void stop() {
		// Each step is guarded by a null check, so a repeated stop does nothing more. Setting
		// m_localDevice to null lets start run again.
		if (m_localDevice != null) {
			m_upnpService.getRegistry().removeDevice(m_localDevice);
			m_localDevice = null;
		}
		if (m_httpServer != null) {
			try {
				m_httpServer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_httpServer = null;
		}
	}

	/**
	 * Points the served tracks at the phone's address, after a network change for example.
	 */
	public synchronized void refresh(InetAddress addr) {
		// This is set before the tree is rebuilt because every resource url below is built from
		// it.
		NadApplication.LOCAL_IP = addr.getHostAddress();
		// Clearing first drops tracks that were deleted since the last load.
		ContentTree.clear();
		// Before start has stored a context, only the address is updated and the tree stays empty.
		if (m_context == null) {
			return;
		}
		Cursor cursor = m_context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE,
						MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION },
				null, null, MediaStore.Audio.Media.TITLE);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String id = "music-" + cursor.getLong(0);
			String mime = cursor.getString(5);
			// Duration is stored in milliseconds and is divided by 1000 for the seconds that
			// toTimeString formats; for example, 215000 becomes 215.
			Res res = new Res(MimeType.valueOf(mime), cursor.getLong(6),
					ModelUtil.toTimeString(cursor.getLong(7) / 1000), null,
					"http://" + NadApplication.LOCAL_IP + ":" + m_httpPort + "/" + id);
			// The artist column fills both the creator and the artist argument, and every track's
			// parent is the root.
			Item track = new MusicTrack(id, ContentTree.ROOT_ID, cursor.getString(1),
					cursor.getString(2), cursor.getString(3), cursor.getString(2), res);
			ContentTree.addItem(track, cursor.getString(4));
		}
		cursor.close();
	}

	/**
	 * Serves the file of the track whose id is the request's path.
	 */
	private static class FileHandler extends AbstractHandler {
		@Override
		public void handle(String target, Request baseRequest, HttpServletRequest request,
				HttpServletResponse response) throws IOException {
			// The target arrives as "/music-42", and dropping the leading slash gives the tree id.
			ContentTree.ContentNode node = ContentTree.getNode(target.substring(1));
			// The request is marked handled before any reply, so Jetty sends this response,
			// including the 404.
			baseRequest.setHandled(true);
			if (node == null || !node.isItem()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			File file = new File(node.getFullPath());
			// The content type is the mime type from the track's resource, the same one its DIDL
			// entry carries.
			response.setContentType(node.getItem().getFirstResource().getProtocolInfo().getContentFormat());
			response.setContentLengthLong(file.length());
			// Streams the whole file, with the content length set from the file's size above.
			Files.copy(file.toPath(), response.getOutputStream());
		}
	}

	/**
	 * ContentDirectory of the phone's media server, browsing ContentTree.
	 */
	public static class ContentDirectoryService extends AbstractContentDirectoryService {
		@Override
		public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter,
				long firstResult, long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
			ContentTree.ContentNode node = ContentTree.getNode(objectID);
			if (node == null) {
				throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
			}
			DIDLContent didl = new DIDLContent();
			int count;
			// An item node answers with itself, whatever the browse flag is.
			if (node.isItem()) {
				didl.addItem(node.getItem());
				count = 1;
			} else if (browseFlag == BrowseFlag.METADATA) {
				didl.addContainer(node.getContainer());
				count = 1;
			} else {
				Container container = node.getContainer();
				count = container.getItems().size();
				// A maxResults of 0 means all remaining items. For example, with 10 tracks,
				// firstResult 4 and maxResults 3, end is 7 and tracks 4 to 6 are returned. A
				// firstResult past the end adds nothing.
				long end = maxResults == 0 ? count : Math.min(count, firstResult + maxResults);
				for (long i = firstResult; i < end; i++) {
					didl.addItem(container.getItems().get((int) i));
				}
			}
			try {
				// The third value is the total number of matches, so a client paging by maxResults
				// can tell when it has everything.
				return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), count);
			} catch (Exception e) {
				// A failure while generating the DIDL is turned into a ContentDirectoryException
				// with a cannot-process code.
				throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
			}
		}
	}
}
