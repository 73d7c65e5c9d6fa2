/*
 * Forwards camera and device requests to a peer-to-peer transport and sends the device replies
 * back to app listeners. Each request method checks the device ID. An ID starting with "p6s---"
 * goes to P2PNewDevProtocol; any other ID has its arguments packed into a JSON body and sent to
 * P2PNewDev.sendCommand with a numeric command code. Replies arrive through the static
 * receiveCommand, which parses a 16-byte header and hands the payload to receiveCmd, where the
 * command code selects an ISettingListener callback. initAll must run before anything else,
 * because it starts the P2P library, the worker pool, the sixteen decoder channels and both device
 * singletons; deinitAll undoes most of this.
 */
package com.welteren.gcd10000.core.global;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.PwdPolicyUtils;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListenerByProtocol;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.utils.Utils;
import com.lingdian.common.tools.util.Tools;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only per-device field is the map of status checks in flight; all other work goes to the
 * P2PNewDev or P2PNewDevProtocol singletons.
 */
public class DevicesManage {
    public static final String	m_strInitStringServerApp	= "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH";
    static final String TAG = "SDK";
    static final String m_strInitString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
    /**
     * initAll passes the bytes of this string to PPCS_Initialize.
     */
    static final String m_strInitStringApp = "EBGDEKBKKHJKGGJJEIGKFIEEHCMHHJNAGMEFBGCDBIJALHLLDHALCEPMGHLFJLLHAGMEKIDDODMLBBCFJDMH";
    /**
     * Stays null until initAll runs, and checkStatus submits its work here, so initAll must come
     * before any checkStatus call.
     */
    public ExecutorService cachedThreadPool;
    /**
     * Holds the device IDs whose status check is running. A key being present is what counts;
     * checkStatus always stores 0 as the value.
     */
    private ConcurrentHashMap<String, Integer> m_didMapStatus = new ConcurrentHashMap<>(16);
    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private DevicesManage() {
    }
    /**
     * Created on the first getInstance call and never replaced after that.
     */
    private static DevicesManage manager = null;
    /**
     * Static, so it is shared by every caller. While it is null, receiveCmd drops every parsed
     * reply, and the non-protocol branch of checkStatus reports nothing.
     */
    public static ISettingListener mSettingListener = null;
    /**
     * Gets status results only for "p6s---" devices, and only through checkStatus.
     */
    public static ISettingListenerByProtocol mSettingListenerByProtocol = null;
    /**
     * Builds the instance lazily. Because the method is static synchronized, two threads making
     * the first call at the same time still get the same object.
     */
    public synchronized static DevicesManage getInstance(){
        if(manager == null){
            synchronized (DevicesManage.class){
                manager = new DevicesManage();
            }
        }
        return manager;
    }

    /**
     * Returns the code from PPCS_Initialize. The decoder and singleton setup below run whatever
     * that code is, so callers must check the return value themselves.
     */
    public int initAll()
    {
        int nRet = PPCS_APIs.PPCS_Initialize(m_strInitStringApp.getBytes());//P2P初始化接口
        cachedThreadPool = Executors.newCachedThreadPool();

        // Sets up decoder channels named "0" through "15", each with the fixed arguments 640, 360
        // and 28. deinitAll frees the same sixteen names.
        for(int i=0; i<16; i++)//视频解码初始化
        {
            FfmpegIF.DecodeInitWithStringChannel(String.valueOf(i),640,360,28);
        }

        // -1 means no H.265 decoder has been created for that slot. deinitAll reads this marker to
        // decide which slots to delete, so the array needs at least sixteen entries.
        Arrays.fill(ConstantsCore.m_nInitH265DecoderMore,-1);//H.265视频解码标志设置为-1
        // Both transports are set up here, so the "p6s---" routing in later methods finds a ready
        // singleton either way.
        P2PNewDev.getInstance().init();
        P2PNewDevProtocol.getInstance().init();
        return nRet;
    }

    /**
     * Returns the PPCS_DeInitialize code. The loop below frees the sixteen decoder channels
     * whether or not that call succeeded.
     */
    public int deinitAll(){
        int nRet = PPCS_APIs.PPCS_DeInitialize();//P2P 反初始化接口
        for(int i = 0; i< 16; i++)
        {
            FfmpegIF.DecodeReleaseWithStringChannel(String.valueOf(i));
            // Only slots whose marker is no longer -1 have a native H.265 decoder to delete.
            if(ConstantsCore.m_nInitH265DecoderMore[i] != -1)
            {
                HWH265_APIs.delete(i );//关闭H.265解码
            }
        }
        //关闭连接
        P2PNewDev.getInstance().deinit();
        return nRet;
    }

    /**
     * Returns the library code unchanged. The call takes no device ID.
     */
    public int breakConnect(){
        return PPCS_APIs.PPCS_Connect_Break();
    }

    public void setCallBack(ISettingListener settingListener){
        mSettingListener = settingListener;
    }

    public void setCallBackByProtocol(ISettingListenerByProtocol settingListenerByProtocol){
        mSettingListenerByProtocol = settingListenerByProtocol;
    }

    /**
     * A null or empty ID returns at once and registers nothing. Otherwise the prefix picks which
     * singleton stores the listener for that device and channel.
     */
    public void regAVListener(String in_strDID, int channel, IAVListener iAVListener){
        if(TextUtils.isEmpty(in_strDID)){
            return;
        }
        // The "p6s---" prefix test appears throughout this class and is the only thing that picks
        // the transport.
        if(in_strDID.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().regAVListener(in_strDID,channel,iAVListener);
        }else{
            P2PNewDev.getInstance().regAVListener(in_strDID,channel,iAVListener);
        }
    }

    /**
     * Mirrors regAVListener. The same DID, channel and listener must be passed so the same
     * singleton is asked to remove them.
     */
    public void unregAVListener(String in_strDID, int channel, IAVListener iAVListener){
        if(TextUtils.isEmpty(in_strDID)){
            return;
        }
        if(in_strDID.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().unregAVListener(in_strDID,channel,iAVListener);
        }else{
            P2PNewDev.getInstance().unregAVListener(in_strDID,channel,iAVListener);
        }
    }

    /**
     * Only the first ID decides the route. The protocol transport receives only that first ID,
     * while P2PNewDev receives the whole array. A null or empty array does nothing.
     */
    public void disconnectDevice(String... params){
        if(params==null || params.length<=0){
            return;
        }
        if(params[0].startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().disconnectDev(params[0]);
        }else{
            P2PNewDev.getInstance().disconnectDev(params);//断开设备连接
        }

    }


    /**
     * Always goes through P2PNewDev, even for "p6s---" IDs. Returns -1 for a null or empty ID.
     * Otherwise it returns the connect code, which checkStatus treats as a failure when negative.
     */
    public int connectDevice(String in_strDID){
        int ret = -1;
        if(TextUtils.isEmpty(in_strDID)){
            return ret;
        }
        ret = P2PNewDev.getInstance().connectDev(in_strDID);//P2P设备连接
        return ret;
    }

    /**
     * Returns -1 only for a null or empty ID. Any other ID returns 0 as soon as the reconnect
     * request has been passed on, so 0 does not mean the reconnect worked.
     */
    public int reconnectDev(String in_strDID)
    {
        int ret = -1;
        if(TextUtils.isEmpty(in_strDID))
        {
            return ret;
        }
        ret = 0;
        P2PNewDev.getInstance().reconnectDev(in_strDID);//重连设备
        return ret;
    }

