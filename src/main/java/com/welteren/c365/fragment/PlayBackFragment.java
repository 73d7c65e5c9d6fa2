/*
 * Keeps one playback target (device, channel mask, channel and day) and moves it through query,
 * list and stream. setTarget stores the target and calls queryDay. The RET_GET_RECORDINFO_BY_DAY
 * broadcast then fills the parallel lists recordNames and remoteFiles, positions the ruler and,
 * when startAt is set, starts playback. play and closePlayback register and unregister listeners
 * with DevicesManage under did and ichannel, so closePlayback must run before those fields change.
 * Frame callbacks reach the views only by posting to the handler.
 */
package com.welteren.c365.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.AddSingleChannelByPlayBackActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.RemotePlaybackActivity;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.RemoteFile;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.TimeUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.RuleView;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Remote playback (menu "Playback"): a channel and a day come from RemotePlaybackActivity (the
 * calendar of recording days), from ChoosePlayBackActivity or from an alarm (AlarmFragment's
 * target); the day's recordings (cmd 401) are listed and drawn on the time ruler, and one plays in
 * the Monitor (402) with pause (407), speed (403), seek on the ruler (405) and close (406).
 */
public class PlayBackFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    /**
     * Broadcast action carrying a new target in its extras; the receiver below handles it.
     */
    public static final String SET_PLAYBACK_TARGET = "ChoosePlayBackActivity_SET_PLAYBACK_TARGET";
    /**
     * Request code for the RemotePlaybackActivity result handled in onActivityResult.
     */
    private static final int REQUEST_CALENDAR = 1;
    /**
     * Handler message codes: the reply timeout, the first decoded frame, and a frame timestamp
     * whose obj is a Long in milliseconds.
     */
    private static final int TIME_OUT = 0;
    private static final int FIRST_FRAME = 1;
    private static final int FRAME_TIME = 2;
    /**
     * Record type passed to both the day query and playbackStart.
     */
    private static final String RECORD_ALL = "all";
    /**
     * Speed steps. tvSpeed and playbackSpeed both use the string at speedIndex.
     */
    private static final String[] SPEEDS = {"1", "2", "4"};

    private ImageView ivLeft, ivRight, ivPause, ivClose;
    private TextView tvTitle, tvChannel, tvSpeed, tvEmpty;
    private Monitor monitor;
    private ProgressBar progressBar;
    private RuleView ruleView;
    private ListView mListView;
    private ArrayAdapter<String> recordAdapter;
    /**
     * recordNames and remoteFiles are filled and cleared together, so a list row's position is
     * also the index of its recording.
     */
    private List<String> recordNames = new ArrayList<String>();
    private List<RemoteFile> remoteFiles = new ArrayList<RemoteFile>();
    private Dialog waitDialog;

    private String did;
    /**
     * Sixteen characters, one per channel, with '1' at the selected channel.
     */
    private String channelMask;
    private int ichannel;
    private int year, month, day;
    /** Where to start once the day's list is in (from an alarm or ChoosePlayBackActivity), 0 for none. */
    private long startAt = 0;
    /**
     * Guards closePlayback and the pause and speed buttons. It is true from play until
     * closePlayback.
     */
    private boolean isPlaying = false;
    private boolean isPause = false;
    private int speedIndex = 0;
    /**
     * Set once the receiver is registered, so onDestroy unregisters it at most once.
     */
    private boolean isRegFilter = false;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_back, container, false);
        ivLeft = (ImageView) view.findViewById(R.id.iv_left_back);
        ivRight = (ImageView) view.findViewById(R.id.iv_right_back);
        tvTitle = (TextView) view.findViewById(R.id.tv_top_title);
        tvChannel = (TextView) view.findViewById(R.id.frag_playback_channel);
        monitor = (Monitor) view.findViewById(R.id.frag_playback_monitor);
        progressBar = (ProgressBar) view.findViewById(R.id.frag_playback_progress);
        ruleView = (RuleView) view.findViewById(R.id.frag_playback_rule);
        ivPause = (ImageView) view.findViewById(R.id.frag_playback_pause);
        tvSpeed = (TextView) view.findViewById(R.id.frag_playback_speed);
        ivClose = (ImageView) view.findViewById(R.id.frag_playback_close);
        mListView = (ListView) view.findViewById(R.id.frag_playback_lv);
        tvEmpty = (TextView) view.findViewById(R.id.frag_playback_empty);
        return view;
    }

    @Override
    protected void initData() {
        ivLeft.setBackgroundResource(R.drawable.top_menu_left_selector);
        ivRight.setImageResource(android.R.drawable.ic_menu_my_calendar);
        tvTitle.setText(R.string.playback_title);
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        tvChannel.setOnClickListener(this);
        ivPause.setOnClickListener(this);
        tvSpeed.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        recordAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_playback_record, R.id.item_record_time, recordNames);
        mListView.setAdapter(recordAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes remoteFiles directly, because both lists are filled in
                // the same loop.
                RemoteFile file = remoteFiles.get(position);
                play(file.getStartT(), file.getEndT());
            }
        });
        ruleView.setOnTimeSeeklistener(new RuleView.OnTimeSeeklistener() {
            @Override
            public void updatePlay(long time, boolean isSeek) {
                // Calls with isSeek set are ignored. Only the other calls seek the stream or start
                // playback.
                if (isSeek) {
                    return;
                }
                if (isPlaying) {
                    // Seeks the running stream. A stopped stream instead starts the recording that
                    // covers that time.
                    DevicesManage.getInstance().playbackSeek(did, TimeUtils.formatP6SToString(time));
                } else {
                    playAt(time);
                }
            }
        });
        // Until a day is chosen, the ruler shows the present moment with no recordings.
        ruleView.setMiddleTime(TimeUtils.long2String(System.currentTimeMillis()), 0, 0, null);
        tvSpeed.setText(SPEEDS[speedIndex] + "X");
        regFilter();
        checkPush();
    }

    /** An alarm asked for playback: AlarmFragment holds the device, channel and time. */
    private void checkPush() {
        if (!AlarmFragment.isPush) {
            return;
        }
        // The flag is cleared first, so showing the fragment again does not replay the same alarm.
        AlarmFragment.isPush = false;
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // AlarmFragment's month is 1-based, while Calendar expects 0-based months.
        calendar.set(AlarmFragment.year, AlarmFragment.month - 1, AlarmFragment.day,
                AlarmFragment.hour, AlarmFragment.minute, AlarmFragment.sec);
        setTarget(AlarmFragment.did, AlarmFragment.channel, makeMask(AlarmFragment.channel),
                AlarmFragment.year, AlarmFragment.month, AlarmFragment.day, calendar.getTimeInMillis());
    }

    /** "0100000000000000" for channel 1: the 16-channel mask the record queries take. */
    private static String makeMask(int channel) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // Channel 3 gives "0001000000000000". A channel outside 0 to 15 yields all zeros.
            builder.append(i == channel ? '1' : '0');
        }
        return builder.toString();
    }

    private void setTarget(String did, int ichannel, String channelMask, int year, int month, int day, long startAt) {
        // Must run while did and ichannel still hold the old target, since it unregisters the
        // listeners under those values.
        closePlayback();
        this.did = did;
        this.ichannel = ichannel;
        // An empty mask from the caller is rebuilt from the channel number.
        this.channelMask = TextUtils.isEmpty(channelMask) ? makeMask(ichannel) : channelMask;
        this.year = year;
        this.month = month;
        this.day = day;
        this.startAt = startAt;
        DeviceInfo info = FList.getInstance().getDeviceInfoById(did);
        String name = info == null ? did : info.getNickName();
        // The channel number, counted from 1, is added only for devices with more than one
        // channel.
        if (info != null && info.getChannelSize() > 1) {
            name = name + "-" + (ichannel + 1);
        }
        tvChannel.setText(String.format("%s  %04d-%02d-%02d", name, year, month, day));
        queryDay();
    }

    private void queryDay() {
        // Old rows are cleared before the request, so a recording from the previous day cannot be
        // tapped while the new day loads.
        recordNames.clear();
        remoteFiles.clear();
        recordAdapter.notifyDataSetChanged();
        showWait();
        // Month and day are sent zero-padded, so 3 goes out as "03".
        DevicesManage.getInstance().getRecordInfoByDay(did, channelMask, RECORD_ALL, String.valueOf(year),
                String.format("%02d", month), String.format("%02d", day));
    }

    @Override
    public void onClick(View v) {
        // A second tap that follows too quickly is ignored.
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                ((MainActivity) mActivity).toggleStatus();
                break;
            case R.id.iv_right_back:
                startActivityForResult(new Intent(mActivity, RemotePlaybackActivity.class), REQUEST_CALENDAR);
                break;
            case R.id.frag_playback_channel:
                startActivity(new Intent(mActivity, AddSingleChannelByPlayBackActivity.class));
                break;
            case R.id.frag_playback_pause:
                if (isPlaying) {
                    isPause = !isPause;
                    // Both calls receive the toggled state, and the icon then offers the opposite
                    // action.
                    DevicesManage.getInstance().myPlaybackPause(did, isPause);
                    DevicesManage.getInstance().playbackPause(did, String.valueOf(isPause));
                    ivPause.setImageResource(isPause ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
                }
                break;
            case R.id.frag_playback_speed:
                if (isPlaying) {
                    // Cycles 1X, 2X, 4X and back to 1X, and only while a stream is playing.
                    speedIndex = (speedIndex + 1) % SPEEDS.length;
                    tvSpeed.setText(SPEEDS[speedIndex] + "X");
                    DevicesManage.getInstance().playbackSpeed(did, SPEEDS[speedIndex]);
                }
                break;
            case R.id.frag_playback_close:
                closePlayback();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CALENDAR && resultCode == android.app.Activity.RESULT_OK && data != null) {
            // A startAt of 0 lists the day without starting playback. The date extras are strings
            // and must parse as integers, or parseInt throws.
            setTarget(data.getStringExtra("did"), data.getIntExtra("ichannel", 0), data.getStringExtra("channel"),
                    Integer.parseInt(data.getStringExtra("year")), Integer.parseInt(data.getStringExtra("month")),
                    Integer.parseInt(data.getStringExtra("day")), 0);
        }
    }

    /** Plays the recording that holds the time, or the first one after it. */
    private void playAt(long time) {
        // Relies on remoteFiles being in time order. With recordings from 10:00 to 10:30 and 11:00
        // to 11:20, a time of 10:45 skips the first, which ends earlier, and plays the second from
        // 11:00. A time after the last end plays nothing.
        for (RemoteFile file : remoteFiles) {
            if (time < file.getEndT()) {
                play(Math.max(time, file.getStartT()), file.getEndT());
                return;
            }
        }
    }

    private void play(long start, long end) {
        // Stops and unregisters any earlier stream, so only one pair of listeners is registered at
        // a time.
        closePlayback();
        monitor.setDID(did);
        monitor.setMchannel(ichannel);
        // The Monitor draws the video. This fragment is registered under DEFAULT_CHANNEL_TWO for
        // the frame callbacks that hide the progress bar and move the ruler.
        DevicesManage.getInstance().regAVListener(did, ichannel, monitor);
        DevicesManage.getInstance().regAVListener(did, IAVListener.DEFAULT_CHANNEL_TWO, this);
        // Stays visible until updateMoreYUVFrame reports the first frame.
        progressBar.setVisibility(View.VISIBLE);
        isPlaying = true;
        isPause = false;
        // A new stream starts unpaused at 1X, so the speed text and pause icon are reset to match.
        speedIndex = 0;
        tvSpeed.setText(SPEEDS[speedIndex] + "X");
        ivPause.setImageResource(android.R.drawable.ic_media_pause);
        DevicesManage.getInstance().myPlaybackPause(did, false);
        DevicesManage.getInstance().playbackStart(did, channelMask, RECORD_ALL,
                TimeUtils.formatP6SToString(start), TimeUtils.formatP6SToString(end), ichannel);
        updateRule(start);
    }

    private void closePlayback() {
        if (!isPlaying) {
            return;
        }
        isPlaying = false;
        DevicesManage.getInstance().myPlaybackPause(did, false);
        // Uses the current did and ichannel, which must still be the values play registered with.
        DevicesManage.getInstance().playbackClose(did, ichannel);
        DevicesManage.getInstance().unregAVListener(did, ichannel, monitor);
        DevicesManage.getInstance().unregAVListener(did, IAVListener.DEFAULT_CHANNEL_TWO, this);
        monitor.clearDraw();
        progressBar.setVisibility(View.GONE);
    }

    private void updateRule(long middle) {
        // Frame times do not move the ruler while the user is dragging it.
        if (ruleView.getIsTouching()) {
            return;
        }
        // With no recordings, both bounds are 0.
        long first = remoteFiles.isEmpty() ? 0 : remoteFiles.get(0).getStartT();
        long last = remoteFiles.isEmpty() ? 0 : remoteFiles.get(remoteFiles.size() - 1).getEndT();
        ruleView.setMiddleTime(TimeUtils.long2String(middle), first, last, remoteFiles);
    }

    private void showWait() {
        // The dialog is created once and kept. It is not cancelable, so only dismissWait closes
        // it.
        if (waitDialog == null) {
            waitDialog = new Dialog(mActivity, R.style.CommonDialogStyle);
            waitDialog.setContentView(R.layout.dialog_layout);
            waitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            waitDialog.setCancelable(false);
        }
        waitDialog.show();
        // Replaces any pending timeout, so each request gets a fresh ten seconds.
        handler.removeMessages(TIME_OUT);
        handler.sendEmptyMessageDelayed(TIME_OUT, 10000);
    }

    private void dismissWait() {
        handler.removeMessages(TIME_OUT);
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages arrive from the AV callbacks, and the views are changed here, on the
            // handler's looper, rather than in those callbacks.
            switch (msg.what) {
                case TIME_OUT:
                    dismissWait();
                    ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
                    break;
                case FIRST_FRAME:
                    progressBar.setVisibility(View.GONE);
                    break;
                case FRAME_TIME:
                    // obj is the frame time in milliseconds, boxed by updateMoreDataAVInfoDate.
                    updateRule((Long) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Action.RET_GET_RECORDINFO_BY_DAY);
        filter.addAction(Constants.Action.RET_PLAYBACK_START);
        filter.addAction(SET_PLAYBACK_TARGET);
        mActivity.registerReceiver(receiver, filter);
        isRegFilter = true;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SET_PLAYBACK_TARGET.equals(action)) {
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                // The month extra is 1-based and the seconds are zeroed. Missing extras default to
                // year 0, January 1, at midnight.
                calendar.set(intent.getIntExtra("year", 0), intent.getIntExtra("month", 1) - 1, intent.getIntExtra("day", 1),
                        intent.getIntExtra("hour", 0), intent.getIntExtra("minute", 0), 0);
                setTarget(intent.getStringExtra("did"), intent.getIntExtra("ichannel", 0), intent.getStringExtra("channel"),
                        intent.getIntExtra("year", 0), intent.getIntExtra("month", 1), intent.getIntExtra("day", 1),
                        calendar.getTimeInMillis());
            } else if (Constants.Action.RET_GET_RECORDINFO_BY_DAY.equals(action)) {
                // A reply is ignored when no target is set yet or when it names another device. A
                // reply without a DID is accepted.
                if (did == null || intent.getStringExtra("DID") != null && !did.equals(intent.getStringExtra("DID"))) {
                    return;
                }
                dismissWait();
                List<RecordListVO> records = (List<RecordListVO>) intent.getSerializableExtra("recordList");
                recordNames.clear();
                remoteFiles.clear();
                // A failed result or a missing list leaves both lists empty and shows the empty
                // text.
                if (Constants.CommandResult.AV_SUCCESS.equals(intent.getStringExtra("result")) && records != null) {
                    for (RecordListVO record : records) {
                        long start = TimeUtils.formatP6SToMills(record.getStart_time());
                        long end = TimeUtils.formatP6SToMills(record.getEnd_time());
                        remoteFiles.add(new RemoteFile(start, end));
                        recordNames.add(record.getStart_time().substring(9) + " - " + record.getEnd_time().substring(9));
                    }
                }
                recordAdapter.notifyDataSetChanged();
                tvEmpty.setVisibility(remoteFiles.isEmpty() ? View.VISIBLE : View.GONE);
                if (!remoteFiles.isEmpty()) {
                    // The ruler centres on the requested time when there is one, otherwise on the
                    // first recording's start.
                    updateRule(startAt > 0 ? startAt : remoteFiles.get(0).getStartT());
                    if (startAt > 0) {
                        playAt(startAt);
                    }
                }
                // Reset after one use, so a later query only lists the day.
                startAt = 0;
            } else if (Constants.Action.RET_PLAYBACK_START.equals(action)) {
                // A failed start is reported only while a stream is still marked as playing.
                if (isPlaying && !Constants.CommandResult.AV_SUCCESS.equals(intent.getStringExtra("result"))) {
                    ToastUtil.showToast(mActivity, getString(R.string.playback_failed));
                    closePlayback();
                }
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Switching away from this menu closes the stream. Coming back picks up any pending alarm
        // request.
        if (hidden) {
            closePlayback();
        } else {
            checkPush();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closePlayback();
        // A null token drops every pending timeout, first-frame and frame-time message.
        handler.removeCallbacksAndMessages(null);
        if (isRegFilter) {
            // A second unregisterReceiver call would throw IllegalArgumentException, which the
            // flag prevents.
            isRegFilter = false;
            mActivity.unregisterReceiver(receiver);
        }
    }

    @Override
    public void updateAVInfo(String did, int channel, int opentime, int videosize, String resolution) {
    }

    @Override
    public void updateMoreDataAVInfo(String did, int channel, byte[] videodata, int decodeType, int channelType,
                                     int length, int width, int height, int time) {
    }

    /** The frame's time (seconds) moves the ruler while a recording plays. */
    @Override
    public void updateMoreDataAVInfoDate(String did, int channel, int year, byte month, int day) {
        // A year of 0 or less carries no usable time and is skipped. The 1000L makes the product a
        // long, since a seconds count of about 1.7 billion times 1000 would overflow an int.
        if (isPlaying && did.equals(this.did) && channel == ichannel && year > 0) {
            handler.obtainMessage(FRAME_TIME, year * 1000L).sendToTarget();
        }
    }

    @Override
    public void updateMoreVFrame(String did, int channel, Bitmap mDecodeVideoFrame) {
    }

    @Override
    public void updateMoreYUVFrame(String did, int channel, byte[] yuvData, int width, int height) {
        // Only the first frame matters. Once the bar is hidden, no further messages are sent.
        if (isPlaying && did.equals(this.did) && channel == ichannel && progressBar.getVisibility() == View.VISIBLE) {
            handler.sendEmptyMessage(FIRST_FRAME);
        }
    }
}
