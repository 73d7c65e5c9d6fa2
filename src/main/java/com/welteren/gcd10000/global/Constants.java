/*
 * Holds shared constants grouped into nested classes by topic: yes/no and OK result flags, login
 * types, server result codes (ErpData, kept as strings from "1" down to "-2"), device states, P2P
 * command replies, channel layouts and indexes, and intent action strings. None of the classes has
 * state or behavior. Most action names are built by prefixing PACKAGE_NAME, whose trailing dot
 * separates the package from the suffix. Because PACKAGE_NAME and each such concatenation are
 * compile-time constants, their values are copied into calling classes at compile time, so
 * changing one requires those callers to be rebuilt.
 */
package com.welteren.gcd10000.global;

import android.os.Environment;

/**
 * SCREENSHOT_DIR is not a compile-time constant: it calls
 * Environment.getExternalStorageDirectory() once, when this class is first initialized. It ends
 * with a slash, so a file name can be appended to it directly.
 */
public class Constants {
    /**
     * 程序包名
     */
    public static final String PACKAGE_NAME = "com.welteren.gcd10000.";
    /**
     * 截屏图片保存路径
     */
    public static final String SCREENSHOT_DIR = Environment.getExternalStorageDirectory() + "/screenshot/welteren/";

    /**
     * 是否操作成功的Result结果
     */
    public static class Result {
        /**
         * YES and NO are lowercase, so an exact equals() check against them is case-sensitive.
         */
        public static final String YES = "yes";
        public static final String NO = "no";
        /**
         * Integer result flag, kept separate from the yes/no strings above.
         */
        public static final int RESULT_OK = 1;
    }

    /**
     * 登录类型的常量表
     */
    public static class LoginType {
        /**
         * Login type codes start at 1, so 0 matches neither type.
         */
        public static final int PHONE = 1;
        public static final int EMAIL = 2;
    }

    /**
     * 服务器异常数据
     */
    public static class ErpData {
        /**
         * 成功
         */
        public static final String SUCCESS = "1";
        /**
         * 失败
         */
        public static final String FAILURE = "0";
        /**
         * 数据异常
         */
        public static final String DATA_EXP = "-1";
        /**
         * 服务端异常
         */
        public static final String SERVER_EXP = "-2";
    }

    /**
     * 设备状态常量表
     */
    public static class DeviceState {
        /**
         * An int left at its Java default of 0 equals this reserved value, not ONLINE or OFFLINE.
         */
        public static final int ONLINING = 0;// 预留
        public static final int ONLINE = 1;// 在线
        public static final int OFFLINE = 2;// 离线
    }

    /**
     * P2P 命令执行结果常量表
     */
    public static class CommandResult {
        /**
         * 认证错误
         */
        public static final String AUTH_ERROR_USER = "usr";
        /**
         * A user-name error and a password error have distinct strings, so a caller can tell which
         * credential was rejected.
         */
        public static final String AUTH_ERROR_PWD = "pwd";
        /**
         * Same text as AV_SUCCESS, so an "ok" reply matches both the authentication and the
         * execution success constants.
         */
        public static final String AUTH_SUCCESS = "ok";
        /**
         * 执行错误
         */
        public static final String AV_ERROR_INVALID_CHANNEL = "invalid_channel"; // 错误的频道号。要区分认证错误
        public static final String AV_ERROR_INVALID_CODEC_TYPE = "invalid_codec_type"; // 错误的编码类型。
        public static final String AV_ERROR_INVALID_PARAMETERS = "invalid_parameters"; // 发送的参数有误
        public static final String AV_ERROR_NOTALLOWED = "notallowed"; // 设备不允许此操作
        public static final String AV_ERROR_VIDEO_NOTOPENED = "video_notopened"; // 要求上一个状态是OPEN/START而不是其他。
        /**
         * This is the execution-error form "auth_failure", distinct from the "usr" and "pwd"
         * authentication replies above.
         */
        public static final String AV_ERROR_AUTH_FAILURE = "auth_failure"; // 认证错误
        /**
         * Unlike the underscore-joined codes above, this value and the three below contain a
         * space, so a match must use the exact text.
         */
        public static final String AV_ERROR_INVALID_COMMAND = "invalid command"; // 无效命令
        public static final String AV_ERROR_PARAM_ERROR = "param error"; // 参数错误
        public static final String AV_ERROR_UNSUPPORT = "unsupport"; // 不支持
        public static final String AV_ERROR_OTHER_ERROR = "other error"; // 其他错误
        /**
         * 执行成功
         */
        public static final String AV_SUCCESS = "ok";

    }

    /**
     * 频道类型
     */
    public static class ChannelType {
        /**
         * "P":一画面
         */
        public final static String ONE = "P";
        /**
         * "N":四画面
         */
        public final static String FOUR = "N";
        /**
         * "Q":1画面3D
         */
        public final static String ONE_3D = "Q";
    }

