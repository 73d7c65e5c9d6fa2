/*
 * Holds the shared access point to the native video network client. The static block loads three
 * native libraries in order. The single instance is made on the first getInstance call. decodeData
 * and historyDecodeData route incoming live and recorded media by videoDataType: 1 or 2 go to
 * P2PNewDevProtocol.readStream and 8 goes to readAudioStream. The native calls cover client start
 * and stop, login, live streams, recording queries and playback, and PTZ control, and they pass
 * handles such as hUser and stream_id between one another.
 */
package com.p2p.protocol;

import android.util.Log;

import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.NetcfcVO;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.p2p.protocol.bean.UserLoginPara;

import java.util.ArrayList;

public class Protocol_APIs {

	/**
	 * Null until the first getInstance call creates it.
	 */
	private static Protocol_APIs Protocol_APIs = null;
	
	static{
		System.loadLibrary("vvw");
		System.loadLibrary("videonetclient-lib");	
		
		System.loadLibrary("Protocol_APIs");
	}

	/**
	 * @return instance of Protocol_APIs
	 */
	public static Protocol_APIs getInstance() {

		// Lazy creation with no locking, so the instance only exists after a caller first asks for
		// it.
		if (Protocol_APIs == null) {
			Protocol_APIs = new Protocol_APIs();
			
		}
		return Protocol_APIs;
	}
	public void receiveDeviceEvent(int dwUserID,int dwEventType){

	}
	
	/**
	 * Drops any call whose data_len is zero or negative, logging only the length. For example,
	 * videoDataType 2 with data_len 1500 goes to readStream with channel, sec, usec, stream_id and
	 * code_id. Type 8 passes only the data, length and stream_id to readAudioStream, and every
	 * other type is only logged. sync_code is not used.
	 */
	public void decodeData(byte[] data, int data_len,int sync_code,int videoDataType, int data_flag, int channel,int sec,int usec,int stream_id,int code_id){
		if(data_len>0){
			if((videoDataType==1)||(videoDataType==2)){
				P2PNewDevProtocol.getInstance().readStream(data, data_len,videoDataType, data_flag, channel, sec, usec, stream_id,code_id);
			}else if(videoDataType==8){
				P2PNewDevProtocol.getInstance().readAudioStream(data, data_len,stream_id);
				Log.e("test_decodeData"," dataSize="+data_len + " code_id=" + code_id + " frametype=" + videoDataType + " frameno=" + data_flag +" channel=" + channel);
			}else{
				Log.e("test_decodeData","otherType   dataSize="+data_len + " code_id=" + code_id + " frametype=" + videoDataType + " frameno=" + data_flag +" channel=" + channel);
			}
		}else{
			Log.e("decodeData","  dataSize="+data_len);
		}
	}
	
	/**
	 * Routes data the same way as decodeData, but types other than 1, 2 and 8 are dropped without
	 * a log entry. A non-positive length is logged as the sign of an event rather than as media.
	 */
	public void historyDecodeData(byte[] data, int data_len,int sync_code,int videoDataType, int data_flag, int channel,int sec,int usec,int stream_id,int code_id){
		if(data_len>0){
			if((videoDataType==1)||(videoDataType==2)){
				P2PNewDevProtocol.getInstance().readStream(data, data_len,videoDataType, data_flag, channel, sec, usec, stream_id,code_id);
			}else if(videoDataType==8){
				P2PNewDevProtocol.getInstance().readAudioStream(data, data_len,stream_id);
			}
		}else{
			Log.e("historyDecodeData"," 收到错误数据,这个数据表示发生了事件 ");
		}
	}

	//初始化调用回调函数
	public native int initCallBack();


	/*附加的功能*/
public static native	  int  videoNetClientStart( );		/*启动客户端*/

public static native	  int  videoNetClientStop( );		/*停止客户端*/	

public static native	DeviceInfoVO videoNetClientGetDeviceInfo(int index);/*得到本局域网内设备的信息*/

public static native	  int  videoNetClientDeviceIsOnline(byte[] dev_uuid,int service, int time_out);/*检查目标设备是否在线*/


public static native NetcfcVO videoNetClientGetNetcfg(int index);/* 获取网络适配器的信息*/

/**
 * result is an int array the native side can fill, alongside the returned status.
 */
public static native int  transmitUserLoginInfo(UserLoginPara userPara,int[] result);	/*用户登录服务器*/

public static native int  videoNetClientUserLogout( int hUser );/*用户退出服务器*/

public static native int  videoNetClientSubscribeEvent( int hUser );		/*视频事件订阅*/

public static native int  videoNetClientUnSubscribeEvent( int hUser );	/*取消视频事件订阅*/

public static native int  videoNetClientDataExistCheck( int dw_tag,byte[] result,int[] result_len );	/*查询buff 是否存在*/

public static native int  videoNetClientGetNetcardInfo( int index, int[] ip );


/**
 * stream_id is an output array. The id placed in it is what Disconnect, MediaControl and MediaCB
 * take later.
 */
public static native int  videoNetClientRealStreamConnect( int hUser, int nChannel, int dwStreamType, int dwFrameMode,int[] stream_id );/*创建实时流*/

public static native int  videoNetClientRealStreamDisconnect(int stream_id);	/*销毁实时流*/

public static native int  videoNetClientStreamMediaControl(int stream_id,int media_flag);	/*播放与暂停*/

public static native int  videoNetClientStreamMediaCB(int stream_id);		/*定义音视频数据回调函数*/


/**
 * count is an output array for the number of records found.
 */
public static native int  videoNetClientHistoryStreamQueryConnect(int cur_time,int stream_id,int req_count, int search_hour,byte[] search_date,byte[] end_date,int[] count);	/*创建录像查询流*/

/**
 * Takes the stream_id of a recording query and returns a list of RecordListVO built by native
 * code.
 */
public static native ArrayList<RecordListVO> videoNetClientHistoryStreamMultiTypeQueryNext(int stream_id);

public static native int  videoNetClientHistoryStreamQueryDisconnect(int record_stream_id);		/*销毁录像查询流*/


/**
 * The begin and end times are split into hour, minute, second and microsecond fields. dwChannel is
 * passed as an array together with dwRecFileNum.
 */
public static native int  videoNetClientHistoryStreamMultiTypeCreate(	int[] dwChannel,
											                    int dwRecFileNum,
											                    int dwDataHandle,
											                    int record_name,
											                    int begin_hour,
											                    int begin_minute,
											                    int begin_second,
											                    int begin_usecond,
											                    int end_hour,
											                    int end_minute,
											                    int end_second,
											                    int end_usecond,
											                    int dwRecordType,
											                    int dwVEncoderType,
											                    int dwMediaDataType);/*创建录像流*/


public static native int  videoNetClientHistoryStreamDestroy(int record_stream_id);	/*销毁录像流*/

public static native int videoNetClientPTZControl(int hUserID, int ptzChannel, int direction, int nstep,int dwCommand);


public static native int  videoNetClientHistoryStreamCB(int record_stream_id);		/*定义录像数据回调函数*/


public static native int  videoNetClientHistoryStreamPosition(int record_stream_id,int FilePos,int Time,int count, int file_list,int curfile_id,int totalfile_num, int percentage);	/*录像回放定位*/


}
