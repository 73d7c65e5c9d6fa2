/*
 * Runs a ShakeManager search, lists the devices it reports, and returns the picked one's DID and
 * IP to the caller with RESULT_OK. setUpView registers the handler with ShakeManager and starts
 * the search. Replies arrive as message 18 holding JSON, which the handler filters and appends to
 * list, shown through SearchResultListAdapter. Two five-second delays run side by side:
 * searchRunnable hides the progress bar if no reply has done so, and a Timer shows the no-result
 * mask while list is still empty. A "list" of ChannalInfo in the intent fills selectDid and
 * changes both the reply filter and the item-click check.
 */
package com.welteren.c365.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.LogManager;
import com.welteren.c365.util.ToastUtil;
import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.global.FList;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceLanSearchActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

	/**搜索设备**/
	private static final String TAG = "DeviceLanSearchActivity";

	/** 扫描准备 **/
	private static final int SEARCH_PREPARE = 100;
	
	/**搜索完成**/
	private static final int SEARCH_FINISHED = 120;

	/**
	 * DID and IP are the JSON keys read from each reply and also the extra keys of the returned
	 * intent; CHUM names the optional channel-count field.
	 */
	public static final String DID = "DID";
	public static final String IP = "ip";
	public static final String PORT = "6060";
	public static final String CHUM = "chum";
	public static final String IP_CONNECT = ":";
	
	private GoogleApiClient client;
	private ListView listView;
	private ProgressBar progressBar;
	private RelativeLayout scanResultMask;
	private TextView tvCount;
	
	private SearchResultListAdapter resultListAdapter;
	/**
	 * list holds the rows in display order. resultMap, keyed by IP, rejects a second reply from an
	 * IP that is already listed.
	 */
	private List<SearchResult> list = new ArrayList<SearchResult>();
	private Map<String, String> resultMap = new HashMap<String, String>();
	private String count;

	private Timer timer;

	/**
	 * Non-null only when the intent carried a "list". It then holds the UID of every ChannalInfo
	 * in it.
	 */
	public List<String> selectDid;
	public List<ChannalInfo> selectList;
	
	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_lan_search);
	}

	@Override
	public void setUpView() {
		listView = (ListView) findViewById(R.id.lan_search_listview);
		scanResultMask = (RelativeLayout) findViewById(R.id.rl_scan_result_mask);

		progressBar = (ProgressBar) findViewById(R.id.window_progressbar);

		resultListAdapter = new SearchResultListAdapter(this);
		listView.setAdapter(resultListAdapter);
		Intent intent = getIntent();
		if(intent!=null){
			selectList=(List<ChannalInfo>) intent.getSerializableExtra("list");
			if(selectList!=null){
				selectDid=new ArrayList<String>();
				for(ChannalInfo channalInfo:selectList){
					String uid=channalInfo.getUID();
					selectDid.add(uid);
				}
			}
		}
		// Format string filled with list.size() each time the count label is refreshed.
		count=getResources().getString(R.string.acti_lan_search_count);
		// Replies come back through handler, so it is registered before the first search starts.
		ShakeManager.getInstance().setHandler(handler);
		ShakeManager.getInstance().setSearchTime(10*1000);
		startShaking();
	}
	
	/**
	 * Also called by the refresh button. Any earlier Timer is cancelled first, so only one
	 * empty-result check is pending.
	 */
	private void startShaking(){
		// SEARCH_PREPARE shows the progress bar and reschedules searchRunnable for five seconds
		// later.
		handler.sendEmptyMessage(SEARCH_PREPARE);
		if(!ShakeManager.getInstance().shaking()){
		}
		if(timer!=null){  
		    timer.cancel();  
		}  
		timer=new Timer();
		timer.schedule(new TimerTask() {  
		    @Override  
		    public void run() {  
		        // Runs on the Timer's own thread, so it only posts 9999 and leaves the view change
		        // to handler.
		        if(list!=null&&list.size()==0){
		        	Message msg=new Message();
		        	msg.what=9999;
		        	handler.sendMessage(msg);
		        }  
		    }  
		}, 5000);

	}

	@Override
	public void setUpListeners() {
		findViewById(R.id.iv_left_back).setOnClickListener(this);
		findViewById(R.id.iv_right_back).setOnClickListener(this);
		tvCount =(TextView) findViewById(R.id.acti_lan_search_count);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Created during activity construction with no looper argument, so it runs on the main thread,
	 * where every list and view change below happens.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 18:
				// Any non-empty reply ends the waiting state before it is parsed, so the progress
				// bar goes away even if the reply is then rejected.
				String obj = msg.obj.toString();
				if(!TextUtils.isEmpty(obj)) {
					try {
						handler.removeCallbacks(searchRunnable);
						handler.sendEmptyMessage(SEARCH_FINISHED);
						JSONObject json = new JSONObject(obj);
						String ip  = json.getString(IP);
						String did = json.getString(DID);
						String chnum = json.optString(CHUM);
						if(!TextUtils.isEmpty(did)&&!TextUtils.isEmpty(ip))
							//to check the device	
							if("ZWYZ".equals(did.substring(1,5))||did.length() == 20||"GLSP".equals(did.substring(1,5))){
								// In add mode, devices FList already has are skipped, by DID or by
								// the "p6s---<ip>:6060" key, and so is every 20-character DID.
								if(selectDid==null){	
									if(FList.getInstance().isLocalDevice(did)||did.length() == 20){
										break;
									}
									if(FList.getInstance().isLocalDevice("p6s---"+ip+":6060")){
										Log.e("test_ip", did+" "+ip);
										break;
									}
								}
								if(!resultMap.containsKey(ip)&&ip.length()<=15&&
											(selectDid==null||(!selectDid.contains(did)&&(chnum==null||chnum.equals("")||Integer.parseInt(chnum)<=1)))){
									// Hides the no-result mask in case the Timer already showed
									// it.
									scanResultMask.setVisibility(View.GONE);
									resultMap.put(ip, did);
									list.add(new SearchResult(did,ip));
									tvCount.setText(String.format(count, list.size()));
									resultListAdapter.notifyDataSetChanged();
								}
							}
					} catch(Exception e) {
						LogManager.i(TAG, e.getMessage());
					}
				}
				break;
			// Until SEARCH_FINISHED, the mask is hidden and the list is replaced by the progress
			// bar.
			case SEARCH_PREPARE:
				if(scanResultMask.getVisibility() == View.VISIBLE) {
					scanResultMask.setVisibility(View.GONE);
				}
				progressBar.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				handler.removeCallbacks(searchRunnable);
				handler.postDelayed(searchRunnable, 5 * 1000);
				break;
			// Reached from the first reply or from searchRunnable. It reveals the list only if the
			// progress bar is still showing, then refreshes the count and the rows.
			case SEARCH_FINISHED:
				if(progressBar.getVisibility() == View.VISIBLE){
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				tvCount.setText(String.format(count, list.size()));
				resultListAdapter.notifyDataSetChanged();
				break;
			// Posted by the Timer when five seconds pass and list is still empty.
			case 9999:
				if(scanResultMask.getVisibility() == View.GONE){
					scanResultMask.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Taps that DoubleClickAble reports as too quick are ignored.
		if(!DoubleClickAble.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.iv_left_back:
				this.finish();
				break;
			case R.id.iv_right_back:
				// Only the count text is cleared. list and resultMap keep earlier results, so IPs
				// already found are not added again.
				tvCount.setText("");
				startShaking();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Ends the waiting state when no reply arrived within five seconds. It does nothing if a reply
	 * already hid the progress bar.
	 */
	Runnable searchRunnable = new Runnable() {

		@Override
		public void run() {
			if(progressBar.getVisibility() == View.VISIBLE){
				handler.sendEmptyMessage(SEARCH_FINISHED);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		String uid = list.get(position).getUID();
		String ip = list.get(position).getIP();
		if(!TextUtils.isEmpty(uid)){
			// In add mode, a UID that FList already knows is refused with a toast. With selectDid
			// set, any picked row is returned.
			if(selectDid==null&&FList.getInstance().isDeviceInfo(uid)!=null){
				ToastUtil.showToast(this, getString(R.string.dev_has_been_exist));
			} else {
				Intent intent = new Intent();
				intent.putExtra(DID, uid);
				intent.putExtra(IP, ip);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending Timer and stops the ShakeManager search when the activity is
		// destroyed.
		if(timer!=null){  
		    timer.cancel();  
		    timer=null;  
		}
		ShakeManager.getInstance().stopShaking();
	}
	
	/**
	 * Reads the activity's list directly, so notifyDataSetChanged must follow every change to it.
	 */
	private class SearchResultListAdapter extends BaseAdapter{
		private Context context;
		public SearchResultListAdapter(Context context){
			this.context = context;
		}
		@Override
		public int getCount() {
			return list == null? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResult result = list.get(position);
			ViewHolder holder;
			// Rows are recycled: a view is inflated, and its two TextViews cached in a ViewHolder,
			// only when convertView is null.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_search_device_result, null);
				holder = new ViewHolder();
				holder.uid = (TextView) convertView.findViewById(R.id.tv_uid);
				holder.ip = (TextView) convertView.findViewById(R.id.tv_ip);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.uid.setText("DID:" + result.getUID());
			holder.ip.setText("IP:" + result.getIP());
			return convertView;
		}

		private final class ViewHolder{
			public TextView uid;
			public TextView ip;
		}
	}
	
	/**
	 * One accepted reply, holding the DID and IP that its row shows and that onItemClick returns.
	 */
	private class SearchResult implements Serializable{
		private String UID;
		private String IP;
		
		public SearchResult(String uid,String ip) {
			this.UID = uid;
			this.IP = ip;
		}
		
		public String getUID() {
			return UID;
		}
		public void setUID(String uID) {
			UID = uID;
		}
		public String getIP() {
			return IP;
		}
		public void setIP(String iP) {
			IP = iP;
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here, before onStart connects it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("DeviceLanSearch Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
