package com.welteren.gcd10000.core.shake;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welteren.core.utils.PublicFunction;
import com.lingdian.common.tools.util.Tools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

/**
 * 后台搜索线程
 *
 * 需要调用{@link Thread#start()}启动
 */
public class ShakeThread extends Thread {

	/** 发送端口 */
	public static final int DEFAULT_PORT = 5555;

	/** 接受端口 */
	public static final int RECEIVE_PORT = 5556;

	public static final int RECEIVE_IPC_INFO = 0;

	public static final int CLOSE_SERVER = 999;

	private DatagramSocket broadcast;
	private DatagramSocket server;

	private String address;
	/**
	 * volatile so a flag cleared by killThread is seen by both the receive loop and the sender
	 * thread.
	 */
	private volatile boolean isRun;
	private int port = DEFAULT_PORT;
	private Handler handler;

	/**
	 * One probe is sent per second, so this is also the search length in seconds.
	 */
	public int SEND_TIMES = 10;

	public ShakeThread(Handler handler){

	}

	public void setSearchTime(long time){
		// Milliseconds to whole seconds, e.g. 7500 gives 7 probes.
		this.SEND_TIMES = (int) (time/1000);
	}

	public void setHandler(Handler handler){
		this.handler = handler;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public void run() {
		isRun = true;
		try {
			// Bound before any probe is sent, so early replies are not lost.
			server = new DatagramSocket(RECEIVE_PORT);
			server.setSoTimeout(5000);
			// Both packets share this 2048-byte buffer; each reply is parsed before the next
			// receive overwrites it.
			byte[] bytes = new byte[2048];
			DatagramPacket receivePacket = new DatagramPacket(bytes,bytes.length);
			DatagramPacket serverPacket = new DatagramPacket(bytes,bytes.length);
			new Thread(){
				int times = 0;
				@Override
				public void run() {
					try {
						broadcast = new DatagramSocket();
						broadcast.setBroadcast(true);
						while(times < SEND_TIMES){
							// Checked before each probe, so killThread stops sending within about
							// a second.
							if(!isRun) return;
							times ++;
							Log.e("my", "shake thread send broadcast.");
							if (address == null) address = "255.255.255.255";
							ShakeData data = new ShakeData();
							DatagramPacket packet;
								packet = new DatagramPacket(ShakeData.getBytes(data), 8,InetAddress.getByName(address), port);
								broadcast.send(packet);
							Thread.sleep(1000);
						}
						Log.e("my", "shake thread broadcast end.");
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						try {
							broadcast.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						ShakeManager.getInstance().stopShaking();
					}
				}
			}.start();
			// A receive timeout throws, is logged and returns here, so a cleared isRun is noticed
			// within about 5 seconds even with no traffic.
			while(isRun){
				try {
					server.receive(receivePacket);
					if(receivePacket != null)receiveData(receivePacket);
					server.receive(serverPacket);
					if (serverPacket != null) receiveData(serverPacket);
				} catch (Exception e) {
					Log.e("ShakeThread", e.toString(),e);
				}
			}
			Log.e("my", "shake thread end.");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closes both sockets and posts what 17, however the loop ended, including a failure
			// to bind the port.
			ShakeManager.getInstance().stopShaking();
			try {
				broadcast.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				server.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (handler != null) {
				Message msg = new Message();
				msg.what = 17;
				handler.sendMessage(msg);
			}
		}
	}

    /**
     * Reads fixed offsets from the reply: MAC 6 bytes at 17, IP text 16 bytes at 24, SID 4 bytes
     * at 97, DID 32 bytes at 136.
     */
    private void receiveData(DatagramPacket receivePacket) throws Exception {
        byte[] data = receivePacket.getData();
        byte[] subByte = PublicFunction.subByte(data, 17, 6);
        byte[] ipByte = PublicFunction.subByte(data, 24, 16);
        byte[] idByte = PublicFunction.subByte(data, 136, 32);
        byte[] sidByte = PublicFunction.subByte(data, 97, 4);
        String ip = new String(ipByte);
        String did = new String(idByte);
        String mac = getMacAddress(subByte);
        int sid = PublicFunction.byteToInt(sidByte);
        JSONObject json = null;
        if (!Tools.isEmpty(ip)) {
            // trim removes leading and trailing characters up to U+0020, which includes NUL
            // padding.
            ip = ip.trim();
        }
        if (!Tools.isEmpty(did)) {
            did = did.trim();
            String[] arr = did.split(",");
            // Only the text before the first comma is kept, e.g. "ABC123,x" gives "ABC123".
            did = arr[0];
        }
        json = new JSONObject();
        json.accumulate("ip", ip);
        json.accumulate("DID", did);
        json.accumulate("mac", mac);
        json.accumulate("sid", String.valueOf(sid));
        Message msg = new Message();
        msg.what = 18;
        msg.obj = json.toString();
        // No null check; without setHandler this throws, and the receive loop logs it and goes on.
        handler.sendMessage(msg);
        Log.e("ShakeThread", "result:"+ip+","+did+","+mac);
    }

    @SuppressLint("DefaultLocale")
	private String getMacAddress(byte[] macByte){
    	String mac = "";
		int i = 0;
		for(byte b : macByte){
			String str = Integer.toHexString(b).toUpperCase();
			String tmp = str;
			// negative bytes are sign-extended to 8 hex digits; keep the last two
			if(str.length() == 8){
				tmp = str.substring(6);
			}
			if(tmp.length() <= 1){
				// A value under 16 gives one digit, e.g. "A", padded to "0A".
				tmp = "0" + tmp;
			}
			if(i==0){
			    mac += tmp;
			}else{
			    mac += (":" + tmp);
			}
			i++;
		}
		return mac;
	}

	/**
	 * 停止线程
	 */
	public void killThread(){
		// Only clears the flag; the threads exit at their next check, and the sockets are closed
		// in run's finally block.
		if(isRun)isRun = false;
	}

}
