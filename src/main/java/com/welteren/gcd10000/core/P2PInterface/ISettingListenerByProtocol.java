package com.welteren.gcd10000.core.P2PInterface;

import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.NetcfcVO;
import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.ArrayList;

/**
 * LAN callbacks that pass parsed objects (DeviceInfoVO, NetcfcVO, RecordListVO lists) or ints
 * alongside the raw text. Most names repeat ISettingListener methods with different parameters, so
 * a class implementing both must define every overload. retDeviceCap and vRetGetDeviceStatus are
 * the exceptions: their signatures match exactly, so one method serves both interfaces.
 */
public interface ISettingListenerByProtocol {
    /**-----------------------------------局域网接口----------------------------------------**/
    /**
     * 局域网获取到视频媒体信息
     * @param did
     * @param deviceInfoVO
     */
    void retDeviceInfo(String did, DeviceInfoVO deviceInfoVO);
    /**
     * SUCCESS：登陆成功
     ACC_PWD_ERROR 帐号密码错误
     TOO_MANY_CLIENT 客户端连接过多
     USER_AUTHORITY_ERROR 用户权限错误
     * @param did
     * @param result
     */
    void retAuth(String did, int result,String data);

    /**
     * 获取码流信息
     * @param did
     * @param resultVO
     */
    void retDeviceCap(String did, String resultVO);

    /**
     * 开始视频
     * @param did
     * @param
     */
    void retOpenStream(String did, String result,String data);

    /**
     * 关闭视频
     * @param did
     * @param
     */
    void retCloseStream(String did, String result,String data);

    /**
     * 开始音频
     * @param did
     * @param
     */
    void retAudioStart(String did, String result,String data);

    /**
     * 关闭音频
     * @param did
     * @param
     */
    void retAudioStop(String did, String result,String data);

    /**
     * 回放开始
     * @param did
     */
    void retPlaybackStart(String did, String data);

    /**
     * 回放关闭
     * @param did
     */
    void retPlaybackClose(String did,String data);

    /**
     * 获取IPC一天之内有录像的文件列表
     * @param did
     * @param array
     * @param json
     */
    void retGetRecordinfoByDay(String did, ArrayList<RecordListVO> array, String json);

    /**
     * 获取IPC一个月内某天有录像的文件列表
     * @param did
     * @param length
     * @param message
     */
    void retGetRecordInfoByMonth(String did, int length, String message);

    /**
     * 设置并获取流质量
     * @param did
     * @param message
     * @param
     */
    void retSetDeviceQuality(String did, String message,String result);

    /**
     * 获取流质量
     * @param did
     * @param quality
     */
    void retGetDeviceQuality(String did, String json, int quality);

    /**
     * 获取局域网穿透监听
     * @param did
     * @param status
     */
    void vRetGetDeviceStatus(String did, int status);

    /**
     * 回放seek
     * @param did
     */
    void retPlaybackSeek(String did,String data);

    /**
     * 获取网卡信息
     * @param did
     * @param info
     */
    void getNetcfg(String did, NetcfcVO info,String data);

    /**
     * 获取网关信息
     * @param did
     * @param data
     */
    void getNetcardInfo(String did, int length,String data);
}
