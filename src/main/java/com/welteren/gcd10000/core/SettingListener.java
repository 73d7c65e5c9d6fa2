/*
 * Receives each device reply as a callback named after its command, parses the JSON text, and
 * sends one broadcast per reply with an action from Constants.Action. Only receivers in this app's
 * package get these broadcasts. Nearly every callback goes through parse, newIntent and send.
 * sendResult covers replies whose only needed field is result, while the other callbacks add typed
 * extras, building lists of value objects from JSON arrays read through optArray. The shared state
 * is the static context, filled lazily from MyApplication.app by getInstance or by the first send.
 * A few replies are only logged.
 */
package com.welteren.gcd10000.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welteren.c365.MyApplication;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.entity.ChannelStatus;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.global.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Turns the device's command replies (JSON text) into broadcasts limited to this app's package.
 * Each broadcast carries DID and result ("ok" or the device's error string) plus the fields its
 * receivers read.
 */
public class SettingListener implements ISettingListener {

    final static String TAG = "SettingListener";

    /**
     * Created once by getInstance; nothing shown here resets it.
     */
    private static SettingListener manager = null;

    /**
     * Static so the static helpers can reach it; every broadcast is sent through it.
     */
    protected static Context mcontext;

    /**
     * Not public, so callers outside the package obtain the object through getInstance.
     */
    protected SettingListener() {
    }

    /**
     * 单例
     */
    public static synchronized SettingListener getInstance() {
        // synchronized keeps two threads from both seeing null and building separate instances.
        // The context is filled here so it is ready before the first reply.
        if (manager == null) {
            if (mcontext == null) {
                mcontext = MyApplication.app;
            }
            manager = new SettingListener();
        }
        return manager;
    }

    // 解析设备返回的JSON，非JSON文本整体作为result
    private static JSONObject parse(String in_strResult) {
        // Replies are expected to be a JSON object. For text that is not, the whole text becomes
        // the result, so a bare reply such as " ok " turns into {"result":"ok"}, and callers still
        // read it with optString("result").
        try {
            return new JSONObject(in_strResult);
        } catch (Exception e) {
            Log.e(TAG, "reply is not json: " + in_strResult);
            JSONObject json = new JSONObject();
            try {
                // A null reply is stored as an empty result; trim drops surrounding spaces and
                // line breaks from plain-text replies.
                json.put("result", in_strResult == null ? "" : in_strResult.trim());
            } catch (Exception ignored) {
            }
            return json;
        }
    }

    /**
     * Every broadcast starts from these two extras, so receivers can always read DID and result.
     * result is an empty string when the reply had no result key.
     */
    private static Intent newIntent(String action, String in_strDID, String in_strResult) {
        Intent i = new Intent();
        i.setAction(action);
        i.putExtra("DID", in_strDID);
        i.putExtra("result", in_strResult);
        return i;
    }

    /**
     * The null check repeats the one in getInstance, so a broadcast never goes out without a
     * context.
     */
    private static void send(Intent i) {
        if (mcontext == null) {
            mcontext = MyApplication.app;
        }
        // setPackage limits delivery to receivers inside this app's package.
        i.setPackage(mcontext.getPackageName());
        mcontext.sendBroadcast(i);
    }

    // 只带DID和result的广播
    private static void sendResult(String action, String in_strDID, String in_strResult) {
        // All keys other than result are dropped, and a missing result key gives an empty string.
        send(newIntent(action, in_strDID, parse(in_strResult).optString("result")));
    }

    // 设备返回的数组，也接受数组的JSON文本
    private static JSONArray optArray(JSONObject json, String key) {
        // Some replies carry arrays as real JSON arrays, others as text holding an array. A
        // missing key parses the default "[]" into an empty array, and text that is not an array
        // also yields an empty one, so callers can loop without null checks. For example, a value
        // that is the text [{"ch":"1"}] yields one element.
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            try {
                array = new JSONArray(json.optString(key, "[]"));
            } catch (Exception e) {
                array = new JSONArray();
            }
        }
        return array;
    }

    /**
     * PPCS_Check的返回值：0 在线，其他 离线（-5000 连接失败）
     */
    public void vRetGetDeviceStatus(String DID, int status) {
        int device_status = Constants.DeviceState.OFFLINE;
        if (status == 0) {
            device_status = Constants.DeviceState.ONLINE;
        }
        // This broadcast carries the mapped state as an int extra "status" and, unlike the replies
        // below, has no result extra.
        Intent i = new Intent();
        i.setAction(Constants.Action.GET_DEVICES_STATE);
        i.putExtra("status", device_status);
        i.putExtra("DID", DID);
        send(i);
    }

    public void retTooManyClient(String did, String result) {
        sendResult(Constants.Action.RET_TOO_MANY_CLIENT, did, result);
    }

    public void retAuth(String did, String result) {
        sendResult(Constants.Action.RET_AUTH, did, result);
    }

    public void retModifyPwd(String did, String result) {
        sendResult(Constants.Action.RET_MODIFY_PWD, did, result);
    }

    public void retGetFirewareDescList(String did, String result) {
        sendResult(Constants.Action.RET_GET_FIREWARE_DESC_LIST, did, result);
    }

    public void startUpgrade(String did, String result) {
        sendResult(Constants.Action.RET_START_UPGRADE, did, result);
    }

    public void stopUpgrade(String did, String result) {
        sendResult(Constants.Action.RET_STOP_UPGRADE, did, result);
    }

    public void getUpgradeStatus(String did, String result) {
        sendResult(Constants.Action.RET_GET_UPGRADE_STATUS, did, result);
    }

    public void resumeFactory(String did, String result) {
        sendResult(Constants.Action.RET_RESUME_FACTORY, did, result);
    }

    /**
     * 返回打开监控通道的结果，channel为数字字符串
     */
    public void retOpenStream(String did, String result) {
        // Both fields come from one parse; a reply without channel gives an empty channel extra.
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_OPENSTREAM, did, json.optString("result"));
        i.putExtra("channel", json.optString("channel"));
        send(i);
    }

    public void retCloseStream(String did, String result) {
        sendResult(Constants.Action.RET_CLOSESTREAM, did, result);
    }

    public void retAudioStart(String did, String result) {
        sendResult(Constants.Action.RET_AUDIOSTART, did, result);
    }

    public void retAudioStop(String did, String result) {
        sendResult(Constants.Action.RET_AUDIOSTOP, did, result);
    }

    public void startTalk(String did, String result) {
        sendResult(Constants.Action.RET_START_TALK, did, result);
    }

    public void speak(String did, String result) {
        sendResult(Constants.Action.RET_SPEAK, did, result);
    }

    public void stopTalk(String did, String result) {
        sendResult(Constants.Action.RET_STOP_TALK, did, result);
    }

    /**
     * 设备信息：型号、版本、通道数
     */
    public void retDeviceInfo(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_DEVICEINFO, did, json.optString("result"));
        i.putExtra("model", json.optString("model"));
        i.putExtra("version", json.optString("version"));
        i.putExtra("channel", json.optString("channel"));
        send(i);
    }

    /**
     * 设备能力集，各项为 "yes"/"no"
     */
    public void retDeviceCap(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_DEVICECAP, did, json.optString("result"));
        // Each capability is copied under the same key. One that is absent from the reply arrives
        // as an empty string, not as "no".
        String[] keys = {"sd", "hdd", "wifi", "audio", "two_way_audio", "alarmin", "alarmout", "other"};
        for (String key : keys) {
            i.putExtra(key, json.optString(key));
        }
        send(i);
    }

    /**
     * 设备时间，按设备时区(tz_offset秒)组成Calendar
     */
    public void retGetDeviceTime(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_DEVICETIME, did, json.optString("result"));
        // The time extra is added only when the reply has a year, so receivers must handle a
        // broadcast without it.
        if (json.has("year")) {
            // tz_offset is in seconds, and its sign picks + or -. For example, 28800 gives
            // "GMT+08:00", and -12600 gives abs 12600, which is 3 hours and 30 minutes, so
            // "GMT-03:30". Seconds beyond a whole minute are dropped.
            int offset = json.optInt("tz_offset");
            int abs = Math.abs(offset);
            TimeZone tz = TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                    offset < 0 ? "-" : "+", abs / 3600, abs % 3600 / 60));
            Calendar calendar = Calendar.getInstance(tz);
            // clear() zeros the milliseconds and any field not set below, so the Calendar holds
            // only the device's reported time.
            calendar.clear();
            // Calendar months start at 0, so the device's month 1 is stored as 0.
            calendar.set(json.optInt("year"), json.optInt("month") - 1, json.optInt("day"),
                    json.optInt("hour"), json.optInt("minute"), json.optInt("second"));
            i.putExtra("time", calendar);
        }
        send(i);
    }

    public void retSetDeviceTime(String did, String result) {
        sendResult(Constants.Action.RET_SET_DEVICETIME, did, result);
    }

    /**
     * 图像质量：{"channel","video":{"quality"}}
     */
    public void retGetDeviceQuality(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_DEVICEQUALITY, did, json.optString("result"));
        i.putExtra("channel", json.optString("channel"));
        // Only video.quality is copied, and the imageQuality extra exists only when the reply has
        // a video object. channel is always added, and is empty if missing.
        JSONObject video = json.optJSONObject("video");
        if (video != null) {
            ImageQualityVO vo = new ImageQualityVO();
            vo.getVideo().setQuality(video.optString("quality"));
            i.putExtra("imageQuality", vo);
        }
        send(i);
    }

    public void retSetDeviceQuality(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_SET_DEVICEQUALITY, did, json.optString("result"));
        // Unlike the other set replies, this one also passes channel on.
        i.putExtra("channel", json.optString("channel"));
        send(i);
    }

    /**
     * 录像计划：schedule为 [{"day":"0".."6","time":"每小时两位"}]，转成 day -> time
     */
    public void retGetRecordSchedule(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_RECORD_SCHEDULE, did, json.optString("result"));
        i.putExtra("channel", json.optString("channel"));
        i.putExtra("streamtype", json.optString("streamtype"));
        // Keyed by day number. optInt also parses day strings such as "3", a missing day becomes
        // 0, and a repeated day keeps its last entry.
        HashMap<Integer, String> schedule = new HashMap<Integer, String>();
        JSONArray array = optArray(json, "schedule");
        for (int n = 0; n < array.length(); n++) {
            JSONObject day = array.optJSONObject(n);
            if (day != null) {
                schedule.put(day.optInt("day"), day.optString("time"));
            }
        }
        // An empty or missing schedule array still sends an empty map.
        i.putExtra("schedule", schedule);
        send(i);
    }

    public void retSetRecordSchedule(String did, String result) {
        sendResult(Constants.Action.RET_SET_RECORD_SCHEDULE, did, result);
    }

    /**
     * 红外设置：startTime/endTime 为 "时:分"
     */
    public void retGetIRcutSetting(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_IRCUT_SETTING, did, json.optString("result"));
        i.putExtra("mode", json.optString("mode"));
        // Both times are added only when start_hour is present. The parts are joined as given,
        // without padding, so "7" and "5" give "7:5".
        if (json.has("start_hour")) {
            i.putExtra("startTime", json.optString("start_hour") + ":" + json.optString("start_min"));
            i.putExtra("endTime", json.optString("stop_hour") + ":" + json.optString("stop_min"));
        }
        send(i);
    }

    public void retSetIRcutSetting(String did, String result) {
        sendResult(Constants.Action.RET_SET_IRCUT_SETTING, did, result);
    }

    public void getMirrorMode(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_MIRROR_MODE, did, json.optString("result"));
        i.putExtra("mode", json.optString("mode"));
        send(i);
    }

    public void setMirrorMode(String did, String result) {
        sendResult(Constants.Action.RET_SET_MIRROR_MODE, did, result);
    }

    public void getEmailSetting(String did, String result) {
        sendResult(Constants.Action.RET_GET_EMAIL_SETTING, did, result);
    }

    public void setEmailSetting(String did, String result) {
        sendResult(Constants.Action.RET_SET_EMAIL_SETTING, did, result);
    }

    public void getMotion(String did, String result) {
        sendResult(Constants.Action.RET_GET_MOTION, did, result);
    }

    public void setMotion(String did, String result) {
        sendResult(Constants.Action.RET_SET_MOTION, did, result);
    }

    public void getDST(String did, String result) {
        sendResult(Constants.Action.RET_GET_DST, did, result);
    }

    public void setDST(String did, String result) {
        sendResult(Constants.Action.RET_SET_DST, did, result);
    }

    public void getCodecCfg(String did, String result) {
        sendResult(Constants.Action.RET_GET_CODEC_CFG, did, result);
    }

    public void setCodecCfg(String did, String result) {
        sendResult(Constants.Action.RET_SET_CODEC_CFG, did, result);
    }

    public void getOSD(String did, String result) {
        sendResult(Constants.Action.RET_GET_OSD, did, result);
    }

    public void setOSD(String did, String result) {
        sendResult(Constants.Action.RET_SET_OSD, did, result);
    }

    public void retPTZCap(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_PTZ_CAP, did, json.optString("result"));
        i.putExtra("ptzSupport", json.optString("ptzSupport"));
        i.putExtra("homeSupport", json.optString("homeSupport"));
        i.putExtra("maxPresetCnt", json.optString("maxPresetCnt"));
        i.putExtra("maxTrackCnt", json.optString("maxTrackCnt"));
        i.putExtra("maxCruiseCnt", json.optString("maxCruiseCnt"));
        send(i);
    }

    public void retPTZNormal(String did, String result) {
        sendResult(Constants.Action.RET_PTZ_NORMAL, did, result);
    }

    public void retPTZPreset(String did, String result) {
        sendResult(Constants.Action.RET_PTZ_PRESET, did, result);
    }

    public void retPTZTrack(String did, String result) {
        sendResult(Constants.Action.RET_PTZ_TRACK, did, result);
    }

    public void retPTZCruise(String did, String result) {
        sendResult(Constants.Action.RET_PTZ_CRUISE, did, result);
    }

    /**
     * queryResult：第i个字符为'1'表示第i+1天有录像
     */
    public void retGetRecordInfoByMonth(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_RECORDINFO_BY_MONTH, did, json.optString("result"));
        // The day string is passed on unchanged; receivers index it themselves.
        i.putExtra("queryResult", json.optString("queryResult"));
        send(i);
    }

    /**
     * recordList：按开始时间排序的录像列表，时间为 "yyyyMMdd HH:mm:ss"
     */
    public void retGetRecordinfoByDay(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_RECORDINFO_BY_DAY, did, json.optString("result"));
        // Entries that are not objects are skipped, and each time is reformatted before the list
        // is sorted.
        JSONArray array = optArray(json, "list");
        ArrayList<RecordListVO> records = new ArrayList<RecordListVO>();
        for (int k = 0; k < array.length(); k++) {
            JSONObject record = array.optJSONObject(k);
            if (record != null) {
                records.add(new RecordListVO(recordTime(record.optString("start_time")), recordTime(record.optString("end_time"))));
            }
        }
        // Sorts by start time. After reformatting, the times have fixed width, so comparing them
        // as text follows time order.
        Collections.sort(records, new Comparator<RecordListVO>() {
            @Override
            public int compare(RecordListVO lhs, RecordListVO rhs) {
                return lhs.getStart_time().compareTo(rhs.getStart_time());
            }
        });
        // count is sent as a string and equals the number of entries kept, not the length of the
        // raw array.
        i.putExtra("count", String.valueOf(records.size()));
        i.putExtra("recordList", records);
        send(i);
    }

    // "yyyyMMddHHmmss" -> "yyyyMMdd HH:mm:ss"
    private static String recordTime(String time) {
        // optString gives "" for a missing time, which takes this path and stays empty. Any string
        // shorter than 14 characters is passed on unchanged.
        if (time.length() < 14) {
            return time;
        }
        // Characters 0 to 8 stay as the date. Characters 8 to 10, 10 to 12 and 12 to 14 become
        // hours, minutes and seconds joined by colons. Anything after position 14 is dropped.
        return time.substring(0, 8) + " " + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);
    }

    public void retPlaybackStart(String did, String result) {
        sendResult(Constants.Action.RET_PLAYBACK_START, did, result);
    }

    public void retPlaybackSpeed(String did, String result) {
        sendResult(Constants.Action.RET_PLAYBACK_SPEED, did, result);
    }

    public void retPlaybackManageChannel(String did, String result) {
        sendResult(Constants.Action.RET_PLAYBACK_MANAGE_CHANNEL, did, result);
    }

    public void retPlaybackSeek(String did, String result) {
        sendResult(Constants.Action.RET_PLAYBACK_SEEK, did, result);
    }

    public void retPlaybackClose(String did, String result) {
        sendResult(Constants.Action.RET_PLAYBACK_CLOSE, did, result);
    }

    public void retPlaybackPause(String did, String result) {
        sendResult(Constants.Action.RET_PLAYBACK_PAUSE, did, result);
    }

    /**
     * 抓拍图片数据(JPEG)
     */
    public void retSnapshot(String did, byte[] data) {
        // The image bytes are not put on the broadcast; only whether any arrived decides the
        // result, so null or zero-length data reports AV_ERROR_OTHER_ERROR.
        String result = (data != null && data.length > 0) ? Constants.CommandResult.AV_SUCCESS
                : Constants.CommandResult.AV_ERROR_OTHER_ERROR;
        send(newIntent(Constants.Action.RET_SNAPSHOT, did, result));
    }

    public void remoteReboot(String did, String result) {
        sendResult(Constants.Action.RET_REMOTE_REBOOT, did, result);
    }

    /**
     * 网卡类型(wifi/wired1/wired2)和AP模式(AP/STA/unknown)
     */
    public void getNetcardInfo(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_NETCARD_INFO, did, json.optString("result"));
        i.putExtra("netcardType", json.optString("netcardType"));
        i.putExtra("apMode", json.optString("apMode"));
        send(i);
    }

    public void retGetSDcardInfo(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_SDCARD_INFO, did, json.optString("result"));
        i.putExtra("sdcard_name", json.optString("sdcard_name"));
        i.putExtra("total", json.optString("total"));
        i.putExtra("available", json.optString("available"));
        // This status is a string from the reply, while the device-state broadcast uses an int
        // extra with the same name.
        i.putExtra("status", json.optString("status"));
        i.putExtra("sdcard_token", json.optString("sdcard_token"));
        send(i);
    }

    public void retFormatSDcard(String did, String result) {
        sendResult(Constants.Action.RET_FORMAT_SDCARD, did, result);
    }

    public void retGetSDcardFormattingProcess(String did, String result) {
        sendResult(Constants.Action.RET_GET_SDCARD_FORMATTING_PROCESS, did, result);
    }

    public void getWifiInfo(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_WIFI_INFO, did, json.optString("result"));
        i.putExtra("random", json.optString("random"));
        i.putExtra("ssid", json.optString("ssid"));
        send(i);
    }

    public void setWifiInfo(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_SET_WIFI_INFO, did, json.optString("result"));
        i.putExtra("mac", json.optString("mac"));
        i.putExtra("ssid", json.optString("ssid"));
        i.putExtra("random", json.optString("random"));
        send(i);
    }

    public void enterAPMode(String did, String result) {
        sendResult(Constants.Action.RET_ENTER_AP_MODE, did, result);
    }

    /**
     * 网络配置：netcard 为 [{"type":"wire|wireless","dhcp","ip","netmask","gw","mac","dns1","dns2"}]
     */
    public void getNetcfg(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_NETCFG, did, json.optString("result"));
        ArrayList<NetworkVO> list = new ArrayList<NetworkVO>();
        // An empty or missing netcard array still sends an empty list.
        JSONArray array = optArray(json, "netcard");
        for (int n = 0; n < array.length(); n++) {
            JSONObject card = array.optJSONObject(n);
            if (card != null) {
                // Missing fields arrive as empty strings; the values are passed in the order the
                // constructor takes them.
                list.add(new NetworkVO(card.optString("type"), card.optString("dhcp"),
                        card.optString("ip"), card.optString("netmask"), card.optString("gw"),
                        card.optString("mac"), card.optString("dns1"), card.optString("dns2")));
            }
        }
        i.putExtra("network", list);
        send(i);
    }

    public void setNetcfg(String did, String result) {
        sendResult(Constants.Action.RET_SET_NETCFG, did, result);
    }

    /**
     * WIFI列表：apList 为 [{"ssid","signal"}]
     */
    public void getAPList(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.RET_GET_AP_LIST, did, json.optString("result"));
        ArrayList<APListVO> list = new ArrayList<APListVO>();
        JSONArray array = optArray(json, "apList");
        for (int n = 0; n < array.length(); n++) {
            JSONObject ap = array.optJSONObject(n);
            if (ap != null) {
                // signal stays a string, and missing values arrive empty.
                list.add(new APListVO(ap.optString("ssid"), ap.optString("signal")));
            }
        }
        i.putExtra("apList", list);
        send(i);
    }

    public void message(String did, String result) {
        sendResult(Constants.Action.RET_MESSAGE, did, result);
    }

    /**
     * 从设备列表：list 为 [{"ch","uid","ipc_address","port","proto","username","password","devicename","status"}]
     */
    public void getChannelList(String did, String result) {
        JSONObject json = parse(result);
        // This reply uses GET_FRONT_DEVICE_LIST, an action without the RET_ prefix used by most
        // replies.
        Intent i = newIntent(Constants.Action.GET_FRONT_DEVICE_LIST, did, json.optString("result"));
        ArrayList<ChannalInfo> list = new ArrayList<ChannalInfo>();
        JSONArray array = optArray(json, "list");
        for (int n = 0; n < array.length(); n++) {
            JSONObject ch = array.optJSONObject(n);
            if (ch != null) {
                // The arguments follow the constructor's order, with devicename first and ch
                // fourth, not the order of the JSON keys. Only status defaults to "disabled" when
                // missing; the rest default to empty strings.
                list.add(new ChannalInfo(ch.optString("devicename"), ch.optString("uid"),
                        ch.optString("ipc_address"), ch.optString("ch"), ch.optString("port"),
                        ch.optString("proto"), ch.optString("username"), ch.optString("password"),
                        ch.optString("status", "disabled")));
            }
        }
        i.putExtra("list", list);
        send(i);
    }

    public void setChannelList(String did, String result) {
        sendResult(Constants.Action.SET_FRONT_DEVICE_LIST, did, result);
    }

    /**
     * 从设备状态：list 为 [{"ch","status"}]
     */
    public void getChanelStatusList(String did, String result) {
        JSONObject json = parse(result);
        Intent i = newIntent(Constants.Action.GET_FRONT_DEVICE_STATUS_LIST, did, json.optString("result"));
        ArrayList<ChannelStatus> list = new ArrayList<ChannelStatus>();
        JSONArray array = optArray(json, "list");
        for (int n = 0; n < array.length(); n++) {
            JSONObject ch = array.optJSONObject(n);
            if (ch != null) {
                // Entries that are not objects are skipped, so the list can be shorter than the
                // raw array.
                list.add(new ChannelStatus(ch.optString("ch"), ch.optString("status")));
            }
        }
        i.putExtra("list", list);
        send(i);
    }

    // 以下回复在 Constants.Action 中没有对应的广播
    public void getDetectedDeviceList(String did, String result) {
        // These replies are only logged and no broadcast is sent, so no receiver hears about them.
        Log.i(TAG, did + " detected device list: " + result);
    }

    public void getVencPrompt(String did, String result) {
        Log.i(TAG, did + " venc prompt: " + result);
    }

    public void setVencPrompt(String did, String result) {
        Log.i(TAG, did + " set venc prompt: " + result);
    }

    public void getLight(String did, String result) {
        Log.i(TAG, did + " light: " + result);
    }

    public void setLight(String did, String result) {
        Log.i(TAG, did + " set light: " + result);
    }

    public void getDeviceVersion(String did, String result) {
        Log.i(TAG, did + " device version: " + result);
    }

    public void setDeviceUpdate(String did, String result) {
        Log.i(TAG, did + " set device update: " + result);
    }
}
