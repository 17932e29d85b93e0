/*
 * Stand-in for a NAD MT1/MT2 speaker, a device that can't be had here: a UPnP MediaRenderer
 * (AVTransport, RenderingControl) that also answers the TCP frames of the app's Command on port
 * 50001 of the same address, keeping the speaker's state. Its product name and version come from
 * its command line:
 *   SpeakerStandIn <address> <product name> <version> <device name>
 */
package com.cyroza.nadmediatuner.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.transform.Source;

import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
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
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.avtransport.AbstractAVTransportService;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.Channel;
import org.fourthline.cling.support.model.DeviceCapabilities;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportSettings;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

public class SpeakerStandIn {

    // The speaker's state, as its frames and UPnP actions change it.
    static String productName, version, deviceName;
    static volatile int volume = 16, whaStatus = 0, eco = 0, stereo = 0, powerCable = 1, radioPlaying = 0;
    static volatile int bass = 100, mid = 100, treble = 100;
    static volatile String radioUri = "", ssid = "", password = "", firmwareUrl = "";
    static volatile int security = 0, cipher = 0, mimeCode = 0, reboots = 0;
    static volatile String avUri = "";
    static volatile TransportState transportState = TransportState.NO_MEDIA_PRESENT;
    static volatile long playStarted, positionSeconds, durationSeconds;
    static final List<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();

