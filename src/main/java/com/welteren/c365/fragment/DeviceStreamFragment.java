/*
 * Shows and edits the video stream settings of one device, switching among a main, sub and
 * extension stream and sending each read or write as a text command through DevicesOperate.cmd902.
 * Replies arrive as a broadcast handled by receiver. On first load, the stream 1 config reply
 * triggers a capability request, and only once both have arrived are the stream buttons and
 * spinners built from dateList, codecList and tmpConfig. Spinner listeners write each choice into
 * tmpConfig, which Apply serialises to XML and sends with a PUT. The initial load and each button
 * request show exitDialog and arm a 10-second timer on handler, with tag, preTag, curOPT and
 * firstLoad shared between clicks, receiver and timers.
 */
package com.welteren.c365.fragment;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.xmlconfig.STREAMS;
import com.welteren.c365.util.HttpUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.util.XmlUtils;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.global.FList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The data fields below only become meaningful after the first config and capability replies;
 * until then initSpinner returns without touching the spinners.
 */
public class DeviceStreamFragment extends BaseFragment implements View.OnClickListener {


    // http指令
    private static final String GET_CAP = "GET /Streams/1/CapabilityV2"; // 查询支持码流的帧率及分辨率
    /**
     * Passed as the reply tag for every stream's config query, whichever stream number the command
     * itself names, so the receiver treats main, sub and extension replies the same way.
     */
    private static final String GET_CONFIG = "GET /Streams/1/"; // 查询码流参数


    // 操作标识与消息类型
    private static final int OPT_APPLY = 107;// 点击应用按钮
    /**
     * These operation codes travel as arg1 of SET_INFO_PREPARE and are stored in curOPT; each has
     * a timeout code one higher that is sent as a message what value, e.g. OPT_MAIN 101 and
     * OPT_MAIN_TIME_OUT 102.
     */
    private static final int OPT_MAIN = 101; // 点击主码流按钮
    private static final int OPT_SEC = 105;  // 点击扩展流按钮
    private static final int OPT_SUB = 103;  // 点击子码流按钮
    /**
     * TIME_OUT belongs to the initial load only, and its handler closes the whole activity, unlike
     * the per-button timeouts.
     */
    private static final int TIME_OUT = 0;
    private static final int OPT_MAIN_TIME_OUT = 102;
    private static final int OPT_SEC_TIME_OUT = 106;
    private static final int OPT_SUB_TIME_OUT = 104;
    private static final int SET_INFO_PREPARE = 1;
    private static final int OPT_APPLY_TIME_OUT = 108;
    /**
     * The delayed timeout checks compare against this value, so a timer left from an earlier click
     * does nothing once another click or Apply has replaced it. The receiver also reads OPT_APPLY
     * here to recognise a save result.
     */
    private int curOPT = 0;     // 记录当前操作按钮

    /**
     * Set when the first config and capability replies arrive; together with firstLoad these flags
     * gate the one-time building of buttons and spinners.
     */
    private boolean getConfig = false;
    private boolean getCap = false;
    /**
     * Index into dateList of the entry whose main resolution equals mConfig's. clearLists resets
     * it to 0, which is also what remains when no entry matches.
     */
    private int capIndex;       // 码流能力索引
    /**
     * Index into FList set through setPosition. It must be set before initData, which reads it to
     * look up dev.
     */
    private int position;       // 设备在列表中的位置,用于获取设备dev


    // 设置码流信息布局成员
    private Spinner spType;         // 码流类型
    private Spinner spTypeCode;     // 编码格式
    private Spinner spResolution;   // 分辨率
    private Spinner spFrame;        // 帧率
    private Spinner spBitrate_ctl;  // 比特率控制
    private Spinner spBitrate_pre;  // 比特流
    /**
     * Position 0 selects the preset bitrate spinner; any other position selects the custom text
     * field.
     */
    private Spinner spBitrate;      // pre or cus
    private Spinner spQuality;      // 固定质量
    private EditText etBitrateCus;  //自定义码流位置


