/*
 * Adds extra live-view controls to a DeviceMoreActivity: an image quality picker, snapshot, video
 * recording, an audio toggle and a jump to remote playback. The fragment shares the activity's
 * public state, reading openStreamMap, channelCurSelected and isOpenVideo and reading and writing
 * the per-channel quality array. Quality and audio requests go out through DevicesManage, and
 * their results come back as broadcasts to the receiver registered in setUpView and released in
 * onDestroy. Remote playback closes all streams on a worker thread, waits up to five seconds for
 * them to report closed, then posts to mhandler, which opens PlaybackActivity on the main thread.
 */
package com.welteren.gcd10000.fragment.device.more;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.activity.PlaybackActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.entity.PopupMenuVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.PopupMenuOperate;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ShowToast")
public class DeviceOperateMoreFragment extends Fragment implements View.OnClickListener {

    /**
     * Quality codes are kept in activity.quality and sent to the device as their decimal string;
     * they are also the popup menu tags.
     */
    private static final int QUALITY_SD = 1;

    private static final int QUALITY_HD = 6;
    private static final int QUALITY_LD = 5;
    private LinearLayout ll_remote_playback;
    private ImageView iv_image_quality;
    private ImageView iv_album_video;
    private ImageView iv_cut_photo;
    private TextView tv_image_quality;
    private DeviceMoreActivity activity;
    public PopupMenuOperate popupMenuOperate;
    private String DID;
    private String strUsername, strPassword;
    /**
     * Set once the receiver is registered, so onDestroy only unregisters what was registered.
     */
    private boolean isRegFilter = false;
    //记录上一次操作的时间，实现连续操作和卡顿的控制
    private long timeLastOperate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_operate_more, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast must come first, because initView's listeners and setUpView's popup setup read
        // the activity's quality and channel state.
        activity = (DeviceMoreActivity) getActivity();
        initView();
        // setUpView runs after initView so the popup and its first quality flags exist before any
        // click on the quality icon can reach popupMenuOperate.
        setUpView();
    }


    /**
     * 初始化界面元素
     */
    protected void initView() {
        iv_cut_photo = (ImageView) getView().findViewById(R.id.iv_cut_photo);
        iv_album_video = (ImageView) getView().findViewById(R.id.iv_album_video);
        iv_image_quality = (ImageView) getView().findViewById(R.id.iv_image_quality);
        tv_image_quality = (TextView) getView().findViewById(R.id.tv_image_quality);
        ll_remote_playback = (LinearLayout) getView().findViewById(R.id.ll_remote_playback);

        iv_image_quality.setOnClickListener(this);
        iv_cut_photo.setOnClickListener(this);
        iv_album_video.setOnClickListener(this);
        ll_remote_playback.setOnClickListener(this);
    }

    private void setUpView() {
        regFilter();
        // The device id and credentials come from the fragment arguments; the id is used for every
        // DevicesManage call, and all three are passed on to PlaybackActivity.
        DID = getArguments().getString("DID");
        strUsername = getArguments().getString("username");
        strPassword = getArguments().getString("password");
        initQualityDefault();
    }

    @Override
    public void onClick(View v) {
        // Every button is rejected with the no-video message unless the selected channel's entry
        // in openStreamMap is true.
        if (activity.openStreamMap == null || activity.openStreamMap.size() <= 0 || !activity.openStreamMap.get(activity.channelCurSelected)) {
            Toast.makeShort(getActivity(), R.string.no_video);
            return;
        }

        int id = v.getId();
        if (id == R.id.iv_image_quality) {
            // Quality can only be changed while the current channel is not recording; isOpenVideo
            // marks a recording channel here.
            if (!activity.isOpenVideo[activity.channelCurSelected]) {
                popupMenuOperate.showLocation(iv_image_quality);
            } else {
                Toast.makeShort(activity, getString(R.string.videoing_no_quality));
            }
        } else if (id == R.id.iv_monitor) {
            audioOperate();
        } else if (id == R.id.iv_cut_photo) {
            activity.cutPhoto();
        } else if (id == R.id.iv_album_video) {
            if (!activity.isOpenVideo[activity.channelCurSelected]) {
                // Starting a recording is throttled to once every 10 seconds, but stopping is not;
                // for example, a start at t=0 followed by another start at t=4s only shows the
                // too-fast message.
                if ((System.currentTimeMillis() - this.timeLastOperate) < 10 * 1000) {
                    Toast.makeShort(getActivity(), R.string.operator_too_fast);
                } else {
                    this.timeLastOperate = System.currentTimeMillis();
                    activity.startVideoImage();
                }

            } else {
                activity.stopVideoImage();
            }
        } else if (id == R.id.ll_remote_playback) {
            // The dialog is kept in the loading field so mhandler can dismiss it once the worker
            // thread has finished.
            loading = Utils.loading(getActivity(), getString(R.string.loading_wait));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.closeAllStream();
                    long waitStart = System.currentTimeMillis();
                    while (true) {
                        try {
                            // Polls once a second for up to 5 seconds until no entry in
                            // openStreamMap is true; after the deadline it goes on even if streams
                            // still report open.
                            while ((System.currentTimeMillis() - waitStart) < (5 * 1000)) {
                                // Refreshing timeLastOperate on every poll also holds off the
                                // record button's 10 second throttle while streams are closing.
                                DeviceOperateMoreFragment.this.timeLastOperate = System.currentTimeMillis();
                                boolean canExit = true;
                                for (Boolean openStream : activity.openStreamMap.values()) {
                                    if (openStream) {
                                        canExit = false;
                                        break;
                                    }
                                }
                                if (canExit) {
                                    break;
                                }
                                Thread.sleep(1000);
                            }
                        } catch (Exception e) {
                            //忽略异常
                            continue;
                        }
                        // Stream listeners are detached for channels 0 to channelTotal-1, and the
                        // activity's own receiver is unregistered, before control passes to the
                        // main thread.
                        for (int i = 0; i < activity.channelTotal; i++) {
                            DevicesManage.getInstance().unregAVListener(DID, i, activity.monitors.get(i));
                        }
                        activity.unregisterReceiver(activity.receiver);
                        Message message = new Message();
                        message.what = 1;
                        mhandler.sendMessage(message);
                        return;
                    }
                }
            }).start();
        }
    }

    ProgressDialog loading;
    @SuppressLint("HandlerLeak")
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (loading != null) {
                loading.dismiss();
            }
            switch (msg.what) {
                case 1:
                    // Message 1 comes only from the remote playback thread; the device id and
                    // credentials are forwarded so PlaybackActivity can connect on its own, with
                    // request code 1 for the result.
                    Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                    intent.putExtra("DID", DID);
                    intent.putExtra("username", strUsername);
                    intent.putExtra("password", strPassword);
                    startActivityForResult(intent, 1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds whether the next toggle should open audio; it starts true, so the first call opens the
     * audio stream for channel "0".
     */
    private boolean isOpenAudio = true;

    private void audioOperate() {
        if (isOpenAudio) {
            isOpenAudio = false;
            DevicesManage.getInstance().openAudioStream(DID, "0");

        } else {

            isOpenAudio = true;
            DevicesManage.getInstance().closeAudioStream(DID, "0");
        }

    }


    /**
     * The optional argument picks a channel other than the selected one; only its first element is
     * read. If imageQuality has never been filled by a get-quality broadcast, the bare code is
     * sent, e.g. quality 5 sends "5".
     */
    private void setImageQuality(int... channels) {
        int channel = activity.channelCurSelected;
        if (channels.length > 0) {
            channel = channels[0];
        }
        if (activity.isOpenVideo[channel]) {
            Toast.makeShort(activity, getString(R.string.videoing_no_quality));
            return;
        }

        int quality = activity.quality[channel];

        String strJson = String.valueOf(quality);
        // Otherwise the last received quality object is updated in place with the new code,
        // serialized, stripped of its "result" key and tagged with the target channel, so later
        // calls reuse the changed object.
        if (imageQuality != null) {
            ImageQualityVO.VideoVO video = imageQuality.getVideo();
            video.setQuality(strJson);
            imageQuality.setVideo(video);
            strJson = FieldUtils.convertObject(imageQuality);
            try {
                JSONObject json = new JSONObject(strJson);
                json.remove("result");
                json.accumulate("channel", channel);
                strJson = json.toString();
            } catch (Exception e) {
                Log.e("DeviceOperat", e.toString(), e);
            }
        }
        // The device's answer arrives later as RET_SET_DEVICEQUALITY and is handled in
        // setImageQualityResult.
        activity.currentProgressShow();
        DevicesManage.getInstance().setDeviceImageQuality(DID, channel, strJson);
    }

    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();//创建IntentFilter对象
        // Each action here has a matching branch in receiver; registration is on the host
        // activity, so onDestroy must unregister through the same activity.
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");

        //注册Broadcast Receiver
        getActivity().registerReceiver(receiver, filter);

    }

    /**
     * Reports the result of openAudioStream: only a "result" extra of exactly "ok" counts as
     * success, and a missing extra counts as failure.
     */
    private void openAudioResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            Toast.makeShort(getActivity(), getString(R.string.open_audio_success));

        } else {
            Toast.makeShort(getActivity(), getString(R.string.open_audio_fail));
        }

    }

    private void closeAudioResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            Toast.makeShort(getActivity(), getString(R.string.close_audio_success));

        } else {
            Toast.makeShort(getActivity(), getString(R.string.close_audio_fail));
        }

    }

    private void getImageQualityResult(Intent intent) {
        String getquality = intent.getStringExtra("result");
        if ("ok".equals(getquality)) {
            // Kept in a field so setImageQuality can send back the full settings object with only
            // the quality changed.
            imageQuality = (ImageQualityVO) intent.getSerializableExtra("imageQuality");

            if (!Tools.isEmpty(imageQuality) && !Tools.isEmpty(imageQuality.getVideo())) {
                ImageQualityVO.VideoVO video = imageQuality.getVideo();
                String strQuality = video.getQuality();
                int qualityLevel = Integer.parseInt(strQuality);

                // The parsed code is stored for the selected channel, not a channel taken from the
                // broadcast.
                activity.quality[activity.channelCurSelected] = qualityLevel;

                Integer qualityIconId = 0;
                String qualityText = "";
                // Code 1 shows the SD icon and text, 5 shows LD, and any other value, 6 included,
                // falls through to HD; the icons here are the colored ones, while the other two
                // quality views use the gray ones.
                if (!Tools.isEmpty(qualityLevel) && qualityLevel == QUALITY_SD) {
                    //标清
                    qualityIconId = R.drawable.sd;
                    qualityText = getString(R.string.quality_sd);
                } else if (!Tools.isEmpty(qualityLevel) && qualityLevel == QUALITY_LD) {
                    //流畅
                    qualityIconId = R.drawable.ld;
                    qualityText = getString(R.string.quality_ld);
                } else {
                    //高清
                    qualityIconId = R.drawable.hd;
                    qualityText = getString(R.string.quality_hd);
                }

                iv_image_quality.setImageDrawable(getResources().getDrawable(qualityIconId));
                tv_image_quality.setText(qualityText);
                activity.updateVideoModeText();
            }

        }
    }

    /**
     * Redraws the quality icon, label and popup flags from the stored code of the selected
     * channel, e.g. after the selected channel changes.
     */
    public void updateQuality() {
        Integer qualityIconId;
        String qualityText;
        int qualityLevel = activity.quality[activity.channelCurSelected];
        if (!Tools.isEmpty(qualityLevel) && qualityLevel == QUALITY_SD) {
            //标清
            qualityIconId = R.drawable.sd_gray;
            qualityText = getString(R.string.quality_sd);
        } else if (!Tools.isEmpty(qualityLevel) && qualityLevel == QUALITY_LD) {
            //流畅
            qualityIconId = R.drawable.ld_gray;
            qualityText = getString(R.string.quality_ld);
        } else {
            //高清
            qualityIconId = R.drawable.hd_gray;
            qualityText = getString(R.string.quality_hd);
        }
        iv_image_quality.setImageDrawable(getResources().getDrawable(qualityIconId));
        tv_image_quality.setText(qualityText);
        activity.updateVideoModeText();
        popupMenuOperate.updateData(initPopupMenu());
    }

    private void setImageQualityResult(Intent intent) {
        // The SD name is only a starting value; each branch below replaces it with the name of the
        // level actually applied, which the messages then show.
        String qualityFail = getString(R.string.quality_sd);
        String quality = intent.getStringExtra("result");
        if ("ok".equals(quality)) {
            Integer qualityIconId;
            String qualityText;
            int channel = Integer.parseInt(intent.getStringExtra("channel"));
            // A channel in channelList is one whose quality was changed as part of a queued
            // multi-channel update; it is taken off the list and its video reopened without
            // changing the selection or the visible controls.
            if (activity.channelList.contains(channel)) {
                // Boxing the channel makes remove delete that value rather than the element at
                // that index.
                activity.channelList.remove(Integer.valueOf(channel));
                activity.openQualityMoreVideo(channel);
            } else {
                // A plain confirmation makes the confirmed channel the selected one before the
                // controls are redrawn from its stored code.
                activity.channelCurSelected = channel;

                int qualityLevel = activity.quality[activity.channelCurSelected];
                if (!Tools.isEmpty(qualityLevel) && qualityLevel == QUALITY_SD) {
                    //标清
                    qualityIconId = R.drawable.sd_gray;
                    qualityFail = getString(R.string.quality_sd);
                    qualityText = qualityFail;
                    iv_image_quality.setImageDrawable(getResources().getDrawable(qualityIconId));
                    tv_image_quality.setText(qualityText);
                } else if (!Tools.isEmpty(qualityLevel) && qualityLevel == QUALITY_LD) {
                    //流畅
                    qualityIconId = R.drawable.ld_gray;
                    qualityText = getString(R.string.quality_ld);
                    qualityFail = qualityText;
                    iv_image_quality.setImageDrawable(getResources().getDrawable(qualityIconId));
                    tv_image_quality.setText(qualityText);
                } else {
                    //高清
                    qualityIconId = R.drawable.hd_gray;
                    qualityText = getString(R.string.quality_hd);
                    qualityFail = qualityText;
                    iv_image_quality.setImageDrawable(getResources().getDrawable(qualityIconId));
                    tv_image_quality.setText(qualityText);
                }
                activity.updateVideoModeText();

                popupMenuOperate.updateData(initPopupMenu());
                // Restarts the video stream after the popup flags are refreshed.
                activity.restartVideo();

                Toast.makeShort(getActivity(), getString(R.string.imagequality_success, qualityFail));
            }

        } else {
            // A failure names the level stored for the selected channel, which was already written
            // into activity.quality before the request was sent.
            int failLevel = activity.quality[activity.channelCurSelected];
            qualityFail = failLevel == QUALITY_SD ? getString(R.string.quality_sd)
                    : (failLevel == QUALITY_LD ? getString(R.string.quality_ld) : getString(R.string.quality_hd));
            Toast.makeShort(getActivity(), getString(R.string.imagequality_fail, qualityFail));
        }
    }

    /**
     * 广播监听，画质改变
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends each of the four registered actions to its result method; any other action is
            // ignored.
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {
                getImageQualityResult(intent);
            } else if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
                setImageQualityResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
                openAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
                closeAudioResult(intent);
            }

        }
    };

    /**
     * Null until the first successful get-quality broadcast; shared by getImageQualityResult and
     * setImageQuality.
     */
    private ImageQualityVO imageQuality;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiver);
        }
    }


    /**
     * 弹出菜单数据初始化
     */
    public List<PopupMenuVO> initPopupMenu() {
        int hd = 0;
        int sd = 0;
        int ld = 0;

        // Marks the menu entry for the selected channel's code with type 1 and the others with 0;
        // a code that matches no constant leaves all three at 0.
        if (activity.quality[activity.channelCurSelected] == QUALITY_HD) {
            hd = 1;
        } else if (activity.quality[activity.channelCurSelected] == QUALITY_SD) {
            sd = 1;
        } else if (activity.quality[activity.channelCurSelected] == QUALITY_LD) {
            ld = 1;
        }

        // The order is HD, SD, LD; the click handler in initQualityDefault looks entries up by
        // this position.
        List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
        menuList.add(new PopupMenuVO(QUALITY_HD, getString(R.string.quality_hd), null, hd));
        menuList.add(new PopupMenuVO(QUALITY_SD, getString(R.string.quality_sd), null, sd));
        menuList.add(new PopupMenuVO(QUALITY_LD, getString(R.string.quality_ld), null, ld));
        return menuList;
    }

    /**
     * 初始化画质默认
     */
    private void initQualityDefault() {
        // The click handler keeps this first list, so later updateData calls change what the popup
        // shows but not the entry a position maps to.
        final List<PopupMenuVO> menuList = initPopupMenu();
        popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, Gravity.BOTTOM, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopupMenuVO menuVO = menuList.get(position);
                // The new list holds the same menu objects, so the type flags are reset on the
                // captured list too before the clicked entry is set to 1.
                List<PopupMenuVO> list = new ArrayList<PopupMenuVO>();
                for (PopupMenuVO vo : menuList) {
                    vo.setType(0);
                    list.add(vo);
                }
                menuVO.setType(1);
                list.set(position, menuVO);
                Integer tag = menuVO.getTag();
                switch (tag) {
                    case QUALITY_HD:
                        // Channels are grouped in fours, e.g. selected channel 6 gives group 1,
                        // covering channels 4 to 7; choosing HD lowers any other HD channel in
                        // that group to LD and sends that change first.
                        int channelSideSlide = activity.channelCurSelected / 4;
                        for (int i = channelSideSlide * 4; i < (channelSideSlide + 1) * 4; i++) {
                            if (i != activity.channelCurSelected && activity.quality[i] == QUALITY_HD) {
                                activity.quality[i] = QUALITY_LD;
                                setImageQuality(i);//设置其它通道的画质
                            }
                        }
                        // The new code is stored before setImageQuality runs, because that method
                        // reads activity.quality for the channel it sends.
                        activity.quality[activity.channelCurSelected] = QUALITY_HD;
                        break;
                    case QUALITY_SD:
                        activity.quality[activity.channelCurSelected] = QUALITY_SD;
                        break;
                    case QUALITY_LD:
                        activity.quality[activity.channelCurSelected] = QUALITY_LD;
                        break;
                }
                // With no argument this sends the request for the selected channel; the
                // confirmation later refreshes the icon through setImageQualityResult.
                setImageQuality();
                popupMenuOperate.hideLocation();
                popupMenuOperate.updateData(list);
            }
        });
    }

}