    public static void main(String[] args) throws Exception {
        String address = args[0];
        productName = args[1];
        version = args[2];
        deviceName = args[3];
        System.setProperty("org.fourthline.cling.network.useAddresses", address);

        UpnpServiceImpl upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        upnp.startup();
        upnp.getRegistry().addDevice(renderer(address));

        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(address), 50001));
        System.out.println("speaker " + deviceName + " (" + productName + " " + version + ") on " + address);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static LocalDevice renderer(String address) throws Exception {
        LocalService<AVTransport> avTransport = new AnnotationLocalServiceBinder().read(AVTransport.class);
        avTransport.setManager(new DefaultServiceManager<AVTransport>(avTransport, AVTransport.class));
        LocalService<RenderingControl> rendering = new AnnotationLocalServiceBinder().read(RenderingControl.class);
        rendering.setManager(new DefaultServiceManager<RenderingControl>(rendering, RenderingControl.class));
        return new LocalDevice(
                new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(address.getBytes(StandardCharsets.UTF_8)))),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(deviceName, new ManufacturerDetails("NAD"), new ModelDetails(productName, "stand-in", version)),
                new LocalService[] {avTransport, rendering});
    }

    static void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            clients.add(out);
            byte[] head = new byte[2];
            while (in.readNBytes(head, 0, 2) == 2) {
                byte[] rest = in.readNBytes(head[1] & 0xff);
                byte[] frame = new byte[2 + rest.length];
                frame[1] = head[1];
                System.arraycopy(rest, 0, frame, 2, rest.length);
                byte[] reply = answer(frame[3], frame[4], Arrays.copyOfRange(frame, 5, frame.length));
                if (reply != null) {
                    synchronized (out) {
                        out.write(reply);
                        out.flush();
                    }
                }
            }
            clients.remove(out);
            socket.close();
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }

    /** The reply to one request, or null for a setting that the speaker takes silently. */
    static byte[] answer(byte group, byte code, byte[] payload) {
        String text = new String(payload, StandardCharsets.UTF_8);
        System.out.println(String.format("frame %02x%02x %s", group, code, payload.length == 1 ? payload[0] : text));
        int value = payload.length > 0 ? payload[0] : 0;
        switch (group << 8 | code & 0xff) {
            case 0x0005: return frame(0, 5, productName.getBytes(StandardCharsets.UTF_8));
            case 0x0004: return frame(0, 4, version.getBytes(StandardCharsets.UTF_8));
            case 0x0200: return frame(2, 0, deviceName.getBytes(StandardCharsets.UTF_8));
            case 0x0201: deviceName = text; return frame(2, 0, payload);
            case 0x0301: ssid = text; return null;
            case 0x0302: security = value; return null;
            case 0x0303: cipher = value; return null;
            case 0x0304: password = text; return null;
            case 0x0307: reboots++; return null;
            case 0x0402: return frame(4, 2, (byte) bass);
            case 0x0403: bass = value & 0xff; return null;
            case 0x040C: return frame(4, 0x0C, (byte) mid);
            case 0x040D: mid = value & 0xff; return null;
            case 0x0406: return frame(4, 6, (byte) treble);
            case 0x0407: treble = value & 0xff; return null;
            case 0x0502: return frame(5, 2, (byte) whaStatus);
            case 0x0503: whaStatus = value; return frame(5, 2, (byte) whaStatus);
            case 0x0504: return frame(5, 4, (byte) volume);
            case 0x0505: volume = value; return frame(5, 4, (byte) volume);
            case 0x0506: return frame(5, 6, (byte) eco);
            case 0x0507: eco = value; return frame(5, 6, (byte) eco);
            case 0x0510: return frame(5, 0x10, (byte) stereo);
            case 0x0511: stereo = value; return frame(5, 0x10, (byte) stereo);
            case 0x0602: return frame(6, 2, (byte) powerCable);
            case 0x0600: firmwareUrl = text; return frame(6, 0, payload);
            case 0x0700:
                mimeCode = payload.length > 0 ? payload[0] : 0;
                radioUri = payload.length > 0 ? new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8) : "";
                radioPlaying = radioUri.isEmpty() ? 0 : 1;
                return frame(7, 2, (byte) radioPlaying);
            case 0x0701: radioPlaying = value; return frame(7, 2, (byte) radioPlaying);
            case 0x0702: return frame(7, 2, (byte) radioPlaying);
            default: return null;
        }
    }

    static byte[] frame(int group, int code, byte... payload) {
        byte[] f = new byte[5 + payload.length];
        f[1] = (byte) (f.length - 2);
        f[3] = (byte) group;
        f[4] = (byte) code;
        System.arraycopy(payload, 0, f, 5, payload.length);
        for (int i = 3; i < f.length; i++) {
            f[2] += f[i];
        }
        return f;
    }

    static long position() {
        return transportState == TransportState.PLAYING
                ? positionSeconds + (System.currentTimeMillis() - playStarted) / 1000 : positionSeconds;
    }

    public static class AVTransport extends AbstractAVTransportService {
        // jUPnP ships no schema for its LastChange events: they are written unvalidated
        public AVTransport() {
            super(new LastChange(new AVTransportLastChangeParser() {
                @Override
                protected Source[] getSchemaSources() {
                    return null;
                }
            }));
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String uri, String meta) {
            avUri = uri;
            positionSeconds = 0;
            // the track's length, from the duration attribute of its metadata
            java.util.regex.Matcher duration = java.util.regex.Pattern.compile("duration=\"([0-9:]+)").matcher(meta);
            durationSeconds = duration.find() ? ModelUtil.fromTimeString(duration.group(1)) : 0;
            transportState = TransportState.STOPPED;
            System.out.println("SetAVTransportURI " + uri);
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String uri, String meta) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            return new MediaInfo(avUri, "");
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            return new TransportInfo(transportState);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            return new PositionInfo(0, ModelUtil.toTimeString(durationSeconds), avUri, ModelUtil.toTimeString(position()),
                    ModelUtil.toTimeString(position()));
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            System.out.println("Stop");
            positionSeconds = 0;
            transportState = TransportState.STOPPED;
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            System.out.println("Play " + avUri);
            playStarted = System.currentTimeMillis();
            transportState = TransportState.PLAYING;
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) {
            System.out.println("Pause");
            positionSeconds = position();
            transportState = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
            positionSeconds = ModelUtil.fromTimeString(target);
            playStarted = System.currentTimeMillis();
            System.out.println("Seek " + target);
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String mode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            return new TransportAction[] {TransportAction.Play, TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] {new UnsignedIntegerFourBytes(0)};
        }
    }

    public static class RenderingControl extends AbstractAudioRenderingControl {
        public RenderingControl() {
            super(new LastChange(new RenderingControlLastChangeParser() {
                @Override
                protected Source[] getSchemaSources() {
                    return null;
                }
            }));
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) {
            return false;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean mute) {
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            return new UnsignedIntegerTwoBytes(volume * 100 / 32);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes v) {
            volume = (int) (v.getValue() * 32 / 100);
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[] {Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] {new UnsignedIntegerFourBytes(0)};
        }
    }
}
