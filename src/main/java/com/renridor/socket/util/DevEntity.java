/*
 * Holds the state of one discovered speaker: its address and UDN, the socket opened to it, its
 * UPnP device and RenderingControl service, and cached settings such as volume, multi-room role,
 * stereo channel and eco mode. DevUtil creates instances from discovery results and fills in
 * product name, version and socket while probing. It later reads status and volume to compute each
 * device's multi-room modulus. An MT1 has its volume pinned to the DMR maximum.
 */
package com.renridor.socket.util;

import com.renridor.dlna.processor.DMRProcessorImpl;

import java.net.Socket;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.ServiceType;

/**
 * 设备的实体信息.
 *
 */
public class DevEntity {

	public enum WHA_STATUS {
		DEFAULT, MASTER, FOLLOW
	};

	public enum STEREO_FEATURE {
		NORMAL, LEFT, RIGHT
	}

	public enum RADIO_PLAYBACK_STATUS {
		STOPPED, PLAYING
	}

	public final static int WHA_STATUS_DEFAULT = 0;
	public final static int WHA_STATUS_MASTER = 1;
	public final static int WHA_STATUS_FOLLOW = 2;

	public final static double MODULUS_DEFAULT = 1;

	private String ip;
	private String uuid;
	private int port;
	private String version;
	/**
	 * isTypeMT1 calls equals on this value, so a null here would throw before setProductName runs.
	 */
	private String productName = ""; // 必须得有初始值
	private String devName = ""; // 排序需要设备名称，不能为null
	private Socket socket;

	private RemoteDevice remote;
	private RemoteService service;

	private boolean ecoFeature;
	private STEREO_FEATURE stereoFeature;

	private WHA_STATUS whaStatus = WHA_STATUS.DEFAULT;
	private int volume = 0;
	private boolean isSettingWHA = false;
	/**
	 * DevUtil.refreshMultiVolumeModulus sets it to volume divided by the largest grouped volume,
	 * e.g. 20 of 40 gives 0.5.
	 */
	private double modulus = MODULUS_DEFAULT; // 多房间音量调节系数
	private Thread thread = null;

	public DevEntity() {
	}

	public DevEntity(String ip, String uuid) {
		super();
		this.ip = ip;
		this.uuid = uuid;
	}

	public DevEntity(String ip, String uuid, String name) {
		super();
		this.ip = ip;
		this.uuid = uuid;
		if (name != null) {
			this.devName = name;
		}
	}

	/**
	 * The remote device must not be null, because findService is called on it at once; the name is
	 * handled as in the three-argument constructor.
	 */
	public DevEntity(String ip, String uuid, String name, RemoteDevice remote) {
		this(ip, uuid, name);
		this.remote = remote;
		service = remote.findService(new ServiceType("schemas-upnp-org", "RenderingControl"));
	}

	public String getUuid() {
		return uuid;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProductName() {
		return productName;
	}

	public boolean isTypeMT1() {
		return getProductName().equals(CommandValue.PRODUCT_NAD_MT1);
	}

	/**
	 * The MT1 check runs after the name is stored, so switching to MT1 loads the DMR maximum
	 * volume; switching away leaves the volume as it is.
	 */
	public void setProductName(String productName) {
		this.productName = productName;
		if (isTypeMT1()) {// 如果新设备是MT1，就应该刷新它的DMR的最大音量。
			this.volume = DMRProcessorImpl.getMaxVolumeStatic();
		}
	}

	public String getDevName() {
		return devName;
	}

	/**
	 * A null or empty name keeps the previous one, so devName never becomes null, which DevNameSort
	 * relies on.
	 */
	public void setDevname(String devName) {
		if (devName != null && !"".equals(devName)) {
			this.devName = devName;
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public RemoteDevice getRemote() {
		return remote;
	}

	/**
	 * Get DMR RenderingControl
	 */
	public RemoteService getRenderCtrl() {
		return service;
	}

	/**
	 * Set DMR RenderingControl
	 * @param service
	 */
	public void setRenderCtrl(RemoteService service) {
		this.service = service;
	}

	/**
	 * Returns only the IP, which DevUtil.findDevs(String) relies on to spot a device already
	 * connected at the same address.
	 */
	@Override
	public String toString() {
		return ip;
	}

	public WHA_STATUS getStatus() {
		return whaStatus;
	}

	public void setStatus(WHA_STATUS status) {
		this.whaStatus = status;
	}

	public boolean isSettingWHA() {
		return isSettingWHA;
	}

	public void setSettingWHA(boolean isSettingWHA) {
		this.isSettingWHA = isSettingWHA;
	}

	public int getVolume() {
		return volume;
	}

	/**
	 * For an MT1 the call is ignored, keeping the maximum loaded by setProductName, so the order
	 * in which product name and volume are set matters.
	 */
	public void setVolume(int volume) {
		if (!isTypeMT1()) {
			this.volume = volume;
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isEcoFeature() {
		return ecoFeature;
	}

	public void setEcoFeature(boolean ecoFeature) {
		this.ecoFeature = ecoFeature;
	}

	public STEREO_FEATURE getStereoFeature() {
		return stereoFeature;
	}

	public void setStereoFeature(STEREO_FEATURE stereoFeature) {
		this.stereoFeature = stereoFeature;
	}

	/**
	 * Null or empty input returns false; otherwise only exact, case-sensitive matches of the two
	 * NAD product names return true.
	 */
	public static boolean isProductSupported(String product) {
		/**
		 * 已知支持的产品有：NAD MT1/MT2
		 */
		if (product == null || product == "") {
			return false;
		}
		else if (product.equals(CommandValue.PRODUCT_NAD_MT1) || product.equals(CommandValue.PRODUCT_NAD_MT2)) {
			return true;
		}
		else {
			return false;
		}
	}

	public double getModulus() {
		return modulus;
	}

	public void setModulus(double modulus) {
		this.modulus = modulus;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}
}
