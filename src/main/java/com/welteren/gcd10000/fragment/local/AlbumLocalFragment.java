/*
 * Shows the devices held in FList as two tabbed lists, one for photo albums and one for videos,
 * and opens AlbumActivity or VideoActivity with the tapped device's DID and name. initView looks
 * up the tab views and both ListViews. setUpView then attaches an AlbumAdapter and a VideoAdapter
 * that share the single list field, selects the image tab and fills that list from FList. Both
 * ListViews report to the same item listener, so the type field, set by the tab methods, decides
 * which activity a tap opens.
 */
package com.welteren.gcd10000.fragment.local;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.AlbumActivity;
import com.welteren.gcd10000.activity.VideoActivity;
import com.welteren.gcd10000.adapter.AlbumAdapter;
import com.welteren.gcd10000.adapter.VideoAdapter;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.FList;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class AlbumLocalFragment extends BaseFragment implements AdapterView.OnItemClickListener,View.OnClickListener {

    private static final String TAG = AlbumLocalFragment.class.getSimpleName();
    /**
     * 图片类列表类型
     */
    private static final int ALBUM_TYPE = 0x00;
    /**
     * 视频列类表型
     */
    private static final int VIDEO_TYPE = 0x01;

    /**
     * The current tab. onItemClick reads it to pick the target activity, and only selectedImage
     * and selectedVideo change it.
     */
    private int type = ALBUM_TYPE;// 默认为0，进入图像

    /**
     * Both adapters share this list. One rebuild in initDeviceList feeds both ListViews, and a tap
     * position from either ListView indexes this same list.
     */
    private List<DevListVO> list = new ArrayList<DevListVO>();
    /**
     * Only initTaskVideo touches these: with limit 10 it sets start to 11.
     */
    private Integer start = 0,limit = 10;
    private ListView lv_album_device;
    private AlbumAdapter albumAdapter;

    private ListView lv_video_device;
    private LinearLayout ll_image,ll_video;
    private TextView tv_image,tv_video,tv_image_line,tv_video_line;
    private VideoAdapter videoAdapter;

    private SharedPreferences session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album, container, false);
    }

   @Override
    protected void initView() {
        hideLeftOperate();
        hideRightOperate();

        ll_image = (LinearLayout) getView().findViewById(R.id.ll_image);
        tv_image= (TextView) getView().findViewById(R.id.tv_image);
        tv_image_line= (TextView) getView().findViewById(R.id.tv_image_line);
        ll_video = (LinearLayout) getView().findViewById(R.id.ll_video);
        tv_video= (TextView) getView().findViewById(R.id.tv_video);
        tv_video_line= (TextView) getView().findViewById(R.id.tv_video_line);

        ll_image.setOnClickListener(this);
        ll_video.setOnClickListener(this);

        session = PreferenceManager.getDefaultSharedPreferences(getActivity());
        lv_album_device = (ListView) getView().findViewById(R.id.lv_album_device);
        lv_album_device.setOnItemClickListener(this);
        initViewVideo();
    }

   @Override
    protected void setUpView() {
        // The adapters are built before initDeviceList runs, because that method calls update on
        // both of them.
        albumAdapter=new AlbumAdapter(getActivity(), list);
        lv_album_device.setAdapter(albumAdapter);
        videoAdapter = new VideoAdapter(getActivity(), list);
        lv_video_device.setAdapter(videoAdapter);
        selectedImage();
        initDeviceList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_image:
                selectedImage();
                break;
            case R.id.ll_video:
                selectedVideo();
                break;
        }
    }
    /**
     * Marks the image tab selected, colours its underline tab_red and the video underline
     * gray_middle, sets the album title and shows only the album list; selectedVideo mirrors these
     * steps for the video tab.
     */
    private void selectedImage(){//选择图像按钮
        this.type = ALBUM_TYPE;
        tv_image.setSelected(true);
        tv_video.setSelected(false);
        tv_image_line.setBackgroundColor(getResources().getColor(R.color.tab_red));
        tv_video_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
        tv_page_title.setText(getString(R.string.album_title));
        lv_album_device.setVisibility(View.VISIBLE);
        lv_video_device.setVisibility(View.GONE);
    }

    private void selectedVideo(){//选择视频按钮
        this.type = VIDEO_TYPE;
        tv_image.setSelected(false);
        tv_video.setSelected(true);
        tv_image_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
        tv_video_line.setBackgroundColor(getResources().getColor(R.color.tab_red));
        tv_page_title.setText(getString(R.string.my_video));
        lv_album_device.setVisibility(View.GONE);
        lv_video_device.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds list from scratch on each call, so a device dropped from FList also disappears
     * here. Each DeviceVO yields one DevListVO with both id and did set to the DID. The local type
     * shadows the tab field: it becomes 1 when the character at index 5 of the DID is N or n, and
     * stays 0 otherwise. Example: a DID whose index 5 holds 'n' gives "N" after toUpperCase, so
     * type is 1. An empty DID keeps type 0.
     */
    @SuppressLint("DefaultLocale")
    public void initDeviceList(){
        this.list.clear();
        List<DeviceVO> devices=FList.getInstance().list();
        for (DeviceVO vo : devices) {
            int type=0;
            String did=vo.getDid();
            if(!Tools.isEmpty(did)&&did.substring(5, 6).toUpperCase().equals("N")){
                type=1;
            }
            DevListVO dev=new DevListVO();
            dev.setId(vo.getDid());
            dev.setDid(vo.getDid());
            dev.setName(vo.getName());
            dev.setType(type);
            this.list.add(dev);
        }
        albumAdapter.update(list);
        videoAdapter.update(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both branches look up the device by position in the shared list and pass the same DID
        // and name extras; they differ only in the activity they start.
        switch (type){
            case ALBUM_TYPE:
                DevListVO vo=this.list.get(position);
                String id1=vo.getId();
                String name=vo.getName();
                Intent intent=new Intent(getActivity(),AlbumActivity.class);
                intent.putExtra("DID", id1);
                intent.putExtra("name", name);
                getActivity().startActivity(intent);
                break;
            case VIDEO_TYPE:
                DevListVO dev = this.list.get(position);
                String vid = dev.getId();
                String vname = dev.getName();
                Intent vintent = new Intent(getActivity(), VideoActivity.class);
                vintent.putExtra("DID", vid);
                vintent.putExtra("name", vname);
                getActivity().startActivity(vintent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**********************视频部分**************************/
    protected void initViewVideo() {
        // Called from initView, so the video list is found and wired to the shared item listener
        // before setUpView attaches its adapter.
        lv_video_device = (ListView) getView().findViewById(R.id.lv_video_device);
        lv_video_device.setOnItemClickListener(this);
    }

    public void initTaskVideo(String text) {
        // The Handler is bound to the calling thread's looper. After 2000 ms it sets start to
        // limit + 1 and refreshes the video adapter with the current list.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                start = limit + 1;
                videoAdapter.update(list);
            }
        }, 2 * 1000);
    }
}
