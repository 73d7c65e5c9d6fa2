package com.welteren.c365.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.welteren.c365.R;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.MonitorInfo;
import com.welteren.c365.util.NetConnUtil;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.PageIndicatorsView;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lingdian.common.tools.util.Tools;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    private static final String TAG = "LiveViewFragment";

    /**
     * 通道模式
     */
    private enum ChannelType {
        ONE, FOUR, NINE, HEX
    }

    private static final int RIGHT_SLIP = 0;
    private static final int LEFT_SLIP = 1;
    private static final int FLING_MIN_DISTANCE = 20;
    // 设置清晰度
    private static final int SET_QUILITY_PREPARE = 130;
    private static final int SET_QUILITY_FINISHED = 140;

    private static final int SET_RECONNECT_PREPARE = 150;
    private static final int SET_RECONNECT_FINISHED = 160;

    /**
     * 关闭单个设备
     */
    private static final int CLOSE_SINGLE_DEVICE = 170;
    private static final int SET_TEXT_TITLE = 180;

    private static final String RATE_LINK = "-";
    private static final String RATE_KB = "KB/s";

    /**
     * 控制条的三种状态 : 清晰度，画面分割，ptz
     */
    private static final int CONTROL_BAR_VIEW_QUALITY = 10, CONTROL_BAR_VIEW_SPLITE = 20,
            CONTROL_BAR_VIEW_PTZ = 30;

    private static final int REQUEST_ADD_SINGLE_CHANNEL = 11000;
    private static final int REQUEST_ADD_MORE_CHANNEL = 12000;
    private static final int UPDATE_MONIOR_VIEW_PARAMS = 14000;
    // 弹出框刷新时间
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Sends SET_QUILITY_FINISHED only while the quality dialog is still up. exitDialog
            // must be non-null by the time this runs. A RET_SET_DEVICEQUALITY reply removes this
            // callback first.
            if (exitDialog.isShowing()) {
                handler.sendEmptyMessage(SET_QUILITY_FINISHED);
            }
        }
    };
    // 重新连接
    private Runnable reconnectRunnable = new Runnable() {

        @Override
        public void run() {
            // Removed by the RET_AUTH branch once no slot is waiting for reconnection, so it only
            // fires while offLineDid is non-empty.
            handler.sendEmptyMessage(SET_RECONNECT_FINISHED);
        }
    };
    // 通过这个变量屏蔽与音频相关逻辑
    private boolean isSupportAudio = false;
    ImageView mReduce_focus, mPlus_foucs;
    // 数据队列
    private ArrayList<MonitorInfo> devices = new ArrayList<MonitorInfo>(16);
    private ArrayList<MonitorInfo> totalDevices;
    private ArrayList<MonitorInfo> nextDecices;
    //设置
    private ImageView mImgStopAll, mImgStopAllLand, mImgStopSingle, mImgStopSingleLand, mImgOne, mImgOneLand, mImgFour, mImgFourLand, mImgNine, mImgNineLand, mImgHex, mImgHexLand, mImgSound, mImgSoundLand, mImgPtz, mImgPtzLand,
            mImgQuality, mImgQualityLand, mImgRecord, mImgRecordLand, mImgCapture, mImgCaptureLand,
            mImgZoomOut, mImgZoomOutLand, iv_ptz_up, iv_ptz_down, iv_ptz_right, iv_ptz_left,
            land_iv_plus, land_iv_plus_foucus, land_iv_ptz_up, land_iv_ptz_down, land_iv_ptz_right, land_iv_ptz_left,
            land_iv_reduce, land_iv_reduce_focus;
    // PTZ
    private RelativeLayout mHeaderBar, mControlBar, id_layout_ptz_operate, land_showPtz, id_layout_ptz_operate_focus, id_land_layout_ptz_operate_focus,
            id_land_layout_ptz_operate, showPtz;
    private RelativeLayout mLandModeBar;
    //monitor
    private ImageView mLeftBtn, mRightBtn;
    private MonitorView monitorView;
    private LinearLayout monitorContent;
    private int channelCurSelected = 0;
    private MonitorInfo curSelectedMonitor;
    // hd标清
    private TextView lowQuality, midQuality, highQuality, lowQualityLand, midQualityLand, highQualityLand;
    private PageIndicatorsView indicatorsView, indicatorsViewLand;
    private TextView mTitle;

    private String quality_hd, quality_smooth, quality_distinct;
    private Message message;
    private boolean fullScreen = false, isHidden = false;
    private FrameLayout mModeBar;
    private HorizontalScrollView mLandControlBar;
    /**
     * 控制栏
     */
    private CheckBox land_ptz_auto, land_ptz_preset_point, land_ptz_focus, land_ptz_aperture, land_ptz_focal_length;
    private LinearLayout ptzLLayout, qualityLLayout, modeLLayout, ptzLLayoutLand, qualityLLayoutLand, modeLLayoutLand;
    private long lastClickTime = 0;
    private GestureDetector gestureDetector;
    TextView mPtzTitle;
    // ptz控制按钮,预置点，可移动的巡航
    private CheckBox ptz_auto, ptz_preset_point, ptz_cruise, ptz_focus, ptz_zoom;
    // ptz附属功能界面
    private LinearLayout id_ptz_auto_operate, id_land_ptz_auto_operate;
    LinearLayout ll_all_content;
    // 能否使用调焦功能
    private boolean isSupportPTZ = false;

    private int hiddenSelected = 0;
    /**
     * 设置清晰度
     */
    private Dialog exitDialog;
    /**
     * 获取返回当前选中通道
     */
    private int myPosition = -1;
    /**
     * Despite the name, this holds slot positions (indices into devices), not DIDs. Each position
     * appears at most once.
     */
    private List<Integer> offLineDid = new ArrayList<Integer>();
    private List<Integer> offLinePositions = new ArrayList<>();
    private StringBuilder nickName = new StringBuilder();
    private int channelOldSelected = 0;
    /**
     * 判断是不是切换了通道
     */
    private boolean isChannelChange = false;
    private int channelSupportAudio = -1;

    private AnimationDrawable animation;

    private Boolean isBackByLandscape = false;
    private Bitmap initBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    private SharedPreferences session;
    private PopupWindow window;
    private ArrayList<MonitorInfo> playDevices;//正在播放视频的设备
    private ArrayList<MonitorInfo> openLists;//需要开启的设备
    private ArrayList<MonitorInfo> closeLists;//需要关闭的设备
    private ChannelType channelType;
    private ChannelType isInitMode;

    private SlidingMenu mSlidingMenu;
    private NetConnUtil netConn;
    AlertDialog dialogCruise;
    ImageView mPlus, mReduce;
    Button mCallPreset, mEditPreset;
    Spinner sp_preset_point, sp_residence_time, sp_cruise_speed;
    EditText mPresetCruise;

    private int codecId = 0;

    // 定时器
    private Timer mTimer;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // action must be non-null: a switch on a null String throws NullPointerException
            // before any case is tested.
            switch (action) {
                case "com.welteren.gcd10000.RET_SET_DEVICEQUALITY": {
                    if (exitDialog != null) {
                        if (exitDialog.isShowing()) {
                            exitDialog.dismiss();
                            // The pending runnable is cancelled only when the dialog was still
                            // showing. Otherwise it has already fired or was never needed.
                            handler.removeCallbacks(runnable);
                        }
                    }
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        resetImageQuality(curSelectedMonitor.getQuality());
                        ToastUtil.showToast(mActivity, getString(R.string.set_quality_success));
                        // This local shadows the nickName field. The title is built as nickname,
                        // then "-" and the 1-based channel if the device has more than one
                        // channel, then "-" and the quality label. For example, nickname "Cam",
                        // channel 2 of 4, quality 1 gives "Cam-3-" plus quality_distinct.
                        StringBuilder nickName = new StringBuilder(curSelectedMonitor.getNickName());
                        if (curSelectedMonitor.getChannelSize() > 1) {
                            nickName.append(RATE_LINK).append(curSelectedMonitor.getChannel() + 1);
                        }
                        // Qualities 0, 4 and 5 map to the smooth label, 1 to 3 to distinct, and 6
                        // to hd. Any other value adds no quality suffix.
                        switch (curSelectedMonitor.getQuality()) {
                            case 5:
                            case 4:
                            case 0:
                                nickName.append(RATE_LINK).append(quality_smooth);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                nickName.append(RATE_LINK).append(quality_distinct);
                                break;
                            case 6:
                                nickName.append(RATE_LINK).append(quality_hd);
                                StringBuffer nickNames = new StringBuffer();
                                // Choosing quality 6 retitles every online playing device whose
                                // quality is outside 1 to 3 with the smooth label. nickNames is
                                // cleared on each pass so titles do not accumulate.
                                for (MonitorInfo monitorInfo : playDevices) {
                                    if (!monitorInfo.isOffLine()) {
                                        switch (monitorInfo.getQuality()) {
                                            case 1:
                                            case 2:
                                            case 3:
                                                break;
                                            default:
                                                nickNames.setLength(0);
                                                nickNames.append(monitorInfo.getNickName());
                                                if (monitorInfo.getChannelSize() > 1) {
                                                    nickNames.append(RATE_LINK).append(monitorInfo.getChannel() + 1);
                                                }
                                                nickNames.append(RATE_LINK).append(quality_smooth);
                                                monitorView.setTextTitle(monitorInfo.getPosition(), nickNames.toString());
                                                break;
                                        }
                                    }

                                }
                                break;
                        }
                        // This must come after the loop. The loop may have given the selected slot
                        // the smooth label, and this overwrites it with the title built above.
                        monitorView.setTextTitle(curSelectedMonitor.getPosition(), nickName.toString());

                        if (isSupportAudio) {
                            DevicesManage.getInstance().openAudioStream(curSelectedMonitor.getDid(), String.valueOf(curSelectedMonitor.getChannel()));
                        }
                    } else {
                        ToastUtil.showToast(mActivity, getString(R.string.set_quality_failed));
                    }
                }
                break;
                case "com.welteren.gcd10000.RET_GET_DEVICEQUALITY": {
                    // Replies are ignored while the fragment is hidden, so titles and quality
                    // controls are only updated when visible.
                    if (isHidden) {
                        return;
                    }
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        String did = intent.getStringExtra("DID");
                        String channel = intent.getStringExtra("channel");
                        ImageQualityVO imageQuality = (ImageQualityVO) intent.getExtras().get("imageQuality");
                        if (Tools.isEmpty(imageQuality)
                                || Tools.isEmpty(imageQuality.getVideo())) {
                            return;
                        }
                        int quality = Integer.valueOf(imageQuality.getVideo().getQuality());
                        int position = -1;
                        // channel must be a decimal string; parseInt throws NumberFormatException
                        // otherwise.
                        int ichannel = Integer.parseInt(channel);
                        boolean isNotIPC = false;
                        // The first playing device with the same DID and channel wins. If none
                        // matches, position stays -1 and nothing is updated.
                        for (MonitorInfo monitorInfo : playDevices) {
                            if (monitorInfo.getDid().equals(did) && monitorInfo.getChannel() == ichannel) {
                                position = monitorInfo.getPosition();
                                if (monitorInfo.getChannelSize() > 1) {
                                    isNotIPC = true;
                                }
                                break;
                            }
                        }
                        if (position != -1) {
                            // position is used both as an index into devices and as the slot in
                            // monitorView.
                            StringBuilder nickName = new StringBuilder(devices.get(position).getNickName());
                            devices.get(position).setQuality(quality);
                            // Only the selected slot drives the quality controls; other slots just
                            // get a new title.
                            if (position == channelCurSelected) {
                                resetImageQuality(quality);
                            }
                            if (isNotIPC) {
                                nickName.append(RATE_LINK).append(ichannel + 1);
                            }
                            switch (quality) {
                                case 5:
                                case 4:
                                case 0:
                                    nickName.append(RATE_LINK).append(quality_smooth);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    nickName.append(RATE_LINK).append(quality_distinct);
                                    break;
                                case 6:
                                    nickName.append(RATE_LINK).append(quality_hd);
                                    break;
                            }
                            monitorView.setTextTitle(position, nickName.toString());
                        }

                    } else {
                        return;
                    }
                }
                break;
                case "com.welteren.gcd10000.RET_OPENSTREAM": {
                    // The "channel" extra is read into position but passed on as the channel.
                    // Quality is only requested when the stream opened successfully.
                    int position = Integer.parseInt(intent.getStringExtra("channel"));
                    String did = intent.getStringExtra("DID");
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        getVideoQuility(did, String.valueOf(position));
                    }
                    return;
                }
                case "com.welteren.gcd10000.RET_AUTH": {
                    if (isHidden) {
                        return;
                    }
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        if (offLineDid.size() != 0) {
                            String did = intent.getStringExtra("DID");
                            Iterator iterator = offLineDid.iterator();
                            // Cleared on every reply so that removeAll below removes only this
                            // reply's matches.
                            offLinePositions.clear();
                            while (iterator.hasNext()) {
                                int position = (int) iterator.next();
                                MonitorInfo monitorInfo = devices.get(position);
                                String accountDID = monitorInfo.getDid();
                                // Every waiting slot showing this DID is restarted, so one
                                // authentication can revive several channels of the same device.
                                if (accountDID.equals(did)) {
                                    startPlayByReconncet(monitorInfo);
                                    offLinePositions.add(position);
                                }

                            }
                        } else {
                            return;
                        }

                    } else {
                        return;
                    }
                    // Matches are collected and removed after the loop rather than inside it,
                    // since removing from offLineDid during iteration would make the iterator
                    // fail.
                    offLineDid.removeAll(offLinePositions);
                    // Once no slot waits for reconnection, the pending reconnect message is
                    // cancelled.
                    if (offLineDid.size() == 0) {
                        handler.removeCallbacks(reconnectRunnable);
                    }
                }
                break;
                case "com.welteren.gcd10000.RET_CLOSESTREAM":
                    break;
                case "stop_live_view":
                    // FOUR uses closeAllVideo; every other initial mode goes through
                    // closeAllVideoByInitMode with that mode.
                    if (isInitMode == ChannelType.FOUR) {
                        closeAllVideo(true, true);
                    } else {
                        closeAllVideoByInitMode(true, isInitMode, true);
                    }
                    break;
                case "stop_view_by_dev":
                    if (isInitMode == ChannelType.FOUR) {
                        closeAllVideo(true, true);
                    } else {
                        closeAllVideoByInitMode(true, isInitMode, true);
                    }
                    break;
                case "com.welteren.gcd10000.RET_AUDIOSTART":
                    break;
                case "com.welteren.gcd10000.RET_AUDIOSTOP":
                    break;
                case "com.welteren.gcd10000.GET_DEVICES_STATE":
                    if (isHidden) {
                        return;
                    }
                    // Device state is only acted on while some slot waits for reconnection. Status
                    // 1 starts verification with the credentials FList holds for that DID.
                    if (offLineDid.size() > 0) {
                        String did = intent.getStringExtra("DID");
                        int status = intent.getIntExtra("status", 0);
                        if (1 == status) {
                            FList fList = FList.getInstance();
                            DeviceInfo info = fList.getDeviceInfoById(did);
                            DevicesManage.getInstance().verification(did, info.getUserName(), info.getPassWord());
                        }
                    }
                    break;
                case "MonitorView_RECORD_DEVICE_SUCCESS":
                    if (isHidden) {
                        return;
                    }
                    // -1 is the default when the extra is absent, and then nothing happens.
                    myPosition = intent.getIntExtra("position", -1);
                    if (myPosition != -1) {
                        MonitorInfo monitorInfo = devices.get(myPosition);
                        DevicesManage.getInstance().checkStatus(monitorInfo.getDid());
                        // 8 and 0 are View.GONE and View.VISIBLE, so one overlay of the slot is
                        // hidden and the other shown.
                        monitorView.setViewVisibility(19000, 8, monitorInfo.getPosition());
                        monitorView.setViewVisibility(16000, 0, monitorInfo.getPosition());
                        handler.sendEmptyMessage(SET_RECONNECT_PREPARE);
                        // The contains check keeps each slot in offLineDid only once.
                        if (!offLineDid.contains(myPosition)) {
                            offLineDid.add(myPosition);
                        }

                        // The failed slot becomes the selected one. isChannelChange is set only
                        // when the selection actually moved.
                        channelOldSelected = channelCurSelected;
                        channelCurSelected = myPosition;
                        if (channelOldSelected != channelCurSelected) {
                            isChannelChange = true;
                        }
                        cutMonitor(channelCurSelected);
                        // curSelectedMonitor is refreshed after cutMonitor, so it always matches
                        // channelCurSelected.
                        curSelectedMonitor = devices.get(channelCurSelected);
                    }
                    break;
                case "android.net.conn.CONNECTIVITY_CHANGE":
                    if (!isHidden) {
                        ConnectivityManager connectMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        @SuppressWarnings("deprecation")
                        NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // This path is taken when both mobile and Wi-Fi info exist. When neither
                        // is connected, every online playing device is closed; offline ones are
                        // left as they are.
                        if (mobNetInfo != null && wifiNetInfo != null) {
                            if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {
                                //当网络断开的时候
                                Toast.makeText(mActivity, getString(R.string.network_change), Toast.LENGTH_LONG).show();
                                for (MonitorInfo monitorInfo : playDevices) {
                                    if (!monitorInfo.isOffLine()) {
                                        closeSingleVideoByOnline(monitorInfo);
                                    }
                                }
                            } else {
                                //当网络重新连接的时候
                                if (playDevices.size() > 0) {
                                    // When checkConn reports 2 and mobile data has not been
                                    // allowed, the user must confirm before reconnecting. OK sets
                                    // allowMobNet, so later reconnects skip this prompt. Cancel
                                    // leaves the streams closed.
                                    if (2 == netConn.checkConn()
                                            && !((MainActivity) mActivity).allowMobNet) {
                                        // setCancelable(false) forces an explicit OK or Cancel
                                        // choice.
                                        new AlertDialog.Builder(mActivity)
                                                .setTitle(getString(R.string.dialog_net_check_title))
                                                .setMessage(getString(R.string.dialog_net_check_message))
                                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        autoConnByNetConn();
                                                        ((MainActivity) mActivity).allowMobNet = true;
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {

                                                    }
                                                })
                                                .setCancelable(false)
                                                .show();
                                    } else {
                                        autoConnByNetConn();
                                    }
                                }
                            }
                        } else if (mobNetInfo == null && wifiNetInfo != null) {

                            if (!wifiNetInfo.isConnected()) {
                                //当网络断开的时候
                                Toast.makeText(mActivity, getString(R.string.network_change), Toast.LENGTH_LONG).show();
                                for (MonitorInfo monitorInfo : playDevices) {
                                    if (!monitorInfo.isOffLine()) {
                                        closeSingleVideoByOnline(monitorInfo);
                                    }
                                }
                            } else {
                                //当网络重新连接的时候
                                if (playDevices.size() > 0) {
                                    for (MonitorInfo monitorInfo : playDevices) {
                                        if (monitorInfo.isOffLine()) {
                                            autoConnect(monitorInfo);
                                        }
                                    }
                                }
                            }
                        }

                    }

                    break;

            }

        }

    };

}
