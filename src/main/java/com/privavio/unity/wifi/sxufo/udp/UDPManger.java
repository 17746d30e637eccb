/*
 * Runs UDP traffic with the controlled device over one DatagramSocket bound to local port 5013.
 * initUDP creates a Wi-Fi multicast lock and starts a thread that opens the socket and receives
 * 8-byte packets in a loop. SendData starts a new thread for each call, and that thread sends on
 * the same socket to port 5013 of the control host. Sending therefore depends on initUDP having
 * run and the socket having opened. Getdata turns bytes into hex text.
 */
package com.privavio.unity.wifi.sxufo.udp;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.privavio.hnsocketsingleframe.utils.UIUtils;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPManger {

    private DatagramSocket socket = null;
    private InetAddress serverAddress;
    /**
     * Acquired around each receive and each send so that the Wi-Fi stack does not filter multicast
     * packets during the call.
     */
    private WifiManager.MulticastLock lock;                    //路由器多播锁
    private Runnable mreceive;                                 //接收数据线程
    private static UDPManger udpManger;                              //单例对象
    private int pos;
    private int leijiaflag;
    private static SendUdp mysend_udp;

    public static UDPManger getUdpManger() {
        if (udpManger == null) {
            udpManger = new UDPManger();
        }
        return udpManger;
    }

    /**
     * 应打开udp通信功能
     */
    public void initUDP(Activity activity) {
        // Must run before any SendData call, because the socket used for sending is created by the
        // receive thread started here.
        WifiManager manager = ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        lock = manager.createMulticastLock("test wifi");                   //获取一个路由器锁，防止网络丢包什么的
        mreceive = new Runnable() {
            @Override
            public void run() {
                byte[] data = new byte[8];                                           //8字节数据
                try {
                    // If binding fails, socket stays null, the loop below never runs and every
                    // send logs socket=null.
                    socket = new DatagramSocket(5013);       //建立一个5013端口接收udp包
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The packet wraps the data array, so receive fills that array in place and
                // getData returns the same 8-byte array. Longer datagrams are cut to 8 bytes.
                DatagramPacket packet = new DatagramPacket(data, data.length);
                while (socket != null) {
                    try {
                        lock.acquire();
                        try {
                            socket.receive(packet);
                            data = packet.getData();                                          //获取packet数据
                        } finally {
                            lock.release();
                        }
                        UIUtils.byte2hex(data);
                        // A frame is recognised by 0x66 at index 0 and 0x99 at index 7.
                        if (((data[0] & 0xff) == 0x66) && ((data[7] & 0xff) == 0x99)) {
                            byte sequence = data[2];
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(mreceive).start();
    }

    /**
     * Each call spawns a new SendUdp thread, so back-to-back calls may reach the socket in any
     * order.
     */
    public void SendData(byte[] sendData) {
        mysend_udp = null;
        mysend_udp = new SendUdp(sendData);
        mysend_udp.setSendData(sendData);
        mysend_udp.start();
    }

    public class SendUdp extends Thread {
        byte[] sendData;

        SendUdp(byte[] byteData) {
            sendData = byteData;
        }

        public void setSendData(byte[] byteData) {
            sendData = byteData;
        }

        @Override
        public void run() {
            super.run();
            try {
                if (socket == null)
                    Log.e("CamreaFragment", "SendUdp: socket=null");
                else {
                    InetAddress serverAddr = InetAddress.getByName(System.getProperty("drone.control.host", "192.168.1.1"));  //目的地址为遥控器端，可由设置 drone.control.host 改
                    DatagramPacket packet = new DatagramPacket(sendData, sendData.length, serverAddr, 5013);
                    packet.setData(sendData);                                  //设置好数据
                    Log.d("aaa","SendUdp: "+ UIUtils.byte2hex(sendData));
                    lock.acquire();
                    try {
                        socket.send(packet);                                       //发送packet数据包
                    } finally {
                        lock.release();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the UTF-8 text of the bytes as two-digit hex values separated by spaces, so {0x66,
     * 0x05, (byte) 0x99} becomes "66 05 99". Returns null if UTF-8 is unsupported.
     */
    public byte[] Getdata(byte[] arr) {
        String ByteData = "";
        byte[] mSendByte = arr;
        for (int i = 0; i < mSendByte.length; i++) {
            String byte_str = null;
            if (mSendByte[i] <= 0x0f && mSendByte[i] >= 0x00) {
                byte_str = "0" + String.format("%x", mSendByte[i]);
            } else {
                byte_str = String.format("%x", mSendByte[i]);
            }
            if (i == 0) {
                ByteData = byte_str;
            } else {
                ByteData = ByteData + " " + byte_str;
            }
        }
        Log.d("senddata", ByteData);
        try {
            return ByteData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
