package com.welteren.c365.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.welteren.c365.R;
import com.welteren.c365.activity.AddMoreChannelActivity;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.MonitorInfo;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.ChannelVO;
import com.welteren.c365.view.PageIndicatorsView;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lingdian.common.tools.util.Tools;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    private ArrayList<MonitorInfo> devices = new ArrayList<MonitorInfo>(16);


    /**
     * Time of the last accepted record click, used for the 3000 ms throttle.
     */
    private long lastClickTime = 0;

    private int channelCurSelected = 0;

    private ArrayList<MonitorInfo> totalDevices;

    private ArrayList<MonitorInfo> playDevices;

    private ArrayList<MonitorInfo> selectedDevices = new ArrayList<>(16);

    /**
     * Total tile count; dividing by tiles per page gives the number of pages.
     */
    private int channelTotal = 4;

    private SlidingMenu mSlidingMenu;

    private MonitorInfo curSelectedMonitor;
    private ChannelType channelType;

    /**
     * Grid mode used to rebuild tiles on auto-play and on stopping all streams.
     */
    private ChannelType isInitMode;

    /**
     * Layout modes. The page maths divides by 4, 9 and 16 for FOUR, NINE and HEX.
     */
    private enum ChannelType {
        ONE, FOUR, NINE, HEX
    }

    private CheckBox ptz_auto, ptz_zoom,ptz_focus;

    private PageIndicatorsView indicatorsView;

    private PageIndicatorsView indicatorsViewLand;

    private RelativeLayout id_layout_ptz_operate, id_layout_ptz_operate_focus;

    private Timer mTimer;

    private MonitorView monitorView;

    AlertDialog dialogCruise;

    private boolean isRecording = false;

    private int codecId = 0;

    /**
     * Tile index to restore on the next hidden-path auto-play; consumed once.
     */
    private int hiddenSelected = 0;

    private void checkIsAutoPlay() {
        if (FList.getInstance().getLiveViewsSize() > 0) {
            if (FList.isDeviceMenegment()) {
                startAutoPlay(FList.getInstance().getLiveViewLists());
            } else {
                startAutoPlayByHidden(FList.getInstance().getLiveViewLists());
            }
            // The device-management flag applies to one auto-play only and is cleared once it has
            // picked the path.
            FList.setDeviceMenegment(false);
        } else {
            // No pending live views: the empty layout opens in the remembered mode, with FOUR
            // using its own opener.
            if (isInitMode == ChannelType.FOUR) {
                openNoDataPlay();
            } else {
                openNoDataPlayByInitMode(isInitMode);
            }
        }
    }

    private void startAutoPlayByHidden(List<ChannelInfo> channelInfos) {
        if (null == channelInfos || channelInfos.size() == 0) {
            return;
        }
        // hiddenSelected is used once and then reset to 0, so a later call starts from the first
        // tile unless it is set again.
        channelCurSelected = hiddenSelected;
        hiddenSelected = 0;
        selectedDevices.clear();
        playDevices.clear();
        // All four lists are emptied before getSelectedDevices refills selectedDevices, so no
        // tiles from an earlier run remain.
        totalDevices.clear();
        devices.clear();
        getSelectedDevices(channelInfos);
        totalDevices.addAll(selectedDevices);
        // Clearing the shared live-view list means checkIsAutoPlay will not replay these channels
        // on the next pass.
        FList.getInstance().clearLiveViews();

        if (isInitMode == ChannelType.FOUR) {
            initMonitor();
        } else if (isInitMode == ChannelType.NINE) {
            initMonitorNine();
        } else if (isInitMode == ChannelType.HEX) {
            initMonitorHex();
        }

        // Keeps the selection inside the rebuilt list when fewer tiles exist than the stored index
        // expects.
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
                monitorView.setViewVisibility(15000, View.GONE, temp.getPosition());
                monitorView.setViewVisibility(16000, View.VISIBLE, temp.getPosition());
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
                // An equal ChannelVO already in the list takes this channel instead of a second
                // entry. That way each device gets one grouped stream request.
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
                // Masked devices get one request carrying the whole mask, or "0" for a
                // single-channel device. Other devices get one request per selected channel:
                // channels 0 and 2 give two calls, "0" and "2".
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
                    // Channels are stored from 0 but shown from 1, so channel 0 appears as
                    // "Name-1".
                    monitorView.setTextTitle(temp.getPosition(), temp.getNickName() + "-" + (temp.getChannel() + 1));
                } else {
                    monitorView.setTextTitle(temp.getPosition(), temp.getNickName());
                }
            }
        }

        if (isInitMode == ChannelType.FOUR) {
            // Page index is the tile index divided by tiles per page. In FOUR mode, tile 5 with
            // channelTotal 16 gives page 1 of 4.
            indicatorsView.setPageInfo(channelCurSelected / 4, channelTotal / 4);
            indicatorsViewLand.setPageInfo(channelCurSelected / 4, channelTotal / 4);
            // A single playing stream goes straight to the one-tile view; otherwise the full grid
            // for the mode is shown.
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
        // The code-rate timer is created only once and runs every 1500 ms after a 1500 ms delay.
        // The null check stops repeated auto-plays from stacking timers.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new CodeRateTimerTask(), 1500, 1500);
        }

    }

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
        // Read the count before clearLiveViews() below empties the list. Exactly one live view
        // means a single camera, which later switches to the one-tile layout.
        if (FList.getInstance().getLiveViewsSize() == 1) {
            isIPC = true;
        }
        FList.getInstance().clearLiveViews();
        initMonitor();
        runAutoPlay(isIPC);
    }

    private void runAutoPlay(boolean isIPC) {
        int page = channelCurSelected / 4;
        curSelectedMonitor = devices.get(channelCurSelected);

        List<MonitorInfo> monitorList = new ArrayList<>();
        // devices must hold at least (page + 1) * 4 entries, or get() throws
        // IndexOutOfBoundsException. With page 0 this reads tiles 0 to 3.
        for (int i = page * 4; i < (page + 1) * 4; i++) {
            MonitorInfo m_monitorInfo = devices.get(i);
            Monitor monitor = m_monitorInfo.getMonitor();
            String did = monitor.getDID();
            if (null != monitor && !TextUtils.isEmpty(did)) {
                monitorView.setViewVisibility(15000, View.GONE, m_monitorInfo.getPosition());
                monitorView.setViewVisibility(16000, View.VISIBLE, m_monitorInfo.getPosition());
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
                // i counts within monitorList, which holds at most four entries, so i / 4 is 0.
                // Entries get through only when page is 0, as startAutoPlay sets it.
                if (i / 4 != page) {
                    continue;
                }
                // Same grouping as in startAutoPlayByHidden: an equal entry absorbs the channel,
                // so each device is opened once.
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

        // channelCurSelected is 0 here, as set by startAutoPlay, so the indicator shows the first
        // page.
        indicatorsView.setPageInfo(channelCurSelected, channelTotal / 4);
        indicatorsViewLand.setPageInfo(channelCurSelected, channelTotal / 4);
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
        StringBuffer mask = new StringBuffer();
        mask.append("mask");
        // One digit per channel from 0 to size - 1. For example, channels [0, 2] with size 4 give
        // "mask1010".
        for (int i = 0; i < size; i++) {
            if (list.contains(i)) {
                mask.append("" + 1);
            } else {
                mask.append("" + 0);
            }
        }
        return mask.toString();
    }

    private SharedPreferences session;


    @Override
    public void onClick(View v) {
        final int clickId = v.getId();
        // These panel toggles run before the fast double-click check, so they are never throttled.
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

        // Every case in the switch below is dropped when it follows too closely on a previous
        // click.
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        switch (clickId) {
            case R.id.iv_left_back: // 录像中提示，否则切换侧栏显示
                // The side menu is locked while recording; the user gets a toast instead.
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
                startActivityForResult(addChannelIntent, 12000);
                break;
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
            case R.id.land_iv_plus:
            case R.id.iv_plus: {
                MonitorInfo monitorInfo = devices.get(channelCurSelected);
                if (monitorInfo == null) {
                    ToastUtil.showToast(mActivity, getString(R.string.ple_select_channel));
                } else {
                    String did = monitorInfo.getDid();
                    // Device IDs of exactly 20 characters get no zoom command. Only other IDs
                    // reach ptzNormal.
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
                    // As with zoom, 20-character device IDs send no focus command.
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
                if (curSelectedMonitor.getMonitor().m_yuvDatas != null) {
                    screenShots(mActivity, curSelectedMonitor.getDid(),
                            channelCurSelected,
                            convertBitmap(curSelectedMonitor.getMonitor().m_yuvDatas, curSelectedMonitor.getMonitor().m_width, curSelectedMonitor.getMonitor().m_height));
                }
                break;
            case R.id.land_iv_record:
            case R.id.iv_record: {
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }

                // codecId 80 shows the H.265 not-supported toast instead of recording.
                if (codecId == 80) {
                    Toast.makeText(mActivity, getString(R.string.not_support_H265_video), Toast.LENGTH_LONG).show();
                } else {
                    long time = System.currentTimeMillis();
                    long temp = time - lastClickTime;
                    // Recording can toggle at most once per 3000 ms. lastClickTime moves only on
                    // an accepted click: clicks at 0, 2000 and 3500 ms accept the first and the
                    // third.
                    if (!(temp>0&&temp<3000)) {
                        lastClickTime = time;
                        singleRecording();
                    }
                }
            }
            break;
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

            case R.id.land_iv_single_stop:
            case R.id.iv_single_stop:  //关闭单路实时流
                if (!checkCurrentItemStatusByCloseSingVideo(channelCurSelected)) {
                    return;
                }
                closeSingleVideo(curSelectedMonitor, false);
                break;
            case R.id.land_iv_all_stop:
            case R.id.iv_all_stop:

                // Outside FOUR mode the grid is rebuilt with initMonitor() even when nothing was
                // playing, and devices is emptied first so it does not keep old tiles.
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
            case R.id.land_ptz_aperture :
            case R.id.land_ptz_preset_point:
            case R.id.ptz_preset_point:
            case R.id.ptz_cruise:
                showOperatePresetCruise(v);
                break;


            case R.id.land_tv_quality_low:
            case R.id.tv_quality_low:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                // A quality request is sent only when it differs from the current one, so repeated
                // taps cause no extra request.
                if (curSelectedMonitor.getQuality() != 5) {
                    setImageQuality(5);
                    handler.sendEmptyMessage(130);
                }
                break;
            case R.id.land_tv_quality_mid:
            case R.id.tv_quality_mid:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                if (curSelectedMonitor.getQuality() != 1) {
                    setImageQuality(1);
                    handler.sendEmptyMessage(130);
                }
                break;
            case R.id.land_tv_quality_high:
            case R.id.tv_quality_high:
                if (!checkCurrentItemStatus(channelCurSelected)) {
                    return;
                }
                if (curSelectedMonitor.getQuality() != 6) {
                    // High quality first resets and limits the other streams, then applies the new
                    // setting.
                    resetImageQuality(6);
                    keepOnlyHigh();
                    setImageQuality(6);
                    handler.sendEmptyMessage(130);
                }
                break;

            case R.id.land_btn_split_1:
            case R.id.liveview_page_one_img:
                // Split buttons act only when the layout actually changes.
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
            case R.id.btn_add:
                addIndex();
                break;
            case R.id.btn_close:
                dialogCruise.dismiss();
                dialogCruise = null;
                break;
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

    private void ptzAuto(String cmd) {
        MonitorInfo monitorInfo = devices.get(channelCurSelected);
        if (monitorInfo == null) {
            ToastUtil.showToast(mActivity, getString(R.string.ple_select_channel));
        } else {
            String did = monitorInfo.getDid();
            if (!TextUtils.isEmpty(did)) {
                // Preferences are loaded on first use and reused after that.
                if (session == null) {
                    session = PreferenceManager.getDefaultSharedPreferences(mActivity);
                }
                // Multiplication binds before concatenation, so a ptz_speed of 3 sends "300". A
                // missing preference defaults to 5, which sends "500".
                DevicesManage.getInstance().ptzNormal(did, String.valueOf(monitorInfo.getChannel()), cmd, "5", "" + session.getInt("ptz_speed", 5) * 100);
            }
        }
    }

    private LinearLayout id_ptz_auto_operate;

    private void ptzAutoOpt() {
        // Opening the auto panel closes the zoom and focus panels and unchecks their boxes, so
        // only one PTZ panel is open at a time.
        if (id_ptz_auto_operate.getVisibility() != View.VISIBLE) {
            id_ptz_auto_operate.setVisibility(View.VISIBLE);
            id_layout_ptz_operate_focus.setVisibility(View.GONE);
            ptz_focus.setChecked(false);
            id_layout_ptz_operate.setVisibility(View.GONE);
            ptz_zoom.setChecked(false);
        }
        // The auto box ends checked even when the panel was already visible.
        ptz_auto.setChecked(true);
    }
}