    /**
     * Four zero-based channel indexes, 0 to 3, which can be used directly as array positions.
     */
    public static class Channel {
        /**
         * 0:1频道
         */
        public static final int FIRST = 0;
        /**
         * 1:2频道
         */
        public static final int SECOUND = 1;
        /**
         * 2:3频道
         */
        public static final int THIRD = 2;
        /**
         * 3:4频道
         */
        public static final int FOURTH = 3;

    }

    /**
     * Most values are PACKAGE_NAME plus a suffix; the three BROAD_CAST_STOP_* values are bare
     * strings without that prefix.
     */
    public static class Action {
        /**
         * Resolves to "com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE"; the fully qualified reference
         * names the same field that a plain PACKAGE_NAME would.
         */
        public static final String ACTION_COUNTRY_CHOOSE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "ACTION_COUNTRY_CHOOSE";

        // 广播事件
        public static final String BROAD_CAST_STOP_LIVE_VIEW = "stop_live_view";
        /**
         * Like the live-view stop action above, this value has no package prefix.
         */
        public static final String BROAD_CAST_STOP_PLAY_BACK = "stop_play_back";
        /**
         * The value is "stop_view_by_dev", not the field name spelled out, so only the value
         * matters when matching.
         */
        public static final String BROAD_CAST_STOP_VIEW_BY_DEV_DEL = "stop_view_by_dev";

        // 获取云，手机设备状态
        public static final String GET_DEVICES_STATE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "GET_DEVICES_STATE";
        // 云视通
        public static final String GET_FRONT_DEVICE_LIST = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "GET_FRONT_DEVICE_LIST";
        /**
         * Pairs with GET_FRONT_DEVICE_LIST; the two differ only in the GET_ or SET_ part of the
         * suffix.
         */
        public static final String SET_FRONT_DEVICE_LIST = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "SET_FRONT_DEVICE_LIST";

        public static final String ADD_DEVICE_BY_TYPE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "ADD_DEVICE_BY_TYPE";// 根据类型添加设备
        public static final String GET_SET_CONFIG_BY_HTTP = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "GET_SET_CONFIG_BY_HTTP";// 获取http相关参数设置
        public static final String GET_FRONT_DEVICE_STATUS_LIST = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "GET_FRONT_DEVICE_STATUS_LIST";// 得到前端设备状态

        /**
         * P2P广播通知动作
         */
        // 认证的结果
        public static final String RET_AUTH = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_AUTH";
        /**
         * The value drops the RET_ part: it is "com.welteren.gcd10000.TOO_MANY_CLIENT", so a
         * receiver must match that exact text.
         */
        public static final String RET_TOO_MANY_CLIENT = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "TOO_MANY_CLIENT";// 连接的客户端过多
        public static final String RET_OPENSTREAM = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_OPENSTREAM";// 打开视频流的结果
        public static final String RET_CLOSESTREAM = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_CLOSESTREAM";// 关闭视频流的结果
        public static final String RET_AUDIOSTART = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_AUDIOSTART";// 打开音频流的结果
        public static final String RET_AUDIOSTOP = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_AUDIOSTOP";// 关闭音频流的结果
        public static final String RET_SNAPSHOT = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SNAPSHOT";// 实时抓图的结果
        public static final String RET_SPEAK = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SPEAK"; // 对讲的结果
        public static final String RET_START_TALK = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_START_TALK";// *_TALK和*_SPEAK都表示对讲...
        public static final String RET_STOP_TALK = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_STOP_TALK";
        /**
         * START, CLOSE, PAUSE, SEEK, SPEED and MANAGE_CHANNEL playback results each have their own
         * action, so a receiver must register for each one it handles.
         */
        public static final String RET_PLAYBACK_START = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PLAYBACK_START";// 录像回放，。。
        public static final String RET_PLAYBACK_CLOSE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PLAYBACK_CLOSE";
        public static final String RET_PLAYBACK_PAUSE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PLAYBACK_PAUSE";
        public static final String RET_PLAYBACK_SEEK = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PLAYBACK_SEEK";
        public static final String RET_PLAYBACK_SPEED = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PLAYBACK_SPEED";
        public static final String RET_PLAYBACK_MANAGE_CHANNEL = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PLAYBACK_MANAGE_CHANNEL";
        /**
         * The cruise, normal, preset and track actions report operation results, while RET_PTZ_CAP
         * below reports capabilities.
         */
        public static final String RET_PTZ_CRUISE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PTZ_CRUISE"; // 云台巡航操作结果
        public static final String RET_PTZ_NORMAL = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PTZ_NORMAL"; // 云台基本操作结果（左右上下的转动）
        public static final String RET_PTZ_PRESET = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PTZ_PRESET"; // 云台预置设置的结果
        public static final String RET_PTZ_TRACK = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PTZ_TRACK"; // 云台的轨迹设置结果
        public static final String RET_PTZ_CAP = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_PTZ_CAP"; // 云台的能力获取返回值

        /**
         * SD card info, formatting progress and the format command each report on a separate
         * action.
         */
        public static final String RET_GET_SDCARD_INFO = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_SDCARD_INFO";
        public static final String RET_GET_SDCARD_FORMATTING_PROCESS = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_SDCARD_FORMATTING_PROCESS";

