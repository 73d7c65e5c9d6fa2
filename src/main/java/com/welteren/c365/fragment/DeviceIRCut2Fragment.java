/*
 * Loads and saves a camera's IR-cut (night vision) settings, with motion sensitivity for the
 * intelligent mode. Loading is a chain of request lines sent through cmd902, and each reply comes
 * back as a broadcast. The chain asks for device capabilities, then IR-cut settings, then motion
 * settings, and falls back to the old DevicesManage protocol when the IR-cut request fails.
 * Spinners and seek bars write user changes straight into the shared ircut and move objects, and
 * the host's save button (callback) sends them back as XML. A busy dialog covers each load and
 * save until a reply arrives or a 10-second timer gives up.
 */
package com.welteren.c365.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welteren.c365.R;
import com.welteren.c365.activity.DeviceConfigActivity;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.xmlconfig.CAP_ALARM;
import com.welteren.c365.model.xmlconfig.IRCUT;
import com.welteren.c365.model.xmlconfig.MOVE;
import com.welteren.c365.model.xmlconfig.RESPONSESTATUS;
import com.welteren.c365.util.HttpUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.util.XmlUtils;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.global.FList;

/**
 * 新红外夜视功能
 *
 */
public class DeviceIRCut2Fragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.OnSaveIVClickListener {

    /**
     * Each request line is also passed to cmd902 as the tag that comes back in the reply
     * broadcast, which is how the receiver tells replies apart. A PUT carries its XML body after a
     * blank line, "\r\n\r\n".
     */
    private final static String GET_DEVCAP = "GET /System/DeviceCap";
    private final static String GET_IRCUT = "GET /Images/1/IrCutFilter";
    private final static String PUT_IRCUT = "PUT /Images/1/IrCutFilter";
    private final static String GET_INTELLI = "GET /Pictures/1/Motion";
    private final static String PUT_INTELLI = "PUT /Pictures/1/Motion";

    /**
     * Mode values for the full-color and intelligent IR modes; the normal-mode values come from
     * normalModeArray instead.
     */
    private final static String MODE_COLOR = "color";
    private final static String MODE_INTELLIGENT = "intelligent";

    /**
     * Normal-mode values in spNormalMode order: index i of that spinner maps to
     * normalModeArray[i], so index 4 is "time".
     */
    private final static String NORMAL_PASSIVE = "passivity";
    private final static String NORMAL_DAY = "day";
    private final static String NORMAL_NIGHT = "night";
    private final static String NORMAL_ACTIVE = "initiative";
    private final static String NORMAL_TIME = "time";

    /**
     * IrCutReverse values: spReverse index 0 writes "reverse", and any other index writes
     * "positive".
     */
    private final static String REVERSE_OPEN = "reverse";
    private final static String REVERSE_CLOSE = "positive";

    private final static int SET_IRCUT_PREPARE = 1;
    /**
     * The message code that runnable sends to handler when a request is still pending after the
     * delay.
     */
    private final static int TIME_OUT = 0;

    /**
     * Maximum of sbNormalSwitch. The switch time shown and stored is progress + 3, so it ranges
     * from 3 to 15.
     */
    private final static int NORMAL_SWITCH_MAX = 12;

    private Activity activity;

    private LinearLayout layoutNormal;
    private LinearLayout layoutIntelli;
    private LinearLayout layoutNormalTime;
    private LinearLayout layoutSB;
    private LinearLayout layoutReverse;

    private Spinner spIrMode;
    private Spinner spNormalMode;
    private Spinner spIntelliSharp;
    private Spinner spReverse;
    private Spinner spOldNormalMode;
    private SeekBar sbNormalSharp;
    private SeekBar sbNormalSwitch;
    private EditText etIntelliDelay;

    private TextView tvNormalSharp;
    private TextView tvNormalSwitch;
    private TextView tvStartTime;
    private TextView tvEndTime;

    /**
     * Old-protocol modes by spOldNormalMode index, filled in initData; index 3 ("time") shows the
     * time range.
     */
    private String[] oldModeArray;
    private String[] normalModeArray = {NORMAL_PASSIVE, NORMAL_DAY, NORMAL_NIGHT, NORMAL_ACTIVE, NORMAL_TIME};
    /**
     * Motion sensitivity values by spIntelliSharp index.
     */
    private String[] intelliModeArray = {"lowest", "low", "middle", "high", "highest"};

