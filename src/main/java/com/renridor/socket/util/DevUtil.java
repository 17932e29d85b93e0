/*
 * Keeps the process-wide device registry in static state: a candidate list, the list of devices
 * that passed probing, and a map from UDN to connected device. Discovery adds candidates through
 * one of the findDevs overloads. createSockets then opens a socket to each candidate, queries
 * product name and version, and publishes the survivors. clear resets all three collections before
 * a new search. The connected list also drives multi-room volume scaling.
 */
package com.renridor.socket.util;

import android.util.Log;

import com.renridor.activity.NadApplication;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * 设备库，对Socket采用单例管理。
 *
 */
public class DevUtil {
	private static List<DevEntity> devsFound = new ArrayList<DevEntity>();
	private static List<DevEntity> devsConnected = new ArrayList<>();
	private static HashMap<String, DevEntity> devsMap = new HashMap<String, DevEntity>();
	private static final String TAG = DevUtil.class.getSimpleName();
	private static Command command = new Command();
	private static SocketFactory sf = SocketFactory.getInstance();

	public static List<DevEntity> getDevList() {
		return devsConnected;
	}

	public static DevEntity getDev(String uuid) {
		return devsMap.get(uuid);
	}

	/**
	 * 每当增加或减少设备，重新收集全部设备音量之后，就要重新刷新调节系数
	 */
	public static void refreshMultiVolumeModulus() {
		// Example: grouped non-MT1 volumes 40 and 20 give max 40, so the moduli become 1 and 0.5;
		// ungrouped devices and MT1s keep their modulus.
		double max = getMaxMultiVolume();
		for (DevEntity dev : devsConnected) {
			if (!dev.getStatus().equals(DevEntity.WHA_STATUS.DEFAULT) && !dev.isTypeMT1()) {// 要将MT1的系数排除在外
				if (max == dev.getVolume()) {
					dev.setModulus(DevEntity.MODULUS_DEFAULT);
				}
				else {
					dev.setModulus(dev.getVolume() / max);
				}
			}
		}
	}

	/**
	 * 获取能成功设置且音量最大值
	 */
	public static int getMaxMultiVolume() {
		// Starts at 0, so with no grouped non-MT1 device the result is 0.
		int max = 0;
		for (DevEntity dev : devsConnected) {
			if (!dev.getStatus().equals(DevEntity.WHA_STATUS.DEFAULT) && !dev.isTypeMT1() && dev.getVolume() > max) {
				max = dev.getVolume();
			}
		}
		return max;
	}

	/**
	 * Drops the device from the map and the first list entry with that UDN, closing its socket;
	 * removeDev below does the same without closing it.
	 */
	public synchronized static void removeDisconnectDev(String uuid) {
		devsMap.remove(uuid);
		for (int i = 0; i < devsConnected.size(); i++) {
			DevEntity iDev = devsConnected.get(i);
			if (iDev.getUuid().equals(uuid)) {
				sf.closeSocket(iDev.getSocket());
				devsConnected.remove(i);
				break;
			}
		}
	}

	public synchronized static void removeDev(String uuid) {
		devsMap.remove(uuid);
		for (int i = 0; i < devsConnected.size(); i++) {
			DevEntity iDev = devsConnected.get(i);
			if (iDev.getUuid().equals(uuid)) {
				devsConnected.remove(i);
				break;
			}
		}
	}

	public static void findDevs(String content) {
		// The last octet allows zero digits, and only the first match in the text is used as the
		// device address.
		Pattern patternIp = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d*");
		Matcher matcherIp = patternIp.matcher(content);
		if (matcherIp.find()) {
			String ip = matcherIp.group();
			boolean same = false;
			// 用UUID的正则表达式从搜索到的字符串中获得uuid
			Pattern patternUuid = Pattern
					.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
			Matcher matcherUuid = patternUuid.matcher(content);
			String uuid = null;
			if (matcherUuid.find()) {
				// A missing UUID leaves uuid null, yet the candidate is still added below.
				uuid = "uuid:" + matcherUuid.group();
			}
			else {
				Log.wtf(TAG, "ip:" + ip + " no uuid. " + content);
			}
			Log.d(TAG, "ssdp ip:" + ip);
			// Duplicates are checked against connected devices by IP only, through
			// DevEntity.toString; earlier candidates in devsFound are not checked.
			for (DevEntity d : devsConnected) {
				if (d.toString().equals(ip)) {
					same = true;
					break;
				}
			}

			if (!same) {
				devsFound.add(new DevEntity(ip, uuid));
			}
		}
	}