        public static final String RET_FORMAT_SDCARD = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_FORMAT_SDCARD";
        public static final String RET_REMOTE_REBOOT = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_REMOTE_REBOOT";
        public static final String RET_RESUME_FACTORY = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_RESUME_FACTORY";
        public static final String RET_MODIFY_PWD = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_MODIFY_PWD";
        public static final String RET_DEVICECAP = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_DEVICECAP";// 设备的能力集
        public static final String RET_DEVICEINFO = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_DEVICEINFO";// 设备的相关信息
        /**
         * Recording lookups come in two granularities, by month and by day, and each has its own
         * action.
         */
        public static final String RET_GET_RECORDINFO_BY_MONTH = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_RECORDINFO_BY_MONTH";// 按月获取录像信息
        public static final String RET_GET_RECORDINFO_BY_DAY = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_RECORDINFO_BY_DAY";// 按天获取录像信息

        /**
         * 共用的广播通知动作
         */
        public static final String RET_GET_OSD = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_OSD";// osd设置信息获取返回的结果
        /**
         * Get and set results use separate actions, here and in the pairs below, so a receiver can
         * tell a read reply from a write reply.
         */
        public static final String RET_SET_OSD = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_OSD";// osd设置信息设置返回的结果

        public static final String RET_GET_DEVICETIME = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_DEVICETIME";// 获取设备时间返回结果
        public static final String RET_SET_DEVICETIME = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_DEVICETIME";// 设置设备时间返回结果

        public static final String RET_GET_DST = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_DST";// 获取时间，夏令时
        public static final String RET_SET_DST = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_DST";// 设置时间，夏令时

        public static final String RET_GET_MIRROR_MODE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_MIRROR_MODE";// 获取镜像翻转设置
        public static final String RET_SET_MIRROR_MODE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_MIRROR_MODE";// 设置镜像翻转

        public static final String RET_GET_IRCUT_SETTING = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_IRCUT_SETTING";// 获取红外滤镜
        public static final String RET_SET_IRCUT_SETTING = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_IRCUT_SETTING";// 设置红外滤镜

        public static final String RET_GET_DEVICEQUALITY = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_DEVICEQUALITY";// 获取设备的参数
        public static final String RET_SET_DEVICEQUALITY = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_DEVICEQUALITY";// 设置设备的参数

        public static final String RET_GET_EMAIL_SETTING = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_EMAIL_SETTING";// 获取报警邮箱设定

        /**
         * Set counterpart of RET_GET_EMAIL_SETTING above.
         */
        public static final String RET_SET_EMAIL_SETTING = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_EMAIL_SETTING";
        public static final String RET_GET_MOTION = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_MOTION";// 获取移动侦测设置
        public static final String RET_SET_MOTION = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_MOTION";// 设置移动侦测
        public static final String RET_GET_CODEC_CFG = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_CODEC_CFG";// 获取视频编码设置
        public static final String RET_SET_CODEC_CFG = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_CODEC_CFG";// 设置视频编码
        public static final String RET_GET_RECORD_SCHEDULE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_RECORD_SCHEDULE";// 获取录像计划
        public static final String RET_SET_RECORD_SCHEDULE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_RECORD_SCHEDULE";// 设置录像计划

        /**
         * Field name and value differ: the value ends in RET_GET_NETWORK_INFO, so matching must
         * use the value.
         */
        public static final String RET_GET_NETCARD_INFO = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_NETWORK_INFO";// 获取网卡的网络信息
        public static final String RET_GET_NETCFG = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_NETCFG";// 获取有线网卡的网络信息
        public static final String RET_SET_NETCFG = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_NETCFG";// 设置有线网卡的网络信息
        public static final String RET_ENTER_AP_MODE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_ENTER_AP_MODE";// 进入AP模式
        public static final String RET_GET_AP_LIST = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_AP_LIST";// 获取AP列表

        public static final String RET_GET_WIFI_INFO = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_WIFI_INFO";// wifi信息的获取
        public static final String RET_SET_WIFI_INFO = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_SET_WIFI_INFO";// wifi信息的设置

        /**
         * Upgrade start, stop, status and firmware list results each report on a separate action.
         */
        public static final String RET_START_UPGRADE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_START_UPGRADE";// 启动升级
        public static final String RET_STOP_UPGRADE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_STOP_UPGRADE";// 停止升级
        public static final String RET_GET_UPGRADE_STATUS = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_UPGRADE_STATUS";// 获取升级状态
        public static final String RET_GET_FIREWARE_DESC_LIST = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_GET_FIREWARE_DESC_LIST";// 获取固件描述列表

        /**
         * Resolves to "com.welteren.gcd10000.RET_MESSAGE".
         */
        public static final String RET_MESSAGE = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_MESSAGE";
    }

    /**
     * Its RET_AUTH has the same value as Action.RET_AUTH, so both fields name one action string
     * and either can be used when sending or filtering.
     */
    public static class P2P {
        // 认证的结果
        public static final String RET_AUTH = com.welteren.gcd10000.global.Constants.PACKAGE_NAME + "RET_AUTH";
    }
}
