package com.welteren.c365.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.welteren.c365.R;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.MonitorInfo;
import com.welteren.c365.util.NetConnUtil;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.lingdian.common.tools.util.Tools;
import java.util.ArrayList;
import java.util.List;

/**
 * Portrait and landscape controls are mirrored pairs. Each status change updates both sets so that
 * switching orientation shows the same state.
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
    private enum ChannelType {ONE, FOUR, NINE, HEX}

    /**
     * Control bar panel code read by resetControlBarStatus. It starts at 20, the split-mode panel.
     */
    private int controlBarView = 20;
    private ChannelType isInitMode;
    private boolean fullScreen = false;
    /**
     * 16 is only the initial capacity; the size grows as entries are added. An index into this
     * list is the grid slot used by channelCurSelected.
     */
    private ArrayList<MonitorInfo> devices = new ArrayList<>(16); //监控通道集合
    private int channelCurSelected = 0;
    private NetConnUtil netConn;

    private FrameLayout mModeBar;
    private RelativeLayout mLandModeBar;
    private RelativeLayout mControlBar;
    private HorizontalScrollView mLandControlBar;
    private RelativeLayout showPtz, land_showPtz;
    private RelativeLayout id_layout_ptz_operate, id_layout_ptz_operate_focus, id_land_layout_ptz_operate,
            id_land_layout_ptz_operate_focus;
    private LinearLayout id_ptz_auto_operate, id_land_ptz_auto_operate;

    private LinearLayout qualityLLayout;
    private LinearLayout modeLLayout;
    private LinearLayout ptzLLayout;
    private LinearLayout qualityLLayoutLand;
    private LinearLayout modeLLayoutLand;
    private LinearLayout ptzLLayoutLand;

    private TextView lowQuality;
    private TextView midQuality;
    private TextView highQuality;
    private TextView lowQualityLand;
    private TextView midQualityLand;
    private TextView highQualityLand;

    private ImageView mImgQuality;
    private ImageView mImgSound;
    private ImageView mImgZoomOut;
    private ImageView mImgPtz;
    private ImageView mImgOne;
    private ImageView mImgFour;
    private ImageView mImgNine;
    private ImageView mImgHex;
    private ImageView mImgQualityLand;
    private ImageView mImgSoundLand;
    private ImageView mImgZoomOutLand;
    private ImageView mImgPtzLand;
    private ImageView mImgOneLand;
    private ImageView mImgFourLand;
    private ImageView mImgNineLand;
    private ImageView mImgHexLand;

    private CheckBox ptz_zoom, ptz_focus, ptz_auto, land_ptz_focus, land_ptz_auto, ptz_preset_point, ptz_cruise, land_ptz_focal_length,
            land_ptz_preset_point, land_ptz_aperture;


    LinearLayout ll_all_content;

    private PopupWindow window;
    Spinner sp_preset_point;
    Spinner sp_residence_time;
    Spinner sp_cruise_speed;

    TextView mPtzTitle;
    EditText mPresetCruise;
    Button mEditPreset;
    Button mCallPreset;


    private void showOperate(View opt) {
        // The zoom, focus and auto panels are mutually exclusive. The others are reset only when
        // this panel is not already showing.
        if (id_layout_ptz_operate.getVisibility() != View.VISIBLE) {
            id_layout_ptz_operate.setVisibility(View.VISIBLE);
            id_ptz_auto_operate.setVisibility(View.GONE);
            ptz_auto.setChecked(false);
            id_layout_ptz_operate_focus.setVisibility(View.GONE);
            ptz_focus.setChecked(false);
        }
        // The box is set again on every call, so it stays checked even if a click toggled it off.
        ptz_zoom.setChecked(true);
    }

    private void showOperateFocus(View opt) {
        if (id_layout_ptz_operate_focus.getVisibility() != View.VISIBLE) {
            id_layout_ptz_operate_focus.setVisibility(View.VISIBLE);
            id_layout_ptz_operate.setVisibility(View.GONE);
            ptz_zoom.setChecked(false);
            id_ptz_auto_operate.setVisibility(View.GONE);
            ptz_auto.setChecked(false);
        }

        ptz_focus.setChecked(true);
    }
    private void ptzAutoOptLand() {
        // Landscape version of the same exclusive-panel rule, for the auto panel.
        if (id_land_ptz_auto_operate.getVisibility() != View.VISIBLE) {
            id_land_ptz_auto_operate.setVisibility(View.VISIBLE);
            id_land_layout_ptz_operate.setVisibility(View.GONE);
            land_ptz_focal_length.setChecked(false);
            id_land_layout_ptz_operate_focus.setVisibility(View.GONE);
            land_ptz_focus.setChecked(false);
        }

        land_ptz_auto.setChecked(true);
    }
    private void showOperateLand() {
        if (id_land_layout_ptz_operate.getVisibility() != View.VISIBLE) {
            id_land_layout_ptz_operate.setVisibility(View.VISIBLE);
            id_land_ptz_auto_operate.setVisibility(View.GONE);
            land_ptz_auto.setChecked(false);
            id_land_layout_ptz_operate_focus.setVisibility(View.GONE);
            land_ptz_focus.setChecked(false);
        }

        land_ptz_focal_length.setChecked(true);
    }

    private void showOperateFocusLand() {
        if (id_land_layout_ptz_operate_focus.getVisibility() != View.VISIBLE) {
            id_land_layout_ptz_operate_focus.setVisibility(View.VISIBLE);
            id_land_ptz_auto_operate.setVisibility(View.GONE);
            land_ptz_auto.setChecked(false);
            id_land_layout_ptz_operate.setVisibility(View.GONE);
            land_ptz_focal_length.setChecked(false);
        }

        land_ptz_focus.setChecked(true);
    }

    /**
     * Hides all three portrait PTZ sub-panels and their container, and unchecks every matching
     * box.
     */
    private void closeOperateFocus() {
        id_layout_ptz_operate_focus.setVisibility(View.GONE);
        ptz_focus.setChecked(false);
        id_layout_ptz_operate.setVisibility(View.GONE);
        ptz_zoom.setChecked(false);
        id_ptz_auto_operate.setVisibility(View.GONE);
        ptz_auto.setChecked(false);
        showPtz.setVisibility(View.GONE);
    }
    /**
     * Landscape counterpart of closeOperateFocus.
     */
    private void closeOperateFocusLand() {
        id_land_layout_ptz_operate_focus.setVisibility(View.GONE);
        land_ptz_focus.setChecked(false);
        id_land_ptz_auto_operate.setVisibility(View.GONE);
        land_ptz_auto.setChecked(false);
        id_land_layout_ptz_operate.setVisibility(View.GONE);
        land_ptz_focal_length.setChecked(false);
        land_showPtz.setVisibility(View.GONE);
    }

    /**
     * 预置点 / 巡航
     */
    private void showOperatePresetCruise(View opt) {
        LayoutInflater mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mLayoutInflater.inflate(R.layout.layout_ptz_preset_cruise, null);
        mPtzTitle = (TextView) view.findViewById(R.id.tv_ptz_title);
        mPresetCruise = (EditText) view.findViewById(R.id.et_preset_point);
        String content = mPresetCruise.getText().toString();
        mPresetCruise.setText(content);
        mPresetCruise.setSelection(content.length());

        mEditPreset = (Button) view.findViewById(R.id.btn_edit_preset);
        mCallPreset = (Button) view.findViewById(R.id.btn_call_preset);
        mPresetCruise.setOnClickListener(this);
        mEditPreset.setOnClickListener(this);
        mCallPreset.setOnClickListener(this);
        mPresetCruise.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. Any other editor action returns false and
                // gets the default handling.
                return actionId == EditorInfo.IME_ACTION_SEARCH;
            }
        });
        switch (opt.getId()) {
            case R.id.ptz_preset_point:
            case R.id.land_ptz_preset_point:
                mPtzTitle.setText(getString(R.string.preset));
                ptz_preset_point.setChecked(true);

                break;
            case R.id.ptz_cruise:
            case R.id.land_ptz_aperture:
                mPtzTitle.setText(getString(R.string.cruise_title));
                ptz_cruise.setChecked(true);

                break;
        }
        window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        // With a background set, the focusable popup closes on an outside touch or the back key,
        // and each close runs the dismiss listener below.
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_ellipse_set));// 设置PopupWindow背景色

        window.setAnimationStyle(R.style.mypopwindow_anim_style);// 设置PopupWindow弹出窗体动画效果
        // 弹窗显示在模式栏与控制栏之上
        int height = mModeBar.getHeight();
        height += mControlBar.getHeight();
        // With Gravity.BOTTOM, the y offset is measured upward from the bottom edge. The mode bar
        // height plus the control bar height plus 120 px lifts the popup clear of both bars; with
        // bars of 100 and 150 px it sits 370 px above the bottom.
        window.showAtLocation(opt, Gravity.BOTTOM, 0, height + 120);
        // Whichever button opened the popup, dismissing it unchecks all four preset and cruise
        // boxes in both orientations.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ptz_preset_point.setChecked(false);
                ptz_cruise.setChecked(false);
                land_ptz_preset_point.setChecked(false);
                land_ptz_aperture.setChecked(false);
            }
        });
    }

    private void addIndex() {
        // Does nothing while the list container is unbound.
        if (ll_all_content != null) {
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, PublicFunction.dip2px(getActivity(), 35));
            layout.setLayoutParams(params);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            //预置点
            int point = sp_preset_point.getSelectedItemPosition() + 1;
            //停留时间
            int time = sp_residence_time.getSelectedItemPosition() + 1;
            //巡航速度
            int speed = sp_cruise_speed.getSelectedItemPosition() + 1;
            // Three cells hold point, time and speed in that order. A vertical divider is added
            // only after the first two, giving 3 cells and 2 lines.
            for (int i = 0; i < 3; i++) {
                String value = "";
                switch (i) {
                    case 0:
                        value = String.valueOf(point);
                        break;
                    case 1:
                        value = time + " s";
                        break;
                    case 2:
                        value = String.valueOf(speed);
                        break;
                }
                TextView tv = new TextView(getActivity());
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Weight 1 on each cell gives the three values equal shares of the row width.
                params1.weight = 1;
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(params1);
                tv.setText(value);
                TextView vline = new TextView(getActivity());
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(PublicFunction.dip2px(getActivity(), 0.4f), ViewGroup.LayoutParams.FILL_PARENT);
                vline.setBackgroundColor(getResources().getColor(R.color.gray));
                vline.setLayoutParams(params2);

                layout.addView(tv);
                if (i < 2) {
                    layout.addView(vline);
                }
            }

            // Each call appends one row and one thin horizontal separator, so rows accumulate
            // until clearIndex removes them all.
            TextView tv = new TextView(getActivity());
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.FILL_PARENT, PublicFunction.dip2px(getActivity(), 0.4f));
            tv.setBackgroundColor(getResources().getColor(R.color.gray));
            tv.setLayoutParams(params1);

            ll_all_content.addView(layout);
            ll_all_content.addView(tv);

        }


    }

    private void clearIndex() {
        if (ll_all_content != null) {
            ll_all_content.removeAllViews();
        }
    }


    public void hideOrShowLandscape() {
        // Acts only in full screen. Both landscape bars follow the control bar's visibility, so
        // they always show or hide together.
        if (fullScreen) {
            if (mLandControlBar.getVisibility() == RelativeLayout.VISIBLE) {
                mLandModeBar.setVisibility(RelativeLayout.GONE);
                mLandControlBar.setVisibility(HorizontalScrollView.GONE);
            } else {
                mLandModeBar.setVisibility(RelativeLayout.VISIBLE);
                mLandControlBar.setVisibility(HorizontalScrollView.VISIBLE);
            }
        }
    }

    /**
     * 视频缩放通用方法
     */
    private void changeZoomStatus(boolean zoom) {
        // Updates the portrait and landscape zoom icons together.
        if (true == zoom) {
            mImgZoomOut.setBackgroundResource(R.drawable.liveview_enlargements_sel);
            mImgZoomOutLand.setBackgroundResource(R.drawable.fullscreen_enlargements_sel);
        } else {
            mImgZoomOut.setBackgroundResource(R.drawable.liveview_enlargements);
            mImgZoomOutLand.setBackgroundResource(R.drawable.fullscreen_enlargements);
        }
    }

    /**
     * 检查当前监控项状态 只允许在播放状态下且没有离线状态下操作
     */
    private boolean checkCurrentItemStatus(int channelCurSelected) {
        // channelCurSelected must be below devices.size(), or get() throws. A null entry counts as
        // not operable. This returns true only for an entry that is playing and not offline.
        MonitorInfo monitorInfo = devices.get(channelCurSelected);
        if (null != monitorInfo && monitorInfo.isPlaying() && !monitorInfo.isOffLine()) return true;
        return false;
    }

    /**
     * 检查当前项是否已播放
     */
    private boolean checkCurrentItemStatusByCloseSingVideo(int channelCurSelected) {
        // Same index rule as checkCurrentItemStatus, but an offline entry that is playing still
        // returns true.
        MonitorInfo monitorInfo = devices.get(channelCurSelected);
        if (null != monitorInfo && monitorInfo.isPlaying()) return true;
        return false;
    }

    /**
     * PTZ操作栏状态变化
     */
    private void changePtzStatus(boolean ptz) {
        if (true == ptz) {
            mImgPtz.setBackgroundResource(R.drawable.liveview_ptz_sel);
            mImgPtzLand.setBackgroundResource(R.drawable.fullscreen_ptz_sel);
        } else {
            mImgPtz.setBackgroundResource(R.drawable.liveview_ptz);
            mImgPtzLand.setBackgroundResource(R.drawable.fullscreen_ptz);
        }
    }

    /**
     * 切换分辨率操作，改变其状态
     */
    private void changeQualityStatus(boolean resolution) {
        if (true == resolution) {
            mImgQuality.setBackgroundResource(R.drawable.liveview_quality_sel);
            mImgQualityLand.setBackgroundResource(R.drawable.fullscreen_quality_sel);
        } else {
            mImgQuality.setBackgroundResource(R.drawable.liveview_quality);
            mImgQualityLand.setBackgroundResource(R.drawable.fullscreen_quality);
        }

    }

    /**
     * 匹配分辨率
     */
    private void resetImageQuality(int fluency) {
        if (!Tools.isEmpty(fluency)) {
            int idColorPrimary = getResources().getColor(R.color.colorPrimary);
            // Fluency 0, 4 and 5 highlight low; 1, 2 and 3 highlight mid; 6 highlights high. Any
            // other value leaves the current colours untouched. Unselected labels are black in
            // portrait and white in landscape.
            switch (fluency) {
                case 0:
                case 4:
                case 5:
                    lowQuality.setTextColor(idColorPrimary);
                    midQuality.setTextColor(Color.BLACK);
                    highQuality.setTextColor(Color.BLACK);

                    lowQualityLand.setTextColor(idColorPrimary);
                    midQualityLand.setTextColor(Color.WHITE);
                    highQualityLand.setTextColor(Color.WHITE);
                    break;
                case 1:
                case 2:
                case 3:
                    lowQuality.setTextColor(Color.BLACK);
                    midQuality.setTextColor(idColorPrimary);
                    highQuality.setTextColor(Color.BLACK);

                    lowQualityLand.setTextColor(Color.WHITE);
                    midQualityLand.setTextColor(idColorPrimary);
                    highQualityLand.setTextColor(Color.WHITE);
                    break;
                case 6:
                    lowQuality.setTextColor(Color.BLACK);
                    midQuality.setTextColor(Color.BLACK);
                    highQuality.setTextColor(idColorPrimary);

                    lowQualityLand.setTextColor(Color.WHITE);
                    midQualityLand.setTextColor(Color.WHITE);
                    highQualityLand.setTextColor(idColorPrimary);
                    break;
            }
        }
    }

    private void resetControlBarStatus() {
        // 10 shows the quality panel, 20 the split-mode panel and 30 the PTZ panel. Exactly one
        // panel is visible in each orientation. Any other value changes nothing.
        switch (controlBarView) {
            //分辨率
            case 10:
                qualityLLayout.setVisibility(LinearLayout.VISIBLE);
                modeLLayout.setVisibility(LinearLayout.GONE);
                ptzLLayout.setVisibility(LinearLayout.GONE);
                qualityLLayoutLand.setVisibility(LinearLayout.VISIBLE);
                modeLLayoutLand.setVisibility(LinearLayout.GONE);
                ptzLLayoutLand.setVisibility(LinearLayout.GONE);
                changePtzStatus(false);
                changeQualityStatus(true);
                break;
            case 20:
                qualityLLayout.setVisibility(LinearLayout.GONE);
                modeLLayout.setVisibility(LinearLayout.VISIBLE);
                ptzLLayout.setVisibility(LinearLayout.GONE);
                qualityLLayoutLand.setVisibility(LinearLayout.GONE);
                modeLLayoutLand.setVisibility(LinearLayout.VISIBLE);
                ptzLLayoutLand.setVisibility(LinearLayout.GONE);
                changePtzStatus(false);
                changeQualityStatus(false);
                break;
            case 30:
                ptzLLayout.setVisibility(LinearLayout.VISIBLE);
                qualityLLayout.setVisibility(LinearLayout.GONE);
                modeLLayout.setVisibility(LinearLayout.GONE);
                ptzLLayoutLand.setVisibility(LinearLayout.VISIBLE);
                qualityLLayoutLand.setVisibility(LinearLayout.GONE);
                modeLLayoutLand.setVisibility(LinearLayout.GONE);
                changePtzStatus(true);
                changeQualityStatus(false);
                break;
        }
    }

    /**
     * 音频通道口操作
     */
    private void changeAudioStatus(boolean controlByUser) {
        // Only mImgSound is checked for null. mImgSoundLand is assumed to be bound whenever
        // mImgSound is.
        if (mImgSound != null) {
            mImgSound.setSelected(controlByUser);
            mImgSoundLand.setSelected(controlByUser);
        }
    }


    /**
     * 录像业务相关
     */
    private void changeRecordStatus(boolean status) {
        if (status) {
            startVideoImage();
        } else {
            stopVideoImage();
        }
    }

    public void modeChange(ChannelType view) {

        // Exactly one "_stay" icon is shown per orientation. Null or any other value leaves the
        // icons as they were.
        if (view == ChannelType.ONE) {
            mImgOne.setBackgroundResource(R.drawable.liveview_split_1_stay);
            mImgFour.setBackgroundResource(R.drawable.liveview_split_4);
            mImgNine.setBackgroundResource(R.drawable.liveview_split_9);
            mImgHex.setBackgroundResource(R.drawable.liveview_split_16);

            mImgOneLand.setBackgroundResource(R.drawable.fullscreen_split_1_stay);
            mImgFourLand.setBackgroundResource(R.drawable.fullscreen_split_4);
            mImgNineLand.setBackgroundResource(R.drawable.fullscreen_split_9);
            mImgHexLand.setBackgroundResource(R.drawable.fullscreen_split_16);
        } else if (view == ChannelType.FOUR) {
            mImgOne.setBackgroundResource(R.drawable.liveview_split_1);
            mImgFour.setBackgroundResource(R.drawable.liveview_split_4_stay);
            mImgNine.setBackgroundResource(R.drawable.liveview_split_9);
            mImgHex.setBackgroundResource(R.drawable.liveview_split_16);

            mImgOneLand.setBackgroundResource(R.drawable.fullscreen_split_1);
            mImgFourLand.setBackgroundResource(R.drawable.fullscreen_split_4_stay);
            mImgNineLand.setBackgroundResource(R.drawable.fullscreen_split_9);
            mImgHexLand.setBackgroundResource(R.drawable.fullscreen_split_16);
        } else if (view == ChannelType.NINE) {
            mImgOne.setBackgroundResource(R.drawable.liveview_split_1);
            mImgFour.setBackgroundResource(R.drawable.liveview_split_4);
            mImgNine.setBackgroundResource(R.drawable.liveview_split_9_stay);
            mImgHex.setBackgroundResource(R.drawable.liveview_split_16);

            mImgOneLand.setBackgroundResource(R.drawable.fullscreen_split_1);
            mImgFourLand.setBackgroundResource(R.drawable.fullscreen_split_4);
            mImgNineLand.setBackgroundResource(R.drawable.fullscreen_split_9_stay);
            mImgHexLand.setBackgroundResource(R.drawable.fullscreen_split_16);
        } else if (view == ChannelType.HEX) {
            mImgOne.setBackgroundResource(R.drawable.liveview_split_1);
            mImgFour.setBackgroundResource(R.drawable.liveview_split_4);
            mImgNine.setBackgroundResource(R.drawable.liveview_split_9);
            mImgHex.setBackgroundResource(R.drawable.liveview_split_16_stay);

            mImgOneLand.setBackgroundResource(R.drawable.fullscreen_split_1);
            mImgFourLand.setBackgroundResource(R.drawable.fullscreen_split_4);
            mImgNineLand.setBackgroundResource(R.drawable.fullscreen_split_9);
            mImgHexLand.setBackgroundResource(R.drawable.fullscreen_split_16_stay);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data, for example when the picker was left without choosing, changes
        // nothing.
        if (data != null) {
            switch (requestCode) {
                case 11000:
                    // This requires the result extras to be non-null and to carry "singleInfo". A
                    // missing bundle or key throws here.
                    final ChannelInfo channelInfo = (ChannelInfo) data.getExtras().get("singleInfo");
                    final String did = channelInfo.getDid();
                    final int channel = channelInfo.getChannel();
                    //检查是否加载过
                    if (devices.size() > 0) {
                        int size = devices.size();
                        for (int i = 0; i < size; i++) {
                            MonitorInfo info = devices.get(i);
                            String odid = info.getDid();
                            int ochannel = info.getChannel();
                            if (odid != null && odid.equals(did) && ochannel == channel) {
                                closeSingleVideo(info, true);
                                info.clear();
                                devices.set(i, info);
                            }
                        }
                    }
                    // 2: mobile network connection
                    if (2 == netConn.checkConn() && !((MainActivity) mActivity).allowMobNet) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(getString(R.string.dialog_net_check_title))
                                .setMessage(getString(R.string.dialog_net_check_message))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // channelCurSelected is read when OK is pressed, not when
                                        // the dialog was shown, so a slot change while the dialog
                                        // is open sends the stream to the newer slot.
                                        startPlay(channelCurSelected, did, channel, channelInfo.getName(), channelInfo.getNickName(), channelInfo.getChannelSize());
                                        ((MainActivity) mActivity).allowMobNet = true;
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        startPlay(channelCurSelected, did, channel, channelInfo.getName(), channelInfo.getNickName(), channelInfo.getChannelSize());
                    }
                    break;
                // Every open stream is closed before the network prompt. Cancelling the prompt
                // therefore leaves the grid empty rather than restoring the old streams.
                case 12000:
                    // remove all device
                    if (isInitMode == ChannelType.FOUR) {
                        closeAllVideo(false, false);
                    } else {
                        closeAllVideoByInitMode(false, isInitMode, false);
                    }
                    final List<ChannelInfo> selectedInfos = (List<ChannelInfo>) data.getSerializableExtra("channelInfos");
                    if (2 == netConn.checkConn() && !((MainActivity) mActivity).allowMobNet) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(getString(R.string.dialog_net_check_title))
                                .setMessage(getString(R.string.dialog_net_check_message))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startAutoPlay(selectedInfos);
                                        ((MainActivity) mActivity).allowMobNet = true;
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        startAutoPlay(selectedInfos);
                    }
                    break;
            }
        }
    }
}