    /**
     * Lets callers send their own command code and JSON text. The length passed is the byte count
     * of the encoded data, and any exception, such as a null jsonData, is logged and swallowed.
     */
    public void sendCommand(String DID, int command, String jsonData) {
        try {
            byte[] data = jsonData.getBytes();
            P2PNewDev.getInstance().sendCommand(DID, command, data, data.length);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
    }
    @SuppressLint("DefaultLocale")
    public Boolean verification(String in_strDID, String in_strName, String in_strPassword)
    {
        Boolean b;
        if(in_strDID.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().verification(in_strDID,in_strName,in_strPassword);
            b = true;
        }else{
            StringBuffer tmp_auth = new StringBuffer();
            tmp_auth.append(in_strDID.toUpperCase()).append(":");

            tmp_auth.append(in_strName).append(":");
            tmp_auth.append(in_strPassword);
            // Only this hash goes into the request; the plain password is never put in the JSON.
            String tmp_strAuth = PwdPolicyUtils.md5(tmp_auth.toString());
            if(!Tools.isEmpty(tmp_strAuth)) {
                JSONObject json = new JSONObject();
                try {
                    json.accumulate("username", in_strName);

                    json.accumulate("auth", tmp_strAuth);

                } catch (Exception e) {
                    Utils.showLog(Log.ERROR, TAG, e.toString(), e);
                }
                // The device answers with command 11, which receiveCmd passes to retAuth. The true
                // returned below only means the request was handed off.
                P2PNewDev.getInstance().sendCommand(in_strDID, 11, json.toString().getBytes(), json.toString().length());
                b = true;
            }else{
                b = false;
            }
        }
        return b;

    }

    /**
     * Always goes through P2PNewDev. Unlike verification, the DID is used in its original case,
     * and the auth value is the Base64 text of "DID:username:oldPwd" rather than a hash.
     */
    public void modifyPwd(String in_strDID, String username, String oldPwd ,String newPwd)
    {
        StringBuffer tmp_auth = new StringBuffer();
        tmp_auth.append(in_strDID).append(":");

        tmp_auth.append(username).append(":");
        tmp_auth.append(oldPwd);
        String tmp_strAuth = Base64.encodeToString(tmp_auth.toString().getBytes(), Base64.DEFAULT);
        // new_password and confirm_password get the same encoded value, so the two always match.
        String NewPassword = Base64.encodeToString(newPwd.getBytes(), Base64.DEFAULT);


        JSONObject json = new JSONObject();
        try
        {
            json.accumulate("username", username);
            json.accumulate("auth", tmp_strAuth);
            json.accumulate("new_password", NewPassword);
            json.accumulate("confirm_password", NewPassword);
        }
        catch(Exception e)
        {
            Utils.showLog(Log.ERROR, TAG, e.toString(),e);
        }
        // The reply comes back with command 12 and goes to retModifyPwd.
        P2PNewDev.getInstance().sendCommand(in_strDID, 12, json.toString().getBytes(), json.toString().length());
    }

    /**
     * Always returns true, because it only reports that the request was handed off. The
     * non-protocol branch sends an empty object as command 200, and the reply reaches
     * retDeviceInfo.
     */
    public Boolean getDeviceInfo(String in_strDID)
    {
        Boolean b;
        if(in_strDID.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().getDeviceInfo(in_strDID);
            b = true;
        }else{
            JSONObject json = new JSONObject();
            P2PNewDev.getInstance().sendCommand(in_strDID, 200, json.toString().getBytes(), json.toString().length());
            b = true;
        }
        return b;
    }

    /**
     * Same pattern as getDeviceInfo, using command 201. The reply reaches retDeviceCap.
     */
    public Boolean getDeviceCap(String in_strDID)
    {
        Boolean b;
        if(in_strDID.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().getDeviceCap(in_strDID);
            b = true;
        }else{
            JSONObject json = new JSONObject();
            P2PNewDev.getInstance().sendCommand(in_strDID, 201, json.toString().getBytes(), json.toString().length());
            b = true;
        }
        return b;
    }

    public void openVideoStream(String in_strDID, String in_iChannel, String in_iQuality)//开始获取音视频流
    {

        // For "p6s---" devices the channel and quality strings go to the protocol transport
        // unchanged.
        if(in_strDID.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().openVideoStream(in_strDID, in_iChannel, in_iQuality);
        }else{
            JSONObject json = new JSONObject();
            try
            {
                // String.valueOf turns a null argument into the text "null", so a missing channel
                // or quality is sent as that word rather than being left out.
                json.accumulate("channel", String.valueOf( in_iChannel ));
                json.accumulate("quality", String.valueOf( in_iQuality ));
            }
            catch(Exception e)
            {
                Utils.showLog(Log.ERROR, TAG, e.toString(),e);
            }
            // Logs the outgoing body at error level, so it shows up in filtered logs every time a
            // stream is opened.
            Utils.showLog(Log.ERROR, TAG, "openVideoStream,in params:" + json.toString());
            // The extra channel and quality arguments go to a sendCommand overload as well as into
            // the JSON, so P2PNewDev gets them without having to parse the body.
            P2PNewDev.getInstance().sendCommand(in_strDID, 100, json.toString().getBytes(), json.toString().length(),in_iChannel,in_iQuality);
        }

    }

    /**
     * Sends command 101 with the channel in both the body and an extra argument. The reply reaches
     * retCloseStream.
     */
    public void closeVideoStream(String in_strDID, String in_iChannel)//停止音视频流
    {
        if(in_strDID.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().closeVideoStream(in_strDID, in_iChannel);
        }else{
            JSONObject json = new JSONObject();
            try
            {
                json.accumulate("channel", in_iChannel);
            }
            catch(Exception e)
            {
                Utils.showLog(Log.ERROR, TAG, e.toString(),e);
            }
            P2PNewDev.getInstance().sendCommand(in_strDID, 101, json.toString().getBytes(), json.toString().length(),in_iChannel);
        }

    }
    //获取音频数据
    public void openAudioStream(String in_strDID, String in_iChannel)//开始录音
    {
        // For other devices, command 102 carries only the channel. The reply reaches
        // retAudioStart.
        if(in_strDID.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().openAudioStream(in_strDID, in_iChannel);
        }else{
            JSONObject json = new JSONObject();
            try
            {
                json.accumulate("channel", in_iChannel);
            }
            catch(Exception e)
            {
                Utils.showLog(Log.ERROR, TAG, e.toString(),e);
            }
            P2PNewDev.getInstance().sendCommand(in_strDID, 102, json.toString().getBytes(), json.toString().length());
        }
    }

    /**
     * On the non-protocol path, buffered audio is cleared before the stop command 103 is sent. The
     * reply reaches retAudioStop.
     */
    public void closeAudioStream(String in_strDID, String in_iChannel)//停止录音
    {
        if(in_strDID.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().closeAudioStream(in_strDID, in_iChannel);
        }else{
            JSONObject json = new JSONObject();
            try
            {
                json.accumulate("channel", in_iChannel);
            }
            catch(Exception e)
            {
                Utils.showLog(Log.ERROR, TAG, e.toString(),e);
            }
            // The clear happens before the send, so no old audio is left queued while the device
            // stops.
            clearAudioData(in_strDID);
            P2PNewDev.getInstance().sendCommand(in_strDID, 103, json.toString().getBytes(), json.toString().length());
        }
    }

    /**
     * The DID argument is not passed on. P2PNewDev.clearAudioData takes no device, so whatever it
     * clears is not limited to one DID.
     */
    public void clearAudioData(String in_strDID){
        P2PNewDev.getInstance().clearAudioData();
    }

    /**
     * Packet layout: bytes 0–3 hold the system code, bytes 4–5 the command code, bytes 12–15 the
     * payload length, and the payload starts at byte 16. Packets shorter than the 16-byte header
     * are dropped.
     */
    public static void receiveCommand(final String in_strDID, final byte[] in_pData)// 回调函数（回调解析到的命令并处理）
    {
        if(in_pData == null || in_pData.length < 16)
        {
            return;
        }
        int iSysCode = PublicFunction.getLong(in_pData, 0, 3);
        int iCmdCode = PublicFunction.getLong(in_pData, 4, 5);
        int iCmdLength= PublicFunction.getLong(in_pData, 12, 15);
        // The declared length must be positive and must fit in what follows the header. Example: a
        // 36-byte packet can carry up to 20 payload bytes. A declared length of 0 drops the
        // packet, so a reply with no body never reaches a listener.
        if(iCmdLength > 0 && iCmdLength <= in_pData.length - 16)
        {
            String tmp_strResult;
            try
            {
                // Only the declared number of bytes is decoded as UTF-8. Extra trailing bytes in
                // the packet are ignored.
                tmp_strResult = new String(in_pData, 16, iCmdLength, "UTF-8");
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Utils.showLog(Log.ERROR,TAG,e.toString());
                return;
            }
            // The raw packet is passed along too, because the snapshot case needs the binary
            // payload rather than the decoded text.
            receiveCmd(in_strDID, iSysCode, iCmdCode, iCmdLength, tmp_strResult, in_pData);

        }
        return;
    }

    /**
     * Public and static, so another transport can call it with text it has already decoded.
     * byteDatas is read only for command 500.
     */
    public static void receiveCmd(String in_strDID, int iSysCode, int iCmdCode, int iCmdLength, String tmp_strResult, byte[]... byteDatas) {
        {

            // Every reply is dropped until setCallBack has installed a listener.
            if(mSettingListener == null)//监听提醒类
            {
                return;
            }
            // Only packets whose system code equals this exact value are dispatched. Anything else
            // is ignored without a log entry.
            if(-16776797 == iSysCode)//判断是否为同一类协议
            {
                // Codes without a case, such as 902 or 1103, fall out of the switch without doing
                // anything.
                switch(iCmdCode)
                {
                    // Code 0 is the only case not tied to a request method in this class.
                    case 0:
                        mSettingListener.retTooManyClient(in_strDID, tmp_strResult);
                        break;
                    case 11://用户名、密码登录设备
                        mSettingListener.retAuth(in_strDID, tmp_strResult);
                        break;
                    case 12://修改密码
                        mSettingListener.retModifyPwd(in_strDID, tmp_strResult);
                        break;
                    case 13:	//获取固件版本
                        mSettingListener.retGetFirewareDescList(in_strDID, tmp_strResult);
                        break;
                    case 14:	//开始升级
                        mSettingListener.startUpgrade(in_strDID, tmp_strResult);
                        break;
                    case 15:	//停止升级
                        mSettingListener.stopUpgrade(in_strDID, tmp_strResult);
                        break;
                    case 16:	//查询升级状态
                        mSettingListener.getUpgradeStatus(in_strDID, tmp_strResult);
                        break;
                    case 17:	//恢复出厂设置
                        mSettingListener.resumeFactory(in_strDID, tmp_strResult);
                        break;
                    case 100:	//开启视频流
                        mSettingListener.retOpenStream(in_strDID, tmp_strResult);
                        break;
                    case 101://关闭视频流
                        mSettingListener.retCloseStream(in_strDID, tmp_strResult);
                        break;
                    case 102://开始录音
                        mSettingListener.retAudioStart(in_strDID, tmp_strResult);
                        break;
                    case 103://停止录音
                        mSettingListener.retAudioStop(in_strDID, tmp_strResult);
                        break;
                    case 104://开始对讲
                        mSettingListener.startTalk(in_strDID, tmp_strResult);
                        break;
                    case 105://对讲（传输音频数据）
                        mSettingListener.speak(in_strDID, tmp_strResult);
                        break;
                    case 106://停止对讲
                        mSettingListener.stopTalk(in_strDID, tmp_strResult);
                        break;
                    case 200:	//获取设备信息
                        mSettingListener.retDeviceInfo(in_strDID, tmp_strResult);
                        break;
                    case 201:	//获取设备能力
                        mSettingListener.retDeviceCap(in_strDID, tmp_strResult);
                        break;
                    case 202:	//获取设备系统时间
                        mSettingListener.retGetDeviceTime(in_strDID, tmp_strResult);
                        break;
                    case 203:	//设置设备系统时间
                        mSettingListener.retSetDeviceTime(in_strDID, tmp_strResult);
                        break;
                    case 204:	//获取设备图像质量
                        mSettingListener.retGetDeviceQuality(in_strDID, tmp_strResult);
                        break;
                    case 205:	//设置图像质量
                        mSettingListener.retSetDeviceQuality(in_strDID, tmp_strResult);
                        break;
                    case 206:	//获取设备录像模式设置
                        mSettingListener.retGetRecordSchedule(in_strDID, tmp_strResult);
                        break;
                    case 207:	//设置设备录像模式
                        mSettingListener.retSetRecordSchedule(in_strDID, tmp_strResult);
                        break;
                    case 208:	//获取设备红外灯设置
                        mSettingListener.retGetIRcutSetting(in_strDID, tmp_strResult);
                        break;
                    case 209:	//设置设备红外灯
                        mSettingListener.retSetIRcutSetting(in_strDID, tmp_strResult);
                        break;
                    case 210:	//获取镜像和翻转模式
                        mSettingListener.getMirrorMode(in_strDID, tmp_strResult);
                        break;
                    case 211:	//设置镜像和翻转模式
                        mSettingListener.setMirrorMode(in_strDID, tmp_strResult);
                        break;
                    case 212://获取邮件报警，和相关设置
                        mSettingListener.getEmailSetting(in_strDID, tmp_strResult);
                        break;
                    case 213://设置邮件报警
                        mSettingListener.setEmailSetting(in_strDID, tmp_strResult);
                        break;
                    case 214://获取动作侦测
                        mSettingListener.getMotion(in_strDID, tmp_strResult);
                        break;
                    case 215://设置动作侦测
                        mSettingListener.setMotion(in_strDID, tmp_strResult);
                        break;
                    case 216://获取视频DST参数
                        mSettingListener.getDST(in_strDID, tmp_strResult);
                        break;
                    case 217://设置视频DST参数
                        mSettingListener.setDST(in_strDID, tmp_strResult);
                        break;
                    case 218:	//获取视频编码
                        mSettingListener.getCodecCfg(in_strDID, tmp_strResult);
                        break;
                    case 219:	//设置视频编码
                        mSettingListener.setCodecCfg(in_strDID, tmp_strResult);
                        break;
                    case 220:	//获取视频Osd
                        mSettingListener.getOSD(in_strDID, tmp_strResult);
                        break;
                    case 221:	//设置视频OSD
                        mSettingListener.setOSD(in_strDID, tmp_strResult);
                        break;
                    case 300://获取PTZ支持的功能
                        mSettingListener.retPTZCap(in_strDID, tmp_strResult);
                        break;
                    case 301://发送PTZ控制命令
                        mSettingListener.retPTZNormal(in_strDID, tmp_strResult);
                        break;
                    case 302: //预置位
                        mSettingListener.retPTZPreset(in_strDID, tmp_strResult);
                        break;
                    case 303: //轨迹线
                        mSettingListener.retPTZTrack(in_strDID, tmp_strResult);
                        break;
                    case 304:	//巡航
                        mSettingListener.retPTZCruise(in_strDID, tmp_strResult);
                        break;
                    case 400://查询指定月份所有的录像文件
                        mSettingListener.retGetRecordInfoByMonth(in_strDID, tmp_strResult);
                        break;
                    case 401://查询设备某天录像
                        mSettingListener.retGetRecordinfoByDay(in_strDID, tmp_strResult);
                        break;
                    case 402://开始回看
                        mSettingListener.retPlaybackStart(in_strDID, tmp_strResult);
                        break;
                    case 403://改变回看速度
                        mSettingListener.retPlaybackSpeed(in_strDID, tmp_strResult);
                        break;
                    case 404://录像回放通道管理
                        mSettingListener.retPlaybackManageChannel(in_strDID, tmp_strResult);
                        break;
                    case 405://回放拖动到某个时间点
                        mSettingListener.retPlaybackSeek(in_strDID,tmp_strResult);
                        break;
                    case 406://停止回放
                        mSettingListener.retPlaybackClose(in_strDID, tmp_strResult);
                        break;
                    case 407://回放暂停
                        mSettingListener.retPlaybackPause(in_strDID, tmp_strResult);
                        break;
                    case 500://抓图
                        // Command 500 carries binary data. The raw packet must be present, and the
                        // declared length must be between zero and the packet size minus the 16
                        // header bytes; otherwise the reply is dropped.
                        if(byteDatas == null || byteDatas.length == 0 || byteDatas[0] == null
                                || iCmdLength < 0 || iCmdLength > byteDatas[0].length - 16)
                        {
                            break;
                        }
                        // Example: a 1016-byte packet declaring 1000 bytes copies bytes 16 through
                        // 1015 into a new array. The decoded text is not used for this case.
                        byte[]dst=new byte[iCmdLength];
                        System.arraycopy(byteDatas[0],16,dst,0, iCmdLength);
                        mSettingListener.retSnapshot(in_strDID,dst);
                        break;
                    case 501://重启
                        mSettingListener.remoteReboot(in_strDID,tmp_strResult);
                        break;
                    case 502://获取网络信息
                        mSettingListener.getNetcardInfo(in_strDID,tmp_strResult);
                        break;
                    case 600://获取SD卡信息
                        mSettingListener.retGetSDcardInfo(in_strDID, tmp_strResult);
                        break;
                    case 601://格式化SD卡
                        mSettingListener.retFormatSDcard(in_strDID, tmp_strResult);
                        break;
                    case 602://获取SD卡格式化进度
                        mSettingListener.retGetSDcardFormattingProcess(in_strDID, tmp_strResult);
                        break;
                    case 700://获取无线网络
                        mSettingListener.getWifiInfo(in_strDID, tmp_strResult);
                        break;
                    case 701://接入无线AP
                        mSettingListener.setWifiInfo(in_strDID, tmp_strResult);
                        break;
                    case 702://进入ap连接
                        mSettingListener.enterAPMode(in_strDID,tmp_strResult);
                        break;
                    case 703://获取网络设置
                        mSettingListener.getNetcfg(in_strDID, tmp_strResult);
                        break;
                    case 704://设置网络设置
                        mSettingListener.setNetcfg(in_strDID, tmp_strResult);
                        break;
                    case 705://获取AP列表
                        mSettingListener.getAPList(in_strDID, tmp_strResult);
                        break;
                    case 800://消息通知
                        mSettingListener.message(in_strDID, tmp_strResult);
                        break;
                    case 900://获取推送状态提示和开启音频(声音提示和灯光提示)
                        mSettingListener.getVencPrompt(in_strDID, tmp_strResult);
                        break;
                    case 901://设置推送状态提示和开启音频(声音提示和灯光提示)
                        mSettingListener.setVencPrompt(in_strDID, tmp_strResult);
                        break;
                    case 903://设置设备版本更新
                        mSettingListener.setDeviceUpdate(in_strDID, tmp_strResult);
                        break;
                    case 905://获取灯
                        mSettingListener.getLight(in_strDID, tmp_strResult);
                        break;
                    case 906://控制灯
                        mSettingListener.setLight(in_strDID, tmp_strResult);
                        break;
                    case 1100://头娃协议，获取从设备列表
                        mSettingListener.getChannelList(in_strDID, tmp_strResult);
                        break;
                    case 1101://头娃协议，设置从设备列表
                        mSettingListener.setChannelList(in_strDID, tmp_strResult);
                        break;
                    case 1102://头娃协议,获取检测到的设备列表
                        mSettingListener.getDetectedDeviceList(in_strDID, tmp_strResult);
                        break;
                    case 1104://头娃协议，获取从设备状态号表
                        mSettingListener.getChanelStatusList(in_strDID, tmp_strResult);
                        break;
                }
            }
        }
    }

    // 获取设备系统时间
    public int getDeviceSysTime(String did) {
        // Sends an empty object as command 202. Returns the sendCommand result, and the reply
        // reaches retGetDeviceTime.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 202, json.toString().getBytes(),
                json.toString().length());


        return sendCommand;
    }