    // 设置码流信息代码变量
    private String tag = "main"; //标志,当前码流,默认主码流
    /**
     * Stream shown before the latest button press, so a stream timeout can restore tag and the
     * button highlight.
     */
    private String preTag = tag;            // 临时中间变量
    // 设置码流信息对应请求mConfig,用户操作保存tmpConfig结构,请求tmpConfig
    private STREAMS.StreamConfig mConfig = new STREAMS.StreamConfig();   // 记录码流初值
    /**
     * Replaced by each config reply; spinner listeners then write user choices into its fields,
     * and putValue sends it as the PUT body.
     */
    private STREAMS.StreamConfig tmpConfig = new STREAMS.StreamConfig(); // 临时码流变量(自动存储用户操作)
    /**
     * Each entry maps a stream tag (main, sub, sec) to capabilities. The first capability under
     * main identifies the entry's main resolution, and initButton reads the map size as the stream
     * count.
     */
    private List<Map<String, List<STREAMS.Capability>>> dateList = new ArrayList<>();    // 码流能力存储结构
    private List<STREAMS.CodecCapability> codecList = new ArrayList<>(); // 编码格式存储结构
    /**
     * Positions here must line up with the spType entries, since the selected position is used as
     * an index into this list.
     */
    private List<String> typeList_main = Arrays.asList("VideoAndAudio", "Video");             // pre:下拉固定值
    private List<String> bitrateCtlList = Arrays.asList("VBR", "CBR");
    /**
     * This list and the resolution and frame lists below are appended to by the init methods;
     * clearLists empties them before each rebuild so options don't pile up across replies.
     */
    private List<String> codecStringList = new ArrayList<>();           // code: http pull
    private List<String> resolutionList_main = new ArrayList<>();       // res: http pull
    private List<String> frameList_main = new ArrayList<>();            // frame: http pull
    private List<String> qualityList = Arrays.asList("0", "1", "2", "3", "4", "5");
    /**
     * The first and last values also serve as the custom bitrate bounds: 128 to 12288 Kbps for
     * main, and 64 to 2048 for sub and extension from the list below.
     */
    private List<String> bitrate_pre_main = Arrays.asList("128", "256", "512", "1024", "1536", "2048", "3072", "4096", "5120", "6144","8192","10240","12288");          // 固定码流
    private List<String> bitrate_pre_sub = Arrays.asList("64","128","256","512","1024","1536","2048");
    /**
     * Kept as the device's string and parsed in initFrameSpinner to size the frame-rate list.
     */
    private String maxFrameRate;                    // 最大帧率
    private int typeCodecIndex;     // 编码类型索引
    private int typeIndex;          // 码流类型
    private int bitrateCtlIndex;    // 码流控制方式 CBR、VBR
    private int bitrateIndex;       // 码流pre值索引
    private int resolutionIndex;    // 分辨率
    private int qualityIndex;       // 固定比率

    // 设置码流信息布局成员(多码流)
    private Button btnMain; // 主码流按钮
    private Button btnSub;  // 子码流按钮
    private Button btnSec; // 扩展码流按钮
    // 设置码流信息布局成员
    private Button btnApply; // 应用按钮
    /**
     * Their visibility follows the bitrate control mode chosen in spBitrate_ctl.
     */
    private LinearLayout layoutQuality,layoutBitrate, layoutBitrate_cus;   // 画面质量、码流布局
    private TextView tvBitrateInfo;     // 码流参数信息

    /**
     * True until both the first config and capability replies are handled. While true, config
     * replies neither rebuild spinners nor dismiss the dialog.
     */
    private boolean firstLoad = true;              // 首次加载

    private Activity mActivity;
    /**
     * Non-cancelable progress dialog shown during pending requests; its isShowing state is what
     * the timeout runnables test.
     */
    private Dialog exitDialog;
    private DeviceInfo dev;


    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Only looks up views here; listeners are wired in initData, and the spinners are filled
        // once device replies arrive.
        View v = inflater.inflate(R.layout.fragment_dev_streams, container, false);

        // 设置码流信息布局成员初始化
        spType = v.findViewById(R.id.frag_dev_stream_type);
        spTypeCode = v.findViewById(R.id.frag_dev_stream_type_code);
        spResolution = v.findViewById(R.id.frag_dev_stream_resolution);
        spFrame = v.findViewById(R.id.frag_dev_stream_frame);
        spBitrate_ctl = v.findViewById(R.id.frag_dev_stream_bitrate_ctl);
        spBitrate = v.findViewById(R.id.frag_dev_stream_bitrate);
        spBitrate_pre = v.findViewById(R.id.frag_dev_stream_bitrate_pre);
        spQuality = v.findViewById(R.id.frag_dev_stream_quality);
        btnApply = v.findViewById(R.id.frag_dev_stream_apply);

        // 设置码流信息布局成员初始化(多码流)
        btnMain = v.findViewById(R.id.frag_dev_stream_btn_main);
        btnSub = v.findViewById(R.id.frag_dev_stream_btn_sub);
        btnSec = v.findViewById(R.id.frag_dev_stream_btn_sec);

