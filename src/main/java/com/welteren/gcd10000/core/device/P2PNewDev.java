/*
 * Keeps one PPCS_APIs session per device id and carries commands, video, device audio and
 * talk-back audio over it. connectDev opens the session and starts a ThreadReceiveAction that
 * reads channel 0 replies and passes them by reflection to DevicesOperate.receiveCommand.
 * sendCommand frames commands on channel 0; for the stream, playback and talk codes it also sets
 * shared flags, gives each did_channel key one of 16 slots in m_locationList and starts per-device
 * ThreadReadStream readers. Readers queue channel 1 audio into m_fifoAudio for the ThreadPlayAudio
 * that init starts, and queue video into one FIFODecode thread per key. Each FIFODecode decodes
 * H.264 or H.265 in its key's slot, paces the frames and hands them to the IAVListener objects
 * registered for that key. init() must run before streaming: it creates the 16 slots, starts audio
 * playback and resolves the reflective callback.
 */
package com.welteren.gcd10000.core.device;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.TalkHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.utils.Utils;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev
{
	private static final String TAG = P2PNewDev.class.getSimpleName();
	
	/**
	 * Returned for an empty or unknown device id and for a negative size or code, before any PPCS
	 * call; the read helpers also return it when assembled data would pass MAX_SIZE_BUF.
	 */
	public static final int RESULT_5000 = -5000;
	/**
	 * Used as the channel id in connection status reports, so they reach listeners keyed did_-1
	 * and the default keys did_10000 and did_10001.
	 */
	public static final int RESULT_DEFAULT = -1;
	
	/**
	 * PPCS channel used by sendIOCtrl; sendCommand and ThreadReceiveAction use channel 0, stream
	 * reads use channel 1 and talk-back audio is written on channel 3.
	 */
	public static final byte CHANNEL_IOCTRL = 2;
	/**
	 * Largest size asked of one PPCS_Read by the read helpers, and the length of each reader's
	 * scratch buffer; MAX_SIZE_BUF bounds a whole assembled frame, its 32-byte header included.
	 */
	public static final int MAX_SIZE_READ = (int)ConstantsCore.lMaxMemory ;
	public static final int MAX_SIZE_BUF = (int)ConstantsCore.lMaxVideoBuff ;
	
	/**
	 * Created on first getInstance call; every manager method works on this one object's maps and
	 * flags.
	 */
	private static P2PNewDev instance = null;
	private Class clazz;
	private Method method;
	
	/**
	 * One P2PVO per device id in insertion order; connectDev adds entries and disconnectDev
	 * removes them, while reconnectDev keeps them.
	 */
	private LinkedHashMap<String,P2PVO> m_didMap = new LinkedHashMap<String,P2PVO>();
	/**
	 * Device ids that have streamed channels: false means no reader has been set up yet, true
	 * means createReadStreamThread has handled the id.
	 */
	private HashMap<String,Boolean> m_didOpenMap = new HashMap<String,Boolean>(4);
	/**
	 * Device ids whose reader should stop; the reader takes its own id out of this set and exits,
	 * unless a new stream start removes the id first.
	 */
	private HashSet<String> m_didCloseSet = new HashSet<String>(4);
	/**
	 * The current reader thread per device id, checked so a close followed by a new start reuses
	 * the running reader instead of starting a second one.
	 */
	private HashMap<String,Thread> m_readStreamThreads = new HashMap<String,Thread>(4);
	
	/**
	 * Sixteen slots after init, each holding "" or a did_channel key; a key's index is its decoder
	 * slot and its index into m_lastTimeMillis, m_dataSizes and the decoder tables in
	 * ConstantsCore.
	 */
	public ArrayList<String> m_locationList = new ArrayList<String>(16) ;
	/**
	 * One FIFODecode thread per did_channel key, created by the reader on the first video frame of
	 * that key and closed when the key's channel is deleted.
	 */
	public ConcurrentHashMap<String,FIFODecode> m_fifoMap = new ConcurrentHashMap<String,FIFODecode>(16) ;
	
	/**
	 * Keeps the ThreadPlayAudio loop alive; deinit clears it and the thread then releases the
	 * AudioTrack on its way out.
	 */
	private boolean m_playAudio = false ;
	private ThreadPlayAudio m_threadPlayAudio = null ;
	/**
	 * While the playback flag is also set, ThreadPlayAudio drops every audio frame; commands 402
	 * and 406 set it to true and setPlayControl can change it.
	 */
	private boolean m_isPlayControl = false ;
	/**
	 * Loop flag of the talk-back thread, volatile because sendCommand clears it from another
	 * thread and then joins that thread.
	 */
	private volatile boolean m_sendAudio = false;
	private ThreadSendAudio m_threadSendAudio = null;
	
	/**
	 * The talk-back thread records and sends only while this is true; when false it keeps looping
	 * every 20 ms without touching the microphone.
	 */
	private boolean isSendAudio = false ;
	public void setSendAudio(boolean sendAudio){
		isSendAudio = sendAudio ;
	}
	public void setPlayControl(boolean b)
	{
		m_isPlayControl = b ;
	}
	
	/**
	 * Lazily creates the shared instance on first call.
	 */
	public static P2PNewDev getInstance()
	{
		if(null == instance)
		{
			instance = new P2PNewDev() ;
		}
		return instance ;
	}
	
	/**
	 * Must run once before connecting or streaming: addLocation and the reader look up these 16
	 * slots by index, and the receive thread calls the method resolved here.
	 */
	public void init()
	{
		// Fills m_locationList with 16 empty keys and resets the per-slot code-rate counters used
		// by FIFODecode.doVideoData.
		for (int i=0;i<16; i++)
		{
			m_locationList.add("") ;
			m_lastTimeMillis[i] = 0; 
	    	m_dataSizes[i] = 0;
		}
		
		// Starts the audio playback thread only when none is held, so a repeated init does not
		// start a second one.
		if(m_threadPlayAudio == null)
		{
			m_playAudio = true ;
			m_threadPlayAudio = new ThreadPlayAudio() ;
			m_threadPlayAudio.setName("ThreadPlayAudio") ;
			m_threadPlayAudio.start();
		}
		
		// Looks up receiveCommand(String, byte[]) on DevicesOperate by reflection; on failure the
		// stack trace is printed and method stays null, so every received reply then throws inside
		// receiveCommand and is only logged.
		String DEVICES_OPREATE = "com.welteren.gcd10000.core.global.DevicesOperate";
		String RECEIVE_COMMAND = "receiveCommand";
		try {
			clazz = Class.forName(DEVICES_OPREATE);
			method = clazz.getMethod(RECEIVE_COMMAND,String.class,byte[].class);
		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Clears the loop flag and drops the reference without waiting; the old thread finishes its
	 * current pass and releases the AudioTrack itself, and a later init can start a new thread.
	 */
	public void deinit()
	{
		if (m_threadPlayAudio != null)
		{
			m_playAudio = false ;
			m_threadPlayAudio = null ;
		}
	}
	
	/**
	 * 连接一个设备
	 * @param m_did：设备ID
	 * @return 返回值：<0：表示连接出错，0：表示连接成功或设备已连接
	 */
	public int connectDev(String m_did)
	{
		int nRet = RESULT_5000 ;
		if(Utils.isEmpty(m_did))
		{
			return nRet ;
		}
		
		// Creating the entry here is what lets regAVListener attach listeners, because it ignores
		// ids that are not in m_didMap; an existing entry keeps its listeners.
		P2PVO p2pvo = null ;
		if(!m_didMap.containsKey(m_did))
		{
			p2pvo = new P2PVO() ;
			p2pvo.did = m_did ;
			m_didMap.put(m_did, p2pvo) ;
		}
		else
		{
			p2pvo = m_didMap.get(m_did) ;
		}
		nRet = 0 ;
		// A handle of 0 or more means the session is already open, so the method returns 0 without
		// connecting again.
		int handleSession = p2pvo.handleSession ;
		if(handleSession < 0)
		{
			// Reports status code 1 to the listeners on channel -1 before the blocking connect
			// call.
			updateAVListenerInfo(p2pvo.did,RESULT_DEFAULT,1,0,null) ;
			// Ids whose characters 1 to 4 read GLSP, in any case, connect through
			// PPCS_ConnectByServer with a fixed server string; all other ids use PPCS_Connect.
			if(p2pvo.did != null && p2pvo.did.length() > 5 && "GLSP".equalsIgnoreCase(p2pvo.did.substring(1,5))) 
			{
				handleSession = PPCS_APIs.PPCS_ConnectByServer(p2pvo.did,(byte)1 , 0, "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH") ;
			}
			else
			{
				handleSession = PPCS_APIs.PPCS_Connect(p2pvo.did,(byte)1 , 0) ;
			}
			// On failure listeners get code 2 with the negative PPCS result, which is also
			// returned; the entry stays in m_didMap with handle -1 so a later call can retry.
			if(handleSession < 0) 
			{//连接失败的情况
	            updateAVListenerInfo(p2pvo.did,RESULT_DEFAULT,2,handleSession,null) ;
	            nRet = handleSession ;
	        }
	        else 
	        {//连接设备成功
	        	// The session object is kept so checkStatus can pass it to PPCS_Check with the
	        	// handle.
	        	st_PPCS_Session pPPCS_Session = new st_PPCS_Session();
				p2pvo.handleSession = handleSession ;
				p2pvo.ppcsSession = pPPCS_Session ;
				String thv_did = p2pvo.did;
				m_didMap.put(thv_did, p2pvo) ;
				// At most one receive thread per connection: reconnectDev clears isLoadThread so
				// the next successful connect starts a fresh one.
				if(!p2pvo.isLoadThread)
				{
					p2pvo.isLoadThread = true ;
					p2pvo.receiveThread =new ThreadReceiveAction(thv_did) ;
					p2pvo.receiveThread.setName("ThreadReceiveAction" + thv_did) ;
					p2pvo.receiveThread.start() ;
				}
	        }
		}
		return nRet ;
	}
	
	/**
	 * Closes each listed device's session but keeps its P2PVO and listeners, so connectDev can
	 * open it again; ids that are unknown or not connected are skipped.
	 */
	public void reconnectDev(String ...did)
	{
		if(did != null && did.length > 0)
		{
			for(String thv_did : did)
			{
				if(m_didMap.containsKey(thv_did))
				{
					P2PVO p2pvo = m_didMap.get(thv_did) ;
					int handle = p2pvo.handleSession ;
					if(handle >= 0)
					{
						// Sends IO control types 2 and 4 with no data on channel 2 before closing
						// the session.
						sendIOCtrl(handle,2,null,0) ;
						sendIOCtrl(handle, 4, null, 0);
						PPCS_APIs.PPCS_Close(handle);
						// Setting the handle to -1 also ends the old ThreadReceiveAction at its
						// next pass, since it reads the handle from this same object.
						p2pvo.clearData() ;
					}
				}
			}
		}
	}
	
	/**
	 * Closes each listed device, closes its decoder threads and forgets it with its listeners; a
	 * device whose handle is already -1 stays in m_didMap untouched.
	 */
	public void disconnectDev(String ...did)
	{
		if(did != null && did.length > 0)
		{
			for(String thv_did : did)
			{
				if(m_didMap.containsKey(thv_did))
				{
					P2PVO p2pvo = m_didMap.get(thv_did) ;
					int handle = p2pvo.handleSession ;
					if(handle >= 0)
					{
						sendIOCtrl(handle,2,null,0) ;
						sendIOCtrl(handle, 4, null, 0);
						PPCS_APIs.PPCS_Close(handle);
						// Closes every FIFODecode whose key contains the device id as a substring.
						removeAllFIFO(thv_did) ;
						p2pvo.clear() ;
						
						m_didMap.remove(p2pvo.did) ;
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * @param nSessionHandle 连接session
	 * @param nIOCtrlType IO 命令类型
	 * @param pIOData 发送的数据
	 * @param nIODataSize 数据大小
	 */
	public int sendIOCtrl(int nSessionHandle,int nIOCtrlType,byte[] pIOData,int nIODataSize)
	{
		// Frames an IO control packet of 8 header bytes plus nIODataSize payload bytes and writes
		// it on channel 2, returning the PPCS_Write result or -5000 for a negative size or type.
		int nRet = -5000 ;
		if ((nIODataSize < 0) || (nIOCtrlType < 0))
	        return -5000;
		
		int size = 8 + nIODataSize;
        byte[] byBuffer = new byte[size];
        Arrays.fill(byBuffer, (byte)0);
        
        // Bytes 0 to 3 first take what Utils.intToByteArrayLittle gives for size - 4, the length
        // after the first four bytes; byte 3 is then overwritten with 3.
        byte[] data = Utils.intToByteArrayLittle(size - 4);
        System.arraycopy(data, 0, byBuffer, 0, 4);
        
        byBuffer[3] = 3;
        // Bytes 4 and 5 hold the control type low byte first, so a type of 2 gives 2 and 0.
        byBuffer[4] = (byte)nIOCtrlType;
        byBuffer[5] = (byte)(nIOCtrlType >>> 8);
        // The data size bytes and payload are written only when data is given; with null data and
        // a positive size the packet is still that long, with zero bytes after the header.
        if(null != pIOData)
        {
        	byBuffer[6] = (byte)nIODataSize;
            byBuffer[7] = (byte)(nIODataSize >>> 8);
            System.arraycopy(pIOData, 0, byBuffer, 8, nIODataSize);
        }
        
        nRet = PPCS_APIs.PPCS_Write(nSessionHandle , CHANNEL_IOCTRL , byBuffer , size) ;
		return nRet ;
	}
	
	/**
	 * 发送命令
	 * @param did：设备ID
	 * @param nCommandCode：命令号
	 * @param pCommandData：需要发送的数据
	 * @param nCommandDataSize：数据大小
	 * @param args：配置的参数
	 */
	public synchronized int sendCommand(String did,int nCommandCode,byte[] pCommandData,int nCommandDataSize,String ...args)
	{
		int rtn = RESULT_5000 ;
		P2PVO p2pvo = m_didMap.get(did) ;
		if(p2pvo == null)
		{
			return rtn ;
		}
		
		if ((nCommandDataSize < 0) || (nCommandCode < 0))
			return -5000;
		
		// Builds a 16-byte header plus payload: bytes 0 to 3 a fixed value from
		// Utils.intToByteArrayLittle, bytes 4 and 5 the command code low byte first, bytes 12 to
		// 15 the data size, payload from byte 16.
		int size = 16 + nCommandDataSize ;
		byte[] byBuffer = new byte[size] ;
		Arrays.fill(byBuffer, (byte)0) ;
		
		byte[] cmd = Utils.intToByteArrayLittle(-16776797) ;
		System.arraycopy(cmd, 0, byBuffer, 0, 4) ;
		byBuffer[4] = (byte)nCommandCode ;
		byBuffer[5] = (byte)(nCommandCode >>> 8) ;
		
		// The size field is filled only when data is given, so a command without data carries size
		// 0; ThreadReceiveAction reads replies' payload size from the same offset 12.
		if(pCommandData != null)
		{
			cmd = Utils.intToByteArrayLittle(nCommandDataSize) ;
			System.arraycopy(cmd, 0, byBuffer, 12, 4) ;
			
			System.arraycopy(pCommandData, 0, byBuffer, 16, nCommandDataSize) ;
		}
		
		rtn = PPCS_APIs.PPCS_Write(p2pvo.handleSession , (byte)0 , byBuffer , byBuffer.length) ;
		// A failed write is reported to listeners on channel 0 with the command code as the code
		// and the PPCS result as the error.
		if(rtn < 0)
		{
			updateAVListenerInfo(did,0,nCommandCode,rtn,"send command failed,did=" + did) ;
			android.util.Log.e(TAG, "send command failed,did=" + did + ",ret=" + rtn);
		}
		
		// The state below changes whatever the write returned, so the flags and slots follow the
		// command even when it failed to send.
		if (100 == nCommandCode)
		{
			// Command 100 sets the stream flag, gives the channel in args[0] (default "0") a slot
			// and starts readers for devices that have none yet.
			m_isStreamFlag = true;
			addLocation(did,args) ;
			createReadStreamThread() ;
		} 
		else if (101 == nCommandCode)
		{
			// Command 101 frees the channel's slot and closes its decoder; when no slot for the
			// device is left, its reader is told to stop.
			m_isStreamFlag = true;
			deleteLocation(did,args) ;
		}
		else if (402 == nCommandCode)
		{
			// Command 402 turns playback on and stream off, sets play control so device audio is
			// dropped, takes a slot and starts readers like command 100.
			m_isStreamFlag = false;
			m_isPlaybackFlag = true ;
			m_isPlayControl = true ;
			addLocation(did,args) ;
			
			createReadStreamThread() ;
		}
		else if (406 == nCommandCode)
		{
			// Command 406 clears playback and stream flags and any pending seek, sets play control
			// and frees the slot like command 101.
			m_isStreamFlag = false;
			m_isPlaybackFlag = false;
			m_isPlayControl = true;
			m_isPlaybackSeek = false;
			deleteLocation(did,args) ;
		}
		else if (405 == nCommandCode)
		{
			// Command 405 sets the seek flag, which makes each FIFODecode drop its queued frames
			// once and clear the flag again.
			m_isPlaybackFlag = true ;
			m_isPlaybackSeek = true;
		}
		else if (104 == nCommandCode)
		{
			// Command 104 first stops any talk-back thread still running and waits for it, so at
			// most one records from the microphone.
			if(m_threadSendAudio != null && m_threadSendAudio.isAlive())
			{
				m_sendAudio = false;
				try {
					m_threadSendAudio.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			m_sendAudio = true;
			m_threadSendAudio = new ThreadSendAudio();
			// The thread reads the device id back from this name, so it must be set before start.
			m_threadSendAudio.setName("ThreadSendAudio_" + did);
			m_threadSendAudio.start();
		}
		else if (106 == nCommandCode)
		{
			// Command 106 only clears the loop flag; the thread leaves its loop after the current
			// pass and releases the recorder.
			m_sendAudio = false;
		}

		return rtn ;
	}
	
	/**
	 * Runs after a stream start: every device marked false in m_didOpenMap is marked true and gets
	 * a reader, unless a reader is still running for it.
	 */
	private void createReadStreamThread()
	{
		ArrayList<String> keys = new ArrayList<String>(5) ;
		Set<String> set = m_didOpenMap.keySet() ;
		for(String key : set)
		{
			boolean b = m_didOpenMap.get(key) ;
			if(!b) 
			{
				keys.add(key) ;
			}
		}
		for(String did : keys)
		{
			m_didOpenMap.put(did, true) ;
			// a close that no reader has taken yet is void once the device streams again: its reader goes on
			if(m_didCloseSet.remove(did) && m_readStreamThreads.containsKey(did))
			{
				continue ;
			}
			// The reader finds its device by removing the ThreadReadStream prefix from this name.
			ThreadReadStream thread = new ThreadReadStream() ;
			m_readStreamThreads.put(did, thread) ;
			thread.setName("ThreadReadStream" + did) ;
			thread.start() ;
		}
	}
	
	/**
	 * Records 8000 Hz mono 16-bit PCM from the microphone, encodes it with G711U and writes it on
	 * channel 3 of the device named in the thread's name, until m_sendAudio is cleared.
	 */
	class ThreadSendAudio extends Thread{

		private AudioRecord mAudioRecord;
		private byte[] buffer;
		private int readSize;
		private int volume;

		@Override
		public void run() {
			// One-element out parameter that G711U_AudioEncode fills with the encoded length.
			final int[] nSize = new int[1] ;
			
			boolean isFirst = true;
			// Reads the name from the m_threadSendAudio field; sendCommand joins the previous
			// thread before replacing that field, so the field names this thread while it runs.
			String m_key = m_threadSendAudio.getName().replace("ThreadSendAudio_", "") ;
			// The P2PVO is looked up once, so the handle is read at each write from this same
			// object.
			P2PVO p2pvo = m_didMap.get(m_key) ;
			
			while (m_sendAudio)
			{
				try
				{
					Thread.sleep(20) ;
					// The recorder is made once, on the first pass, with its buffer sized to
					// AudioRecord.getMinBufferSize for 8000 Hz mono 16-bit.
					if(isFirst){
						int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
						mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
						buffer = new byte[bufferSize];
						isFirst = false;
					}
					if(isSendAudio){
						mAudioRecord.startRecording();
						readSize = mAudioRecord.read(buffer, 0, buffer.length);
						
						//获取音量数据
						volume = 0;
						// Adds the square of each signed byte; the logged level is that sum
						// divided by the number of bytes read, for example bytes 2 and -2 with
						// readSize 2 give 8 / 2 = 4.
						for (int i=0;i<buffer.length;i++){
							//累加 所有音频数据
							volume = volume+ buffer[i]*buffer[i];
						}
						//获取音量大小
						Log.e("TAG", "音量现在大小---->>>"+String.valueOf(volume/(float) readSize));
						
						final byte[] out_pOutput = new byte[buffer.length];
						// Encodes the whole buffer; the output array has the input's length and
						// nSize[0] gives how many bytes of it are used.
						AdpcmCodec.G711U_AudioEncode(out_pOutput, nSize, buffer, buffer.length);
						
						TalkHeader ih = new TalkHeader();
						// TalkHeader.getData wraps the encoded bytes in the talk header before the
						// channel 3 write.
						byte[] src = ih.getData(out_pOutput, nSize[0]);
						PPCS_APIs.PPCS_Write(p2pvo.handleSession, (byte)3, src, src.length);
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "ThreadSendAudio," + e.toString());
				}
			}
			releaseAudio();
		}
		/**
		 * 释放录音相关资源
		 */
		private void releaseAudio() {
			if(mAudioRecord!=null){
				if(mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED){
					mAudioRecord.stop(); 
				}
				mAudioRecord.release();
				mAudioRecord = null;
			}
		}
	}
	
	/**
	 * Drops queued device audio frames not yet played.
	 */
	public void clearAudioData()
	{
		if(m_fifoAudio != null)
		{
			m_fifoAudio.removeAll() ;
		}
	}
	/**
	 * 记录视频通道的位置
	 */
	private void addLocation(String did,String ...args) {
		try {
			String sChannel = "0";
			if(args != null && args.length > 0)
			{
				sChannel = args[0] ;
			}
			String did_key = did +  "_" + sChannel ;
			// addChannel returns true for a plain channel, so only then does the plain key itself
			// take a slot here.
			boolean mult = addChannel(did, did_key) ;
			if (mult && !m_locationList.contains(did_key))
			{
				// The cursor may sit at 16 after the previous assignment, so it wraps to 0 before
				// the scan.
				if (location == 16)
				{
					location = 0;
				}
				// Scans all 16 slots from the cursor with wrap-around for the first empty one;
				// with the cursor at 14, slots 14 and 15 taken and slot 0 empty, slot 0 is used
				// and the cursor becomes 1.
				int loc = location + 16 ;
				for (int i=location;i<loc;i++)
				{
					int value = i%16 ;
					String did_needle = m_locationList.get(value);
					if (did_needle.equals("")) 
					{
						location = value ;
						break;
					}
				}
				// When the scan finds no empty slot the cursor is unchanged and the slot at the
				// cursor is overwritten; a key already in the list is never added twice.
				m_locationList.set(location++, did_key) ;
			}
			// A new device is added as false so createReadStreamThread starts its reader; an
			// existing entry keeps its value.
			if (!m_didOpenMap.containsKey(did)) 
			{
				m_didOpenMap.put(did, false) ;
			}
		} catch (Exception e) {
			android.util.Log.e(TAG, e.toString(),e);
		}
	}
	//删除视频通道的位置，设备没有通道在播放时结束读流线程
	private void deleteLocation(String did,String ...args) {
		try 
		{
			String sChannel = "0";
			if(args != null && args.length > 0)
			{
				sChannel = args[0] ;
			}
			String did_key = did +  "_" + sChannel ;
			// For a mask, deleteChannel frees each set channel itself and returns false, so the
			// plain key step below is skipped.
			boolean mult = deleteChannel(did, did_key) ;
			if (mult) 
			{
				int pos = m_locationList.indexOf(did_key) ;
				if(pos > -1)
				{
					m_locationList.set(pos, "") ;
				}
				// close only clears the decoder's run flag; the thread releases its decoder and
				// queue itself.
				if (m_fifoMap.containsKey(did_key))
				{
					FIFODecode fifoDecode = m_fifoMap.get(did_key);
					fifoDecode.close() ;
					m_fifoMap.remove(did_key) ;
				}
			}
			// The device keeps its reader while any slot key still contains the device id as a
			// substring.
			boolean t = false ;
			for (String m_key : m_locationList)
			{
				if(m_key.contains(did))
				{
					t = true ;
					break ;
				}
			}
			if(t) 
			{
				return ;
			}
			if(!m_didOpenMap.containsKey(did)) 
			{
				return ;
			}
			// Moving the id from m_didOpenMap into m_didCloseSet tells its reader to exit on its
			// next pass and lets a later start create it anew.
			m_didOpenMap.remove(did) ;
			m_didCloseSet.add(did) ;
		} catch (Exception e) {
			android.util.Log.e(TAG, e.toString(),e);
		}

	}
	
	/**
	 * For a key such as did_mask0101 the text after did_mask is read as one flag per channel: each
	 * '1' at index i takes a slot for did_i, here did_1 and did_3, and false is returned.
	 */
	private boolean addChannel(String did,String sCommandCode)
	{
		boolean mult = true ;
		// Without "mask" in the key, or with an empty id, nothing is done and true tells
		// addLocation to slot the plain key.
		if(TextUtils.isEmpty(did) || !sCommandCode.contains("mask")) 
		{
			return mult ;
		}
		// The mask digits are whatever is left after removing did_mask, so the bit index counts
		// from the first character after that text.
		String result = sCommandCode.replace(did + "_mask", "");  
		int length = result.length();
		
		mult = false ;
		String a = "1" ;
		StringBuilder sBuilder = new StringBuilder(25) ;
		for (int i = 0; i < length; i++)
		{
			String str = result.substring(i, i + 1);
			if (a.equals(str))
			{
				sBuilder.setLength(0) ;
				sBuilder.append(did).append("_").append(i) ;
				String did_key = sBuilder.toString() ;
				if (!m_locationList.contains(did_key))
				{
					// Same wrap, scan and overwrite rules as the plain-key case in addLocation.
					if (location == 16)
					{
						location = 0;
					}
					int loc = location + 16;
					for (int j = location; j < loc; j++)
					{
						int value = j % 16;
						String did_needle = m_locationList.get(value);
						if (did_needle.equals(""))
						{
							location = value;
							break;
						}
					}
					m_locationList.set(location++, did_key);
				}
			}
		}
		return mult;
	}
	
	/**
	 * Mirror of addChannel: for each '1' in the mask it frees the slot of did_i and closes that
	 * key's decoder, returning false; without a mask it returns true and changes nothing.
	 */
	private boolean deleteChannel(String did,String sCommandCode)
	{
		boolean mult = true ;
		if(TextUtils.isEmpty(did) || !sCommandCode.contains("mask")) 
		{
			return mult ;
		}
		String result = sCommandCode.replace(did + "_mask", "");  
		int length = result.length();
		
		mult = false;
		String a = "1";
		StringBuilder sBuilder = new StringBuilder(25) ;
		for (int i = 0; i < length; i++)
		{
			String str = result.substring(i, i + 1);
			if (a.equals(str))
			{
				sBuilder.setLength(0) ;
				sBuilder.append(did).append("_").append(i) ;
				String did_key = sBuilder.toString() ;
				int pos = m_locationList.indexOf(did_key) ;
				if(pos > -1)
				{
					m_locationList.set(pos, "") ;
				}
				if (m_fifoMap.containsKey(did_key))
				{
					FIFODecode fifoDecode = m_fifoMap.get(did_key);
					fifoDecode.close();
					m_fifoMap.remove(did_key);
				}
			}
		}
		return mult;
	}
	
	//-------------------------------------------------------audio----------------------------------------------
	private boolean m_bInitAudio = false;
	/**
	 * Queue of audio frames from the readers, each the 32-byte media header followed by the
	 * payload; ThreadPlayAudio takes them from the head.
	 */
	private FIFO m_fifoAudio = new FIFO();
	private AudioTrack m_AudioTrack = null;
	
	/**
	 * Opens the AudioTrack once: inChannelCnt 1 selects the STEREO configuration and any other
	 * value MONO, inBitPerSample 1 selects 16-bit and any other 8-bit; returns true only when this
	 * call opened it.
	 */
	public synchronized boolean initAudioDev(final int inSamplesPerSec,final int inChannelCnt,final int inBitPerSample)
    {
		boolean rs = false;
		if (!m_bInitAudio)
		{
			int nChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			if (inChannelCnt == 1)
			{
				nChannel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			}
			
			int dataBit = AudioFormat.ENCODING_PCM_8BIT;
			if (inBitPerSample == 1)
			{
				dataBit = AudioFormat.ENCODING_PCM_16BIT;
			}
			
			// An ERROR or ERROR_BAD_VALUE result means the format is not supported, and the method
			// returns false with nothing opened.
			int mMinBufSize = AudioTrack.getMinBufferSize(inSamplesPerSec, nChannel, dataBit);
			
			Log.e(TAG, "--audio, mMinBufSize=" + mMinBufSize);
			
			if ((mMinBufSize != AudioTrack.ERROR_BAD_VALUE) && (mMinBufSize != AudioTrack.ERROR))
			{
				try
		        {
		            // Streaming mode with the minimum buffer size, on the music stream; a rejected
		            // argument returns false and leaves m_bInitAudio unset so the next frame tries
		            // again.
		            m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, inSamplesPerSec, nChannel, dataBit, mMinBufSize, AudioTrack.MODE_STREAM);
		        }
		        catch (IllegalArgumentException iae)
		        {
		            iae.printStackTrace();
		            return false;
		        }

				m_AudioTrack.play();
				
				m_bInitAudio = true;
				rs = true;
			}
		}
		return rs;
    }

	/**
	 * Stops and releases the AudioTrack and clears the flag so a later initAudioDev opens a new
	 * one; it does nothing when none is open.
	 */
	public synchronized void deinitAudioDev()
    {
		if (m_bInitAudio)
		{
			if (null != m_AudioTrack)
			{
	            m_AudioTrack.stop();
	            m_AudioTrack.release();
	            m_AudioTrack = null;
	        }
			
			m_bInitAudio = false;
		}
    }
	
	/**
	 * Keys are collected first and removed afterwards; every decoder whose key contains the id as
	 * a substring is closed and dropped.
	 */
	private void removeAllFIFO(String did)
	{
		List<String> keys = new ArrayList<String>() ;
		for(String key : m_fifoMap.keySet())
		{
			if(key.contains(did))
			{
				keys.add(key) ;
			}
		}
		for(String key : keys)
		{
			FIFODecode fifoDecode = m_fifoMap.get(key) ;
			fifoDecode.close() ;
			m_fifoMap.remove(key) ;
		}
	}
	
	/**
	 * Returns -5000 for an unknown id, otherwise PPCS_Check on the stored handle and session
	 * object.
	 */
	public synchronized int checkStatus(String m_did)
	{
		if(!m_didMap.containsKey(m_did))
		{
			return RESULT_5000 ;
		}
		P2PVO p2pvo = m_didMap.get(m_did) ;
		int handleSession = p2pvo.handleSession ;
		st_PPCS_Session ppcsSession = p2pvo.ppcsSession ;
		return PPCS_APIs.PPCS_Check(handleSession, ppcsSession) ;
	}
	
	/**
	 * Takes audio frames from m_fifoAudio, strips the 32-byte header, decodes G711A or G711U in
	 * 320-byte chunks and writes the PCM to the AudioTrack.
	 */
	class ThreadPlayAudio extends Thread 
	{
		/**
		 * pRaw holds 5120 bytes, room for eight decoded chunks of 640 bytes each.
		 */
		public static final int MAX_AUDIOBUF = 1024*5;
		public static final int ADPCM_ENCODE_BYTE_SIZE = 320;
		public static final int ADPCM_DECODE_BYTE_SIZE = ADPCM_ENCODE_BYTE_SIZE * 2;
		byte[] pRaw = new byte[MAX_AUDIOBUF];
		byte[] bufTmp = new byte[ADPCM_DECODE_BYTE_SIZE];
		RealMediaHeader stFrameHead = new RealMediaHeader();
		
		boolean bPlaying = false;
        private int nSize,size;
        private int rlength = 0;
        
		@Override
		public void run() {
			int count = 0 ;
			boolean bFirst = true ;
			
			bPlaying = true ;
			// Frames left from an earlier thread are dropped before the loop starts.
			m_fifoAudio.removeAll() ;
			
			byte[] data;
			
			while (m_playAudio && bPlaying)
			{
				try
				{
					// When empty, the thread polls every 20 ms for 100 polls, about two seconds,
					// then only once a second until a frame arrives, which resets the count.
					if(m_fifoAudio.isEmpty())
					{
						if(count < 100)
						{
							count++ ;
							Thread.sleep(20) ;
						}
						else
						{
							Thread.sleep(1000) ;
						}
						continue ;
					}
					
					count = 0 ;
					data = m_fifoAudio.removeHead() ;
					if(null == data)
					{
						continue ;
					}
					// Frames are dropped while playback and play control are both on, and while
					// neither playback nor live streaming is on.
					if((m_isPlaybackFlag && m_isPlayControl) || !(m_isPlaybackFlag||m_isStreamFlag))
					{
						continue;
					}
					// The AudioTrack is opened at the first frame that passes the filter, with
					// 8000 Hz, the MONO setting and 16-bit samples; on failure the next frame
					// tries again.
					if(bFirst)
					{
						boolean b = initAudioDev(8000, 0, 1);
						if(b) 
						{
							bFirst = false ;
							m_AudioTrack.play();
						}
						Log.e(TAG, "--initAudioDev(.)=" + b);
					}
					int nAudioDataSize = 0;
					stFrameHead.setData(data);
					// The payload starts after the 32-byte header; reAudioData is reused when the
					// next frame has the same payload length.
					nAudioDataSize = data.length - 32;
					if(reAudioData.length != nAudioDataSize)
					{
						reAudioData = new byte[nAudioDataSize] ;
					}
					System.arraycopy(data, 32, reAudioData, 0, nAudioDataSize) ;
					doAudioPlayer(stFrameHead.getCodec_id(), reAudioData, nAudioDataSize);
				}
				catch (Exception e)
				{
					android.util.Log.e(TAG, e.getMessage(), e);
				}
			}
			
			deinitAudioDev() ;
			Log.e(TAG, "---ThreadPlayAudio is exit.");
		}
		
		/**
		 * Ends this thread's loop and, called from another thread, waits until the AudioTrack has
		 * been released.
		 */
		public void stopPlay()
		{
			bPlaying = false;
			if(this.isAlive())
			{
				try {
					this.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * In playback, payloads over 320 bytes are cut into 320-byte pieces spaced 348 bytes apart
		 * and joined; 696 bytes give pieces at 0 and 348 and a 640-byte result; other payloads
		 * pass through as given.
		 */
		private byte[] handlerAudioData(byte[] in_datas,int nAudioDataSize)
		{
			byte[] audioData = in_datas ;
			if (m_isPlaybackFlag && nAudioDataSize > ADPCM_ENCODE_BYTE_SIZE)// 处理回放音频数据
			{
				outList.clear() ;
				rlength = 0 ;
				while (rlength < nAudioDataSize)
				{
					byte[] out_datas = new byte[ADPCM_ENCODE_BYTE_SIZE];
					System.arraycopy(in_datas, rlength, out_datas, 0, ADPCM_ENCODE_BYTE_SIZE) ;
					outList.add(out_datas) ;
					// 跳过每段音频后面的28字节
					rlength += ADPCM_ENCODE_BYTE_SIZE + 28 ;
				}
				
				size = outList.size() ;
				byte[] audio = new byte[size * ADPCM_ENCODE_BYTE_SIZE] ;
				int m = 0 ;
				for(byte[] array : outList)
				{
					System.arraycopy(array, 0, audio, ADPCM_ENCODE_BYTE_SIZE * m, ADPCM_ENCODE_BYTE_SIZE) ;
					m++ ;
				}
				audioData = audio ;
			}
			return audioData ;
		}
		
		private byte[] reAudioData = new byte[1] ;
		private int[] pOutLen = new int[1];
		/**
		 * Codecs other than 137 and 138 are ignored; for those two each whole 320-byte chunk is
		 * decoded into 640 bytes and all are written to the AudioTrack in one call.
		 */
		private void doAudioPlayer(int nCodecID,byte[] bytAudioData,int nAudioDataSize)
		{
			switch (nCodecID)
			{
			default:
				break;
			case 137:
			case 138:
				byte[] audioData = handlerAudioData(bytAudioData, nAudioDataSize) ;
				
				nSize = 0;
				Arrays.fill(pOutLen, 0);
				// Bytes left after the last whole 320-byte chunk are not decoded.
				int m_audioSize = audioData.length / ADPCM_ENCODE_BYTE_SIZE;
				for (int i=0;i<m_audioSize;i++)
				{
					// The decoders read from offset 0, so each chunk is first moved to the front;
					// chunks already decoded are the only ones overwritten.
					System.arraycopy(audioData,i*ADPCM_ENCODE_BYTE_SIZE,audioData,0,ADPCM_ENCODE_BYTE_SIZE);
					// 138：G711A，137：G711U
					if(nCodecID == 138) 
					{
						AdpcmCodec.G711A_AudioDecode(bufTmp, pOutLen, audioData, ADPCM_ENCODE_BYTE_SIZE);
            		}
					else if(nCodecID == 137) 
					{
						AdpcmCodec.G711U_AudioDecode(bufTmp, pOutLen, audioData, ADPCM_ENCODE_BYTE_SIZE);
            		}
					System.arraycopy(bufTmp, 0, pRaw, nSize, ADPCM_DECODE_BYTE_SIZE);
					nSize += ADPCM_DECODE_BYTE_SIZE;
				}
				m_AudioTrack.write(pRaw, 0, nSize);
				break;
			}
		}
		
		/**
		 * Reused between calls and cleared at the start of each playback split.
		 */
		ArrayList<byte[]> outList = new ArrayList<byte[]>();
	}
	
	/**
	 * One reader per device: reads 32-byte media headers and their payloads from channel 1, queues
	 * audio into m_fifoAudio and video into the per-key FIFODecode, until the device is closed or
	 * forgotten.
	 */
	@SuppressLint("NewApi")
	class ThreadReadStream extends Thread 
	{
		private boolean isReadRun = true ;
		private byte[] mReadBuff = new byte[MAX_SIZE_READ];
		private byte[] mDestBuff = new byte[MAX_SIZE_BUF];
		private int nCurStreamIOType ;
		private StringBuilder key = new StringBuilder(25) ;
		private P2PVO p2pvo ;
		private int handleSession ;
		private int channel ;
		private int location ;
		private FIFODecode decode ;
		private int sync_code ;
		private int nRet ;
		
		@Override
		public void run() 
		{
			// The device id is the thread name without the ThreadReadStream prefix, as set by
			// createReadStreamThread.
			String m_key = getName().replace("ThreadReadStream", "") ;
			int tmp_iReadLength[] = new int[1];
			while(isReadRun) 
			{
				try
				{
					// The close check runs under the manager lock so it cannot interleave with
					// createReadStreamThread removing the same id to keep this reader.
					synchronized (P2PNewDev.this)
					{
						if(m_didCloseSet.remove(m_key))
						{
							m_readStreamThreads.remove(m_key) ;
							isReadRun = false ;
							break ;
						}
					}
					p2pvo = m_didMap.get(m_key) ;
					if(p2pvo == null)
					{
						Log.e(TAG, "ThreadReadStream P2PVO is null,0006,DID=" + m_key);
						// The maps are cleared only when this thread is still the registered
						// reader for the id, so a newer reader's entries are left alone.
						synchronized (P2PNewDev.this)
						{
							if(m_readStreamThreads.get(m_key) == this)
							{
								m_readStreamThreads.remove(m_key) ;
								m_didOpenMap.remove(m_key) ;
							}
						}
						isReadRun = false ;
						break ;
					}
					handleSession = p2pvo.handleSession ;
					// First reads exactly one 32-byte header with a 20 ms read timeout.
					tmp_iReadLength[0] = 32 ;
					
					nRet = readP2PVideoData(handleSession, (byte)1 , mDestBuff, 0, mReadBuff, tmp_iReadLength, 20);
					if(nRet == 0) 
					{
						RealMediaHeader m_realHeader = new RealMediaHeader() ;
						m_realHeader.setData(mDestBuff) ;
						nCurStreamIOType = m_realHeader.getStreamIOType() ;
						
						// The header's media length sets the payload size, read with a 150 ms
						// timeout into the buffer right after the header.
						tmp_iReadLength[0] = m_realHeader.getMedia_length() ;
						nRet = readP2PVideoData(handleSession, (byte)1 , mDestBuff, 32, mReadBuff, tmp_iReadLength, 150);
						
						channel = m_realHeader.getChannel() ;
						key.setLength(0) ;
						key.append(p2pvo.did).append("_").append(channel) ;
						// The slot check comes after the payload read, so an unslotted channel's
						// frame is still drained and the next read starts at a header.
						location = m_locationList.indexOf(key.toString()) ;
						if(location == -1) 
						{
							continue ;
						}
						
						// A frame is used only when the payload read succeeded and its length is
						// above 0 and below MAX_SIZE_BUF.
						if(nRet == 0 && tmp_iReadLength[0] > 0 && tmp_iReadLength[0] < MAX_SIZE_BUF)
						{
							sync_code = m_realHeader.getSync_code() ;
							// Frames whose sync code differs from the expected value are dropped
							// unless playback is on.
							if(sync_code != -16776795) 
							{
								if(!m_isPlaybackFlag)
								{
									Log.e(TAG, "ThreadReadStream,no play back data,sync_code=" + sync_code);
									continue ;
								}
							}
							if (nCurStreamIOType == 2)
							{
								// Audio is queued with its header, header length plus payload,
								// since ThreadPlayAudio parses the header again.
								m_fifoAudio.addLast(mDestBuff,tmp_iReadLength[0] + 32);
							}
							else if (nCurStreamIOType == 1)
							{
								decode = m_fifoMap.get(key.toString()) ;
								if(decode == null) 
								{
									// A new decoder queue holds up to 300 frames in playback and
									// 60 in live view; the first frame goes in right after start.
									if(m_isPlaybackFlag)
									{
										decode = new FIFODecode(key.toString(),p2pvo.did,channel,300) ;
									}
									else
									{
										decode = new FIFODecode(key.toString(),p2pvo.did,channel,60) ;
									}
									m_fifoMap.put(key.toString(), decode) ;
									
									decode.start() ;
									decode.m_fifoVideo.addLast(new VideoNode(m_realHeader,mDestBuff,tmp_iReadLength[0])) ;
									continue ;
								}
								decode.m_fifoVideo.addLast(new VideoNode(m_realHeader,mDestBuff,tmp_iReadLength[0])) ;
							}
						}
					}
				}
				catch (Exception e)
				{
					android.util.Log.e(TAG, e.getMessage(), e);
				}
			}
			mReadBuff = null ;
			mDestBuff = null ;
			key = null ;
		}
	
		/**
		 * Per-thread read state, kept in fields and reused on every call.
		 */
		private int[] m_tmp_iReadLength = new int[1];
		private int tmp_iTotalLength,tmp_iReadSum,tmp_iTimeOutCount;
		/**
		 * Reads exactly io_DataSize[0] bytes into out_DataBuf from in_iDestStartPos, asking at
		 * most MAX_SIZE_READ per PPCS_Read; returns 0 with the full count, or the error with the
		 * count read so far.
		 */
		int readP2PVideoData(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf,
				int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize, int in_iTimeOut_ms) 
		{
			tmp_iTotalLength = io_DataSize[0] ;
			m_tmp_iReadLength[0] = io_DataSize[0] ;
			tmp_iReadSum = 0 ;
			tmp_iTimeOutCount = 0;
			while (tmp_iReadSum < tmp_iTotalLength) 
			{
				if (m_tmp_iReadLength[0] > MAX_SIZE_READ) 
				{
					m_tmp_iReadLength[0] = MAX_SIZE_READ;
					Log.e(TAG, "readP2PVideoData:  " + m_tmp_iReadLength[0] + "  " + MAX_SIZE_READ);
				}

				nRet = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, m_tmp_iReadLength, in_iTimeOut_ms);
				// Any negative result except -3 ends the read at once with that result.
				if ((nRet < 0) && (nRet != -3)) 
				{
					io_DataSize[0] = tmp_iReadSum;
					return nRet;
				}

				// A -3 result with nothing read counts as a timeout; after more than 1000 of them
				// the read gives up with -3.
				if((m_tmp_iReadLength[0] == 0) && (-3 == nRet)) 
				{
					tmp_iTimeOutCount++;
					if (tmp_iTimeOutCount > 1000) 
					{
						io_DataSize[0] = tmp_iReadSum;
						return nRet;
					}
				}

				if(m_tmp_iReadLength[0] <= 0) 
				{
					// After an empty read the request is reset to the bytes still missing and the
					// loop retries.
					m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
					continue;
				}

				// Copies only while the assembled data fits MAX_SIZE_BUF; otherwise returns -5000
				// and the bytes read so far are lost to the caller.
				if ((tmp_iReadSum + in_iDestStartPos + m_tmp_iReadLength[0]) <= MAX_SIZE_BUF)// 拼装数据
				{
					System.arraycopy(in_ReadBuff, 0, out_DataBuf,tmp_iReadSum + in_iDestStartPos, m_tmp_iReadLength[0]);
					tmp_iReadSum += m_tmp_iReadLength[0];
					// A short read asks for the rest next time: for a 32-byte header, a first read
					// of 20 bytes makes the next request 12.
					m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
				} 
				else
				{
					Log.e(TAG, "====nRecvSize>1024000");
					return -5000;
				}
			}
			io_DataSize[0] = tmp_iReadSum;
			return 0 ;
		}
	}
	
	/**
	 * Reads replies on channel 0 for one device, each a 16-byte header with the payload size at
	 * offset 12, and passes them to DevicesOperate.receiveCommand until the session is dropped or
	 * replaced.
	 */
	class ThreadReceiveAction extends Thread
	{
		/**
		 * Bounds a reply to 256000 bytes including its 16-byte header; a larger size field makes
		 * the read return -5000 and that reply is not delivered.
		 */
		private static final int ZWP2P_MAX_RECV_BUFFER_LENGTH = 256000;
		private boolean isRun = true;
		private int nRet;
		private int tmp_iReadSum,tmp_iTotalLength,tmp_iTimeOutCount;
		byte[] mDestBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];
		byte[] mReadBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];
		
		private int ret = 0;
		/**
		 * Reused argument array for the reflective call, refilled for each reply on this thread.
		 */
		private Object[] commandObjects = new Object[2];
		private String did ;
		public ThreadReceiveAction(String in_strDID)
		{
			this.did = in_strDID ;
		}
		
		@Override
		public void run() 
		{
			// The P2PVO is read once; reconnectDev and disconnectDev change this same object, so
			// the loop sees their handle of -1.
			P2PVO p2pvo = m_didMap.get(did) ;
			if(p2pvo == null)
			{
				return ;
			}
			
			ret = 0;
			int tmp_iReadLength[] = new int[1];
			// a reconnect starts another reader for the same device: this one then stops
			while (isRun && p2pvo.isLoadThread && p2pvo.receiveThread == this)
			{
				try 
				{
					sleep(20) ;
					int handleSession = p2pvo.handleSession ;
					// A handle of -1 means the session was closed, which ends the thread.
					if(handleSession == -1) 
					{
						break ;
					}
					tmp_iReadLength[0] = 16 ;
					ret = readP2PActionData(handleSession, (byte)0, mDestBuff, 0, mReadBuff, tmp_iReadLength, 20);
					if(ret == 0)
					{
						// The payload length comes from bytes 12 to 15 of the header, the same
						// place sendCommand writes its data size.
						tmp_iReadLength[0] = PublicFunction.byteToInt(mDestBuff,12) ;
						ret = readP2PActionData(handleSession, (byte)0, mDestBuff, 16, mReadBuff, tmp_iReadLength, 20);
						if(ret == 0)
						{
							// The whole buffer, header included, is passed; the next read
							// overwrites the same array, so a callee that keeps it sees later
							// replies.
							receiveCommand(p2pvo.did, mDestBuff);
						}
					}
				}
				catch (Exception e)
				{
					android.util.Log.e(TAG, "Exception ---ThreadReceive is exit. "+ e.toString());
					continue ;
				}
			}
			mDestBuff = null ;
			mReadBuff = null ;
			Log.e(TAG, "---ThreadReceive is exit.");
		}
		//接收设备端返回的信息，然后进行解析
		protected void receiveCommand(String in_strDID,byte[] in_pData)
		{
			try {
				commandObjects[0] = in_strDID;
				commandObjects[1] = in_pData;
				// Passes clazz as the target object and the id and buffer as arguments; a null
				// method or any failure of the call is only printed.
				method.invoke(clazz, commandObjects);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		private int[] m_tmp_iReadLength = new int[1];
		/**
		 * Same loop as readP2PVideoData, but each request is also capped at in_ReadBuff's length
		 * and the copy must fit out_DataBuf as well as MAX_SIZE_BUF.
		 */
		int readP2PActionData(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf,int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize, int in_iTimeOut_ms) 
		{
			tmp_iTotalLength = io_DataSize[0];
			m_tmp_iReadLength[0] = io_DataSize[0];
			tmp_iReadSum = 0 ;
			tmp_iTimeOutCount = 0;
			while (tmp_iReadSum < tmp_iTotalLength)
			{
				if (m_tmp_iReadLength[0] > MAX_SIZE_READ) 
				{
					m_tmp_iReadLength[0] = MAX_SIZE_READ;
				}
				if (m_tmp_iReadLength[0] > in_ReadBuff.length) 
				{
					m_tmp_iReadLength[0] = in_ReadBuff.length;
				}
				nRet = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, m_tmp_iReadLength, in_iTimeOut_ms);
				if ((nRet < 0) && (nRet != -3)) 
				{
					io_DataSize[0] = tmp_iReadSum;
					return nRet;
				}

				if((m_tmp_iReadLength[0] == 0) && (-3 == nRet)) 
				{
					tmp_iTimeOutCount++;
					if (tmp_iTimeOutCount > 1000) 
					{
						io_DataSize[0] = tmp_iReadSum;
						return nRet;
					}
				}
				
				if (m_tmp_iReadLength[0] <= 0) 
				{
					m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
					continue;
				}
				
				if (m_tmp_iReadLength[0] <= in_ReadBuff.length && (tmp_iReadSum + in_iDestStartPos + m_tmp_iReadLength[0]) <= MAX_SIZE_BUF
						&& (tmp_iReadSum + in_iDestStartPos + m_tmp_iReadLength[0]) <= out_DataBuf.length) 
				{
					System.arraycopy(in_ReadBuff, 0, out_DataBuf,tmp_iReadSum + in_iDestStartPos, m_tmp_iReadLength[0]);
					tmp_iReadSum += m_tmp_iReadLength[0];
					m_tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
				}
				else 
				{
					Log.e(TAG, "====nRecvSize>1024000");
					return -5000;
				}
			}
			io_DataSize[0] = tmp_iReadSum;
			return 0 ;
		}
	}
	
	/**
	 * Connection state of one device: session handle, session object, listeners keyed did_channel
	 * and the receive thread flags.
	 */
	public class P2PVO implements Serializable
	{
		private static final long serialVersionUID = -4742548729710406686L;
		
		public String did ;
		/**
		 * -1 means not connected; connectDev opens a session only while it is negative.
		 */
		public int handleSession = -1;
		public st_PPCS_Session ppcsSession ;
		public ConcurrentHashMap<String,IAVListener> avListeners = new ConcurrentHashMap<String,IAVListener>() ;
		
		/**
		 * Set when a receive thread is started for the current connection; the thread keeps
		 * running only while this is true and it is the stored receiveThread.
		 */
		public boolean isLoadThread = false ;
		public Thread receiveThread = null ;
		
		/**
		 * Drops the session but keeps the listeners, so the device can reconnect with the same
		 * registrations.
		 */
		public void clearData()
		{
			handleSession = -1 ;
			ppcsSession = null ;
			isLoadThread = false ;
		}
		
		/**
		 * Like clearData but also removes every listener, used when the device is forgotten.
		 */
		public void clear()
		{
			handleSession = -1 ;
			ppcsSession = null ;
			isLoadThread = false ;
			avListeners.clear() ;		
		}
		
		@Override
		public String toString() {
			return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession
					+ ", avListeners=" + avListeners + "]";
		}

		/**
		 * Two entries are equal when their device ids match; a null id is never equal to anything.
		 */
		@Override
		public boolean equals(Object o)
		{
			if(did == null || o == null) 
			{
				return false ;
			}
			P2PVO p2p = (P2PVO)o ;
			if(did.equals(p2p.did)) 
			{
				return true ;
			}
			return false ;
		}
		
	}
	
	/**
	 * Registers a listener under did_channel for a device already in m_didMap; an occupied key is
	 * replaced only when this listener is not yet registered under any key.
	 */
	public void regAVListener(String m_did,int m_nChannelIndex,IAVListener m_parent)
	{
		P2PVO p2pvo = m_didMap.get(m_did) ;
		if(p2pvo == null)
		{
			return ;
		}
		String key = m_did + "_" + m_nChannelIndex ;
		ConcurrentHashMap<String,IAVListener> map = p2pvo.avListeners ;
		if(!map.containsKey(key)) 
		{
			map.put(key, m_parent) ;
		}
		else 
		{
			if(!map.containsValue(m_parent)) 
			{
				map.put(key, m_parent) ;
			}
		}
		
	}

	/**
	 * Removes the did_channel entry only when this listener is registered under some key; which
	 * listener that key holds is not checked.
	 */
	public void unregAVListener(String m_did,int m_nChannelIndex,IAVListener m_parent) 
	{
		P2PVO p2pvo = m_didMap.get(m_did) ;
		if(p2pvo == null)
		{
			return ;
		}
		String key = m_did + "_" + m_nChannelIndex ;
		ConcurrentHashMap<String,IAVListener> map = p2pvo.avListeners ;
		if(map.containsKey(key) && map.containsValue(m_parent)) 
		{
			map.remove(key) ;
		}
	}
	
	
	/**
	 * Calls updateAVInfo on every listener of the device whose key contains did_channel, did_10000
	 * or did_10001 as a substring, so default-keyed listeners get every status report; failures
	 * are logged.
	 */
	public void updateAVListenerInfo(String strDID,int nAVChannelID,int codeInfo,int errCode,String strInfo)
	{
		P2PVO p2pvo = m_didMap.get(strDID) ;
		if(p2pvo == null)
		{
			return ;
		}
		Map<String,IAVListener> avListeners = p2pvo.avListeners ;
		String m_key = strDID + "_" + nAVChannelID ;
		String m_default_one = strDID+"_10000" ;	
		String m_default_two = strDID+"_10001" ;	
		
		try {
			Set<Map.Entry<String, IAVListener>> entrySet = avListeners.entrySet();
			for (Map.Entry<String, IAVListener> entry : entrySet)
			{
				String key = entry.getKey() ;
				if(key.contains(m_key) || key.contains(m_default_one) || key.contains(m_default_two))
				{
					IAVListener listener = entry.getValue() ;
					listener.updateAVInfo(strDID, nAVChannelID, codeInfo, errCode, strInfo) ;
				} 
			}
		} catch (Exception e) {
			android.util.Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Decodes the video frames queued for one did_channel key in that key's slot, paces them by
	 * frame timestamp and passes each decoded frame to the matching listeners until close() is
	 * called.
	 */
	@SuppressLint("NewApi")
	class FIFODecode extends Thread
	{
		private FIFOVideo m_fifoVideo ;
		private String key ;
		private String did ;
		private int channel ;
		/**
		 * Slot index taken from m_locationList when the decoder is built; it selects the native
		 * decoder instance and the per-slot counters for the thread's whole life.
		 */
		private int m_location ;
		private String m_stringLocation ;
		private String m_default_one , m_default_two;
		boolean isRunning = false;
		boolean m_firstFrame = true;
		
		private int m_width = 0, m_height = 0;
		private boolean isFirstLoad = true ;
		
		/**
		 * Start-up state: frames are dropped until a key frame is decoded, then decoding waits
		 * until at least three frames are queued.
		 */
		private boolean isNotDecode = true ;
		private int[] arrDataSize = new int[4];
		private byte[] out_datas = new byte[0] ;
		private int out_datasSize;
		private boolean isDecodeFail = false ;
		private long m_beginTick = 0L;
		private long m_endTick = 0L;
		private int m_nReSleepTime = 0;
		private int m_nRemainTime = 0;
		private int m_nSleepTime = 0;
		private int nTimeUsed;
		private long m_lLastFrameTime = 0;
		private int m_nLastFrameNo = 0;
		private int[] dataSize = new int[2];
		private int fps = 0;
		private int codeRate = 0;
		private long CurrentFramenTime = 0L ;
		private int ret = -1 ;
		private Integer nsps_buf_offset,sps_len,codecType;
		private int decodeCount;
		private P2PVO p2pvo;
		private ConcurrentHashMap<String, IAVListener> avListeners;
		private String avListeners_keys;
		private IAVListener listener;
		
		public FIFODecode(String m_key,String did,int m_channel,int nMaxFrame)
		{
			this.m_fifoVideo = new FIFOVideo(nMaxFrame) ;
			this.key = new String(m_key) ;
			this.did = new String(did) ;
			this.channel = m_channel ;
			
			// A key not in the list gives -1 here, which then fails the array lookups in
			// doVideoData; those exceptions are caught and logged by run.
			m_location = m_locationList.indexOf(m_key) ;
			m_stringLocation = String.valueOf(m_location) ;
			
			m_default_one = did + "_10000" ;	
			m_default_two = did + "_10001" ;
			
			nsps_buf_offset = new Integer(0) ;
			sps_len = new Integer(0) ;
			codecType = new Integer(0) ;
			decodeCount = 0;
			
			// Only sets the run flag; the reader calls start.
			open() ;
		}
		
		@Override
		public void run()
		{
			m_beginTick = System.currentTimeMillis();
			boolean bPlayPause = false;
			String sTrue = "true" ;
			String sFalse = "false" ;
			while (isRunning)
			{
				try
				{
					// Polls every 20 ms while the queue is empty.
					if(m_fifoVideo == null || m_fifoVideo.isEmpty()) 
					{
						Thread.sleep(20) ;
						continue ;
					}
					if(isFirstLoad)
					{
						if(isNotDecode)
						{
							VideoNode node = m_fifoVideo.removeHead() ;
							// Non-key frames are discarded at start-up; the first frame of type 1
							// is decoded and ends this phase.
							if(node.m_header.frametype == 1)
							{
								doVideoData(node.m_header, node.pAVData, node.nAVDataSize);
								isNotDecode = false ;
							}
							continue ;
						}
						else
						{
							// After the first key frame the thread waits for at least three queued
							// frames before normal decoding.
							if(m_fifoVideo.getSize() < 3)
							{
								Thread.sleep(20) ;
								continue ;
							}
							isFirstLoad = false ;
						}
					}

					if (m_isPlaybackFlag)
					{
						// Playback flow control: at 100 or more queued frames the device is told
						// to pause, and at 30 or fewer to resume, so the queue stays between those
						// marks.
						if(m_fifoVideo.getSize() >= 100 && !bPlayPause)
						{
							bPlayPause = true;
							DevicesManage.getInstance().playbackPause(did,sTrue);
						}
						else if(m_fifoVideo.getSize() <= 30 && bPlayPause)
						{
							bPlayPause = false;
							DevicesManage.getInstance().playbackPause(did,sFalse);
						}

						// While the user pause flag is set, frames stay queued and nothing is
						// decoded.
						if(m_isPlaybackPauseByUser)
						{
							Thread.sleep(20) ;
							continue ;
						}
						
						// A seek drops all queued frames once and resumes the device if this
						// thread had paused it, since the queue is then empty.
						if(m_isPlaybackSeek)
						{
							m_isPlaybackSeek = false ;
							m_fifoVideo.removeAll() ;
							if(m_fifoVideo.getSize() <= 30 && bPlayPause)
							{
								bPlayPause = false;
								DevicesManage.getInstance().playbackPause(did,sFalse);
							}
							continue ;
						}
					}
					
					videoNode = m_fifoVideo.removeHead();
					if (videoNode != null)
					{
						doVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
					}
				}
				catch (Exception e)
				{
					android.util.Log.e(TAG, e.getMessage(), e);
				}
			}
			// After close the thread frees its H.265 decoder and empties its queue.
			ReleaseDecode();
			releaseResource() ;
		}
		
		public void open()
		{
			m_firstFrame = true;
			isRunning = true ;
		}
		
		/**
		 * Only clears the run flag; the frame being decoded finishes before the thread releases
		 * its resources.
		 */
		public void close()
		{
			isRunning = false ;
		}
		
		/**
		 * Leaves m_fifoVideo null, so this object cannot be restarted.
		 */
		public void releaseResource()
		{
			m_fifoVideo.removeAll() ;
			m_fifoVideo = null ;
			out_datas = null ;
		}

		/**
		 * Deletes the H.265 decoder of this slot when one is marked, and marks the slot free only
		 * when delete returns 0.
		 */
		private void ReleaseDecode() 
		{
			if(ConstantsCore.m_nInitH265DecoderMore[m_location] != -1)
			{
				int Ret = HWH265_APIs.delete(m_location) ;
				if(Ret == 0)
				{
					ConstantsCore.m_nInitH265DecoderMore[m_location] = -1 ;
					Log.e(TAG, "销毁H265解码器：" + key+"  "+m_location);
				}
			}
        }
		private VideoNode videoNode;
		private int nFrameSize = 0;
		private int tv_sec, tv_msec, frametype;
		private int position;
		private long millis, time;
		/**
		 * Computes the frame time and the per-slot bit rate, then decodes codec 80 with
		 * HWH265_APIs or codec 78 with FfmpegIF, paces against the previous frame and hands the
		 * result to updateAllDate.
		 */
		private void doVideoData(RealMediaHeader m_header,byte[] pAVData,int nAVDataSize) throws Exception
		{
			position = m_header.getResevered()[0];
			tv_sec = m_header.getTv_sec();
			tv_msec = m_header.getTv_msec();
			// Playback time is tv_sec * 1000 + tv_msec; live time is tv_sec * 1000 + tv_msec /
			// 1000, so tv_sec 5 and tv_msec 250000 give 5250.
			if(m_isPlaybackFlag) 
			{
				CurrentFramenTime = tv_msec + tv_sec * 1000L;
			}
			else 
			{
				CurrentFramenTime = tv_msec / 1000L + tv_sec * 1000L;
			}
			
			// The rate is non-zero only on the frame that closes a window of at least 1000 ms:
			// 512000 bytes over 1000 ms give 512000 * 1000 / 1024 / 1000 = 500; the counters then
			// reset and the next frame opens a new window.
			codeRate = 0 ;
			millis = m_lastTimeMillis[m_location];
			if (millis > 0)
			{
				time = System.currentTimeMillis() - m_lastTimeMillis[m_location];
				if (time >= 1000)
				{
					codeRate = (int) (m_dataSizes[m_location] * 1000 / 1024 / time);
					m_lastTimeMillis[m_location] = 0;
					m_dataSizes[m_location] = 0;
				} 
				else
				{
					m_dataSizes[m_location] += nAVDataSize;
				}
			} 
			else
			{
				m_lastTimeMillis[m_location] = System.currentTimeMillis();
				m_dataSizes[m_location] = nAVDataSize;
			}
			
			frametype = m_header.frametype ;
			switch (m_header.getCodec_id())
			{
				default:
					break ;
				case 80 :
					// Until this slot has an H.265 decoder only key frames are accepted, and after
					// a failed decode every frame up to the next key frame is skipped.
					if(ConstantsCore.m_nInitH265DecoderMore[m_location] == -1 && frametype != 1)
					{
						Log.e(TAG, "clear not I frame data key=" + key+",framteType="+frametype);
						break ;
					}
					if(isDecodeFail && frametype != 1) break ;
					isDecodeFail = false ;
					if(frametype == 1)
					{
						// On a key frame the SPS is located and parsed into width and height,
						// creating the slot's decoder or recreating it when the size changed.
						HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData,nAVDataSize,nsps_buf_offset,sps_len,codecType,80);
						Arrays.fill(dataSize, 0);
						HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData,sps_len,dataSize,nsps_buf_offset);
						if(ConstantsCore.m_nInitH265DecoderMore[m_location] == -1)
						{
							ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs.createWithChannel(m_location,dataSize[0], dataSize[1]);
							m_width = dataSize[0] ;
							m_height = dataSize[1] ;
						}
						else
						{
							if(dataSize[0] != m_width || dataSize[1] != m_height)
							{
								HWH265_APIs.delete(m_location);
								ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
								ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs.createWithChannel(m_location,dataSize[0], dataSize[1]);
								m_width = dataSize[0] ;
								m_height = dataSize[1] ;
							}
						}
						
						// On the very first key frame the pacing clock starts from now.
						if (m_lLastFrameTime == 0)
						{
							m_beginTick = System.currentTimeMillis();
						}
					}
					m_firstFrame = false ;
					nFrameSize = m_header.getMedia_length();
					// Runs at most once, since nFrameSize is zeroed at the end; a width or height
					// of 0 skips decoding.
					while (nFrameSize > 0 && m_width > 0 && m_height > 0)
					{
						try
						{
							// The output holds one 4:2:0 YUV frame, width * height * 3 / 2 bytes,
							// so 1920 x 1080 needs 3110400 bytes; the buffer is reallocated only
							// when that size changes.
							out_datasSize = m_width * m_height * 3 / 2;
							if (out_datas.length != out_datasSize)
							{
								out_datas = new byte[out_datasSize];
							}
							ret = HWH265_APIs.decodeAU(m_location, pAVData, nFrameSize, out_datas,out_datasSize, arrDataSize);
		                    // A result of 0 or less marks the decode as failed so frames are
		                    // skipped until the next key frame.
		                    if(ret <= 0)
							{
								Log.e(TAG, "no decode data");
								isDecodeFail = true ;
								break ;
							}
							
							// A frame decoded at a size other than the one the decoder was built
							// for is not passed on.
							if(arrDataSize[0] > 0)
							{
								if(m_width != arrDataSize[0] || m_height != arrDataSize[1])
								{
									Log.e(TAG, "bmp width and height,change=" + arrDataSize[2]);
									break ;
								}
							}
							
							m_endTick = System.currentTimeMillis();
							
							// The wait target is the timestamp gap to the previous frame; it
							// becomes 40 ms when first, not positive or over 1000 ms, and 0 when
							// frame numbers are not consecutive.
							if (m_lLastFrameTime != 0)
							{
								m_nSleepTime = (int) (CurrentFramenTime - m_lLastFrameTime);
								if (m_nSleepTime <= 0)
								{
									m_nSleepTime = 40;
								}
							}
							if (m_lLastFrameTime == 0 || m_nSleepTime > 1000)
							{
								m_nSleepTime = 40;
							}
							if (m_header.getFrameno() != (m_nLastFrameNo + 1))
							{
								m_nSleepTime = 0;
								m_nRemainTime = 0;
							}
							m_nLastFrameNo = m_header.getFrameno();
							m_lLastFrameTime = CurrentFramenTime;
							// Time spent since the last pacing step, less the sleep taken then;
							// over 1000 ms it counts as 40.
							nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
							if (nTimeUsed > 1000)
							{
								nTimeUsed = 40;
							}
							m_beginTick = System.currentTimeMillis();

							// Live view sleeps only when 3 or fewer frames are queued; the sleep
							// is target minus used time minus carried debt, e.g. 40 - 15 - 0 = 25
							// ms, and a shortfall such as 50 - 40 = 10 is carried to the next
							// frame.
							if (!m_isPlaybackFlag)
							{
								if(m_fifoVideo.getSize() <= 3)
								{
									if (m_nSleepTime > (nTimeUsed + m_nRemainTime))
									{
										m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
										Thread.sleep(m_nReSleepTime);
										m_nRemainTime = 0;
									}
									else
									{
										m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
										m_nReSleepTime = 0;
									}
								}
								else
								{
									m_nRemainTime = 0;
									m_nReSleepTime = 0;
								}
							}
							else
							{
								if (m_nSleepTime > (nTimeUsed + m_nRemainTime))
								{
									m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
									Thread.sleep(m_nReSleepTime);
									m_nRemainTime = 0;
								}
								else
								{
									m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
									m_nReSleepTime = 0;
									if (m_nRemainTime > 1000)
									{
										m_nRemainTime = 0;
									}
								}
							}
							// fps is passed from its field, which starts at 0.
							updateAllDate(did, channel, pAVData, nFrameSize, frametype, m_width, m_height, fps, 80, tv_sec,(byte)position, codeRate, out_datas);
						}
						catch (Exception e)
						{
							android.util.Log.e(TAG, e.toString(), e);
						}
						nFrameSize = 0 ;
					}
					
					break ;
				case 78 :
					// Until the first frame is accepted only key frames pass, and after a failed
					// decode frames are skipped up to the next key frame.
					if(m_firstFrame && frametype != 1)
					{
						Log.e(TAG, "clear not I frame data key=" + key+",framteType="+frametype);
						break ;
					}
					if(isDecodeFail && frametype != 1) break ;
					isDecodeFail = false ;
					
					m_firstFrame = false;
					ret = -1;
					nFrameSize = m_header.getMedia_length();
					if(nFrameSize > 0)
					{
						try
						{
							if(frametype == 1)
							{
								// On a key frame the SPS gives width and height; when parsing
								// fails or yields no size, 1920 x 1080 is used.
								int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData,nAVDataSize,nsps_buf_offset,sps_len,codecType,78) ;
								if(Ret >= 0)
								{
									Arrays.fill(dataSize, 0);
									HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData,sps_len,dataSize,nsps_buf_offset);
									
									m_width = dataSize[0] ;
									m_height = dataSize[1] ;
								}

								if (m_lLastFrameTime == 0)
								{
									m_beginTick = System.currentTimeMillis();
								}
								if(m_width <= 0 || m_height <= 0)
								{
									m_width = 1920 ;
									m_height = 1080 ;
								}
							}
							
							if(m_width > 0 && m_height > 0)
							{
								out_datasSize = m_width * m_height * 3 / 2;
								if (out_datas.length != out_datasSize)
								{
									out_datas = new byte[out_datasSize];
								}
								
								// The slot index as a string selects the FfmpegIF decoder
								// instance.
								ret = FfmpegIF.DecodingNewYUVWithStringChannel(m_stringLocation, out_datas, out_datasSize, pAVData, nFrameSize, arrDataSize);
								if(ret <= 0)
								{
									nFrameSize = 0 ;
									isDecodeFail = true ;
									decodeCount++;
									// From the fifth failed decode in a row, each further failure
									// releases this slot's decoder and creates a new one; a
									// successful decode resets the count.
									if(decodeCount >= 5)
									{
										FfmpegIF.DecodeReleaseWithStringChannel(m_stringLocation);
										ConstantsCore.m_nInitH264DecoderMore[m_location] = FfmpegIF.DecodeInitWithStringChannel(m_stringLocation,640, 360, 28);
									}
									break ;
								}
								decodeCount = 0;
								
								// Takes the size reported by the decoder so later buffers and
								// listener calls use it.
								if(m_width != arrDataSize[0] || m_height != arrDataSize[1])
								{
									m_width = arrDataSize[0] ;
									m_height = arrDataSize[1] ;
								}
								
								m_endTick = System.currentTimeMillis();
								
								if (m_lLastFrameTime != 0)
								{
									m_nSleepTime = (int) (CurrentFramenTime - m_lLastFrameTime);
									if (m_nSleepTime <= 0)
									{
										m_nSleepTime = 40;
									}
								}
								if (m_lLastFrameTime == 0 || m_nSleepTime > 1000)
								{
									m_nSleepTime = 40;
								}
								if (m_header.getFrameno() != (m_nLastFrameNo + 1))
								{
									m_nSleepTime = 0;
									m_nRemainTime = 0;
								}
								m_nLastFrameNo = m_header.getFrameno();
								m_lLastFrameTime = CurrentFramenTime;
								nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
								if (nTimeUsed > 1000)
								{
									nTimeUsed = 40;
								}
								m_beginTick = System.currentTimeMillis();

								if (!m_isPlaybackFlag)
								{
									if(m_fifoVideo.getSize() <= 3)
									{
										if (m_nSleepTime > (nTimeUsed + m_nRemainTime))
										{
											m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
											Thread.sleep(m_nReSleepTime);
											m_nRemainTime = 0;
										}
										else
										{
											m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
											m_nReSleepTime = 0;
										}
									}
									else
									{
										m_nRemainTime = 0;
										m_nReSleepTime = 0;
									}
								}
								else
								{
									if (m_nSleepTime > (nTimeUsed + m_nRemainTime))
									{
										m_nReSleepTime = m_nSleepTime - nTimeUsed - m_nRemainTime;
										Thread.sleep(m_nReSleepTime);
										m_nRemainTime = 0;
									}
									else
									{
										m_nRemainTime = nTimeUsed + m_nRemainTime - m_nSleepTime;
										m_nReSleepTime = 0;
										if (m_nRemainTime > 1000)
										{
											m_nRemainTime = 0;
										}
									}
								}
								updateAllDate(did, channel, pAVData, nFrameSize, frametype, m_width, m_height, fps, 78, tv_sec,(byte)position, codeRate, out_datas);
							}
						}
						catch (Exception e)
						{
							android.util.Log.e(TAG, e.toString(), e);
						}
					}
	                break ;
			}
		}
		
		/**
		 * Calls the three listener callbacks, in order, on each listener of the device whose key
		 * equals this decoder's did_channel key or contains did_10000 or did_10001; does nothing
		 * once the device is forgotten.
		 */
		public void updateAllDate(String did,int channel,byte[] datas,int nAVDataSize,int iAVFlag,int bmpWidth,int bmpHeight ,int fps,int codec_id ,int in_iMsec,byte cPositionId ,int codeRate,byte[]yuvDatas) 
		{
			p2pvo = m_didMap.get(did) ;
			if(p2pvo == null)
			{
				return ;
			}
			
			avListeners = p2pvo.avListeners ;
			try 
			{
				Set<Map.Entry<String, IAVListener>> entrySet = avListeners.entrySet();
				for (Map.Entry<String, IAVListener> entry : entrySet)
				{
					avListeners_keys = entry.getKey() ;
					if(avListeners_keys.equals(key) || avListeners_keys.contains(m_default_one)
							||avListeners_keys.contains(m_default_two))
					{
						listener = entry.getValue() ;
						listener.updateMoreDataAVInfo(did, channel, datas, nAVDataSize, iAVFlag, bmpWidth, bmpHeight, fps, codec_id) ;
						listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId, codeRate) ;
						listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight);
					} 
				}
			} catch (Exception e) {
				android.util.Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Mode flags written by sendCommand and read by the reader, audio and decoder threads.
	 */
	private boolean m_isPlaybackFlag = false ;
	private boolean m_isPlaybackSeek = false ;
	private boolean m_isStreamFlag = false ;
	/**
	 * Public flag that holds queued playback frames in every FIFODecode while true.
	 */
	public boolean m_isPlaybackPauseByUser = false;
	/**
	 * Cursor where the next slot search in m_locationList begins; it is advanced past each
	 * assigned slot and wrapped from 16 to 0.
	 */
	private int location = 0 ;
	
	/**
	 * Per-slot start time and byte count of the current bit-rate window, indexed like
	 * m_locationList and reset by init.
	 */
	long[] m_lastTimeMillis = new long[16];
	int[] m_dataSizes = new int[16];
}