    // 设置设备系统时间
    public int setDeviceSysTime(String did, Calendar calendar) {
        JSONObject json = new JSONObject();

        // With a null calendar nothing is added, and "{}" is still sent as command 203.
        if(calendar != null){
            try {
                int year = calendar.get(Calendar.YEAR);		//赋值时间  -----  年
                // Calendar months start at 0, so March is stored as 2 and sent as "3".
                int month = calendar.get(Calendar.MONTH) + 1; //月
                int day = calendar.get(Calendar.DAY_OF_MONTH);	    //天
                int hour = calendar.get(Calendar.HOUR_OF_DAY);		//小时
                int min = calendar.get(Calendar.MINUTE);			//分钟
                int sec = calendar.get(Calendar.SECOND);			//秒
                TimeZone tz = calendar.getTimeZone();
                // getRawOffset leaves out daylight saving and is in milliseconds. Example: UTC+8
                // gives 28800000, which is sent as "28800"; zones west of UTC give a negative
                // number.
                int tz_offset = tz.getRawOffset() / 1000;	//获取时区偏移量，单位秒

                // Each field is sent as a decimal string, not as a JSON number.
                json.accumulate("year", String.valueOf(year));
                json.accumulate("month", String.valueOf(month));
                json.accumulate("day", String.valueOf(day));

                json.accumulate("hour", String.valueOf(hour));
                json.accumulate("minute", String.valueOf(min));
                json.accumulate("second", String.valueOf(sec));
                json.accumulate("tz_offset", String.valueOf(tz_offset));
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(),e);
            }
        }

