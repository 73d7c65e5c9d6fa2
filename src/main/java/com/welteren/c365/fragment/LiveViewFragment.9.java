package com.welteren.c365.fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.MonitorInfo;
import com.welteren.c365.util.MediaManager;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.ChannelVO;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
    /**
     * 视频播放分屏的类型
     */
    private enum ChannelType {
        ONE, FOUR, NINE, HEX
    }

    private MonitorView monitorView;
    private RelativeLayout showPtz, mControlBar, mHeaderBar, mLandModeBar;
    private HorizontalScrollView mLandControlBar;
    private FrameLayout mModeBar;
    private TextView mTitle;
    private boolean fullScreen = false, isSupportPTZ = false;

    /**
     * Portrait layout identification
     */
    private RelativeLayout id_layout_ptz_operate, id_layout_ptz_operate_focus;
    private LinearLayout id_ptz_auto_operate;
    /**
     * Landscape layout identification
     */
    private LinearLayout id_land_ptz_auto_operate;
    private RelativeLayout id_land_layout_ptz_operate, id_land_layout_ptz_operate_focus;

    private CheckBox ptz_auto, ptz_zoom, ptz_focus;
    private List<Integer> offLineDid = new ArrayList<Integer>();

    private StringBuilder nickName = new StringBuilder();

    /**
     * 当前的分屏模式
     */
    private ChannelType isInitMode;
    /**
     * This 1x1 bitmap serves as the blank frame shown in a closed slot.
     */
    private Bitmap initBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

    /**
     * The control bar view currently shown; 20 is the default one
     */
    private int controlBarView = 20;
    private boolean isRecording = false;
    private boolean isSupportZoom = false;
    private boolean isSupportAudio = false;

    private Message message;
    /**
     * Quality for smooth or distinct
     */
    private String quality_smooth, quality_distinct, quality_hd;
    /**
     * 设备集合
     */
    private ArrayList<MonitorInfo> devices = new ArrayList<MonitorInfo>(16), selectedDevices = new ArrayList<MonitorInfo>(16)
            , playDevices;
    /**
     * This is the slot position of the selected view. It is compared with
     * MonitorInfo.getPosition().
     */
    private int channelCurSelected = 0;
    private int channelTotal = 4;

    /**
     * 横屏竖屏切换时竖屏时的处理
     */
    private void portraitScreenByInitMode() {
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
        Configuration mConfiguration = getResources().getConfiguration(); // 获取设置的配置信息
        int ori = mConfiguration.orientation; // 获取屏幕方向
        // Undefined or square orientations also count as portrait.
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
        // Snapshots are saved only when external storage is mounted. Otherwise the user is told
        // there is no SD card.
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
        if (curSelinfo == null || TextUtils.isEmpty(curSelinfo.getDid())) {
            return;
        }
        // Recording, control bar, zoom, PTZ and audio state belong to the selected slot only. They
        // are reset only when that slot is the one being closed.
        if (channelCurSelected == curSelinfo.getPosition()) {
            if (isRecording) {
                if (curSelinfo.isRecording()) {
                    MediaManager.saveRecordOver();// 保存视频文件
                }
                curSelinfo.setRecording(false);//Make the current video record to be false
                changeRecordStatus(false);//Cancel the record model
                isRecording = false;//Init the field for isRecording
                monitorView.setViewVisibility(18000, View.GONE, curSelinfo.getPosition());//Hide the view for recording
            }
            // 20 is the default control bar. Status is reset only when a different bar was
            // showing.
            if (controlBarView != 20) {
                controlBarView = 20;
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
        // The AV listener is unregistered before the streams are closed. Audio is closed only for
        // the selected slot.
        DevicesManage.getInstance().unregAVListener(
                did, channel, curSelinfo.getMonitor());
        if (isSupportAudio && channelCurSelected == curSelinfo.getPosition()) {
            isSupportAudio = false;
            changeAudioStatus(false);
            DevicesManage.getInstance().closeAudioStream(did, mchannel);
        }
        DevicesManage.getInstance().closeVideoStream(did, mchannel);
        curSelinfo.setOffLine(true);
        curSelinfo.NotDataTime = 0;
        // The 1x1 blank bitmap replaces the last frame so the slot stops showing stale video.
        curSelinfo.getMonitor().updateMoreVFrame(did, channel, initBitmap);
        monitorView.setViewVisibility(15000, View.GONE, curSelinfo.getPosition());
        monitorView.setViewVisibility(16000, View.GONE, curSelinfo.getPosition());
        monitorView.setViewVisibility(19000, View.VISIBLE, curSelinfo.getPosition());
        // This releases the channel in FList so it can be opened again.
        FList.getInstance().setChannelIsUsed(did, channel, false);
    }

    /**
     * 重新连接视频加载
     */
    private void startPlayByReconncet(MonitorInfo monitorInfo) {
        if (devices.contains(monitorInfo)) {
            Monitor monitor = monitorInfo.getMonitor();
            // This applies only to monitors that already have a non-empty DID. DID and channel are
            // then reset from monitorInfo before the listener is registered.
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                monitor.setDID(monitorInfo.getDid());
                monitor.setMchannel(monitorInfo.getChannel());
                monitorView.setViewVisibility(15000, View.GONE, monitorInfo.getPosition());
                monitorView.setViewVisibility(16000, View.VISIBLE, monitorInfo.getPosition());
                monitorView.setViewVisibility(19000, View.GONE, monitorInfo.getPosition());
                monitorInfo.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
                /** 注册设备状态监听 */
                registerDevice(monitorInfo.getDid(), this);
                /** 连接设备获取视频数据流 */
                openVideoStream(monitorInfo.getDid(), String
                        .valueOf(monitorInfo.getChannel()), monitorInfo.getQuality());
                if (monitorInfo.getChannelSize() > 1) {
                    // Channels are zero-based and titles one-based, so channel 0 shows as
                    // "Name-1".
                    monitorView.setTextTitle(monitorInfo.getPosition(), monitorInfo.getNickName() + "-" + (monitorInfo.getChannel() + 1));
                } else {
                    monitorView.setTextTitle(monitorInfo.getPosition(), monitorInfo.getNickName());
                }
                // The contains check keeps each device in playDevices once, so the code-rate timer
                // reports it once per tick.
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
        // RGB_565 stores 2 bytes per pixel, so the buffer is width × height × 2; a 640 × 360 frame
        // needs 460800 bytes. If conversion or copying throws, the error is logged and null is
        // returned, so callers must handle a null Bitmap.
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
            // Entries that compare equal to an already listed ChannelVO are merged into it, so
            // each group collects all requested channels in one channels list. The new vo already
            // holds the channel, but only the listed entry receives it.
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
            // A masked group opens all its channels in one call using the string built by
            // getChannel. Otherwise each channel is opened separately. Single-channel devices
            // always use channel "0". Every stream here is opened with quality 5.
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
            monitorView.setViewVisibility(15000, View.GONE, position);
            monitorView.setViewVisibility(16000, View.VISIBLE, position);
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
        if (monitorInfos == null || monitorInfos.size() == 0) {
            return;
        }
        for (MonitorInfo monitorInfo : monitorInfos) {
            Monitor monitor = monitorInfo.getMonitor();
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                DevicesManage.getInstance().unregAVListener(
                        monitor.getDID(), monitor.getMchannel(), monitor);
                // Dropping the held YUV data means the slot keeps no frame from the closed stream.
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
            // This mirrors the grouping in startAutoPlayByFling, so streams close with the same
            // channel strings they were opened with. Keep both methods in step.
            if (vo.isMask) {
                DevicesManage.getInstance().closeVideoStream(vo.did, channels);
            } else {
                for (int channel : vo.channels) {
                    DevicesManage.getInstance().closeVideoStream(vo.did, String.valueOf(channel));
                }
            }
        }
        // Slots go back to the idle overlay and an empty title. Offline state and the no-data
        // counter are cleared so the next page starts fresh.
        for (MonitorInfo monitorInfo : monitorInfos) {
            int position = monitorInfo.getPosition();
            monitorInfo.setPlaying(false);
            monitorInfo.setOffLine(false);
            monitorInfo.NotDataTime = 0;
            monitorView.setViewVisibility(15000, View.VISIBLE, position);
            monitorView.setViewVisibility(16000, View.GONE, position);
            monitorView.setViewVisibility(19000, View.GONE, position);
            monitorView.setTextTitle(position, "");
            FList.getInstance().setChannelIsUsed(monitorInfo.getDid(), monitorInfo.getChannel(), false);
        }
        try {
            // This blocks the calling thread for 100 ms after the streams close. An interrupt is
            // only logged.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测设备状态
     */
    private void autoConnect(MonitorInfo monitorInfo) {
        DevicesManage.getInstance().checkStatus(monitorInfo.getDid());
        // offLineDid holds slot positions, not device ids. The check ensures message 150 is sent
        // once per position. To remove a position, use remove(Integer.valueOf(pos)), because
        // remove(int) removes by index.
        if (!offLineDid.contains(monitorInfo.getPosition())) {
            offLineDid.add(monitorInfo.getPosition());
            monitorView.setViewVisibility(19000, View.GONE, monitorInfo.getPosition());
            monitorView.setViewVisibility(16000, View.VISIBLE, monitorInfo.getPosition());
            handler.sendEmptyMessage(150);
        }
    }


    /**
     * 请求码率定时器
     */
    class CodeRateTimerTask extends TimerTask {
        @Override
        public void run() {
            // playDevices is read without the lock here and must already be assigned, or this
            // throws.
            if (playDevices.size() == 0) {
                return;
            }
            synchronized (playDevices) {
                for (MonitorInfo monitorInfo : playDevices) {
                    if (!monitorInfo.isOffLine()) {
                        nickName.setLength(0);
                        nickName.append(monitorInfo.getNickName());
                        if (monitorInfo.getChannelSize() > 1) {
                            nickName.append("-").append(monitorInfo.getChannel() + 1);
                        }
                        int quality = monitorInfo.getQuality();
                        // Qualities 0, 4 and 5 are labelled smooth, 1 to 3 distinct, and 6 HD. Any
                        // other value gets no quality label. A two-channel device on channel index
                        // 1 at quality 5 shows "Name-2-smooth-120KB/s".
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
                        // A fresh Message is obtained for every send, because the handler owns a
                        // message once it is sent and it must not be reused.
                        message = Message.obtain();
                        message.what = 180;
                        message.arg1 = monitorInfo.getPosition();
                        message.obj = nickName.toString();
                        handler.sendMessage(message);

                        // 长时间没有收到数据时通知超时
                        monitorInfo.NotDataTime++;
                        if (monitorInfo.NotDataTime > 20) {
                            message = Message.obtain();
                            message.what = 170;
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
        for (ChannelInfo channelInfo : channelInfos) {
            String did = channelInfo.getDid();
            int channel = channelInfo.getChannel();
            String name = channelInfo.getName();
            String nickName = channelInfo.getNickName();
            int channelSize = channelInfo.getChannelSize();
            // indexOf returns the first equal entry, so duplicate ChannelInfo entries share one
            // position. Entries are appended without clearing selectedDevices first.
            int position = channelInfos.indexOf(channelInfo);
            boolean isPlay = channelInfo.isPlay();
            selectedDevices.add(new MonitorInfo(did, channel, name, position
                    , nickName, channelSize, isPlay));
        }
    }

    /**
     * 获取设备图像质量
     */
    public final class GetQuility implements Runnable {
        private String did, channel;

        public GetQuility(String did, String channel) {
            this.did = did;
            this.channel = channel;
        }

        @Override
        public void run() {
            DevicesManage.getInstance().getDeviceImageQuality(did, channel);
        }
    }

    /**
     * The quality is passed as a string and the stream opens on whatever thread runs this.
     */
    public final class StartVideo implements Runnable {
        private String did, channel, quality;

        public StartVideo(String did, String channel, String quality) {
            this.did = did;
            this.channel = channel;
            this.quality = quality;
        }

        @Override
        public void run() {
            DevicesManage.getInstance().openVideoStream(did, channel, quality);
        }
    }
}
