/*
 * Runs a LAN search on a background thread: a second thread broadcasts the bytes from WifiData
 * over UDP to port 7777 once per second for SEND_TIMES rounds, while run() listens on UDP port
 * 7778 for a reply. The first datagram that arrives ends the listening loop, and its text, minus
 * the first 16 characters, goes to the Handler as message 162. Message 161 is sent whenever run()
 * finishes and a handler is set. Both threads share the volatile isRun flag, which killThread()
 * clears to stop them.
 */
package com.welteren.gcd10000.core.wifi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lingdian.common.tools.util.Tools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/*************************************************************
 * Wifi局域网搜索线程WifiThread
 * 
 *************************************************************/
public class WifiThread extends Thread {
    // 广播发包端口号
    private int port = DEFAULT_PORT;
    private Handler handler;
    private WifiData wifiData;
    /**
     * Shared by the receive loop and the sender thread; it is volatile so that a clear from
     * killThread() or from a received reply is seen by both threads without locking.
     */
    private volatile boolean isRun;
    /**
     * Written by the sender thread and closed in that thread's own finally block; run() never
     * touches it.
     */
    private DatagramSocket broadcast;
    private DatagramSocket server;

    public static final int RECEIVE_IPC_INFO = 0;
    public static final int DEFAULT_PORT = 7777;// 默认包端口号
    public static final int CLOSE_SERVER = 999;
    /**
     * Number of broadcast rounds; with one send per second this is roughly the search length in
     * seconds.
     */
    public int SEND_TIMES = 10;// 发送搜索包的次数
    
    public WifiThread(Handler handler, WifiData wifiData) {
        super();
        this.handler = handler;
        this.wifiData = wifiData;
    }

    /**
     * 设置局域网搜索的时间
     */
    public void setSearchTime(long time){
    	// Integer division drops the remainder, e.g. 10500 ms gives 10 rounds, and any time under
    	// 1000 ms gives 0, so nothing is broadcast. Set it before start() so the sender thread
    	// reads the new count.
    	this.SEND_TIMES = (int) (time/1000);
    }

    @Override
    public void run() {
        // Set here rather than in the constructor, so a killThread() call made before start() is
        // overridden once the thread runs.
        isRun = true;
        try {
            // Fixed reply port, separate from the broadcast target port; if the bind fails, the
            // outer catch skips the search and the finally block still reports 161.
            server = new DatagramSocket(7778);
            // The 5 s timeout makes receive() return periodically, so the loop can re-check isRun
            // after killThread(); each timeout is caught inside the loop.
            server.setSoTimeout(5000);
            byte[] data = new byte[1024];
            // One packet object is reused for every receive; a reply longer than the 1024-byte
            // buffer is cut off.
            final DatagramPacket receivePacket = new DatagramPacket(data, data.length);
            //发包
            new Thread(){
                public void run() {
                    try {
                        broadcast = new DatagramSocket();
                        // 设置发包超时时间
                        broadcast.setSoTimeout(3000);
                        //设置允许广播
                        broadcast.setBroadcast(true);
                        // isRun is checked before each round, so a stop takes effect within about
                        // one second.
                        for (int i = 0; i < SEND_TIMES; i++) {
                            if (!isRun) {
                                return;
                            }
                            Log.e("my", "wifi thread send broadcast.");
                            // With no WifiData the loop runs through its rounds without sending or
                            // sleeping.
                            if (null != wifiData) {
                                byte[] temp = wifiData.getByte();
                                DatagramPacket send = new DatagramPacket(temp, temp.length,
                                        InetAddress.getByName(System.getProperty("lan.broadcast", "255.255.255.255")), port);
                                broadcast.send(send);
                                // One-second gap between rounds, so the default 10 rounds take
                                // about 10 s.
                                Thread.sleep(1000);
                            }
                        }
                        Log.e("my", "wifi thread broadcast end.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            broadcast.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached whether broadcasting ends normally, by a stop, or by an
                        // exception.
                        WifiManager.getInstance().stopShaking();
                    }
                };
            }.start();

            // Runs until a reply arrives or killThread() is called; the end of broadcasting alone
            // does not end this loop.
            while (isRun) {
                try {
                    server.receive(receivePacket);
                    if (null != receivePacket) {
                        try {
                            // Cleared before parsing, so only the first reply is handled and the
                            // sender thread stops at its next round.
                            isRun = false;
                            byte[] receiBate = receivePacket.getData();
                            // Decodes the full buffer; the unused space is zero bytes, which
                            // trim() below removes.
                            String result = new String(receiBate);
                            if (!Tools.isEmpty(result)) {
                                // Keeps everything after the first 16 characters, e.g. a
                                // 20-character reply keeps its last 4.
                                result = result.substring(16, result.length()).trim();
                            }
                            Message msg = new Message();
                            // Message code 162 carries the reply text in obj.
                            msg.what = 162;
                            msg.obj = result;
                            handler.sendMessage(msg);
                            Log.e("WifiThread", "result:" + result);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    // A socket timeout lands here every 5 s while no reply arrives, and the loop
                    // then waits again.
                    Log.e("WifiThread", e.toString(), e);
                }

            }
            Log.e("my", "wifi thread end.");
        } catch (Exception e1) {
            e1.printStackTrace();

        } finally {
            // Runs whether the search found a reply, was stopped, or failed.
            WifiManager.getInstance().stopShaking();
            if (null != handler) {
                Message msg = new Message();
                // Code 161 has no payload and is sent at every exit, after any 162.
                msg.what = 161;
                handler.sendMessage(msg);
            }
            // Guarded because server is null when the bind on 7778 failed.
            try {
                server.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //杀死当前线程
    public void killThread() {
        // Only clears the flag: the sender stops before its next round, and run() stops after its
        // current receive returns or times out, up to 5 s later.
        if (isRun) {
            isRun = false;
        }
    }
}
