/*
 * Shows the signed-in account's devices or device groups from the server in one list, and handles
 * switching tabs, switching list layout, throttled refresh, adding and deleting. Device data flows
 * from reflash through getDeviceInfo into the shared FList singleton, and the broadcast receiver
 * then edits entries by DID as state and auth results arrive. Group data flows from initGroup
 * through getGroupInfo into the groups list, which both group adapters share. isDataType picks the
 * tab, isCutHome and isGroupCutHome (persisted in default preferences) pick the adapter, and
 * progressShow with pd tracks the loading dialog. initView must run before setUpView, because
 * setUpView reads session, lv_device_info and the title views that initView binds.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceAddActivity;
import com.welteren.gcd10000.activity.DeviceLANScanActivity;
import com.welteren.gcd10000.activity.DeviceWifiHotspotActivity;
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.adapter.DeviceAdapter;
import com.welteren.gcd10000.adapter.DeviceColumnAdapter;
import com.welteren.gcd10000.adapter.GroupAdapter;
import com.welteren.gcd10000.adapter.GroupColumnAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.entity.PopupMenuVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.PopupMenuOperate;
import com.welteren.module.utils.PublicFunction;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HomeFragment extends BaseFragment implements View.OnClickListener
{

	/**
	 * Log tag used by every Log.e call in this class.
	 */
	private static final String TAG = HomeFragment.class.getSimpleName();

	/**
	 * 列表样式
	 */
	private static final int CUT_HOME_DEFAULT = 0;// 默认

	/**
	 * Only CUT_HOME_DEFAULT is tested by name; any other stored value selects the column adapter.
	 */
	private static final int CUT_HOME_COLUMN = 1;// 列表

	/**
	 * cloud ID
	 */
	private static final int MENU_CLOUD_ID = 0;

	/**
	 * 局域网扫描
	 */
	private static final int MENU_LAN_SCAN = 1;

	/**
	 * 设备一键配WIFI
	 */
	private static final int MENU_WIFI_CONFIG = 2;

	/**
	 * The two device adapters are built over flist.list(), but only the one matching isCutHome is
	 * attached and updated at a time.
	 */
	private DeviceAdapter deviceAdapter;// 设备默认布局适配器

	private GroupAdapter groupAdapter;// 组默认布局适配器

	private ListView lv_device_info;// 设备列表

	/**
	 * Shared singleton keyed by DID; initView clears it, so the list is rebuilt only from server
	 * responses.
	 */
	private FList flist;// 设备集合

	// 菜单
	private PopupMenuOperate popupMenuOperate;

	/**
	 * Stays true until the first device response arrives; onResume skips reflash while it is true,
	 * so the load started in setUpView is not repeated.
	 */
	boolean isFirstRefresh = true;

	/**
	 * Persisted under "isCutHome"; also decides which device adapter the receiver and delete
	 * handlers update.
	 */
	private int isCutHome = CUT_HOME_DEFAULT;// 设备切屏样式

	/**
	 * Persisted under "isGroupCutHome".
	 */
	private int isGroupCutHome = CUT_HOME_DEFAULT;// 组切屏样式

	/**
	 * Default preferences, holding the two layout choices and the "account" value sent with each
	 * request.
	 */
	private SharedPreferences session;// 存放本地数据

	private GroupColumnAdapter groupColumnAdapter;// 组列表布局适配器

	private DeviceColumnAdapter deviceColumnAdapter;// 设备列表布局适配器

	/**
	 * onResume reads currentIndex from it, and the delete handlers call reflush on it.
	 */
	private MainActivity activity;// 主界面Activity

	private LinearLayout ll_list_content;

	private ImageView iv_arrow;

	private TextView tv_explain;

	/**
	 * true while the group tab is selected; decides what the refresh, add and layout buttons act
	 * on.
	 */
	private boolean isDataType = false;// 是否为组

	/**
	 * Shared by both group adapters; getGroupInfo clears and refills it, and deleteGroup removes
	 * from it by position.
	 */
	List<GroupVO> groups = new ArrayList<GroupVO>();

	/**
	 * Set true when a loading dialog is shown; the first response handler clears it, so pd.dismiss
	 * runs once per show.
	 */
	private boolean progressShow = false;

	private ProgressDialog pd;

	/**
	 * Time of the last accepted manual refresh; it starts at 0, so the first tap always passes the
	 * 5000 ms check.
	 */
	private long timeLastOperate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment container attaches the returned view.
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	protected void initView()
	{
		flist = FList.getInstance();
		flist.clear();
		// The host must be a MainActivity, or this cast throws ClassCastException.
		activity = (MainActivity) getActivity();
		modifyLeftImage(R.drawable.reflush);
		showLeftOperate();
		left_operate.setOnClickListener(this);
		tv_page_title.setText(getString(R.string.home_title));
		// The plain title is hidden and the device/group tab bar is shown, with the device tab
		// selected to match isDataType = false.
		tv_page_title.setVisibility(View.GONE);
		ll_page_title.setVisibility(View.VISIBLE);
		tv_page_device.setSelected(true);
		modifyRightImage(R.drawable.add);
		showRightCutOperate();
		modifyRightCutImage(R.drawable.cut_home_list_img);
		right_cut_operate.setOnClickListener(this);
		tv_page_device.setOnClickListener(this);
		tv_page_group.setOnClickListener(this);
		right_operate.setOnClickListener(this);
		// Must be set here, because setUpView reads the saved layouts from it right away.
		session = PreferenceManager.getDefaultSharedPreferences(activity);
		lv_device_info = (ListView) getView().findViewById(R.id.lv_device_info);
		ll_list_content = (LinearLayout) getView().findViewById(R.id.ll_list_content);
		iv_arrow = (ImageView) getView().findViewById(R.id.iv_arrow);
		tv_explain = (TextView) getView().findViewById(R.id.tv_explain);
	}

	@Override
	protected void setUpView()
	{
		// Registered for the fragment's lifetime; onDestroy unregisters when isRegFilter is set.
		regFilter();
		initOperateMenu();
		// A missing key gives CUT_HOME_DEFAULT, so a first launch shows the default layout.
		isCutHome = session.getInt("isCutHome", CUT_HOME_DEFAULT);
		isGroupCutHome = session.getInt("isGroupCutHome", CUT_HOME_DEFAULT);
		// The adapters are created once; later refreshes only call update on them.
		deviceAdapter = new DeviceAdapter(getActivity(), HomeFragment.this, flist.list());
		deviceColumnAdapter = new DeviceColumnAdapter(getActivity(), HomeFragment.this, flist.list());
		groupAdapter = new GroupAdapter(getActivity(), HomeFragment.this, groups);
		groupColumnAdapter = new GroupColumnAdapter(getActivity(), HomeFragment.this, groups);
		lv_device_info.setAdapter(null);
		// right_cut_operate's selected state mirrors the layout: selected means column, and
		// onClick reads it to decide the toggle.
		if (isCutHome == CUT_HOME_DEFAULT)
		{
			right_cut_operate.setSelected(false);
			lv_device_info.setAdapter(deviceAdapter);
		}
		else
		{
			right_cut_operate.setSelected(true);
			lv_device_info.setAdapter(deviceColumnAdapter);
		}
		// Initial device load; its response sets isFirstRefresh to false.
		reflash();
	}

	private List<PopupMenuVO> menuList;

	private void initOperateMenu()
	{
		menuList = initPopupMenu();
		// Items are matched by their tag, not by position, so the cases below stay correct if
		// initPopupMenu changes the order.
		popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, 160, new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				PopupMenuVO menuVO = menuList.get(position);
				Integer tag = menuVO.getTag();
				switch (tag)
				{
					case MENU_CLOUD_ID:
						popupMenuOperate.hideLocation();
						startActivity(new Intent(getActivity(), DeviceAddActivity.class));
						break;
					case MENU_LAN_SCAN:
						popupMenuOperate.hideLocation();
						startActivity(new Intent(getActivity(), DeviceLANScanActivity.class));
						break;
					case MENU_WIFI_CONFIG:
						popupMenuOperate.hideLocation();
						startActivity(new Intent(getActivity(), DeviceWifiHotspotActivity.class));
						break;
				}
			}
		});
	}

	/**
	 * The empty placeholder (arrow and explanation) shows only on the group tab with zero groups;
	 * the device tab always shows the list, even when empty.
	 */
	private void operateEmptyGroup()
	{
		if (isDataType && groups.size() == 0)
		{
			ll_list_content.setVisibility(View.GONE);
			iv_arrow.setVisibility(View.VISIBLE);
			tv_explain.setVisibility(View.VISIBLE);
		}
		else
		{
			ll_list_content.setVisibility(View.VISIBLE);
			iv_arrow.setVisibility(View.GONE);
			tv_explain.setVisibility(View.GONE);
		}
	}

	/**
	 * Each item's tag is one of the MENU_ constants that the popup's click listener switches on.
	 */
	private List<PopupMenuVO> initPopupMenu()
	{
		List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
		menuList.add(new PopupMenuVO(MENU_CLOUD_ID, getString(R.string.menu_cloud_id), R.drawable.cloud_id, 0, 3));
		menuList.add(new PopupMenuVO(MENU_LAN_SCAN, getString(R.string.menu_lan_scan), R.drawable.lan_scan, 0, 3));
		menuList.add(new PopupMenuVO(MENU_WIFI_CONFIG, getString(R.string.menu_wifi_config), R.drawable.wifi_set, 0, 3));
		return menuList;
	}

	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		if (viewId == R.id.tv_page_device)
		{
			// Switching to the device tab sends no request; it shows what flist already holds.
			isDataType = false;
			tv_page_device.setSelected(true);
			tv_page_group.setSelected(false);
			operateEmptyGroup();
			operateDevAdapter(isCutHome);
		}
		else if (viewId == R.id.tv_page_group)
		{
			// Each visit to the group tab reloads groups; operateEmptyGroup here uses the old
			// list, and getGroupInfo calls it again after loading.
			isDataType = true;
			tv_page_device.setSelected(false);
			tv_page_group.setSelected(true);
			operateEmptyGroup();
			operateGroupAdapter(isGroupCutHome);
			initGroup();
		}
		else if (viewId == R.id.right_operate)
		{
			// On the group tab this adds a group; on the device tab it opens the add-device popup
			// anchored to this button.
			if (isDataType)
			{// 组
				startActivity(new Intent(getActivity(), GroupAddActivity.class));
			}
			else
			{
				popupMenuOperate.showLocation(v);
			}
		}
		else if (viewId == R.id.left_operate)
		{
			// Example: after a refresh at t = 10000 ms, a tap at 13000 gives 3000 < 5000 and only
			// toasts, while a tap at 15000 refreshes; rejected taps do not move timeLastOperate.
			if (System.currentTimeMillis() - timeLastOperate < 5000)
			{
				Toast.makeShort(getActivity(), R.string.operator_too_fast);
			}
			else
			{
				if (isDataType)
				{
					operateGroupAdapter(isGroupCutHome);
					initGroup();
					timeLastOperate = System.currentTimeMillis();
				}
				else
				{
					reflash();
					timeLastOperate = System.currentTimeMillis();
				}
			}
		}
		else if (viewId == R.id.right_cut_operate)
		{
			// Read before toggling: selected (column now) switches to default, not selected
			// switches to column; the operate methods then set the new state.
			boolean selected = right_cut_operate.isSelected();
			if (isDataType)
			{
				operateGroupFormat(selected);
			}
			else
			{
				operateDeviceFormat(selected);
			}
		}
	}

	/**
	 * 切屏，设备采用相应的适配器
	 */
	private void operateDeviceFormat(boolean selected)
	{
		// Flips the device layout, saves it with a synchronous commit, then attaches the matching
		// adapter without reloading data.
		if (selected)
		{
			// 默认
			isCutHome = CUT_HOME_DEFAULT;
		}
		else
		{
			// 列表
			isCutHome = CUT_HOME_COLUMN;
		}
		session.edit().putInt("isCutHome", isCutHome).commit();
		operateDevAdapter(isCutHome);
	}

	/**
	 * 切屏，组采用相应的适配器
	 */
	private void operateGroupFormat(boolean selected)
	{
		// Same toggle as operateDeviceFormat, but for the group layout and its own preference key.
		if (selected)
		{
			// 默认
			isGroupCutHome = CUT_HOME_DEFAULT;
		}
		else
		{
			// 列表
			isGroupCutHome = CUT_HOME_COLUMN;
		}
		session.edit().putInt("isGroupCutHome", isGroupCutHome).commit();
		operateGroupAdapter(isGroupCutHome);
	}

	/**
	 * Attaches the group adapter for the given layout and sets the cut button state to match; the
	 * data in groups is not reloaded here.
	 */
	private void operateGroupAdapter(int isCut)
	{
		lv_device_info.setAdapter(null);
		if (isCut == CUT_HOME_DEFAULT)
		{
			right_cut_operate.setSelected(false);
			lv_device_info.setAdapter(groupAdapter);
		}
		else
		{
			right_cut_operate.setSelected(true);
			lv_device_info.setAdapter(groupColumnAdapter);
		}
	}

	/**
	 * Device counterpart of operateGroupAdapter, working over the flist data.
	 */
	private void operateDevAdapter(int isCut)
	{
		lv_device_info.setAdapter(null);
		if (isCut == CUT_HOME_DEFAULT)
		{
			right_cut_operate.setSelected(false);
			lv_device_info.setAdapter(deviceAdapter);
		}
		else
		{
			right_cut_operate.setSelected(true);
			lv_device_info.setAdapter(deviceColumnAdapter);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads only when the home page is the current page (index 0); the adapter null checks
		// skip this when setUpView has not created them yet.
		if (activity.currentIndex == 0)
		{
			if (isDataType)
			{
				if (groupAdapter != null)
				{
					operateGroupAdapter(isGroupCutHome);
					initGroup();
				}
			}
			else
			{
				if (deviceAdapter != null)
				{
					if (!isFirstRefresh)
					{
						reflash();
						Log.e(TAG, "onResume:reflash");
					}
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so the flag guards it.
		if (isRegFilter)
		{
			getActivity().unregisterReceiver(receiver);
		}
	}

	/**
	 * Listens for four actions, each carrying the DID of the device it concerns.
	 */
	public void regFilter()
	{
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
		filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
		filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
		filter.addAction("com.welteren.gcd10000.RET_AUTH");
		getActivity().registerReceiver(receiver, filter);
	}

	// Fragment是否注册BroadCast
	boolean isRegFilter = false;

	/**
	 * Edits flist entries by DID and then refreshes only the device adapter that is currently
	 * attached.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.welteren.gcd10000.TOO_MANY_CLIENT"))
			{
				// Marks the device as having too many clients; this branch does not refresh an
				// adapter.
				String DID = intent.getStringExtra("DID");
				DeviceVO deviceVO = flist.getDeviceVOById(DID);
				deviceVO.setTooMany(true);
				flist.update(deviceVO);
			}
			else if (intent.getAction().equals("com.welteren.gcd10000.RET_AUTH"))
			{
				String strAuth = intent.getStringExtra("result");
				String DID = intent.getStringExtra("DID");
				// Any result other than "ok", including a missing extra, sets the flag to true;
				// "ok" sets it to false.
				if (!"ok".equals(strAuth))
				{
					flist.setValidPwd(DID, true);
				}
				else
				{
					flist.setValidPwd(DID, false);
				}
				if (isCutHome == CUT_HOME_DEFAULT)
				{
					deviceAdapter.update(flist.list());
				}
				else
				{
					deviceColumnAdapter.update(flist.list());
				}
				Log.e(TAG, "DID= " + DID + ", retAuth:" + strAuth);
			}
			else if (intent.getAction().equals("com.welteren.gcd10000.GET_DEVICES_STATE"))
			{
				String DID = intent.getStringExtra("DID");
				int status = intent.getIntExtra("status", 0);
				// Ignores DIDs that are not in flist; for known ones it stores the new status.
				if (flist.isLocalDevice(DID))
				{
					flist.setState(DID, status);
					if (Constants.DeviceState.ONLINE == status)
					{
						DeviceVO vo = flist.getDeviceVOById(DID);
						// When a device comes online, verification starts with its stored username
						// and password, sending "" when the password is empty.
						DevicesManage.getInstance().verification(vo.getDid(), vo.getUsername(), Tools.isEmpty(vo.getPassword()) ? "" : vo.getPassword());
					}
					if (isCutHome == CUT_HOME_DEFAULT)
					{
						deviceAdapter.update(flist.list());
					}
					else
					{
						deviceColumnAdapter.update(flist.list());
					}
				}
			}
		}
	};

	/**
	 * 删除设备
	 */
	@SuppressLint("HandlerLeak")
	public void deleteDevice(final DeviceVO deviceVO, final int position)
	{
		// Asks for confirmation, then calls the remove-device endpoint; only code "0" with data
		// "1" removes the device locally, and the dialog is dismissed whichever button was
		// pressed.
		PublicFunction.showDialog(getResources().getString(R.string.alert_info), getResources().getString(R.string.delete_device_ok), getResources().getString(R.string.cancel), getResources().getString(R.string.ok), getActivity(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (DialogInterface.BUTTON_POSITIVE == which)
				{
					progressShow = true;
					pd = Utils.loading(activity, getString(R.string.loading));
					StringBuffer url = new StringBuffer();
					// The device's server id becomes the last path segment, e.g. id 42 gives
					// REMOVE_DEVICE + "/42".
					url.append(ErpConstants.REMOVE_DEVICE).append("/").append(deviceVO.getId());
					MyHttpOperate.request(new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (progressShow)
							{
								progressShow = false;
								pd.dismiss();
							}
							// A what of -1 is treated as a failed request; otherwise msg.obj holds
							// the response text.
							if (msg.what == -1)
							{
								Toast.makeShort(activity, getString(R.string.server_data_exception));
							}
							else
							{
								try
								{
									JSONObject json = new JSONObject(msg.obj.toString());
									String code = json.getString("code");
									String data = json.getString("data");
									// getString throws JSONException when a key is missing, which
									// lands in the catch below and shows the same error toast.
									if ("0".equals(code) && "1".equals(data))
									{
										// position must be the device's index in flist as shown by
										// the adapter that called this.
										FList.getInstance().delete(deviceVO, position);
										if (isCutHome == CUT_HOME_DEFAULT)
										{
											deviceAdapter.update(flist.list());
										}
										else
										{
											deviceColumnAdapter.update(flist.list());
										}
										// Groups are reloaded too, because their device lists come
										// from the server.
										initGroup();
										activity.reflush();
									}
								}
								catch (Exception e)
								{
									Log.e(TAG, e.toString(), e);
									Toast.makeShort(activity, getString(R.string.server_data_exception));
								}
							}
						}
					}, url.toString(), 1, null);
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * 删除组
	 */
	@SuppressLint("HandlerLeak")
	public void deleteGroup(final GroupVO mGroupVO, final int position)
	{
		// Sends sn, account and gid as a JSON body, with no loading dialog; a failed request (what
		// -1) ends silently.
		PublicFunction.showDialog(getString(R.string.alert_info), getString(R.string.delete_device_ok), getString(R.string.cancel), getString(R.string.ok), getActivity(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (DialogInterface.BUTTON_POSITIVE == which)
				{
					try
					{
						StringBuffer url = new StringBuffer();
						url.append(ErpConstants.REMOVE_GROUP);
						JSONObject json = new JSONObject();
						// On a new object with distinct keys, accumulate behaves like put.
						json.accumulate("sn", mGroupVO.getSn());
						json.accumulate("account", mGroupVO.getAccount());
						json.accumulate("gid", mGroupVO.getId());
						MyHttpOperate.request(new Handler()
						{
							@Override
							public void handleMessage(Message msg)
							{
								if (msg.what != -1)
								{
									try
									{
										JSONObject json = new JSONObject(msg.obj.toString());
										String code = json.getString("code");
										String data = json.getString("data");
										if ("0".equals(code) && "1".equals(data))
										{
											// position must be the group's index in groups as the
											// calling adapter shows it.
											groups.remove(position);
											// Re-checked after removal, so deleting the last group
											// shows the empty placeholder.
											operateEmptyGroup();
											groupAdapter.update(groups);
											groupColumnAdapter.update(groups);
											activity.reflush();
										}
									}
									catch (Exception e)
									{
										Log.e(TAG, e.toString(), e);
										Toast.makeShort(activity, getString(R.string.server_data_exception));
									}
								}
							}
						}, url.toString(), 1, json.toString());
					}
					catch (Exception e)
					{
					}
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows a loading dialog and posts the account and app key as JSON; getGroupInfo handles the
	 * response.
	 */
	@SuppressLint("HandlerLeak")
	private void initGroup()
	{
		try
		{
			progressShow = true;
			pd = Utils.loading(activity, getString(R.string.data_loading));
			StringBuffer url = new StringBuffer();
			url.append(ErpConstants.FIND_GROUP);
			JSONObject json = new JSONObject();
			// An empty string is sent when no account has been saved.
			String account = session.getString("account", "");
			json.accumulate("account", account);
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			MyHttpOperate.request(new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					getGroupInfo(msg);
				}
			}, url.toString(), 1, json.toString());
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * A failed request keeps the old groups and just refreshes the views; code "0" replaces groups
	 * entirely; any other code leaves everything as it is.
	 */
	private void getGroupInfo(Message msg)
	{
		if (progressShow)
		{
			progressShow = false;
			pd.dismiss();
		}
		if (msg.what == -1)
		{
			Toast.makeShort(getActivity(), getString(R.string.server_data_exception));
			operateEmptyGroup();
			groupAdapter.update(groups);
			groupColumnAdapter.update(groups);
		}
		else
		{
			try
			{
				JSONObject json = new JSONObject(msg.obj.toString());
				String code = json.getString("code");
				if ("0".equals(code))
				{
					// Cleared before refilling so that repeated loads do not duplicate groups.
					groups.clear();
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); i++)
					{
						GroupVO groupVO = new GroupVO();
						JSONObject grp = array.getJSONObject(i);
						String name = grp.getString("name");
						String sn = grp.getString("sn");
						String account = grp.getString("account");
						int id = grp.getInt("id");
						List<GroupDeviceVO> gdlist = new ArrayList<GroupDeviceVO>();
						// Every key read from a group or device entry is required; one missing key
						// throws and ends parsing in the catch.
						JSONArray devices = grp.getJSONArray("devices");
						for (int j = 0; j < devices.length(); j++)
						{
							GroupDeviceVO deviceVO = new GroupDeviceVO();
							JSONObject obj = devices.getJSONObject(j);
							int gid = obj.getInt("gid");
							String alias = obj.getString("alias");
							String did = obj.getString("did");
							String channel = obj.getString("channel");
							String username = obj.getString("username");
							String pwd = obj.getString("pwd");
							deviceVO.setAlias(alias);
							deviceVO.setChannel(channel);
							deviceVO.setGid(gid);
							deviceVO.setDid(did);
							deviceVO.setUsername(username);
							deviceVO.setPwd(pwd);
							gdlist.add(deviceVO);
						}
						groupVO.setDevices(gdlist);
						groupVO.setName(name);
						groupVO.setId(id);
						groupVO.setAccount(account);
						groupVO.setSn(sn);
						groups.add(groupVO);
					}
					// Both adapters are updated so that switching layout later shows the current
					// groups.
					operateEmptyGroup();
					groupAdapter.update(groups);
					groupColumnAdapter.update(groups);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, e.toString(), e);
			}
		}
	}

	/**
	 * Fetches the account's devices with a query of the form FIND_DEVICE_BY_ACCOUNT + "?sn=" + app
	 * key + "&account=" + saved account; getDeviceInfo handles the response.
	 */
	@SuppressLint("HandlerLeak")
	public void reflash()
	{
		progressShow = true;
		pd = Utils.loading(activity, getString(R.string.data_loading));
		StringBuffer url = new StringBuffer();
		url.append(ErpConstants.FIND_DEVICE_BY_ACCOUNT).append("?");
		url.append("sn=").append(ErpConstants.WELTEREN_APPKEY);
		url.append("&account=").append(session.getString("account", ""));
		MyHttpOperate.request(new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				getDeviceInfo(msg);
			}
		}, url.toString(), 1, null);
	}

	/**
	 * Sets isFirstRefresh false even when the request fails, so later onResume calls reload the
	 * devices.
	 */
	private void getDeviceInfo(Message msg)
	{
		try
		{
			isFirstRefresh = false;
			if (progressShow)
			{
				progressShow = false;
				pd.dismiss();
			}
			if (msg.what == -1)
			{
				Toast.makeShort(activity, getString(R.string.server_data_exception));
			}
			else
			{
				String userId = NpcCommon.getUserID(activity);
				String obj = msg.obj.toString();
				JSONObject json = new JSONObject(obj);
				JSONArray array = json.getJSONArray("data");
				// An empty array only shows a toast and leaves flist as it was.
				if (array != null && array.length() > 0)
				{
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject res = array.getJSONObject(i);
						String did = res.getString("did");
						String username = res.getString("username");
						String pwd = res.getString("pwd");
						String alias = res.getString("alias");
						int id = res.getInt("id");
						DeviceVO device = new DeviceVO();
						device.setDid(did);
						device.setUserId(userId);
						device.setId(id);
						device.setUsername(username);
						device.setPassword(pwd);
						device.setName(alias);
						// Each device starts as ONLINING; the GET_DEVICES_STATE branch of the
						// receiver replaces the state for each DID.
						device.setIsOnline(Constants.DeviceState.ONLINING);
						device.setTooMany(false);
						device.setValidPwd(false);
						flist.put(device);
					}
					if (isCutHome == CUT_HOME_DEFAULT)
					{
						deviceAdapter.update(flist.list());
					}
					else
					{
						deviceColumnAdapter.update(flist.list());
					}
					// Called after the adapter shows the ONLINING entries.
					flist.updateOnlineState();
				}
				else
				{
					Toast.makeShort(activity, getString(R.string.no_find_device_data));
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString(), e);
			Toast.makeShort(activity, getString(R.string.server_data_exception));
		}
	}
}
