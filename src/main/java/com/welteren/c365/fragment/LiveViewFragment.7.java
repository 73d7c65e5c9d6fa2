package com.welteren.c365.fragment;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import com.welteren.c365.R;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.MonitorInfo;
import com.welteren.c365.util.MediaManager;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.PageIndicatorsView;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
    private ChannelType channelType;
    /**
     * Layout the monitor views were built for. channelType is the layout currently shown, and
     * switches compare the two to decide whether to rebuild.
     */
    private ChannelType isInitMode;
    private Timer mTimer;
    private LinearLayout monitorContent;
    private MonitorView monitorView;
    private MonitorInfo curSelectedMonitor;
    /**
     * A capacity of 16 matches the largest grid page.
     */
    private ArrayList<MonitorInfo> devices = new ArrayList<>(16);
    private ArrayList<MonitorInfo> selectedDevices = new ArrayList<>(16);
    private ArrayList<MonitorInfo> totalDevices;
    private ArrayList<MonitorInfo> playDevices;
    private ArrayList<MonitorInfo> nextDecices;
    private ArrayList<MonitorInfo> openLists;
    private ArrayList<MonitorInfo> closeLists;
    private int channelCurSelected = 0;
    private int channelTotal = 4;
    private PageIndicatorsView indicatorsView;
    private PageIndicatorsView indicatorsViewLand;
    private int codecId = 0;
    private boolean isChannelChange = false;
    private int channelSupportAudio = -1;
    private boolean isReopen = false;
    private boolean isRecording = false;
    private boolean isSupportZoom = false;
    private boolean isSupportAudio = false;
    /**
     * Tiles per page: ONE 1, FOUR 4, NINE 9, HEX 16.
     */
    private enum ChannelType {
        ONE, FOUR, NINE, HEX
    }
    private void startPlay(int position, String did, int channel, String name, String nickName, int channelSize) {
        // An empty did leaves the tile untouched. position must index an existing entry of
        // devices.
        if (!TextUtils.isEmpty(did)) {
            MonitorInfo deviceInfo = devices.get(position);
            deviceInfo.setName(name);
            deviceInfo.setPosition(position);
            deviceInfo.setDid(did);
            deviceInfo.setChannel(channel);
            deviceInfo.setNickName(nickName);
            deviceInfo.setChannelSize(channelSize);
            Monitor monitor = deviceInfo.getMonitor();
            // The contains checks keep an entry from being listed twice when a tile is restarted.
            if (!totalDevices.contains(deviceInfo))totalDevices.add(deviceInfo);
            if (!playDevices.contains(deviceInfo))playDevices.add(deviceInfo);
            if (monitor != null) {
                monitor.setDID(did);
                monitor.setMchannel(channel);
                // The tile shows view 16000 instead of 15000 until hideViewProgress hides both on
                // the first YUV frame.
                monitorView.setViewVisibility(15000, View.GONE, position);
                monitorView.setViewVisibility(16000, View.VISIBLE, position);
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
            // The fragment uses one timer, first run after 1500 ms and then every 1500 ms.
            // onDestroy cancels it.
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(new CodeRateTimerTask(), 1500, 1500);
            }
        }
    }
    @Override
    public void onDestroy() {
        if (receiver != null)getActivity().unregisterReceiver(receiver);
        // When isRecording is set, curSelectedMonitor must not be null.
        if (isRecording && curSelectedMonitor.isRecording()) MediaManager.saveRecordOver();
        // Streams and listeners are released before the lists are nulled, since this loop reads
        // playDevices.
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
        // Queued handler messages are dropped so none of them run after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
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
            // Rounds up to whole pages of nine: 10 selected devices give 18 slots, and 9 give 9.
            // Selected devices keep their order, and empty placeholders fill the remaining slots.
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
        // Monitors are bound only when the created count matches devices. Entries are appended
        // without clearing devices, so any leftover entries make the counts differ and nothing is
        // bound.
        if (monitors.size() == devices.size()) {
            for (int i = 0; i < channelTotal; i++) {
                MonitorInfo device = devices.get(i);
                device.setMonitor(monitors.get(i));
            }
            int totalSize = totalDevices.size();
            // totalDevices entries are bound by their index in that list, not by their position,
            // so totalDevices must not hold more entries than monitors.
            for (int i = 0; i < totalSize; i++) {
                MonitorInfo device = totalDevices.get(i);
                device.setMonitor(monitors.get(i));
            }
        }
        touchOperateListener(monitors.toArray(new Monitor[0]));
        isInitMode = channelType = ChannelType.NINE;
        modeChange(ChannelType.NINE);
    }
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
            // Same rounding with pages of sixteen: 17 selected devices give 32 slots.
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

    private void resetSpliteModeByInitMode(ChannelType splieteMode) {
        // Single view goes through the init-mode variant unless the grid was built for four tiles.
        // An init mode of ONE does nothing here.
        if (splieteMode == ChannelType.ONE) {
            if (isInitMode == ChannelType.NINE) {
                viewOneChannelbyInitMode();
            } else if (isInitMode == ChannelType.FOUR) {
                viewOneChannel();
            }else if (isInitMode == ChannelType.HEX) {
                viewOneChannelbyInitMode();
            }
        } else if (splieteMode == ChannelType.FOUR) {
            // While zoomed, switching to any multi-tile layout is refused with a toast. Switching
            // to one tile is still allowed.
            if(isSupportZoom){
                ToastUtil.showToast(mActivity,getString(R.string.isSupportZoom));
                return;
            }
            // When the views were built for another layout, the four-tile grid is rebuilt first.
            // While recording, marker 18000 is then set again on the selected tile of the new
            // views.
            if (isInitMode != ChannelType.FOUR) {
                viewFourChannelByOther();
                viewFourChannel();
                if(isRecording) monitorView.setViewVisibility(18000, View.VISIBLE,curSelectedMonitor.getPosition());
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
                if(isRecording) monitorView.setViewVisibility(18000, View.VISIBLE,curSelectedMonitor.getPosition());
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
                if(isRecording) monitorView.setViewVisibility(18000, View.VISIBLE,curSelectedMonitor.getPosition());
            } else {
                viewHexChannel();
            }
        }
        // The landscape layout is reapplied after every switch, using the variant that matches how
        // the grid was built.
        if (isScreenLandscape()) {
            if (isInitMode == ChannelType.FOUR) {
                landscapeScreen();
            } else {
                landscapeScreenByInitMode();
            }
        }
    }
    private void viewOneChannelbyInitMode() {
        channelType = ChannelType.ONE;
        // Must be set before cutMonitorByInitMode, which opens audio on curSelectedMonitor.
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
    private void cutMonitorByInitMode(int channelSelected) {
        if (isInitMode == ChannelType.NINE) {
            monitorView.isSelectedChannelByNine(channelSelected);
        } else if (isInitMode == ChannelType.HEX) {
            monitorView.isSelectedChannelByHex(channelSelected);
        }
        // Audio follows the selection only after a channel change. channelSupportAudio must
        // already point at a valid slot here, since it starts at -1 and is used as a list index
        // before it is updated.
        if (isSupportAudio && isChannelChange) {
            DevicesManage.getInstance().closeAudioStream(devices.get(channelSupportAudio).getDid(),String.valueOf(devices.get(channelSupportAudio).getChannel()));
            DevicesManage.getInstance().openAudioStream(curSelectedMonitor.getDid(),String.valueOf(curSelectedMonitor.getChannel()));
            channelSupportAudio = channelCurSelected;
        }
        // Cleared on every call, so one channel change moves the audio at most once.
        isChannelChange = false;

    }
    private void viewNineChannel() {
        if (channelType != ChannelType.NINE) {
            channelType = ChannelType.NINE;
            modeChange(ChannelType.NINE);
        }
        curSelectedMonitor = devices.get(channelCurSelected);
        cutMonitorByInitMode(channelCurSelected);
        monitorView.viewMoreByNine(channelCurSelected, channelTotal, isReopen);
        // Paged streaming is used only when more devices are tracked than one page of nine holds.
        if (totalDevices.size() > 9) {
            curChannelStreamByOnes(9);
        }
        // Page index and page count: selection 10 of 18 slots shows page 1 of 2.
        indicatorsView.setPageInfo(channelCurSelected / 9, channelTotal / 9);
        indicatorsViewLand.setPageInfo(channelCurSelected / 9, channelTotal / 9);
    }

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
        // Removing at a fixed index shifts the next entry into it, so this trims devices down to
        // select_1 + 1 entries. With a highest position of 5 and nine entries, entries 6 to 8 are
        // removed and six remain. A list that is already that short is left alone.
        while (index < devices.size() && devices.size() != select_1 + 1) {
            devices.remove(index);
        }
        // Lists longer than four keep their trimmed length. Shorter ones use the highest position
        // plus one, so the grid always reaches the last playing tile.
        int size = (devices.size() > 4) ? devices.size() : select_1 + 1;
        if (size == 0) {
            channelTotal = 4;
            for (int i = 0; i < channelTotal; i++) {
                devices.add(new MonitorInfo("", 0, "", i));
            }
        } else {
            // Rounds up to whole pages of four. A size of 6 gives 8, and placeholder entries are
            // added for positions 6 and 7, each with its index as position.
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
        // Playing devices are rebound to the new grid, restoring tiles, listeners and titles.
        // openVideoStream is not called again.
        for (MonitorInfo deviceInfo : playDevices) {
            Monitor monitor = deviceInfo.getMonitor();
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                monitorView.setViewVisibility(15000, View.GONE, deviceInfo.getPosition());
                monitorView.setViewVisibility(16000, View.VISIBLE, deviceInfo.getPosition());
                deviceInfo.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
                registerDevice(monitor.getDID(), this);
                if (deviceInfo.getNickName() != null) {
                    if (deviceInfo.getChannelSize() > 1) {
                        // Multi-channel devices get a one-based channel suffix: nickname "Door" on
                        // channel 2 reads "Door-3".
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
                monitorView.setViewVisibility(15000, View.GONE, deviceInfo.getPosition());
                monitorView.setViewVisibility(16000, View.VISIBLE, deviceInfo.getPosition());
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

    @Override
    public void updateMoreYUVFrame(String did, int channel, byte[] yuvData, int imgWidth, int imgHeight) {
        hideViewProgress(did, channel);
    }
    private void hideViewProgress(String fid, int cur) {
        for (MonitorInfo device : playDevices) {
            // Here did is compared ignoring case, and the break means only the first matching
            // entry is updated.
            if (fid.equalsIgnoreCase(device.getDid()) && cur == device.getChannel()) {
                int pos = device.getPosition();
                if (monitorView.getViewVisibility(15000,pos) == View.VISIBLE) {
                    monitorView.setViewVisibility(15000,View.GONE,pos);
                }
                if(monitorView.getViewVisibility(16000,pos) == View.VISIBLE){
                    monitorView.setViewVisibility(16000,View.GONE,pos);
                }
                DeviceInfo deviceInfo = device.getDeviceInfo();
                // The channel is marked used in FList only when a frame arrives while the device
                // info still shows it unused.
                if ((deviceInfo != null) && (!deviceInfo.isChannelUsed(device.getChannel()))) {
                    FList.getInstance().setChannelIsUsed(device.getDid(), device.getChannel(), true);
                }
                // Reset each time a frame arrives for this channel.
                device.NotDataTime = 0;
                if (monitorView.getViewVisibility(19000,pos) == View.VISIBLE) {
                    monitorView.setViewVisibility(19000,View.GONE,pos);
                }
                break;
            }
        }
    }

    @Override
    public void updateAVInfo(String did, int channel, int nFPS, int nVPS, String strNetType) {
    }

    @Override
    public void updateMoreDataAVInfo(String did, int channel, byte[] data, int length, int flag, int w, int h, int reserved, int codecId) {
        // Only the codec of the selected channel is tracked.
        if(this.codecId != codecId && curSelectedMonitor.getDid().equalsIgnoreCase(did) && curSelectedMonitor.getChannel() == channel){
            this.codecId = codecId;
        }

        // Recording waits for an I-frame (flag 1) so the file starts on a key frame, and frames
        // before it are dropped. Once started, every frame of the selected channel is saved with
        // its I-frame flag.
        if (isRecording && curSelectedMonitor.getDid().equalsIgnoreCase(did) && curSelectedMonitor.getChannel() == channel) {
            int flagIFrame = 0;
            if (flag == 0x1)  flagIFrame = 1;
            if (curSelectedMonitor.isRecording() || flag == 0x1) {
                if (!curSelectedMonitor.isRecording()) {
                    String fileName = MediaManager.recordPrepare(did, channel, w, h, curSelectedMonitor.getNickName());
                    curSelectedMonitor.setRecording(true);
                    // When recording starts, a still from the monitor's current YUV buffer is
                    // saved under the recording's file name.
                    screenShotsByVideo(mActivity,curSelectedMonitor.getDid(),channelCurSelected,convertBitmap(curSelectedMonitor.getMonitor().m_yuvDatas,curSelectedMonitor.getMonitor().m_width,curSelectedMonitor.getMonitor().m_height),fileName);

                }
                if (curSelectedMonitor.isRecording()) MediaManager.saveRecord(data, length, flagIFrame);
            }
        }
    }

    @Override
    public void updateMoreDataAVInfoDate(String did,int channel,int in_iMsec,byte cPositionId,int codeRate) {
        // A zero rate is ignored, so the last nonzero rate stays on the entry. Only the first
        // entry with a matching did and channel is updated, and did is compared case-sensitively
        // here.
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

}