        // The reply comes back with command 203 and reaches retSetDeviceTime.
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 203, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * For other devices, command 204 carries only the channel. The reply reaches
     * retGetDeviceQuality.
     */
    public int getDeviceImageQuality(String did, String ichannel) {
        int sendCommand;
        if(did.startsWith("p6s---")){
            sendCommand = P2PNewDevProtocol.getInstance().getDeviceImageQuality(did,ichannel);
        }else{
            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", ichannel);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(),e);
            }
            sendCommand = P2PNewDev.getInstance().sendCommand(did, 204, json.toString().getBytes(),
                    json.toString().length());
        }
        return sendCommand;

    }

    // 设置设备编码质量
    public int setDeviceImageQuality(String did, int channel, String jsonData) {
        // The result is whatever the chosen transport returns.
        int sendCommand;
        if(did.startsWith("p6s---")){
            // On the protocol path jsonData has to be an integer string. A NumberFormatException
            // from parseInt is not caught here and reaches the caller.
            sendCommand = P2PNewDevProtocol.getInstance().setDeviceImageQuality(did,String.valueOf(channel),Integer.parseInt(jsonData));
        }else{
            // The original text is kept so that the short form, not the JSON built below, goes to
            // sendCommand as the quality argument.
            String quality = jsonData;
            // A one-character value counts as a bare quality level and is wrapped in an object
            // with an empty audio part, an h264 video part and the channel. Example: "3" on
            // channel 0 becomes a video quality of "3" with channel "0". Longer text is sent as
            // given.
            if (jsonData.length() == 1) { // 一次调节codec质量时，对于整型值转换成
                // json
                JSONObject json = new JSONObject();
                try {
                    JSONObject video = new JSONObject();
                    video.accumulate("codec", "h264");
                    video.accumulate("quality", jsonData);
                    JSONObject audio = new JSONObject();
                    json.accumulate("audio", audio);
                    json.accumulate("video", video);
                    json.accumulate("channel", String.valueOf(channel));
                    jsonData = json.toString();
                } catch (Exception e) {
                    Utils.showLog(Log.ERROR, TAG, e.toString(),e);
                }
            }
            // Sends command 205 with the channel and the original quality value as extra
            // arguments. The reply reaches retSetDeviceQuality.
            sendCommand = P2PNewDev.getInstance().sendCommand(did, 205, jsonData.getBytes(),
                    jsonData.length(), String.valueOf(channel), quality);
        }
        return sendCommand;

    }

    /**
     * Always uses P2PNewDev, with no "p6s---" routing. The wrapping works like
     * setDeviceImageQuality, but the audio part is filled with fixed values, and an extra "true"
     * argument is passed to sendCommand.
     */
    public int setHDQuality(String did, int channel, String jsonData) {
        String quality = jsonData;
        if (jsonData.length() == 1) { // 一次调节codec质量时，对于整型值转换成json
            JSONObject json = new JSONObject();
            try {
                JSONObject video = new JSONObject();
                video.accumulate("codec", "h264");
                video.accumulate("quality", jsonData);
                JSONObject audio = new JSONObject();
                audio.accumulate("codec", "h264");
                audio.accumulate("freq", "8000");
                audio.accumulate("sample", "16");
                audio.accumulate("channel", String.valueOf(channel));
                json.accumulate("audio", audio);
                json.accumulate("video", video);
                json.accumulate("channel", String.valueOf(channel));
                jsonData = json.toString();
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(),e);
            }
        }
        // Uses the same command code 205 as setDeviceImageQuality, so both replies reach
        // retSetDeviceQuality.
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 205, jsonData.getBytes(),
                jsonData.length(), String.valueOf(channel), quality, "true");
        return sendCommand;
    }

    // 获取PTZ功能
    public int ptzCap(String did, String channel) {
        // Command 300 carries the channel. The reply reaches retPTZCap.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(),e);
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 300, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * For other devices it sends command 301 with channel, cmd, speed and lasttime. The reply
     * reaches retPTZNormal.
     */
    public int ptzNormal(String did, String channel, String cmd, String speed, String lasttime) {
        int sendCommand;
        if(did.startsWith("p6s---")){
            sendCommand = P2PNewDevProtocol.getInstance().ptzNormal(did, channel, cmd, speed, lasttime);
        }else {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", channel);
                json.accumulate("cmd", cmd);
                json.accumulate("speed", speed);
                json.accumulate("lasttime", lasttime);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }

            sendCommand = P2PNewDev.getInstance().sendCommand(did, 301, json.toString().getBytes(),
                    json.toString().length());
        }
        return sendCommand;
    }

    // 普通指令
    public int ptzControl(String did, String channel, String cmd, String speed,
                          String lasttime, String action) {
        // Uses the same command 301 as ptzNormal but adds an action field and never routes to the
        // protocol transport.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("speed", speed);
            json.accumulate("lasttime", lasttime);
            json.accumulate("action", action);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(),e);
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 301, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    // 预设值
    public int ptzPreset(String did, String channel, String cmd, String id) {
        // Command 302 carries channel, cmd and preset id. The reply reaches retPTZPreset.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("id", id);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(),e);
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 302, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    // 轨迹线
    public int ptzTrack(String did, String channel, String cmd, String id) {
        // Same body as ptzPreset, sent as command 303. The reply reaches retPTZTrack.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("id", id);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(),e);
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 303, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    // 巡航
    public int ptzCruise(String did, String channel, String cmd, String cruiseId,
                         String presetId, String speed, String lasttime) {
        // channel, cmd and cruise_id are always sent. preset_id, speed and lasttime are added only
        // when they are neither null nor empty. The reply to command 304 reaches retPTZCruise.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("cruise_id", cruiseId);
            if (presetId != null && !"".equals(presetId)) {
                json.accumulate("preset_id", presetId);
            }
            if (speed != null && !"".equals(speed)) {
                json.accumulate("speed", speed);
            }
            if (lasttime != null && !"".equals(lasttime)) {
                json.accumulate("lasttime", lasttime);
            }
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(),e);
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 304, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取指定月份所有文件列表
     *
     * @param did          设备ID
     * @param channel      查看的通道号
     * @param record_type  查看的录像类型
     * @param year         查询的年份
     * @param month        查询的月份
     * @return
     */
    public int getRecordinfoByMonth(String did, String channel,
                                    String record_type, String year, String month) {
        int sendCommand;
        // For other devices the four filters go into one flat object sent as command 400. The
        // reply reaches retGetRecordInfoByMonth.
        if(did.startsWith("p6s---")){
            sendCommand = P2PNewDevProtocol.getInstance().getRecordinfoByMonth(did,channel,record_type,year,month);
        }else{
            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", channel);
                json.accumulate("record_type", record_type);
                json.accumulate("year", year);
                json.accumulate("month", month);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
            // The result is whatever sendCommand returns; the record list arrives later through
            // the listener.
            sendCommand = P2PNewDev.getInstance().sendCommand(did, 400, json.toString().getBytes(),
                    json.toString().length());
        }
        return sendCommand;
    }

    /**
     * 获取指定日期所有文件列表
     *
     * @param did          设备ID
     * @param channel      查看的通道号
     * @param record_type      查看的录像类型
     * @param year         查询的年份
     * @param month        查询的月份
     * @param day 			       查询的天
     * @return
     */
    public int getRecordInfoByDay(String did, String channel, String record_type,
                                  String year, String month, String day) {
        int sendCommand;
        // Same as the month query plus a day field, sent as command 401. The reply reaches
        // retGetRecordinfoByDay.
        if(did.startsWith("p6s---")){
            sendCommand = P2PNewDevProtocol.getInstance().getRecordInfoByDay(did,channel,record_type,year,month,day);
        }else{
            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", channel);
                json.accumulate("record_type", record_type);
                json.accumulate("year", year);
                json.accumulate("month", month);
                json.accumulate("day", day);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
            sendCommand = P2PNewDev.getInstance().sendCommand(did, 401, json.toString().getBytes(),
                    json.toString().length());
        }
        return sendCommand;
    }

    /**
     * 开始回放
     *
     * @param did			      设备ID
     * @param channel			  回放的通道号
     * @param record_type	          回放录像类型
     * @param start_time	   回放开始时间
     * @param end_time	       回放结束时间
     * @param ichannel  回放通道
     * @return
     */
    public int playbackStart(String did, String channel, String record_type,
                             String start_time, String end_time, int ichannel) {
        int sendCommand;
        if(did.startsWith("p6s---")){
            // The protocol transport gets ichannel as an int. The other path sends it only as a
            // string argument to sendCommand, not in the JSON.
            sendCommand = P2PNewDevProtocol.getInstance().playbackStart(did, channel, record_type, start_time, end_time, ichannel);
        }else{
            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", channel);
                json.accumulate("record_type", record_type);
                json.accumulate("start_time", start_time);
                json.accumulate("end_time", end_time);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
            // Sends command 402 with the playback channel and a fixed "0" as extra arguments. The
            // reply reaches retPlaybackStart.
            sendCommand = P2PNewDev.getInstance().sendCommand(did, 402, json.toString().getBytes(),
                    json.toString().length(), String.valueOf(ichannel), String.valueOf(0));
        }
        return sendCommand;
    }

    /**
     * 改变回放速度
     *
     * @param did
     * @param speed		速度
     * @return
     */
    public int playbackSpeed(String did, String speed) {
        // Always uses P2PNewDev. Command 403 carries only the speed text, and the reply reaches
        // retPlaybackSpeed.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("speed", speed);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 403, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 录像回放通道管理
     *
     * @param did
     * @param channel		回放通道
     * @param action	 添加/删除
     * @return
     */
    public int playbackManageChannel(String did, String channel, String action) {
        // Command 404 carries channel and action. The reply reaches retPlaybackManageChannel.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("action", action);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 404, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 暂停回放
     *
     * @param did
     * @param pause 暂停/继续播放
     * @return
     */
    public int playbackPause(String did, String pause) {
        // For other devices it sends command 407 with the pause value in the body and as an extra
        // argument. The reply reaches retPlaybackPause.
        int sendCommand;
        if(did.startsWith("p6s---")){
            sendCommand = P2PNewDevProtocol.getInstance().playbackPause(did,pause);
        }else{
            JSONObject json = new JSONObject();
            try {
                json.accumulate("pause", pause);
            } catch (Exception e) {
                Utils.showLog(Log.ERROR, TAG, e.toString(), e);
            }
            sendCommand = P2PNewDev.getInstance().sendCommand(did, 407, json.toString().getBytes(),
                    json.toString().length(), pause);
        }
        return sendCommand;
    }

    /**
     * Only sets a flag on the chosen singleton and sends nothing to the device. Because the flag
     * is one field on a shared singleton, it is not stored per DID.
     */
    public void myPlaybackPause(String did,boolean ispause){
        if(did.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().m_isPlaybackPauseByUser = ispause;
        }else{
            P2PNewDev.getInstance().m_isPlaybackPauseByUser = ispause;
        }
    }

    /**
     * 回放拖动到某个时间点
     *
     * @param did
     * @param time
     * @return
     */
    public int playbackSeek(String did, String time) {
        // For other devices the target time goes out as command 405. The reply reaches
        // retPlaybackSeek.
        int sendCommand;
        if(did.startsWith("p6s---")){
            sendCommand = P2PNewDevProtocol.getInstance().playbackSeek(did, time);
        }else{
            JSONObject json = new JSONObject();
            try {
                json.accumulate("time", time);
            }catch(Exception e){
                Utils.showLog(Log.ERROR, TAG,e.toString(),e);
            }
            sendCommand = P2PNewDev.getInstance().sendCommand(did, 405, json.toString().getBytes(),
                    json.toString().length());
        }
        return sendCommand;
    }

    /**
     * 停止回放
     *
     * @param did
     * @param iChannel 回放通道
     * @return
     */
    public int playbackClose(String did, int iChannel) {
        // For other devices it sends an empty object as command 406, with the channel only as an
        // extra argument. The reply reaches retPlaybackClose.
        int sendCommand;
        if(did.startsWith("p6s---")){
            sendCommand = P2PNewDevProtocol.getInstance().playbackClose(did, iChannel);
        }else{
            JSONObject json = new JSONObject();
            sendCommand = P2PNewDev.getInstance().sendCommand(did, 406, json.toString().getBytes(),
                    json.toString().length(), String.valueOf(iChannel));
        }
        return sendCommand;
    }

    /**
     * The protocol path controls one device and channel. The other path calls setPlayControl with
     * only the flag, so DID and channel are not passed on.
     */
    public void playAudioClose(String did, String channel,boolean isplay){
        if(did.startsWith("p6s---")){
            P2PNewDevProtocol.getInstance().setPlayControl(did,channel,isplay);
        }else{
            P2PNewDev.getInstance().setPlayControl(isplay);
        }
    }

    /**
     * Sends channel and quality as command 500. The image comes back as binary data through the
     * command 500 case in receiveCmd to retSnapshot.
     */
    public int snapshot(String did, String channel,String quality){
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("quality", quality);

        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 500, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * Runs the check in the background and reports through a listener rather than returning it. At
     * most one check runs per DID at a time; calls made while one is running return without doing
     * anything.
     */
    public void checkStatus(final String deviceDID){
        // putIfAbsent is atomic, so when two threads ask about the same DID, exactly one gets null
        // and goes on.
        if(m_didMapStatus.putIfAbsent(deviceDID, 0) != null){
            return;
        }

        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                        if(deviceDID.startsWith("p6s---")){
                            m_didMapStatus.put(deviceDID,0);
                            // The protocol transport reports status directly, with no connect
                            // step.
                            int status = P2PNewDevProtocol.getInstance().checkStatus(deviceDID);
                            if(mSettingListenerByProtocol!=null){
                                mSettingListenerByProtocol.vRetGetDeviceStatus(deviceDID,status);
                            }
                            // Removing the key lets a later call start a fresh check for this DID.
                            m_didMapStatus.remove(deviceDID);

                        }else{
                            m_didMapStatus.put(deviceDID,0);
                            // A device that is not yet connected gets connected here before its
                            // status is read.
                            int Ret = connectDevice(deviceDID);
                            // When the connect fails, the listener gets -5000 instead of the
                            // actual negative connect code.
                            if(Ret < 0){
                                if(mSettingListener!=null){
                                    //连接失败
                                    mSettingListener.vRetGetDeviceStatus(deviceDID,-5000);
                                }
                            }else{
                                int status = P2PNewDev.getInstance().checkStatus(deviceDID);
                                if((0 != status) && (-3 != status))
                                {//非在线状态的需要进行重连
                                    // The reconnect runs before the listener is told, and the
                                    // status reported is the one read before the reconnect.
                                    reconnectDev(deviceDID);
                                }
                                if(mSettingListener!=null){
                                    mSettingListener.vRetGetDeviceStatus(deviceDID,status);
                                }
                            }
                            // The key is cleared only after the listener call returns.
                            m_didMapStatus.remove(deviceDID);
                        }

                 } catch (Exception e) {
                        Utils.showLog(Log.ERROR, "checkStatus", e.toString(), e);
                }
            }
        });
    }

    //获取录像计划
    public int getRecordSchedule(String did, String channel) {
        // Command 206 carries the channel. The reply reaches retGetRecordSchedule.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 206, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 设置录像计划表
     * @param did
     * @param channel
     * @param streamtype 码流
     * @param schedule
     * @param strings
     * @return
     */
    public int setRecordSchedule(String did, String channel, String streamtype, String schedule,String... strings) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("streamtype", streamtype);
            // When extra strings are given there must be at least two: index 0 becomes switch and
            // index 1 becomes streamformat.
            if(strings!=null && strings.length>0){
                json.accumulate("switch", strings[0]);
                json.accumulate("streamformat", strings[1]);
            }
            // A null or empty schedule is sent as an empty array. Otherwise the text must parse as
            // a JSON array, for example "[]".
            JSONArray array = new JSONArray();
            if (schedule != null && !"".equals(schedule)) {
                array = new JSONArray(schedule);
            }
            // put stores the array itself. If parsing failed earlier, the catch skips this line
            // and the schedule key is left out.
            json.put("schedule", array);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }

        // The reply to command 207 reaches retSetRecordSchedule.
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 207, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取红外线设置
     *
     * @param did
     * @param channel 获取的通道
     * @return
     */
    public int getIRcutSetting(String did, String channel) {
        // Command 208 carries the channel. The reply reaches retGetIRcutSetting.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 208, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 设置红外模式
     *
     * @param did
     * @param channel	设置的通道
     * @param mode			红外模式
     * @param startTime 开启时间
     * @param endTime	  关闭时间
     * @return
     */
    public int setIRcutSetting(String did, String channel, String mode, String startTime, String endTime) {
        JSONObject json = new JSONObject();
        try {
            // Both times must look like "HH:mm". Example: "18:30" gives start_hour "18" and
            // start_min "30", and seconds are always "0". Without a colon, the index access throws
            // before any key is added, and an empty object is still sent.
            String[] start = startTime.split(":");
            String[] stop = endTime.split(":");
            json.accumulate("channel", channel);
            json.accumulate("mode", mode);
            json.accumulate("start_hour", start[0]);
            json.accumulate("start_min", start[1]);
            json.accumulate("start_sec", "0");
            json.accumulate("stop_hour", stop[0]);
            json.accumulate("stop_min", stop[1]);
            json.accumulate("stop_sec", "0");
        } catch (Exception e) {
            Utils.showLog(Log.ERROR, TAG, e.toString(), e);
        }
        // The reply to command 209 reaches retSetIRcutSetting.
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 209, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }



    /**
     * 获取SD卡容量信息
     *
     * @param did 获取设备id
     * @return
     */
    public int getSDcardInfo(String did) {
        // Sends an empty object as command 600. The reply reaches retGetSDcardInfo.
        JSONObject json = new JSONObject();
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 600, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 格式化SD卡
     *
     * @param did 设备id
     * @return
     */
    public int formatSDcard(String did) {
        // Command 601 takes no parameters, so the format request names no particular card. The
        // reply reaches retFormatSDcard.
        JSONObject json = new JSONObject();
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 601, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取SD卡格式化进度
     * @param did
     * @return
     */
    public int getSDcardFormattingProcess(String did) {
        // Sends an empty command 602, to be repeated after formatSDcard to follow progress. Each
        // reply reaches retGetSDcardFormattingProcess.
        JSONObject json = new JSONObject();
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 602, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取升级固件版本列表
     * @param did   设备id
     * @return
     */
    public int getFirewareDescList(String did) {
        // Command 13 with an empty body. The reply reaches retGetFirewareDescList.
        JSONObject json = new JSONObject();
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 13, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 开始升级
     */
    public int startUpgrade(String did, String packageMd5) {
        // Sends the package checksum as command 14. Any JSON exception is swallowed without a log
        // entry, so the body may be empty.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("package_md5", packageMd5);

        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 14, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 停止升级
     * @param did
     * @return
     */
    public int stopUpgrade(String did) {
        // Command 15 with an empty body. The reply reaches stopUpgrade on the listener.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 15, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取升级状态
     * @param did
     * @return
     */
    public int getUpgradeStatus(String did) {
        // Command 16 with an empty body, suited to polling while an upgrade runs. The reply
        // reaches getUpgradeStatus.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 16, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 恢复出厂设置
     * @param did
     * @return
     */
    public int resumeFactory(String did) {
        // Command 17 with no parameters, so nothing in the request itself confirms the reset. The
        // reply reaches resumeFactory.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 17, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }


    /**
     * Command 104 with an empty body. Starting the talk session does not turn on audio sending;
     * speak does that.
     */
    public int startTalk(String did) {
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 104, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }


    /**
     * "start" and "stop" also switch P2PNewDev's send-audio flag before command 105 goes out. Any
     * other action text is still sent but leaves the flag as it was.
     */
    public int speak(String did, String action) {
        JSONObject json = new JSONObject();

        try {
            json.accumulate("action", action);
        } catch (Exception e) {
        }
        if("start".equals(action)){
            P2PNewDev.getInstance().setSendAudio(true);
        }else if("stop".equals(action)){
            P2PNewDev.getInstance().setSendAudio(false);
        }
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 105, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * Command 106 does not clear the send-audio flag; only speak("stop") does that.
     */
    public int stopTalk(String did) {
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 106, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }


    public int getMirrorMode(String did, String channel) {
        // Command 210 carries the channel. The reply reaches getMirrorMode.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 210, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }


    public int setMirrorMode(String did, String channel, String mode) {
        // Command 211 carries channel and mode. The reply reaches setMirrorMode.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("mode", mode);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 211, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取邮件报警，和相关设置
     */
    public int getEmailSetting(String did) {
        // Command 212 with an empty body. The reply reaches getEmailSetting.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 212, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }


    /**
     * 设置邮件报警
     */
    public int setEmailSetting(String did, String email, String action) {
        JSONObject json = new JSONObject();

        try {
            // Both arguments must be JSON object text. Both are parsed before either is added, so
            // if either fails to parse, "{}" is sent.
            JSONObject emailJson = new JSONObject(email);
            JSONObject actionJson = new JSONObject(action);
            json.accumulate("email", emailJson);
            json.accumulate("action", actionJson);
        } catch (Exception e) {
        }

        // The reply to command 213 reaches setEmailSetting.
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 213, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }


    /**
     * 进入WIFI AP模式
     */
    public int enterAPMode(String did) {
        // Command 702 with an empty body. The reply reaches enterAPMode.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 702, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }


    /**
     * 获取DHCP PPPOE 网络设置
     */
    public int getNetcfg(String did) {
        int sendCommand;
        // For other devices it sends an empty command 703. The reply reaches getNetcfg.
        if(did.startsWith("p6s---")){
            sendCommand = P2PNewDevProtocol.getInstance().getNetcfg(did);
        }else{
            JSONObject json = new JSONObject();
            sendCommand = P2PNewDev.getInstance().sendCommand(did, 703,
                    json.toString().getBytes(), json.toString().length());
        }
        return sendCommand;
    }

    /**
     * 设置网络设置
     */
    public int setNetcfg(String did, String jsonData) {
        JSONObject json = new JSONObject();

        try {
            // put stores jsonData as a string, so JSON text arrives as a quoted, escaped string,
            // not as a nested object. Example: {"a":1} is sent as "{\"a\":1}".
            json.put("netcard", jsonData);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 704, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }


    /**
     * 消息通知
     */
    public int message(String did, String channel, String type, String state, String time) {
        // Sends channel, type, state and time as command 800. Replies and unrequested notices with
        // this code reach message.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("channel", channel);
            json.accumulate("type", type);
            json.accumulate("state", state);
            json.accumulate("time", time);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 800, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * WIFI AP保存的信息
     */
    public int getWifiInfo(String did, String mac) {
        // Command 700 carries only the MAC text. The reply reaches getWifiInfo.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("mac", mac);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 700, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * WIFI 连接一个WIFI AP
     */
    public int setWifiInfo(String did, String mac, String ssid, String random, String password) {
        JSONObject json = new JSONObject();

        try {
            json.accumulate("mac", mac);
            json.accumulate("ssid", ssid);
            json.accumulate("random", random);
            json.accumulate("password", password);
        } catch (Exception e) {
        }

        // The length passed is the byte count of the encoded body, so multi-byte SSIDs or
        // passwords are measured correctly.
        byte[] data = json.toString().getBytes();
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 701, data,
                data.length);
        return sendCommand;
    }

    /**
     * 获取扫描到无线网络
     */
    public int getAPList(String did) {
        // Command 705 with an empty body. The reply reaches getAPList.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 705, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 重启设备
     */
    public int remoteReboot(String did) {
        // Command 501 with an empty body. The reply reaches remoteReboot.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 501, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }


    /**
     * 获取网络信息
     */
    public int getNetcardInfo(String did) {
        int sendCommand;
        // For other devices it sends an empty command 502. The reply reaches getNetcardInfo.
        if(did.startsWith("p6s---")) {
            sendCommand = P2PNewDevProtocol.getInstance().getNetcardInfo(did);
        }else {
            JSONObject json = new JSONObject();
            sendCommand = P2PNewDev.getInstance().sendCommand(did, 502, json.toString().getBytes(),
                    json.toString().length());
        }
        return sendCommand;
    }

    /**
     * 获得动作侦测
     */
    public int getMotion(String did, String channel) {
        // Command 214 carries the channel. The reply reaches getMotion.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 214, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 设置动作侦测
     */
    public int setMotion(String did, String channel, String sensitivity) {
        // Command 215 carries channel and sensitivity. The reply reaches setMotion.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("sensitivity", sensitivity);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 215, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取DST设置
     */
    public int getDST(String did) {
        // Command 216 with an empty body. The reply reaches getDST.
        JSONObject json = new JSONObject();
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 216, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 设置DST
     *
     * @param did
     * @return
     */
    public int setDST(String did, String begin_month, String begin_week, String begin_week_day, String begin_hour,
                      String begin_minute, String begin_second, String end_month, String end_week, String end_week_day,
                      String end_hour, String end_minute, String end_second, String adjust_minutes) {
        // The thirteen rule fields go into one flat object as given, with no checks, and are sent
        // as command 217. The reply reaches setDST.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("begin_month", begin_month);
            json.accumulate("begin_week", begin_week);
            json.accumulate("begin_week_day", begin_week_day);
            json.accumulate("begin_hour", begin_hour);
            json.accumulate("begin_minute", begin_minute);
            json.accumulate("begin_second", begin_second);

            json.accumulate("end_month", end_month);
            json.accumulate("end_week", end_week);
            json.accumulate("end_week_day", end_week_day);
            json.accumulate("end_hour", end_hour);
            json.accumulate("end_minute", end_minute);
            json.accumulate("end_second", end_second);

            json.accumulate("adjust_minutes", adjust_minutes);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 217, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取视频OSD信息
     */
    public int getOSD(String did, String channel) {
        // Command 220 carries the channel. The reply reaches getOSD.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 220, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 更新视频OSD信息
     */
    public int setOSD(String did, String channel, String osd_name_show, String osd_name_text,
                      String osd_name_x, String osd_name_y, String osd_time_show, String osd_time_x, String osd_time_y) {
        JSONObject json = new JSONObject();

        try {
            json.accumulate("channel", channel);
            json.accumulate("osd_name_show", osd_name_show);
            json.accumulate("osd_name_text", osd_name_text);
            json.accumulate("osd_name_x", osd_name_x);
            json.accumulate("osd_name_y", osd_name_y);
            json.accumulate("osd_time_show", osd_time_show);
            json.accumulate("osd_time_x", osd_time_x);
            json.accumulate("osd_time_y", osd_time_y);
        } catch (Exception e) {
        }

        // Uses the byte count so that non-ASCII overlay text is measured correctly.
        byte[] osdData = json.toString().getBytes();
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 221, osdData,
                osdData.length);
        return sendCommand;
    }

    /**
     * 获取设备编码属性
     *
     * @param did
     * @param channel
     *            设置的通道
     * @param which_stream
     *            码流选择
     * @return
     */
    public int getCodecCfg(String did, String channel, String which_stream) {
        // Command 218 carries channel and stream choice. The reply reaches getCodecCfg.
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("which_stream", which_stream);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 218, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 设置设备编码属性
     *
     * @param did
     * @param channel
     *            设置通道
     * @param which_stream
     *            码流选择
     * @param codec
     *            编码格式
     * @param only_video
     *            是否只有视频
     * @param resolution
     *            分辨率
     * @param fps
     *            帧率
     * @param bitrate_type
     *            码流控制
     * @param picture_quality_when_vbr
     *            视频质量
     * @param bitrate_when_cbr
     *            定码率
     * @return
     */
    public int setCodecCfg(String did, String channel, String which_stream,
                           String codec, String only_video, String resolution, String fps,
                           String bitrate_type, String picture_quality_when_vbr, String bitrate_when_cbr) {
        JSONObject json = new JSONObject();

        try {

            json.accumulate("channel", channel);
            json.accumulate("which_stream", which_stream);

            // The encoder settings go in a nested object under "video", while channel and
            // which_stream stay at the top level.
            JSONObject params = new JSONObject();
            params.accumulate("codec", codec);
            params.accumulate("only_video", only_video);
            params.accumulate("resolution", resolution);
            params.accumulate("fps", fps);
            params.accumulate("bitrate_type", bitrate_type);
            params.accumulate("picture_quality_when_vbr",
                    picture_quality_when_vbr);
            params.accumulate("bitrate_when_cbr", bitrate_when_cbr);

            json.put("video", params);
        } catch (Exception e) {
        }

        // The reply to command 219 reaches setCodecCfg.
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 219, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取设备状态提示
     *
     * @param did
     * @return
     */
    public int getVencPrompt(String did) {
        // Command 900 with an empty body. The reply reaches getVencPrompt.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 900, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 设置设备状态提示
     *
     * @param did
     * @param prompt
     * @return
     */
    public int setVencPrompt(String did, String prompt) {
        // The prompt value is sent under the key "switch" as command 901. The reply reaches
        // setVencPrompt.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("switch", prompt);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 901, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取设备版本
     *
     * @param did
     * @return
     */
    public int getDeviceVersion(String did) {
        // Sends an empty object as command 902 and returns the sendCommand result.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 902, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 设置设备版本更新
     *
     * @param did
     * @param random
     * @return
     */
    public int setDeviceUpdate(String did, String random) {
        // Command 903 carries the random value. The reply reaches setDeviceUpdate.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("random", random);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 903, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 获取指示灯
     *
     * @param did
     * @return
     */
    public int getLight(String did) {
        // Command 905 with an empty body. The reply reaches getLight.
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 905, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 设置指示灯
     *
     * @param offon
     * @return
     */
    public int setLight(String did, String offon) {
        // The on/off value is sent under "switch" as command 906. The reply reaches setLight.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("switch", offon);
        } catch (Exception e) {
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 906, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 头娃协议获取从设备列表
     * @param did
     * @param channel
     * @return
     */
    public int getChanelList(String did, String channel) {
        // Command 1100 carries the channel. A JSON error is logged straight through Log.e instead
        // of Utils.showLog.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }

        // The reply reaches getChannelList on the listener.
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 1100, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * 头娃协议设置从设备列表
     * @param did
     * @param channel
     * @param list
     * @return
     */
    public int setChanelList(String did, String channel, String list) {
        // The list must be JSON array text. Null or empty sends an empty array, and malformed text
        // leaves the list key out.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("channel", channel);
            JSONArray array = new JSONArray();
            if (list != null && !"".equals(list)) {
                array = new JSONArray(list);
            }
            json.put("list", array);
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }

        // Byte length is used so that multi-byte entries are measured correctly. The reply to
        // command 1101 reaches setChannelList.
        byte[] data = json.toString().getBytes();
        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 1101, data,
                data.length);
        return sendCommand;
    }


    /**
     * 头娃协议获取从设备状态号表
     * @param did
     * @param channel
     * @return
     */
    public int getChanelStatusList(String did, String channel) {
        // Command 1104 carries the channel. The reply reaches getChanelStatusList.
        JSONObject json = new JSONObject();

        try {
            json.accumulate("channel", channel);
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 1104, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }

    /**
     * Sends an empty object as command 1102, so the channel argument is not part of the request.
     * The reply reaches getDetectedDeviceList.
     */
    public int getDetectedDeviceList(String did,String channel){
        JSONObject json = new JSONObject();

        int sendCommand = P2PNewDev.getInstance().sendCommand(did, 1102, json.toString().getBytes(),
                json.toString().length());
        return sendCommand;
    }
}
