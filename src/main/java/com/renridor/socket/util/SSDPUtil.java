/*
 * Discovers UPnP devices offering the AVTransport service over SSDP. searchDevices sends one
 * M-SEARCH datagram to the multicast group, then receives replies for about three seconds and
 * passes each reply's text to DevUtil.findDevs. The constructor opens the socket and joins the
 * group. A Timer clears the flag that ends the receive loop, and close clears the same flag before
 * closing the socket.
 */
package com.renridor.socket.util;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 基于UDP协议的广播对设备进行搜
 */
public class SSDPUtil {

    private static final String TAG = SSDPUtil.class.getSimpleName();
    public final String NEWLINE = "\r\n";
    public final String ADDRESS = "239.255.255.250";
    public final int PORT = 1900;

    private MulticastSocket mSSDPSocket;
    private InetAddress broadcastAddress;
    /**
     * Loop flag for searchDevices, cleared from the Timer thread or by close.
     */
    private boolean isTrue = true;

    public SSDPUtil() {
        try {
            mSSDPSocket = new MulticastSocket();
            broadcastAddress = InetAddress.getByName(ADDRESS);
            mSSDPSocket.joinGroup(broadcastAddress);// 设置加入到该广播地址
            // The one-second receive timeout stops receive from blocking for good, so the loop can
            // see the flag change.
            mSSDPSocket.setSoTimeout(1000);// 设置超时时间为1000毫秒
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启搜索设备线程，广播3秒钟之后结束
     */
    public void searchDevices() {
        isTrue = true;
        this.send();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "timer running");
                isTrue = false;
                Log.d(TAG, "timer stopped");
            }
        }, 3000);
        // Each pass can wait up to one second, so the loop may run about a second past the
        // three-second timer.
        while (isTrue) {
            try {
                Log.d(TAG, "SSDP searching...");
                DatagramPacket dp = this.receive();
                String c = new String(dp.getData());
                DevUtil.findDevs(c);
            } catch (Exception e) {
                Log.d(TAG, "SSDP search exception:" + e.getMessage());
            }
        }
        timer.cancel();
    }

    /**
     * 发送广播M_SEARCH包
     */
    public void send() {
        String a = "M-SEARCH * HTTP/1.1" + NEWLINE;
        a += "HOST: 239.255.255.250:1900" + NEWLINE;
        a += "Man: \"ssdp:discover\"" + NEWLINE;
        a += "MX: 3" + NEWLINE;
        a += "ST: urn:schemas-upnp-org:service:AVTransport:1" + NEWLINE;
        a += NEWLINE;
        // a.length() counts characters; the message is all ASCII, so it equals the byte count.
        DatagramPacket dp = new DatagramPacket(a.getBytes(), a.length(),
                broadcastAddress, PORT);
        try {
            mSSDPSocket.send(dp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收UDP广播包
     *
     * @return
     */
    public DatagramPacket receive() {
        // A reply longer than 1024 bytes is cut to the buffer size.
        byte[] buf = new byte[1024];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        try {
            mSSDPSocket.receive(dp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dp;
    }

    /**
     * 关闭socket
     */
    public void close() {
        isTrue = false;
        if (mSSDPSocket != null) {
            mSSDPSocket.close();
        }
    }
}
