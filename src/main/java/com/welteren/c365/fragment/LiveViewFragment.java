/*
 * Drives an Android live camera wall. MonitorView lays out the tiles, DevicesManage opens and
 * closes the video stream of each channel, and the broadcast results become tile titles, quality
 * highlights, spinners and refresh icons. devices holds one MonitorInfo per tile position,
 * totalDevices holds the chosen channels and playDevices holds the open streams; each page change
 * compares the visible page with playDevices to decide what to open and what to close. isInitMode
 * records the grid the views were built for and channelType records what is shown now, and most
 * actions branch on both. handler runs the UI work sent by the receiver, CodeRateTimerTask and the
 * delayed timeouts.
 */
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
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lingdian.common.tools.util.Tools;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.welteren.c365.activity.AddSingleChannelActivity;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.text.TextUtils;
import com.welteren.c365.MyApplication;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.gcd10000.core.device.custom.Monitor;
import android.preference.PreferenceManager;
import com.welteren.c365.activity.AddMoreChannelActivity;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.view.ChannelVO;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import com.welteren.core.utils.PublicFunction;
import android.os.Environment;
import com.welteren.c365.util.MediaManager;
import android.util.Log;
import com.welteren.core.FfmpegIF;
import java.nio.ByteBuffer;
import java.util.TimerTask;

