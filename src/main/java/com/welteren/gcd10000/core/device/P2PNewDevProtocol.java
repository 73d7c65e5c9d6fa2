package com.welteren.gcd10000.core.device;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.NetcfcVO;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.protocol.Protocol_APIs;
import com.p2p.protocol.bean.UserLoginPara;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDevProtocol {

    private static final String TAG = P2PNewDevProtocol.class.getSimpleName();
    private static P2PNewDevProtocol instance = null;

    /**
     * Logged-in devices by did. An entry exists only after a successful transmitUserLoginInfo and
     * is removed by a successful logout, so every command treats a missing entry as not logged in.
     */
    public ConcurrentHashMap<String, ProtocolVO> m_didMap = new ConcurrentHashMap<String, ProtocolVO>();

    /**
     * Keys are the stream or history handles filled in by RealStreamConnect and
     * HistoryStreamMultiTypeCreate. readStream drops data whose handle has no entry, so removing
     * an entry stops routing before the native stream is torn down.
     */
    public ConcurrentHashMap<Integer, String> m_hUserMap = new ConcurrentHashMap<Integer, String>(16);//hUSer--->did_channel

    /**
     * One decoder thread per did_channel key. readStream creates it lazily on the first frame, and
     * deleteLocation closes and removes it.
     */
    public ConcurrentHashMap<String, FIFODecode> m_fifoMap = new ConcurrentHashMap<String, FIFODecode>(16);

    /**
     * Maps a did_channel key to a decoder slot in 0..15, assigned by addLocation. The slot indexes
     * m_lastTimeMillis, m_dataSizes and the ConstantsCore decoder tables, and its text form is the
     * channel string passed to FfmpegIF.
     */
    public ConcurrentHashMap<String, Integer> m_locationList = new ConcurrentHashMap<String, Integer>(16);

    /**
     * Holds a single entry under "location": the slot from which addLocation starts its next
     * search. init seeds it and addLocation unboxes it, so init must run before any stream or
     * playback is opened.
     */
    public ConcurrentHashMap<String, Integer> m_locations = new ConcurrentHashMap<String, Integer>(16);

    // 播放模式(实时视频或历史视频)
    private boolean m_isPlaybackFlag = false;
    // 是否拖动了滚动条（与pause按键一起使用）
    private boolean m_isPlaybackSeek = false;
    // 拖动进度条暂停
    public boolean m_isPlaybackPauseByUser = false;

    //采集码率
    long[] m_lastTimeMillis = new long[16];
    /**
     * These two arrays form a one-second bitrate window per decoder slot: the window's start time
     * and the bytes counted in it. A 0 in m_lastTimeMillis means no window is open, and both
     * arrays hold one entry for each of the 16 slots.
     */
    int[] m_dataSizes = new int[16];

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static P2PNewDevProtocol getInstance() {
        if (instance == null) {
            instance = new P2PNewDevProtocol();
        }
        return instance;
    }

    /**
     * Resets the per-slot bitrate windows and the slot cursor, then registers the native
     * callbacks. The audio thread is started only if none exists yet, so repeated calls do not
     * start a second player.
     */
    public void init() {
        for (int i = 0; i < 16; i++) {
            m_lastTimeMillis[i] = 0L;
            m_dataSizes[i] = 0;
        }
        m_locations.put("location", 0);
        Protocol_APIs.getInstance().initCallBack();
        if (m_threadPlayAudio == null) {
            m_playAudio = true;
            m_threadPlayAudio = new ThreadPlayAudio();
            m_threadPlayAudio.setName("ThreadPlayAudioByProtocol");
            m_threadPlayAudio.start();
        }
    }

    /**
     * The did is read as the text after the six-character "p6s---" prefix up to the last colon
     * (the server) and the rest (the port). For example, "p6s---host:8000" gives "host" and 8000.
     * A did with no colon or a non-numeric port throws here, and the native result is returned
     * unchanged.
     */
    public int checkStatus(String did) {
        int lastIndx = did.lastIndexOf(":");
        String serverIp = did.substring("p6s---".length(), lastIndx);
        String port = did.substring(lastIndx + 1);
        return Protocol_APIs.videoNetClientDeviceIsOnline(serverIp.getBytes(), Integer.parseInt(port), 1000);
    }

    /**
     * A did already in m_didMap is reported as authenticated at once, without contacting the
     * device. Otherwise login runs on the thread pool and retAuth carries the native result code.
     * The method returns -1 on every path, so callers must wait for retAuth.
     */
    public int verification(final String did, final String userName, final String password) {
        if (!m_didMap.containsKey(did)) {
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int lastIndx = did.lastIndexOf(":");
                    String serverIp = did.substring("p6s---".length(), lastIndx);
                    String port = did.substring(lastIndx + 1);

                    UserLoginPara userLoginPara = new UserLoginPara();
                    userLoginPara.setsServerIP(serverIp);
                    userLoginPara.setDwCommandPort(Integer.parseInt(port));
                    userLoginPara.setsUName(userName);
                    userLoginPara.setsUPass(password);

                    // Single-element out parameter that receives the login handle.
                    int[] hUser = new int[1];
                    int ret = Protocol_APIs.transmitUserLoginInfo(userLoginPara, hUser);
                    // Only a zero result creates the ProtocolVO, so a failed login leaves no entry
                    // and a later call tries again.
                    if (ret == 0) {
                        ProtocolVO protocolVO = new ProtocolVO();
                        protocolVO.did = did;
                        protocolVO.ip = serverIp;
                        protocolVO.port = Integer.parseInt(port);
                        protocolVO.hUser = hUser[0];
                        m_didMap.put(did, protocolVO);
                        DevicesManage.getInstance().mSettingListenerByProtocol.retAuth(did, ret, "ok");
                    } else {
                        DevicesManage.getInstance().mSettingListenerByProtocol.retAuth(did, ret, "failed");
                    }
                    Log.e(TAG, "verification: ret=" + ret + " " + did + "  " + userName + " hUser" + hUser[0]);
                }
            });
        } else {
            DevicesManage.getInstance().mSettingListenerByProtocol.retAuth(did, 0, "ok");
        }
        return -1;
    }

    /**
     * Device info is fetched once per login and cached on the ProtocolVO; later calls answer from
     * the cache on the calling thread. If the native call returns null, nothing is cached and no
     * callback fires for that attempt.
     */
    public void getDeviceInfo(final String did) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "getDeviceInfo: 设备还没有登录" + did);
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            if (protocolVO.deviceInfoVO == null) {
                DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceInfoVO deviceInfoVO = Protocol_APIs.videoNetClientGetDeviceInfo(protocolVO.hUser);
                        if (deviceInfoVO != null) {
                            protocolVO.deviceInfoVO = deviceInfoVO;
                            DevicesManage.getInstance().mSettingListenerByProtocol.retDeviceInfo(protocolVO.did, deviceInfoVO);
                        }
                    }
                });
            } else {
                DevicesManage.getInstance().mSettingListenerByProtocol.retDeviceInfo(protocolVO.did, protocolVO.deviceInfoVO);
            }
        }
    }

    /**
     * Reports "no" for every did, without a device call or a login check.
     */
    public void getDeviceCap(String did) {
        DevicesManage.getInstance().mSettingListenerByProtocol.retDeviceCap(did, "no");
    }

    /**
     * Logout runs asynchronously. The ProtocolVO stays in m_didMap until the native logout returns
     * 0, so after a failed logout the device is still treated as logged in.
     */
    synchronized public void disconnectDev(final String did) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "disconnectDev: 设备还没有登录" + did);
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int ret = Protocol_APIs.videoNetClientUserLogout(protocolVO.hUser);
                    if (ret == 0) {
                        m_didMap.remove(did);
                    }
                }
            });
        }
    }

    /**
     * Opens a live stream for one channel, which must parse as an integer. The decoder slot is
     * reserved before connecting, so readStream can create the FIFODecode as soon as the first
     * frame arrives.
     */
    public void openVideoStream(final String did, final String channel, final String streamType/*不用*/) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "disconnectDev: 设备还没有登录" + did);
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            addLocation(protocolVO.did, channel);
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int[] m_hStream = new int[1];
                    // Requests media type 4; the array receives the new stream handle.
                    int ret = Protocol_APIs.videoNetClientRealStreamConnect(protocolVO.hUser, Integer.parseInt(channel), 1, 4, m_hStream);
                    String key = did + "_" + channel;
                    // The handle and media type are recorded before ret is checked, so hStreams
                    // holds an entry for the key even when the connect fails.
                    protocolVO.hStreams.put(key, m_hStream[0]);
                    protocolVO.eMediaType = 4;
                    if (ret == 0) {
                        // Registers the media callback and then issues control 1 on the stream.
                        // m_hUserMap is filled only after both succeed, so until then readStream
                        // ignores data from this handle.
                        int cbRet = Protocol_APIs.videoNetClientStreamMediaCB(m_hStream[0]);
                        if (cbRet == 0) {
                            Protocol_APIs.videoNetClientStreamMediaControl(m_hStream[0], 1);
                            m_hUserMap.put(m_hStream[0], key);
                            DevicesManage.getInstance().mSettingListenerByProtocol.retOpenStream(did, channel, "ok");
                        } else {
                            DevicesManage.getInstance().mSettingListenerByProtocol.retOpenStream(did, channel, "failed");
                        }
                    } else {
                        DevicesManage.getInstance().mSettingListenerByProtocol.retOpenStream(did, channel, "failed");
                    }
                }
            });
        }
    }

    /**
     * Removes the routing entry and the slot on the calling thread. As a result, readStream stops
     * queuing and the decoder thread is told to stop before the native disconnect runs. The
     * hStreams entry is removed only if the disconnect returns 0.
     */
    public void closeVideoStream(final String did, final String channel) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "closeVideoStream: 设备还没有登录" + did);
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            final String key = did + "_" + channel;
            if (!protocolVO.hStreams.containsKey(key)) {
                Log.e(TAG, "closeVideoStream: 设备还没有连接成功" + did + " channel=" + channel);
            } else {
                final int cur_hStream = protocolVO.hStreams.get(key);
                m_hUserMap.remove(cur_hStream);
                deleteLocation(protocolVO.did, channel);
                DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        int ret = Protocol_APIs.videoNetClientRealStreamDisconnect(cur_hStream);
                        if (ret == 0) {
                            protocolVO.hStreams.remove(key);
                            DevicesManage.getInstance().mSettingListenerByProtocol.retCloseStream(did, channel, "ok");
                        } else {
                            DevicesManage.getInstance().mSettingListenerByProtocol.retCloseStream(did, channel, "failed");
                        }
                    }
                });
            }
        }
    }

    /**
     * The handle selects the did_channel key through m_hUserMap; data for handles that have no
     * route is dropped.
     */
    public void readStream(byte[] mDestBuff, int dataSize, int frametype, int frameno, int channel, int tv_sec, int tv_msec, int hStream, int code_id) {
        String key = m_hUserMap.get(hStream);
        if (key == null) {
            Log.e(TAG, "readStream m_hUserMap.get(hStream) = null");
            return;
        }
        RealMediaHeader m_realHeader = null;
        // The payload length recorded in the header is 28 less than dataSize; for example, a
        // dataSize of 1028 records 1000 bytes.
        int nAVDataSize = dataSize - 28;
        // code_id 0 is tagged with codec 78 and code_id 4 with codec 80; doVideoData uses these to
        // choose the FfmpegIF or the HWH265 branch. Any other code_id is dropped.
        if (code_id == 0) {
            m_realHeader = new RealMediaHeader(frametype, frameno, channel, 78, tv_sec, tv_msec, nAVDataSize);
        } else if (code_id == 4) {
            m_realHeader = new RealMediaHeader(frametype, frameno, channel, 80, tv_sec, tv_msec, nAVDataSize);
        } else {
            Log.e(TAG, "无法解码的类型： " + code_id);
            return;
        }
        FIFODecode decode = m_fifoMap.get(key);

        // A decoder is built only for keys that already hold a slot from addLocation. Playback
        // queues up to 300 frames and live view 60.
        if (decode == null) {
            // Frames for a key that has no slot are dropped, for example when all 16 slots were in
            // use at open time.
            if (m_locationList.containsKey(key)) {
                // The did is the key up to its last underscore, so underscores inside the did
                // itself are kept.
                String did = key.substring(0, key.lastIndexOf("_"));
                Log.e("test_location", "readStream " + key + "  did= " + did);
                if (m_isPlaybackFlag) {
                    decode = new FIFODecode(key, did, channel, 300);
                } else {
                    decode = new FIFODecode(key, did, channel, 60);
                }

                // The thread starts before the first frame is queued; its run loop sleeps while
                // the queue is empty.
                m_fifoMap.put(key.toString(), decode);
                decode.start();
                decode.m_fifoVideo.addLast(new VideoNodeByProtocol(m_realHeader, mDestBuff, nAVDataSize));
            }
        } else {
            decode.m_fifoVideo.addLast(new VideoNodeByProtocol(m_realHeader, mDestBuff, nAVDataSize));
        }
    }


    /**
     * Lets only one timed PTZ move run at a time. It is set when a move is dispatched and cleared
     * by the worker after the stop command.
     */
    private boolean isPtzControl = false;

    /**
     * Runs a timed PTZ move: a start command, a sleep of lasttime milliseconds, then a stop
     * command with the same code. Returns -2 while a previous move is running, -1 if the device is
     * not logged in and 0 once the move is dispatched. channel, speed and lasttime are parsed as
     * numbers on the worker thread.
     */
    synchronized public int ptzNormal(final String did, final String channel, final String cmd, final String speed, final String lasttime) {
        if (isPtzControl) {
            return -2;
        }
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "ptzNormal: 设备还没有登录" + did);
            return -1;
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            isPtzControl = true;
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int eCommandCode = 0;
                    isPtzControl = true;
                    // Each command string maps to a fixed code; any other string falls back to the
                    // code used for "up".
                    if (cmd.equals("up")) {
                        eCommandCode = 21;
                    } else if (cmd.equals("down")) {
                        eCommandCode = 22;
                    } else if (cmd.equals("left")) {
                        eCommandCode = 23;
                    } else if (cmd.equals("right")) {
                        eCommandCode = 24;
                    } else if (cmd.equals("zoomin")) {
                        eCommandCode = 11;
                    } else if (cmd.equals("zoomout")) {
                        eCommandCode = 12;
                    } else if (cmd.equals("focus_near")) {
                        eCommandCode = 13;
                    } else if (cmd.equals("focus_far")) {
                        eCommandCode = 14;
                    } else {
                        eCommandCode = 21;
                    }

                    //启动
                    Protocol_APIs.videoNetClientPTZControl(protocolVO.hUser, Integer.parseInt(channel), eCommandCode, 1, Integer.parseInt(speed));
                    //等待执行时间
                    try {
                        // If the thread is interrupted, the wait ends early and the stop command
                        // is still sent.
                        Thread.sleep(Long.parseLong(lasttime));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //注意还有个停止命令，注意停止命令
                    Protocol_APIs.videoNetClientPTZControl(protocolVO.hUser, Integer.parseInt(channel), eCommandCode, 0, Integer.parseInt(speed));
                    // Cleared only after the stop command, so a new move cannot start before the
                    // previous one has been stopped.
                    isPtzControl = false;
                }
            });
        }
        return 0;
    }

    /**
     * Answers on the calling thread from the device's cached eMediaType: 4 after openVideoStream,
     * and 1 or 4 after setDeviceImageQuality. The channel is passed through but does not select a
     * stream.
     */
    public int getDeviceImageQuality(String did, String ichannel) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "getDeviceImageQuality: 设备还没有登录" + did);
            return -1;
        } else {
            ProtocolVO protocolVO = m_didMap.get(did);
            DevicesManage.getInstance().mSettingListenerByProtocol.retGetDeviceQuality(did, ichannel, protocolVO.eMediaType);
        }
        return 0;
    }

    /**
     * Changes quality by disconnecting the channel's live stream and reconnecting it: quality 6
     * reconnects with media type 1 and any other value with type 4. Returns -2 when no stream is
     * recorded for the channel.
     */
    public int setDeviceImageQuality(final String did, final String channel, final int quality) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "setDeviceImageQuality: 设备还没有登录" + did);
            return -1;
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            final String key = did + "_" + channel;
            if (!protocolVO.hStreams.containsKey(key)) {
                Log.e(TAG, "setDeviceImageQuality: 设备没有开流" + did);
                return -2;
            } else {
                DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        int m_hStream = protocolVO.hStreams.get(key);
                        int ret = Protocol_APIs.videoNetClientRealStreamDisconnect(m_hStream);
                        if (ret == 0) {
                            protocolVO.hStreams.remove(key);
                            int mediaType;
                            if (quality == 6) {
                                mediaType = 1;
                            } else {
                                mediaType = 4;
                            }
                            int[] m_hStreams = new int[1];
                            // The reconnect result is not checked. The new handle is recorded and
                            // routed under the same key, so the existing decoder thread and slot
                            // keep receiving frames.
                            Protocol_APIs.videoNetClientRealStreamConnect(protocolVO.hUser, Integer.parseInt(channel), 1, mediaType, m_hStreams);
                            protocolVO.hStreams.put(key, m_hStreams[0]);
                            protocolVO.eMediaType = mediaType;
                            Protocol_APIs.videoNetClientStreamMediaCB(m_hStreams[0]);
                            Protocol_APIs.videoNetClientStreamMediaControl(m_hStreams[0], 1);
                            m_hUserMap.put(m_hStreams[0], key);
                            DevicesManage.getInstance().mSettingListenerByProtocol.retSetDeviceQuality(did, channel, "ok");
                        } else {
                            DevicesManage.getInstance().mSettingListenerByProtocol.retSetDeviceQuality(did, channel, "failed");
                        }
                    }
                });
            }
        }
        return 0;
    }

    /**
     * Selects the channel's live stream as the audio source and unmutes live audio. If no stream
     * is recorded, audiohStream becomes -1. For an unknown did the mute flag is still cleared, but
     * the source stays as it was.
     */
    public void openAudioStream(String did, String channel) {
        m_isPlayAudioControl = false;
        if (m_didMap.containsKey(did)) {
            String key = did + "_" + channel;
            ProtocolVO protocolVO = m_didMap.get(did);
            Integer liveHStream = protocolVO.hStreams.get(key);
            audiohStream = liveHStream != null ? liveHStream : -1;
        }
    }

    /**
     * Mutes live audio, deselects the source and drops queued audio, whatever did or channel is
     * passed.
     */
    public void closeAudioStream(String did, String channel) {
        m_isPlayAudioControl = true;
        audiohStream = -1;
        m_fifoAudio.removeAll();
    }

    /**
     * Case by case: in live mode data is dropped while m_isPlayAudioControl is true, and in
     * playback mode while m_isPlayControl is true. Otherwise only data from the selected handle is
     * queued for ThreadPlayAudio.
     */
    public void readAudioStream(byte[] mDestBuff, int dataSize, int hStream) {
        if ((!m_isPlaybackFlag || m_isPlayControl) && (m_isPlaybackFlag || m_isPlayAudioControl)) {
            return;
        }
        if (hStream == audiohStream) {
            m_fifoAudio.addLast(mDestBuff, dataSize);
        }
    }

    /**
     * Concatenates year and month without a separator, so callers pass zero-padded parts in the
     * form YYYY and MM. channel and recordType are not used. On success the listener receives the
     * value the native call wrote to recordInfo; on failure it receives -1.
     */
    public synchronized int getRecordinfoByMonth(final String did, final String channel, final String recordType, final String year, final String month) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "getRecordinfoByMonth: 设备还没有登录" + did);
            return -1;
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    String searchMonth = year + month;
                    int[] recordInfo = new int[1];
                    int ret = Protocol_APIs.videoNetClientDataExistCheck(protocolVO.hUser, searchMonth.getBytes(), recordInfo);
                    if (ret == 0) {
                        DevicesManage.getInstance().mSettingListenerByProtocol.retGetRecordInfoByMonth(did, recordInfo[0], "ok");
                    } else {
                        DevicesManage.getInstance().mSettingListenerByProtocol.retGetRecordInfoByMonth(did, -1, "failed");
                    }
                }
            });
        }
        return 0;
    }

    /**
     * Queries one day's recordings by opening a history query, reading one result list and closing
     * the query.
     */
    synchronized public int getRecordInfoByDay(final String did, final String channel, final String recordType, final String year, final String month, final String day) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "getRecordInfoByDay: 设备还没有登录" + did);
            return -1;
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The channel number sent is the index of the first '1' character: "1" gives
                    // 0, "0100" gives 1, and a string with no '1' gives -1.
                    int ichannel = channel.indexOf("1");

                    StringBuilder startTime = new StringBuilder();
                    // Start and end cover the whole day: yyyyMMdd followed by 000000 and by
                    // 235959.
                    startTime.append(year).append(month).append(day).append("000000");

                    StringBuilder endTime = new StringBuilder();
                    endTime.append(year).append(month).append(day).append("235959");
                    int[] hStreamQuerys = new int[1];

                    int ret = Protocol_APIs.videoNetClientHistoryStreamQueryConnect(protocolVO.hUser, ichannel,
                            1, 1, startTime.toString().getBytes(),
                            endTime.toString().getBytes(), hStreamQuerys);
                    if (ret == 0) {
                        ArrayList<RecordListVO> recordListVOs = Protocol_APIs.videoNetClientHistoryStreamMultiTypeQueryNext(hStreamQuerys[0]);
                        if (recordListVOs != null) {
                            DevicesManage.getInstance().mSettingListenerByProtocol.retGetRecordinfoByDay(did, recordListVOs, "ok");
                        } else {
                            DevicesManage.getInstance().mSettingListenerByProtocol.retGetRecordinfoByDay(did, null, "failed");
                        }
                        // The query handle is disconnected whether or not a list came back.
                        Protocol_APIs.videoNetClientHistoryStreamQueryDisconnect(hStreamQuerys[0]);
                    } else {
                        DevicesManage.getInstance().mSettingListenerByProtocol.retGetRecordinfoByDay(did, null, "failed");
                    }

                }
            });
        }
        return 0;
    }

    /**
     * Starts playback of a time range on ichannel. The string channel and recordType are not used;
     * the key and slot are built from ichannel so they match the routing set up below.
     */
    public int playbackStart(final String did, final String channel, final String recordType, final String startTime, final String endTime, final int ichannel) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "playbackStart: 设备还没有登录" + did);
            return -1;
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            final String key = did + "_" + ichannel;
            addLocation(protocolVO.did, String.valueOf(ichannel));
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Times are read at fixed positions: year 0-3, month 4-5, day 6-7, hour 9-10,
                    // minute 12-13, and second from 15 to the end. Characters 8, 11 and 14 are
                    // skipped as separators, so a shorter string throws on the worker thread.
                    int startYear = Integer.parseInt(startTime.substring(0, 4));
                    int startMonth = Integer.parseInt(startTime.substring(4, 6));
                    int startDay = Integer.parseInt(startTime.substring(6, 8));
                    int startHour = Integer.parseInt(startTime.substring(9, 11));
                    int startMinute = Integer.parseInt(startTime.substring(12, 14));
                    int startSecond = Integer.parseInt(startTime.substring(15));

                    int endYear = Integer.parseInt(endTime.substring(0, 4));
                    int endMonth = Integer.parseInt(endTime.substring(4, 6));
                    int endDay = Integer.parseInt(endTime.substring(6, 8));
                    int endHour = Integer.parseInt(endTime.substring(9, 11));
                    int endMinute = Integer.parseInt(endTime.substring(12, 14));
                    int endSecond = Integer.parseInt(endTime.substring(15));

                    int[] hHistory = new int[1];
                    int ret = Protocol_APIs.videoNetClientHistoryStreamMultiTypeCreate(hHistory, /*hUser*/protocolVO.hUser,
                            ichannel, startYear, startMonth, startDay, startHour, startMinute, startSecond, endYear, endMonth, endDay,
                            endHour, endMinute, endSecond);

                    if (ret == 0) {
                        // hHistory is stored as soon as the stream exists, even if the callback
                        // registration below fails, so playbackClose can still destroy it.
                        protocolVO.hHistory = hHistory[0];
                        int cbRet = Protocol_APIs.videoNetClientHistoryStreamCB(hHistory[0]);
                        if (cbRet == 0) {
                            // Entering playback makes new decoders queue up to 300 frames and
                            // switches FIFODecode's pacing and flow control. Audio stays muted
                            // until setPlayControl(false) selects this history stream.
                            m_isPlaybackFlag = true;
                            m_isPlayControl = true;
                            Protocol_APIs.videoNetClientStreamMediaControl(hHistory[0], 1);
                            m_hUserMap.put(hHistory[0], key);
                            DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackStart(did, "ok");
                        } else {
                            DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackStart(did, "failed");
                        }
                    } else {
                        DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackStart(did, "failed");
                    }
                }
            });
        }
        return 0;
    }

    /**
     * The route and slot are removed before the native destroy, so no more frames are queued.
     * Playback flags and hHistory are reset only when the destroy returns 0. iChannel must match
     * the value given to playbackStart, or a different slot is freed.
     */
    public int playbackClose(final String did, final int iChannel) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "playbackClose: 设备还没有登录" + did);
            return -1;
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            if (protocolVO.hHistory == -1) {
                Log.e(TAG, "playbackStart: 设备还没有开启历史流" + did);
                return -2;
            }

            m_hUserMap.remove(protocolVO.hHistory);
            deleteLocation(protocolVO.did, String.valueOf(iChannel));
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int ret = Protocol_APIs.videoNetClientHistoryStreamDestroy(protocolVO.hHistory);
                    if (ret == 0) {
                        protocolVO.hHistory = -1;
                        m_isPlaybackFlag = false;
                        m_isPlaybackSeek = false;
                        m_isPlayControl = true;
                        DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackClose(did, "ok");
                    } else {
                        DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackClose(did, "failed");
                    }
                }
            });
        }
        return 0;
    }

    /**
     * Only the exact string "false" resumes (control 1); any other value pauses (control 2).
     * FIFODecode also calls DevicesManage.playbackPause with "true" and "false" to limit its
     * queue.
     */
    public synchronized int playbackPause(final String did, final String pause) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "playbackPause: 设备还没有登录" + did);
            return -1;
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            if (protocolVO.hHistory == -1) {
                Log.e(TAG, "playbackPause: 设备还没有开启历史流" + did);
                return -2;
            }
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int eTaskControl;
                    if (pause.equals("false")) {//可以回放
                        eTaskControl = 1;
                    } else {
                        eTaskControl = 2;
                    }
                    Protocol_APIs.videoNetClientStreamMediaControl(protocolVO.hHistory, eTaskControl);
                }
            });
        }
        return 0;
    }

    /**
     * Seeks with the same fixed-position time layout as playbackStart, using position mode 2. On
     * success m_isPlaybackSeek tells the decoder thread to discard its queued frames, so frames
     * from before the jump are not shown.
     */
    public synchronized int playbackSeek(final String did, final String time) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "playbackSeek: 设备还没有登录" + did);
            return -1;
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            if (protocolVO.hHistory == -1) {
                Log.e(TAG, "playbackSeek: 设备还没有开启历史流" + did);
                return -2;
            }
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int year = Integer.parseInt(time.substring(0, 4));
                    int month = Integer.parseInt(time.substring(4, 6));
                    int day = Integer.parseInt(time.substring(6, 8));
                    int hour = Integer.parseInt(time.substring(9, 11));
                    int minute = Integer.parseInt(time.substring(12, 14));
                    int second = Integer.parseInt(time.substring(15));
                    int ret = Protocol_APIs.videoNetClientHistoryStreamPosition(protocolVO.hHistory, 2, year, month, day, hour, minute, second);
                    if (ret == 0) {
                        m_isPlaybackFlag = true;
                        m_isPlaybackSeek = true;
                        DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackSeek(did, "ok");
                    } else {
                        DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackSeek(did, "failed");
                    }
                }
            });
        }
        return 0;
    }

    /**
     * Passing true mutes playback audio, deselects the source and clears the queue. Passing false
     * selects the device's history handle as the audio source; if the device is not logged in, the
     * previous source is kept.
     */
    public void setPlayControl(String did, String channel, boolean isPlayControl) {
        m_isPlayControl = isPlayControl;
        if (isPlayControl) {
            audiohStream = -1;
            m_fifoAudio.removeAll();
        } else if (m_didMap.containsKey(did)) { //已经登陆成功
            ProtocolVO protocolVO = m_didMap.get(did);
            audiohStream = protocolVO.hHistory;
        }
    }

    /**
     * Fetches netcard info asynchronously. The listener receives bValid on success and 0 on
     * failure.
     */
    synchronized public int getNetcardInfo(final String did) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "getNetcardInfo: 设备还没有登录" + did);
            return -1;
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int[] bValid = new int[1];
                    int ret = Protocol_APIs.videoNetClientGetNetcardInfo(protocolVO.hUser, bValid);
                    if (ret == 0) {
                        DevicesManage.getInstance().mSettingListenerByProtocol.getNetcardInfo(did, bValid[0], "ok");
                    } else {
                        DevicesManage.getInstance().mSettingListenerByProtocol.getNetcardInfo(did, 0, "failed");
                    }
                }
            });
        }
        return 0;
    }

    /**
     * A null configuration from the native call is reported as a failure.
     */
    synchronized public int getNetcfg(final String did) {
        if (!m_didMap.containsKey(did)) {
            Log.e(TAG, "getNetcfg: 设备还没有登录" + did);
            return -1;
        } else {
            final ProtocolVO protocolVO = m_didMap.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    NetcfcVO netcfcVO = Protocol_APIs.videoNetClientGetNetcfg(protocolVO.hUser);
                    if (netcfcVO != null) {
                        DevicesManage.getInstance().mSettingListenerByProtocol.getNetcfg(did, netcfcVO, "ok");
                    } else {
                        DevicesManage.getInstance().mSettingListenerByProtocol.getNetcfg(did, null, "failed");
                    }
                }
            });
        }
        return 0;
    }

    /***************************音频线程******************************************/
    private FIFOByProtocol m_fifoAudio = new FIFOByProtocol();

    /**
     * Keeps ThreadPlayAudio looping. init sets it before starting the thread and stopPlay clears
     * it.
     */
    private boolean m_playAudio = false;

    //是否正在控制语音播放
    private boolean m_isPlayControl = false;
    // 根据标识，是否播放音频
    private boolean m_isPlayAudioControl = true;

    /**
     * Handle whose audio readAudioStream accepts; -1 when no source is selected.
     */
    private int audiohStream = -1;

    private ThreadPlayAudio m_threadPlayAudio = null;

    /**
     * Drains m_fifoAudio and strips 28 leading bytes from each chunk. It then decodes the
     * remainder in 320-byte blocks into 640-byte PCM blocks and writes them to the shared
     * AudioTrack.
     */
    class ThreadPlayAudio extends Thread {

        private int nSize;
        /**
         * pRaw holds eight decoded 640-byte blocks before it must be flushed to the AudioTrack.
         */
        public static final int MAX_AUDIOBUF = 5120;
        byte[] pRaw;
        byte[] bufTmp;

        private int size;
        List<byte[]> outList;
        /**
         * adpcm解码后大小
         */
        public static final int ADPCM_DECODE_BYTE_SIZE = 640;

        /**
         * adpcm编码后大小
         */
        public static final int ADPCM_ENCODE_BYTE_SIZE = 320;

        public ThreadPlayAudio() {
            pRaw = new byte[MAX_AUDIOBUF];
            bufTmp = new byte[ADPCM_DECODE_BYTE_SIZE];
        }

        /**
         * Reused between chunks and reallocated only when the payload size changes.
         */
        private byte[] reAudioData = new byte[1];
        private int[] pOutLen = new int[1];

        private int rlength = 0;

        /**
         * Counts consecutive empty polls. After 100 polls of 20 ms, about two seconds idle, the
         * thread polls only once a second until data arrives.
         */
        private int count = 0;

        @Override
        public void run() {
            // Discards audio queued before the thread started.
            m_fifoAudio.removeAll();
            while (m_playAudio) {
                try {
                    if (m_fifoAudio.isEmpty()) {
                        if (count >= 100) {
                            Thread.sleep(1000);
                            continue;
                        }
                        count++;
                        Thread.sleep(20);
                        continue;
                    }
                    count = 0;

                    byte[] audioData = m_fifoAudio.removeHead();
                    if (audioData == null) continue;
                    // The AudioTrack is opened on the first chunk after start or after
                    // deinitAudioDev, at 8000 Hz, mono, 16-bit.
                    if (!m_bInitAudio) {
                        initAudioDev(8000, 0, 1);
                    }

                    // The codec is fixed at 137, so every chunk takes the G711_U branch of
                    // doAudioPlayer.
                    int nCodecID = 137;
                    // A chunk shorter than 28 bytes gives a negative size; the array allocation
                    // then throws, and the catch below logs it and the loop continues.
                    int nAudioDataSize = (audioData.length - 28);
                    if (reAudioData.length != nAudioDataSize) {
                        reAudioData = new byte[nAudioDataSize];
                    }

                    System.arraycopy(audioData, 28, reAudioData, 0, nAudioDataSize);

                    // 解码及播放
                    doAudioPlayer(nCodecID, reAudioData, nAudioDataSize);

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            // 释放资源
            m_fifoAudio.removeAll();
            // The track is released only after the loop ends, which happens once stopPlay clears
            // m_playAudio.
            deinitAudioDev();

            Log.e(TAG, "---ThreadPlayAudio is exit.");
        }

        /**
         * Clears the run flag and waits for the thread to finish, so the AudioTrack has been
         * released when this returns. If called on the audio thread itself, join would wait on its
         * own thread.
         */
        public void stopPlay() {
            m_playAudio = false;
            if (this.isAlive()) {
                try {
                    this.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 播放音频
         *
         * @param nCodecID
         * @param bytAudioData
         * @param nAudioDataSize
         */
        private void doAudioPlayer(int nCodecID, byte[] bytAudioData, int nAudioDataSize) {
            // Input is split into whole 320-byte blocks, and a trailing partial block is ignored.
            // Each decoded 640-byte block is appended to pRaw, which is flushed when the next
            // block would not fit and once more at the end. For example, 3200 bytes give 10
            // blocks: after eight, pRaw holds 5120 bytes, the ninth forces a write, and the final
            // write carries 1280 bytes.
            byte[] bs = null;
            int length = 0;
            int m_audioSize = 0;
            switch (nCodecID) {
                case 137: // G711_U
                case 138: // G711_A
                    bs = handlerAudioData(bytAudioData, nAudioDataSize);
                    length = bs.length;
                    nSize = 0;
                    Arrays.fill(pOutLen, 0);
                    m_audioSize = length / ADPCM_ENCODE_BYTE_SIZE;
                    for (int i = 0; i < m_audioSize; i++) {
                        // Moves block i to the front of bs, over blocks already decoded, because
                        // the decoder reads from offset 0.
                        System.arraycopy(bs, i * ADPCM_ENCODE_BYTE_SIZE, bs, 0, ADPCM_ENCODE_BYTE_SIZE);

                        // 解码
                        if (nCodecID == 138) {
                            AdpcmCodec.G711A_AudioDecode(bufTmp, pOutLen, bs, ADPCM_ENCODE_BYTE_SIZE);
                        } else if (nCodecID == 137) {
                            AdpcmCodec.G711U_AudioDecode(bufTmp, pOutLen, bs, ADPCM_ENCODE_BYTE_SIZE);
                        }
                        // 播放
                        if (nSize + ADPCM_DECODE_BYTE_SIZE > pRaw.length) {
                            m_AudioTrack.write(pRaw, 0, nSize);
                            nSize = 0;
                        }
                        System.arraycopy(bufTmp, 0, pRaw, nSize, ADPCM_DECODE_BYTE_SIZE);
                        nSize += ADPCM_DECODE_BYTE_SIZE;
                    }

                    m_AudioTrack.write(pRaw, 0, nSize);
                    break;
                // Other codec ids are ignored and nothing is written.
                default:
                    break;
            }
        }

        /**
         * In playback mode, a chunk larger than one block holds several 320-byte blocks, each
         * followed by 28 further bytes. They are copied out at a stride of 348 and packed back to
         * back. For example, 696 bytes give blocks at offsets 0 and 348 and a 640-byte result.
         * Live data, and chunks of 320 bytes or less, are returned unchanged.
         */
        private byte[] handlerAudioData(byte[] in_datas, int nAudioDataSize) {
            byte[] bs = in_datas;
            if (m_isPlaybackFlag) {
                if (nAudioDataSize > ADPCM_ENCODE_BYTE_SIZE) {
                    Log.e("test_audio", "handlerAudioData");

                    if (outList == null) {
                        outList = new ArrayList<byte[]>(nAudioDataSize);
                    } else {
                        outList.clear();
                    }
                    rlength = 0;
                    int tmplen = 320;
                    while (rlength + tmplen <= nAudioDataSize && rlength + tmplen <= in_datas.length) {
                        byte[] outs = new byte[tmplen];
                        System.arraycopy(in_datas, rlength, outs, 0, tmplen);
                        outList.add(outs);
                        rlength += tmplen + 28;
                    }

                    size = outList.size();
                    bs = new byte[size * 320];
                    int i = 0;
                    for (byte[] bs1 : outList) {
                        System.arraycopy(bs1, 0, bs, i * 320, ADPCM_ENCODE_BYTE_SIZE);
                        i++;
                    }
                }
            }
            return bs;
        }
    }

    // 解码线程
    @SuppressLint("NewApi")
    class FIFODecode extends Thread {
        /**
         * Run flag of the decode loop. open in the constructor sets it and close from
         * deleteLocation clears it, after which the thread releases its decoder and queue.
         */
        boolean isRunning = false;
        /**
         * True until the first type-1 (I) frame on the codec-78 path; frames before it are
         * dropped.
         */
        boolean m_firstFrame = true;
        private int m_width = 0;
        private int m_height = 0;
        /**
         * Start-up state: isNotDecode holds until the first type-1 frame is decoded, and
         * isFirstLoad until at least three frames have queued after it.
         */
        private boolean isFirstLoad = true;
        private boolean isNotDecode = true;
        //解码后的大小
        private int[] arrDataSize = new int[4];

        private byte[] out_datas = new byte[0];
        //解码是否是失败了
        private boolean isDecodeFail = false;
        /**
         * Wall-clock time at which the previous frame finished, used to measure how long the next
         * frame took.
         */
        private long m_beginTick = 0;
        private long m_endTick = 0;
        // 最后耗费的时间
        private int m_nReSleepTime = 0;
        //剩余时间
        private int m_nRemainTime = 0;
        //休眠的时间（默认帧率）
        private int m_nSleepTime = 0;

        /**
         * Stream timestamp and frame number of the previous delivered frame. A time of 0 means
         * none yet, which forces the default 40 ms interval.
         */
        private long m_lLastFrameTime = 0;
        private int m_nLastFrameNo = 0;
        private int[] dataSize = new int[2];
        /**
         * Set per frame by doVideoData; it is nonzero only on the frame that closes a one-second
         * window.
         */
        private int codeRate = 0;
        /**
         * Passed to listeners as the frame rate and always 0.
         */
        private static final int fps = 0;
        private long CurrentFramenTime = 0;

        private int ret = -1;
        private Integer nsps_buf_offset = new Integer(0);
        private Integer sps_len = new Integer(0);
        private Integer codecType = new Integer(0);


        /**
         * Consecutive codec-78 decode failures; only a successful decode resets it.
         */
        private int decodeCount = 0;//解码失败的次数

        private FIFOVideoByProtocol m_fifoVideo;
        private String key;
        private String did;
        private int channel;
        private int m_location;
        private String m_stringLocation;

        private String m_default_one;
        private String m_default_two;


        /**
         * Built only for a key that already has a slot, since the slot is read from m_locationList
         * and unboxed here. The two default keys, did_10000 and did_10001, are the catch-all
         * registrations matched in updateAllDate. Decoding is enabled here, but the caller starts
         * the thread.
         */
        public FIFODecode(String key, String did, int channel, int maxFrame) {
            m_fifoVideo = new FIFOVideoByProtocol(maxFrame);
            this.key = new String(key);
            this.did = new String(did);
            this.channel = channel;
            m_location = m_locationList.get(key);
            m_stringLocation = String.valueOf(m_location);
            m_default_one = did + "_10000";
            m_default_two = did + "_10001";
            open();
        }

        @Override
        public void run() {
            // At start-up, frames other than type 1 are discarded until the first type-1 frame is
            // decoded; the loop then waits for three queued frames before decoding normally.
            m_beginTick = System.currentTimeMillis();

            boolean bPlayPause = false;
            String sTrue = "true";
            String sFalse = "false";
            while (isRunning) {
                try {
                    if (m_fifoVideo.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }

                    if (isFirstLoad) {
                        if (isNotDecode) {
                            VideoNodeByProtocol videoNode = m_fifoVideo.removeHead();
                            if (videoNode.m_header.frametype == 1) {
                                doVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                                isNotDecode = false;
                            }
                            continue;
                        } else {
                            if (m_fifoVideo.getSize() < 3) {
                                Thread.sleep(20);
                                continue;
                            }
                            isFirstLoad = false;
                        }
                    }

                    // Playback flow control with hysteresis: at 100 queued frames the device is
                    // paused and at 30 or fewer it is resumed. This keeps the queue below the
                    // 300-frame limit without toggling on every frame.
                    if (m_isPlaybackFlag) {
                        if (m_fifoVideo.getSize() >= 100 && !bPlayPause) {
                            bPlayPause = true;
                            DevicesManage.getInstance().playbackPause(did, sTrue);
                        } else if (m_fifoVideo.getSize() <= 30 && bPlayPause) {
                            bPlayPause = false;
                            DevicesManage.getInstance().playbackPause(did, sFalse);
                        }
                        // 暂停
                        if (m_isPlaybackPauseByUser) {
                            Thread.sleep(20);
                            continue;
                        }

                        // 拖动了进度条
                        if (m_isPlaybackSeek) {
                            // A seek empties the queue, so the check below always resumes the
                            // device if this thread had paused it.
                            m_isPlaybackSeek = false;
                            m_fifoVideo.removeAll();
                            if (m_fifoVideo.getSize() <= 30 && bPlayPause) {
                                bPlayPause = false;
                                DevicesManage.getInstance().playbackPause(did, sFalse);
                            }
                            continue;
                        }
                    }


                    // Normal path: one frame per iteration, with pacing done inside doVideoData.
                    videoNode = m_fifoVideo.removeHead();
                    if (videoNode != null) {
                        doVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            //释放解码器
            ReleaseDecode();
            // After the loop, the slot's HWH265 decoder is deleted and the queue is emptied and
            // dropped.
            releaseResource();
        }


        /**
         * Frame being processed in the steady-state loop.
         */
        private VideoNodeByProtocol videoNode;


        // 打开解码开关
        public void open() {
            m_firstFrame = true;
            isRunning = true;
        }

        // 关闭解码开关
        public void close() {
            isRunning = false;
        }

        // 释放资源
        public void releaseResource() {
            m_fifoVideo.removeAll();
            m_fifoVideo = null;
            out_datas = null;
        }

        /**
         * Deletes the slot's HWH265 decoder if one is recorded, and marks the slot -1 only when
         * the delete returns 0.
         */
        private void ReleaseDecode() {
            if (m_location < 0) {//如果是非法变量，直接返回
                Log.e("ReleaseDecode", " key=" + key + " m_location=" + m_location);
            } else {
                if (ConstantsCore.m_nInitH265DecoderMore[m_location] != -1) {
                    int Ret = HWH265_APIs.delete(m_location);
                    if (Ret == 0) {
                        ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
                        Log.e(TAG, "销毁H265解码器：" + key + "  " + m_location);
                    }
                }
            }
        }

        private int position;
        private int nFrameSize;
        private int frametype;
        private int tv_sec;
        private int tv_msec;
        private int out_datasSize;
        private int nTimeUsed;

        /**
         * Updates the bitrate window, then decodes one frame through FfmpegIF (codec 78) or HWH265
         * (codec 80). It sleeps to pace output against the stream timestamps and passes compressed
         * and decoded data to updateAllDate. Frames that cannot be decoded are dropped without any
         * listener call.
         */
        private void doVideoData(RealMediaHeader m_header, byte[] pAVData, int nAVDataSize) throws Exception {
            // The first reserved header byte is passed to listeners as the position id.
            position = m_header.getResevered()[0];
            tv_sec = m_header.getTv_sec();
            tv_msec = m_header.getTv_msec();

            // Playback timestamps are milliseconds plus seconds times 1000; in live mode tv_msec
            // is divided by 1000 first.
            if (m_isPlaybackFlag) {
                CurrentFramenTime = tv_msec + (tv_sec * 1000L);
            } else {
                CurrentFramenTime = tv_msec / 1000L + (tv_sec * 1000L);
            }

            // Bytes are summed per slot from the frame that opens a window until a frame arrives
            // at least 1000 ms later. That frame sets codeRate to bytes*1000/1024/elapsed and
            // closes the window. For example, 512000 bytes over 1000 ms give 500.
            codeRate = 0;
            millis = m_lastTimeMillis[m_location];
            if (millis > 0) {
                time = System.currentTimeMillis() - m_lastTimeMillis[m_location];
                if (time >= 1000) {
                    codeRate = (int) ((m_dataSizes[m_location] * 1000) / 1024 / time);
                    m_lastTimeMillis[m_location] = 0;
                    m_dataSizes[m_location] = 0;
                } else {
                    m_dataSizes[m_location] += nAVDataSize;
                }
            } else {
                m_lastTimeMillis[m_location] = System.currentTimeMillis();
                m_dataSizes[m_location] = nAVDataSize;
            }

            frametype = m_header.frametype;

            switch (m_header.getCodec_id()) {
                case 78:
                    // Frames before the first type-1 frame, and after a failure until the next
                    // type-1 frame, are dropped.
                    if (m_firstFrame && frametype != 1) {
                        Log.e(TAG, "clear not I frame data key=" + key + ",framteType=" + frametype);
                        break;
                    }
                    if (isDecodeFail && frametype != 1) {
                        break;
                    }
                    isDecodeFail = false;
                    m_firstFrame = false;
                    ret = -1;
                    nFrameSize = m_header.getMedia_length();
                    if (nFrameSize > 0) {
                        try {
                            if (frametype == 1) {
                                // On a type-1 frame the SPS is located and parsed for width and
                                // height. If that leaves no positive size, 1920x1080 is assumed.
                                int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, nsps_buf_offset, sps_len, codecType, 78);
                                if (Ret >= 0) {
                                    Arrays.fill(dataSize, 0);
                                    HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, sps_len, dataSize, nsps_buf_offset);
                                    m_width = dataSize[0];
                                    m_height = dataSize[1];
                                }
                                // Before the first frame is delivered, the timing base restarts at
                                // this type-1 frame.
                                if (m_lLastFrameTime == 0) {
                                    m_beginTick = System.currentTimeMillis();
                                }

                                if (m_width <= 0 || m_height <= 0) {
                                    m_width = 1920;
                                    m_height = 1080;
                                }
                            }
                            if (m_width > 0 && m_height > 0) {
                                // The output buffer is width*height*3/2 bytes, the size of a 4:2:0
                                // YUV frame; 1920x1080 gives 3110400. It is reallocated only when
                                // the size changes.
                                out_datasSize = m_width * m_height * 3 / 2;
                                if (out_datas.length != out_datasSize) {
                                    out_datas = new byte[out_datasSize];
                                }
                                // The slot number in text form is the channel string given to the
                                // FfmpegIF decoder.
                                ret = FfmpegIF.DecodingNewYUVWithStringChannel(m_stringLocation, out_datas, out_datasSize, pAVData, nFrameSize, arrDataSize);

                                // A result of 0 or less drops the frame and waits for the next
                                // type-1 frame. From the fifth consecutive failure on, each
                                // failure releases and re-creates the FfmpegIF decoder for the
                                // slot.
                                if (ret <= 0) {
                                    nFrameSize = 0;
                                    isDecodeFail = true;
                                    decodeCount += 1;
                                    if (decodeCount >= 5) {
                                        //重新启动解码器
                                        FfmpegIF.DecodeReleaseWithStringChannel(m_stringLocation);
                                        ConstantsCore.m_nInitH264DecoderMore[m_location] = FfmpegIF.DecodeInitWithStringChannel(m_stringLocation, 640, 360, 28);
                                    }

                                    break;
                                } else {
                                    decodeCount = 0;
                                }

                                // The dimensions reported by the decoder replace the SPS values
                                // for later frames.
                                if (m_width != arrDataSize[0] || m_height != arrDataSize[1]) {
                                    m_width = arrDataSize[0];
                                    m_height = arrDataSize[1];
                                }

                                // 计算视频延时时间
                                m_endTick = System.currentTimeMillis();
                                // 帧率
                                if (m_lLastFrameTime != 0) {
                                    // The target interval is the timestamp gap to the previous
                                    // frame. A gap of 0 or less, the first frame, or a gap over
                                    // 1000 ms falls back to 1000/25 = 40 ms.
                                    m_nSleepTime = (int) (CurrentFramenTime - m_lLastFrameTime);
                                    if (m_nSleepTime <= 0) {
                                        m_nSleepTime = 1000 / 25;
                                    }
                                }
                                // 第一次采用fps，之后采用时间戳的间隔，避免时间戳间隔异常
                                if (m_lLastFrameTime == 0 || m_nSleepTime > 1000) {
                                    m_nSleepTime = 1000 / 25;
                                }
                                // A gap in frame numbers cancels the wait for this frame and
                                // clears any carried lateness.
                                if (m_header.getFrameno() != m_nLastFrameNo + 1) {
                                    m_nSleepTime = 0;
                                    m_nRemainTime = 0;
                                }
                                m_nLastFrameNo = m_header.getFrameno();
                                m_lLastFrameTime = CurrentFramenTime;

                                // Time spent since the previous frame finished, minus the sleep
                                // taken then; values over 1000 ms count as 40 ms.
                                nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);
                                // 如果是视频数据解析处理时间过长,则直接显示该帧
                                if (nTimeUsed > 1000) {
                                    nTimeUsed = 1000 / 25;
                                }

                                m_beginTick = System.currentTimeMillis();

                                /* 因为解码部分是Native实现,影响精准计时,
                                 * 因此,在这里加控制因子进行人眼课能察觉的控制,提升Sleep的精准控制
                                 */
                                if (!m_isPlaybackFlag) {
                                    // In live mode the thread waits only when three or fewer
                                    // frames are queued, so a backlog drains at full speed. When a
                                    // frame overruns its interval, the excess is carried in
                                    // m_nRemainTime and taken off the next wait. For example, with
                                    // a 40 ms interval and 55 ms used, 15 ms is carried; a next
                                    // frame using 10 ms sleeps 40-10-15 = 15 ms.
                                    if (m_fifoVideo.getSize() <= 3) {
                                        // 休眠时间大于本次耗时
                                        if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
                                            // 设置休眠时间
                                            this.m_nReSleepTime = (m_nSleepTime - nTimeUsed - m_nRemainTime);
                                            Thread.sleep(m_nReSleepTime);
                                            m_nRemainTime = 0;
                                        } else {
                                            m_nRemainTime = (nTimeUsed + m_nRemainTime - m_nSleepTime);
                                            m_nReSleepTime = 0;
                                        }
                                    } else {
                                        m_nRemainTime = 0;
                                        m_nReSleepTime = 0;
                                    }

                                } else {
                                    // 休眠时间大于本次耗时
                                    if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
                                        // 设置休眠时间
                                        this.m_nReSleepTime = (m_nSleepTime - nTimeUsed - m_nRemainTime);
                                        Thread.sleep(m_nReSleepTime);
                                        m_nRemainTime = 0;
                                    } else {
                                        m_nRemainTime = (nTimeUsed + m_nRemainTime - m_nSleepTime);
                                        m_nReSleepTime = 0;
                                        // Playback always paces. Carried lateness above 1000 ms is
                                        // dropped, so one long stall does not make every later
                                        // frame skip its wait.
                                        if (m_nRemainTime > 1000) {
                                            m_nRemainTime = 0;
                                        }
                                    }
                                }

                                // Compressed data, dimensions, the seconds timestamp, the position
                                // id, the bitrate and the YUV output are delivered together.
                                updateAllDate(did, channel, pAVData, nFrameSize, frametype, m_width, m_height, fps, 78, tv_sec, (byte) position, codeRate, out_datas);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString(), e);
                        }
                    }
                    break;
                case 80:
                    // Until the slot has a decoder, only type-1 frames are accepted, because only
                    // they create one.
                    if (ConstantsCore.m_nInitH265DecoderMore[m_location] == -1) {
                        if (frametype != 1) { //如果不是I帧，直接抛弃
                            Log.e(TAG, "clear not I frame data key=" + key + ",framteType=" + frametype);
                            break;
                        }
                    }
                    if (isDecodeFail && frametype != 1) {
                        break;
                    }
                    isDecodeFail = false;

                    // The loop body runs once; break leaves it early when a frame must be dropped.
                    while (true) {
                        try {
                            if (frametype == 1) {
                                // Each type-1 frame re-parses the SPS. A decoder is created for a
                                // slot that has none, or re-created when the dimensions change,
                                // and its handle is stored under this slot in the shared
                                // ConstantsCore table.
                                HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, nsps_buf_offset, sps_len, codecType, 80);
                                Arrays.fill(dataSize, 0);
                                HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData, sps_len, dataSize, nsps_buf_offset);
                                if (ConstantsCore.m_nInitH265DecoderMore[m_location] == -1) {
                                    ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs.createWithChannel(m_location, dataSize[0], dataSize[1]);
                                    m_width = dataSize[0];
                                    m_height = dataSize[1];
                                } else {
                                    if (dataSize[0] != m_width || dataSize[1] != m_height) {
                                        HWH265_APIs.delete(m_location);
                                        ConstantsCore.m_nInitH265DecoderMore[m_location] = -1;
                                        ConstantsCore.m_nInitH265DecoderMore[m_location] = HWH265_APIs.createWithChannel(m_location, dataSize[0], dataSize[1]);
                                        m_width = dataSize[0];
                                        m_height = dataSize[1];
                                    }
                                }

                                if (m_lLastFrameTime == 0) {
                                    m_beginTick = System.currentTimeMillis();
                                }
                            }

                            m_firstFrame = false;
                            nFrameSize = m_header.getMedia_length();
                            if (nFrameSize > 0) {
                                // With no known dimensions the output buffer cannot be sized, so
                                // the frame is dropped.
                                if (m_width <= 0 || m_height <= 0) {
                                    break;
                                }
                                out_datasSize = m_width * m_height * 3 / 2;
                                if (out_datas.length != out_datasSize) {
                                    out_datas = new byte[out_datasSize];
                                }

                                // A result of 0 or less drops the frame and sets isDecodeFail, so
                                // decoding resumes at the next type-1 frame.
                                ret = HWH265_APIs.decodeAU(m_location, pAVData, nFrameSize, out_datas, out_datasSize, arrDataSize);
                                if (ret <= 0) {
                                    Log.e(TAG, "no decode data");
                                    isDecodeFail = true;
                                    break;
                                }

                                // A frame whose decoded size differs from the last SPS size is
                                // dropped instead of being delivered with a buffer of the wrong
                                // size.
                                if (arrDataSize[0] > 0) {
                                    if (m_width != arrDataSize[0] || m_height != arrDataSize[1]) {
                                        Log.e(TAG, "bmp width and height,change=" + arrDataSize[2]);
                                        break;
                                    }
                                }

                                // 计算视频延时时间
                                m_endTick = System.currentTimeMillis();
                                // 帧率
                                if (m_lLastFrameTime != 0) {
                                    // Pacing from here on works as in the codec-78 path.
                                    m_nSleepTime = (int) (CurrentFramenTime - m_lLastFrameTime);
                                    if (m_nSleepTime <= 0) {
                                        m_nSleepTime = 1000 / 25;
                                    }
                                }
                                // 第一次采用fps，之后采用时间戳的间隔，避免时间戳间隔异常
                                if (m_lLastFrameTime == 0 || m_nSleepTime > 1000) {
                                    m_nSleepTime = 1000 / 25;
                                }
                                if (m_header.getFrameno() != m_nLastFrameNo + 1) {
                                    m_nSleepTime = 0;
                                    m_nRemainTime = 0;
                                }
                                m_nLastFrameNo = m_header.getFrameno();
                                m_lLastFrameTime = CurrentFramenTime;

                                nTimeUsed = (int) (m_endTick - m_beginTick - m_nReSleepTime);

                                // 如果是视频数据解析处理时间过长,则直接显示该帧
                                if (nTimeUsed > 1000) {
                                    nTimeUsed = 1000 / 25;
                                }

                                m_beginTick = System.currentTimeMillis();

                                /* 因为解码部分是Native实现,影响精准计时,
                                 * 因此,在这里加控制因子进行人眼课能察觉的控制,提升Sleep的精准控制
                                 */
                                if (!m_isPlaybackFlag) {
                                    if (m_fifoVideo.getSize() <= 3) {
                                        // 休眠时间大于本次耗时
                                        if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
                                            // 设置休眠时间
                                            this.m_nReSleepTime = (m_nSleepTime - nTimeUsed - m_nRemainTime);
                                            Thread.sleep(m_nReSleepTime);
                                            m_nRemainTime = 0;
                                        } else {
                                            m_nRemainTime = (nTimeUsed + m_nRemainTime - m_nSleepTime);
                                            m_nReSleepTime = 0;
                                        }
                                    } else {
                                        m_nRemainTime = 0;
                                        m_nReSleepTime = 0;
                                    }
                                } else {
                                    // 休眠时间大于本次耗时
                                    if (m_nSleepTime > (nTimeUsed + m_nRemainTime)) {
                                        // 设置休眠时间
                                        this.m_nReSleepTime = (m_nSleepTime - nTimeUsed - m_nRemainTime);
                                        Thread.sleep(m_nReSleepTime);
                                        m_nRemainTime = 0;
                                    } else {
                                        m_nRemainTime = (nTimeUsed + m_nRemainTime - m_nSleepTime);
                                        m_nReSleepTime = 0;
                                        if (m_nRemainTime > 1000) {
                                            m_nRemainTime = 0;
                                        }
                                    }
                                }

                                updateAllDate(did, channel, pAVData, nFrameSize, frametype, m_width, m_height, fps, 80, tv_sec, (byte) position, codeRate, out_datas);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString(), e);
                        }
                        break;
                    }
                    break;

            }
        }

        /**
         * Scratch values for the bitrate window in doVideoData.
         */
        private long millis;
        private long time;

        private ProtocolVO protocolVO;
        private Map<String, IAVListener> avListeners;
        private Set<Map.Entry<String, IAVListener>> entrySet;
        private IAVListener listener;
        private String avListeners_keys;

        /**
         * Looks the device up on each call, so a device removed from m_didMap gets no more frames.
         * Each matching listener receives three callbacks in order: compressed data, timing info,
         * then the YUV frame. An exception from any listener is logged and ends delivery of that
         * frame to the remaining listeners.
         */
        public void updateAllDate(String did, int channel, byte[] datas, int nAVDataSize, int iAVFlag, int bmpWidth,
                                  int bmpHeight, int fps, int codec_id, int in_iMsec, byte cPositionId, int codeRate, byte[] yuvDatas) {
            protocolVO = m_didMap.get(did);
            if (protocolVO!=null){
                avListeners = protocolVO.avListeners;
                try {
                    entrySet = avListeners.entrySet();
                    for (Map.Entry<String, IAVListener> entry : entrySet) {
                        avListeners_keys = entry.getKey();
                        listener = entry.getValue();
                        // The channel key must match exactly. A listener registered under did_10000 or
                        // did_10001 receives frames from every channel of the device.
                        if (avListeners_keys.equals(key) || avListeners_keys.contains(m_default_one) || avListeners_keys.contains(m_default_two)) {
                            listener.updateMoreDataAVInfo(did, channel, datas, nAVDataSize, iAVFlag, bmpWidth, bmpHeight, fps, codec_id);
                            listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId, codeRate);
                            listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight);
                        }
                    }
                }catch (Exception e){
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /***************************************************************************/
    private boolean m_bInitAudio = false;
    /**
     * Shared with the audio thread; initAudioDev creates it and deinitAudioDev releases it.
     */
    private AudioTrack m_AudioTrack = null;

    /**
     * Returns true only when a new AudioTrack was created and started. It returns false if one is
     * already open, if the buffer-size query reports an error, or if the constructor rejects the
     * settings. soundMode 1 selects stereo and nDataBit 1 selects 16-bit PCM; other values give
     * mono and 8-bit. The buffer is the minimum size reported for these settings.
     */
    synchronized public boolean initAudioDev(int sampleRateInHz, int soundMode, int nDataBit) {
        if (!m_bInitAudio) {

            int mSampleRate = sampleRateInHz;
            int mEncoding = AudioFormat.ENCODING_PCM_16BIT;//It is 16 bit data so we need to use this format
            int mPlayChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            if (soundMode == 1) {
                mPlayChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            }
            if (nDataBit == 1) {
                mEncoding = AudioFormat.ENCODING_PCM_16BIT;
            } else {
                mEncoding = AudioFormat.ENCODING_PCM_8BIT;
            }

            int mMinBufSize = AudioTrack.getMinBufferSize(mSampleRate, mPlayChannelConfig, mEncoding);
            if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR)
                return false;

            try {
                m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        mSampleRate,
                        mPlayChannelConfig,
                        mEncoding,
                        mMinBufSize,
                        AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                return false;
            }
            m_AudioTrack.play();
            m_bInitAudio = true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stops and releases the track and clears the flag, so the next audio chunk reopens it.
     */
    synchronized public void deinitAudioDev() {
        if (m_bInitAudio) {
            if (m_AudioTrack != null) {
                m_AudioTrack.stop();
                m_AudioTrack.release();
                m_AudioTrack = null;
            }
            m_bInitAudio = false;
        }
    }

    /**************************音视频数据回调方法****************************************/
    public void regAVListener(String m_did, int channel, IAVListener listener) {
        // One listener per did_channel key. An absent key is added. For an existing key, the new
        // listener replaces the stored one only if it is not already registered under any key of
        // the device. Unknown devices are ignored, so listeners must be registered after login.
        ProtocolVO protocolVO = m_didMap.get(m_did);
        if (protocolVO != null) {
            String key = m_did + "_" + channel;
            Map<String, IAVListener> avListeners = protocolVO.avListeners;
            if (!avListeners.containsKey(key)) {
                avListeners.put(key, listener);
            } else {
                if (!avListeners.containsValue(listener)) {
                    avListeners.put(key, listener);
                }
            }
        }
    }

    public void unregAVListener(String m_did, int channel, IAVListener listener) {
        // Removes the entry for the key when the given listener is registered under any key of the
        // device; the listener stored under this key is not compared with it.
        ProtocolVO protocolVO = m_didMap.get(m_did);
        if (protocolVO != null) {
            String key = m_did + "_" + channel;
            Map<String, IAVListener> avListeners = protocolVO.avListeners;
            if (avListeners.containsKey(key) && avListeners.containsValue(listener)) {
                avListeners.remove(key);
            }
        }
    }

    /************************************************************************************/
    private synchronized void addLocation(String did, String channel) {
        // Gives the key one of 16 slots. The search scans from the cursor, wrapping modulo 16, for
        // the first slot no other key holds, then moves the cursor past it. For example, cursor 14
        // with slots 14 and 15 taken gives slot 0 and cursor 1. A key that already has a slot
        // keeps it; if all 16 are taken, none is assigned and readStream drops the key's frames.
        String key = did + "_" + channel;
        if (m_locationList.containsKey(key)) {//已经有从此下载过此信息，无需重新寻找位置
            return;
        }
        // The cursor reaches 16 after slot 15 is assigned and is wrapped back to 0.
        if (m_locations.get("location") == 16) {
            m_locations.put("location", 0);
        }

        int maxNode = m_locations.get("location") + 16;
        int locationNode = -1;
        for (int i = m_locations.get("location"); i < maxNode; i++) {
            locationNode = i % 16;
            if (!m_locationList.containsValue(locationNode)) {
                m_locationList.put(key, locationNode);
                m_locations.put("location", locationNode + 1);
                break;
            }
        }
        Log.e("test_location", " addLocation  key=" + key + " location=" + m_locationList.get(key));
    }

    private synchronized void deleteLocation(String did, String channel) {
        // Frees the slot and stops the key's decoder thread, which releases its native decoder
        // when its loop ends. Each step is skipped when its entry is missing, so repeated calls
        // change nothing.
        String key = did + "_" + channel;

        if (m_locationList.containsKey(key)) {

            Log.e("test_location", " deleteLocation  key=" + key + " location=" + m_locationList.get(key));

            m_locationList.remove(key);
        }
        if (m_fifoMap.containsKey(key)) {
            FIFODecode decode = m_fifoMap.get(key);
            decode.close();
            m_fifoMap.remove(key);
        }
    }

    /**
     * Per-device state for one login: hUser is the login handle and hStreams maps did_channel keys
     * to live stream handles. hHistory is the playback handle, or -1 when there is none, and
     * eMediaType is the last requested live media type. avListeners holds frame listeners by key.
     */
    public class ProtocolVO implements Serializable {
        public String did;
        public int hUser = -1;
        public DeviceInfoVO deviceInfoVO;
        public Map<String, Integer> hStreams = new ConcurrentHashMap<>();
        public Map<String, Integer> audiohStreams = new ConcurrentHashMap<>();
        public int hHistory = -1;
        public String ip;
        public int port;
        public int eMediaType;
        public Map<String, IAVListener> avListeners = new ConcurrentHashMap<>();

    }

}
