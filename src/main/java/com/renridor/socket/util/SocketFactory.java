/*
 * Singleton helper for TCP connections to devices on CommandValue.port. It opens sockets with a
 * two-second connect timeout and keep-alive, writes command bytes, reads replies into a 50-byte
 * buffer, and closes one socket or every socket held by the devices in DevUtil's list. The stream
 * fields are shared by all callers: sendCommond stores the streams of the latest socket it wrote
 * to, and closeAllSocket closes whatever they hold. Connection failures are logged and return a
 * null socket rather than throwing, so callers must check for null.
 */
package com.renridor.socket.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class SocketFactory {

    private static final String TAG = SocketFactory.class.getSimpleName();

    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static SocketFactory sf = new SocketFactory();

    /**
     * Overwritten by each sendCommond call and closed by closeAllSocket, so they always refer to
     * the most recently used socket.
     */
    private OutputStream out = null;
    private BufferedOutputStream bufferout = null;
    private InputStream in = null;
    private BufferedInputStream bufferin = null;

    private SocketFactory() {
    }

    public static SocketFactory getInstance() {
        return sf;
    }


    /**
     * 创建设备Socket 连接
     *
     * @param dev
     * @return
     */
    public Socket createSocket(DevEntity dev) {
        Socket socket = new Socket();
        try {
            // 套接字地址是从一个IP方便地址和一个端口号创建，这里的IP地址为远端主机的IP地址
            // ip:包的地址
            // port:包的端口
            SocketAddress socketAddress = new InetSocketAddress(dev.toString()
                    .trim(), CommandValue.port);
            socket.connect(socketAddress, 2000);
            socket.setKeepAlive(true);
        } catch (IOException e) {
            socket = null;
            Log.e(TAG, "createSocket failed:" + e.getMessage());
        }

        return socket;
    }

    /**
     * 创建对某个地址的SOCKET
     *
     * @param devip
     * @return
     */
    public Socket createSocket(String devip) {
        Socket socket = new Socket();
        try {
            SocketAddress socketAddress = new InetSocketAddress(devip, CommandValue.port);
            socket.connect(socketAddress, 2000);
            socket.setKeepAlive(true);
        } catch (IOException e) {
            Log.e(TAG, "createSocket failed:" + e.getMessage());
            socket = null;
        }

        return socket;
    }

    /**
     * 关闭该SOCKET
     */
    public void closeAllSocket() {
        Socket socket = null;
        List<DevEntity> cpDevList = new ArrayList<DevEntity>();
        if (DevUtil.getDevList().size() > 0) {
            for (int j = 0; j < DevUtil.getDevList().size(); j++) {
                cpDevList.add(DevUtil.getDevList().get(j));
            }
        }
        Log.d(TAG, "Current socket count:" + cpDevList.size());
        for (int i = 0; i < cpDevList.size(); i++) {
            socket = cpDevList.get(i).getSocket();
            if (socket != null) {
                try {
                    socket.shutdownOutput();
                    socket.shutdownInput();
                    socket.close();
                    socket.setKeepAlive(false);
                    socket.setReuseAddress(false);
                } catch (IOException e) {
                } finally {
                    try {
                        if (bufferout != null) {
                            bufferout.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                        if (bufferin != null) {
                            bufferin.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (!socket.isClosed()) {
                            socket.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 断开这个Socket
     *
     * @param socket
     */
    public void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                Log.d(TAG, "socket close:" + socket.getInetAddress().toString());
                socket.shutdownOutput();
                socket.shutdownInput();
                socket.close();
                socket.setKeepAlive(false);
                socket.setReuseAddress(false);
            } catch (Exception e) {

            }
        }
    }

    /**
     * 发送Command
     *
     * @param s
     * @param bytes
     */
    public void sendCommond(Socket s, byte[] bytes) {

        if (s == null) {
            Log.w(TAG, "sendCommond:socket is null");
        } else if (s.isConnected()) {
            try {
                Log.i(TAG, "sendCommond(" + s.getInetAddress().getHostAddress() + "):" + printByte(bytes));
                out = s.getOutputStream();
                bufferout = new BufferedOutputStream(out);
                bufferout.write(bytes);
                bufferout.flush();
            } catch (Exception e) {
                Log.e(TAG, "sendCommond exception:" + e.getMessage());
            }
        }
    }


    /**
     * 获取socket返回值
     *
     * @param s
     * @return
     */
    public byte[] getResponse(Socket s) throws IOException {

        byte[] buffer = new byte[50];

        if (s == null) {
            Log.w(TAG, "getResponse:socket is null");
            return null;
        } else if (!s.isConnected()) {
            Log.w(TAG, "getResponse(" + s.getInetAddress().getHostAddress() + "):socket is disconnected");
            return null;
        } else {
            try {
                // The socket's own stream is read, so bytes past this reply stay for the next read.
                InputStream input = s.getInputStream();
                input.read(buffer);
                Log.i(TAG, "getResponse(" + s.getInetAddress().toString() + "):" + printByte(buffer));
            } catch (IOException ioe) {
                Log.e(TAG, "getResponse exception(" + s.getInetAddress().toString() + "):" + ioe.getMessage());
                throw ioe;
            }
        }
        return buffer;
    }


    /**
     * 打印buffer
     *
     * @param bs
     */
    public String printByte(byte[] bs) {

        StringBuffer sf = new StringBuffer();
        for (int i = 0; i < bs.length; i++) {
            int j = bs[i];
            sf.append(j).append(",");
        }
        return sf.toString();
    }
}