/*
 * Live view logic for switching channel layouts, PTZ, zoom, audio, recording
 * and closing video streams.
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    private static final String TAG = "LiveViewFragment";

    /**
     * 通道模式
     */
    private enum ChannelType {
        /**
         * ONE shows one enlarged tile, while FOUR, NINE and HEX show pages of 4, 9 and 16 tiles.
         * isInitMode only ever holds one of the three grid values; channelType can also hold ONE.
         */
        ONE, FOUR, NINE, HEX
    }

    /**
     * Action codes that handlerFlingByNetConn passes to doSingleResult, doMoreResult and their
     * ByInitMode, ByNine and ByHex variants. FLING_MIN_DISTANCE is the pixel threshold for the
     * horizontal distance between the down and up events of a fling.
     */
    private static final int RIGHT_SLIP = 0;
    private static final int LEFT_SLIP = 1;
    private static final int FLING_MIN_DISTANCE = 20;
    // 设置清晰度
    private static final int SET_QUILITY_PREPARE = 130;
    /**
     * What codes for handler. SET_QUILITY_PREPARE shows the blocking wait dialog and posts
     * runnable with a 10000 ms delay. SET_QUILITY_FINISHED is sent by that runnable and shows the
     * timeout toast if the dialog is still up. When the answer arrives first, the
     * RET_SET_DEVICEQUALITY case cancels the pending runnable.
     */
    private static final int SET_QUILITY_FINISHED = 140;

    /**
     * Reconnect pair. SET_RECONNECT_PREPARE posts reconnectRunnable 10000 ms ahead.
     * SET_RECONNECT_FINISHED, sent by that runnable, takes one position off offLineDid and shows
     * the refresh icon if that tile is still offline.
     */
    private static final int SET_RECONNECT_PREPARE = 150;
    private static final int SET_RECONNECT_FINISHED = 160;

    /**
     * 关闭单个设备
     */
    private static final int CLOSE_SINGLE_DEVICE = 170;
    /**
     * CLOSE_SINGLE_DEVICE and SET_TEXT_TITLE are sent by CodeRateTimerTask from the Timer thread,
     * so the tile changes they cause happen in handleMessage instead. arg1 carries the tile
     * position; for titles, obj carries the finished text.
     */
    private static final int SET_TEXT_TITLE = 180;

    /**
     * Separator for tile titles of the form nickname-channel-quality. Channel numbers are shown
     * one-based, so channel index 2 appears as 3.
     */
    private static final String RATE_LINK = "-";
    private static final String RATE_KB = "KB/s";

    /**
     * 控制条的三种状态 : 清晰度，画面分割，ptz
     */
    private static final int CONTROL_BAR_VIEW_QUALITY = 10, CONTROL_BAR_VIEW_SPLITE = 20,
            CONTROL_BAR_VIEW_PTZ = 30;

    /**
     * Request codes matched in onActivityResult. REQUEST_ADD_SINGLE_CHANNEL puts one returned
     * channel into the selected tile, and REQUEST_ADD_MORE_CHANNEL replaces the whole selection
     * with the returned list.
     */
    private static final int REQUEST_ADD_SINGLE_CHANNEL = 11000;
    private static final int REQUEST_ADD_MORE_CHANNEL = 12000;
    /**
     * Handler code sent after an orientation change. It gives monitorContent the full width, and
     * the full height in fullScreen or the device_img_h dimension otherwise.
     */
    private static final int UPDATE_MONIOR_VIEW_PARAMS = 14000;
    // 弹出框刷新时间
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Runs 10000 ms after a SET_QUILITY_PREPARE. When the answer came earlier, the
            // receiver already dismissed the dialog and removed this callback, so a dialog that is
            // still showing here means no answer came in time.
            if (exitDialog.isShowing()) {
                handler.sendEmptyMessage(SET_QUILITY_FINISHED);
            }
        }
    };
    // 重新连接
    private Runnable reconnectRunnable = new Runnable() {

        @Override
        public void run() {
            // Only forwards to handler, so the offline check runs in handleMessage. The RET_AUTH
            // case removes every pending post of this runnable once offLineDid is empty.
            handler.sendEmptyMessage(SET_RECONNECT_FINISHED);
        }
    };
    // 通过这个变量屏蔽与音频相关逻辑
    private boolean isSupportAudio = false;
    /**
     * Portrait focus buttons: mPlus_foucs sends focus_far and mReduce_focus sends focus_near to
     * the selected channel through ptzNormal.
     */
    ImageView mReduce_focus, mPlus_foucs;
    // 数据队列
    private ArrayList<MonitorInfo> devices = new ArrayList<MonitorInfo>(16);
    /**
     * 设备总数
     */
    private ArrayList<MonitorInfo> totalDevices;
    /**
     * 即将送显的设备
     */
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
    /**
     * Landscape twin of mModeBar. landscapeScreen shows it, portraitScreen hides it, and
     * hideOrShowLandscape toggles it on single taps while fullScreen is set.
     */
    private RelativeLayout mLandModeBar;
    //monitor
    private ImageView mLeftBtn, mRightBtn;
    /**
     * Replaced by a new MonitorView whenever the tile grid is rebuilt: by initMonitor and its
     * Nine, Hex and ByOther variants, and by the reset branches of the close methods. Every tile
     * call goes through the current instance, so a caller must not hold on to an older one.
     */
    private MonitorView monitorView;
    /**
     * Container for the tile grid. Each rebuild calls removeAllViews on it first, and
     * UPDATE_MONIOR_VIEW_PARAMS changes its height.
     */
    private LinearLayout monitorContent;
    /**
     * 暂存当前选择的频道
     */
    private int channelCurSelected = 0;
	/* 当前选中的摄像头和支持摄像头 */
    private MonitorInfo curSelectedMonitor;
    // hd标清
    private TextView lowQuality, midQuality, highQuality, lowQualityLand, midQualityLand, highQualityLand;
    /**
     * setPageInfo takes a current value and a total. Grid modes pass pages: channelCurSelected 6
     * with channelTotal 8 in FOUR gives page 1 of 2. Single view passes the tile index and the
     * tile count instead: 6 of 8.
     */
    private PageIndicatorsView indicatorsView, indicatorsViewLand;
    /**
     * Shows real_preview normally and electronic_enlargement while digital zoom is on. Every path
     * that turns zoom off sets real_preview again.
     */
    private TextView mTitle;

    /**
     * Loaded in initData and appended to tile titles: quality_smooth for codes 0, 4 and 5,
     * quality_distinct for codes 1 to 3, and quality_hd for code 6.
     */
    private String quality_hd, quality_smooth, quality_distinct;
    /**
     * Assigned by CodeRateTimerTask on the Timer thread for each message it sends. A new Message
     * is obtained every time, so the field only ever holds the latest one.
     */
    private Message message;
    /**
     * fullScreen is true while the landscape layout is applied. isHidden mirrors the last
     * onHiddenChanged value. While it is true, the receiver ignores the quality-query, auth,
     * device-state, refresh and connectivity broadcasts.
     */
    private boolean fullScreen = false, isHidden = false;
    /**
     * Portrait split-mode bar. Its height plus the height of mControlBar places the preset and
     * cruise popup above both bars.
     */
    private FrameLayout mModeBar;
    /**
     * Landscape control strip. hideOrShowLandscape reads its visibility as the current state and
     * toggles it together with mLandModeBar.
     */
    private HorizontalScrollView mLandControlBar;
    /**
     * 控制栏
     */
    private CheckBox land_ptz_auto, land_ptz_preset_point, land_ptz_focus, land_ptz_aperture, land_ptz_focal_length;
    /**
     * Containers for the PTZ, quality and split-mode panels in portrait and in landscape.
     * controlBarView selects the panel that resetControlBarStatus shows.
     */
    private LinearLayout ptzLLayout, qualityLLayout, modeLLayout, ptzLLayoutLand, qualityLLayoutLand, modeLLayoutLand;
    /**
     * Time of the last accepted record click, in milliseconds. A record click less than 3000 ms
     * after it is ignored. The field starts at 0, so the first click always passes.
     */
    private long lastClickTime = 0;
    /**
     * Built in initData from onGestureListener. Each tile's touch listener passes events to it
     * after updating the selection.
     */
    private GestureDetector gestureDetector;
    TextView mPtzTitle;
    // ptz控制按钮,预置点，可移动的巡航
    private CheckBox ptz_auto, ptz_preset_point, ptz_cruise, ptz_focus, ptz_zoom;
    // ptz附属功能界面
    private LinearLayout id_ptz_auto_operate, id_land_ptz_auto_operate;
    LinearLayout ll_all_content;
    // 能否使用调焦功能
    private boolean isSupportPTZ = false;

    /**
     * Selection saved by onHiddenChanged when streams were playing. startAutoPlayByHidden restores
     * it and then sets it back to 0.
     */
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
     * Queue of positions waiting to reconnect, filled by autoConnect and by the refresh broadcast.
     * SET_RECONNECT_FINISHED takes the head, RET_AUTH removes the positions it restarted, and
     * hiding the fragment empties it.
     */
    private List<Integer> offLineDid = new ArrayList<Integer>();
    /**
     * Scratch list that each successful RET_AUTH refills with the positions it restarted; those
     * positions are then removed from offLineDid by value.
     */
    private List<Integer> offLinePositions = new ArrayList<>();
    /**
     * A single StringBuilder that CodeRateTimerTask reuses for every title. toString copies the
     * text before it is posted, so the next setLength(0) does not change a queued title. The
     * receiver uses local builders of the same name.
     */
    private StringBuilder nickName = new StringBuilder();
    /**
     * Previous selection. Touch handling and the refresh broadcast compare it with
     * channelCurSelected to set isChannelChange.
     */
    private int channelOldSelected = 0;
    /**
     * 判断是不是切换了通道
     */
    private boolean isChannelChange = false;
    /**
     * Index into devices of the tile whose audio stream is open. resetSupportAudio sets it, and
     * cutMonitor and cutMonitorByInitMode move it. It is -1 until audio is first opened.
     */
    private int channelSupportAudio = -1;

    /**
     * Portrait recording animation, kept so that stopVideoImage can stop it. startVideoImage
     * starts the landscape animation but does not store it.
     */
    private AnimationDrawable animation;

    // 隐藏之前最后的横屏状态
    private Boolean isBackByLandscape = false;
    /**
     * A one-pixel RGB_565 bitmap. It is passed to updateMoreVFrame of each tile whose stream is
     * closed, replacing the last picture on that tile.
     */
    private Bitmap initBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    /**
     * Default SharedPreferences, loaded on the first PTZ move. ptzAuto reads ptz_speed from it.
     */
    private SharedPreferences session;
    /**
     * The latest preset and cruise popup. showOperatePresetCruise creates a new one on each call.
     */
    private PopupWindow window;
    /**
     * 当前送显的设备
     */
    private ArrayList<MonitorInfo> playDevices;//正在播放视频的设备
    /**
     * openLists and closeLists are scratch lists that each page comparison refills. openLists gets
     * page entries that are not yet playing, and closeLists gets playing entries that are not on
     * the page.
     */
    private ArrayList<MonitorInfo> openLists;//需要开启的设备
    private ArrayList<MonitorInfo> closeLists;//需要关闭的设备
    /**
     * What is on screen now, including ONE for a single enlarged tile.
     */
    private ChannelType channelType;
    /**
     * The grid the current tile views were built for. Single view, paging and orientation code use
     * it to choose between the four-grid methods and the NINE and HEX methods.
     */
    private ChannelType isInitMode;

    /**
     * Taken from MainActivity in initData. control switches its touch mode with the orientation.
     */
    private SlidingMenu mSlidingMenu;
    /**
     * Reports the connection type. A MOB_CONN result brings up the mobile-data dialog unless
     * MainActivity.allowMobNet is already set.
     */
    private NetConnUtil netConn;
    /**
     * The cruise dialog. The btn_close case dismisses it and sets the field to null.
     */
    AlertDialog dialogCruise;
    ImageView mPlus, mReduce;
    Button mCallPreset, mEditPreset;
    Spinner sp_preset_point, sp_residence_time, sp_cruise_speed;
    EditText mPresetCruise;

    /**
     * Codec id last reported by updateMoreDataAVInfo for the selected channel. The record button
     * reads it.
     */
    private int codecId = 0;

    // 定时器
    private Timer mTimer;

    /**
     * Registered by regFilter from initData and unregistered in onDestroy. It is registered
     * without a handler, so onReceive runs on the main thread, where the click and gesture code
     * also edits devices and playDevices.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            switch (action) {
                // Answer to a setImageQuality request. The wait dialog and its timeout are removed
                // first, whether the result is ok or not.
                case "com.welteren.gcd10000.RET_SET_DEVICEQUALITY": {
                    if (exitDialog != null) {
                        if (exitDialog.isShowing()) {
                            exitDialog.dismiss();
                            handler.removeCallbacks(runnable);
                        }
                    }
                    // curSelectedMonitor already holds the requested quality, because
                    // setImageQuality stored it before sending the request, so the highlight and
                    // the title use that value. Example: nickname Gate on a 4-channel device,
                    // channel index 1 and quality 1 give Gate-2, then a separator and the
                    // quality_distinct label.
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        resetImageQuality(curSelectedMonitor.getQuality());
                        ToastUtil.showToast(mActivity, getString(R.string.set_quality_success));
                        StringBuilder nickName = new StringBuilder(curSelectedMonitor.getNickName());
                        if (curSelectedMonitor.getChannelSize() > 1) {
                            nickName.append(RATE_LINK).append(curSelectedMonitor.getChannel() + 1);
                        }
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
                            // The HD case also relabels every online stream in playDevices whose
                            // quality is not 1, 2 or 3 with the smooth label; this matches the
                            // stream that keepOnlyHigh moved from 6 to 5. The loop also covers the
                            // selected stream, and the setTextTitle after the switch then replaces
                            // its title with the HD label.
                            case 6:
                                nickName.append(RATE_LINK).append(quality_hd);
                                StringBuffer nickNames = new StringBuffer();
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
                        monitorView.setTextTitle(curSelectedMonitor.getPosition(), nickName.toString());

                        // While audio is on, the selected channel's audio stream is opened again
                        // after a successful quality change.
                        if (isSupportAudio) {
                            DevicesManage.getInstance().openAudioStream(curSelectedMonitor.getDid(), String.valueOf(curSelectedMonitor.getChannel()));
                        }
                    } else {
                        ToastUtil.showToast(mActivity, getString(R.string.set_quality_failed));
                    }
                }
                break;
                // Answer to getDeviceImageQuality, which is requested after each successful stream
                // open and each time the quality bar opens. The DID and channel are matched
                // against playDevices to find the tile position, and the quality is stored on the
                // devices entry at that position.
                case "com.welteren.gcd10000.RET_GET_DEVICEQUALITY": {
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
                        // The quality arrives as a string. A non-numeric value makes
                        // Integer.valueOf throw NumberFormatException out of onReceive; the
                        // channel extra is parsed the same way.
                        int quality = Integer.valueOf(imageQuality.getVideo().getQuality());
                        int position = -1;
                        int ichannel = Integer.parseInt(channel);
                        boolean isNotIPC = false;
                        // position stays -1 when the answer is for a stream that is no longer in
                        // playDevices, such as one closed while the request was pending. Nothing
                        // is updated in that case.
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
                            StringBuilder nickName = new StringBuilder(devices.get(position).getNickName());
                            devices.get(position).setQuality(quality);
                            // Only the selected tile drives the low, mid and high highlight; other
                            // tiles just get a new title.
                            if (position == channelCurSelected) {
                                resetImageQuality(quality);
                            }
                            // isNotIPC is true for devices with more than one channel, whose
                            // titles add the one-based channel number.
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
                // position here holds the channel number taken from the channel extra. On ok, a
                // quality query starts on a new thread; its answer arrives as
                // RET_GET_DEVICEQUALITY and labels the tile.
                case "com.welteren.gcd10000.RET_OPENSTREAM": {
                    int position = Integer.parseInt(intent.getStringExtra("channel"));
                    String did = intent.getStringExtra("DID");
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        getVideoQuility(did, String.valueOf(position));
                    }
                    return;
                }
                // Success of a verification started by the GET_DEVICES_STATE case. Each queued
                // position whose entry has this DID is restarted through startPlayByReconncet, so
                // one answer brings back all offline channels of a device.
                case "com.welteren.gcd10000.RET_AUTH": {
                    if (isHidden) {
                        return;
                    }
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        if (offLineDid.size() != 0) {
                            String did = intent.getStringExtra("DID");
                            Iterator iterator = offLineDid.iterator();
                            offLinePositions.clear();
                            while (iterator.hasNext()) {
                                // Each queued Integer is unboxed and used as an index into
                                // devices.
                                int position = (int) iterator.next();
                                MonitorInfo monitorInfo = devices.get(position);
                                String accountDID = monitorInfo.getDid();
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
                    // removeAll compares Integer values, so the restarted positions are removed by
                    // value, not by index. Once the queue is empty, every pending reconnect check
                    // is cancelled.
                    offLineDid.removeAll(offLinePositions);
                    if (offLineDid.size() == 0) {
                        handler.removeCallbacks(reconnectRunnable);
                    }
                }
                break;
                // Registered but has no effect, like RET_AUDIOSTART and RET_AUDIOSTOP below.
                case "com.welteren.gcd10000.RET_CLOSESTREAM":
                    break;
                // Both stop actions close every stream, rebuild blank entries for the current grid
                // and recreate the tile views (isInitView true). Unlike most cases here, they do
                // not check isHidden.
                case "stop_live_view":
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
                    // ONLINE starts verification with the credentials FList holds for that DID.
                    if (offLineDid.size() > 0) {
                        String did = intent.getStringExtra("DID");
                        int status = intent.getIntExtra("status", 0);
                        if (Constants.DeviceState.ONLINE == status) {
                            FList fList = FList.getInstance();
                            DeviceInfo info = fList.getDeviceInfoById(did);
                            DevicesManage.getInstance().verification(did, info.getUserName(), info.getPassWord());
                        }
                    }
                    break;
                // Reconnect request for one tile. The case reads the tile position, asks
                // checkStatus about the device, replaces the refresh icon with the spinner, queues
                // the position and then makes that tile the selection. A position of -1 does
                // nothing.
                case "MonitorView_RECORD_DEVICE_SUCCESS":
                    if (isHidden) {
                        return;
                    }
                    myPosition = intent.getIntExtra("position", -1);
                    if (myPosition != -1) {
                        MonitorInfo monitorInfo = devices.get(myPosition);
                        DevicesManage.getInstance().checkStatus(monitorInfo.getDid());
                        monitorView.setViewVisibility(MonitorView.REFRESH_ID, View.GONE, monitorInfo.getPosition());
                        monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE, monitorInfo.getPosition());
                        // Sent on every broadcast, even when the position is already queued below.
                        // Each resulting SET_RECONNECT_FINISHED takes one entry off the queue.
                        handler.sendEmptyMessage(SET_RECONNECT_PREPARE);
                        if (!offLineDid.contains(myPosition)) {
                            offLineDid.add(myPosition);
                        }

                        // isChannelChange tells cutMonitor to move the audio stream from
                        // channelSupportAudio to the new selection.
                        channelOldSelected = channelCurSelected;
                        channelCurSelected = myPosition;
                        if (channelOldSelected != channelCurSelected) {
                            isChannelChange = true;
                        }
                        // curSelectedMonitor is refreshed before cutMonitor, so it always matches
                        // channelCurSelected when audio is moved.
                        curSelectedMonitor = devices.get(channelCurSelected);
                        cutMonitor(channelCurSelected);
                    }
                    break;
                // Ignored while hidden. When both mobile and Wi-Fi info exist, losing both
                // connections closes every online stream as offline, and regaining one reconnects
                // the offline streams, asking first if the connection is mobile. Without mobile
                // info, Wi-Fi alone decides and no prompt is shown.
                case "android.net.conn.CONNECTIVITY_CHANGE":
                    if (!isHidden) {
                        ConnectivityManager connectMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // The deprecated getNetworkInfo(int) returns null for a network type the
                        // device does not support; the null checks below tell the two setups
                        // apart.
                        @SuppressWarnings("deprecation")
                        NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (mobNetInfo != null && wifiNetInfo != null) {
                            if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {
                                //当网络断开的时候
                                Toast.makeText(mActivity, getString(R.string.network_change), Toast.LENGTH_LONG).show();
                                // closeSingleVideoByOnline keeps the entry in playDevices and
                                // marks it offline, so the reconnect branches can find it again
                                // later.
                                for (MonitorInfo monitorInfo : playDevices) {
                                    if (!monitorInfo.isOffLine()) {
                                        closeSingleVideoByOnline(monitorInfo);
                                    }
                                }
                            } else {
                                //当网络重新连接的时候
                                if (playDevices.size() > 0) {
                                    // When checkConn reports MOB_CONN and mobile data has not been
                                    // allowed, the user must confirm before reconnecting. OK sets
                                    // allowMobNet, so later reconnects skip this prompt. Cancel
                                    // leaves the streams closed.
                                    if (NetConnUtil.MOB_CONN == netConn.checkConn()
                                            && !((MainActivity) mActivity).allowMobNet) {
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
                                    // Same as autoConnByNetConn but without the mobile-data
                                    // prompt, because this branch only runs when there is no
                                    // mobile network info.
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

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * constructed the fragment. All messages and posted runnables are removed together when the
     * fragment is hidden and in onDestroy.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_MONIOR_VIEW_PARAMS:
                    // Sent after orientation changes, so the height is taken from the fullScreen
                    // flag that landscapeScreen or portraitScreen has just set.
                    RelativeLayout.LayoutParams reParams = (RelativeLayout.LayoutParams) monitorContent
                            .getLayoutParams();
                    reParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    if (fullScreen) {
                        reParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        reParams.height = (int) getResources().getDimension(
                                R.dimen.device_img_h);
                    }

                    monitorContent.setLayoutParams(reParams);
                    break;
                case SET_QUILITY_PREPARE:
                    // Created once on the first SET_QUILITY_PREPARE and reused by later ones.
                    if (exitDialog == null) {
                        exitDialog = new Dialog(mActivity,
                                R.style.CommonDialogStyle);
                        exitDialog.setContentView(R.layout.dialog_layout);
                        exitDialog.getWindow().setBackgroundDrawableResource(
                                R.color.cache);
                        // Not cancelable, so Back does not close it; in this class only the
                        // SET_QUILITY_FINISHED timeout dismisses it.
                        exitDialog.setCancelable(false);
                    }
                    exitDialog.show();
                    // Each SET_QUILITY_PREPARE posts another timeout. The receiver's
                    // removeCallbacks(runnable) removes all pending posts of it at once.
                    handler.postDelayed(runnable, 10000);
                    break;
                case SET_QUILITY_FINISHED:
                    // Only SET_QUILITY_PREPARE creates exitDialog, so SET_QUILITY_FINISHED expects
                    // SET_QUILITY_PREPARE to have run first; runnable is posted only from
                    // SET_QUILITY_PREPARE.
                    if (exitDialog.isShowing()) {
                        Toast.makeText(mActivity,
                                R.string.channel_request_timeout,
                                Toast.LENGTH_LONG).show();
                        exitDialog.dismiss();
                    }
                    break;
                case SET_RECONNECT_PREPARE:
                    // SET_RECONNECT_PREPARE only schedules. The offline check happens 10000 ms
                    // later as message SET_RECONNECT_FINISHED, sent by reconnectRunnable.
                    handler.postDelayed(reconnectRunnable, 10000);
                    break;
                case SET_RECONNECT_FINISHED:
                    // With an empty queue, SET_RECONNECT_FINISHED does nothing.
                    if (offLineDid.size() > 0) {
                        MonitorInfo monitorInfo = devices.get(offLineDid.get(0));
                        // The literal 0 is an int, so this removes the head by index, not an entry
                        // equal to 0. Each SET_RECONNECT_FINISHED message consumes exactly one
                        // queued index.
                        offLineDid.remove(0);
                        // The device is checked again because 10000 ms have passed since
                        // SET_RECONNECT_PREPARE was handled, and it may have come back online
                        // meanwhile. Only still-offline panes swap view PROGRESSBAR_ID for REFRESH_ID.
                        if (monitorInfo.isOffLine()) {
                            monitorView
                                    .setViewVisibility(MonitorView.REFRESH_ID,
                                            View.VISIBLE,
                                            monitorInfo.getPosition());
                            monitorView
                                    .setViewVisibility(MonitorView.PROGRESSBAR_ID,
                                            View.GONE, monitorInfo.getPosition());
                        }
                    }
                    break;
                // Sent by CodeRateTimerTask after more than 20 ticks without a frame. devices is
                // read again when the message is handled. closeSingleVideoByOnline keeps the entry
                // in playDevices, marked offline, with the refresh icon showing.
                case CLOSE_SINGLE_DEVICE:
                    int position = msg.arg1;
                    MonitorInfo monitorInfo = devices.get(position);
                    closeSingleVideoByOnline(monitorInfo);
                    break;
                // Applies a title text that was built on the Timer thread.
                case SET_TEXT_TITLE:
                    position = msg.arg1;
                    String nickName = (String) msg.obj;
                    monitorView.setTextTitle(position, nickName);
                    break;
            }
        }
    };

    /**
     * Inflates fragment_live_view and only looks up views. initData reads these fields to attach
     * listeners and data later, so it has to run after this. FLAG_KEEP_SCREEN_ON is set here;
     * onHiddenChanged clears it on hide and adds it again on show.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View view = inflater.inflate(R.layout.fragment_live_view, container,
                false);
        monitorContent = (LinearLayout) view
                .findViewById(R.id.ll_monitor_content);

        mImgOne = (ImageView) view.findViewById(R.id.liveview_page_one_img);
        mImgFour = (ImageView) view.findViewById(R.id.liveview_page_four_img);

        indicatorsView = (PageIndicatorsView) view
                .findViewById(R.id.liveview_pageindicator);
        indicatorsViewLand = (PageIndicatorsView) view
                .findViewById(R.id.land_liveview_pageindicator);
        indicatorsViewLand.setTextColor(Color.WHITE);

        mModeBar = (FrameLayout) view.findViewById(R.id.fl_mode_change);
        qualityLLayout = (LinearLayout) view
                .findViewById(R.id.ll_quality_change);
        modeLLayout = (LinearLayout) view.findViewById(R.id.ll_mode_change);
        ptzLLayout = (LinearLayout) view.findViewById(R.id.ptz_control_bar);
        ptzLLayoutLand = (LinearLayout) view
                .findViewById(R.id.land_ptz_control_bar);
        mHeaderBar = (RelativeLayout) view.findViewById(R.id.layout_header);
        mControlBar = (RelativeLayout) view.findViewById(R.id.hscroll_bottom);
        mLeftBtn = (ImageView) view.findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) view.findViewById(R.id.iv_right_back);
        mTitle = (TextView) view.findViewById(R.id.tv_top_title);

        mImgCapture = (ImageView) view.findViewById(R.id.iv_capture);
        mImgRecord = (ImageView) view.findViewById(R.id.iv_record);
        mImgPtz = (ImageView) view.findViewById(R.id.iv_ptz);
        mImgQuality = (ImageView) view.findViewById(R.id.iv_quality);
        mImgStopAll = (ImageView) view.findViewById(R.id.iv_all_stop);
        mImgStopSingle = (ImageView) view.findViewById(R.id.iv_single_stop);
        mImgSound = (ImageView) view.findViewById(R.id.iv_sound);
        mImgZoomOut = (ImageView) view.findViewById(R.id.iv_zoom_out);

        lowQuality = (TextView) view.findViewById(R.id.tv_quality_low);
        midQuality = (TextView) view.findViewById(R.id.tv_quality_mid);
        highQuality = (TextView) view.findViewById(R.id.tv_quality_high);

        mLandModeBar = (RelativeLayout) view
                .findViewById(R.id.land_fl_mode_change);
        mLandControlBar = (HorizontalScrollView) view
                .findViewById(R.id.land_hscroll_bottom);
        mImgOneLand = (ImageView) view.findViewById(R.id.land_btn_split_1);
        mImgFourLand = (ImageView) view.findViewById(R.id.land_btn_split_4);
        qualityLLayoutLand = (LinearLayout) view
                .findViewById(R.id.land_ll_quality_change);
        modeLLayoutLand = (LinearLayout) view
                .findViewById(R.id.land_ll_mode_change);
        mImgCaptureLand = (ImageView) view.findViewById(R.id.land_iv_capture);
        mImgRecordLand = (ImageView) view.findViewById(R.id.land_iv_record);
        mImgPtzLand = (ImageView) view.findViewById(R.id.land_iv_ptz);
        mImgQualityLand = (ImageView) view.findViewById(R.id.land_iv_quality);
        mImgStopAllLand = (ImageView) view.findViewById(R.id.land_iv_all_stop);
        mImgStopSingleLand = (ImageView) view
                .findViewById(R.id.land_iv_single_stop);
        mImgSoundLand = (ImageView) view.findViewById(R.id.land_iv_sound);
        mImgZoomOutLand = (ImageView) view.findViewById(R.id.land_iv_zoom_out);

        lowQualityLand = (TextView) view.findViewById(R.id.land_tv_quality_low);
        midQualityLand = (TextView) view.findViewById(R.id.land_tv_quality_mid);
        highQualityLand = (TextView) view
                .findViewById(R.id.land_tv_quality_high);

        ptz_auto = (CheckBox) view.findViewById(R.id.ptz_auto);
        ptz_zoom = (CheckBox) view.findViewById(R.id.ptz_zoom);
        ptz_focus = (CheckBox) view.findViewById(R.id.ptz_focus);
        ptz_preset_point = (CheckBox) view.findViewById(R.id.ptz_preset_point);
        ptz_cruise = (CheckBox) view.findViewById(R.id.ptz_cruise);

        land_ptz_auto = (CheckBox) view.findViewById(R.id.land_ptz_auto);
        land_ptz_focal_length = (CheckBox) view
                .findViewById(R.id.land_ptz_focal_length);
        land_ptz_focus = (CheckBox) view.findViewById(R.id.land_ptz_focus);
        land_ptz_aperture = (CheckBox) view.findViewById(R.id.land_ptz_aperture);
        land_ptz_preset_point = (CheckBox) view
                .findViewById(R.id.land_ptz_preset_point);

        // 九分屏和十六分屏---> start
        mImgNine = (ImageView) view.findViewById(R.id.liveview_page_nine_img);
        mImgHex = (ImageView) view.findViewById(R.id.liveview_page_hex_img);
        mImgNineLand = (ImageView) view.findViewById(R.id.land_btn_split_9);
        mImgHexLand = (ImageView) view.findViewById(R.id.land_btn_split_16);
        // ------end

        //竖屏云台层控和焦距等
        id_ptz_auto_operate = (LinearLayout) view.findViewById(R.id.id_ptz_auto_operate);
        id_layout_ptz_operate = (RelativeLayout) view.findViewById(R.id.id_layout_ptz_operate);
        id_layout_ptz_operate_focus = (RelativeLayout) view.findViewById(R.id.id_layout_ptz_operate_focus);

        iv_ptz_up = (ImageView) view.findViewById(R.id.iv_ptz_up);
        iv_ptz_down = (ImageView) view.findViewById(R.id.iv_ptz_down);
        iv_ptz_left = (ImageView) view.findViewById(R.id.iv_ptz_left);
        iv_ptz_right = (ImageView) view.findViewById(R.id.iv_ptz_right);

        mPlus = (ImageView) view.findViewById(R.id.iv_plus);
        mReduce = (ImageView) view.findViewById(R.id.iv_reduce);
        mPlus = (ImageView) view.findViewById(R.id.iv_plus);
        mReduce = (ImageView) view.findViewById(R.id.iv_reduce);
        mPlus_foucs = (ImageView) view.findViewById(R.id.iv_plus_foucus);
        mReduce_focus = (ImageView) view.findViewById(R.id.iv_reduce_focus);
        showPtz = (RelativeLayout) view.findViewById(R.id.showPtz);
        //横屏云台层控和焦距等
        id_land_ptz_auto_operate = (LinearLayout) view.findViewById(R.id.id_land_ptz_auto_operate);
        id_land_layout_ptz_operate = (RelativeLayout) view.findViewById(R.id.id_land_layout_ptz_operate);
        id_land_layout_ptz_operate_focus = (RelativeLayout) view.findViewById(R.id.id_land_layout_ptz_operate_focus);
        land_showPtz = (RelativeLayout) view.findViewById(R.id.land_showPtz);

        land_iv_ptz_up = (ImageView) view.findViewById(R.id.land_iv_ptz_up);
        land_iv_ptz_left = (ImageView) view.findViewById(R.id.land_iv_ptz_left);
        land_iv_ptz_right = (ImageView) view.findViewById(R.id.land_iv_ptz_right);
        land_iv_ptz_down = (ImageView) view.findViewById(R.id.land_iv_ptz_down);

        land_iv_plus = (ImageView) view.findViewById(R.id.land_iv_plus);
        land_iv_reduce = (ImageView) view.findViewById(R.id.land_iv_reduce);
        land_iv_plus_foucus = (ImageView) view.findViewById(R.id.land_iv_plus_foucus);
        land_iv_reduce_focus = (ImageView) view.findViewById(R.id.land_iv_reduce_focus);

        land_iv_plus = (ImageView) view.findViewById(R.id.land_iv_plus);
        land_iv_reduce = (ImageView) view.findViewById(R.id.land_iv_reduce);
        land_iv_plus_foucus = (ImageView) view.findViewById(R.id.land_iv_plus_foucus);
        land_iv_reduce_focus = (ImageView) view.findViewById(R.id.land_iv_reduce_focus);

        return view;
    }

    // CONTROL_BAR_VIEW_QUALITY: 画质选择栏, CONTROL_BAR_VIEW_SPLITE: 默认操作栏
    private int controlBarView = CONTROL_BAR_VIEW_SPLITE;
    private boolean isReopen = false;

    /**
     * 是否正在录像
     */
    private boolean isRecording = false;

    /**
     * 是否支持数字变焦
     */
    private boolean isSupportZoom = false;

    /**
     * 选中的设备信息对象
     */
    private ArrayList<MonitorInfo> selectedDevices = new ArrayList<MonitorInfo>(
            16);

    /**
     * 当前频道的总数
     */
    private int channelTotal = 4;


    /**
     * Starts a status check for each offline stream. The stream itself restarts later, when
     * RET_AUTH follows the GET_DEVICES_STATE answer.
     */
    private void autoConnByNetConn() {
        for (MonitorInfo monitorInfo : playDevices) {
            if (monitorInfo.isOffLine()) {
                autoConnect(monitorInfo);
            }
        }
    }

    /**
     * One listener shared by all tiles. Events reach it only while not recording, and
     * touchOperateListener has already updated channelCurSelected and curSelectedMonitor, so each
     * callback acts on the touched tile.
     */
    private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return handlerFlingByNetConn(e1, e2);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // With digital zoom on, the double tap goes to the tile's own gesture listener. With
            // PTZ on, it does nothing. Otherwise it switches between the single tile and the grid
            // named by isInitMode.
            if (isSupportZoom) {
                curSelectedMonitor.getMonitor().gestureListener
                        .onDoubleTap(e);
            } else {
                if (!curSelectedMonitor.getMonitor().isPTZCap) {
                    if (isInitMode == ChannelType.FOUR) {
                        if (channelType == ChannelType.ONE) {
                            //减到4分屏
                            viewFourChannel();
                        } else {
                            //放回去单屏
                            viewOneChannel();
                        }
                    } else if (isInitMode == ChannelType.NINE) {
                        if (channelType == ChannelType.ONE) {
                            //放大显示九宫格
                            viewNineChannel();
                        } else {
                            //放回去单屏
                            viewOneChannelbyInitMode();
                        }
                    } else if (isInitMode == ChannelType.HEX) {
                        if (channelType == ChannelType.ONE) {
                            //放大显示16宫格
                            viewHexChannel();
                        } else {
                            //放回去单屏
                            viewOneChannelbyInitMode();
                        }
                    }
                    // Keeps the quality bar in step with the newly selected tile, or closes the
                    // bar if that tile is not playing.
                    reQueryQuality();
                }
            }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // In FOUR, cutMonitor marks the tile in the four-grid views; otherwise
            // cutMonitorByInitMode marks it in NINE or HEX views. Both move the audio stream when
            // the selection changed.
            if (channelType == ChannelType.FOUR) {
                cutMonitor(channelCurSelected);
            } else {
                cutMonitorByInitMode(channelCurSelected);
            }
            reQueryQuality();
            // An idle pane opens the add-channel screen.
            if (null != devices && !curSelectedMonitor.isPlaying()) {
                Intent intent = new Intent(getActivity(),
                        AddSingleChannelActivity.class);
                startActivityForResult(intent, REQUEST_ADD_SINGLE_CHANNEL);
                getActivity().overridePendingTransition(R.anim.anim_zoom_in,
                        R.anim.anim_zoom_out);
            }
            // Toggles the landscape bars; hideOrShowLandscape does nothing outside fullScreen.
            hideOrShowLandscape();
            return true;
        }

    };

    /**
     * Runs once the views exist. It registers the receiver, creates the device lists, builds an
     * empty four-tile grid and attaches listeners. The lists must exist before initMonitor, which
     * reads totalDevices. The quality labels are needed only later, when titles are built.
     */
    @Override
    protected void initData() {
        regFilter();
        mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
        mRightBtn.setBackgroundResource(R.drawable.top_select_right_selector);
        mTitle.setText(R.string.real_preview);
        mSlidingMenu = ((MainActivity) mActivity).getmSlidingMenu();
        gestureDetector = new GestureDetector(getActivity(), onGestureListener);

        totalDevices = new ArrayList<MonitorInfo>(16);
        playDevices = new ArrayList<MonitorInfo>(16);
        nextDecices = new ArrayList<MonitorInfo>(16);
        openLists = new ArrayList<MonitorInfo>(16);
        closeLists = new ArrayList<MonitorInfo>(16);

        // selectedDevices is still empty at this point, so initMonitor creates four blank tiles.
        initMonitor();

        setViewClickListener();
        // The start is portrait, so sliding-menu swipes from the screen margin are allowed.
        control(!fullScreen, channelTotal);
        // Lets the device rotate freely, so onConfigurationChanged can switch between the portrait
        // and landscape layouts.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        netConn = new NetConnUtil(mActivity);
        quality_smooth = getString(R.string.quality_smooth);
        quality_distinct = getString(R.string.quality_distinct);
        quality_hd = getString(R.string.quality_hd);
    }

    /**
     * This fragment is the listener of every button, and onClick dispatches on the view id. Each
     * landscape button shares a case with its portrait twin.
     */
    private void setViewClickListener() {
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);

        lowQuality.setOnClickListener(this);
        midQuality.setOnClickListener(this);
        highQuality.setOnClickListener(this);

        mImgCapture.setOnClickListener(this);
        mImgRecord.setOnClickListener(this);
        mImgQuality.setOnClickListener(this);
        mImgPtz.setOnClickListener(this);
        mImgStopAll.setOnClickListener(this);
        mImgStopSingle.setOnClickListener(this);
        mImgSound.setOnClickListener(this);
        mImgZoomOut.setOnClickListener(this);
        mImgOne.setOnClickListener(this);
        mImgFour.setOnClickListener(this);

        mImgCaptureLand.setOnClickListener(this);
        mImgRecordLand.setOnClickListener(this);
        mImgQualityLand.setOnClickListener(this);
        mImgPtzLand.setOnClickListener(this);
        mImgStopAllLand.setOnClickListener(this);
        mImgStopSingleLand.setOnClickListener(this);
        mImgSoundLand.setOnClickListener(this);
        mImgZoomOutLand.setOnClickListener(this);
        mImgOneLand.setOnClickListener(this);
        mImgFourLand.setOnClickListener(this);

        lowQualityLand.setOnClickListener(this);
        midQualityLand.setOnClickListener(this);
        highQualityLand.setOnClickListener(this);

        ptz_auto.setOnClickListener(this);
        ptz_zoom.setOnClickListener(this);
        ptz_focus.setOnClickListener(this);
        ptz_preset_point.setOnClickListener(this);
        ptz_cruise.setOnClickListener(this);
        land_ptz_auto.setOnClickListener(this);
        land_ptz_focal_length.setOnClickListener(this);
        land_ptz_focus.setOnClickListener(this);
        land_ptz_aperture.setOnClickListener(this);
        land_ptz_preset_point.setOnClickListener(this);

        mImgNine.setOnClickListener(this);
        mImgHex.setOnClickListener(this);
        mImgNineLand.setOnClickListener(this);
        mImgHexLand.setOnClickListener(this);

        iv_ptz_up.setOnClickListener(this);
        iv_ptz_down.setOnClickListener(this);
        iv_ptz_left.setOnClickListener(this);
        iv_ptz_right.setOnClickListener(this);
        mPlus.setOnClickListener(this);
        mReduce.setOnClickListener(this);
        mPlus_foucs.setOnClickListener(this);
        mReduce_focus.setOnClickListener(this);
        land_iv_ptz_up.setOnClickListener(this);
        land_iv_ptz_down.setOnClickListener(this);
        land_iv_ptz_left.setOnClickListener(this);
        land_iv_ptz_right.setOnClickListener(this);
        land_iv_plus.setOnClickListener(this);
        land_iv_reduce.setOnClickListener(this);
        land_iv_plus_foucus.setOnClickListener(this);
        land_iv_reduce_focus.setOnClickListener(this);
    }

    /**
     * Each action string must match a case in receiver; the switch there ignores any other action.
     */
    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.RET_CLOSESTREAM");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        filter.addAction("stop_live_view");
        filter.addAction("stop_view_by_dev");
        filter.addAction("MonitorView_RECORD_DEVICE_SUCCESS");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * The record images must be animation-list drawables, because getDrawable is cast to
     * AnimationDrawable. Only the portrait animation is stored in a field.
     */
    public void startVideoImage() {
        mImgRecord.setImageResource(R.drawable.fg_video_recode);
        animation = (AnimationDrawable) mImgRecord.getDrawable();
        animation.start();
        mImgRecordLand.setImageResource(R.drawable.fg_video_recode_land);
        AnimationDrawable animationLand = (AnimationDrawable) mImgRecordLand.getDrawable();
        animationLand.start();
        ToastUtil.showToast(mActivity, getString(R.string.record_ing));
    }

    /**
     * The landscape animation was never stored; setting a new image replaces its drawable.
     */
    public void stopVideoImage() {
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
        mImgRecord.setImageResource(R.drawable.liveview_recording);
        mImgRecordLand.setImageResource(R.drawable.liveview_recording);
        ToastUtil.showToast(mActivity, getString(R.string.record_cancel));
    }

    /**
     * 初始化monitorview,并通知更新监控画面
     */
    private void initMonitor() {
        // devices is appended to, not cleared. Callers clear it first (startAutoPlay,
        // startAutoPlayByHidden and the stop-all click), and the first call, from initData, starts
        // with an empty list.
        monitorContent.removeAllViews();
        monitorView = new MonitorView(mActivity);
        int size = selectedDevices.size();
        if (size == 0) {
            channelTotal = 4;
            for (int i = 0; i < channelTotal; i++) {
                devices.add(new MonitorInfo("", 0, "", i));
            }
        } else {
            // Rounds the selection up to whole pages of four: 5 chosen channels give 8 tiles, 8
            // give 8 and 9 give 12.
            channelTotal = (size / 4 + (size % 4 == 0 ? 0 : 1)) * 4;
            devices.addAll(selectedDevices);
            // Pads from index size up to channelTotal - 1 with blank entries whose position equals
            // their index.
            for (int i = 0; i < channelTotal; i++) {
                if (size <= i) {
                    devices.add(new MonitorInfo("", 0, "", i));
                }
            }
        }

        List<Monitor> views = monitorView.createFourMonitor(monitorContent, devices, channelCurSelected, channelTotal);
        // Tile views are attached only when MonitorView returned one view per entry. totalDevices
        // holds the same objects as the start of devices, because both were filled from
        // selectedDevices, so the second loop sets the same monitors again.
        if (views.size() == devices.size()) {
            for (int i = 0; i < channelTotal; i++) {
                devices.get(i).setMonitor(views.get(i));
            }
            for (int i = 0, j = totalDevices.size(); i < j; i++) {
                totalDevices.get(i).setMonitor(views.get(i));
            }
        }
        touchOperateListener(views.toArray(new Monitor[0]));
        isInitMode = ChannelType.FOUR;
        channelType = ChannelType.FOUR;
        modeChange(ChannelType.FOUR);
    }

    // 通道切换的触屏事件
    private void touchOperateListener(Monitor... monitors) {
        // A tile's view id is MonitorView.MONITOR_ID plus its position, so subtracting MONITOR_ID
        // gives the index into devices: MONITOR_ID + 5 selects devices.get(5). Each new tile
        // starts with support_zoom false.
        for (Monitor monitor : monitors) {
            monitor.support_zoom = false;
            monitor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While recording, every touch is consumed without changing the selection,
                    // because updateMoreDataAVInfo records whatever curSelectedMonitor points at.
                    if (isRecording) {
                        ToastUtil.showToast(mActivity, getString(R.string.record_ing));
                    } else {
                        channelOldSelected = channelCurSelected;
                        channelCurSelected = v.getId() - MonitorView.MONITOR_ID;
                        if (channelOldSelected != channelCurSelected)
                            isChannelChange = true;
                        curSelectedMonitor = devices.get(channelCurSelected);
                        return gestureDetector.onTouchEvent(event);
                    }
                    return true;
                }
            });
        }
    }

    // 处理画面滑屏事件
    private boolean handlerFlingByNetConn(MotionEvent e1, MotionEvent e2) {
        // Paging is disabled while digital zoom or PTZ is on. The method always returns true, so
        // the fling counts as handled.
        if (!isSupportZoom && !curSelectedMonitor.getMonitor().isPTZCap) {
            float x = e2.getX() - e1.getX();
            // Moves within FLING_MIN_DISTANCE pixels either way do nothing. A rightward swipe is
            // action RIGHT_SLIP (previous) and a leftward swipe is action LEFT_SLIP (next).
            if (x > FLING_MIN_DISTANCE) {// 手指从左边划到右边快速画面切换
                // In single view a fling steps one tile; in a grid it steps one page.
                if (channelType == ChannelType.ONE) {
                    // 单画面时根据初始画面模式选择切换方式
                    if (isInitMode == ChannelType.FOUR) {
                        doSingleResult(RIGHT_SLIP);
                    } else {
                        doSingleResultByInitMode(RIGHT_SLIP);
                    }
                } else if (channelType == ChannelType.FOUR) {
                    doMoreResult(RIGHT_SLIP);
                } else if (channelType == ChannelType.NINE) {
                    doMoreResultByNine(RIGHT_SLIP);
                } else {
                    doMoreResultByHex(RIGHT_SLIP);
                }
            } else if (x < -FLING_MIN_DISTANCE) {
                if (channelType == ChannelType.ONE) {
                    // 单画面时根据初始画面模式选择切换方式
                    if (isInitMode == ChannelType.FOUR) {
                        doSingleResult(LEFT_SLIP);
                    } else {
                        doSingleResultByInitMode(LEFT_SLIP);
                    }
                } else if (channelType == ChannelType.FOUR) {
                    doMoreResult(LEFT_SLIP);
                } else if (channelType == ChannelType.NINE) {
                    doMoreResultByNine(LEFT_SLIP);
                } else {
                    doMoreResultByHex(LEFT_SLIP);
                }
            }
        }
        return true;
    }

    private void reQueryQuality() {
        // CONTROL_BAR_VIEW_QUALITY means the quality bar is open. If the selected stream is not
        // playing, it falls back to the default bar, CONTROL_BAR_VIEW_SPLITE.
        if (controlBarView == CONTROL_BAR_VIEW_QUALITY) {
            if (curSelectedMonitor.isPlaying()) {
                resetImageQuality(curSelectedMonitor.getQuality());
            } else {
                controlBarView = CONTROL_BAR_VIEW_SPLITE;
                resetControlBarStatus();
            }
        }
    }

    /**
     * Runs during a page change before curSelectedMonitor is updated, so it reads the selection
     * from devices directly. Unlike reQueryQuality, it never closes the quality bar.
     */
    private void reQueryQualityByFling() {
        if (controlBarView == CONTROL_BAR_VIEW_QUALITY && devices.get(channelCurSelected).isPlaying()) {
            resetImageQuality(devices.get(channelCurSelected).getQuality());
        }
    }

    /**
     * Shows the four-tile page that contains channelCurSelected: index 6 with channelTotal 12
     * gives page 1 of 3.
     */
    private void viewFourChannel() {
        if (channelType != ChannelType.FOUR) {
            channelType = ChannelType.FOUR;
            modeChange(ChannelType.FOUR);
        }
        curSelectedMonitor = devices.get(channelCurSelected);
        cutMonitor(channelCurSelected);
        monitorView.viewMore(channelCurSelected, channelTotal, isReopen);
        // With four or fewer chosen channels every stream is already on the only page, so the open
        // streams are compared with the page only beyond that.
        if (totalDevices.size() > 4) {
            curChannelStreamByOnes(4);
        }
        // 设置底部多画面时的页面指示器
        indicatorsView.setPageInfo(channelCurSelected / 4, channelTotal / 4);
        indicatorsViewLand.setPageInfo(channelCurSelected / 4, channelTotal / 4);
    }

    /**
     * Enlarges the selected tile of a four-tile grid. The indicators then count tiles instead of
     * pages.
     */
    private void viewOneChannel() {
        channelType = ChannelType.ONE;
        curSelectedMonitor = devices.get(channelCurSelected);
        cutMonitor(channelCurSelected);
        monitorView.viewSingle(channelCurSelected, channelTotal, isReopen);
        modeChange(ChannelType.ONE);
        // 设置底部单画面时的页面指示器
        indicatorsView.setPageInfo(channelCurSelected, channelTotal);
        indicatorsViewLand.setPageInfo(channelCurSelected, channelTotal);
    }

    // 单画面时切换到上一个或下一个通道
    private void doSingleResult(int action) {
        // The index is clamped at both ends, and a clamped step does nothing more. The stream
        // comparison runs before viewOneChannel and uses the four-tile page of the new index, so
        // stepping from 3 to 4 closes the streams of page 0 and opens those of page 1.
        switch (action) {
            case RIGHT_SLIP:
                channelCurSelected--;
                if (channelCurSelected < 0) {
                    channelCurSelected = 0;
                } else {
                    curChannelStreamByOnes(channelCurSelected, RIGHT_SLIP);
                    viewOneChannel();
                }
                break;
            case LEFT_SLIP:
                channelCurSelected++;
                if (channelCurSelected >= channelTotal) {
                    channelCurSelected = channelTotal - 1;
                } else {
                    curChannelStreamByOnes(channelCurSelected, LEFT_SLIP);
                    viewOneChannel();
                }
                break;
        }
    }

    private void doMoreResult(int action) {
        // page is only used for the bounds. The index moves by exactly 4, so the selection keeps
        // its slot on the page. Index 6 with channelTotal 8 is on page 1: a right slip gives index
        // 2, and a left slip is refused because page 2 is not below 8 / 4.
        int page = channelCurSelected / 4;
        switch (action) {
            case RIGHT_SLIP:
                page--;
                if (page >= 0) {
                    channelCurSelected -= 4;
                    // viewFourChannel may already have compared the streams with this page. If so,
                    // the second comparison finds playDevices matching the page and opens and
                    // closes nothing.
                    viewFourChannel();
                    curChannelStreamByOnes(4);
                }
                break;
            case LEFT_SLIP:
                page++;
                if (page < channelTotal / 4) {
                    channelCurSelected += 4;
                    viewFourChannel();
                    curChannelStreamByOnes(4);
                }
                break;
        }
    }

    /**
     * Audio follows the selection. When audio is on and the selection changed, the stream at
     * channelSupportAudio is closed and the one for curSelectedMonitor opened, so callers update
     * curSelectedMonitor first. isChannelChange is cleared on every call.
     */
    private void cutMonitor(int index) {
        monitorView.markSelectedChannel(index);
        //判断当前通道是否支持音频播放，并刷新打开音频播放
        if (isSupportAudio && isChannelChange) {
            DevicesManage.getInstance().closeAudioStream(
                    devices.get(channelSupportAudio).getDid(),
                    String.valueOf(devices.get(channelSupportAudio).getChannel()));
            DevicesManage.getInstance().openAudioStream(
                    curSelectedMonitor.getDid(),
                    String.valueOf(curSelectedMonitor.getChannel()));
            channelSupportAudio = channelCurSelected;
        }
        isChannelChange = false;
    }

    /**
     * Called only for configuration changes the activity handles itself. Nothing happens while
     * hidden; onHiddenChanged restores portrait when the fragment comes back after being hidden in
     * landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isHidden) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (isInitMode == ChannelType.FOUR) {
                    landscapeScreen();
                } else {
                    landscapeScreenByInitMode();
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (isInitMode == ChannelType.FOUR) {
                    portraitScreen();
                } else {
                    portraitScreenByInitMode();
                }
            }
            handler.sendEmptyMessage(UPDATE_MONIOR_VIEW_PARAMS);
        }
    }


    /**
     * Hides the portrait bars, shows the landscape ones and resizes the four-grid views. If a
     * portrait PTZ sub-panel was open, its landscape twin opens with the matching tab checked, and
     * closeOperateFocus then hides every portrait PTZ panel along with showPtz.
     */
    private void landscapeScreen() {
        fullScreen = true;
        MyApplication.showOrHideFullScreen(getActivity(), fullScreen);
        mHeaderBar.setVisibility(View.GONE);
        mControlBar.setVisibility(View.GONE);
        mModeBar.setVisibility(View.GONE);
        mLandModeBar.setVisibility(View.VISIBLE);
        mLandControlBar.setVisibility(View.VISIBLE);
        // 切换监控画面的全屏显示
        monitorView.fullScreenView(channelTotal, fullScreen);
        control(!fullScreen, channelTotal);
        if (isSupportPTZ) {
            land_showPtz.setVisibility(View.VISIBLE);
            if (id_ptz_auto_operate.getVisibility() == View.VISIBLE) {
                id_ptz_auto_operate.setVisibility(View.GONE);
                id_land_ptz_auto_operate.setVisibility(View.VISIBLE);
                land_ptz_auto.setChecked(true);
                closeOperateFocus();
            } else if (id_layout_ptz_operate.getVisibility() == View.VISIBLE) {
                id_layout_ptz_operate.setVisibility(View.GONE);
                id_land_layout_ptz_operate.setVisibility(View.VISIBLE);
                land_ptz_focal_length.setChecked(true);
                closeOperateFocus();
            } else if (id_layout_ptz_operate_focus.getVisibility() == View.VISIBLE) {
                id_layout_ptz_operate_focus.setVisibility(View.GONE);
                id_land_layout_ptz_operate_focus.setVisibility(View.VISIBLE);
                land_ptz_focus.setChecked(true);
                closeOperateFocus();
            }
        }
    }

    /**
     * The reverse of landscapeScreen. An open landscape PTZ sub-panel moves to its portrait twin,
     * and closeOperateFocusLand hides every landscape PTZ panel along with land_showPtz.
     */
    private void portraitScreen() {
        fullScreen = false;
        MyApplication.showOrHideFullScreen(getActivity(), fullScreen);
        mHeaderBar.setVisibility(View.VISIBLE);
        mControlBar.setVisibility(View.VISIBLE);
        mModeBar.setVisibility(View.VISIBLE);
        mLandModeBar.setVisibility(View.GONE);
        mLandControlBar.setVisibility(View.GONE);
        // 切换监控画面的全屏显示
        monitorView.fullScreenView(channelTotal, fullScreen);
        control(!fullScreen, channelTotal);
        if (isSupportPTZ) {
            showPtz.setVisibility(View.VISIBLE);
            if (id_land_ptz_auto_operate.getVisibility() == View.VISIBLE) {
                id_land_ptz_auto_operate.setVisibility(View.GONE);
                id_ptz_auto_operate.setVisibility(View.VISIBLE);
                ptz_auto.setChecked(true);
                closeOperateFocusLand();
            } else if (id_land_layout_ptz_operate.getVisibility() == View.VISIBLE) {
                id_land_layout_ptz_operate.setVisibility(View.GONE);
                id_layout_ptz_operate.setVisibility(View.VISIBLE);
                ptz_zoom.setChecked(true);
                closeOperateFocusLand();
            } else if (id_land_layout_ptz_operate_focus.getVisibility() == View.VISIBLE) {
                id_land_layout_ptz_operate_focus.setVisibility(View.GONE);
                id_layout_ptz_operate_focus.setVisibility(View.VISIBLE);
                ptz_focus.setChecked(true);
                closeOperateFocusLand();
            }
        }
    }

    /**
     * v true (portrait) allows the sliding menu to open by a swipe from the screen margin; false
     * (landscape) turns touch opening off.
     */
    private void control(boolean v, int channelTotal) {
        if (v) {
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else {
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
    }

    /**
     * Auto-play is checked only when MainActivity.mLastPosition is 2.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (((MainActivity) mActivity).mLastPosition == 2) {
            checkIsAutoPlay();
        }
    }

    /**
     * On hide, every tile with a DID is saved into the live-view list of FList together with its
     * playing flag, all streams close without recreating tile views, and pending handler work is
     * dropped. On show, checkIsAutoPlay replays that list, and portrait is restored if the
     * fragment was hidden in landscape.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            FList.getInstance().clearLiveViews();
            if (playDevices.size() > 0) {
                for (MonitorInfo device : devices) {
                    if (device.isPlaying()) {
                        FList.getInstance().addLiveViewData(
                                new ChannelInfo(device.getDid(), device.getChannel(), false, device.getName(), device.getNickName(), device.getChannelSize(), true));
                    } else {
                        if (!TextUtils.isEmpty(device.getDid())) {
                            FList.getInstance().addLiveViewData(
                                    new ChannelInfo(device.getDid(), device.getChannel(), false, device.getName(), device.getNickName(), device.getChannelSize(), false));
                        }
                    }
                }
                // Saved only when something was playing; otherwise the previous value stays.
                hiddenSelected = channelCurSelected;
            }
            if (ChannelType.FOUR == isInitMode) {
                // With isInitView false the reset leaves blank entries without tile views. On
                // return, checkIsAutoPlay either rebuilds the grid or lets openNoDataPlay create
                // the views.
                closeAllVideo(true, false);
            } else {
                closeAllVideoByInitMode(true, isInitMode, false);
            }
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            isBackByLandscape = (isScreenLandscape());
            if (offLineDid.size() != 0) {
                offLineDid.clear();
            }
            // Drops pending quality and reconnect timeouts and any queued title or close messages;
            // the close call above has already cancelled CodeRateTimerTask.
            handler.removeCallbacksAndMessages(null);

        } else {
            if (((MainActivity) mActivity).mLastPosition == 2) {
                checkIsAutoPlay();
            }
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (isBackByLandscape) {
                isBackByLandscape = false;
                if (isInitMode == ChannelType.FOUR) {
                    portraitScreen();
                } else {
                    portraitScreenByInitMode();
                }
                handler.sendEmptyMessage(UPDATE_MONIOR_VIEW_PARAMS);
            }
        }
        // Set last, so the close paths above still run with the previous isHidden value.
        isHidden = hidden;
    }

    /**
     * FList.isDeviceMenegment chooses between startAutoPlay, which starts at index 0 on a
     * four-tile grid, and startAutoPlayByHidden, which restores hiddenSelected and the previous
     * grid. The flag is cleared afterwards. With no saved channels, the current grid only gets its
     * tile views back.
     */
    private void checkIsAutoPlay() {
        if (FList.getInstance().getLiveViewsSize() > 0) {
            if (FList.isDeviceMenegment()) {
                startAutoPlay(FList.getInstance().getLiveViewLists());
            } else {
                startAutoPlayByHidden(FList.getInstance().getLiveViewLists());
            }
            FList.setDeviceMenegment(false);
        } else {
            if (isInitMode == ChannelType.FOUR) {
                openNoDataPlay();
            } else {
                openNoDataPlayByInitMode(isInitMode);
            }
        }
    }

    /**
     * Rebuilds the grid named by isInitMode from the saved list and opens every entry whose
     * isPlaying is true, on any page, not only the visible one.
     */
    private void startAutoPlayByHidden(List<ChannelInfo> channelInfos) {
        if (null == channelInfos || channelInfos.size() == 0) {
            return;
        }
        // hiddenSelected is used once here and reset to 0, so a later call with a fresh list does
        // not reuse it.
        channelCurSelected = hiddenSelected;
        hiddenSelected = 0;
        selectedDevices.clear();
        playDevices.clear();
        totalDevices.clear();
        devices.clear();
        getSelectedDevices(channelInfos);
        totalDevices.addAll(selectedDevices);
        FList.getInstance().clearLiveViews();

        if (isInitMode == ChannelType.FOUR) {
            initMonitor();
        } else if (isInitMode == ChannelType.NINE) {
            initMonitorNine();
        } else if (isInitMode == ChannelType.HEX) {
            initMonitorHex();
        }

        // An index past the rebuilt grid falls back to the last saved entry: saved index 9 with 5
        // saved entries in an 8-tile grid selects index 4.
        if (channelCurSelected > (devices.size() - 1)) {
            channelCurSelected = selectedDevices.size() - 1;
        }
        curSelectedMonitor = devices.get(channelCurSelected);

        ArrayList<MonitorInfo> monitorList = new ArrayList<MonitorInfo>();
        for (MonitorInfo temp : devices) {
            if (!temp.isPlaying()) {
                continue;
            }
            Monitor p2p = temp.getMonitor();
            String did = p2p.getDID();
            if (null != p2p && !TextUtils.isEmpty(did)) {
                monitorView.setViewVisibility(MonitorView.HEADER_ID, View.GONE, temp.getPosition());
                monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE, temp.getPosition());
                DevicesManage.getInstance().regAVListener(did, p2p.getMchannel(), p2p);
                registerDevice(did, this);
                monitorList.add(temp);
            }
        }

        if (!monitorList.isEmpty()) {
            List<ChannelVO> channelList = new ArrayList<ChannelVO>();
            for (MonitorInfo minfo : monitorList) {
                ChannelVO vo = new ChannelVO();
                String did = minfo.getDid();
                DeviceInfo info = minfo.getDeviceInfo();
                Monitor p2p = minfo.getMonitor();
                int channel = p2p.getMchannel();
                vo.did = did;
                vo.size = info.getChannelSize();
                vo.name = info.getNickName();
                vo.channels.add(channel);
                vo.isMask = info.isOpenMask();
                // contains and indexOf use ChannelVO.equals, so the channels of entries it treats
                // as equal are merged into the first ChannelVO.
                if (channelList.contains(vo)) { // 该设备属于同一设备索引
                    vo = channelList.get(channelList.indexOf(vo));
                    vo.channels.add(channel);
                } else {
                    channelList.add(vo);
                }
            }
            for (ChannelVO vo : channelList) {
                // A masked device with several channels gets one openVideoStream call with a mask
                // string: channels 0 and 2 of 4 give mask1010. Other devices open each channel
                // separately. Every stream opens at quality 5.
                String channels = "0";
                if (vo.size > 1) { // 多通道设备
                    channels = getChannel(vo.channels, vo.size);
                }
                if (vo.isMask) {
                    openVideoStream(vo.did, channels, 5);
                } else {
                    for (int channel : vo.channels) {
                        openVideoStream(vo.did, String.valueOf(channel), 5);
                    }
                }
            }
            for (MonitorInfo temp : monitorList) {
                playDevices.add(temp);
                temp.setPlaying(true);
                if (temp.getChannelSize() > 1) {
                    monitorView.setTextTitle(temp.getPosition(), temp.getNickName() + "-" + (temp.getChannel() + 1));
                } else {
                    monitorView.setTextTitle(temp.getPosition(), temp.getNickName());
                }
            }
        }

        if (isInitMode == ChannelType.FOUR) {
            indicatorsView.setPageInfo(channelCurSelected / 4, channelTotal / 4);
            indicatorsViewLand.setPageInfo(channelCurSelected / 4, channelTotal / 4);
            if (monitorList.size() == 1) {
                viewOneChannel();
            } else {
                viewFourChannel();
            }
        } else if (isInitMode == ChannelType.NINE) {
            indicatorsView.setPageInfo(channelCurSelected / 9, channelTotal / 9);
            indicatorsViewLand.setPageInfo(channelCurSelected / 9, channelTotal / 9);
            if (monitorList.size() == 1) {
                viewOneChannelbyInitMode();
            } else {
                viewNineChannel();
            }
        } else if (isInitMode == ChannelType.HEX) {
            indicatorsView.setPageInfo(channelCurSelected / 16, channelTotal / 16);
            indicatorsViewLand.setPageInfo(channelCurSelected / 16, channelTotal / 16);
            if (monitorList.size() == 1) {
                viewOneChannelbyInitMode();
            } else {
                viewHexChannel();
            }
        }
        // Started at most once. closeAllVideo, closeAllVideoByInitMode and onDestroy cancel it and
        // set the field to null, so the next start creates a new Timer.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new CodeRateTimerTask(), 1500, 1500);
        }

    }

    /**
     * Resets the selection to index 0 and clears every list, rebuilds a four-tile grid from the
     * given channels, and lets runAutoPlay open the first page.
     */
    private void startAutoPlay(List<ChannelInfo> channelInfos) {
        if (null == channelInfos || channelInfos.size() == 0) {
            return;
        }

        channelCurSelected = 0;
        selectedDevices.clear();
        devices.clear();
        playDevices.clear();
        totalDevices.clear();
        getSelectedDevices(channelInfos);
        totalDevices.addAll(selectedDevices);
        boolean isIPC = false;
        // Read the count before clearLiveViews() below, which may empty the list. Exactly one
        // chosen channel means a single camera, which later switches to the one-tile layout.
        if (channelInfos.size() == 1) {
            isIPC = true;
        }
        FList.getInstance().clearLiveViews();
        initMonitor();
        runAutoPlay(isIPC);
    }

    /**
     * Opens each tile that carries a DID on the page of channelCurSelected, which is 4 tiles
     * starting at page * 4; later pages open when the user pages to them. isIPC switches to single
     * view afterwards.
     */
    private void runAutoPlay(boolean isIPC) {
        int page = channelCurSelected / 4;
        curSelectedMonitor = devices.get(channelCurSelected);

        List<MonitorInfo> monitorList = new ArrayList<>();
        // Since startAutoPlay sets channelCurSelected to 0, this covers indices 0 to 3.
        for (int i = page * 4; i < (page + 1) * 4; i++) {
            MonitorInfo m_monitorInfo = devices.get(i);
            Monitor monitor = m_monitorInfo.getMonitor();
            String did = monitor.getDID();
            if (null != monitor && !TextUtils.isEmpty(did)) {
                monitorView.setViewVisibility(MonitorView.HEADER_ID, View.GONE, m_monitorInfo.getPosition());
                monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE, m_monitorInfo.getPosition());
                DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(), monitor);
                registerDevice(did, this);
                monitorList.add(m_monitorInfo);
            }
        }

        if (!monitorList.isEmpty()) {
            List<ChannelVO> channelList = new ArrayList<ChannelVO>();
            for (int i = 0, size = monitorList.size(); i < size; i++) {
                MonitorInfo minfo = monitorList.get(i);
                ChannelVO vo = new ChannelVO();
                String did = minfo.getDid();
                DeviceInfo info = minfo.getDeviceInfo();
                Monitor p2p = minfo.getMonitor();
                int channel = p2p.getMchannel();
                vo.did = did;
                vo.size = info.getChannelSize();
                vo.name = info.getNickName();
                vo.channels.add(channel);
                vo.isMask = info.isOpenMask();
                if (i / 4 != page) {
                    continue;
                }
                if (channelList.contains(vo)) { // 该设备属于同一设备索引
                    vo = channelList.get(channelList.indexOf(vo));
                    vo.channels.add(channel);
                } else {
                    channelList.add(vo);
                }
            }
            for (ChannelVO vo : channelList) {
                String channels = "0";
                if (vo.size > 1) { // 多通道设备
                    channels = getChannel(vo.channels, vo.size);
                }
                if (vo.isMask) {
                    openVideoStream(vo.did, channels, 5);
                } else {
                    for (int channel : vo.channels) {
                        openVideoStream(vo.did, String.valueOf(channel), 5);
                    }
                }
            }
            for (MonitorInfo temp : monitorList) {
                temp.setPlaying(true);
                playDevices.add(temp);
                if (temp.getChannelSize() > 1) {
                    monitorView.setTextTitle(temp.getPosition(), temp.getNickName() + "-" + (temp.getChannel() + 1));
                } else {
                    monitorView.setTextTitle(temp.getPosition(), temp.getNickName());
                }
            }
        }

        indicatorsView.setPageInfo(channelCurSelected, channelTotal / 4);
        indicatorsViewLand.setPageInfo(channelCurSelected, channelTotal / 4);
        // A single chosen channel is shown enlarged.
        if (isIPC) {
            viewOneChannel();
        }
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new CodeRateTimerTask(), 1500, 1500);
        }


    }

    // 构造通道掩码："mask" 后按通道顺序，选中为 1，否则为 0
    private String getChannel(List<Integer> list, int size) {
        // Example: size 4 with list [1, 3] gives mask0101. Values outside 0 to size - 1 are
        // ignored, and size 0 gives just mask.
        StringBuffer mask = new StringBuffer();
        mask.append("mask");
        for (int i = 0; i < size; i++) {
            if (list.contains(i)) {
                mask.append("" + 1);
            } else {
                mask.append("" + 0);
            }
        }
        return mask.toString();
    }


    /**
     * The six PTZ tab checkboxes are handled before the double-click filter, so a quick second tab
     * switch is never dropped. Their ids then reach the default case of the switch below.
     */
    @Override
    public void onClick(View v) {
        final int clickId = v.getId();
        if (clickId == R.id.land_ptz_auto) {
            if (!checkCurrentItemStatus(channelCurSelected)) {
                return;
            }
            ptzAutoOptLand();
        } else if (clickId == R.id.ptz_auto) {
            if (!checkCurrentItemStatus(channelCurSelected)) {
                return;
            }
            ptzAutoOpt();
        } else if (clickId == R.id.land_ptz_focal_length) {
            showOperateLand();
        } else if (clickId == R.id.ptz_zoom) {
            showOperate(v);
        }  else if (clickId == R.id.land_ptz_focus) {
            showOperateFocusLand();
        }
        else if (clickId == R.id.ptz_focus) {
            showOperateFocus(v);
        }

        // All remaining buttons pass through DoubleClickAble, which sets the minimum interval
        // between clicks.
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        switch (clickId) {
            case R.id.iv_left_back: // 录像中提示，否则切换侧栏显示
                if (isRecording) {
                    ToastUtil.showToast(mActivity, getString(R.string.record_ing));
                } else {
                    if (mSlidingMenu.isSecondaryMenuShowing()) {
                        mSlidingMenu.showContent();
                    } else {
                        mSlidingMenu.showSecondaryMenu();
                    }
                }
                break;
            case R.id.iv_right_back:
                Intent addChannelIntent = new Intent(getActivity(), AddMoreChannelActivity.class);
                startActivityForResult(addChannelIntent, REQUEST_ADD_MORE_CHANNEL);
                break;
            // The direction buttons send the move command through ptzAuto, at the stored PTZ
            // speed.
            case R.id.land_iv_ptz_up:
            case R.id.iv_ptz_up:
            {
                String ptz = "up";
                ptzAuto(ptz);
            }
                break;
            case R.id.land_iv_ptz_left:
            case R.id.iv_ptz_left:
            {
                String ptz = "left";
                ptzAuto(ptz);
            }
                break;
            case R.id.land_iv_ptz_right:
            case R.id.iv_ptz_right: {
                String ptz_type = "right";
                ptzAuto(ptz_type);
            }
            break;
            case R.id.land_iv_ptz_down:
            case R.id.iv_ptz_down:
            {
                String ptz = "down";
                ptzAuto(ptz);
            }
                break;
            // The zoom and focus buttons call ptzNormal for the selected channel with the commands
            // zoomin, zoomout, focus_far and focus_near and the fixed arguments 10 and 100, when
            // the DID test below leads to that call.
            case R.id.land_iv_plus:
            case R.id.iv_plus: {
                MonitorInfo monitorInfo = devices.get(channelCurSelected);
                if (monitorInfo == null) {
                    ToastUtil.showToast(mActivity, getString(R.string.ple_select_channel));
                } else {
                    String did = monitorInfo.getDid();
                    if (!Tools.isEmpty(did) && did.length() == 20) {

                    } else {
                        DevicesManage.getInstance().ptzNormal(did, String.valueOf(monitorInfo.getChannel()), "zoomin", "10", "100");
                    }
                }
            }
            break;
            case R.id.land_iv_reduce:
            case R.id.iv_reduce: {
                MonitorInfo monitorInfo = devices.get(channelCurSelected);
                if (monitorInfo == null) {
                    ToastUtil.showToast(mActivity, getString(R.string.ple_select_channel));
                } else {
                    String did = monitorInfo.getDid();
                    if (!Tools.isEmpty(did) && did.length() == 20) {
                    } else {
                        DevicesManage.getInstance().ptzNormal(did, String.valueOf(monitorInfo.getChannel()), "zoomout", "10", "100");
                    }
                }
            }
            break;
            case R.id.land_iv_plus_foucus:
            case R.id.iv_plus_foucus: {
                MonitorInfo monitorInfo_foucus = devices.get(channelCurSelected);
                if (monitorInfo_foucus == null) {
                    ToastUtil.showToast(mActivity, getString(R.string.ple_select_channel));
                } else {
                    String did = monitorInfo_foucus.getDid();
                    if (!Tools.isEmpty(did) && did.length() == 20) {

                    } else {
                        DevicesManage.getInstance().ptzNormal(did, String.valueOf(monitorInfo_foucus.getChannel()), "focus_far", "10", "100");
                    }
                }
            }
            break;
            case R.id.land_iv_reduce_focus:
            case R.id.iv_reduce_focus: {
                MonitorInfo monitorInfo_foucus = devices.get(channelCurSelected);
                if (monitorInfo_foucus == null) {
                    ToastUtil.showToast(mActivity, getString(R.string.ple_select_channel));
                } else {
                    String did = monitorInfo_foucus.getDid();
                    if (!Tools.isEmpty(did) && did.length() == 20) {
                    } else {
                        DevicesManage.getInstance().ptzNormal(did, String.valueOf(monitorInfo_foucus.getChannel()), "focus_near", "10", "100");
                    }
                }
            }
            break;
            case R.id.land_iv_capture:
            case R.id.iv_capture:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                // Capture uses the tile's last decoded YUV frame. Without a frame (m_yuvDatas
                // null), nothing happens.
                if (curSelectedMonitor.getMonitor().m_yuvDatas != null) {
                    screenShots(mActivity, curSelectedMonitor.getDid(),
                            curSelectedMonitor.getChannel(),
                            convertBitmap(curSelectedMonitor.getMonitor().m_yuvDatas, curSelectedMonitor.getMonitor().m_width, curSelectedMonitor.getMonitor().m_height));
                }
                break;
            case R.id.land_iv_record:
            case R.id.iv_record: {
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }

                // codecId is the last value updateMoreDataAVInfo stored for the selected channel.
                // When it is 80, the not_support_H265_video message is shown and recording neither
                // starts nor stops.
                if (codecId == 80) {
                    Toast.makeText(mActivity, getString(R.string.not_support_H265_video), Toast.LENGTH_LONG).show();
                } else {
                    // Clicks at 1000 ms and 3500 ms differ by 2500, which lies in (0, 3000), so
                    // the second click is ignored and lastClickTime stays 1000. A click at 4100 ms
                    // differs by 3100 and is accepted.
                    long time = System.currentTimeMillis();
                    long temp = time - lastClickTime;
                    if (!(temp>0&&temp<3000)) {
                        lastClickTime = time;
                        singleRecording();
                    }
                }
            }
            break;
            // Landscape PTZ button only; the portrait iv_ptz case is at the end of the switch.
            case R.id.land_iv_ptz:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                resetPTZControlLand();
                break;
            case R.id.land_iv_quality:
            case R.id.iv_quality:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                MonitorInfo monitorInfoQuality = devices.get(channelCurSelected);
                // Opens or closes the quality bar; opening it also asks the device for its current
                // quality.
                queryVideoQuality(monitorInfoQuality); //查询当前视频画质
                break;
            case R.id.land_iv_sound:
            case R.id.iv_sound:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                resetSupportAudio();
                break;
            case R.id.land_iv_zoom_out:
            case R.id.iv_zoom_out:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                if (isRecording) {
                    ToastUtil.showToast(mActivity, getString(R.string.record_ing));
                } else {
                    resetSupportZoom();
                }
                break;

            // Uses the weaker check, so a tile that is playing but offline can still be closed.
            case R.id.land_iv_single_stop:
            case R.id.iv_single_stop:  //关闭单路实时流
                if (!checkCurrentItemStatusByCloseSingVideo(channelCurSelected)) {
                    return;
                }
                closeSingleVideo(curSelectedMonitor, false);
                break;
            case R.id.land_iv_all_stop:
            case R.id.iv_all_stop:

                // In FOUR, closeAllVideo rebuilds an empty four-tile grid with tile views.
                // Otherwise the streams are closed, devices is cleared and initMonitor builds a
                // four-tile grid, so that branch always ends on a four-tile grid.
                if (isInitMode == ChannelType.FOUR) {
                    if (playDevices.size() > 0) {
                        closeAllVideo(true, true);
                        if (isScreenLandscape()) {
                            landscapeScreen();
                        }
                    }
                } else {
                    if (playDevices.size() > 0) {
                        closeAllVideoByInitMode(true, isInitMode, false);
                    }
                    devices.clear();
                    initMonitor();
                    if (isScreenLandscape()) {
                        landscapeScreen();
                    }
                }

                break;
            // land_ptz_aperture opens the cruise popup like ptz_cruise; both preset ids open the
            // preset popup.
            case R.id.land_ptz_aperture :
            case R.id.land_ptz_preset_point:
            case R.id.ptz_preset_point:
            case R.id.ptz_cruise:
                showOperatePresetCruise(v);
                break;


            // The quality buttons send code 5 (low), 1 (mid) or 6 (high) only when the selected
            // stream has a different code, then show the wait dialog until RET_SET_DEVICEQUALITY
            // arrives or the 10000 ms timeout fires.
            case R.id.land_tv_quality_low:
            case R.id.tv_quality_low:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                if (curSelectedMonitor.getQuality() != 5) {
                    setImageQuality(5);
                    handler.sendEmptyMessage(SET_QUILITY_PREPARE);
                }
                break;
            case R.id.land_tv_quality_mid:
            case R.id.tv_quality_mid:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                if (curSelectedMonitor.getQuality() != 1) {
                    setImageQuality(1);
                    handler.sendEmptyMessage(SET_QUILITY_PREPARE);
                }
                break;
            case R.id.land_tv_quality_high:
            case R.id.tv_quality_high:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                // The HD highlight is set before the answer arrives. keepOnlyHigh first lowers the
                // first other stream found at 6 to 5, so a previous HD stream, if any, is moved
                // off 6.
                if (curSelectedMonitor.getQuality() != 6) {
                    resetImageQuality(6);
                    keepOnlyHigh();
                    setImageQuality(6);
                    handler.sendEmptyMessage(SET_QUILITY_PREPARE);
                }
                break;

            case R.id.land_btn_split_1:
            case R.id.liveview_page_one_img:
                if (channelType != ChannelType.ONE) {
                    resetSpliteModeByInitMode(ChannelType.ONE);
                }
                break;
            case R.id.land_btn_split_4:
            case R.id.liveview_page_four_img:
                if (channelType != ChannelType.FOUR) {
                    resetSpliteModeByInitMode(ChannelType.FOUR);
                }
                break;
            case R.id.land_btn_split_9:
            case R.id.liveview_page_nine_img:
                if (channelType != ChannelType.NINE) {
                    resetSpliteModeByInitMode(ChannelType.NINE);
                }
                break;
            case R.id.land_btn_split_16:
            case R.id.liveview_page_hex_img:
                if (channelType != ChannelType.HEX) {
                    resetSpliteModeByInitMode(ChannelType.HEX);
                }
                break;
            case R.id.btn_edit_preset:
            case R.id.btn_call_preset:
                // btn_call_preset sends call and btn_edit_preset sends set, for the number typed
                // into the popup.
                ptzPresetCruise(clickId == R.id.btn_call_preset ? "call" : "set");
                break;
            case R.id.btn_add:
                addIndex();
                break;
            case R.id.btn_close:
                dialogCruise.dismiss();
                dialogCruise = null;
                break;
            // Portrait PTZ toggle, with the same checks as the landscape case above.
            case R.id.iv_ptz:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                resetPTZControl();  //竖屏云台控制
                break;
            default:
                break;
        }
    }

    /**
     * The speed is preference ptz_speed, default 5, times 100, so a stored 3 sends "300". The
     * second argument is fixed at 5. Nothing is sent for a tile without a DID.
     */
    private void ptzAuto(String cmd) {
        MonitorInfo monitorInfo = devices.get(channelCurSelected);
        if (monitorInfo == null) {
            ToastUtil.showToast(mActivity, getString(R.string.ple_select_channel));
        } else {
            String did = monitorInfo.getDid();
            if (!TextUtils.isEmpty(did)) {
                if (session == null) {
                    session = PreferenceManager.getDefaultSharedPreferences(mActivity);
                }
                DevicesManage.getInstance().ptzNormal(did, String.valueOf(monitorInfo.getChannel()), cmd, "5", "" + session.getInt("ptz_speed", 5) * 100);
            }
        }
    }

    // 预置点/巡航弹窗：按编号设置或调用
    private void ptzPresetCruise(String cmd) {
        // A popup must have been shown first, since mPresetCruise comes from it. ptz_cruise
        // checked selects the cruise call, otherwise the preset call; the typed text is sent
        // unchanged as the id.
        MonitorInfo monitorInfo = devices.get(channelCurSelected);
        String id = mPresetCruise.getText().toString();
        if (TextUtils.isEmpty(monitorInfo.getDid())) {
            return;
        }
        String channel = String.valueOf(monitorInfo.getChannel());
        if (ptz_cruise.isChecked()) {
            DevicesManage.getInstance().ptzCruise(monitorInfo.getDid(), channel, cmd, id, "", "", "");
        } else {
            DevicesManage.getInstance().ptzPreset(monitorInfo.getDid(), channel, cmd, id);
        }
    }

    /**
     * The three portrait PTZ panels are exclusive: showing one hides the other two and unchecks
     * their tabs. The panel's own tab is checked at the end even when the panel was already
     * visible, because clicking a CheckBox toggles it off.
     */
    private void ptzAutoOpt() {
        if (id_ptz_auto_operate.getVisibility() != View.VISIBLE) {
            id_ptz_auto_operate.setVisibility(View.VISIBLE);
            id_layout_ptz_operate_focus.setVisibility(View.GONE);
            ptz_focus.setChecked(false);
            id_layout_ptz_operate.setVisibility(View.GONE);
            ptz_zoom.setChecked(false);
        }
        ptz_auto.setChecked(true);
    }


    private void showOperate(View opt) {
        if (id_layout_ptz_operate.getVisibility() != View.VISIBLE) {
            id_layout_ptz_operate.setVisibility(View.VISIBLE);
            id_ptz_auto_operate.setVisibility(View.GONE);
            ptz_auto.setChecked(false);
            id_layout_ptz_operate_focus.setVisibility(View.GONE);
            ptz_focus.setChecked(false);
        }
        ptz_zoom.setChecked(true);
    }

    private void showOperateFocus(View opt) {
        if (id_layout_ptz_operate_focus.getVisibility() != View.VISIBLE) {
            id_layout_ptz_operate_focus.setVisibility(View.VISIBLE);
            id_layout_ptz_operate.setVisibility(View.GONE);
            ptz_zoom.setChecked(false);
            id_ptz_auto_operate.setVisibility(View.GONE);
            ptz_auto.setChecked(false);
        }

        ptz_focus.setChecked(true);
    }
    /**
     * Landscape counterpart of ptzAutoOpt, with the same exclusive panels and the same re-checked
     * tab.
     */
    private void ptzAutoOptLand() {
        if (id_land_ptz_auto_operate.getVisibility() != View.VISIBLE) {
            id_land_ptz_auto_operate.setVisibility(View.VISIBLE);
            id_land_layout_ptz_operate.setVisibility(View.GONE);
            land_ptz_focal_length.setChecked(false);
            id_land_layout_ptz_operate_focus.setVisibility(View.GONE);
            land_ptz_focus.setChecked(false);
        }

        land_ptz_auto.setChecked(true);
    }
    private void showOperateLand() {
        if (id_land_layout_ptz_operate.getVisibility() != View.VISIBLE) {
            id_land_layout_ptz_operate.setVisibility(View.VISIBLE);
            id_land_ptz_auto_operate.setVisibility(View.GONE);
            land_ptz_auto.setChecked(false);
            id_land_layout_ptz_operate_focus.setVisibility(View.GONE);
            land_ptz_focus.setChecked(false);
        }

        land_ptz_focal_length.setChecked(true);
    }

    private void showOperateFocusLand() {
        if (id_land_layout_ptz_operate_focus.getVisibility() != View.VISIBLE) {
            id_land_layout_ptz_operate_focus.setVisibility(View.VISIBLE);
            id_land_ptz_auto_operate.setVisibility(View.GONE);
            land_ptz_auto.setChecked(false);
            id_land_layout_ptz_operate.setVisibility(View.GONE);
            land_ptz_focal_length.setChecked(false);
        }

        land_ptz_focus.setChecked(true);
    }

    /**
     * Hides all three portrait PTZ panels, unchecks their tabs and hides the showPtz container.
     */
    private void closeOperateFocus() {
        id_layout_ptz_operate_focus.setVisibility(View.GONE);
        ptz_focus.setChecked(false);
        id_layout_ptz_operate.setVisibility(View.GONE);
        ptz_zoom.setChecked(false);
        id_ptz_auto_operate.setVisibility(View.GONE);
        ptz_auto.setChecked(false);
        showPtz.setVisibility(View.GONE);
    }
    private void closeOperateFocusLand() {
        id_land_layout_ptz_operate_focus.setVisibility(View.GONE);
        land_ptz_focus.setChecked(false);
        id_land_ptz_auto_operate.setVisibility(View.GONE);
        land_ptz_auto.setChecked(false);
        id_land_layout_ptz_operate.setVisibility(View.GONE);
        land_ptz_focal_length.setChecked(false);
        land_showPtz.setVisibility(View.GONE);
    }

    /**
     * 预置点 / 巡航
     */
    private void showOperatePresetCruise(View opt) {
        // Inflates a new popup on each call and replaces mPresetCruise and the two buttons, so
        // ptzPresetCruise reads the field of the latest popup.
        LayoutInflater mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mLayoutInflater.inflate(R.layout.layout_ptz_preset_cruise, null);
        mPtzTitle = (TextView) view.findViewById(R.id.tv_ptz_title);
        mPresetCruise = (EditText) view.findViewById(R.id.et_preset_point);
        String content = mPresetCruise.getText().toString();
        mPresetCruise.setText(content);
        mPresetCruise.setSelection(content.length());

        mEditPreset = (Button) view.findViewById(R.id.btn_edit_preset);
        mCallPreset = (Button) view.findViewById(R.id.btn_call_preset);
        mPresetCruise.setOnClickListener(this);
        mEditPreset.setOnClickListener(this);
        mCallPreset.setOnClickListener(this);
        mPresetCruise.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for the search action, which consumes it; any other editor
                // action gets the default handling.
                return actionId == EditorInfo.IME_ACTION_SEARCH;
            }
        });
        // The preset or cruise tab stays checked while the popup is open; dismissing the popup
        // unchecks all four preset and cruise tabs.
        switch (opt.getId()) {
            case R.id.ptz_preset_point:
            case R.id.land_ptz_preset_point:
                mPtzTitle.setText(getString(R.string.preset));
                ptz_preset_point.setChecked(true);

                break;
            case R.id.ptz_cruise:
            case R.id.land_ptz_aperture:
                mPtzTitle.setText(getString(R.string.cruise_title));
                ptz_cruise.setChecked(true);

                break;
        }
        window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_ellipse_set));// 设置PopupWindow背景色

        window.setAnimationStyle(R.style.mypopwindow_anim_style);// 设置PopupWindow弹出窗体动画效果
        // 弹窗显示在模式栏与控制栏之上
        int height = mModeBar.getHeight();
        // The popup sits 120 px above both portrait bars: a 100 px mode bar and a 150 px control
        // bar give an offset of 370 from the bottom.
        height += mControlBar.getHeight();
        window.showAtLocation(opt, Gravity.BOTTOM, 0, height + 120);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ptz_preset_point.setChecked(false);
                ptz_cruise.setChecked(false);
                land_ptz_preset_point.setChecked(false);
                land_ptz_aperture.setChecked(false);
            }
        });
    }

    /**
     * Appends one row to ll_all_content with three weighted cells: preset point, stay time in
     * seconds and speed, each the spinner position plus 1, so positions 0, 2 and 1 show 1, 3 s and
     * 2. Gray separators go between the cells and a 0.4 dp line goes below the row. Nothing
     * happens while ll_all_content is null.
     */
    private void addIndex() {
        if (ll_all_content != null) {
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, PublicFunction.dip2px(getActivity(), 35));
            layout.setLayoutParams(params);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            //预置点
            int point = sp_preset_point.getSelectedItemPosition() + 1;
            //停留时间
            int time = sp_residence_time.getSelectedItemPosition() + 1;
            //巡航速度
            int speed = sp_cruise_speed.getSelectedItemPosition() + 1;
            for (int i = 0; i < 3; i++) {
                String value = "";
                switch (i) {
                    case 0:
                        value = String.valueOf(point);
                        break;
                    case 1:
                        value = time + " s";
                        break;
                    case 2:
                        value = String.valueOf(speed);
                        break;
                }
                TextView tv = new TextView(getActivity());
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.weight = 1;
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(params1);
                tv.setText(value);
                TextView vline = new TextView(getActivity());
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(PublicFunction.dip2px(getActivity(), 0.4f), ViewGroup.LayoutParams.FILL_PARENT);
                vline.setBackgroundColor(getResources().getColor(R.color.gray));
                vline.setLayoutParams(params2);

                layout.addView(tv);
                if (i < 2) {
                    layout.addView(vline);
                }
            }

            TextView tv = new TextView(getActivity());
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.FILL_PARENT, PublicFunction.dip2px(getActivity(), 0.4f));
            tv.setBackgroundColor(getResources().getColor(R.color.gray));
            tv.setLayoutParams(params1);

            ll_all_content.addView(layout);
            ll_all_content.addView(tv);

        }


    }

    private void clearIndex() {
        if (ll_all_content != null) {
            ll_all_content.removeAllViews();
        }
    }


    /**
     * Acts only in fullScreen. The current visibility of the landscape strip decides whether both
     * bars are hidden or shown.
     */
    public void hideOrShowLandscape() {
        if (fullScreen) {
            if (mLandControlBar.getVisibility() == RelativeLayout.VISIBLE) {
                mLandModeBar.setVisibility(RelativeLayout.GONE);
                mLandControlBar.setVisibility(HorizontalScrollView.GONE);
            } else {
                mLandModeBar.setVisibility(RelativeLayout.VISIBLE);
                mLandControlBar.setVisibility(HorizontalScrollView.VISIBLE);
            }
        }
    }

    /**
     * 视频缩放通用方法
     */
    private void changeZoomStatus(boolean zoom) {
        if (true == zoom) {
            mImgZoomOut.setBackgroundResource(R.drawable.liveview_enlargements_sel);
            mImgZoomOutLand.setBackgroundResource(R.drawable.fullscreen_enlargements_sel);
        } else {
            mImgZoomOut.setBackgroundResource(R.drawable.liveview_enlargements);
            mImgZoomOutLand.setBackgroundResource(R.drawable.fullscreen_enlargements);
        }
    }

    /**
     * 检查当前监控项状态 只允许在播放状态下且没有离线状态下操作
     */
    private boolean checkCurrentItemStatus(int channelCurSelected) {
        // Controls act only on a tile that is playing and not offline.
        MonitorInfo monitorInfo = devices.get(channelCurSelected);
        if (null != monitorInfo && monitorInfo.isPlaying() && !monitorInfo.isOffLine()) return true;
        return false;
    }

    /**
     * 检查当前项是否已播放
     */
    private boolean checkCurrentItemStatusByCloseSingVideo(int channelCurSelected) {
        // Only requires playing, so stopping also works on an offline tile.
        MonitorInfo monitorInfo = devices.get(channelCurSelected);
        if (null != monitorInfo && monitorInfo.isPlaying()) return true;
        return false;
    }

    /**
     * PTZ操作栏状态变化
     */
    private void changePtzStatus(boolean ptz) {
        if (true == ptz) {
            mImgPtz.setBackgroundResource(R.drawable.liveview_ptz_sel);
            mImgPtzLand.setBackgroundResource(R.drawable.fullscreen_ptz_sel);
        } else {
            mImgPtz.setBackgroundResource(R.drawable.liveview_ptz);
            mImgPtzLand.setBackgroundResource(R.drawable.fullscreen_ptz);
        }
    }

    /**
     * 切换分辨率操作，改变其状态
     */
    private void changeQualityStatus(boolean resolution) {
        if (true == resolution) {
            mImgQuality.setBackgroundResource(R.drawable.liveview_quality_sel);
            mImgQualityLand.setBackgroundResource(R.drawable.fullscreen_quality_sel);
        } else {
            mImgQuality.setBackgroundResource(R.drawable.liveview_quality);
            mImgQualityLand.setBackgroundResource(R.drawable.fullscreen_quality);
        }

    }

    /**
     * 匹配分辨率
     */
    private void resetImageQuality(int fluency) {
        if (!Tools.isEmpty(fluency)) {
            int idColorPrimary = getResources().getColor(R.color.colorPrimary);
            // Codes 0, 4 and 5 highlight low, 1 to 3 highlight mid and 6 highlights high; any
            // other value leaves the colors unchanged. Unselected text is black in portrait and
            // white in landscape.
            switch (fluency) {
                case 0:
                case 4:
                case 5:
                    lowQuality.setTextColor(idColorPrimary);
                    midQuality.setTextColor(Color.BLACK);
                    highQuality.setTextColor(Color.BLACK);

                    lowQualityLand.setTextColor(idColorPrimary);
                    midQualityLand.setTextColor(Color.WHITE);
                    highQualityLand.setTextColor(Color.WHITE);
                    break;
                case 1:
                case 2:
                case 3:
                    lowQuality.setTextColor(Color.BLACK);
                    midQuality.setTextColor(idColorPrimary);
                    highQuality.setTextColor(Color.BLACK);

                    lowQualityLand.setTextColor(Color.WHITE);
                    midQualityLand.setTextColor(idColorPrimary);
                    highQualityLand.setTextColor(Color.WHITE);
                    break;
                case 6:
                    lowQuality.setTextColor(Color.BLACK);
                    midQuality.setTextColor(Color.BLACK);
                    highQuality.setTextColor(idColorPrimary);

                    lowQualityLand.setTextColor(Color.WHITE);
                    midQualityLand.setTextColor(Color.WHITE);
                    highQualityLand.setTextColor(idColorPrimary);
                    break;
            }
        }
    }

    private void resetControlBarStatus() {
        // CONTROL_BAR_VIEW_QUALITY shows the quality panel, CONTROL_BAR_VIEW_SPLITE the split-mode
        // panel and CONTROL_BAR_VIEW_PTZ the PTZ panel. Exactly one panel is visible in each
        // orientation. Any other value changes nothing.
        switch (controlBarView) {
            //分辨率
            case CONTROL_BAR_VIEW_QUALITY:
                qualityLLayout.setVisibility(LinearLayout.VISIBLE);
                modeLLayout.setVisibility(LinearLayout.GONE);
                ptzLLayout.setVisibility(LinearLayout.GONE);
                qualityLLayoutLand.setVisibility(LinearLayout.VISIBLE);
                modeLLayoutLand.setVisibility(LinearLayout.GONE);
                ptzLLayoutLand.setVisibility(LinearLayout.GONE);
                changePtzStatus(false);
                changeQualityStatus(true);
                break;
            case CONTROL_BAR_VIEW_SPLITE:
                qualityLLayout.setVisibility(LinearLayout.GONE);
                modeLLayout.setVisibility(LinearLayout.VISIBLE);
                ptzLLayout.setVisibility(LinearLayout.GONE);
                qualityLLayoutLand.setVisibility(LinearLayout.GONE);
                modeLLayoutLand.setVisibility(LinearLayout.VISIBLE);
                ptzLLayoutLand.setVisibility(LinearLayout.GONE);
                changePtzStatus(false);
                changeQualityStatus(false);
                break;
            case CONTROL_BAR_VIEW_PTZ:
                ptzLLayout.setVisibility(LinearLayout.VISIBLE);
                qualityLLayout.setVisibility(LinearLayout.GONE);
                modeLLayout.setVisibility(LinearLayout.GONE);
                ptzLLayoutLand.setVisibility(LinearLayout.VISIBLE);
                qualityLLayoutLand.setVisibility(LinearLayout.GONE);
                modeLLayoutLand.setVisibility(LinearLayout.GONE);
                changePtzStatus(true);
                changeQualityStatus(false);
                break;
        }
    }

    /**
     * 音频通道口操作
     */
    private void changeAudioStatus(boolean controlByUser) {
        // The selected state switches the sound icon in both orientations.
        if (mImgSound != null) {
            mImgSound.setSelected(controlByUser);
            mImgSoundLand.setSelected(controlByUser);
        }
    }


    /**
     * 录像业务相关
     */
    private void changeRecordStatus(boolean status) {
        if (status) {
            startVideoImage();
        } else {
            stopVideoImage();
        }
    }

    /**
     * Only swaps the split-button icons. Setting channelType and changing the tiles is left to the
     * caller.
     */
    public void modeChange(ChannelType view) {

        if (view == ChannelType.ONE) {
            mImgOne.setBackgroundResource(R.drawable.liveview_split_1_stay);
            mImgFour.setBackgroundResource(R.drawable.liveview_split_4);
            mImgNine.setBackgroundResource(R.drawable.liveview_split_9);
            mImgHex.setBackgroundResource(R.drawable.liveview_split_16);

            mImgOneLand.setBackgroundResource(R.drawable.fullscreen_split_1_stay);
            mImgFourLand.setBackgroundResource(R.drawable.fullscreen_split_4);
            mImgNineLand.setBackgroundResource(R.drawable.fullscreen_split_9);
            mImgHexLand.setBackgroundResource(R.drawable.fullscreen_split_16);
        } else if (view == ChannelType.FOUR) {
            mImgOne.setBackgroundResource(R.drawable.liveview_split_1);
            mImgFour.setBackgroundResource(R.drawable.liveview_split_4_stay);
            mImgNine.setBackgroundResource(R.drawable.liveview_split_9);
            mImgHex.setBackgroundResource(R.drawable.liveview_split_16);

            mImgOneLand.setBackgroundResource(R.drawable.fullscreen_split_1);
            mImgFourLand.setBackgroundResource(R.drawable.fullscreen_split_4_stay);
            mImgNineLand.setBackgroundResource(R.drawable.fullscreen_split_9);
            mImgHexLand.setBackgroundResource(R.drawable.fullscreen_split_16);
        } else if (view == ChannelType.NINE) {
            mImgOne.setBackgroundResource(R.drawable.liveview_split_1);
            mImgFour.setBackgroundResource(R.drawable.liveview_split_4);
            mImgNine.setBackgroundResource(R.drawable.liveview_split_9_stay);
            mImgHex.setBackgroundResource(R.drawable.liveview_split_16);

            mImgOneLand.setBackgroundResource(R.drawable.fullscreen_split_1);
            mImgFourLand.setBackgroundResource(R.drawable.fullscreen_split_4);
            mImgNineLand.setBackgroundResource(R.drawable.fullscreen_split_9_stay);
            mImgHexLand.setBackgroundResource(R.drawable.fullscreen_split_16);
        } else if (view == ChannelType.HEX) {
            mImgOne.setBackgroundResource(R.drawable.liveview_split_1);
            mImgFour.setBackgroundResource(R.drawable.liveview_split_4);
            mImgNine.setBackgroundResource(R.drawable.liveview_split_9);
            mImgHex.setBackgroundResource(R.drawable.liveview_split_16_stay);

            mImgOneLand.setBackgroundResource(R.drawable.fullscreen_split_1);
            mImgFourLand.setBackgroundResource(R.drawable.fullscreen_split_4);
            mImgNineLand.setBackgroundResource(R.drawable.fullscreen_split_9);
            mImgHexLand.setBackgroundResource(R.drawable.fullscreen_split_16_stay);
        }

    }

    /**
     * Results without data are ignored. For a single channel, any tile already showing the same
     * DID and channel is closed and cleared first, so one channel does not play in two tiles; the
     * channel then starts in the selected tile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case REQUEST_ADD_SINGLE_CHANNEL:
                    final ChannelInfo channelInfo = (ChannelInfo) data.getExtras().get("singleInfo");
                    final String did = channelInfo.getDid();
                    final int channel = channelInfo.getChannel();
                    //检查是否加载过
                    if (devices.size() > 0) {
                        int size = devices.size();
                        for (int i = 0; i < size; i++) {
                            MonitorInfo info = devices.get(i);
                            String odid = info.getDid();
                            int ochannel = info.getChannel();
                            if (odid != null && odid.equals(did) && ochannel == channel) {
                                closeSingleVideo(info, true);
                                info.clear();
                                devices.set(i, info);
                            }
                        }
                    }
                    // If mobile data has not been allowed, the user must confirm first. OK also
                    // sets allowMobNet; cancel leaves the tile empty.
                    if (NetConnUtil.MOB_CONN == netConn.checkConn() && !((MainActivity) mActivity).allowMobNet) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(getString(R.string.dialog_net_check_title))
                                .setMessage(getString(R.string.dialog_net_check_message))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Uses the value of channelCurSelected when OK is pressed,
                                        // not when the result arrived.
                                        startPlay(channelCurSelected, did, channel, channelInfo.getName(), channelInfo.getNickName(), channelInfo.getChannelSize());
                                        ((MainActivity) mActivity).allowMobNet = true;
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        startPlay(channelCurSelected, did, channel, channelInfo.getName(), channelInfo.getNickName(), channelInfo.getChannelSize());
                    }
                    break;
                // Closes every stream without rebuilding views; startAutoPlay then rebuilds a
                // four-tile grid from the returned list. Cancelling the mobile-data dialog leaves
                // everything closed.
                case REQUEST_ADD_MORE_CHANNEL:
                    // remove all device
                    if (isInitMode == ChannelType.FOUR) {
                        closeAllVideo(false, false);
                    } else {
                        closeAllVideoByInitMode(false, isInitMode, false);
                    }
                    final List<ChannelInfo> selectedInfos = (List<ChannelInfo>) data.getSerializableExtra("channelInfos");
                    if (NetConnUtil.MOB_CONN == netConn.checkConn() && !((MainActivity) mActivity).allowMobNet) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(getString(R.string.dialog_net_check_title))
                                .setMessage(getString(R.string.dialog_net_check_message))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startAutoPlay(selectedInfos);
                                        ((MainActivity) mActivity).allowMobNet = true;
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        startAutoPlay(selectedInfos);
                    }
                    break;
            }
        }
    }

	private void resetPTZControl() {
		if (isRecording) {
			ToastUtil.showToast(mActivity, getString(R.string.record_ing));
		} else {
			// Digital zoom is switched off first. While zoom is on, onDoubleTap sends taps to the
			// tile's zoom gesture and never checks isPTZCap.
			if (isSupportZoom) {
				curSelectedMonitor.getMonitor().support_zoom = false;
				changeZoomStatus(false);
				isSupportZoom = false;
				mTitle.setText(R.string.real_preview);
			}
			// controlBarView toggles between CONTROL_BAR_VIEW_PTZ and CONTROL_BAR_VIEW_SPLITE.
			// Entering PTZ from a four- or nine-channel view switches to a single channel. Leaving
			// restores the layout saved in isInitMode.
			if (controlBarView != CONTROL_BAR_VIEW_PTZ) {
				controlBarView = CONTROL_BAR_VIEW_PTZ;
				if (channelType == ChannelType.FOUR) {
					viewOneChannel();
				} else if (channelType == ChannelType.NINE) {
					viewOneChannelbyInitMode();
				}
				// isPTZCap on the monitor makes handlerFlingByNetConn and onDoubleTap ignore this
				// tile's gestures, so swipes do not change pages while PTZ is on.
				curSelectedMonitor.getMonitor().isPTZCap = true;
				ptzAutoOpt();
				showPtz.setVisibility(View.VISIBLE);
				isSupportPTZ = true;
			} else {
				controlBarView = CONTROL_BAR_VIEW_SPLITE;
				curSelectedMonitor.getMonitor().isPTZCap = false;
				if (isInitMode == ChannelType.FOUR) {
					viewFourChannel();
				} else if (isInitMode == ChannelType.NINE) {
					viewNineChannel();
				}
				closeOperateFocus();
				isSupportPTZ = false;
			}
			resetControlBarStatus();
		}
	}

	/**
	 * Same toggle as resetPTZControl, using the landscape PTZ panels.
	 */
	private void resetPTZControlLand() {
		if (isRecording) {
			ToastUtil.showToast(mActivity, getString(R.string.record_ing));
		} else {
			if (isSupportZoom) {
				curSelectedMonitor.getMonitor().support_zoom = false;
				changeZoomStatus(false);
				isSupportZoom = false;
				mTitle.setText(R.string.real_preview);
			}
			if (controlBarView != CONTROL_BAR_VIEW_PTZ) {
				controlBarView = CONTROL_BAR_VIEW_PTZ;
				if (channelType == ChannelType.FOUR) {
					viewOneChannel();
				} else if (channelType == ChannelType.NINE) {
					viewOneChannelbyInitMode();
				}
				curSelectedMonitor.getMonitor().isPTZCap = true;
				ptzAutoOptLand();
				land_showPtz.setVisibility(View.VISIBLE);
				isSupportPTZ = true;
			} else {
				controlBarView = CONTROL_BAR_VIEW_SPLITE;
				curSelectedMonitor.getMonitor().isPTZCap = false;
				if (isInitMode == ChannelType.FOUR) {
					viewFourChannel();
				} else if (isInitMode == ChannelType.NINE) {
					viewNineChannel();
				}
				closeOperateFocusLand();
				isSupportPTZ = false;
			}
			resetControlBarStatus();
		}
	}

	/**
	 * The order matters. The timer stops first so no more titles or timeouts are posted, the icons
	 * return to FOUR, and recording, zoom, the control bar, PTZ and audio are cleared while
	 * curSelectedMonitor still points at a live entry, before any stream closes. isResetView
	 * rebuilds four blank entries; isInitView also creates their tile views.
	 */
	private void closeAllVideo(boolean isResetView, boolean isInitView) {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (channelType != ChannelType.FOUR) {
			channelType = ChannelType.FOUR;
			modeChange(channelType);
		}
		// .关闭录像
		if (isRecording) {
			// saveRecordOver is called only when an I-frame had already opened a file for the
			// selected monitor.
			if (curSelectedMonitor.isRecording()) {
				MediaManager.saveRecordOver();
			}
			curSelectedMonitor.setRecording(false);
			changeRecordStatus(false);
			isRecording = false;
			monitorView.setViewVisibility(MonitorView.IMAGE_ID, View.GONE,
					curSelectedMonitor.getPosition());
		}
		// 取消数字放大
		if (isSupportZoom) {
			curSelectedMonitor.getMonitor().support_zoom = false;
			changeZoomStatus(false);
			isSupportZoom = false;
			mTitle.setText(R.string.real_preview);
		}
		if (controlBarView != CONTROL_BAR_VIEW_SPLITE) {
			controlBarView = CONTROL_BAR_VIEW_SPLITE;
		resetControlBarStatus();
		}
		// 取消云台
		if (isSupportPTZ) {
			curSelectedMonitor.getMonitor().isPTZCap = false;
			if (isScreenLandscape()) {
				closeOperateFocusLand();
			} else {
				closeOperateFocus();
			}
			isSupportPTZ = false;
		}

		// 取消声音传输
		if (isSupportAudio) {
			isSupportAudio = false;
			DevicesManage.getInstance().closeAudioStream(
					curSelectedMonitor.getDid(),
					String.valueOf(curSelectedMonitor.getChannel()));
			changeAudioStatus(false);
		}

		// For each stream: unregister the listeners, close the stream, blank the tile with
		// initBitmap, release the channel in FList and clear the entry.
		for (MonitorInfo playDevice : playDevices) {
			String did = playDevice.getDid();
			int channel = playDevice.getChannel();
			DevicesManage.getInstance().unregAVListener(did,
					channel, playDevice.getMonitor());
			unregisterDevice(did,this);
			DevicesManage.getInstance().closeVideoStream(did, String.valueOf(channel));
			playDevice.getMonitor().updateMoreVFrame(did, channel,
					initBitmap);
			FList.getInstance().setChannelIsUsed(did, channel, false);
			playDevice.clear();
		}

		// Re-applies the landscape sizing to the current views.
		if (isScreenLandscape()) {
			landscapeScreen();
		}
		if (isResetView) {
			// Any earlier grid becomes four blank entries: 12 entries shrink to 4, and the
			// indicators show page 0 of 1.
			channelCurSelected = 0;
			channelTotal = 4;
			devices.clear();
			monitorContent.removeAllViews();
			monitorView = new MonitorView(mActivity);
			for (int i = 0; i < channelTotal; i++) {
				devices.add(new MonitorInfo("", 0, "", i));
			}
			if (isInitView) {
				openNoDataPlay();
			}
			curSelectedMonitor = devices.get(channelCurSelected);
			indicatorsView.setPageInfo(channelCurSelected, channelTotal / 4);
			indicatorsViewLand.setPageInfo(channelCurSelected, channelTotal / 4);
		}
		playDevices.clear();
		totalDevices.clear();
		selectedDevices.clear();

	}

	/**
	 * Creates tile views only when the first entry has none, as after a reset with isInitView
	 * false; otherwise nothing changes.
	 */
	private void openNoDataPlay() {
		if(devices.isEmpty()){
			return;
		}
		if (devices.get(0).getMonitor() == null) {
			List<Monitor> monitorList = monitorView.createFourMonitor(
					monitorContent, devices, channelCurSelected, channelTotal);
			for (int i = 0; i < channelTotal; i++) {
				devices.get(i).setMonitor(monitorList.get(i));
			}
			Monitor[] monitors = monitorList.toArray(new Monitor[0]);
			touchOperateListener(monitors);
		}

	}

	/**
	 * Like closeAllVideo but keeps initMode: channelTotal becomes 9 or 16, and for FOUR it is left
	 * unchanged.
	 */
	private void closeAllVideoByInitMode(boolean isResetView,
			ChannelType initMode, boolean isInitView) {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// isInitMode is set to initMode only when channelType differed.
		if (channelType != initMode) {
			modeChange(initMode);
			channelType = initMode;
			// 记录保存初始最初始的模式,根据这个变量来还原以前界面
			isInitMode = initMode;
		}
		if (isRecording) {
			if (curSelectedMonitor.isRecording()) {
				MediaManager.saveRecordOver();
			}
			curSelectedMonitor.setRecording(false);
			changeRecordStatus(false);
			isRecording = false;
			monitorView.setViewVisibility(MonitorView.IMAGE_ID, View.GONE,
					curSelectedMonitor.getPosition());
		}
		if (isSupportZoom) {
			curSelectedMonitor.getMonitor().support_zoom = false;
			changeZoomStatus(false);
			isSupportZoom = false;
			mTitle.setText(R.string.real_preview);
		}
		if (controlBarView != CONTROL_BAR_VIEW_SPLITE) {
			controlBarView = CONTROL_BAR_VIEW_SPLITE;
			resetControlBarStatus();
		}
		// 取消云台
		if (isSupportPTZ) {
			curSelectedMonitor.getMonitor().isPTZCap = false;
			if (isScreenLandscape()) {
				closeOperateFocusLand();
			} else {
				closeOperateFocus();
			}
			isSupportPTZ = false;
		}
		// 取消声音传输
		if (isSupportAudio) {
			isSupportAudio = false;
			DevicesManage.getInstance().closeAudioStream(
					curSelectedMonitor.getDid(),
					String.valueOf(curSelectedMonitor.getChannel()));
			changeAudioStatus(false);
		}
		for (MonitorInfo playDevice : playDevices) {
			String did = playDevice.getDid();
			int channel = playDevice.getChannel(); 
			DevicesManage.getInstance().unregAVListener(did,
					channel, playDevice.getMonitor());		
			unregisterDevice(did,this);
			DevicesManage.getInstance().closeVideoStream(did,  String.valueOf(channel));
			playDevice.getMonitor().updateMoreVFrame(did, channel,
					initBitmap);
			FList.getInstance().setChannelIsUsed(did, channel, false);
			playDevice.clear();
		}

		if (isResetView) {
			channelCurSelected = 0;
			if (initMode == ChannelType.NINE) {
				channelTotal = 9;
			} else if (initMode == ChannelType.HEX) {
				channelTotal = 16;
			}
			devices.clear();
			monitorContent.removeAllViews();
			monitorView = new MonitorView(mActivity);
			for (int i = 0; i < channelTotal; i++) {
				devices.add(new MonitorInfo("", 0, "", i));
			}
			if (isInitView) {
				openNoDataPlayByInitMode(initMode);
			}
			curSelectedMonitor = devices.get(channelCurSelected);
			// Dividing by channelTotal gives page 0 of 1 for the fresh grid.
			indicatorsView.setPageInfo(channelCurSelected / channelTotal,  channelTotal / channelTotal);
			indicatorsViewLand.setPageInfo(channelCurSelected/ channelTotal, channelTotal / channelTotal);
		}

		playDevices.clear();
		totalDevices.clear();
		selectedDevices.clear();

	}

	/**
	 * Callers pass NINE or HEX only, and views are built for those two grids.
	 */
	private void openNoDataPlayByInitMode(ChannelType initMode) {
		if(devices.isEmpty()){
			return;
		}
		if (devices.get(0).getMonitor() == null) {
			List<Monitor> monitors = null;
			if (initMode == ChannelType.NINE) {
				monitors = monitorView.createNineMonitor(monitorContent,
						devices, channelCurSelected, channelTotal);
			} else if (initMode == ChannelType.HEX) {
				monitors = monitorView.createHexMonitor(monitorContent, devices,
						channelCurSelected, channelTotal);
			}
			for (int i = 0; i < channelTotal; i++) {
				devices.get(i).setMonitor(monitors.get(i));
			}
			touchOperateListener(monitors.toArray(new Monitor[0]));
		}

	}

	
	
	/**
	 * Clears recording, the control bar, zoom, PTZ and audio, then closes this one stream. A
	 * masked device with several channels is closed with a one-bit mask: channel 2 of 4 gives
	 * mask0010. If no stream remains and isAddChannel is false, a fresh empty four-tile grid
	 * replaces the views.
	 */
	private void closeSingleVideo( MonitorInfo curSelinfo,boolean isAddChannel) {
			if(curSelinfo==null||TextUtils.isEmpty(curSelinfo.getDid())){
				return;
			}
			if (isRecording) {
				if (curSelinfo.isRecording()) {
					MediaManager.saveRecordOver();
				}
				curSelinfo.setRecording(false);
				changeRecordStatus(false);
				isRecording = false;
				monitorView.setViewVisibility(MonitorView.IMAGE_ID, View.GONE,
						curSelinfo.getPosition());
			}
			
			if (controlBarView != CONTROL_BAR_VIEW_SPLITE) {
				controlBarView = CONTROL_BAR_VIEW_SPLITE;
				resetControlBarStatus();
			}
			// 如果已经开启数字放大
			if (isSupportZoom) {
				curSelinfo.getMonitor().support_zoom = false;
				changeZoomStatus(false);
				isSupportZoom = false;
				mTitle.setText(R.string.real_preview);
			}
			// 如果已经开启ptz
			if (isSupportPTZ) {
				curSelinfo.getMonitor().isPTZCap = false;
				if (isScreenLandscape()) {
					closeOperateFocusLand();
				} else {
					closeOperateFocus();
				}
				isSupportPTZ = false;
			}
							
			// 取消数字双向语音传输
			String did=curSelinfo.getDid();
			int channel=curSelinfo.getChannel();
			DeviceInfo deviceInfo = curSelinfo.getDeviceInfo();
			String channelStr = String.valueOf(channel);
			DevicesManage.getInstance().unregAVListener(did,
					channel, curSelinfo.getMonitor());

			if (deviceInfo.getChannelSize() > 1 && deviceInfo.isOpenMask()) {
				ArrayList<Integer> temp = new ArrayList<Integer>();
				temp.add(channel);
				channelStr = getChannel(temp, deviceInfo.getChannelSize());
			}
			if (isSupportAudio) {
				isSupportAudio = false;
				changeAudioStatus(false);
				DevicesManage.getInstance().closeAudioStream(did,
						String.valueOf(channel));
			}
			DevicesManage.getInstance().closeVideoStream(did, channelStr);
			
			curSelinfo.getMonitor().updateMoreVFrame(did, channel, initBitmap);
			// contains and remove use MonitorInfo.equals.
			if (playDevices.contains(curSelinfo)) {
				playDevices.remove(curSelinfo);
			}
			monitorView.setViewVisibility(MonitorView.HEADER_ID, View.VISIBLE,
					curSelinfo.getPosition());
			monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.GONE,
					curSelinfo.getPosition());
			monitorView.setViewVisibility(MonitorView.REFRESH_ID, View.GONE,
					curSelinfo.getPosition());
			monitorView.setTextTitle(curSelinfo.getPosition(), "");
			FList.getInstance().setChannelIsUsed(did, channel, false);
			curSelinfo.clear();
			boolean hasOne=false;
			if(playDevices.size()>0){hasOne=true;}
			if(!hasOne){//if all close opendefault layout
			// With isAddChannel true the tiles stay as they are, because onActivityResult starts
			// the new channel in the selected tile right after.
			if (devices.size() >= 4&&!isAddChannel) { 
			channelCurSelected = 0;
			channelTotal = 4;
			devices.clear();
			monitorContent.removeAllViews();
			monitorView = new MonitorView(mActivity);
			for (int i = 0; i < channelTotal; i++) {
				devices.add(new MonitorInfo("", 0, "", i));
			}
			List<Monitor> monitorList = monitorView.createFourMonitor(monitorContent, devices,
					channelCurSelected, channelTotal);
			for (int i = 0; i < channelTotal; i++) {
				devices.get(i).setMonitor(monitorList.get(i));
			}
			Monitor[] monitors = monitorList.toArray(new Monitor[0]);
			touchOperateListener(monitors);

			indicatorsView.setPageInfo(channelCurSelected, channelTotal / 4);
			indicatorsViewLand.setPageInfo(channelCurSelected, channelTotal / 4);
			
			if (channelType != ChannelType.FOUR) {
				channelType = ChannelType.FOUR;
				isInitMode = ChannelType.FOUR;
				modeChange(channelType);
			}
			totalDevices.clear();
			selectedDevices.clear();
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (isScreenLandscape()) {
				landscapeScreen();
			}
			
		}}}

	/**
	 * Refuses with a loading toast while the channel is not marked used; in this class only
	 * hideViewProgress calls FList.setChannelIsUsed with true, on a stream's first frame. Starting
	 * only sets isRecording and the marker, and updateMoreDataAVInfo opens the file at the next
	 * I-frame. Stopping saves the file if one was opened.
	 */
	private void singleRecording() {
		DeviceInfo deviceInfo = curSelectedMonitor.getDeviceInfo();
		if (deviceInfo != null) {
			int channel = curSelectedMonitor.getChannel();
			if (!deviceInfo.isChannelUsed(channel)) {
				ToastUtil.showToast(mActivity, getString(R.string.loading));
				return;
			}
			if (isSupportZoom) {
				curSelectedMonitor.getMonitor().support_zoom = false;
				changeZoomStatus(false);
				isSupportZoom = false;
				mTitle.setText(R.string.real_preview);
			}
			if (controlBarView != CONTROL_BAR_VIEW_SPLITE) {
				controlBarView = CONTROL_BAR_VIEW_SPLITE;
				resetControlBarStatus();
			}
			if (isSupportPTZ) {
				curSelectedMonitor.getMonitor().isPTZCap = false;
				if (isScreenLandscape()) {
					closeOperateFocusLand();
				} else {
					closeOperateFocus();
				}
				isSupportPTZ = false;
			}
			if (isRecording) {
				if (curSelectedMonitor.isRecording()) {
					MediaManager.saveRecordOver();
				}
				curSelectedMonitor.setRecording(false);
				changeRecordStatus(false);
				isRecording = false;
				monitorView.setViewVisibility(MonitorView.IMAGE_ID, View.GONE,
						curSelectedMonitor.getPosition());
			} else {
				changeRecordStatus(true);
				isRecording = true;
				monitorView.setViewVisibility(MonitorView.IMAGE_ID, View.VISIBLE,
						curSelectedMonitor.getPosition());
			}
		}
	}

	/**
	 * Turning zoom on forces the single view of the selected tile. Turning it off calls setZoomOut
	 * and returns to the isInitMode grid, unless PTZ is active, since PTZ keeps its single view.
	 */
	private void resetSupportZoom() {
		if (isSupportZoom) {
			curSelectedMonitor.getMonitor().setZoomOut();
			changeZoomStatus(false);
			isSupportZoom = false;
			if (!isSupportPTZ) {
				if (isInitMode == ChannelType.FOUR) {
					viewFourChannel();
				} else if (isInitMode == ChannelType.NINE) {
					viewNineChannel();
				} else if (isInitMode == ChannelType.HEX) {
					viewHexChannel();
				}
			}
			mTitle.setText(R.string.real_preview);
		} else {
			if (isInitMode == ChannelType.FOUR) {
				viewOneChannel();
			} else {
				viewOneChannelbyInitMode();
			}
			curSelectedMonitor.getMonitor().support_zoom = true;
			changeZoomStatus(true);
			isSupportZoom = true;
			mTitle.setText(R.string.electronic_enlargement);
		}
	}

	/**
	 * channelSupportAudio records the tile so that cutMonitor can later close the right audio
	 * stream.
	 */
	private void resetSupportAudio() {
		if (isSupportAudio) {
			isSupportAudio = false;
			DevicesManage.getInstance().closeAudioStream(
					curSelectedMonitor.getDid(),
					String.valueOf(curSelectedMonitor.getChannel()));
			changeAudioStatus(false);
		} else {
			isSupportAudio = true;
			DevicesManage.getInstance().openAudioStream(
					curSelectedMonitor.getDid(),
					String.valueOf(curSelectedMonitor.getChannel()));
			channelSupportAudio = channelCurSelected;
			changeAudioStatus(true);
		}
	}

	/**
	 * Needs mounted external storage. MediaManager.saveScreenShot reports success, and each
	 * outcome shows its own toast.
	 */
	private void screenShots(Context context, String did, int channel,
			Bitmap bitmap) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ToastUtil.showToast(getActivity(),
					getText(R.string.tips_no_sdcard).toString());
		} else if (MediaManager.saveScreenShot(context, did, channel, bitmap,
				curSelectedMonitor.getNickName())) {
			ToastUtil.showToast(getActivity(),
					getText(R.string.tips_snapshot_ok).toString());
		} else {
			ToastUtil.showToast(getActivity(),
					getText(R.string.tips_snapshot_failed).toString());
		}
	}

	/**
	 * Registers the fragment itself for this DID under the fixed channel argument 10000, in
	 * addition to the per-channel Monitor registrations. unregisterDevice passes the same value so
	 * the two calls match. An empty DID registers nothing.
	 */
	private void registerDevice(String did, IAVListener cb) {
		if (!TextUtils.isEmpty(did)) {
			DevicesManage.getInstance().regAVListener(
					did,  10000,
					cb);
		}
	}

	private void unregisterDevice(String did, IAVListener cb) {
		if (!TextUtils.isEmpty(did)) {
			DevicesManage.getInstance().unregAVListener(
					did,  10000,
					cb
			);
		}
	}

	/**
	 * Finds the first playing stream at 6 and lowers it to 5: an unmasked device has its stream
	 * reopened at 5, and a masked one gets a set-quality request. Later streams are not checked.
	 */
	private void keepOnlyHigh() {
		Iterator<MonitorInfo> iterator = playDevices.iterator();
		while (iterator.hasNext()) {
			MonitorInfo playDevice = iterator.next();
			if (playDevice.getQuality() == 6) {
				playDevice.setQuality(5);
				DeviceInfo deviceInfo = playDevice.getDeviceInfo();
				if (!deviceInfo.isOpenMask()) {
					openVideoStream(playDevice.getDid(),
							String.valueOf(playDevice.getChannel()),
							playDevice.getQuality());
				} else {
					setImageQuality(playDevice, 5);
				}
				break;
			}
		}
	}

	/**
	 * Unlike the one-argument version, sends the quality for the given entry and shows no spinner.
	 */
	private void setImageQuality(MonitorInfo playDevice, int quality) {
		String json = String.valueOf(quality);
		playDevice.setQuality(quality);
		DevicesManage.getInstance().setDeviceImageQuality(
				playDevice.getDid(), playDevice.getChannel(),
				json);
	}

	/**
	 * The quality is stored before the answer arrives, and the tile spinner shows while waiting.
	 */
	private void setImageQuality(int quality) {
		String json = String.valueOf(quality);
		curSelectedMonitor.setQuality(quality);
		monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE,
				curSelectedMonitor.getPosition());
		DevicesManage.getInstance().setDeviceImageQuality(
				curSelectedMonitor.getDid(),
				curSelectedMonitor.getChannel(), json);
	}

	/**
	 * Opens or closes the quality bar. Opening it turns PTZ off and requests the current quality;
	 * the answer sets the highlight in the RET_GET_DEVICEQUALITY case. Refused while recording.
	 */
	private void queryVideoQuality(MonitorInfo monitorInfo) {
		if (isRecording) {
			ToastUtil.showToast(mActivity, getString(R.string.record_ing));
			return;
		}
		if (controlBarView != CONTROL_BAR_VIEW_QUALITY) {
			curSelectedMonitor.getMonitor().isPTZCap = false;
			isSupportPTZ = false;
			if (isScreenLandscape()) {
				closeOperateFocusLand();
			} else {
				closeOperateFocus();
			}
			controlBarView = CONTROL_BAR_VIEW_QUALITY;
			String did = monitorInfo.getDid();
			int channel = monitorInfo.getChannel();
			DevicesManage.getInstance().getDeviceImageQuality(
					did, String.valueOf(channel));
		} else {
			controlBarView = CONTROL_BAR_VIEW_SPLITE;
		}
		resetControlBarStatus();
	}

	/**
	 * Each call starts a new thread, so the caller does not wait for DevicesManage, and several
	 * calls may reach it in any order.
	 */
	private void openVideoStream(String did, String channel, int quality) {
		new Thread(new StartVideo(did, channel, String.valueOf(quality)))
				.start();
	}

	/**
	 * Runnable used by openVideoStream; the quality travels as a string.
	 */
	public final class StartVideo implements Runnable {
		private String did;
		private String channel;
		private String quality;

		public StartVideo(String did, String channel, String quality) {
			this.did = did;
			this.channel = channel;
			this.quality = quality;
		}

		@Override
		public void run() {
			DevicesManage.getInstance().openVideoStream(did,
					channel, quality);
		}
	}

	/**
	 * Same threading as openVideoStream; the answer arrives as RET_GET_DEVICEQUALITY.
	 */
	private void getVideoQuility(String did, String channel) {
		new Thread(new GetQuility(did, channel)).start();
	}

    /**
     * 获取设备图像质量
     */
	public final class GetQuility implements Runnable {
		private String did;
		private String channel;

		public GetQuility(String did, String channel) {
			super();
			this.did = did;
			this.channel = channel;
		}

		@Override
		public void run() {
			DevicesManage.getInstance().getDeviceImageQuality(
					did,channel);
		}
	}

    /**
     * Fills the entry at position in place, so the tile keeps its Monitor, then registers the
     * listeners and opens the stream at the entry's stored quality. A device with several channels
     * shows the channel one-based: channel 0 of a 4-channel device named Door gives the title
     * Door-1. An empty DID is ignored.
     */
    private void startPlay(int position, String did, int channel, String name, String nickName, int channelSize) {
        if (!TextUtils.isEmpty(did)) {
            MonitorInfo deviceInfo = devices.get(position);
            deviceInfo.setName(name);
            deviceInfo.setPosition(position);
            deviceInfo.setDid(did);
            deviceInfo.setChannel(channel);
            deviceInfo.setNickName(nickName);
            deviceInfo.setChannelSize(channelSize);
            Monitor monitor = deviceInfo.getMonitor();
            // The contains checks prevent duplicate entries when the same tile is started again.
            if (!totalDevices.contains(deviceInfo))totalDevices.add(deviceInfo);
            if (!playDevices.contains(deviceInfo))playDevices.add(deviceInfo);
            if (monitor != null) {
                monitor.setDID(did);
                monitor.setMchannel(channel);
                // The tile shows view PROGRESSBAR_ID instead of HEADER_ID until hideViewProgress
                // hides both on the first YUV frame.
                monitorView.setViewVisibility(MonitorView.HEADER_ID, View.GONE, position);
                monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE, position);
                deviceInfo.setPlaying(true);
                DevicesManage.getInstance().regAVListener(did, channel, monitor);
                registerDevice(did, this);
                openVideoStream(did, String.valueOf(channel), deviceInfo.getQuality());
                if (channelSize > 1) {
                    monitorView.setTextTitle(position, nickName + '-' + (deviceInfo.getChannel() + 1));
                } else {
                    monitorView.setTextTitle(position, nickName);
                }
            }
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(new CodeRateTimerTask(), 1500, 1500);
            }
        }
    }
    /**
     * Unregisters the receiver, saves a recording that had opened a file, closes the open streams,
     * cancels the timer and nulls the lists, then drops all pending handler work.
     */
    @Override
    public void onDestroy() {
        if (receiver != null)getActivity().unregisterReceiver(receiver);
        if (isRecording && curSelectedMonitor.isRecording()) MediaManager.saveRecordOver();
        if (playDevices != null && playDevices.size() > 0) {
            for (MonitorInfo device : playDevices) {
                DevicesManage.getInstance().unregAVListener(device.getDid(), device.getChannel(), device.getMonitor());
                unregisterDevice(device.getDid(), this);
                DevicesManage.getInstance().closeVideoStream(device.getDid(), String.valueOf(device.getChannel()));
            }
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        devices = null;
        totalDevices = null;
        playDevices = null;
        nextDecices = null;
        openLists = null;
        closeLists = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Nine-tile version of initMonitor: 10 chosen channels give 2 pages and 18 tiles, while 9 give
     * 9. The caller must clear devices first.
     */
    private void initMonitorNine() {
        monitorContent.removeAllViews();
        monitorView = new MonitorView(mActivity);
        int size = selectedDevices.size();
        if (size == 0) {
            channelTotal = 9;
            for (int i = 0; i < channelTotal; i++) {
                devices.add(new MonitorInfo("", 0, "", i));
            }
        } else {
            channelTotal = size / 9 + (size % 9 == 0 ? 0 : 1);
            channelTotal *= 9;
            devices.addAll(selectedDevices);
            for (int i = 0; i < channelTotal; i++) {
                if (size <= i) {
                    devices.add(new MonitorInfo("", 0, "", i));
                }
            }
        }
        List<Monitor> monitors = monitorView.createNineMonitor(monitorContent, devices, channelCurSelected, channelTotal);
        if (monitors.size() == devices.size()) {
            for (int i = 0; i < channelTotal; i++) {
                MonitorInfo device = devices.get(i);
                device.setMonitor(monitors.get(i));
            }
            int totalSize = totalDevices.size();
            for (int i = 0; i < totalSize; i++) {
                MonitorInfo device = totalDevices.get(i);
                device.setMonitor(monitors.get(i));
            }
        }
        touchOperateListener(monitors.toArray(new Monitor[0]));
        isInitMode = channelType = ChannelType.NINE;
        modeChange(ChannelType.NINE);
    }
    /**
     * Sixteen-tile version: 17 chosen channels give 32 tiles, and 16 give 16.
     */
    private void initMonitorHex() {
        monitorContent.removeAllViews();
        monitorView = new MonitorView(mActivity);
        int size = selectedDevices.size();
        if (size == 0) {
            channelTotal = 16;
            for (int i = 0; i < channelTotal; i++) {
                devices.add(new MonitorInfo("", 0, "", i));
            }
        } else {
            channelTotal = size / 16 + (size % 16 == 0 ? 0 : 1);
            channelTotal *= 16;
            devices.addAll(selectedDevices);
            for (int i = 0; i < channelTotal; i++) {
                if (size <= i) {
                    devices.add(new MonitorInfo("", 0, "", i));
                }
            }
        }
        List<Monitor> monitors = monitorView.createHexMonitor(monitorContent, devices, channelCurSelected, channelTotal);
        if (monitors.size() == devices.size()) {
            for (int i = 0; i < channelTotal; i++) {
                MonitorInfo device = devices.get(i);
                device.setMonitor(monitors.get(i));
            }
            int totalSize = totalDevices.size();
            for (int i = 0; i < totalSize; i++) {
                MonitorInfo device = totalDevices.get(i);
                device.setMonitor(monitors.get(i));
            }
        }
        touchOperateListener(monitors.toArray(new Monitor[0]));
        isInitMode = channelType = ChannelType.HEX;
        modeChange(ChannelType.HEX);
    }

    /**
     * Single view uses the variant that matches isInitMode. Grid targets are refused while zoom is
     * on. If the views were built for another grid, the ByOther method rebuilds them around the
     * open streams before the page is shown. The landscape sizing is then applied again.
     */
    private void resetSpliteModeByInitMode(ChannelType splieteMode) {
        if (splieteMode == ChannelType.ONE) {
            if (isInitMode == ChannelType.NINE) {
                viewOneChannelbyInitMode();
            } else if (isInitMode == ChannelType.FOUR) {
                viewOneChannel();
            }else if (isInitMode == ChannelType.HEX) {
                viewOneChannelbyInitMode();
            }
        } else if (splieteMode == ChannelType.FOUR) {
            if(isSupportZoom){
                ToastUtil.showToast(mActivity,getString(R.string.isSupportZoom));
                return;
            }
            // When the views were built for another layout, the four-tile grid is rebuilt first.
            // While recording, marker IMAGE_ID is then set again on the selected tile of the new
            // views.
            if (isInitMode != ChannelType.FOUR) {
                viewFourChannelByOther();
                viewFourChannel();
                if(isRecording) monitorView.setViewVisibility(MonitorView.IMAGE_ID, View.VISIBLE,curSelectedMonitor.getPosition());
            } else {
                viewFourChannel();
            }
        } else if (splieteMode == ChannelType.NINE) {
            if(isSupportZoom){
                ToastUtil.showToast(mActivity,getString(R.string.isSupportZoom));
                return;
            }
            if (isInitMode != ChannelType.NINE) {
                viewNineChannelByOther();
                viewNineChannel();
                if(isRecording) monitorView.setViewVisibility(MonitorView.IMAGE_ID, View.VISIBLE,curSelectedMonitor.getPosition());
            } else {
                modeChange(ChannelType.NINE);
                viewNineChannel();
            }
        } else if (splieteMode == ChannelType.HEX) {
            if(isSupportZoom){
                ToastUtil.showToast(mActivity,getString(R.string.isSupportZoom));
                return;
            }
            if (isInitMode != ChannelType.HEX) {
                viewHexChannelByOther();
                viewHexChannel();
                if(isRecording) monitorView.setViewVisibility(MonitorView.IMAGE_ID, View.VISIBLE,curSelectedMonitor.getPosition());
            } else {
                viewHexChannel();
            }
        }
        if (isScreenLandscape()) {
            if (isInitMode == ChannelType.FOUR) {
                landscapeScreen();
            } else {
                landscapeScreenByInitMode();
            }
        }
    }
    /**
     * Single view for nine- and sixteen-tile grids. The indicators count tiles, for example tile
     * 11 of 18.
     */
    private void viewOneChannelbyInitMode() {
        channelType = ChannelType.ONE;
        curSelectedMonitor = devices.get(channelCurSelected);
        cutMonitorByInitMode(channelCurSelected);
        if (isInitMode == ChannelType.NINE) {
            monitorView.viewSingleByNine(channelCurSelected, channelTotal, isReopen);

        } else if (isInitMode == ChannelType.HEX) {
            monitorView.viewSingleByHex(channelCurSelected, channelTotal, isReopen);
        }
        modeChange(ChannelType.ONE);
        indicatorsView.setPageInfo(channelCurSelected, channelTotal);
        indicatorsViewLand.setPageInfo(channelCurSelected, channelTotal);
    }
    /**
     * NINE and HEX counterpart of cutMonitor. For FOUR it marks no tile but still moves the audio
     * stream.
     */
    private void cutMonitorByInitMode(int channelSelected) {
        if (isInitMode == ChannelType.NINE) {
            monitorView.markSelectedChannelByNine(channelSelected);
        } else if (isInitMode == ChannelType.HEX) {
            monitorView.markSelectedChannelByHex(channelSelected);
        }
        if (isSupportAudio && isChannelChange) {
            DevicesManage.getInstance().closeAudioStream(devices.get(channelSupportAudio).getDid(),String.valueOf(devices.get(channelSupportAudio).getChannel()));
            DevicesManage.getInstance().openAudioStream(curSelectedMonitor.getDid(),String.valueOf(curSelectedMonitor.getChannel()));
            channelSupportAudio = channelCurSelected;
        }
        isChannelChange = false;

    }
    /**
     * Shows the nine-tile page of the selection: index 11 with 18 tiles is page 1 of 2. With more
     * than nine chosen channels, the open streams are compared with that page.
     */
    private void viewNineChannel() {
        if (channelType != ChannelType.NINE) {
            channelType = ChannelType.NINE;
            modeChange(ChannelType.NINE);
        }
        curSelectedMonitor = devices.get(channelCurSelected);
        cutMonitorByInitMode(channelCurSelected);
        monitorView.viewMoreByNine(channelCurSelected, channelTotal, isReopen);
        if (totalDevices.size() > 9) {
            curChannelStreamByOnes(9);
        }
        indicatorsView.setPageInfo(channelCurSelected / 9, channelTotal / 9);
        indicatorsViewLand.setPageInfo(channelCurSelected / 9, channelTotal / 9);
    }

    /**
     * Sixteen-tile page: index 20 with 32 tiles is page 1 of 2.
     */
    private void viewHexChannel() {
        if (channelType != ChannelType.HEX) {
            channelType = ChannelType.HEX;
            modeChange(ChannelType.HEX);
        }
        curSelectedMonitor = devices.get(channelCurSelected);
        cutMonitorByInitMode(channelCurSelected);
        monitorView.viewMoreByHex(channelCurSelected, channelTotal, isReopen);
        if (totalDevices.size() > 16) {
            curChannelStreamByOnes(16);
        }
        indicatorsView.setPageInfo(channelCurSelected / 16, channelTotal / 16);
        indicatorsViewLand.setPageInfo(channelCurSelected / 16, channelTotal / 16);
    }
    /**
     * Rebuilds four-tile views around the current entries. Entries after the highest position used
     * in totalDevices are dropped, and the list is padded to whole pages of four. Each playing
     * entry is registered to its new tile's Monitor and gets its title and a quality query; its
     * stream stays open.
     */
    private void initFourMonitorByNine() {
        monitorContent.removeAllViews();
        monitorView = new MonitorView(mActivity);
        int select_1 = 0;
        for (MonitorInfo deviceInfo : totalDevices) {
            if (deviceInfo.getPosition() > select_1) {
                select_1 = deviceInfo.getPosition();
            }
        }
        // drop every entry after the highest used position
        int index = select_1 + 1;
        // Removing at a fixed index shrinks the list until it ends at select_1. Example: highest
        // position 5 in 18 entries leaves 6; 6 is above 4, so channelTotal is 8 and blank entries
        // 6 and 7 are added.
        while (index < devices.size() && devices.size() != select_1 + 1) {
            devices.remove(index);
        }
        int size = (devices.size() > 4) ? devices.size() : select_1 + 1;
        if (size == 0) {
            channelTotal = 4;
            for (int i = 0; i < channelTotal; i++) {
                devices.add(new MonitorInfo("", 0, "", i));
            }
        } else {
            channelTotal = size / 4 + (size % 4 == 0 ? 0 : 1);
            channelTotal *= 4;
            for (int i = size; i < channelTotal; i++) {
                if (size <= i) {
                    devices.add(new MonitorInfo("", 0, "", i));
                }
            }
        }
        List<Monitor> monitors = monitorView.createFourMonitor(monitorContent, devices, channelCurSelected, channelTotal);
        if (monitors.size() == devices.size()) {
            for (int i = 0; i < channelTotal; i++) {
                MonitorInfo device = devices.get(i);
                device.setMonitor(monitors.get(i));
            }
        }
        touchOperateListener(monitors.toArray(new Monitor[0]));
        for (MonitorInfo deviceInfo : playDevices) {
            Monitor monitor = deviceInfo.getMonitor();
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                monitorView.setViewVisibility(MonitorView.HEADER_ID, View.GONE, deviceInfo.getPosition());
                monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE, deviceInfo.getPosition());
                deviceInfo.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
                registerDevice(monitor.getDID(), this);
                if (deviceInfo.getNickName() != null) {
                    if (deviceInfo.getChannelSize() > 1) {
                        monitorView.setTextTitle(deviceInfo.getPosition(), deviceInfo.getNickName() + '-' + (deviceInfo.getChannel() + 1));
                    } else {
                        monitorView.setTextTitle(deviceInfo.getPosition(), deviceInfo.getNickName());
                    }
                }
                getVideoQuility(deviceInfo.getDid(), String.valueOf(deviceInfo.getChannel()));
            }
        }
        isInitMode = ChannelType.FOUR;
    }

    /**
     * Nine-tile version: highest position 5 in 8 entries leaves 6. Since 6 is not above 9, size is
     * 6, channelTotal is 9, and entries 6 to 8 are added.
     */
    private void initMonitorNineByOther() {
        monitorContent.removeAllViews();
        monitorView = new MonitorView(mActivity);
        int select_1 = 0;
        for (MonitorInfo deviceInfo : totalDevices) {
            if (deviceInfo.getPosition() > select_1) {
                select_1 = deviceInfo.getPosition();
            }
        }
        // drop every entry after the highest used position
        int index = select_1 + 1;
        while (index < devices.size() && devices.size() != select_1 + 1) {
            devices.remove(index);
        }
        int size = (devices.size() > 9) ? devices.size() : select_1 + 1;
        if (size == 0) {
            channelTotal = 9;
            for (int i = 0; i < channelTotal; i++) {
                devices.add(new MonitorInfo("", 0, "", i));
            }
        } else {
            channelTotal = size / 9 + (size % 9 == 0 ? 0 : 1);
            channelTotal *= 9;
            for (int i = size; i < channelTotal; i++) {
                if (size <= i) {
                    devices.add(new MonitorInfo("", 0, "", i));
                }
            }
        }
        List<Monitor> monitors = monitorView.createNineMonitor(monitorContent, devices, channelCurSelected, channelTotal);
        if (monitors.size() == devices.size()) {
            for (int i = 0; i < channelTotal; i++) {
                MonitorInfo device = devices.get(i);
                device.setMonitor(monitors.get(i));
            }
        }
        touchOperateListener(monitors.toArray(new Monitor[0]));
        isInitMode = ChannelType.NINE;
        channelType = ChannelType.NINE;
        for (MonitorInfo deviceInfo : playDevices) {
            Monitor monitor = deviceInfo.getMonitor();
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                monitorView.setViewVisibility(MonitorView.HEADER_ID, View.GONE, deviceInfo.getPosition());
                monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE, deviceInfo.getPosition());
                deviceInfo.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
                registerDevice(monitor.getDID(), this);


                if (deviceInfo.getNickName() != null) {
                    if (deviceInfo.getChannelSize() > 1) {
                        monitorView.setTextTitle(deviceInfo.getPosition(), deviceInfo.getNickName() + '-' + (deviceInfo.getChannel() + 1));
                    } else {
                        monitorView.setTextTitle(deviceInfo.getPosition(), deviceInfo.getNickName());
                    }
                }
                getVideoQuility(deviceInfo.getDid(), String.valueOf(deviceInfo.getChannel()));
            }
        }
    }

    @Override
    public void updateMoreVFrame(String did, int channel, Bitmap bitmap) {
    }

    /**
     * Only the arrival of a frame matters here; the frame data is not read.
     */
    @Override
    public void updateMoreYUVFrame(String did, int channel, byte[] yuvData, int imgWidth, int imgHeight) {
        hideViewProgress(did, channel);
    }
    /**
     * Acts on the playing entry with this DID (case ignored) and channel. It hides the header and
     * spinner, marks the channel used through FList if the entry's DeviceInfo reports it unused,
     * resets NotDataTime so the timeout count in CodeRateTimerTask starts over, and hides the
     * refresh icon.
     */
    private void hideViewProgress(String fid, int cur) {
        for (MonitorInfo device : playDevices) {
            if (fid.equalsIgnoreCase(device.getDid()) && cur == device.getChannel()) {
                int pos = device.getPosition();
                if (monitorView.getViewVisibility(MonitorView.HEADER_ID,pos) == View.VISIBLE) {
                    monitorView.setViewVisibility(MonitorView.HEADER_ID,View.GONE,pos);
                }
                if(monitorView.getViewVisibility(MonitorView.PROGRESSBAR_ID,pos) == View.VISIBLE){
                    monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID,View.GONE,pos);
                }
                DeviceInfo deviceInfo = device.getDeviceInfo();
                if ((deviceInfo != null) && (!deviceInfo.isChannelUsed(device.getChannel()))) {
                    FList.getInstance().setChannelIsUsed(device.getDid(), device.getChannel(), true);
                }
                device.NotDataTime = 0;
                if (monitorView.getViewVisibility(MonitorView.REFRESH_ID,pos) == View.VISIBLE) {
                    monitorView.setViewVisibility(MonitorView.REFRESH_ID,View.GONE,pos);
                }
                break;
            }
        }
    }

    @Override
    public void updateAVInfo(String did, int channel, int nFPS, int nVPS, String strNetType) {
    }

    /**
     * Keeps codecId in step with the selected channel. While that channel is recording, writing
     * starts at the first packet with flag 0x1: recordPrepare opens the file, a thumbnail is saved
     * from the last decoded frame and the monitor is marked as recording. Later packets are
     * appended with flagIFrame 1 for flag 0x1 and 0 otherwise.
     */
    @Override
    public void updateMoreDataAVInfo(String did, int channel, byte[] data, int length, int flag, int w, int h, int reserved, int codecId) {
        if(this.codecId != codecId && curSelectedMonitor.getDid().equalsIgnoreCase(did) && curSelectedMonitor.getChannel() == channel){
            this.codecId = codecId;
        }

        if (isRecording && curSelectedMonitor.getDid().equalsIgnoreCase(did) && curSelectedMonitor.getChannel() == channel) {
            int flagIFrame = 0;
            if (flag == 0x1)  flagIFrame = 1;
            if (curSelectedMonitor.isRecording() || flag == 0x1) {
                if (!curSelectedMonitor.isRecording()) {
                    String fileName = MediaManager.recordPrepare(did, channel, w, h, curSelectedMonitor.getNickName());
                    curSelectedMonitor.setRecording(true);
                    screenShotsByVideo(mActivity,curSelectedMonitor.getDid(),channel,convertBitmap(curSelectedMonitor.getMonitor().m_yuvDatas,curSelectedMonitor.getMonitor().m_width,curSelectedMonitor.getMonitor().m_height),fileName);

                }
                if (curSelectedMonitor.isRecording()) MediaManager.saveRecord(data, length, flagIFrame);
            }
        }
    }

    /**
     * Stores the latest nonzero code rate on the matching playing entry, where CodeRateTimerTask
     * picks it up for the titles; a zero keeps the previous rate.
     */
    @Override
    public void updateMoreDataAVInfoDate(String did,int channel,int in_iMsec,byte cPositionId,int codeRate) {
        if(codeRate == 0){
            return;
        }
        for (MonitorInfo deviceInfo : playDevices) {
            if (deviceInfo.getDid().equals(did) && deviceInfo.getChannel() == channel) {
                deviceInfo.codeRate = codeRate;
                return;
            }
        }
    }

	/**
	 * Sixteen-tile rebuild around the current entries. Entries after the highest used position are
	 * dropped. If more than 9 remain they all count; otherwise the highest position plus 1 does.
	 * Highest position 3 in 8 entries leaves 4, so channelTotal is 16 and 12 blank entries are
	 * added.
	 */
	private void initMonitorHexByOther() {
		monitorContent.removeAllViews();
		monitorView = new MonitorView(mActivity);

		int size=0;
		for(MonitorInfo mi : totalDevices){
			if( mi.getPosition() >size )
				size=mi.getPosition();
		}
		
		for(int i=size+1;i<devices.size()&& devices.size()!=(size+1);){
			devices.remove(i);
		}
		if(devices.size()> 9){
			size=devices.size();
		}else{
			size++; 
		}
		
		if(size == 0){
			channelTotal = 16;
			for (int i = 0; i < channelTotal; i++) {
				devices.add(new MonitorInfo("", 0, "", i));		// 16个空字符串
			}
		}else{
			channelTotal = (size%16 ==0? 0:1) + size/16;
			channelTotal *= 16;
			
			for (int i = size; i < channelTotal; i++) {
				if(size <= i)
					devices.add(new MonitorInfo("", 0, "", i));		// 补齐空位
			}
		}

		List<Monitor> monitors = monitorView.createHexMonitor(monitorContent, devices,channelCurSelected,channelTotal);
		if (monitors.size() == devices.size()) {
			for (int i=0; i<channelTotal; i++) {
				devices.get(i).setMonitor(monitors.get(i));
			}
		}
		touchOperateListener((monitors.toArray(new Monitor[0])));
		isInitMode = ChannelType.HEX;
		channelType=ChannelType.HEX;
		for (MonitorInfo monitorInfo : playDevices) {
			Monitor monitor = monitorInfo.getMonitor();
			if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
				monitorView.setViewVisibility(MonitorView.HEADER_ID, View.GONE, monitorInfo.getPosition());
				monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE, monitorInfo.getPosition());
				monitorInfo.setPlaying(true);

				DevicesManage.getInstance().regAVListener(monitor.getDID(),
						monitor.getMchannel(), monitor);

				registerDevice(monitor.getDID(), this);
				if (monitorInfo.getNickName() != null) {
					if (monitorInfo.getChannelSize() > 1) {
						monitorView.setTextTitle(monitorInfo.getPosition(), monitorInfo.getNickName() + "-" + (monitorInfo.getChannel() + 1));
					} else {
						monitorView.setTextTitle(monitorInfo.getPosition(), monitorInfo.getNickName());
					}
				}
				
				getVideoQuility(monitorInfo.getDid(), String.valueOf(monitorInfo.getChannel()));
			}
		}
	}
	// 九路视图被滑动
	private void viewNineChannelByOther() {

		// Clamps the selection to totalDevices, compares the open streams with the nine-tile page
		// of the selection, restarts offline streams and then rebuilds the views. Selection 7 with
		// 5 chosen channels becomes 4.
		if (channelType != ChannelType.NINE) {
			channelType = ChannelType.NINE;
			modeChange(ChannelType.NINE);
		}

		if (totalDevices.size() == 0) {
			channelCurSelected = 0;
		} else if (channelCurSelected >= totalDevices.size()) {
			channelCurSelected = totalDevices.size() - 1;
		}

		this.curSelectedMonitor = devices.get(channelCurSelected);
		// Page bounds: selection 11 in 18 entries gives indices 9 to 17, and the upper bound is
		// capped at devices.size().
		int pos = ((channelCurSelected /9 ))*9;
		int pos_size=devices.size()>(channelCurSelected/9+1)*9?(channelCurSelected/9+1)*9:devices.size();

		nextDecices.clear();
		for(int i=pos;i<pos_size;i++){
			if (!devices.get(i).getDid().equals("")) {
				nextDecices.add(devices.get(i));
			}
		}
		openLists.clear();
		closeLists.clear();
		for (MonitorInfo monitorInfo : nextDecices) {
			if(!playDevices.contains(monitorInfo)){
				openLists.add(monitorInfo);
			}
		}
		for (MonitorInfo monitorInfo : playDevices) {
			if(!nextDecices.contains(monitorInfo)){
				closeLists.add(monitorInfo);
			}
		}
		if(closeLists.size()>0){
			closeAutoPlayByFling(closeLists);
			playDevices.removeAll(closeLists);
		}
		if(openLists.size()>0){
			startAutoPlayByFling(openLists);
			playDevices.addAll(openLists);
		}



		// Offline streams restart right away instead of waiting for a status check.
		for (MonitorInfo monitorInfo : playDevices) {
			if (monitorInfo.isOffLine()){
				startPlayByReconncet(monitorInfo);
			}
		}
		// The rebuild runs after the comparison, so the streams opened above were registered to
		// the old tiles' monitors, and initMonitorNineByOther then registers the new ones.
		initMonitorNineByOther();
		// The page count rounds up: 18 entries give 2 pages, 19 give 3.
		int pageTotal = devices.size();
		indicatorsView.setPageInfo(channelCurSelected / 9, pageTotal % 9 == 0 ? pageTotal / 9	: pageTotal / 9 + 1);
		indicatorsViewLand.setPageInfo(channelCurSelected / 9, pageTotal % 9 == 0 ? pageTotal / 9	: pageTotal / 9 + 1);
	}
	// 四路视图被滑动
	private void viewFourChannelByOther() {
		// Four-tile counterpart: selection 6 in 12 entries gives indices 4 to 7.
		if (channelType != ChannelType.FOUR) {
			channelType = ChannelType.FOUR;
			modeChange(ChannelType.FOUR);
		}
		if (totalDevices.size() == 0) {
			channelCurSelected = 0;
		} else if (channelCurSelected >= totalDevices.size()) {
			channelCurSelected = totalDevices.size() - 1;
		}
		this.curSelectedMonitor = devices.get(channelCurSelected);
		int pos = ((channelCurSelected /4 ))*4;
		int pos_size=devices.size()>(channelCurSelected/4+1)*4?(channelCurSelected/4+1)*4:devices.size();

		nextDecices.clear();
		for(int i=pos;i<pos_size;i++){
			if (!devices.get(i).getDid().equals("")) {
				nextDecices.add(devices.get(i));
			}
		}
		openLists.clear();
		closeLists.clear();
		 
		for (MonitorInfo monitorInfo : nextDecices) {
			if(!playDevices.contains(monitorInfo)){
				openLists.add(monitorInfo);
			}
		}
		for (MonitorInfo monitorInfo : playDevices) {
			if(!nextDecices.contains(monitorInfo)){
				closeLists.add(monitorInfo);
			}
		}
		if(closeLists.size()>0){
			closeAutoPlayByFling(closeLists);
			playDevices.removeAll(closeLists);
		}
		if(openLists.size()>0){
			startAutoPlayByFling(openLists);
			playDevices.addAll(openLists);
		}

		for (MonitorInfo monitorInfo : playDevices) {
			if (monitorInfo.isOffLine()){
				startPlayByReconncet(monitorInfo);
			}
		}
		initFourMonitorByNine();
		int pageTotal = devices.size();
		indicatorsView.setPageInfo(channelCurSelected / 4, pageTotal % 4 == 0 ? pageTotal / 4
				: pageTotal / 4 + 1);
		indicatorsViewLand.setPageInfo(channelCurSelected / 4, pageTotal % 4 == 0 ? pageTotal / 4
				: pageTotal / 4 + 1);

	}
	// 十六路视图被滑动
	private void viewHexChannelByOther() {

		// Sixteen-tile counterpart: selection 20 in 32 entries gives indices 16 to 31.
		if (channelType != ChannelType.HEX) {
			channelType = ChannelType.HEX;
			modeChange(ChannelType.HEX);
		}

		if (totalDevices.size() == 0) {
			channelCurSelected = 0;
		} else if (channelCurSelected >= totalDevices.size()) {
			channelCurSelected = totalDevices.size() - 1;
		}

		this.curSelectedMonitor = devices.get(channelCurSelected);
		int pagesize=channelCurSelected /16;
		int pos = (pagesize )*16;
		int pos_size=devices.size()>(pagesize+1)*16?(pagesize+1)*16:devices.size();

		nextDecices.clear();
		for(int i=pos;i<pos_size;i++){
			if (!devices.get(i).getDid().equals("")) {
				nextDecices.add(devices.get(i));
			}
		}
		openLists.clear();
		closeLists.clear();
		for (MonitorInfo monitorInfo : nextDecices) {
			if(!playDevices.contains(monitorInfo)){
				openLists.add(monitorInfo);
			}
		}
		for (MonitorInfo monitorInfo : playDevices) {
			if(!nextDecices.contains(monitorInfo)){
				closeLists.add(monitorInfo);
			}
		}
		if(closeLists.size()>0){
			closeAutoPlayByFling(closeLists);
			playDevices.removeAll(closeLists);
		}
		if(openLists.size()>0){
			startAutoPlayByFling(openLists);
			playDevices.addAll(openLists);
		}

		for (MonitorInfo monitorInfo : playDevices) {
			if (monitorInfo.isOffLine()){
				startPlayByReconncet(monitorInfo);
			}
		}
		initMonitorHexByOther();
		int pageTotal = devices.size();
		indicatorsView.setPageInfo(channelCurSelected / 16, pageTotal % 16 == 0 ? pageTotal / 16 : pageTotal / 16 + 1);
		indicatorsViewLand.setPageInfo(channelCurSelected / 16, pageTotal % 16 == 0 ? pageTotal / 16 : pageTotal / 16 + 1);
	
	}

	/**
	 * action RIGHT_SLIP steps to the previous channel and action LEFT_SLIP to the next. The index
	 * is clamped to 0 and channelTotal - 1, and a clamped step does nothing else.
	 */
	private void doSingleResultByInitMode(int action) {
		switch (action) {
		case RIGHT_SLIP:
			if (--channelCurSelected < 0) {
				channelCurSelected = 0;
			} else {
				// The stream comparison matters only with more than one page; with 9 or fewer
				// entries every stream is already on the only page.
				if(isInitMode == ChannelType.NINE){
					if(devices.size()>9){
						curChannelStreamByOnes(channelCurSelected,RIGHT_SLIP);
					}
					viewOneChannelbyInitMode();
				}else if(isInitMode == ChannelType.HEX){
					if(devices.size()>16){
						curChannelStreamByOnes(channelCurSelected,RIGHT_SLIP);
					}
					viewOneChannelbyInitMode();
				}
			}
			break;
		case LEFT_SLIP:
			if (++channelCurSelected >= channelTotal) {
				channelCurSelected = channelTotal - 1;
			} else {
				if(isInitMode == ChannelType.NINE){
					if(devices.size()>9){
						curChannelStreamByOnes(channelCurSelected,LEFT_SLIP);
					}
					viewOneChannelbyInitMode();
				}else if(isInitMode == ChannelType.HEX){
					if(devices.size()>16){
						curChannelStreamByOnes(channelCurSelected,LEFT_SLIP);
					}
					viewOneChannelbyInitMode();
				}
			}
			break;
		}

	}

	/**
	 * Index 11 with 18 tiles is on page 1: a right slip gives index 2, and a left slip is refused
	 * because page 2 is not below 18 / 9.
	 */
	private void doMoreResultByNine(int action) {
		int pageCurNum = channelCurSelected / 9;
		switch (action) {
		case RIGHT_SLIP:
			if (--pageCurNum >= 0) {
				channelCurSelected -= 9;
				viewNineChannel();
				if(devices.size()>9){
					curChannelStreamByOnes(9);
				}
			}
			break;
		case LEFT_SLIP:
			if (++pageCurNum < channelTotal / 9) {
				channelCurSelected += 9;
				viewNineChannel();
				if(devices.size()>9){
					curChannelStreamByOnes(9);
				}
			}
			break;
		}
	}

	/**
	 * Index 20 with 32 tiles: a right slip gives index 4, and a left slip is refused because page
	 * 2 is not below 32 / 16.
	 */
	private void doMoreResultByHex(int action) {
		int pageCurNum = channelCurSelected / 16;
		switch (action) {
		case RIGHT_SLIP:
			if (--pageCurNum >= 0) {
				channelCurSelected -= 16;
				viewHexChannel();
				if(devices.size()>16){
					curChannelStreamByOnes(16);
				}
			}
			break;
		case LEFT_SLIP:
			if (++pageCurNum < channelTotal / 16) {
				channelCurSelected += 16;
				viewHexChannel();
				if(devices.size()>16){
					curChannelStreamByOnes(16);
				}
			}
			break;
		}
	}
	/**
	 * Compares the open streams with the page of channelCurSelected, which callers have already
	 * moved. Page entries with a DID that are not playing are opened, and playing entries off the
	 * page are closed. FOUR with selection 5 in 12 entries covers indices 4 to 7. The NINE branch
	 * needs at least 9 entries.
	 */
	private void curChannelStreamByOnes(int curChannel, int action) {
		if (devices.size() >= 9 && isInitMode == ChannelType.NINE) {
			int pos = (channelCurSelected / 9) * 9;
			int pos_size = devices.size() > (channelCurSelected / 9 + 1) * 9
					? (channelCurSelected / 9 + 1) * 9 : devices.size();

			nextDecices.clear();
			// Blank entries carry an empty DID and are skipped.
			for (int i = pos; i < pos_size; i++) {
				if (!devices.get(i).getDid().equals("")) {
					nextDecices.add(devices.get(i));
				}
			}
			openLists.clear();
			closeLists.clear();
			for (MonitorInfo monitorInfo : nextDecices) {
					if (!playDevices.contains(monitorInfo)) {
						openLists.add(monitorInfo);
					}
			}
			for (MonitorInfo monitorInfo : playDevices) {
					if (!nextDecices.contains(monitorInfo)) {
						closeLists.add(monitorInfo);
					}
			}
			// Closing runs first, and closeAutoPlayByFling sleeps 100 ms on the calling thread
			// before the opens start.
			if (closeLists.size() > 0) {
				closeAutoPlayByFling(closeLists);
				playDevices.removeAll(closeLists);
			}
			if (openLists.size() > 0) {
				startAutoPlayByFling(openLists);
				playDevices.addAll(openLists);
			}
		}else if (isInitMode == ChannelType.FOUR ) {
			int pos = (channelCurSelected / 4) * 4;
			int pos_size = devices.size() > (channelCurSelected / 4 + 1) * 4
					? (channelCurSelected / 4 + 1) * 4 : devices.size();

			nextDecices.clear();
			for (int i = pos; i < pos_size; i++) {
				if (!devices.get(i).getDid().equals("")) {
					nextDecices.add(devices.get(i));
				}
			}
			openLists.clear();
			closeLists.clear();
			for (MonitorInfo monitorInfo : nextDecices) {
					if (!playDevices.contains(monitorInfo)) {
						openLists.add(monitorInfo);
					}
			}
			for (MonitorInfo monitorInfo : playDevices) {
					if (!nextDecices.contains(monitorInfo)) {
						closeLists.add(monitorInfo);
					}
			}
			if (closeLists.size() > 0) {
				closeAutoPlayByFling(closeLists);
				playDevices.removeAll(closeLists);
			}
			if (openLists.size() > 0) {
				startAutoPlayByFling(openLists);
				playDevices.addAll(openLists);
			}
		}
		else if (isInitMode == ChannelType.HEX) {
				int pos = (channelCurSelected / 16) * 16;
				int pos_size = devices.size() > (channelCurSelected / 16 + 1) * 16
						? (channelCurSelected / 16 + 1) * 16 : devices.size();

				nextDecices.clear();
				for (int i = pos; i < pos_size; i++) {
					if (!devices.get(i).getDid().equals("")) {
						nextDecices.add(devices.get(i));
					}
				}
				openLists.clear();
				closeLists.clear();
				for (MonitorInfo monitorInfo : nextDecices) {
						if (!playDevices.contains(monitorInfo)) {
							openLists.add(monitorInfo);
						}
				}
				for (MonitorInfo monitorInfo : playDevices) {
						if (!nextDecices.contains(monitorInfo)) {
							closeLists.add(monitorInfo);
						}
				}
				if (closeLists.size() > 0) {
					closeAutoPlayByFling(closeLists);
					playDevices.removeAll(closeLists);
				}
				if (openLists.size() > 0) {
					startAutoPlayByFling(openLists);
					playDevices.addAll(openLists);
				}
			}
		 
		reQueryQualityByFling();
	}
	
	/**
	 * page is the number of tiles per page, 4, 9 or 16, not a page index. With page 9, selection
	 * 11 and 18 entries, the comparison covers indices 9 to 17.
	 */
	private void curChannelStreamByOnes(int page ){
		if(devices.size()>=9 && isInitMode == ChannelType.NINE){
			int pos = (channelCurSelected/page) * page;
			int pos_size=devices.size()>(channelCurSelected/page+1)*page?(channelCurSelected/page+1)*page:devices.size();
	
			nextDecices.clear();
			for(int i=pos;i<pos_size;i++){
				if (!devices.get(i).getDid().equals("")) {
					nextDecices.add(devices.get(i));
				}
			}
			openLists.clear();
			closeLists.clear();
			for (MonitorInfo monitorInfo : nextDecices) {
				if (!playDevices.contains(monitorInfo)) {
					openLists.add(monitorInfo);
				}
			}
			for (MonitorInfo monitorInfo : playDevices) {
				if (!nextDecices.contains(monitorInfo)) {
					closeLists.add(monitorInfo);
				}
			}
			if (closeLists.size() > 0) {
				closeAutoPlayByFling(closeLists);
				playDevices.removeAll(closeLists);
			}
			if (openLists.size() > 0) {
				startAutoPlayByFling(openLists);
				playDevices.addAll(openLists);
			}
		}else if(isInitMode == ChannelType.FOUR ){			
			int pos = (channelCurSelected/page) * page;
			int pos_size=devices.size()>(channelCurSelected/page+1)*page?(channelCurSelected/page+1)*page:devices.size();

			nextDecices.clear();
			for(int i=pos;i<pos_size;i++){
				if (!devices.get(i).getDid().equals("")) {
					nextDecices.add(devices.get(i));
				}
			}
			openLists.clear();
			closeLists.clear();
			for (MonitorInfo monitorInfo : nextDecices) {				
				if (!playDevices.contains(monitorInfo)) {
					openLists.add(monitorInfo);
				}
			}
			for (MonitorInfo monitorInfo : playDevices) {
				if (!nextDecices.contains(monitorInfo)) {
					closeLists.add(monitorInfo);
				}
			}
			if (closeLists.size() > 0) {
				closeAutoPlayByFling(closeLists);
				playDevices.removeAll(closeLists);
			}
			if (openLists.size() > 0) {
				startAutoPlayByFling(openLists);
				playDevices.addAll(openLists);
			}
		}else if(isInitMode == ChannelType.HEX ){
			int pos = (channelCurSelected/page) * page;
			int pos_size=devices.size()>(channelCurSelected/page+1)*page?(channelCurSelected/page+1)*page:devices.size();

			nextDecices.clear();
			for(int i=pos;i<pos_size;i++){
				if (!devices.get(i).getDid().equals("")) {
					nextDecices.add(devices.get(i));
				}
			}
			openLists.clear();
			closeLists.clear();
			for (MonitorInfo monitorInfo : nextDecices) {				
				if (!playDevices.contains(monitorInfo)) {
					openLists.add(monitorInfo);
				}
			}
			for (MonitorInfo monitorInfo : playDevices) {
				if (!nextDecices.contains(monitorInfo)) {
					closeLists.add(monitorInfo);
				}
			}
			if (closeLists.size() > 0) {
				closeAutoPlayByFling(closeLists);
				playDevices.removeAll(closeLists);
			}
			if (openLists.size() > 0) {
				startAutoPlayByFling(openLists);
				playDevices.addAll(openLists);
			}
		}
		
		reQueryQualityByFling();
	}
	
	/**
	 * Landscape layout for nine- and sixteen-tile grids; otherwise the same as landscapeScreen.
	 */
	private void landscapeScreenByInitMode() {
		fullScreen = true;
		MyApplication.showOrHideFullScreen(getActivity(), true);
		mHeaderBar.setVisibility(View.GONE);
		mControlBar.setVisibility(View.GONE);
		mModeBar.setVisibility(View.GONE);

		mLandModeBar.setVisibility(View.VISIBLE);
		mLandControlBar.setVisibility(View.VISIBLE);

		if (isInitMode == ChannelType.NINE) {
			monitorView.fullScreenViewByNine(channelTotal,fullScreen);
		} else if (isInitMode == ChannelType.HEX) {
			monitorView.fullScreenViewByHex(channelTotal,fullScreen);
		}
		control(!fullScreen, channelTotal);
		if (isSupportPTZ) {
			land_showPtz.setVisibility(View.VISIBLE);
			if (id_ptz_auto_operate.getVisibility() == View.VISIBLE) {
				id_ptz_auto_operate.setVisibility(View.GONE);
				id_land_ptz_auto_operate.setVisibility(View.VISIBLE);
				land_ptz_auto.setChecked(true);
				closeOperateFocus();
			}else if (id_layout_ptz_operate.getVisibility() == View.VISIBLE) {
				id_layout_ptz_operate.setVisibility(View.GONE);
				id_land_layout_ptz_operate.setVisibility(View.VISIBLE);
				land_ptz_focal_length.setChecked(true);
				closeOperateFocus();
			}else if (id_layout_ptz_operate_focus.getVisibility() == View.VISIBLE) {
				id_layout_ptz_operate_focus.setVisibility(View.GONE);
				id_land_layout_ptz_operate_focus.setVisibility(View.VISIBLE);
				land_ptz_focus.setChecked(true);
				closeOperateFocus();
			}
		}
	}

    /**
     * 横屏竖屏切换时竖屏时的处理
     */
    private void portraitScreenByInitMode() {
        // For isInitMode FOUR neither resize branch runs; portraitScreen covers that mode.
        fullScreen = false;
        MyApplication.showOrHideFullScreen(getActivity(), fullScreen);
        //Show the header and bottom view;
        mHeaderBar.setVisibility(View.VISIBLE);
        mControlBar.setVisibility(View.VISIBLE);

        mModeBar.setVisibility(View.VISIBLE);
        mLandModeBar.setVisibility(View.GONE);
        mLandControlBar.setVisibility(View.GONE);
        //Set the view to portrait layout if they were landscape;
        if (isInitMode == ChannelType.NINE) {
            monitorView.fullScreenViewByNine(channelTotal, fullScreen);
        } else if (isInitMode == ChannelType.HEX) {
            monitorView.fullScreenViewByHex(channelTotal, fullScreen);
        }
        //Set the controlBar to visible if they were gone;
        control(!fullScreen, channelTotal);
        //Set the operate Logo to the default status
        if (isSupportPTZ) {
            showPtz.setVisibility(View.VISIBLE);
            //Set the auto operate visible
            if (id_land_ptz_auto_operate.getVisibility() == View.VISIBLE) {
                //Change the landscape logo to portrait logo
                id_land_ptz_auto_operate.setVisibility(View.GONE);
                id_ptz_auto_operate.setVisibility(View.VISIBLE);
                //Set the checkBox to checked for ptz auto operate
                ptz_auto.setChecked(true);

                closeOperateFocusLand();
            } else if (id_land_layout_ptz_operate.getVisibility() == View.VISIBLE) {
                //Set the zoom operate visible
                id_land_layout_ptz_operate.setVisibility(View.GONE);
                id_layout_ptz_operate.setVisibility(View.VISIBLE);
                //Set the checkBox to checked for ptz zoom operate
                ptz_zoom.setChecked(true);

                closeOperateFocusLand();
            } else if (id_land_layout_ptz_operate_focus.getVisibility() == View.VISIBLE) {
                //Set the focus operate visible
                id_land_layout_ptz_operate_focus.setVisibility(View.GONE);
                id_layout_ptz_operate_focus.setVisibility(View.VISIBLE);
                //Set the checkBox to checked for ptz focus operate
                ptz_focus.setChecked(true);

                closeOperateFocusLand();
            }
        }
    }

    /**
     * 判断当前屏幕是否为横屏
     */
    public boolean isScreenLandscape() {
        // Any orientation other than landscape, including undefined, counts as portrait.
        Configuration mConfiguration = getResources().getConfiguration(); // 获取设置的配置信息
        int ori = mConfiguration.orientation; // 获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return false;
    }

    /**
     * 抓拍图片
     */
    private void screenShotsByVideo(Context context, String did, int position,
                                    Bitmap bitmap, String deviceName) {
        // Saves a thumbnail under the file name that updateMoreDataAVInfo passes in; only a
        // failure is reported.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            ToastUtil.showToast(
                    getActivity(),
                    getText(R.string.tips_no_sdcard).toString());
        } else {
            boolean isScreen = MediaManager
                    .saveScreenShotByVideo(context, did, position, bitmap,
                            deviceName);
            if (!isScreen) {
                ToastUtil.showToast(getActivity(), getText(R.string.tips_snapshot_failed).toString());
            }
        }
    }

    /**
     * 关闭单路视频流
     */
    private void closeSingleVideoByOnline(MonitorInfo curSelinfo) {
        // Used when the network is lost and on data timeouts. It closes the stream but keeps the
        // entry in playDevices, marked offline with the refresh icon showing, so autoConnect and
        // startPlayByReconncet can restart it. The mode resets and the audio close apply only to
        // the selected tile.
        if (curSelinfo == null || TextUtils.isEmpty(curSelinfo.getDid())) {
            return;
        }
        if (channelCurSelected == curSelinfo.getPosition()) {
            if (isRecording) {
                if (curSelinfo.isRecording()) {
                    MediaManager.saveRecordOver();// 保存视频文件
                }
                curSelinfo.setRecording(false);//Make the current video record to be false
                changeRecordStatus(false);//Cancel the record model
                isRecording = false;//Init the field for isRecording
                monitorView.setViewVisibility(MonitorView.IMAGE_ID, View.GONE, curSelinfo.getPosition());//Hide the view for recording
            }
            // CONTROL_BAR_VIEW_SPLITE is the default control bar. Status is reset only when a
            // different bar was showing.
            if (controlBarView != CONTROL_BAR_VIEW_SPLITE) {
                controlBarView = CONTROL_BAR_VIEW_SPLITE;
                resetControlBarStatus();
            }
            if (isSupportZoom) {
                curSelinfo.getMonitor().support_zoom = false;//置为非支持zoom
                changeZoomStatus(false);//Close the zoom for the selected view
                isSupportZoom = false;
                mTitle.setText(R.string.real_preview);
            }
            if (isSupportPTZ) {
                curSelinfo.getMonitor().isPTZCap = false;//Set the field isPTZCap for current view;
                if (isScreenLandscape()) {
                    closeOperateFocusLand();//ptz landscape
                } else {
                    this.closeOperateFocus();//ptz portrait
                }
                isSupportPTZ = false;
            }
        }
        String did = curSelinfo.getDid();
        int channel = curSelinfo.getChannel();
        String mchannel = String.valueOf(channel);
        DevicesManage.getInstance().unregAVListener(
                did, channel, curSelinfo.getMonitor());
        if (isSupportAudio && channelCurSelected == curSelinfo.getPosition()) {
            isSupportAudio = false;
            changeAudioStatus(false);
            DevicesManage.getInstance().closeAudioStream(did, mchannel);
        }
        DevicesManage.getInstance().closeVideoStream(did, mchannel);
        // Offline entries are skipped by CodeRateTimerTask and rejected by checkCurrentItemStatus.
        curSelinfo.setOffLine(true);
        curSelinfo.NotDataTime = 0;
        curSelinfo.getMonitor().updateMoreVFrame(did, channel, initBitmap);
        monitorView.setViewVisibility(MonitorView.HEADER_ID, View.GONE, curSelinfo.getPosition());
        monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.GONE, curSelinfo.getPosition());
        monitorView.setViewVisibility(MonitorView.REFRESH_ID, View.VISIBLE, curSelinfo.getPosition());
        FList.getInstance().setChannelIsUsed(did, channel, false);
    }

    /**
     * 重新连接视频加载
     */
    private void startPlayByReconncet(MonitorInfo monitorInfo) {
        // Needs the tile's Monitor to still carry a DID; cleared entries are skipped. The stream
        // reopens at the entry's stored quality, while page changes open at 5.
        if (devices.contains(monitorInfo)) {
            Monitor monitor = monitorInfo.getMonitor();
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                monitor.setDID(monitorInfo.getDid());
                monitor.setMchannel(monitorInfo.getChannel());
                monitorView.setViewVisibility(MonitorView.HEADER_ID, View.GONE, monitorInfo.getPosition());
                monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE, monitorInfo.getPosition());
                monitorView.setViewVisibility(MonitorView.REFRESH_ID, View.GONE, monitorInfo.getPosition());
                monitorInfo.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
                /** 注册设备状态监听 */
                registerDevice(monitorInfo.getDid(), this);
                /** 连接设备获取视频数据流 */
                openVideoStream(monitorInfo.getDid(), String
                        .valueOf(monitorInfo.getChannel()), monitorInfo.getQuality());
                if (monitorInfo.getChannelSize() > 1) {
                    monitorView.setTextTitle(monitorInfo.getPosition(), monitorInfo.getNickName() + "-" + (monitorInfo.getChannel() + 1));
                } else {
                    monitorView.setTextTitle(monitorInfo.getPosition(), monitorInfo.getNickName());
                }
                if (!playDevices.contains(monitorInfo)) {
                    playDevices.add(monitorInfo);
                }
                monitorInfo.setOffLine(false);
            }
        }
    }

    /**
     * 将视频帧转图像Bitmap
     */
    protected Bitmap convertBitmap(byte[] yuvDatas, int width, int height) {
        Bitmap bitmap = null;
        // RGB_565 takes 2 bytes per pixel, so 640 by 360 needs 460800 bytes. Any exception is
        // logged and null is returned, and screenShots then receives that null.
        int bufferSize = width * height * 2;
        try {
            byte[] rgb565 = new byte[bufferSize];
            FfmpegIF.changeYUV2RGB565(yuvDatas, rgb565, width, height);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            ByteBuffer bmp565Buf = ByteBuffer.wrap(rgb565);
            bitmap.copyPixelsFromBuffer(bmp565Buf);
        } catch (Exception e) {
            Log.e("BaseMonitor", e.getMessage(), e);
        }
        return bitmap;
    }

    /**
     * 滑动翻页时自动加载视频
     */
    private void startAutoPlayByFling(List<MonitorInfo> monitorInfos) {
        // Registers the listeners, opens the streams grouped per device at quality 5, and shows
        // spinners and titles. Callers add the entries to playDevices afterwards.
        if (monitorInfos == null || monitorInfos.size() == 0) {
            return;
        }
        for (MonitorInfo monitorInfo : monitorInfos) {
            Monitor monitor = monitorInfo.getMonitor();
            String did = monitor.getDID();
            if (monitor != null && !TextUtils.isEmpty(did)) {
                DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(), monitor);
                /** 注册设备状态监听 */
                registerDevice(did, this);
            }
        }
        /** 连接设备获取视频数据流 */
        List<ChannelVO> channelList = new ArrayList<ChannelVO>();
        for (MonitorInfo minfo : monitorInfos) {
            ChannelVO vo = new ChannelVO();
            String did = minfo.getDid();
            DeviceInfo info = minfo.getDeviceInfo();
            Monitor p2p = minfo.getMonitor();
            int channel = p2p.getMchannel();
            vo.did = did;
            vo.size = info.getChannelSize();
            vo.name = info.getNickName();
            vo.channels.add(channel);
            vo.isMask = info.isOpenMask();
            if (channelList.contains(vo)) {
                vo = channelList.get(channelList.indexOf(vo));
                vo.channels.add(channel);
            } else {
                channelList.add(vo);
            }
        }
        for (ChannelVO vo : channelList) {
            String channels = "0";
            if (vo.size > 1) {
                channels = getChannel(vo.channels, vo.size);
            }
            if (vo.isMask) {
                openVideoStream(vo.did, channels, 5);
            } else {
                for (int channel : vo.channels) {
                    openVideoStream(vo.did, String.valueOf(channel), 5);
                }
            }
        }
        for (MonitorInfo monitorInfo : monitorInfos) {
            int position = monitorInfo.getPosition();
            monitorInfo.setPlaying(true);
            monitorView.setViewVisibility(MonitorView.HEADER_ID, View.GONE, position);
            monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE, position);
            if (monitorInfo.getChannelSize() > 1) {
                monitorView.setTextTitle(position, monitorInfo.getNickName() + "-" + (monitorInfo.getChannel() + 1));
            } else {
                monitorView.setTextTitle(position, monitorInfo.getNickName());
            }
        }
    }

    /**
     * 滑动翻页时关闭自动加载的视频
     */
    private void closeAutoPlayByFling(List<MonitorInfo> monitorInfos) {
        // Mirror of startAutoPlayByFling. It unregisters each tile's Monitor, drops its cached
        // frame, closes the grouped streams and resets the tiles and the FList flags. Callers
        // remove the entries from playDevices afterwards.
        if (monitorInfos == null || monitorInfos.size() == 0) {
            return;
        }
        for (MonitorInfo monitorInfo : monitorInfos) {
            Monitor monitor = monitorInfo.getMonitor();
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                DevicesManage.getInstance().unregAVListener(
                        monitor.getDID(), monitor.getMchannel(), monitor);
                // Without the cached frame, capture on this tile does nothing until new data
                // arrives.
                monitor.m_yuvDatas = null;
            }
        }
        List<ChannelVO> channelList = new ArrayList<ChannelVO>();
        for (MonitorInfo minfo : monitorInfos) {
            ChannelVO vo = new ChannelVO();
            String did = minfo.getDid();
            DeviceInfo info = minfo.getDeviceInfo();
            Monitor p2p = minfo.getMonitor();
            int channel = p2p.getMchannel();
            vo.did = did;
            vo.size = info.getChannelSize();
            vo.name = info.getNickName();
            vo.channels.add(channel);
            vo.isMask = info.isOpenMask();
            if (channelList.contains(vo)) {
                vo = channelList.get(channelList.indexOf(vo));
                vo.channels.add(channel);
            } else {
                channelList.add(vo);
            }
        }
        for (ChannelVO vo : channelList) {
            String channels = "0";
            if (vo.size > 1) {
                channels = getChannel(vo.channels, vo.size);
            }
            if (vo.isMask) {
                DevicesManage.getInstance().closeVideoStream(vo.did, channels);
            } else {
                for (int channel : vo.channels) {
                    DevicesManage.getInstance().closeVideoStream(vo.did, String.valueOf(channel));
                }
            }
        }
        // Offline and NotDataTime are reset as well, so an offline stream that was paged away
        // starts clean when it is opened again.
        for (MonitorInfo monitorInfo : monitorInfos) {
            int position = monitorInfo.getPosition();
            monitorInfo.setPlaying(false);
            monitorInfo.setOffLine(false);
            monitorInfo.NotDataTime = 0;
            monitorView.setViewVisibility(MonitorView.HEADER_ID, View.VISIBLE, position);
            monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.GONE, position);
            monitorView.setViewVisibility(MonitorView.REFRESH_ID, View.GONE, position);
            monitorView.setTextTitle(position, "");
            FList.getInstance().setChannelIsUsed(monitorInfo.getDid(), monitorInfo.getChannel(), false);
        }
        // Sleeps on the calling thread, which is the main thread for the gesture and click paths,
        // and delays the opens that follow by 100 ms.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测设备状态
     */
    private void autoConnect(MonitorInfo monitorInfo) {
        // The answer comes back as GET_DEVICES_STATE, which the receiver acts on only while
        // offLineDid is non-empty.
        DevicesManage.getInstance().checkStatus(monitorInfo.getDid());
        // offLineDid holds slot positions, not device ids. The check ensures message
        // SET_RECONNECT_PREPARE is sent once per position. To remove a position, use
        // remove(Integer.valueOf(pos)), because remove(int) removes by index.
        if (!offLineDid.contains(monitorInfo.getPosition())) {
            offLineDid.add(monitorInfo.getPosition());
            monitorView.setViewVisibility(MonitorView.REFRESH_ID, View.GONE, monitorInfo.getPosition());
            monitorView.setViewVisibility(MonitorView.PROGRESSBAR_ID, View.VISIBLE, monitorInfo.getPosition());
            handler.sendEmptyMessage(SET_RECONNECT_PREPARE);
        }
    }


    /**
     * 请求码率定时器
     */
    class CodeRateTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread every 1500 ms after a first delay of 1500 ms, so it only builds
         * strings and posts messages. A title is the nickname, the one-based channel for devices
         * with several channels, the quality label and the rate, for example Door-2, a separator,
         * the quality_distinct label and -128KB/s.
         */
        @Override
        public void run() {
            if (playDevices.size() == 0) {
                return;
            }
            // The loop walks a copy of playDevices.
            synchronized (playDevices) {
                for (MonitorInfo monitorInfo : new ArrayList<MonitorInfo>(playDevices)) {
                    if (monitorInfo != null && !monitorInfo.isOffLine()) {
                        nickName.setLength(0);
                        nickName.append(monitorInfo.getNickName());
                        if (monitorInfo.getChannelSize() > 1) {
                            nickName.append("-").append(monitorInfo.getChannel() + 1);
                        }
                        int quality = monitorInfo.getQuality();
                        if (quality == 5
                                || quality == 4
                                || quality == 0) {
                            nickName.append("-").append(quality_smooth);
                        } else if (quality == 3
                                || quality == 1
                                || quality == 2) {
                            nickName.append("-").append(quality_distinct);
                        } else if (quality == 6) {
                            nickName.append("-").append(quality_hd);
                        }
                        nickName.append("-").append(monitorInfo.codeRate).append("KB/s");
                        message = Message.obtain();
                        message.what = SET_TEXT_TITLE;
                        message.arg1 = monitorInfo.getPosition();
                        message.obj = nickName.toString();
                        handler.sendMessage(message);

                        // 长时间没有收到数据时通知超时
                        monitorInfo.NotDataTime++;
                        // hideViewProgress resets NotDataTime on each frame, so 21 ticks without a
                        // frame (about 31.5 s) post a close, and one is posted on every later tick
                        // until the entry is offline.
                        if (monitorInfo.NotDataTime > 20) {
                            message = Message.obtain();
                            message.what = CLOSE_SINGLE_DEVICE;
                            message.arg1 = monitorInfo.getPosition();
                            handler.sendMessage(message);
                        }
                    }
                }
            }
        }
    }


    /**
     * 根据通道信息生成选中的设备列表
     */
    private void getSelectedDevices(List<ChannelInfo> channelInfos) {
        // position comes from indexOf, which returns the first equal element, so equal ChannelInfo
        // entries get the same position.
        for (ChannelInfo channelInfo : channelInfos) {
            String did = channelInfo.getDid();
            int channel = channelInfo.getChannel();
            String name = channelInfo.getName();
            String nickName = channelInfo.getNickName();
            int channelSize = channelInfo.getChannelSize();
            int position = channelInfos.indexOf(channelInfo);
            boolean isPlay = channelInfo.isPlay();
            selectedDevices.add(new MonitorInfo(did, channel, name, position
                    , nickName, channelSize, isPlay));
        }
    }

}
