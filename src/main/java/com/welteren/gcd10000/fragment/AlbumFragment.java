/*
 * Shows the user's devices and device groups in two tabs, album and video, that share one list;
 * tapping a row opens AlbumActivity or VideoActivity for that entry.
 * BaseFragment.onActivityCreated calls initView and then setUpView. initView finds the views and
 * opens a loading dialog. setUpView gives the same list to both adapters and starts a
 * GroupDeviceTask. That task fetches groups over HTTP on a worker thread. On the UI thread it then
 * rebuilds the list from the local FList devices, appends the server groups as type 2 entries and
 * refreshes both adapters.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.AlbumActivity;
import com.welteren.gcd10000.activity.VideoActivity;
import com.welteren.gcd10000.adapter.AlbumAdapter;
import com.welteren.gcd10000.adapter.VideoAdapter;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 相册 OR 录像文件
 */
public class AlbumFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = AlbumFragment.class.getSimpleName();
	private LinearLayout ll_image, ll_video;
	private TextView tv_image, tv_video;
	private TextView tv_image_line, tv_video_line;
	private ListView lv_album_device;
	private ListView lv_video_device;
	private AlbumAdapter albumAdapter;
	private VideoAdapter videoAdapter;
	/**
	 * Created in initView; onPostExecute dismisses it only when progressShow is true.
	 */
	private ProgressDialog pd;
	private SharedPreferences session;
	
	/**
	 * The active tab is kept in type; onItemClick reads it to choose which activity to start.
	 */
	private static final int ALBUM_TYPE = 0; 
	private static final int VIDEO_TYPE = 1; 
	private int type = ALBUM_TYPE;

	/**
	 * Both adapters hold this same instance, and onItemClick indexes it by row position, so
	 * adapter rows must follow its order.
	 */
	private List<DevListVO> list = new ArrayList<DevListVO>();
	/**
	 * The delayed runnables in initTask and initTaskVideo set start to limit + 1, which is 11 with
	 * the default limit of 10.
	 */
	private Integer start = 0;
	private Integer limit = 10;
	private boolean progressShow = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_album, container,false);
	}

	@Override
	protected void initView() {
		hideLeftOperate();
		hideRightOperate();
		ll_image = (LinearLayout)getView().findViewById(R.id.ll_image);
		tv_image = (TextView)getView().findViewById(R.id.tv_image);
		tv_image_line = (TextView)getView().findViewById(R.id.tv_image_line);
		ll_video = (LinearLayout)getView().findViewById(R.id.ll_video);
		tv_video = (TextView)getView().findViewById(R.id.tv_video);
		tv_video_line = (TextView)getView().findViewById(R.id.tv_video_line);
		
		ll_image.setOnClickListener(this);
		ll_video.setOnClickListener(this);
		session = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		lv_album_device = (ListView)getView().findViewById(R.id.lv_album_device);
		lv_album_device.setOnItemClickListener(this);
		// Set before the dialog is shown so that onPostExecute knows a dialog exists to dismiss.
		progressShow = true;
		pd = Utils.loading(getActivity(), getString(R.string.data_loading));
		// Must run before selectedImage, which sets the visibility of lv_video_device.
		initViewVideo();
		selectedImage();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_image:
			selectedImage();
			break;
		case R.id.ll_video:
			selectedVideo();
			break;
		default:
			break;
		}
	}

	/**
	 * 选中图片列表
	 */
	private void selectedImage() {
		// Switching tabs changes only the highlight, the title and which list is visible; both
		// lists show the same data.
		type = ALBUM_TYPE;
		tv_image.setSelected(true);
		tv_video.setSelected(false);
		tv_image_line.setBackgroundColor(getResources().getColor(R.color.tab_red));
		tv_video_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
		
		tv_page_title.setText(getString(R.string.album_title));
		lv_album_device.setVisibility(View.VISIBLE);
		lv_video_device.setVisibility(View.GONE);
	}
	
	/**
	 * 选中视频列表
	 */
	private void selectedVideo() {
		type = VIDEO_TYPE;
		
		tv_image.setSelected(false);
		tv_video.setSelected(true);
		tv_image_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
		tv_video_line.setBackgroundColor(getResources().getColor(R.color.tab_red));
		
		tv_page_title.setText(getString(R.string.my_video));
		lv_album_device.setVisibility(View.GONE);
		lv_video_device.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setUpView() {
		// The two adapters share the list, so one rebuild in onPostExecute feeds both tabs.
		albumAdapter = new AlbumAdapter(getActivity(), list);
		lv_album_device.setAdapter(albumAdapter);
		videoAdapter = new VideoAdapter(getActivity(), list);
		lv_video_device.setAdapter(videoAdapter);
		loadDevInfo(start, limit);
		selectedImage();
	}

	@SuppressLint("DefaultLocale")
	private void initDeviceList() {
		List<DeviceVO> devices = FList.getInstance().list();
		for (DeviceVO vo : devices) {
			String did = vo.getDid();
			// an "N" as the sixth character of the DID marks camera type 1
			int type = 0;
			if (!Tools.isEmpty(did) && did.substring(5, 6).toUpperCase().equals("N")) {
				type = 1;
			}
			DevListVO dev = new DevListVO();
			dev.setId(vo.getDid());
			dev.setDid(vo.getDid());
			dev.setName(vo.getName());
			dev.setType(type);
			list.add(dev);
		}
	}
	
	public void initTask(String text) {
		// The Handler binds to the calling thread's Looper, so the 2-second reload runs back on
		// that thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				start = limit + 1;
				loadDevInfo(start, limit);
			}
		}, 2000);
	}

	/**
	 * 分组列表
	 */
	@SuppressLint("DefaultLocale")
	public void loadDevInfo(int start, int limit) {
		// Each call starts a new task; its result replaces the whole list rather than adding a
		// page.
		new GroupDeviceTask().execute();
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
		// arg2 is the clicked row, and in both cases the entry's id goes out as the "DID" extra;
		// for a group entry that id is the group id as a string.
		switch (type) {
		case ALBUM_TYPE:
			DevListVO vo = list.get(arg2);
			String id = vo.getId();
			String name = vo.getName();
			Intent intent = new Intent(getActivity(), AlbumActivity.class);
			intent.putExtra("DID", id);
			intent.putExtra("name", name);
			getActivity().startActivity(intent);
			break;
		case VIDEO_TYPE:
			DevListVO dev = list.get(arg2);
			String vid = dev.getId();
			String vname = dev.getName();
			Intent vintent = new Intent(getActivity(), VideoActivity.class);
			vintent.putExtra("DID", vid);
			vintent.putExtra("name", vname);
			getActivity().startActivity(vintent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The adapter is null until setUpView has run. Because onActivityCreated comes before
		// onResume, the first resume also reloads, right after setUpView's own load.
		if(albumAdapter != null){
			loadDevInfo(0, 10);
		}
	}

	
	protected void initViewVideo() {
		lv_video_device = (ListView) getView().findViewById(R.id.lv_video_device);
		lv_video_device.setOnItemClickListener(this);
	}

	/**
	 * Unlike initTask, this only refreshes the video adapter with the current list after 2 seconds
	 * and makes no request.
	 */
	public void initTaskVideo(String text) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				start = limit + 1;
				videoAdapter.update(list);
			}
		}, 2000);
	}

	/**
	 * 分组列表
	 */
	class GroupDeviceTask extends AsyncTask{

		public GroupDeviceTask() {
			super();

		}

		@Override
		protected Object doInBackground(Object[] params) {
			StringBuffer url = new StringBuffer();
			url.append(ErpConstants.FIND_GROUP);

			// The request body carries the stored account, empty if none is saved, and the app key
			// as "sn".
			JSONObject json = new JSONObject();
			String account;
			try {
				account = session.getString("account", "");
				json.accumulate("account", account);
				json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			} catch (Exception e1) {
				Log.e(TAG, e1.toString(), e1);
			}

			// The response string is passed on to onPostExecute, which treats null or "-1" as a
			// failed request.
			String requestPost = MyHttpOperate.requestGet(url.toString(), json.toString());
			return requestPost;
		}

		@Override
		protected void onPostExecute(Object o) {
			if(progressShow)
				pd.dismiss();

			// The list is rebuilt from local devices before the response is checked, so the local
			// devices still show when the server fails.
			list.clear();
			initDeviceList();
			albumAdapter.update(list);
			videoAdapter.update(list);

			if (o == null || "-1".equals(o)) {
				Toast.makeShort(getActivity(), getString(R.string.server_data_exception));
				return;
			}

			try {
				// Expected shape:
				// {"code":"0","data":[{"name","id","devices":[{"gid","alias","channel","did"}]}]}.
				JSONObject json = new JSONObject(o.toString());
				String code = json.getString("code");
				if ("0".equals(code)) {
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						DevListVO dev = new DevListVO();
						JSONObject grp = array.getJSONObject(i);
						String name = grp.getString("name");
						int id = grp.getInt("id");

						List<DevListVO> gdlist = new ArrayList<DevListVO>();
						JSONArray devices = grp.getJSONArray("devices");
						for (int j = 0; j < devices.length(); j++) {
							DevListVO listVO = new DevListVO();
							JSONObject obj = devices.getJSONObject(j);
							// Child entries take gid as their id, so children of one group share
							// the same id.
							int gid = obj.getInt("gid");
							String alias = obj.getString("alias");
							String channel = obj.getString("channel");
							String did = obj.getString("did");
							listVO.setName(alias);
							listVO.setDid(did);
							listVO.setChannel(channel);
							listVO.setId(String.valueOf(gid));
							gdlist.add(listVO);
						}

						dev.setName(name);
						dev.setId(String.valueOf(id));
						// Both id and did hold the group number, so id 7 becomes "7".
						dev.setDid(String.valueOf(id));
						dev.setList(gdlist);
						// type 2: group entry
						dev.setType(2);
						list.add(dev);

					}
					// The second refresh shows the groups after the local devices; on any other
					// code or a JSON error, the first refresh stays on screen.
					albumAdapter.update(list);
					videoAdapter.update(list);
					return;
				}
			}catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
	}
}
