/*
 * Loads the camera's clock into six wheels and sends the edited values back. initData fills the
 * wheels with the phone's time as a placeholder, registers the receiver and asks for the camera's
 * time behind a wait dialog that cannot be cancelled. The receiver's reply replaces the wheels and
 * sets isLoaded, which callback requires before anything is sent. Each request restarts a
 * ten-second timeout on the handler, and each reply for this camera cancels it. Wheel positions
 * are indexes: year and zone are offset by MIN_YEAR and MIN_ZONE, month is the zero-based Calendar
 * month, and day is the day of the month minus one.
 */
package com.welteren.c365.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.DeviceConfigActivity;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.WheelView;
import com.welteren.c365.view.viewinterface.OnWheelScrollListener;
import com.welteren.gcd10000.adapter.DateNumericAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The camera's date, time and time zone (DeviceConfigActivity tag_time): read with cmd 202, shown
 * on wheels, written with cmd 203 when the title bar's save icon is tapped.
 */
public class DeviceTimeFragment extends BaseFragment implements DeviceConfigActivity.OnSaveIVClickListener,
        View.OnClickListener {

    /**
     * Handler message code for the reply timeout that showWait posts.
     */
    private static final int TIME_OUT = 0;
    /**
     * Year wheel item 0, so item n is year 2000 + n and the year 2024 sits at index 24.
     */
    private static final int MIN_YEAR = 2000;
    /**
     * Zone wheel item 0 is GMT-12, so GMT+8 sits at index 20 and the last item, GMT+14, at index
     * 26.
     */
    private static final int MIN_ZONE = -12;

    /**
     * Index into FList for the camera being edited; it must be set through setPosition before
     * initData reads it.
     */
    private int position;
    private DeviceInfo dev;
    private TextView tvTime, tvZone;
    private WheelView wYear, wMonth, wDay, wHour, wMinute, wZone;
    private Button btnPhone;
    private Dialog exitDialog;
    /**
     * Set once the camera's time has arrived. While it is false, callback refuses to send and the
     * timeout closes the screen.
     */
    private boolean isLoaded = false;

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device_time, container, false);
        tvTime = (TextView) v.findViewById(R.id.frag_time_device_time);
        tvZone = (TextView) v.findViewById(R.id.frag_time_device_zone);
        wYear = (WheelView) v.findViewById(R.id.frag_time_year);
        wMonth = (WheelView) v.findViewById(R.id.frag_time_month);
        wDay = (WheelView) v.findViewById(R.id.frag_time_day);
        wHour = (WheelView) v.findViewById(R.id.frag_time_hour);
        wMinute = (WheelView) v.findViewById(R.id.frag_time_minute);
        wZone = (WheelView) v.findViewById(R.id.frag_time_zone);
        btnPhone = (Button) v.findViewById(R.id.frag_time_phone);
        return v;
    }

    @Override
    protected void initData() {
        dev = FList.getInstance().get(position);
        wYear.setViewAdapter(new DateNumericAdapter(mActivity, MIN_YEAR, 2060, "%d"));
        wMonth.setViewAdapter(new DateNumericAdapter(mActivity, 1, 12, "%02d"));
        wDay.setViewAdapter(new DateNumericAdapter(mActivity, 1, 31, "%02d"));
        wHour.setViewAdapter(new DateNumericAdapter(mActivity, 0, 23, "%02d"));
        wMinute.setViewAdapter(new DateNumericAdapter(mActivity, 0, 59, "%02d"));
        wZone.setViewAdapter(new DateNumericAdapter(mActivity, MIN_ZONE, 14, "GMT%+d"));
        // Month, day, hour and minute wrap around; year and zone stop at their ends.
        wMonth.setCyclic(true);
        wDay.setCyclic(true);
        wHour.setCyclic(true);
        wMinute.setCyclic(true);
        // Rebuilds the day wheel once a year or month scroll ends, since those are the only wheels
        // that change how many days the month has.
        OnWheelScrollListener dayUpdater = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateDays();
            }
        };
        wYear.addScrollingListener(dayUpdater);
        wMonth.addScrollingListener(dayUpdater);
        btnPhone.setOnClickListener(this);
        // The phone's clock fills the wheels until the camera answers.
        showWheels(Calendar.getInstance());

        regFilter();
        // The reply comes back as a RET_GET_DEVICETIME broadcast, which is why the receiver is
        // registered just before this request.
        DevicesManage.getInstance().getDeviceSysTime(dev.getDid());
        showWait();
    }

    /** Days of the chosen month: 28 to 31. */
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // The month item is already zero-based, like Calendar.MONTH. clear() leaves no hour or
        // other field that could move the date.
        calendar.set(wYear.getCurrentItem() + MIN_YEAR, wMonth.getCurrentItem(), 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Keeps the chosen day inside the new month: the 31st (item 30) in a 28-day February gives
        // days 28 and item 27, which is the 28th.
        int day = Math.min(wDay.getCurrentItem(), days - 1);
        wDay.setViewAdapter(new DateNumericAdapter(mActivity, 1, days, "%02d"));
        wDay.setCurrentItem(day);
    }

    /** Shows the calendar's time, in its own zone, on the wheels. */
    private void showWheels(Calendar calendar) {
        wYear.setCurrentItem(calendar.get(Calendar.YEAR) - MIN_YEAR);
        wMonth.setCurrentItem(calendar.get(Calendar.MONTH));
        // The day adapter is sized for the incoming month first, so that a day such as the 31st
        // has an item to land on.
        updateDays();
        wDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        wHour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        wMinute.setCurrentItem(calendar.get(Calendar.MINUTE));
        // Only whole hours fit the wheel. A raw offset of +5:30 (19800000 ms) becomes 5 by integer
        // division and lands on GMT+5, at index 17.
        wZone.setCurrentItem(calendar.getTimeZone().getRawOffset() / 3600000 - MIN_ZONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.frag_time_phone) {
            // Copies only the phone's current time and zone into the wheels. Nothing is sent until
            // save is tapped.
            showWheels(Calendar.getInstance());
        }
    }

    @Override
    public void callback() {
        // Without the camera's time the wheels hold only the placeholder, so a save tap does
        // nothing.
        if (!isLoaded) {
            return;
        }
        int zone = wZone.getCurrentItem() + MIN_ZONE;
        // For example, zone item 20 gives +8, which becomes a SimpleTimeZone of 28800000 ms named
        // GMT+8. The wheel values are then read as wall-clock time in that zone.
        TimeZone timeZone = new SimpleTimeZone(zone * 3600000, String.format("GMT%+d", zone));
        Calendar calendar = Calendar.getInstance(timeZone);
        // clear() zeroes the seconds and milliseconds that getInstance would otherwise carry over.
        calendar.clear();
        calendar.set(wYear.getCurrentItem() + MIN_YEAR, wMonth.getCurrentItem(), wDay.getCurrentItem() + 1,
                wHour.getCurrentItem(), wMinute.getCurrentItem(), 0);
        DevicesManage.getInstance().setDeviceSysTime(dev.getDid(), calendar);
        // Completion comes back as RET_SET_DEVICETIME. Until then, or until the timeout, the
        // dialog blocks further edits.
        showWait();
    }

    private void showWait() {
        // The dialog is built once and reused. It is not cancelable, so only a reply or the
        // timeout closes it.
        if (exitDialog == null) {
            exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }
        exitDialog.show();
        // Removing the pending timeout first leaves a single ten-second timer per request.
        handler.removeMessages(TIME_OUT);
        handler.sendEmptyMessageDelayed(TIME_OUT, 10000);
    }

    private void dismissWait() {
        // Cancelling the timer here keeps a late timeout from toasting, or finishing the screen,
        // after a reply has arrived.
        handler.removeMessages(TIME_OUT);
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIME_OUT) {
                dismissWait();
                ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
                // without the camera's time there is nothing to edit
                if (!isLoaded) {
                    mActivity.finish();
                }
            }
        }
    };

    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Action.RET_GET_DEVICETIME);
        filter.addAction(Constants.Action.RET_SET_DEVICETIME);
        mActivity.registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies for other cameras are ignored and leave the wait dialog showing.
            if (!dev.getDid().equals(intent.getStringExtra("DID"))) {
                return;
            }
            dismissWait();
            boolean ok = Constants.CommandResult.AV_SUCCESS.equals(intent.getStringExtra("result"));
            if (Constants.Action.RET_GET_DEVICETIME.equals(intent.getAction())) {
                Calendar calendar = (Calendar) intent.getSerializableExtra("time");
                // A failed read closes the screen, since there is no camera time to edit.
                if (!ok || calendar == null) {
                    ToastUtil.showToast(mActivity, getString(R.string.device_time_get_fail));
                    mActivity.finish();
                    return;
                }
                isLoaded = true;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Formatting in the camera's zone makes the text show the camera's wall clock
                // rather than the phone's.
                format.setTimeZone(calendar.getTimeZone());
                tvTime.setText(format.format(calendar.getTime()));
                // The offset is taken in minutes and split into a sign and a magnitude, so -210
                // prints GMT-03:30 and 330 prints GMT+05:30.
                int offset = calendar.getTimeZone().getRawOffset() / 60000;
                tvZone.setText(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
                showWheels(calendar);
            } else {
                if (ok) {
                    ToastUtil.showToast(mActivity, getString(R.string.device_time_set_ok));
                    mActivity.finish();
                } else {
                    // A failed write keeps the screen open so the same values can be saved again.
                    ToastUtil.showToast(mActivity, getString(R.string.device_time_set_fail));
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeMessages(TIME_OUT);
        // dev is assigned in initData ahead of regFilter, so a null dev means the receiver was
        // never registered.
        if (dev != null) {
            mActivity.unregisterReceiver(receiver);
        }
    }
}
