package com.welteren.gcd10000.core.P2PInterface;

/**
 * Callbacks for device setting replies. Every method here except retSnapshot and
 * vRetGetDeviceStatus receives the reply as a String.
 */
public interface ISettingListener {
    /**
     * 获取码流
     * @param did
     * @param result
     */
    public void getCodecCfg(String did, String result);

    /**
     * 设置码流
     * @param did
     * @param result
     */
    public void setCodecCfg(String did, String result);

    /**
     * 获取网络配置
     * @param did
     * @param result
     */
    public void getNetcfg(String did, String result);

    /**
     * 获取网培详细信息
     * @param did
     * @param result
     */
    public void getNetcardInfo(String did, String result);

    /**
     * 设置网络配置
     * @param did
     * @param result
     */
    public void setNetcfg(String did, String result);

    /**
     * 获取邮箱配置
     * @param did
     * @param result
     */
    public void getEmailSetting(String did, String result);
    /**
     * 设置邮箱配置
     * @param did
     * @param result
     */
    public void setEmailSetting(String did, String result);

    /**
     * 获取灯光
     * @param did
     * @param result
     */
    public void getLight(String did, String result);

    /**
     * 设置灯光
     * @param did
     * @param result
     */
    public void setLight(String did, String result);

    /**
     * 获取视频翻转
     * @param did
     * @param result
     */
    public void getMirrorMode(String did, String result);

    /**
     * 设置视频翻转
     * @param did
     * @param result
     */
    public void setMirrorMode(String did, String result);

    /**
     * 获取当前wifi信息
     * @param did
     * @param result
     */
    public void getWifiInfo(String did, String result);

    /**
     * 设置wifi信息
     * @param did
     * @param result
     */
    public void setWifiInfo(String did, String result);

    /**
     * 获取Wifi列表
     * @param did
     * @param result
     */
    public void getAPList(String did, String result);

    /**
     * 设置通道信息
     * @param did
     * @param result
     */
    public void setChannelList(String did, String result);

    /**
     * 获取通道列表
     * @param did
     * @param result
     */
    public void getChannelList(String did, String result);

    /**
     * 获取通道状态
     * @param did
     * @param result
     */
    public void getChanelStatusList(String did, String result);

    /**
     * 发送短信命令
     * @param did
     * @param result
     */
    public void message(String did, String result);

    /**
     * 获取报警时间段
     * @param did
     * @param result
     */
    public void getMotion(String did, String result);

    /**
     * 设置报警时间段
     * @param did
     * @param result
     */
    public void setMotion(String did, String result);

    /**
     * 获取用户信息属性
     * @param did
     * @param result
     */
    public void getOSD(String did, String result);

    /**
     * 设置用户信息属性
     * @param did
     * @param result
     */
    public void setOSD(String did, String result);

    /**
     * 获取模版信息
     * @param did
     * @param result
     */
    public void getDetectedDeviceList(String did, String result);

    /**
     * 获取点转通话信息
     * @param did
     * @param result
     */
    public void getVencPrompt(String did, String result);

    /**
     * 设置点转通话信息
     * @param did
     * @param result
     */
    public void setVencPrompt(String did, String result);

    /**
     * 切换AP模式
     * @param did
     * @param result
     */
    public void enterAPMode(String did, String result);

    /**
     * 获取夏令时配置
     * @param did
     * @param result
     */
    public void getDST(String did, String result);

    /**
     * 夏令时配置
     * @param did
     * @param result
     */
    public void setDST(String did, String result);

    /**
     * 获取设备版本号
     * @param did
     * @param result
     */
    public void getDeviceVersion(String did, String result);

    /**
     * 获取升级状态
     * @param did
     * @param result
     */
    public void getUpgradeStatus(String did, String result);

    /**
     * 远程重启
     * @param did
     * @param result
     */
    public void remoteReboot(String did, String result);

    /**
     * 恢复出厂设置
     * @param did
     * @param result
     */
    public void resumeFactory(String did, String result);

    /**
     * Without default methods, every implementer must define each callback in this interface,
     * including ones it does not use.
     */
    public void retAudioStart(String did, String result);

    public void retAudioStop(String did, String result);

    /**
     * This retAuth differs in parameters from ISettingListenerByProtocol.retAuth. A class
     * implementing both interfaces gets two overloads and must define both.
     */
    public void retAuth(String did, String result);

    public void retCloseStream(String did, String result);

    /**
     * retDeviceCap(String, String) has the same signature in ISettingListenerByProtocol, so a
     * class implementing both interfaces supplies one method for the two.
     */
    public void retDeviceCap(String did, String result);

    /**
     * Overloaded against ISettingListenerByProtocol.retDeviceInfo, which takes a DeviceInfoVO
     * instead of a String.
     */
    public void retDeviceInfo(String did, String result);

    public void retFormatSDcard(String did, String result);

    public void retGetDeviceQuality(String did, String result);

    public void retGetDeviceTime(String did, String result);

    /**
     * Overrides must use this spelling exactly as declared, or they will not implement the method.
     */
    public void retGetFirewareDescList(String did, String result);

    public void retGetIRcutSetting(String did, String result);

    /**
     * The Month and Day variants differ in capitalization, and both names reappear with other
     * parameters in ISettingListenerByProtocol.
     */
    public void retGetRecordInfoByMonth(String did, String result);

    public void retGetRecordSchedule(String did, String result);

    public void retGetRecordinfoByDay(String did, String result);

    public void retGetSDcardFormattingProcess(String did, String result);

    public void retGetSDcardInfo(String did, String result);

    public void retModifyPwd(String did, String result);

    public void retOpenStream(String did, String result);

    public void retPTZCap(String did, String result);

    public void retPTZCruise(String did, String result);

    public void retPTZNormal(String did, String result);

    public void retPTZPreset(String did, String result);

    public void retPTZTrack(String did, String result);

    public void retPlaybackClose(String did, String result);

    public void retPlaybackManageChannel(String did, String result);

    public void retPlaybackPause(String did, String result);

    public void retPlaybackSeek(String did, String result);

    public void retPlaybackSpeed(String did, String result);

    public void retPlaybackStart(String did, String result);

    public void retSetDeviceQuality(String did, String result);

    public void retSetDeviceTime(String did, String result);

    public void retSetIRcutSetting(String did, String result);

    public void retSetRecordSchedule(String did, String result);

    /**
     * 抓拍图片数据
     * @param did
     * @param data
     */
    public void retSnapshot(String did, byte[] data);

    public void retTooManyClient(String did, String result);

    public void setDeviceUpdate(String did, String result);

    public void speak(String did, String result);

    public void startTalk(String did, String result);

    public void startUpgrade(String did, String result);

    public void stopTalk(String did, String result);

    public void stopUpgrade(String did, String result);

    /**
     * Status is an int here. The identical signature in ISettingListenerByProtocol means one
     * method in a class serves both interfaces.
     */
    public void vRetGetDeviceStatus(String did, int status);

}