        layoutQuality = v.findViewById(R.id.dev_set_stream_quality_layout);
        layoutBitrate = v.findViewById(R.id.frag_dev_stream_bitrate_layout);
        layoutBitrate_cus = v.findViewById(R.id.frag_dev_stream_quality_pre_cus_layout);
        tvBitrateInfo = v.findViewById(R.id.frag_dev_stream_bitrate_cus_tv);
        etBitrateCus = v.findViewById(R.id.frag_dev_stream_bitrate_cus_et);
        return v;
    }


    @Override
    protected void initData() {
        // mActivity must be set before regFilter, which registers the receiver on it.
        mActivity = getActivity();

        btnApply.setOnClickListener(this);
        btnMain.setOnClickListener(this);
        btnSub.setOnClickListener(this);
        btnSec.setOnClickListener(this);
        regFilter();

        // dev supplies the device id for every command, so position has to be valid by now.
        dev = FList.getInstance().get(position);


    }

    @Override
    public void onStart() {
        super.onStart();
        // 首次加载完成后,各码流参数由按钮点击请求
        if (!firstLoad) return;
        // 请求码流参数
        String cmd1 = "GET /Streams/1/1";
        // Only stream 1's config is requested here; the capability query is sent from the receiver
        // once this reply arrives.
        DevicesOperate.getInstance().cmd902(dev.getDid(), cmd1, GET_CONFIG);
        // Created once and reused by every later request and by the handler.
        if (exitDialog == null) {
            exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }
        exitDialog.show();
        // Posted directly rather than through SET_INFO_PREPARE. If the dialog is still up with
        // firstLoad true after 10 seconds, TIME_OUT closes the activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The firstLoad test makes this a no-op once loading has finished, even if the
                // dialog is then showing for a later request.
                if (exitDialog.isShowing() && firstLoad) {
                    handler.sendEmptyMessage(TIME_OUT);
                }
            }
        }, 10000);
    }

    @Override
    public void onClick(View v) {

        // Each stream button records the previous tag, switches tag and highlight at once, then
        // requests that stream's config. The spinners are only rebuilt when the reply arrives.
        switch (v.getId()) {
            // 主码流
            case R.id.frag_dev_stream_btn_main:

                // 变更码流标识,重置提示
                preTag = tag;
                curOPT = OPT_MAIN;
                tag = "main";
                // The highlight changes before any reply, so the stream timeout cases restore it
                // from preTag if the device never answers.
                resetButton();

                // 码流请求
                String cmd1 = "GET /Streams/1/1";
                // Stream numbers 1, 2 and 3 in the path correspond to main, sub and sec, the same
                // mapping putValue uses for the PUT.
                DevicesOperate.getInstance().cmd902(dev.getDid(), cmd1, GET_CONFIG);

                // Queued on the handler so SET_INFO_PREPARE shows the dialog and arms the
                // 10-second timer tied to OPT_MAIN.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Message message = handler.obtainMessage();
                        message.what = SET_INFO_PREPARE;
                        message.arg1 = OPT_MAIN;
                        handler.sendMessage(message);
                    }
                });
                break;
            // 子码流
            case R.id.frag_dev_stream_btn_sub:
                preTag = tag;
                curOPT = OPT_SUB;
                tag = "sub";
                resetButton();
                // Same sequence as main, for stream 2 with tag sub.
                String cmd2 = "GET /Streams/1/2";
                DevicesOperate.getInstance().cmd902(dev.getDid(), cmd2, GET_CONFIG);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Message message = handler.obtainMessage();
                        message.what = SET_INFO_PREPARE;
                        message.arg1 = OPT_SUB;
                        handler.sendMessage(message);

                    }
                });
                break;
            // 扩展码流
            case R.id.frag_dev_stream_btn_sec:
                preTag = tag;
                curOPT = OPT_SEC;
                tag = "sec";
                resetButton();
                // Same sequence, for stream 3 with tag sec.
                String cmd3 = "GET /Streams/1/3";
                DevicesOperate.getInstance().cmd902(dev.getDid(), cmd3, GET_CONFIG);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Message message = handler.obtainMessage();
                        message.what = SET_INFO_PREPARE;
                        message.arg1 = OPT_SEC;
                        handler.sendMessage(message);

                    }
                });
                break;
            // 应用
            case R.id.frag_dev_stream_apply:

                putValue();
                break;
            default:
                break;

        }
    }

    /**
     * Listens for the single action that carries device HTTP replies; onDestroy unregisters the
     * same receiver.
     */
    private void regFilter() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");

        mActivity.registerReceiver(receiver, filter);

    }

    /**
     * Must be called before the fragment reaches initData.
     */
    public void setPosition(int position) {
        this.position = position;
    }


    /**
     * Builds the StreamConfig XML body for a PUT. Each %n$s placeholder is indexed, so the
     * arguments map one-to-one, in order, onto the elements of the template. A null argument is
     * written as the text null by String.format.
     */
    private String responseXmlString(String ID,
                                     String StreamType,
                                     String VideoCodecType,
                                     String ResolutionWidth,
                                     String ResolutionHeigth,
                                     String FrameRate,
                                     String BitrateType,
                                     String Bitrate,
                                     String FixedQuality,
                                     String keyFrameInterval,
                                     String RTSPURI
    ) {
        String xml =
                "<StreamConfig Version=\"1.0\">\n" +
                        "<ID>%1$s</ID>\n" +
                        "<StreamType>%2$s</StreamType>\n" +
                        "<VideoCodecType>%3$s</VideoCodecType>\n" +
                        "<ResolutionWidth>%4$s</ResolutionWidth>\n" +
                        "<ResolutionHeigth>%5$s</ResolutionHeigth>\n" +
                        "<FrameRate>%6$s</FrameRate>\n" +
                        "<BitrateType>%7$s</BitrateType>\n" +
                        "<Bitrate>%8$s</Bitrate>\n" +
                        "<FixedQuality>%9$s</FixedQuality>\n" +
                        "<keyFrameInterval>%10$s</keyFrameInterval>\n" +
                        "<Transport Version=\"1.0\">\n" +
                        "<RTSPURI>%11$s</RTSPURI>\n" +
                        "</Transport>\n" +
                        "</StreamConfig>";

        String result = String.format(xml,
                ID,
                StreamType,
                VideoCodecType,
                ResolutionWidth,
                ResolutionHeigth,
                FrameRate,
                BitrateType,
                Bitrate,
                FixedQuality,
                keyFrameInterval,
                RTSPURI);

        return result;
    }

    /**
     * 初始化按钮标识
     */
    private void initButton() {

        // 获取码流类型个数，显示相应的码流按钮
        int size = dateList.get(0).size();
        // The first entry's map size is taken as the stream count: 2 reveals sub, 3 reveals sub
        // and sec, and any other count leaves both buttons as the layout set them.
        if (size == 2) {
            btnSub.setVisibility(View.VISIBLE);
        } else if (size == 3) {
            btnSub.setVisibility(View.VISIBLE);
            btnSec.setVisibility(View.VISIBLE);
        }
        // Highlights whichever stream tag currently names.
        resetButton();
    }

    /**
     * 初始化下拉框
     */
    private void initSpinner(boolean firstLoad) {

        // 保证每次初值都来自初始,mConfig
        if (!firstLoad) {

            // 依据stream config初始化设置信息布局:分辨率对应mConfig;
            String width = mConfig.ResolutionWidth;
            // Only mConfig, the first config read, decides which dateList entry applies. Sub and
            // extension options therefore follow the main resolution from the first load.
            String height = mConfig.ResolutionHeigth;

            // 先通过分辨率获取对应的最大帧率
            for (int i = 0; i < dateList.size(); i++)
            {
                // Each entry is matched on its first main capability; e.g. if mConfig is 1920 by
                // 1080 and entry 2 matches, capIndex becomes 2.
                STREAMS.Capability config = dateList.get(i).get("main").get(0);

                if (width.equals(config.ResolutionWidth) && height.equals(config.ResolutionHeigth))
                {
                    capIndex = i;
                    break;
                }
            }

            // The first capability of the current tag in that entry supplies the frame-rate
            // ceiling.
            STREAMS.Capability mCap = dateList.get(capIndex).get(tag).get(0);
            maxFrameRate = mCap.MaxFrameRate;

            // 初始化下拉框
            initTypeSpinner();
            initCodecTypeSpinner();
            // Needs maxFrameRate, set just above.
            initFrameSpinner(); // 初始化帧率
            initResolutionSpinner();
            initBitrateCtlSpinner();
            initQualitySpinner();
            initBitrateSpinnner();
            // Must run after initBitrateSpinnner. When the device bitrate is not a preset, this
            // call moves spBitrate to the custom position, which the earlier call had set to 0.
            initBitratePreSpinner(); // 无论什么控制方式二都是叠加layout

            resetButton();
        } else {
            // While firstLoad is true the data is incomplete, so nothing is built; the receiver
            // calls again after clearing the flag.
            return;
        }
    }

    /**
     * 码流类型下拉框
     */
    private void initTypeSpinner() {
        // 默认参数,初始化显示
        for (int i = 0; i < typeList_main.size(); i++) {
            // No adapter is set here, so spType shows the entries its layout gives it. With no
            // match, typeIndex keeps its reset value 0.
            if (tmpConfig.StreamType.equals(typeList_main.get(i))) {
                typeIndex = i;
                break;
            }
        }

        spType.setSelection(typeIndex);
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choices only update tmpConfig; nothing reaches the device until Apply.
                tmpConfig.StreamType = typeList_main.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void initCodecTypeSpinner() {

        // There is no break, so if a codec name appears twice the last match is selected.
        for (int i = 0; i < codecList.size(); i++) {
            String codec = codecList.get(i).Codec;
            // Appended rather than replaced; this relies on clearLists having emptied the list
            // before this reply.
            codecStringList.add(codec);

            if (tmpConfig.VideoCodecType.equals(codec)) {
                typeCodecIndex = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item,
                codecStringList);
        //设置下拉框条目布局
        spTypeCode.setAdapter(adapter);

        //默认参数,初始化显示
        spTypeCode.setSelection(typeCodecIndex);
        spTypeCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tmpConfig.VideoCodecType = codecStringList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * 分辨率下拉框
     */
    private void initResolutionSpinner() {


        // For main there is one option per dateList entry, taken from its first main capability.
        // For sub and sec, every capability under that tag in the entry chosen by capIndex becomes
        // an option.
        if ("main".equals(tag)) {

            for (int i = 0; i < dateList.size(); i++) {
                STREAMS.Capability cap = dateList.get(i).get(tag).get(0);
                String width = cap.ResolutionWidth;
                String height = cap.ResolutionHeigth;
                resolutionList_main.add(width + "*" + height);

            }
        } else if ("sub".equals(tag) || "sec".equals(tag)) {
            List<STREAMS.Capability> capList = dateList.get(capIndex).get(tag);
            for (int i = 0; i < capList.size(); i++) {
                String width = capList.get(i).ResolutionWidth;
                String height = capList.get(i).ResolutionHeigth;
                resolutionList_main.add(width + "*" + height);
            }
        }
        // array adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item,
                resolutionList_main);
        //设置下拉框条目布局
        spResolution.setAdapter(adapter);

        //默认参数,初始化显示
        for (int i = 0; i < resolutionList_main.size(); i++) {
            // Matches tmpConfig's resolution in the same width*height form; with no match,
            // resolutionIndex stays 0.
            if ((tmpConfig.ResolutionWidth +
                    "*" + tmpConfig.ResolutionHeigth).equals(resolutionList_main.get(i))) {
                resolutionIndex = i;
                break;
            }
        }
        spResolution.setSelection(resolutionIndex);
        spResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The split pattern is the character class [*] because split takes a regex, where
                // a bare * is invalid; e.g. 1280*720 gives width 1280 and height 720.
                tmpConfig.ResolutionWidth = resolutionList_main.get(position).split("[*]")[0];
                tmpConfig.ResolutionHeigth = resolutionList_main.get(position).split("[*]")[1];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 帧率下拉框
     */
    private void initFrameSpinner() {


        // 帧率
        int max = Integer.parseInt(maxFrameRate);
        // Options run from 1 to the capability's maximum, e.g. a maximum of 30 gives 1 through 30.
        for (int i = 1; i <= max; i++) {
            String curRate = String.valueOf(i);
            frameList_main.add(curRate);
        }

        // The device reports frame rate as the actual rate times 100. The selection below maps
        // 2500 to 25 and selects position 24, while a rate above the list size, e.g. 3000 with a
        // maximum of 25, selects the last position.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item,
                frameList_main);
        //设置下拉框条目布局
        spFrame.setAdapter(adapter);
        //默认参数,初始化显示(设备帧率值为实际帧率*100)

        spFrame.setSelection(Integer.parseInt(tmpConfig.FrameRate) / 100 > frameList_main.size() ? frameList_main.size() - 1 : Integer.parseInt(tmpConfig.FrameRate) / 100 - 1);

        spFrame.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored back in device units by appending 00, e.g. choosing 15 writes 1500.
                tmpConfig.FrameRate = frameList_main.get(position) + "00";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * 码流控制方式
     */
    private void initBitrateCtlSpinner() {

        // Any value other than VBR maps to position 1, CBR.
        if (tmpConfig.BitrateType.equals(bitrateCtlList.get(0))) {
            bitrateCtlIndex = 0;
        } else {
            bitrateCtlIndex = 1;
        }

        //默认参数,初始化显示
        spBitrate_ctl.setSelection(bitrateCtlIndex);
        spBitrate_ctl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // VBR shows the fixed-quality row, and CBR shows the bitrate preset and custom
                // rows instead.
                if (position == 0) {
                    layoutQuality.setVisibility(View.VISIBLE);
                    layoutBitrate.setVisibility(View.GONE);
                    layoutBitrate_cus.setVisibility(View.GONE);
                } else {

                    layoutQuality.setVisibility(View.GONE);
                    layoutBitrate.setVisibility(View.VISIBLE);
                    layoutBitrate_cus.setVisibility(View.VISIBLE);
                }
                tmpConfig.BitrateType = bitrateCtlList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * 画面质量
     */
    private void initQualitySpinner() {


        for (int i = 0; i < qualityList.size(); i++) {
            // There is no break, but the quality strings are distinct, so at most one position
            // matches.
            if (tmpConfig.FixedQuality.equals(qualityList.get(i))) {
                qualityIndex = i;
            }
        }
        spQuality.setSelection(qualityIndex);
        spQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                tmpConfig.FixedQuality = qualityList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 存在两个变量：pre,每次初始化或实时：pre,cus;
     */
    private void initBitrateSpinnner() {

        // Final array so the listener below can read the bounds, which are the first and last
        // presets for the current stream.
        final String[] bitrateBounds = new String[2];
        if ("main".equals(tag)) {
            bitrateBounds[0] = bitrate_pre_main.get(0);
            bitrateBounds[1] = bitrate_pre_main.get(bitrate_pre_main.size() - 1);
        } else {
            bitrateBounds[0] = bitrate_pre_sub.get(0);
            bitrateBounds[1] = bitrate_pre_sub.get(bitrate_pre_sub.size() - 1);
        }
        // 默认0
        spBitrate.setSelection(0);
        spBitrate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 uses the preset spinner. Any other position hides it and shows the
                // custom field with the allowed range, e.g. 128-12288(Kbps) for main.
                if (position == 0) {
                    tvBitrateInfo.setText("(Kbps)");
                    etBitrateCus.setVisibility(View.GONE);
                    spBitrate_pre.setVisibility(View.VISIBLE);

                } else {
                    tvBitrateInfo.setText(bitrateBounds[0] + "-" + bitrateBounds[1] + "(Kbps)");
                    etBitrateCus.setVisibility(View.VISIBLE);
                    spBitrate_pre.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    //码流pre
    private void initBitratePreSpinner() {


        // Chosen once here and captured by the listener, so it stays fixed until the spinners are
        // rebuilt for another stream.
        List<String> curList;
        // 依据tag选择列表
        if ("main".equals(tag)) {
            curList = bitrate_pre_main;
        } else {
            curList = bitrate_pre_sub;
        }

        // 初始化
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, curList);
        // A device bitrate found among the presets is selected. Otherwise bitrateIndex becomes -1,
        // custom mode is chosen and the raw value goes into the text field, e.g. 3000 on main.
        if (curList.contains(tmpConfig.Bitrate)) {
            for (int i = 0; i < curList.size(); i++) {
                if (tmpConfig.Bitrate.equals(curList.get(i))) {
                    bitrateIndex = i;
                    break;
                }
            }
        } else {
            bitrateIndex = -1;
            spBitrate.setSelection(1);
            etBitrateCus.setText(tmpConfig.Bitrate);
        }
        spBitrate_pre.setAdapter(adapter);

        // Only a bitrate found in the presets is selected here.
        if (bitrateIndex >= 0) {
            spBitrate_pre.setSelection(bitrateIndex);
        }

        spBitrate_pre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Records the position as well, because getBitrate reads bitrateIndex in CBR
                // preset mode.
                tmpConfig.Bitrate = curList.get(position);
                bitrateIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // 校验码流pre,cus值,返回有效值和边界
    private int[] checkBitrateValue() {
        // Returns {value, min, max} with bounds from the current stream's presets. A value of 0
        // marks out-of-range custom input, which cannot clash with a valid value because both
        // minimums are above 0.
        int min, max;

        if ("main".equals(tag)) {
            min = Integer.parseInt(bitrate_pre_main.get(0));
            max = Integer.parseInt(bitrate_pre_main.get(bitrate_pre_main.size() - 1));
        } else {
            min = Integer.parseInt(bitrate_pre_sub.get(0));
            max = Integer.parseInt(bitrate_pre_sub.get(bitrate_pre_sub.size() - 1));
        }

        int cur;
        int curArr[] = new int[3];

        // 有自定义值时校验,否则取下限
        if (etBitrateCus.getText().toString().length() > 0) {
            cur = Integer.parseInt(etBitrateCus.getText().toString());

            // 验证比特率边界
            if (cur < min || cur > max) {
                // Out-of-range input shows a toast and yields 0, e.g. 4096 on sub exceeds 2048.
                ToastUtil.showToast(mActivity, getString(R.string.param_error));
                curArr[0] = 0;
            } else {
                curArr[0] = cur;
            }

        } else {
            // An empty custom field falls back to the minimum, e.g. 64 on sub.
            curArr[0] = min;
        }
        curArr[1] = min;
        curArr[2] = max;

        return curArr;
    }


    /**
     * Returns false only when CBR custom input is out of range; for VBR, tmpConfig.Bitrate is sent
     * as it stands.
     */
    private boolean getBitrate() {
        // 验证比特率边界
        if ("CBR".equals(tmpConfig.BitrateType)) {
            // Selected id 1 takes the custom path; any other id takes the preset at bitrateIndex.
            if (spBitrate.getSelectedItemId() == 1) {
                if (checkBitrateValue()[0] == 0) {
                    return false;
                } else {
                    // checkBitrateValue runs a second time here, parsing the same text, so it
                    // yields the same value.
                    tmpConfig.Bitrate = String.valueOf(checkBitrateValue()[0]);
                }
            } else {
                if ("main".equals(tag)) {
                    tmpConfig.Bitrate = bitrate_pre_main.get(bitrateIndex);
                } else {
                    tmpConfig.Bitrate = bitrate_pre_sub.get(bitrateIndex);
                }

            }
        }
        return true;
    }


    private void putValue() {
        // Set before validation, so a later 200 reply is treated as the Apply result.
        curOPT = OPT_APPLY;

        String stream = "";
        // tag selects the stream number in the path: main 1, sub 2, sec 3.
        if ("main".equals(tag)) stream = "1";
        else if ("sub".equals(tag)) stream = "2";
        else if ("sec".equals(tag)) stream = "3";

        // 验证比特率边界
        if (getBitrate()) {


            String cmd = "PUT /Streams/1/" + stream;
            String xml = responseXmlString(
                    tmpConfig.ID,
                    tmpConfig.StreamType,
                    tmpConfig.VideoCodecType,
                    tmpConfig.ResolutionWidth,
                    tmpConfig.ResolutionHeigth,
                    tmpConfig.FrameRate,
                    tmpConfig.BitrateType,
                    tmpConfig.Bitrate,
                    tmpConfig.FixedQuality,
                    tmpConfig.keyFrameInterval,
                    tmpConfig.Transport_RTSPURI);
            // The body follows a blank line after the command. The command itself is the reply
            // tag, which matches neither GET_CONFIG nor GET_CAP, so only the curOPT check in the
            // receiver handles the result.
            DevicesOperate.getInstance().cmd902(dev.getDid(), cmd + "\r\n\r\n" + xml, cmd);

            // Arms the Apply timeout, which only dismisses the dialog and keeps the screen open.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Message message = handler.obtainMessage();
                    message.what = SET_INFO_PREPARE;
                    message.arg1 = OPT_APPLY;
                    handler.sendMessage(message);
                }
            });

        }
    }


    /**
     * Created with the no-argument constructor, so its messages and the delayed timeout runnables
     * run on the thread that creates the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Shows the dialog and arms a 10-second check whose timeout code depends on arg1.
                // The check fires only if the dialog is still showing and curOPT still equals that
                // operation.
                case SET_INFO_PREPARE:
                    exitDialog.show();

                    if (msg.arg1 == OPT_APPLY) {

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (exitDialog.isShowing() && curOPT == OPT_APPLY) {
                                    handler.sendEmptyMessage(OPT_APPLY_TIME_OUT);
                                }
                            }
                        }, 10000);

                    } else if (msg.arg1 == OPT_MAIN) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (exitDialog.isShowing() && curOPT == OPT_MAIN) {
                                    handler.sendEmptyMessage(OPT_MAIN_TIME_OUT);
                                }
                            }
                        }, 10000);

                    } else if (msg.arg1 == OPT_SUB) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (exitDialog.isShowing() && curOPT == OPT_SUB) {
                                    handler.sendEmptyMessage(OPT_SUB_TIME_OUT);
                                }
                            }
                        }, 10000);

                    } else if (msg.arg1 == OPT_SEC) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (exitDialog.isShowing() && curOPT == OPT_SEC) {
                                    handler.sendEmptyMessage(OPT_SEC_TIME_OUT);
                                }
                            }
                        }, 10000);

                    } else {
                        // Any other arg1 falls back to the initial-load timeout tied to firstLoad.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (exitDialog.isShowing() && firstLoad) {
                                    handler.sendEmptyMessage(TIME_OUT);
                                }
                            }
                        }, 10000);
                    }
                    break;
                // Initial-load timeout: without any data the screen has nothing to show, so the
                // activity is closed.
                case TIME_OUT:
                    ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
                    exitDialog.dismiss();
                    mActivity.finish();
                    break;
                // The Apply timeout only reports and closes the dialog; tmpConfig keeps the user's
                // edits for another try.
                case OPT_APPLY_TIME_OUT:
                    ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
                    exitDialog.dismiss();
                    break;
                case OPT_MAIN_TIME_OUT:
                    // Stream timeouts undo the button press by restoring tag from preTag and its
                    // highlight; the spinners were never rebuilt, so they still hold the earlier
                    // stream's values.
                    tag = preTag;
                    resetButton();
                    ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
                    exitDialog.dismiss();
                    break;
                case OPT_SUB_TIME_OUT:
                    tag = preTag;
                    resetButton();
                    ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
                    exitDialog.dismiss();
                    break;
                case OPT_SEC_TIME_OUT:
                    tag = preTag;
                    resetButton();
                    ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
                    exitDialog.dismiss();

                    break;
            }
        }
    };

    // 接收设备http配置应答
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP": {

                    String http = intent.getStringExtra("http");
                    // This local variable shadows the stream tag field. Inside this block it holds
                    // the reply's tag, compared below with GET_CONFIG and GET_CAP.
                    String tag = intent.getStringExtra("tag");

                    // After the first load every reply closes the dialog; during the first load it
                    // stays up until both replies are in.
                    if(!firstLoad) exitDialog.dismiss();


                    // Any non-200 reply goes to the else branch, which shows an unsupported toast
                    // and closes the activity.
                    if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)) {

                        // 应用设置成功
                        if (OPT_APPLY == curOPT) {
                            // curOPT is OPT_APPLY only after putValue, so a 200 reply at that
                            // point is taken as a successful save, and the screen closes.
                            ToastUtil.showToast(mActivity, getString(R.string.modify_success));
                            mActivity.finish();
                        }

                        // tag为码流参数请求,mConfig存储码流初值
                        if ((GET_CONFIG).equals(tag)) {

                            // Lists and indices are reset before the spinners are rebuilt from the
                            // new config.
                            clearLists();
                            getConfig = true;
                            // tmpConfig now holds this stream's values, and any unsaved edits to
                            // the previous stream are dropped.
                            tmpConfig = XmlUtils.parseSTREAMSConfig(HttpUtils.getResponseXML(http));

                            // 初始化 mConfig为第一次请求
                            initSpinner(firstLoad);
                            // Only the first config becomes mConfig, and only then is the
                            // capability list requested.
                            if (firstLoad) {
                                mConfig = tmpConfig;
                                String cmd2 = GET_CAP;
                                DevicesOperate.getInstance().cmd902(dev.getDid(), cmd2, cmd2);
                            }

                        } else if (GET_CAP.equals(tag)) {
                            getCap = true;
                            // 返回码流编码能力
                            STREAMS streams = XmlUtils.parseSTREAMS(HttpUtils.getResponseXML(http));
                            // Returns before the combined check below, so the UI is not built and
                            // the dialog waits for the initial-load timeout.
                            if (streams == null) return;

                            dateList = streams.capList;
                            codecList = streams.codecList;

                        }

                        // 都获取到参数后,初始化按钮、下拉框等控件
                        if (getConfig && getCap && firstLoad) {

                            exitDialog.dismiss();
                            // Cleared before initSpinner so that this call actually builds the
                            // spinners instead of returning early.
                            firstLoad = false;

                            initButton();
                            initSpinner(firstLoad);
                        }

                    } else { // 设备返回错误
                        exitDialog.dismiss();
                        ToastUtil.showToast(mActivity, getString(R.string.mirror_toast_unsupport));
                        mActivity.finish();
                    }

                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * Empties the option lists that the init methods append to, clears the custom bitrate text and
     * resets every selection index to 0, so each config reply starts from a clean state.
     */
    private void clearLists() {
        resolutionList_main.clear();
        frameList_main.clear();
        codecStringList.clear();
        etBitrateCus.setText("");

        capIndex = 0;
        typeIndex = 0;
        typeCodecIndex = 0;
        resolutionIndex = 0;
        bitrateCtlIndex = 0;
        bitrateIndex = 0;
        qualityIndex = 0;
    }


    /**
     * Gives one of the three buttons the pressed background based on tag; an unknown tag leaves
     * all backgrounds unchanged.
     */
    private void resetButton() {
        if ("main".equals(tag)) {
            btnMain.setBackgroundResource(R.drawable.button_register_press);
            btnSub.setBackgroundResource(R.drawable.button_register_normal);
            btnSec.setBackgroundResource(R.drawable.button_register_normal);
        }
        // 标识sub
        else if ("sub".equals(tag)) {
            btnSub.setBackgroundResource(R.drawable.button_register_press);
            btnMain.setBackgroundResource(R.drawable.button_register_normal);
            btnSec.setBackgroundResource(R.drawable.button_register_normal);
        } else if ("sec".equals(tag)) {
            btnSec.setBackgroundResource(R.drawable.button_register_press);
            btnSub.setBackgroundResource(R.drawable.button_register_normal);
            btnMain.setBackgroundResource(R.drawable.button_register_normal);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending timeout runnables so none fires after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        if (exitDialog != null) exitDialog.dismiss();
        // Unregisters the receiver that initData registered.
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);
    }

    class SupportStreamThread extends Thread {
        @Override
        public void run() {
        }
    }


}