	/**
	 * Only use for DMR.
	 */
	public static void findDevs(Object[] devices) {
		for (int i = 0; i < devices.length; i++) {
			// Each element must be a RemoteDevice or the cast throws; the IP is the host of the
			// device's descriptor URL.
			RemoteDevice device = (RemoteDevice) devices[i];
			String ip = device.getIdentity().getDescriptorURL().getHost();
			String uuid = device.getIdentity().getUdn().toString();
			String name = device.getDetails().getFriendlyName();

			if (ip.equals(NadApplication.LOCAL_IP)) {
				Log.i(TAG, "skip local ip:" + ip);
			}
			else {
				devsFound.add(new DevEntity(ip, uuid, name, device));
			}
		}
	}

	/**
	 * Candidates in devsFound are not removed here, so clear must run before discovery for each
	 * candidate to be probed once.
	 */
	public static void createSockets() {
		List<DevEntity> foundDev = devsFound;
		List<DevEntity> connectedDev = new ArrayList<DevEntity>();
		HashMap<String, DevEntity> connectedDevMap = new HashMap<String, DevEntity>();
		long startTime = System.currentTimeMillis();

		for (int i = 0; i < foundDev.size(); i++) {
			DevEntity dev = foundDev.get(i);
			String devIp = dev.getIp();

			/**
			 * 检测IP是否有效，这里只做null检测。 当设备合法，则添加至设备库，否则跳过。
			 *
			 * 对每个设备创建Socket，并发送合法性命令；无响应或不支持的设备将被跳过
			 */
			if (devIp == null) {
				Log.d(TAG, "dev ip is null");
				continue; // 跳过非法设备
			}
			if (devIp.equals(NadApplication.LOCAL_IP)) {
				Log.i(TAG, "skip local ip:" + devIp);
				continue;
			}

			Log.d(TAG, "dev ip:" + devIp);
			Socket socket = sf.createSocket(dev.getIp());
			if (socket == null) {
				Log.e(TAG, "create socket failed:" + devIp);
				continue;
			}

			try {
				// Product name is queried first so unsupported or silent devices are dropped
				// before the version request; each failure path closes the socket and skips the
				// candidate.
				sf.sendCommond(socket, command.getProductName());
				String productName = command.recvProductName(sf.getResponse(socket));
				if (Command.REQUEST_FAILED.equals(productName)) {
					Log.e(TAG, "socket getResonse failed");
					sf.closeSocket(socket);
					continue;
				}
				else {
					Log.i(TAG, "productName: " + productName);
					if (!DevEntity.isProductSupported(productName)) {
						Log.i(TAG, "skip unkown product");
						sf.closeSocket(socket);
						continue;
					}
					else {
						dev.setProductName(productName);
					}
				}

				sf.sendCommond(socket, command.getVersion());
				String version = command.recvVersion(sf.getResponse(socket));
				Log.i(TAG, "version: " + version);
				if (Command.REQUEST_FAILED.equals(version)) {
					sf.closeSocket(socket);
					continue;
				}
				else {
					dev.setVersion(version);
				}

				dev.setSocket(socket);
				connectedDev.add(dev);
				connectedDevMap.put(dev.getUuid(), dev);
			}
			catch (IOException e) {
				e.printStackTrace();
				sf.closeSocket(socket);
			}
		}

		long endTime = System.currentTimeMillis();
		Log.i(TAG, "create socket time:" + (endTime - startTime) + " allDev count:" + foundDev.size() + " socket count:"
				+ connectedDev.size());
		// Results are gathered locally and published only after every candidate has been probed.
		devsConnected.addAll(connectedDev);
		devsMap.putAll(connectedDevMap);
	}

	/**
	 * 重新搜索时，清除之前搜索的结果
	 */
	public static void clear() {
		// Sockets are not closed here; DevSearcher closes them through SocketFactory before
		// calling this.
		devsFound.clear();
		devsConnected.clear();
		devsMap.clear();
	}

}