    /**
     * Hour and minute values that seed the time picker dialogs, set by getTime or splidTime from
     * loaded times.
     */
    private int startH, startM, endH, endM;
    private int position;
    /**
     * Stays null until GET_IRCUT returns 200. While it is non-null, callback saves through the new
     * protocol; otherwise it uses the old one.
     */
    private IRCUT ircut;
    /**
     * Stays null when the capability request fails, and initViewsByData then disables the IR mode
     * spinner.
     */
    private CAP_ALARM cap;
    private DeviceInfo dev;
    /**
     * Times are held as unpadded "H:M", e.g. "7:5". getPutData pads them to "07:05:00" before
     * sending.
     */
    private String startTime = "00:00";
    private String endTime = "00:00";
    /**
     * Which PUT the IR mode spinner chose last. PUT_INTELLI makes a successful IR-cut reply
     * trigger the motion PUT. It starts empty, and selecting full color leaves it unchanged.
     */
    private String curPutTag = "";
    /**
     * Old-protocol mode from spOldNormalMode, sent by callback only when ircut is null.
     */
    private String curOldMode = "";
    private MOVE move;

    /**
     * Compared with the "result" extra of old-protocol broadcasts; "unsupport" is the "mode" extra
     * when the device lacks the feature.
     */
    private static final String RESULT_OK = "ok";
    private static final String OLD_IRCUT_MODE_UNSUPPORT = "unsupport";
    /**
     * Busy dialog, created once in initData and reused for every load and save.
     */
    private Dialog exitDialog;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and looks up views; all listeners are attached later in initData.
        View v = inflater.inflate(R.layout.fragment_dev_ircut_new, container, false);
        layoutNormal = (LinearLayout) v.findViewById(R.id.ircut_normal_layout);
        layoutIntelli = (LinearLayout) v.findViewById(R.id.ircut_intelli_layout);
        layoutNormalTime = (LinearLayout) v.findViewById(R.id.frag_dev_ircut_time);
        layoutSB = (LinearLayout) v.findViewById(R.id.ircut_normal_sb_layout);
        layoutReverse = (LinearLayout) v.findViewById(R.id.ircut_reverse_layout);
        spIrMode = (Spinner) v.findViewById(R.id.ircut_night_mode);
        spNormalMode = (Spinner) v.findViewById(R.id.ircut_normal_mode);
        spIntelliSharp = (Spinner) v.findViewById(R.id.ircut_intelli_sharp);
        spReverse = (Spinner) v.findViewById(R.id.ircut_reverse);
        spOldNormalMode = (Spinner) v.findViewById(R.id.ircut_normal_old_mode);
        sbNormalSharp = (SeekBar) v.findViewById(R.id.ircut_normal_sharp_sb);
        sbNormalSwitch = (SeekBar) v.findViewById(R.id.ircut_normal_switch_sb);
        etIntelliDelay = (EditText) v.findViewById(R.id.ircut_intelli_et);
        tvNormalSharp = (TextView) v.findViewById(R.id.ircut_normal_sharp_tv);
        tvNormalSwitch = (TextView) v.findViewById(R.id.ircut_normal_switch_tv);
        tvStartTime = (TextView) v.findViewById(R.id.frag_dev_ircut_time_start);
        tvEndTime = (TextView) v.findViewById(R.id.frag_dev_ircut_time_end);
        return v;
    }

    @Override
    protected void initData() {
        activity = mActivity;
        // Picks the device entry at position, so setPosition must be called before this runs.
        dev = FList.getInstance().get(position);
        // Registers the receiver before the first request goes out, so no reply is missed.
        regFilter();
        // Starts the load chain once the page is laid out, so the spinners' first selections come
        // before any reply: device capabilities, then IR-cut settings, then motion settings, each
        // sent from the previous reply in the receiver.
        spIrMode.post(new Runnable() {
            @Override
            public void run() {
                DevicesOperate.getInstance().cmd902(dev.getDid(), GET_DEVCAP, GET_DEVCAP);
            }
        });
        // IR mode positions: 0 normal (shows the normal layout), 1 full color (hides both
        // layouts), 2 intelligent (shows the intelligent layout). getPutData sets Mode again from
        // the selection when saving.
        spIrMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    curPutTag = PUT_IRCUT;
                    layoutNormal.setVisibility(View.VISIBLE);
                    layoutIntelli.setVisibility(View.GONE);
                } else if (position == 1) {
                    if (ircut != null) {
                        ircut.Mode = MODE_COLOR;
                    }
                    layoutNormal.setVisibility(View.GONE);
                    layoutIntelli.setVisibility(View.GONE);
                } else if (position == 2) {
                    curPutTag = PUT_INTELLI;
                    layoutNormal.setVisibility(View.GONE);
                    layoutIntelli.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Writes the chosen normal mode into ircut as the user changes it; only position 4
        // ("time") shows the start and end time row.
        spNormalMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 4) {
                    layoutNormalTime.setVisibility(View.VISIBLE);
                } else {
                    layoutNormalTime.setVisibility(View.GONE);
                }
                if (ircut != null) {
                    ircut.Mode = normalModeArray[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Maps the reverse spinner onto IrCutReverse; nothing is stored until ircut has loaded.
        spReverse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ircut != null) {
                    if (position == 0) {
                        ircut.IrCutReverse = REVERSE_OPEN;
                    } else {
                        ircut.IrCutReverse = REVERSE_CLOSE;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Changes only move.senstive; move.enable keeps the value loaded from the device.
        spIntelliSharp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (move != null) {
                    move.senstive = intelliModeArray[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        oldModeArray = new String[]{"auto", "day", "night", "time"};
        spOldNormalMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                curOldMode = oldModeArray[position];
                // Position 3 is "time": the row is shown and refreshed from the current startTime
                // and endTime strings.
                if (3 == position) {
                    layoutNormalTime.setVisibility(View.VISIBLE);
                    tvStartTime.setText(startTime);
                    tvEndTime.setText(endTime);
                } else {
                    layoutNormalTime.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Sensitivity runs 0 to 100 and is stored in ircut as a decimal string.
        sbNormalSharp.setMax(100);
        sbNormalSharp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvNormalSharp.setText(progress + "");
                if (ircut != null) {
                    ircut.Sensitivity = progress + "";
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sbNormalSwitch.setMax(NORMAL_SWITCH_MAX);
        sbNormalSwitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds 3 so the bar's 0..12 range becomes a 3..15 switch time, e.g. progress 5
                // gives "8". initViewsByData subtracts 3 to map back.
                tvNormalSwitch.setText((progress + 3) + "");
                if (ircut != null) {
                    ircut.SwitchTime = (progress + 3) + "";
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        tvStartTime.setText(startTime);
        tvEndTime.setText(endTime);
        // The dialog is shown at once to cover the whole load chain. The runnable posted next
        // fires after 10 s and times out only if the dialog is still up.
        if (exitDialog == null) {
            exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(true);
        }
        exitDialog.show();
        handler.postDelayed(runnable, 10000L);

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.frag_dev_ircut_time_start:
                TimePickerDialog timeDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        startTime = hourOfDay + ":" + minute;
                        tvStartTime.setText(startTime);
                    }
                }, startH, startM, true);
                timeDialog.show();
                break;
            case R.id.frag_dev_ircut_time_end:
                TimePickerDialog timeDialog1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        endTime = hourOfDay + ":" + minute;
                        tvEndTime.setText(endTime);
                    }
                }, endH, endM, true);
                timeDialog1.show();
                break;
        }
    }

    /**
     * Called only from the GET_INTELLI reply, which is sent only after ircut parsed, so ircut is
     * non-null here; move may still be null. It copies the loaded values into the widgets.
     */
    private void initViewsByData() {
        if (cap == null) {
            spIrMode.setEnabled(false);
        } else {
            // Only color and intelligent move the IR mode spinner; any other mode leaves it on its
            // current entry, normal mode at first.
            if (MODE_COLOR.equals(ircut.Mode)) {
                spIrMode.setSelection(1);
            } else if (MODE_INTELLIGENT.equals(ircut.Mode)) {
                spIrMode.setSelection(2);
            }
            if (move != null) {
                if ("lowest".equals(move.senstive)) {
                    spIntelliSharp.setSelection(0);
                } else if ("low".equals(move.senstive)) {
                    spIntelliSharp.setSelection(1);
                } else if ("middle".equals(move.senstive)) {
                    spIntelliSharp.setSelection(2);
                } else if ("high".equals(move.senstive)) {
                    spIntelliSharp.setSelection(3);
                } else if ("highest".equals(move.senstive)) {
                    spIntelliSharp.setSelection(4);
                }
            }
        }
        // Sensitivity and SwitchTime must parse as integers, and parseInt throws otherwise; e.g.
        // SwitchTime "8" sets progress 5.
        sbNormalSharp.setProgress(Integer.parseInt(ircut.Sensitivity));
        sbNormalSwitch.setProgress(Integer.parseInt(ircut.SwitchTime) - 3);

        // Only the five normal values match. For color or intelligent, spNormalMode keeps its
        // current selection.
        if (NORMAL_PASSIVE.equals(ircut.Mode)) {
            spNormalMode.setSelection(0);
        } else if (NORMAL_DAY.equals(ircut.Mode)) {
            spNormalMode.setSelection(1);
        } else if (NORMAL_NIGHT.equals(ircut.Mode)) {
            spNormalMode.setSelection(2);
        } else if (NORMAL_ACTIVE.equals(ircut.Mode)) {
            spNormalMode.setSelection(3);
        } else if (NORMAL_TIME.equals(ircut.Mode)) {
            spNormalMode.setSelection(4);
        }
        // DayStartTime and DayEndTime are loaded as "HH:MM[:SS]"; getTime turns "08:30:00" into
        // startTime "8:30" and drops the seconds.
        getTime(ircut.DayStartTime, ircut.DayEndTime);
        tvStartTime.setText(startTime);
        tvEndTime.setText(endTime);
        // Any value other than "reverse", including null, selects the "positive" entry.
        if (REVERSE_OPEN.equals(ircut.IrCutReverse)) {
            spReverse.setSelection(0);
        } else {
            spReverse.setSelection(1);
        }

        etIntelliDelay.setText("" + ircut.ColorLastTime);
    }

    /**
     * Listens for three actions: the generic HTTP reply carrying "http" and "tag" extras, and the
     * old-protocol get and set replies. onDestroy unregisters the receiver.
     */
    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("com.welteren.gcd10000.RET_GET_IRCUT_SETTING");
        filter.addAction("com.welteren.gcd10000.RET_SET_IRCUT_SETTING");
        getActivity().registerReceiver(receiver, filter);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Dispatches by action and then, for HTTP replies, by the tag sent with the request, so each
     * reply moves the load chain or the save sequence one step on.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    // A failed capability request does not stop the chain: cap stays null and the
                    // IR-cut request is still sent.
                    if (GET_DEVCAP.equals(tag)) {
                        if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http))
                            cap = XmlUtils.parseCAP(HttpUtils.getResponseXML(http));

                        DevicesOperate.getInstance().cmd902(dev.getDid(), GET_IRCUT, GET_IRCUT);
                    } else if (GET_IRCUT.equals(tag)) {
                        if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)) {
                            ircut = XmlUtils.parseIRCUT(HttpUtils.getResponseXML(http));
                            // Motion settings are requested only after the IR-cut settings parse,
                            // which guarantees ircut is set when initViewsByData runs.
                            DevicesOperate.getInstance().cmd902(dev.getDid(), GET_INTELLI, GET_INTELLI);
                        } else {
                            // fall back to the old IR-cut protocol
                            DevicesManage.getInstance().getIRcutSetting(dev.getDid(), "0");
                        }
                    } else if (PUT_IRCUT.equals(tag)) {
                        // Parses the body before checking the status; success needs both HTTP 200
                        // and statusCode "0".
                        RESPONSESTATUS response = XmlUtils.parseResponse(HttpUtils.getResponseXML(http));
                        if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)
                                && "0".equals(response.statusCode)) {
                            // Saving in intelligent mode is two steps: the IR-cut PUT first, then
                            // the motion PUT. The dialog stays up until the second reply or the
                            // timeout. Without loaded motion settings (move null) only the first
                            // step runs.
                            if (PUT_INTELLI.equals(curPutTag) && move != null) {
                                String cmd = PUT_INTELLI;
                                cmd += "\r\n\r\n";
                                cmd += getMoveXML();
                                DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, PUT_INTELLI);
                            } else {
                                exitDialog.dismiss();
                                ToastUtil.showToast(mActivity, getString(R.string.modify_success));
                            }
                        } else {
                            exitDialog.dismiss();
                            ToastUtil.showToast(mActivity, getString(R.string.modify_error));
                        }
                    } else if (GET_INTELLI.equals(tag)) {
                        // This is the last step of the new-protocol load, so the busy dialog ends
                        // here whether or not the request succeeded. On a non-200 reply move
                        // stays null and only the IR-cut values are shown.
                        exitDialog.dismiss();
                        if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)) {
                            move = XmlUtils.parseMove(HttpUtils.getResponseXML(http));
                        }
                        initViewsByData();
                    } else if (PUT_INTELLI.equals(tag)) {
                        // The second save step ends here: the dialog is dismissed and the toast
                        // reflects only the motion PUT's result.
                        exitDialog.dismiss();
                        RESPONSESTATUS response = XmlUtils.parseResponse(HttpUtils.getResponseXML(http));
                        if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)
                                && "0".equals(response.statusCode)) {
                            ToastUtil.showToast(mActivity, getString(R.string.modify_success));
                        } else {
                            ToastUtil.showToast(mActivity, getString(R.string.modify_error));
                        }
                    }
                    break;
                // Old-protocol load reply. When the feature is supported, the new-protocol
                // controls are swapped for the old ones: IR mode locked, the old mode spinner
                // shown, and the sliders and reverse choice hidden.
                case "com.welteren.gcd10000.RET_GET_IRCUT_SETTING":
                    String result = intent.getStringExtra("result");
                    String mode = intent.getStringExtra("mode");
                    exitDialog.dismiss();
                    if (RESULT_OK.equals(result)) {
                        // Unsupported devices get only a toast; the layout stays as it was.
                        if (OLD_IRCUT_MODE_UNSUPPORT.equals(mode)) {
                            ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        } else {
                            spIrMode.setEnabled(false);
                            spNormalMode.setVisibility(View.GONE);
                            spOldNormalMode.setVisibility(View.VISIBLE);
                            layoutSB.setVisibility(View.GONE);
                            layoutReverse.setVisibility(View.GONE);
                            if ("auto".equals(mode)) {
                                spOldNormalMode.setSelection(0);
                            } else if ("day".equals(mode)) {
                                spOldNormalMode.setSelection(1);
                            } else if ("night".equals(mode)) {
                                spOldNormalMode.setSelection(2);
                            } else if ("time".equals(mode)) {
                                spOldNormalMode.setSelection(3);
                                // Time extras are expected as "H:M"; splidTime seeds the pickers
                                // from them.
                                startTime = intent.getStringExtra("startTime");
                                endTime = intent.getStringExtra("endTime");
                                tvStartTime.setText(startTime);
                                tvEndTime.setText(endTime);
                                splidTime(startTime, endTime);
                            }
                        }
                    } else {
                        // Any result other than "ok" is reported as a request timeout.
                        ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
                    }
                    break;
                case "com.welteren.gcd10000.RET_SET_IRCUT_SETTING":
                    exitDialog.dismiss();
                    // Reuses the result local declared in the previous case; any result other than
                    // "ok" shows the modify-error toast.
                    result = intent.getStringExtra("result");
                    if (RESULT_OK.equals(result)) {
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_success));
                    } else {
                        ToastUtil.showToast(activity, getString(R.string.modify_error));
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        handler.removeMessages(TIME_OUT);
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        super.onDestroy();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Splits each value at ':' and keeps the hour and minute as integers and as unpadded "H:M"
     * strings, e.g. "23:05:00" gives endH 23, endM 5, endTime "23:5". A value without a colon
     * throws.
     */
    private void getTime(String startSrc, String endSrc) {
        String sh = startSrc.split(":")[0];
        String sm = startSrc.split(":")[1];
        String eh = endSrc.split(":")[0];
        String em = endSrc.split(":")[1];
        startH = Integer.parseInt(sh);
        startM = Integer.parseInt(sm);
        endH = Integer.parseInt(eh);
        endM = Integer.parseInt(em);
        startTime = startH + ":" + startM;
        endTime = endH + ":" + endM;
    }

    /**
     * Save handler from DeviceConfigActivity. With ircut loaded it sends the IR-cut PUT, whose
     * reply may chain the motion PUT; otherwise it uses the old-protocol set call. Either way it
     * restarts a single 10-second timeout.
     */
    @Override
    public void callback() {
        if (ircut != null) {
            getPutData();
            String cmd = PUT_IRCUT;
            cmd += "\r\n\r\n";
            cmd += getIrcutXML();
            DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, PUT_IRCUT);
            exitDialog.show();
            // Removes any earlier timer first, so only one timeout is pending and it counts from
            // this save.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 10000L);
        } else {
            // Old-protocol save on channel "0", with the old mode and unpadded "H:M" times.
            DevicesManage.getInstance().setIRcutSetting(dev.getDid(), "0", curOldMode, startTime, endTime);
            exitDialog.show();
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 10000L);
        }
    }

    /**
     * Copies the widget state into ircut just before the PUT, overriding any mode the listeners
     * set earlier.
     */
    private void getPutData() {
        if (spIrMode.getSelectedItemPosition() == 1) {
            ircut.Mode = MODE_COLOR;
        } else if (spIrMode.getSelectedItemPosition() == 2) {
            ircut.Mode = MODE_INTELLIGENT;
        } else {
            // Normal mode comes from the normal spinner's index through normalModeArray.
            ircut.Mode = normalModeArray[spNormalMode.getSelectedItemPosition()];
        }

        // The color delay defaults to "10" when blank and is then clamped to 10..600, e.g. "5"
        // becomes "10" and "900" becomes "600". Text that is not a whole number makes parseInt
        // throw.
        ircut.ColorLastTime = etIntelliDelay.getText().toString();
        if (ircut.ColorLastTime == null || ircut.ColorLastTime.length() == 0) {
            ircut.ColorLastTime = "10";
        }

        if (ircut.ColorLastTime != null && ircut.ColorLastTime.length() > 0) {
            if (Integer.parseInt(ircut.ColorLastTime) > 600) {
                ircut.ColorLastTime = "600";
            } else if (Integer.parseInt(ircut.ColorLastTime) < 10) {
                ircut.ColorLastTime = "10";
            }
        }

        // Pads the stored times to "HH:MM:00", e.g. "7:5" becomes "07:05:00".
        ircut.DayStartTime = String.format("%02d", Integer.parseInt(startTime.split(":")[0])) + ":"
                + String.format("%02d", Integer.parseInt(startTime.split(":")[1])) + ":00";
        ircut.DayEndTime = String.format("%02d", Integer.parseInt(endTime.split(":")[0])) + ":"
                + String.format("%02d", Integer.parseInt(endTime.split(":")[1])) + ":00";
    }

    /**
     * Fills the positional %n$s placeholders with the ircut fields in order; the values are
     * inserted as they are.
     */
    private String getIrcutXML() {
        String strIrcut = "<IrCutFillter Version=\"1.0\">\n" +
                "<Mode>%1$s</Mode>\n" +
                "<DayStartTime>%2$s</DayStartTime>\n" +
                "<DayEndTime>%3$s</DayEndTime>\n" +
                "<Sensitivity>%4$s</Sensitivity>\n" +
                "<SwitchTime>%5$s</SwitchTime>\n" +
                "<IrCutReverse>%6$s</IrCutReverse>\n" +
                "<ColorLastTime>%7$s</ColorLastTime>\n" +
                "</IrCutFillter>";
        return String.format(strIrcut,
                ircut.Mode, ircut.DayStartTime, ircut.DayEndTime, ircut.Sensitivity, ircut.SwitchTime, ircut.IrCutReverse, ircut.ColorLastTime);
    }

    /**
     * Builds the motion PUT body; enable is sent back as loaded, and senstive reflects the
     * spinner.
     */
    private String getMoveXML() {
        String strMove = "<Motion Version=\"1.0\">\n" +
                "<Enable>%1$s</Enable>\n" +
                "<Senstive>%2$s</Senstive>\n" +
                "</Motion>";
        return String.format(strMove, move.enable, move.senstive);
    }

    /**
     * TIME_OUT closes the busy dialog with a timeout toast only if the dialog is still showing. If
     * a reply already dismissed it, nothing happens.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT:
                    if (exitDialog.isShowing()) {
                        exitDialog.dismiss();
                        ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
                    }
                    break;
            }
        }
    };

    /**
     * Posted with a 10-second delay on each load and save; it hands over to handler only while the
     * dialog is still up.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (exitDialog.isShowing()) {
                handler.sendEmptyMessage(TIME_OUT);
            }
        }
    };

    /**
     * Seeds the picker hours and minutes like getTime, but does nothing when either value is null
     * or lacks a colon, and leaves startTime and endTime unchanged.
     */
    private void splidTime(String starttime, String endtime) {
        if (starttime != null && endtime != null) {
            String[] startArray = starttime.split(":");
            String[] endArray = endtime.split(":");
            if (startArray.length > 1 && endArray.length > 1) {
                startH = Integer.parseInt(startArray[0]);
                startM = Integer.parseInt(startArray[1]);
                endH = Integer.parseInt(endArray[0]);
                endM = Integer.parseInt(endArray[1]);
            }
        }
    }
}
