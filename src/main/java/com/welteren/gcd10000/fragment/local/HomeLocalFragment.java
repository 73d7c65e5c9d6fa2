/*
 * Runs the local device screen. Devices stored for the current user are loaded from DBManager into
 * the FList singleton and shown through one of two adapters, a list layout or a column layout
 * chosen by the saved isCutHome preference. A broadcast receiver updates each device's online
 * state, password result and client-limit flag and refreshes both adapters; an ONLINE state also
 * starts verification through DevicesManage. Pull-to-refresh starts a LAN search through
 * ShakeManager aimed at the Wi-Fi broadcast address, and mHandler turns qualifying search results
 * into stored devices. initView must precede setUpView, which sets wifiManager and host before any
 * refresh can use them.
 */
package com.welteren.gcd10000.fragment.local;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceAddActivity;
import com.welteren.gcd10000.activity.DeviceLANScanActivity;
import com.welteren.gcd10000.activity.DeviceWifiHotspotActivity;
import com.welteren.gcd10000.activity.MainLocalActivity;
import com.welteren.gcd10000.adapter.DeviceLocalAdapter;
import com.welteren.gcd10000.adapter.DeviceLocalColumnAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.PopupMenuVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.widget.PopupMenuOperate;
import com.welteren.module.customview.MyListView;
import com.welteren.module.utils.PublicFunction;
import com.lingdian.common.tools.util.Tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HomeLocalFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = HomeLocalFragment.class.getSimpleName();

    private TextView tv_list_explain;
    private MyListView lv_device_info;
    private DeviceLocalAdapter deviceAdapter;
    private DeviceLocalColumnAdapter deviceColumnAdapter;
    private SharedPreferences session;
    private MainLocalActivity activity;
    private FList flist;
    private PopupMenuOperate popupMenuOperate;
    /**
     * 菜单表中的值和标签
     */
    private static final int MENU_CLOUD_ID      = 0x00;
    private static final int MENU_LAN_SCAN      = 0x01;
    private static final int MENU_WIFI_CONFIG   = 0x02;
    private WifiManager wifiManager;
    /**
     * Read by the search-result case. It stays null until initTask runs with Wi-Fi on, and while
     * it is null no found device is added.
     */
    private String ssid;// wifi名
    boolean isFirstRefresh=true; 
    /**
     * The subnet broadcast address from allowMulticast; its host address is handed to ShakeManager
     * as the search target.
     */
    InetAddress host;
    
    /**
     * Time of the last accepted manual refresh. It starts at 0, so the first press always passes
     * the 5000 ms check.
     */
    private long timeLastOperate;
    
    /**
     * Created once and acquired on each allowMulticast call; onDestroy releases it until it is no
     * longer held.
     */
    WifiManager.MulticastLock multicastLock;
    /**
     * Message codes for mHandler, which also handles the literal codes 0x11 and 0x12.
     */
    private static final int RADARDING_START        = 0x01;
    private static final int TIMEOUT_SHOWDIALOG     = 0x02;
    /**
     * 0 shows deviceAdapter and 1 shows deviceColumnAdapter. The value is persisted under the
     * preference key isCutHome.
     */
    private int isCutHome = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    protected void initView() {
        flist = FList.getInstance();
        // FList is a singleton, so clearing it here drops devices left by an earlier instance
        // before reflush refills it.
        flist.clear();
        // The hosting activity must be a MainLocalActivity, or this cast throws.
        activity = (MainLocalActivity) getActivity();
        modifyLeftReflush(R.drawable.reflush);
        left_operate_reflush.setVisibility(View.VISIBLE);
        showLeftOperate();
        // 设置标题及按钮相关
        tv_page_title.setText(getString(R.string.local_device));
        right_operate.setOnClickListener(this);
        modifyRightImage(R.drawable.add);
        
        // 设置列表显示或按钮相关
        showRightCutOperate();
        modifyRightCutImage(R.drawable.cut_home_list_img);
        right_cut_operate.setOnClickListener(this);
        
        left_operate_reflush.setOnClickListener(this);
        left_operate.setOnClickListener(this);

        lv_device_info = (MyListView) getView().findViewById(R.id.lv_device_info);
        tv_list_explain = (TextView)getView().findViewById(R.id.tv_list_explain);
        session = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void setUpView() {
        // Also sets isRegFilter, so that onDestroy knows to unregister the receiver.
        regFilter();

        //加载列表模式切换
        isCutHome = session.getInt("isCutHome", 0);
        deviceAdapter = new DeviceLocalAdapter(activity, this);
        deviceColumnAdapter=new DeviceLocalColumnAdapter(activity, this);
        if (isCutHome == 0){
            lv_device_info.setAdapter(deviceAdapter);
            right_cut_operate.setSelected(false);
        } else {
            lv_device_info.setAdapter(deviceColumnAdapter);
            right_cut_operate.setSelected(true);
        }
        // Writing the read value straight back stores the default 0 on first launch, so the key
        // exists from then on.
        session.edit().putInt("isCutHome", isCutHome).commit();

        // 将list添加进入弹出窗口中
        final List<PopupMenuVO> menuList = initPopupMenu();
        // The click handler switches on the tapped entry's tag rather than its position. Each
        // choice hides the popup before starting its activity.
        popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, 160,new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                PopupMenuVO menuVO = menuList.get(position);
                Integer tag = menuVO.getTag();
                switch (tag) {
                case MENU_CLOUD_ID:
                    popupMenuOperate.hideLocation();
                    startActivity(new Intent(getActivity(),DeviceAddActivity.class));
                    break;
                case MENU_LAN_SCAN:
                    popupMenuOperate.hideLocation();
                    startActivity(new Intent(getActivity(),DeviceLANScanActivity.class));
                    break;
                case MENU_WIFI_CONFIG:
                    popupMenuOperate.hideLocation();
                    startActivity(new Intent(getActivity(),DeviceWifiHotspotActivity.class));
                    break;
                }
            }
        });
        // This call also assigns wifiManager, which initTask needs, so no refresh may run before
        // this line.
        host=allowMulticast();
        lv_device_info.setonRefreshListener(new MyListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // initTask runs on a background thread. The search start reaches ShakeManager
                // through mHandler, so that part runs on mHandler's looper. Any exception is
                // swallowed.
                new AsyncTask<Void, Void, Void>() {

                    protected Void doInBackground(Void... params) {
                        try {
                            initTask(getString(R.string.getting_update_later));
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                    }
                }.execute();
            }
        });
        // Loads the stored devices at once, without waiting for any LAN search.
        reflush();
    }
    /**
     * With Wi-Fi off, a toast is shown and the search ends. Otherwise the SSID is kept for the VIEWCAM- check on
     * search results, and the search is started.
     */
    public void initTask(final String text) {
        if(!wifiManager.isWifiEnabled()){
            Toast.makeShort(activity, getString(R.string.wifi_not_connected));
            // TIMEOUT_SHOWDIALOG ends the pull-to-refresh animation, which would otherwise keep
            // running when Wi-Fi is off.
            mHandler.sendEmptyMessage(TIMEOUT_SHOWDIALOG);
        }else{
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ssid=wifiInfo.getSSID();
        Message msg=new Message();
        msg.what=RADARDING_START;
        mHandler.sendMessage(msg);
        }

    }
    private InetAddress allowMulticast() {
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);  
        if (multicastLock == null)
        {
            this.multicastLock = wifiManager.createMulticastLock("multicast.test");
        }
        DhcpInfo dhcp = wifiManager.getDhcpInfo();  
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;  
        byte[] quads = new byte[4];  
        for (int k = 0; k < 4; k++){  
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);  
        }
        multicastLock.acquire();
       InetAddress inetAddress = null;
       try {  
           inetAddress = InetAddress.getByAddress(quads);  
       } catch (UnknownHostException e) {  
           e.printStackTrace();  
       }  
       return inetAddress;
    }
    
    /**
     * Entries appear in the popup in this order. The click handler matches each entry by its tag,
     * so reordering entries keeps each entry's action.
     */
    private List<PopupMenuVO> initPopupMenu() {
        List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
        menuList.add(new PopupMenuVO(MENU_CLOUD_ID, getString(R.string.menu_cloud_id), R.drawable.cloud_id, 0, 3));
        menuList.add(new PopupMenuVO(MENU_LAN_SCAN, getString(R.string.menu_lan_scan), R.drawable.lan_scan, 0, 3));
        menuList.add(new PopupMenuVO(MENU_WIFI_CONFIG, getString(R.string.menu_wifi_config), R.drawable.wifi_set, 0, 3));
        return menuList;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View view) {
        int vId = view.getId();
        if (vId == R.id.right_operate) {
            // 显示弹出窗口
            popupMenuOperate.showLocation(view);
        }else if(vId == R.id.left_operate){
            getActivity().finish();
        }else if (vId == R.id.left_operate_reflush) {
            // Throttles manual refresh: a press within 5000 ms of the last accepted one only shows
            // a toast. Example: a press accepted at t and another at t+3000 means the second is
            // refused; a press at t+5000 is accepted and resets t.
            if(System.currentTimeMillis()-timeLastOperate>=5000){
                reflush();
                timeLastOperate=System.currentTimeMillis();
            }else{
                Toast.makeShort(getActivity(), R.string.operator_too_fast);
            }
        } else if (vId == R.id.right_cut_operate) {
            // The button's selected state mirrors the current layout, and operateDeviceFormat
            // inverts it. Selected (column) switches to 0 (list), and unselected switches to 1
            // (column).
            boolean selected = right_cut_operate.isSelected();  
            operateDeviceFormat(selected);
        }
    }

    private void operateDeviceFormat(boolean selected) {
        if (selected) {
            isCutHome = 0;
        } else {
            isCutHome = 1;
        }
        session.edit().putInt("isCutHome", isCutHome).commit();
        //设备列表管理
        operateDevAdapter(isCutHome);
    }

    /**
     * Keeps the button's selected state and the attached adapter in step. setUpView does the same
     * for the saved value at start.
     */
    private void operateDevAdapter(int isCut) {

        if (isCut == 0) {
            right_cut_operate.setSelected(false);
            lv_device_info.setAdapter(deviceAdapter);
        } else {
            right_cut_operate.setSelected(true);
            lv_device_info.setAdapter(deviceColumnAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only while the activity is on index 0 and at least one adapter has been created in
        // setUpView.
        if (this.activity.currentIndex == 0
                && (deviceAdapter != null || deviceColumnAdapter != null)) {
            showInfo();
            flist.updateOnlineState();
        }

    }

    private void showInfo() {
        // The explanation text shows only while FList holds no devices.
        if(flist.size()<=0){
            tv_list_explain.setVisibility(View.VISIBLE);
        }else{
            tv_list_explain.setVisibility(View.GONE);
        }
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if regFilter ran. The loop keeps releasing because each allowMulticast
        // call acquired the lock once, and a reference-counted multicast lock stays held until
        // every acquire is released.
        if (isRegFilter)
            getActivity().unregisterReceiver(receiver);
        while (multicastLock != null && multicastLock.isHeld())
            multicastLock.release();
    }

    boolean isRegFilter = false;
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");// 更新设备状态
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");// 回调设备信息
        filter.addAction("com.welteren.gcd10000.RET_AUTH");// 验证密码
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
             // Each branch changes FList by DID and then refreshes both adapters, so whichever
             // layout is attached shows the change. In this branch getDeviceVOById must find the
             // DID, because its result is dereferenced.
             if (intent.getAction().equals("com.welteren.gcd10000.TOO_MANY_CLIENT")) {//超过相应的配额
                String DID = intent.getStringExtra("DID");
                DeviceVO deviceVO=flist.getDeviceVOById(DID);
                deviceVO.setTooMany(true);
                flist.update(deviceVO);
                deviceAdapter.update();
                deviceColumnAdapter.update();
            }else if(intent.getAction().equals("com.welteren.gcd10000.RET_AUTH")){//验证密码回调
                String strAuth = intent.getStringExtra("result");
                String DID = intent.getStringExtra("DID");
                // validPwd becomes false on "ok" and true on any other result, including a missing
                // extra. Calling equals on the literal avoids dereferencing a null result.
                if("ok".equals(strAuth)){
                    flist.setValidPwd(DID,false);
                }else{
                    flist.setValidPwd(DID,true);
                }
                Log.e(TAG, "DID= "+DID +", retAuth:"+strAuth);
            }else if(intent.getAction().equals("com.welteren.gcd10000.GET_DEVICES_STATE")){//更新设备状态
                String DID = intent.getStringExtra("DID");
                int status = intent.getIntExtra("status", 0);
                // Broadcasts for DIDs that are not local devices are ignored. Status ONLINE triggers
                // verification, with "" sent when the stored password is empty.
                if(flist != null && flist.isLocalDevice(DID)){
                    flist.setState(DID, status);
                    if(Constants.DeviceState.ONLINE == status){
                        DeviceVO vo=flist.getDeviceVOById(DID);
                        DevicesManage.getInstance().verification(vo.getDid(),vo.getUsername(),Tools.isEmpty(vo.getPassword()) ? "" : vo.getPassword());
                    }
                    deviceAdapter.update();
                    deviceColumnAdapter.update();
                }
            }
        }
    };

    /**
     * Asks for confirmation first. Only the positive button removes the device from the database
     * (keyed by current user and DID), from FList at the given position and from both adapters,
     * then refreshes the empty hint and the activity. Every button dismisses the dialog.
     */
    @SuppressLint("HandlerLeak")
    public void deleteDevice(final DeviceVO deviceVO,final int position) {
        //选择界面
        DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (which == DialogInterface.BUTTON_POSITIVE) {
                  DeviceVO vo = new DeviceVO(NpcCommon.getUserID(activity), deviceVO.getDid());
                  DBManager.deleteDevices(activity, vo);
                  flist.delete(deviceVO,position);
                  deviceAdapter.update();
                  deviceColumnAdapter.update();
                  showInfo();
                  activity.reflush();
              }
              dialog.dismiss();
            }
        };
        PublicFunction.showDialog(getResources().getString(R.string.alert_info), getResources().getString(R.string.delete_device_ok), getResources().getString(R.string.cancel), getResources().getString(R.string.ok), getActivity(), listener);
    }
    
    /** 刷新列表 */
    @SuppressLint("HandlerLeak")
    public void reflush() {
        // Every loaded device starts ONLINING, not too-many and with validPwd false, so old state
        // is not shown until updateOnlineState brings new values.
        List<DeviceVO> devices = DBManager.findDevices(activity,new DeviceVO(NpcCommon.getUserID(activity), null));
        for (DeviceVO vo : devices) {
            vo.setIsOnline(Constants.DeviceState.ONLINING);
            vo.setTooMany(false);
            vo.setValidPwd(false);// 密码状态
            flist.put(vo);
        }
        showInfo();
        // The adapters redraw before updateOnlineState is called, so devices show the reset state
        // until GET_DEVICES_STATE broadcasts change it.
        deviceAdapter.update();
        deviceColumnAdapter.update();
        flist.updateOnlineState();// 刷新设备
    }
    /**
     * The handler is bound to the looper of the thread that constructs the fragment, so messages
     * sent from initTask's background thread are handled there. Returning false lets
     * Handler.handleMessage run as well; a plain Handler does nothing there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
            case RADARDING_START:
                // This handler is passed in so search output can come back as messages. The search
                // runs for 3000 ms against host's address.
                ShakeManager.getInstance().setHandler(mHandler);
                ShakeManager.getInstance().setSearchTime(3 * 1000);
                ShakeManager.getInstance().setAddress(host.getHostAddress());
                ShakeManager.getInstance().shaking();
            break;
            case 0x11://用于测试
                lv_device_info.onRefreshComplete();
                Log.e(TAG, "测试是否显示");
                break;
            case 0x12:// 搜索结果
                // The result is a JSON string with ip and DID keys. Any parse error, missing key
                // or out-of-range substring is caught and only printed.
                String strInfo = msg.obj.toString();
                    if (!Tools.isEmpty(strInfo)){
                        try {
                            JSONObject json = new JSONObject(strInfo);
                            String ip = json.getString("ip");
                            String did = json.getString("DID");
                            DeviceVO deviceVO = FList.getInstance().isDeviceVO(did);
                            // A DID qualifies when FList has no entry for it, its characters at
                            // indices 1 to 4 read ZWYZ, its length is 17 or 19, and it is not
                            // already a local device.
                            if(deviceVO==null&&!Tools.isEmpty(did)&&"ZWYZ".equals(did.substring(1,5))&&(did.length()==19||did.length()==17)&&!FList.getInstance().isLocalDevice(did)){
                                // The name is six characters: indices 7 to 12 when the DID
                                // contains a dash, and indices 6 to 11 otherwise. Example: a
                                // 17-character DID without a dash yields its characters 6 through
                                // 11.
                                String name = did.contains("-") ? did.substring(7, 13) : did.substring(6, 12);
                                // Found devices are added only while the SSID contains "VIEWCAM-",
                                // as user "admin" with an empty password. Otherwise the refresh
                                // waits for TIMEOUT_SHOWDIALOG.
                                if(!Tools.isEmpty(ssid)&&ssid.contains("VIEWCAM-")){
                                    DeviceVO vo = new DeviceVO(NpcCommon.getUserID(activity), did, name, "admin" , "");
                                    DBManager.addDevice(activity, vo);
                                    flist.insert(vo);
                                    deviceAdapter.update();
                                    deviceColumnAdapter.update();
                                    showInfo();
                                    lv_device_info.onRefreshComplete();
                                }
                                // Logged for every qualifying DID, whether or not the SSID check
                                // let it be added.
                                Log.i(TAG, "search-result:ip="+ip+",DID="+did);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                break;
            case TIMEOUT_SHOWDIALOG:
                // 超时，结束刷新
                lv_device_info.onRefreshComplete();
                break;
            }
            return false;
        }
    });
    /**
     * 将扫描到的设备加入列表，密码为空时设为空字符串
     */
    public void addLocalhostDevice(Map<String, DeviceVO> deviceMap) {
        if (!deviceMap.isEmpty()) {
            Set<Map.Entry<String, DeviceVO>> entrySet = deviceMap.entrySet();
            for (Map.Entry<String, DeviceVO> entry : entrySet) {
                DeviceVO value = entry.getValue();
                if (value.getPassword() == null)
                    value.setPassword("");
                // Unlike reflush, this does not reset the device's state and does not refresh the
                // adapters or the empty hint.
                flist.put(value);
            }
        }
    }
}
