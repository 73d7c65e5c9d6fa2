package com.welteren.c365.fragment;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.MonitorInfo;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.PageIndicatorsView;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import java.util.ArrayList;
import java.util.List;

/**
 * Live view grid of up to 16 channels, shown in pages of 1, 4, 9 or 16 views, with separate
 * portrait and landscape control bars and PTZ panels.
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    // 视频画面的切换模式：单画面，四画面，九画面，十六画面
    private static enum ChannelType {ONE, FOUR, NINE, HEX,}

    private RelativeLayout mHeaderBar;
    private ImageView mLeftBtn;
    private ChannelType channelType;
    private RelativeLayout showPtz;
    private boolean fullScreen = false;
    // false:当前Fragment可见状态 true:不可见状态
    private boolean isHidden = false;
    private boolean isSupportPTZ = false;
    private int hiddenSelected = 0;
    private List<Integer> offLineDid = new ArrayList<Integer>();
    private int channelOldSelected = 0;
    private boolean isChannelChange = false;
    private int channelSupportAudio = -1;
    // 隐藏之前最后的横屏状态
    private Boolean isBackByLandscape = false;
    private ImageView mRightBtn;
    private TextView lowQuality;
    private TextView midQuality;
    private TextView highQuality;
    private TextView lowQualityLand;
    private TextView midQualityLand;
    private TextView highQualityLand;
    private FrameLayout mModeBar;
    private RelativeLayout mControlBar;
    private HorizontalScrollView mLandControlBar;
    // 10: 画质选择栏, 20: 默认操作栏
    private int controlBarView = 20;
    private boolean isReopen = false;
    private SlidingMenu mSlidingMenu;

    private AnimationDrawable animation;
    private boolean isRecording = false;

    private ImageView mImgCapture;
    private ImageView mImgRecord;
    private ImageView mImgQuality;
    private ImageView mImgPtz;
    private ImageView mImgStopAll;
    private ImageView mImgStopSingle;
    private ImageView mImgSound;
    private ImageView mImgZoomOut;
    private ImageView mImgOne;
    private ImageView mImgFour;

    private RelativeLayout mLandModeBar;
    private ImageView mImgCaptureLand;
    private ImageView mImgRecordLand;
    private ImageView mImgQualityLand;
    private ImageView mImgPtzLand;
    private ImageView mImgStopAllLand;
    private ImageView mImgStopSingleLand;
    private ImageView mImgSoundLand;
    private ImageView mImgZoomOutLand;
    private ImageView mImgOneLand;
    private ImageView mImgFourLand;

    private ImageView mImgNine;
    private ImageView mImgHex;
    private ImageView mImgNineLand;
    private ImageView mImgHexLand;

    private boolean isSupportZoom = false;
    private boolean isSupportAudio = false;


    private ArrayList<MonitorInfo> totalDevices;
    private ArrayList<MonitorInfo> devices = new ArrayList<MonitorInfo>(16);
    private ArrayList<MonitorInfo> selectedDevices = new ArrayList<MonitorInfo>(16);
    private ArrayList<MonitorInfo> playDevices;
    private MonitorView monitorView;
    private LinearLayout monitorContent;
    private int channelCurSelected = 0;
    private int channelTotal = 4;
    private PageIndicatorsView indicatorsView;// 多画面切换时的页面指示器
    private PageIndicatorsView indicatorsViewLand;
    private ChannelType isInitMode;
    private GestureDetector gestureDetector;
    private MonitorInfo curSelectedMonitor;//当前选中的通道

    private CheckBox ptz_auto, ptz_zoom, ptz_focus, ptz_cruise, ptz_preset_point, land_ptz_auto,
            land_ptz_focal_length, land_ptz_focus, land_ptz_aperture, land_ptz_preset_point;
    private RelativeLayout id_layout_ptz_operate, id_layout_ptz_operate_focus;
    private LinearLayout id_ptz_auto_operate;
    private ImageView iv_ptz_up, iv_ptz_down, iv_ptz_left, iv_ptz_right;
    ImageView mPlus, mReduce, mPlus_foucs, mReduce_focus;
    private ImageView land_iv_ptz_up, land_iv_ptz_down, land_iv_ptz_left, land_iv_ptz_right, land_iv_plus, land_iv_reduce,
            land_iv_plus_foucus, land_iv_reduce_focus;
    private RelativeLayout id_land_layout_ptz_operate, id_land_layout_ptz_operate_focus, land_showPtz;
    private LinearLayout id_land_ptz_auto_operate;

    /**
     * Every control, portrait and landscape, is routed to this fragment's onClick.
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
        // Registration is tied to this activity, so each call must be paired with
        // unregisterReceiver on the same activity.
        getActivity().registerReceiver(receiver, filter);
    }

    public void startVideoImage() {
        mImgRecord.setImageResource(R.drawable.fg_video_recode);
        // The cast requires the resource to be an AnimationDrawable. Only the portrait animation
        // is kept; the landscape one is simply replaced by setImageResource in stopVideoImage.
        animation = (AnimationDrawable) mImgRecord.getDrawable();
        animation.start();
        mImgRecordLand.setImageResource(R.drawable.fg_video_recode_land);
        AnimationDrawable animationLand = (AnimationDrawable) mImgRecordLand.getDrawable();
        animationLand.start();
        ToastUtil.showToast(mActivity, getString(R.string.record_ing));
    }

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
        monitorContent.removeAllViews();
        monitorView = new MonitorView(mActivity);
        int size = selectedDevices.size();
        if (size == 0) {
            channelTotal = 4;
            for (int i = 0; i < channelTotal; i++) {
                devices.add(new MonitorInfo("", 0, "", i));
            }
        } else {
            // Rounds the selected count up to a whole number of four-view pages, e.g. 5 selected
            // gives (1 + 1) * 4 = 8 channels and 8 selected gives 8.
            channelTotal = (size / 4 + (size % 4 == 0 ? 0 : 1)) * 4;
            devices.addAll(selectedDevices);
            // Empty placeholder entries fill the last page, so devices ends with channelTotal
            // entries only when it was empty on entry, since it is appended to, not cleared.
            for (int i = 0; i < channelTotal; i++) {
                if (size <= i) {
                    devices.add(new MonitorInfo("", 0, "", i));
                }
            }
        }

        List<Monitor> views = monitorView.createFourMonitor(monitorContent, devices, channelCurSelected, channelTotal);
        // Monitors are attached only when every device got a view. totalDevices receives the views
        // by the same index, so its order must match the first views.
        if (views.size() == devices.size()) {
            for (int i = 0; i < channelTotal; i++) {
                devices.get(i).setMonitor(views.get(i));
            }
            for (int i = 0, j = totalDevices.size(); i < j; i++) {
                totalDevices.get(i).setMonitor(views.get(i));
            }
        }
        // Touch handling is installed on every created view, placeholders included.
        touchOperateListener(views.toArray(new Monitor[0]));
        isInitMode = ChannelType.FOUR;
        channelType = ChannelType.FOUR;
        modeChange(ChannelType.FOUR);
    }

    // 通道切换的触屏事件
    private void touchOperateListener(Monitor... monitors) {
        for (Monitor monitor : monitors) {
            // Zoom is switched off on every view so touches go to channel selection and swipes.
            monitor.support_zoom = false;
            monitor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While recording, the selected channel is frozen and the event is consumed
                    // without reaching the gesture detector.
                    if (isRecording) {
                        ToastUtil.showToast(mActivity, getString(R.string.record_ing));
                    } else {
                        channelOldSelected = channelCurSelected;
                        // 画面的id从14000开始编号
                        channelCurSelected = v.getId() - 14000;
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
        // Swipes never change channel when zoom is supported or the selected monitor has PTZ.
        // curSelectedMonitor is set in onTouch before the detector runs, so it is non-null here.
        if (!isSupportZoom && !curSelectedMonitor.getMonitor().isPTZCap) {
            float x = e2.getX() - e1.getX();
            // Moves within 20 pixels either way do nothing. A rightward swipe is action 0
            // (previous) and a leftward swipe is action 1 (next).
            if (x > 20) {// 手指从左边划到右边快速画面切换
                if (channelType == ChannelType.ONE) {
                    // 单画面时根据初始画面模式选择切换方式
                    if (isInitMode == ChannelType.FOUR) {
                        doSingleResult(0);
                    } else {
                        doSingleResultByInitMode(0);
                    }
                } else if (channelType == ChannelType.FOUR) {
                    doMoreResult(0);
                } else if (channelType == ChannelType.NINE) {
                    doMoreResultByNine(0);
                } else {
                    doMoreResultByHex(0);
                }
            } else if (x < -20) {
                if (channelType == ChannelType.ONE) {
                    // 单画面时根据初始画面模式选择切换方式
                    if (isInitMode == ChannelType.FOUR) {
                        doSingleResult(1);
                    } else {
                        doSingleResultByInitMode(1);
                    }
                } else if (channelType == ChannelType.FOUR) {
                    doMoreResult(1);
                } else if (channelType == ChannelType.NINE) {
                    doMoreResultByNine(1);
                } else {
                    doMoreResultByHex(1);
                }
            }
        }
        return true;
    }

    private void reQueryQuality() {
        // 10 means the quality bar is open. If the selected stream is not playing, it falls back
        // to the default bar, 20.
        if (controlBarView == 10) {
            if (curSelectedMonitor.isPlaying()) {
                resetImageQuality(curSelectedMonitor.getQuality());
            } else {
                controlBarView = 20;
                resetControlBarStatus();
            }
        }
    }

    private void reQueryQualityByFling() {
        // Unlike reQueryQuality, this reads the channel by index and leaves the bar open when the
        // stream is not playing.
        if (controlBarView == 10 && devices.get(channelCurSelected).isPlaying()) {
            resetImageQuality(devices.get(channelCurSelected).getQuality());
        }
    }

    private void viewFourChannel() {
        if (channelType != ChannelType.FOUR) {
            channelType = ChannelType.FOUR;
            modeChange(ChannelType.FOUR);
        }
        curSelectedMonitor = devices.get(channelCurSelected);
        cutMonitor(channelCurSelected);
        monitorView.viewMore(channelCurSelected, channelTotal, isReopen);
        // Called again by doMoreResult after this method returns.
        if (totalDevices.size() > 4) {
            curChannelStreamByOnes(4);
        }
        // 设置底部多画面时的页面指示器
        indicatorsView.setPageInfo(channelCurSelected / 4, channelTotal / 4);
        indicatorsViewLand.setPageInfo(channelCurSelected / 4, channelTotal / 4);
    }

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
        switch (action) {
            case 0:
                channelCurSelected--;
                // At the first channel the index is put back to 0 and nothing is redrawn or
                // reopened.
                if (channelCurSelected < 0) {
                    channelCurSelected = 0;
                } else {
                    curChannelStreamByOnes(channelCurSelected, 0);
                    viewOneChannel();
                }
                break;
            case 1:
                channelCurSelected++;
                // Stepping can land on placeholder channels, e.g. with 5 devices and 8 channels,
                // index 7 is reachable.
                if (channelCurSelected >= channelTotal) {
                    channelCurSelected = channelTotal - 1;
                } else {
                    curChannelStreamByOnes(channelCurSelected, 1);
                    viewOneChannel();
                }
                break;
        }
    }

    private void doMoreResult(int action) {
        // A four-view page holds channels page * 4 to page * 4 + 3, e.g. channel 6 is on page 1.
        int page = channelCurSelected / 4;
        switch (action) {
            case 0:
                page--;
                if (page >= 0) {
                    // Stepping by 4 keeps the same slot on the neighbouring page, e.g. 6 becomes
                    // 2.
                    channelCurSelected -= 4;
                    viewFourChannel();
                    curChannelStreamByOnes(4);
                }
                break;
            case 1:
                page++;
                // With 8 channels, channel 2 moves to 6, but from 6 the next page would be 2,
                // which is not below 8 / 4, so nothing changes.
                if (page < channelTotal / 4) {
                    channelCurSelected += 4;
                    viewFourChannel();
                    curChannelStreamByOnes(4);
                }
                break;
        }
    }

    private void cutMonitor(int index) {
        monitorView.isSelectedChannel(index);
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
        // Cleared on every call so that later mode switches on the same channel do not reopen
        // audio.
        isChannelChange = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Changes are ignored while hidden. On return, onHiddenChanged redoes the portrait layout
        // from isBackByLandscape.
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
            handler.sendEmptyMessage(14000);
        }
    }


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
        // In landscape the sliding menu cannot be opened by touch, so swipes reach the video
        // views.
        control(!fullScreen, channelTotal);
        if (isSupportPTZ) {
            land_showPtz.setVisibility(View.VISIBLE);
            // Only the first visible portrait PTZ panel is carried over to its landscape
            // counterpart, and that tab is checked. The zoom panel maps to land_ptz_focal_length.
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
            // Mirror of the landscape carry-over. Only the first visible landscape panel moves
            // back to portrait.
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

    private void control(boolean v, int channelTotal) {
        if (v) {
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else {
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Autoplay runs only when MainActivity.mLastPosition is 2. The same check is made when the
        // fragment is shown again.
        if (((MainActivity) mActivity).mLastPosition == 2) {
            checkIsAutoPlay();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            FList.getInstance().clearLiveViews();
            // A snapshot of the channels is kept for the next show. Playing channels are flagged
            // true, idle ones false, and channels without a did are skipped. playDevices must be
            // non-null by the first hide.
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
                // The selection is kept alongside the snapshot so it can be restored.
                hiddenSelected = channelCurSelected;
            }
            if (ChannelType.FOUR == isInitMode) {
                closeAllVideo(true, false);
            } else {
                closeAllVideoByInitMode(true, isInitMode, false);
            }
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Recorded before the fragment is marked hidden, because rotation events are ignored
            // from then until it is shown.
            isBackByLandscape = (isScreenLandscape());
            if (offLineDid.size() != 0) {
                offLineDid.clear();
            }
            // Pending messages are dropped so nothing posted earlier runs while hidden.
            handler.removeCallbacksAndMessages(null);

        } else {
            if (((MainActivity) mActivity).mLastPosition == 2) {
                checkIsAutoPlay();
            }
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Releases any orientation lock so the device can rotate again.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // Rotation while hidden was never handled, so a return from landscape always redoes
            // the portrait layout.
            if (isBackByLandscape) {
                isBackByLandscape = false;
                if (isInitMode == ChannelType.FOUR) {
                    portraitScreen();
                } else {
                    portraitScreenByInitMode();
                }
                handler.sendEmptyMessage(14000);
            }
        }
        // Assigned last, so everything above still sees the previous visibility.
        isHidden = hidden;
    }
}
