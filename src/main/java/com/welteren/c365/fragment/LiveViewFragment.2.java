package com.welteren.c365.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.welteren.c365.R;
import com.welteren.c365.activity.AddSingleChannelActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.model.MonitorInfo;
import com.welteren.c365.util.NetConnUtil;
import com.welteren.c365.view.PageIndicatorsView;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import java.util.ArrayList;
import java.util.List;

/**
 * Live camera preview screen. It inflates a portrait and a landscape set of controls side by side
 * and switches split layouts on gestures. Handler messages drive the pane resize, a
 * request-timeout dialog and delayed offline checks.
 */
public class LiveViewFragment extends BaseFragment implements
        View.OnClickListener, IAVListener {

    private Dialog exitDialog;
    private LinearLayout monitorContent;

    private MonitorView monitorView;
    private SlidingMenu mSlidingMenu;
    private GestureDetector gestureDetector;

    /**
     * Created without a Looper, this Handler binds to the thread that constructs the fragment.
     * Every case below runs on that thread, which must be the main thread for the view changes to
     * be legal.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 14000:
                    // The cast requires monitorContent's parent to be a RelativeLayout; any other
                    // parent throws ClassCastException here.
                    RelativeLayout.LayoutParams reParams = (RelativeLayout.LayoutParams) monitorContent
                            .getLayoutParams();
                    reParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    // Width always matches the parent. Height fills the parent only in full
                    // screen; otherwise it is fixed to R.dimen.device_img_h.
                    if (fullScreen) {
                        reParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        reParams.height = (int) getResources().getDimension(
                                R.dimen.device_img_h);
                    }

                    monitorContent.setLayoutParams(reParams);
                    break;
                case 130:
                    // Created once on the first 130 and reused by later ones.
                    if (exitDialog == null) {
                        exitDialog = new Dialog(mActivity,
                                R.style.CommonDialogStyle);
                        exitDialog.setContentView(R.layout.dialog_layout);
                        exitDialog.getWindow().setBackgroundDrawableResource(
                                R.color.cache);
                        // Not cancelable, so Back does not close it; in this class only the 140
                        // timeout dismisses it.
                        exitDialog.setCancelable(false);
                    }
                    exitDialog.show();
                    handler.postDelayed(runnable, 10000);
                    break;
                case 140:
                    // Only 130 creates exitDialog, so 140 expects 130 to have run first; runnable
                    // is posted only from 130.
                    if (exitDialog.isShowing()) {
                        Toast.makeText(mActivity,
                                R.string.channel_request_timeout,
                                Toast.LENGTH_LONG).show();
                        exitDialog.dismiss();
                    }
                    break;
                case 150:
                    // 150 only schedules. The offline check happens 10000 ms later as message 160,
                    // sent by reconnectRunnable.
                    handler.postDelayed(reconnectRunnable, 10000);
                    break;
                case 160:
                    // With an empty queue, 160 does nothing.
                    if (offLineDid.size() > 0) {
                        // Entries of offLineDid are indexes into devices. An index past the end of
                        // devices throws here.
                        MonitorInfo monitorInfo = devices.get(offLineDid.get(0));
                        // The literal 0 is an int, so this removes the head by index, not an entry
                        // equal to 0. Each 160 message consumes exactly one queued index.
                        offLineDid.remove(0);
                        // The device is checked again because 10000 ms have passed since 150 was
                        // handled, and it may have come back online meanwhile. Only still-offline
                        // panes swap view 16000 for 19000.
                        if (monitorInfo.isOffLine()) {
                            monitorView
                                    .setViewVisibility(19000,
                                            View.VISIBLE,
                                            monitorInfo.getPosition());
                            monitorView
                                    .setViewVisibility(16000,
                                            View.GONE, monitorInfo.getPosition());
                        }
                    }
                    break;
                case 170:
                    // arg1 is an index into devices, not into playDevices.
                    int position = msg.arg1;
                    MonitorInfo monitorInfo = devices.get(position);
                    closeSingleVideoByOnline(monitorInfo);
                    break;
                case 180:
                    position = msg.arg1;
                    // obj must be a String title for pane arg1, or the cast throws.
                    String nickName = (String) msg.obj;
                    monitorView.setTextTitle(position, nickName);
                    break;
            }
        }
    };
    /**
     * Fires 10000 ms after the dialog is shown. If the dialog was already dismissed nothing is
     * sent, so the timeout toast appears only while it is still up.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (exitDialog.isShowing()) {
                handler.sendEmptyMessage(140);
            }
        }
    };

    private Runnable reconnectRunnable = new Runnable() {

        @Override
        public void run() {
            handler.sendEmptyMessage(160);
        }
    };
    /**
     * FIFO queue of indexes into devices, consumed one per 160 message; a duplicate index is
     * processed once per entry.
     */
    private List<Integer> offLineDid = new ArrayList<Integer>();

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        // The flag is set on the host activity's window, so it keeps the screen on for the whole
        // activity, not just this fragment, until cleared.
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
        // Only the landscape indicator is recoloured; the portrait one keeps the colour from its
        // layout.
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

    ImageView mPlus, mReduce;
    ImageView mPlus_foucs, mReduce_focus;

    /*竖屏云台层控*/
    private LinearLayout id_ptz_auto_operate;
    private RelativeLayout id_layout_ptz_operate;
    private RelativeLayout id_layout_ptz_operate_focus;
    private ImageView iv_ptz_up, iv_ptz_down, iv_ptz_left, iv_ptz_right;

    /*横屏云台层控*/
    private LinearLayout id_land_ptz_auto_operate;
    private RelativeLayout id_land_layout_ptz_operate, id_land_layout_ptz_operate_focus;
    private ImageView land_iv_ptz_up, land_iv_ptz_left, land_iv_ptz_right, land_iv_ptz_down;
    private ImageView land_iv_plus, land_iv_reduce;
    private ImageView land_iv_plus_foucus, land_iv_reduce_focus;


    private RelativeLayout showPtz;
    private RelativeLayout land_showPtz;
    /**
     * 是否是全屏状态
     */
    private boolean fullScreen = false;
    private FrameLayout mModeBar;
    private RelativeLayout mHeaderBar;
    private RelativeLayout mControlBar;
    private ImageView mLeftBtn;
    private ImageView mRightBtn;
    private TextView mTitle;

    private LinearLayout qualityLLayout;
    private LinearLayout modeLLayout;
    private LinearLayout ptzLLayout;
    private LinearLayout ptzLLayoutLand;

    private TextView lowQuality;
    private TextView midQuality;
    private TextView highQuality;

    private RelativeLayout mLandModeBar;
    private HorizontalScrollView mLandControlBar;
    private ImageView mImgOne;
    private ImageView mImgFour;
    private ImageView mImgOneLand;
    private ImageView mImgFourLand;
    // 九分屏和十六分屏---> start
    private ImageView mImgNine;
    private ImageView mImgHex;
    private ImageView mImgNineLand;
    private ImageView mImgHexLand;
    // ---end

    private LinearLayout qualityLLayoutLand;
    private LinearLayout modeLLayoutLand;

    private ImageView mImgCapture;
    private ImageView mImgRecord;
    private ImageView mImgPtz;
    private ImageView mImgQuality;

    private ImageView mImgStopAll;
    private ImageView mImgStopSingle;
    private ImageView mImgSound;
    private ImageView mImgZoomOut;

    private PageIndicatorsView indicatorsView;

    private PageIndicatorsView indicatorsViewLand;

    private TextView highQualityLand;

    private TextView midQualityLand;

    private TextView lowQualityLand;

    private ImageView mImgStopSingleLand;
    private ImageView mImgStopAllLand;
    private ImageView mImgSoundLand;
    private ImageView mImgZoomOutLand;

    private ImageView mImgRecordLand;
    private ImageView mImgCaptureLand;

    private ImageView mImgPtzLand;
    private ImageView mImgQualityLand;

    private int controlBarView = 20;
    private boolean isReopen = false;
    /**
     * 设备总数
     */
    private ArrayList<MonitorInfo> totalDevices;

    private ArrayList<MonitorInfo> closeLists;

    /**
     * 当前送显的设备
     */
    private ArrayList<MonitorInfo> playDevices;

    /**
     * 即将送显的设备
     */
    private ArrayList<MonitorInfo> nextDecices;

    private ArrayList<MonitorInfo> openLists;

    private MonitorInfo curSelectedMonitor;

    private NetConnUtil netConn;

    private String quality_smooth;

    private String quality_distinct;

    private String quality_hd;
    private CheckBox ptz_auto;

    private CheckBox ptz_zoom;

    private CheckBox ptz_focus;

    private CheckBox ptz_preset_point;

    private CheckBox ptz_cruise;

    private CheckBox land_ptz_auto;

    private CheckBox land_ptz_focal_length;

    private CheckBox land_ptz_focus;

    private CheckBox land_ptz_aperture;

    private CheckBox land_ptz_preset_point;

    /**
     * 是否正在录像
     */
    private boolean isRecording = false;

    /**
     * 是否支持数字变焦
     */
    private boolean isSupportZoom = false;

    /**
     * 是否支持语音对讲功能
     */
    private boolean isSupportAudio = false;

    /**
     * 设备信息对象
     */
    private ArrayList<MonitorInfo> devices = new ArrayList<MonitorInfo>(16);

    /**
     * 选中的设备信息对象
     */
    private ArrayList<MonitorInfo> selectedDevices = new ArrayList<MonitorInfo>(
            16);

    /**
     * 暂存当前选择的频道
     */
    private int channelCurSelected = 0;

    /**
     * 当前频道的总数
     */
    private int channelTotal = 4;

    /**
     * Split layouts. Per the comments on their buttons, NINE and HEX are the nine- and
     * sixteen-pane grids.
     */
    private enum ChannelType {
        ONE, FOUR, NINE, HEX;
    }

    /**
     * Layout currently shown.
     */
    private ChannelType channelType;

    /**
     * Layout a double tap expands to from a single pane, and the basis for returning to one pane.
     */
    private ChannelType isInitMode;

    private StringBuilder nickName = new StringBuilder();


    /**
     * Retries only the offline devices among those currently on screen. It needs initData to have
     * created playDevices.
     */
    private void autoConnByNetConn() {
        for (MonitorInfo monitorInfo : playDevices) {
            if (monitorInfo.isOffLine()) {
                autoConnect(monitorInfo);
            }
        }
    }

    /**
     * Flings are passed to handlerFlingByNetConn, whose result decides whether the fling is
     * consumed.
     */
    private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return handlerFlingByNetConn(e1, e2);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // With digital zoom, a double tap goes to the selected monitor's own gesture listener
            // and the layout stays as it is. curSelectedMonitor must be set before any tap
            // arrives.
            if (isSupportZoom) {
                curSelectedMonitor.getMonitor().gestureListener
                        .onDoubleTap(e);
            } else {
                // PTZ-capable monitors never switch layout on double tap.
                if (!curSelectedMonitor.getMonitor().isPTZCap) {
                    // A double tap toggles between a single pane and the layout in isInitMode.
                    // From FOUR it returns through viewOneChannel, from NINE or HEX through
                    // viewOneChannelbyInitMode. If isInitMode is ONE or unset, the layout does not
                    // change.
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
                    // Runs after every non-zoom, non-PTZ double tap, even when no branch switched
                    // the layout.
                    reQueryQuality();
                }
            }

            // Always consumes the double tap, whether or not anything changed.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only the four-pane layout selects through cutMonitor; every other layout, including
            // single, uses the init-mode variant.
            if (channelType == ChannelType.FOUR) {
                cutMonitor(channelCurSelected);
            } else {
                cutMonitorByInitMode(channelCurSelected);
            }
            reQueryQuality();
            // An idle pane opens the add-channel screen; 11000 is the request code its result
            // returns with.
            if (null != devices && !curSelectedMonitor.isPlaying()) {
                Intent intent = new Intent(getActivity(),
                        AddSingleChannelActivity.class);
                startActivityForResult(intent, 11000);
                // Called straight after startActivityForResult so the zoom animations apply to
                // that transition.
                getActivity().overridePendingTransition(R.anim.anim_zoom_in,
                        R.anim.anim_zoom_out);
            }
            // Runs on every confirmed single tap, after the selection and any screen launch above.
            hideOrShowLandscape();
            return true;
        }

    };

    @Override
    protected void initData() {
        regFilter();
        mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
        mRightBtn.setBackgroundResource(R.drawable.top_select_right_selector);
        mTitle.setText(R.string.real_preview);
        // The host activity must be MainActivity, or this cast throws.
        mSlidingMenu = ((MainActivity) mActivity).getmSlidingMenu();
        // onGestureListener is already set by field initialization before initData runs.
        gestureDetector = new GestureDetector(getActivity(), onGestureListener);

        // These lists are created here rather than at declaration, so reading them before initData
        // throws NullPointerException. A capacity of 16 matches the largest layout.
        totalDevices = new ArrayList<MonitorInfo>(16);
        playDevices = new ArrayList<MonitorInfo>(16);
        nextDecices = new ArrayList<MonitorInfo>(16);
        openLists = new ArrayList<MonitorInfo>(16);
        closeLists = new ArrayList<MonitorInfo>(16);

        // Kept after the list creation above so the lists exist when it runs.
        initMonitor();

        setViewClickListener();
        control(!fullScreen, channelTotal);
        // Lets the sensor and system settings pick the orientation, so rotating the device can
        // bring the landscape controls into play.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        netConn = new NetConnUtil(mActivity);
        // getString needs the fragment attached to its activity, which holds during initData.
        quality_smooth = getString(R.string.quality_smooth);
        quality_distinct = getString(R.string.quality_distinct);
        quality_hd = getString(R.string.quality_hd);
    }

}
