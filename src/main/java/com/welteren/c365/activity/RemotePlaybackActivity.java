/*
 * Lets the user pick a camera channel and a month on a calendar, asks the device which days of
 * that month hold recordings, marks those days, and returns the chosen day to the caller as the
 * activity result. Devices whose id is 20 characters long are queried over the IOTC session:
 * replies arrive in receiveIOCtrlData and are forwarded to mHandler, which parses them. Other
 * devices are queried through DevicesManage, and their reply comes back as a broadcast to
 * receiver. Either path fills calendarView.mRecordTimeInfo.nDayBits and then posts
 * SEARCH_MONTH_FINISHED, which closes the progress dialog that SEARCH_MONTH_START opened.
 */
package com.welteren.c365.activity;

import android.app.Activity;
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
import android.view.View;
import android.widget.TextView;

import com.ixnovia.calendar.CalendarView;
import com.ixnovia.calendar.UpdateCalendarInterface;
import com.welteren.c365.R;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.LogManager;
import com.welteren.c365.util.ToastUtil;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RemotePlaybackActivity extends BaseActivity
        implements View.OnClickListener, IRegisterIOTCListener {
    private static final String TAG = "RemotePlaybackActivity";
    /**
     * Request code for the channel picker, checked again in onActivityResult.
     */
    private static final int INTENT_REQUEST_SELECT_CAMERA = 110;
    private static final String RECORD_QUREY_ALL = "all";
    /**
     * Local handler message codes; they share one switch with the device message types 929 and
     * 8198, so they must not equal those values.
     */
    private static final int UPTATE_TOP_TIME_TEXT = 120;
    private static final int SEARCH_MONTH_START = 130;
    private static final int SEARCH_MONTH_FINISHED = 140;
    private CalendarView calendarView;
    private int iMonthViewCurrentYear;
    private int iMonthViewCurrentMonth;
    /**
     * Zero means no day is selected; it is reset whenever the shown month or the selected camera
     * changes.
     */
    private int iMonthViewCurrentDay = 0;
    private String currentTime;
    private TextView currentChannelText;
    private TextView currentTimeText;
    private String did;
    private String channel;
    /**
     * AV channel index of the selected camera; it is sent in the IOTC month request and used to
     * filter incoming IOCtrl replies.
     */
    private int ichannel = 0;
    /**
     * Time-zone offset reported by the device, kept only to be passed back in the result intent.
     */
    private int GMTDiff = 0;
    private Timer mTimer;
    private Dialog progressDialog;
    /**
     * Runs every UI change for both query paths, so device replies forwarded from
     * receiveIOCtrlData touch views only on this handler's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 929:
                    Bundle data = msg.getData();
                    byte[] bData = data.getByteArray("data");
                    AVIOCTRLDEFs.SMsgAVIoctrlTimeZone ioctrlTimeZone = new AVIOCTRLDEFs.SMsgAVIoctrlTimeZone(bData);
                    // The stored offset becomes the GMTDiff extra when the user confirms a day.
                    GMTDiff = ioctrlTimeZone.nGMTDiff;
                    LogManager.i(TAG, "TUTK TimeZone GMTDiff->" + ioctrlTimeZone.nGMTDiff);
                    break;
                case 8198:
                    Bundle bundle = msg.getData();
                    byte[] byData = bundle.getByteArray("data");
                    AVIOCTRLDEFs.SMsgAVIoctrlGetMonthRecordResp ret = new AVIOCTRLDEFs.SMsgAVIoctrlGetMonthRecordResp(byData);

                    // Finds how many days the displayed month has, so the loop runs once per day
                    // of that month.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, iMonthViewCurrentYear);
                    calendar.set(Calendar.MONTH, iMonthViewCurrentMonth - 1);
                    int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                    // Stamps the marked days with the month they belong to before the calendar
                    // redraws.
                    calendarView.mRecordTimeInfo.nYear = iMonthViewCurrentYear;
                    calendarView.mRecordTimeInfo.nMonth = iMonthViewCurrentMonth;
                    for (int i = 1; i < count + 1; i++) {
                        int iDay = calendar.get(Calendar.DAY_OF_MONTH);
                        // 0x0000(1000) 0000(0100) 0000(0010) 0000(0001) 0000(0000)
                        // 第N天有视频，就将第N位置1

                        if ((ret.month_record_info & (0x01 << (iDay - 1))) > 0) {
                            calendarView.mRecordTimeInfo.nDayBits.add(iDay);
                            LogManager.i(TAG, "TUTK has playback day->" + iDay);
                        }
                        // Advances the calendar so the next pass reads the following day's number.
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    calendarView.updateCalendar();
                    // Closes the progress dialog only after the calendar has been redrawn.
                    mHandler.sendEmptyMessage(SEARCH_MONTH_FINISHED);
                    break;
                case UPTATE_TOP_TIME_TEXT:
                    currentTimeText.setText(currentTime);
                    break;
                case SEARCH_MONTH_START:
                    // Drops any dialog from an earlier search so that repeated refreshes never
                    // stack dialogs.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    progressDialog = new Dialog(RemotePlaybackActivity.this, R.style.CommonDialogStyle);
                    progressDialog.setContentView(R.layout.dialog_layout);
                    progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                    // The dialog cannot be cancelled, so only SEARCH_MONTH_FINISHED or the timer
                    // below closes it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    // Fallback that closes the dialog after 10 seconds if no reply arrives; a new
                    // search replaces any pending timer.
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.cancel();
                                progressDialog = null;
                            }
                        }
                    }, 1000 * 10);
                    break;
                // Reached on either query path once days are marked; it tears down both the dialog
                // and its timeout.
                case SEARCH_MONTH_FINISHED: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
            }
        }
    };
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Result status of the DevicesManage month query; anything other than "ok" leaves the
            // calendar unchanged and the dialog open until the timeout.
            String rs = intent.getStringExtra("result");
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH":
                    if ("ok".equalsIgnoreCase(rs)) {
                        String monRec = intent.getStringExtra("queryResult");
                        // queryResult holds one character per day, starting with day 1; a '1' at
                        // index i marks day i+1, so "0100" marks only day 2.
                        for (int i = 0; i < monRec.length(); i++) {
                            String r = monRec.substring(i, i + 1);
                            if ("1".equals(r)) {
                                calendarView.mRecordTimeInfo.nDayBits.add(i + 1);
                                LogManager.i(TAG, "There is video of the time->" + String.format("%04d-%02d-%02d",
                                        iMonthViewCurrentYear,
                                        iMonthViewCurrentMonth,
                                        i + 1));
                            }
                        }
                        calendarView.mRecordTimeInfo.nYear = iMonthViewCurrentYear;
                        calendarView.mRecordTimeInfo.nMonth = iMonthViewCurrentMonth;
                        calendarView.updateCalendar();
                        // Same finish step as the IOTC path, so both replies close the dialog the
                        // same way.
                        mHandler.sendEmptyMessage(SEARCH_MONTH_FINISHED);
                    }
                    break;
            }
        }
    };
    /**
     * 日历切换月份与选择日期的回调
     */
    private UpdateCalendarInterface updateCalendarInterface = new UpdateCalendarInterface() {
        @Override
        public void updateCalendar(int nYear, int nMonth) {
            LogManager.i(TAG, "updateCalendar nYear->>" + nYear + " , nMonth->>" + nMonth);
            // Paging the calendar clears the old marks and the selected day, then re-queries the
            // newly shown month once a device is chosen.
            iMonthViewCurrentYear = nYear;
            iMonthViewCurrentMonth = nMonth;
            iMonthViewCurrentDay = 0;
            calendarView.mRecordTimeInfo.nDayBits.clear();
            calendarView.updateCalendar();
            // With no device chosen yet, the calendar only shows the empty month.
            if (!TextUtils.isEmpty(did)) {
                searchRecordMonth(iMonthViewCurrentYear, iMonthViewCurrentMonth);
            }
        }

        @Override
        public void selectDay(int nYear, int nMonth, int nDay, boolean bRecord) {
            LogManager.i(TAG, "selectDay nYear->>" + nYear + " , nMonth->>" + nMonth + " , nDay->>" + nDay + " , bRecord->>" + bRecord);
            // Only the day is stored; onClick checks it against the marked days before accepting
            // it.
            iMonthViewCurrentDay = nDay;
        }
    };

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_remote_playback);
    }

    @Override
    public void setUpView() {
        currentTimeText = (TextView) findViewById(R.id.tv_current_time);
        currentChannelText = (TextView) findViewById(R.id.tv_select_channel);
        calendarView = (CalendarView) findViewById(R.id.calendarview);
        regFilter();
        // Needs the text views found above, since it writes the initial month and the channel hint
        // into them.
        initCurrentTitle();
    }

    @Override
    public void setUpListeners() {
        // The calendar reports month changes and day taps back through this callback, which drives
        // the month searches.
        calendarView.setUpdateCalendarInterface(updateCalendarInterface);
        findViewById(R.id.remote_playback_title_cancel).setOnClickListener(this);
        findViewById(R.id.remote_playback_title_button_refresh).setOnClickListener(this);
        findViewById(R.id.bt_to_select).setOnClickListener(this);
        findViewById(R.id.iv_previous_year).setOnClickListener(this);
        findViewById(R.id.iv_previous_month).setOnClickListener(this);
        findViewById(R.id.iv_next_month).setOnClickListener(this);
        findViewById(R.id.iv_next_year).setOnClickListener(this);
        findViewById(R.id.bt_next_play).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeat taps so that one tap does not start two searches or two result
        // deliveries.
        if (DoubleClickAble.isFastDoubleClick()) return;
        switch (v.getId()) {
            case R.id.bt_next_play:
                if (TextUtils.isEmpty(did)) {
                    break;
                }
                // A day is accepted only when it is selected and marked as having recordings;
                // otherwise a toast prompts the user to pick a date.
                if (iMonthViewCurrentDay == 0 || !calendarView.mRecordTimeInfo.nDayBits.contains(iMonthViewCurrentDay)) {
                    ToastUtil.showToast(this, getString(R.string.plz_select_date));
                    break;
                }
                Intent intent = new Intent();
                // Year, month and day go back as strings, while ichannel and GMTDiff go back as
                // ints; the caller must read them with matching types.
                intent.putExtra("year", String.valueOf(iMonthViewCurrentYear));
                intent.putExtra("month", String.valueOf(iMonthViewCurrentMonth));
                intent.putExtra("day", String.valueOf(iMonthViewCurrentDay));
                intent.putExtra("did", did);
                intent.putExtra("channel", channel);
                intent.putExtra("ichannel", ichannel);
                intent.putExtra("GMTDiff", GMTDiff);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.iv_previous_year:
                currentTime = calendarView.setPrevViewYearItem();
                mHandler.sendEmptyMessage(UPTATE_TOP_TIME_TEXT);
                break;
            case R.id.iv_previous_month:
                currentTime = calendarView.setPrevViewMonthItem();
                mHandler.sendEmptyMessage(UPTATE_TOP_TIME_TEXT);
                break;
            case R.id.iv_next_month:
                currentTime = calendarView.setNextViewMonthItem();
                mHandler.sendEmptyMessage(UPTATE_TOP_TIME_TEXT);
                break;
            case R.id.iv_next_year:
                currentTime = calendarView.setNextViewYearItem();
                mHandler.sendEmptyMessage(UPTATE_TOP_TIME_TEXT);
                break;
            case R.id.remote_playback_title_cancel:
                finish();
                break;
            case R.id.remote_playback_title_button_refresh:
                if (!TextUtils.isEmpty(did)) {
                    searchRecordMonth(iMonthViewCurrentYear, iMonthViewCurrentMonth);
                }
                break;
            case R.id.bt_to_select:
                // The picker's result is handled in onActivityResult under
                // INTENT_REQUEST_SELECT_CAMERA.
                startActivityForResult(new Intent(this, AddSingleChannelActivity.class), INTENT_REQUEST_SELECT_CAMERA);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_REQUEST_SELECT_CAMERA && resultCode == Activity.RESULT_OK) {
            Calendar curCalendar = Calendar.getInstance();
            curCalendar.setTimeInMillis(System.currentTimeMillis());
            int curYear = curCalendar.get(Calendar.YEAR);
            int curMonth = curCalendar.get(Calendar.MONTH) + 1;
            // Switching cameras resets the view to the current month whenever old marks exist or
            // another month is shown, so no days from the previous camera remain.
            if (calendarView.mRecordTimeInfo.nDayBits.size() > 0 ||
                    calendarView.getCurrentYear() != curYear ||
                    calendarView.getCurrentMonth() != curMonth) {
                iMonthViewCurrentMonth = curMonth;
                iMonthViewCurrentYear = curYear;
                iMonthViewCurrentDay = 0;
                calendarView.mRecordTimeInfo.nDayBits.clear();
                calendarView.updateCalendar();
            }
            // Detaches from the previously selected IOTC device before did is overwritten, so its
            // replies stop reaching this activity.
            if (!TextUtils.isEmpty(did) && did.length() == 20) {
                FList.getInstance().getDeviceInfoById(did).unregisterIOTCListener(this);
            }
            ChannelInfo singleInfo = (ChannelInfo) data.getExtras().get("singleInfo");
            currentChannelText.setText(singleInfo.getName());
            did = singleInfo.getDid();
            // Builds the 16-character channel mask for the DevicesManage path, while ichannel
            // keeps the plain index for the IOTC path.
            channel = makeNeedQueryChannel(singleInfo.getChannel(), FList.getInstance().getDeviceInfoById(singleInfo.getDid()).getChannelSize());
            ichannel = singleInfo.getChannel();
            LogManager.i(TAG, "Select UID->" + did + ", avChannel->" + ichannel);
            // Queries the month now shown, which after the reset above is the current month.
            searchRecordMonth(iMonthViewCurrentYear, iMonthViewCurrentMonth);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending dialog timeout so it cannot act on a destroyed activity.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Same 20-character test used in searchRecordMonth to choose the IOTC path, so only
        // devices it registered with are unregistered.
        if (!TextUtils.isEmpty(did) && did.length() == 20) {
            FList.getInstance().getDeviceInfoById(did).unregisterIOTCListener(this);
        }
        // Pairs with the registration in regFilter done during setUpView.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private void searchRecordMonth(int year, int month) {
        // Posted first so the dialog and its timeout are in place before any reply can post
        // SEARCH_MONTH_FINISHED.
        mHandler.sendEmptyMessage(SEARCH_MONTH_START);
        // An id of 20 characters with a connected session takes the IOTC path; any other id, or a
        // 20-character id without a session, goes through DevicesManage.
        if (did.length() == 20 && FList.getInstance().getDeviceInfoById(did).isSessionConnected()) {
            LogManager.i(TAG, "Searching " + year + "年" + month + "月 UID->" + did + " ichannel->" + ichannel + " record list.");
            FList.getInstance().getDeviceInfoById(did).registerIOTCListener(this);
            // Sends the time-zone request payload under type 928; the handler parses a time-zone
            // reply when message 929 arrives.
            FList.getInstance().getDeviceInfoById(did).sendIOCtrl(0, 928,
                    AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
            // The month is sent zero-based (month - 1), unlike the one-based month the
            // DevicesManage path uses.
            FList.getInstance().getDeviceInfoById(did).sendIOCtrl(0, 8197,
                    AVIOCTRLDEFs.SMsgAVIoctrlGetMonthRecordReq.parseContent(ichannel,
                            (short) year, (short) (month - 1)));
        } else {
            // Falls back to "all" when no channel mask was built.
            if (TextUtils.isEmpty(channel)) {
                channel = RECORD_QUREY_ALL;
            }
            LogManager.i(TAG, "Searching " + year + "年" + month + "月 DID->" + did + " channel->" + channel + " record list.");
            // The reply comes back as the RET_GET_RECORDINFO_BY_MONTH broadcast handled by
            // receiver.
            DevicesManage.getInstance().getRecordinfoByMonth(did, channel,
                    RECORD_QUREY_ALL, String.valueOf(year), String.valueOf(month));
        }
    }

    /**
     * Returns 16 characters with '1' only at index channel; for example, channel 2 gives
     * "0010000000000000", and a channel outside 0 to 15 gives all zeros.
     */
    private String makeNeedQueryChannel(int channel, int size) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            if (i == channel) {
                stringBuffer.append("1");
            } else {
                stringBuffer.append("0");
            }
        }
        return stringBuffer.toString();
    }

    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
        // The action string must match the case label in receiver, or month results are never
        // handled.
        registerReceiver(receiver, filter);
    }

    private void initCurrentTitle() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        iMonthViewCurrentYear = calendar.get(Calendar.YEAR);
        iMonthViewCurrentMonth = calendar.get(Calendar.MONTH) + 1;
        // Title shows the year, a slash and the unpadded month; later titles come from the
        // calendar's paging methods.
        currentTime = iMonthViewCurrentYear + "/" + iMonthViewCurrentMonth;
        currentTimeText.setText(currentTime);
        currentChannelText.setText(getString(R.string.ple_select_channel));
    }

    /**
     * Only IOCtrl replies are used here; the frame, session and channel callbacks are left empty.
     */
    @Override
    public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {

    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight, int nStreamIndex, int nSeconds) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        LogManager.i(TAG, "TUTK  IOCtrlData UID->" + camera.getDid() + " avChannel->" + avChannel);
        // Accepts replies only from the selected device (id compared ignoring case) and channel,
        // so traffic from other cameras sharing the listener is dropped.
        if (camera.getDid().equalsIgnoreCase(did) && avChannel == ichannel) {
            Bundle bundle = new Bundle();
            bundle.putInt("channel", avChannel);
            bundle.putByteArray("data", data);
            Message msg = Message.obtain();
            // The IOCtrl message type becomes the handler's what code, which is how the 929 and
            // 8198 cases are reached.
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }
}
