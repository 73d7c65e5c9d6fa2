/*
 * Manages push-notification subscriptions for each listed device: one row per device, with a
 * toggle that subscribes or unsubscribes it. onCreate reads the saved token and preferences,
 * builds the rows from FList, restores each toggle from a per-account file, and shows a busy
 * dialog while MyInitThread initializes the NDT layer and the push token. Turning a toggle on can
 * first run a device check: a GET_UUID command, then GET_ALARM, each answered through the
 * broadcast receiver. That path, or a direct choice, starts SubOrUnSubThraad, which queries a
 * server list and then sends the subscribe or unsubscribe command to those servers in turn. The
 * toggle flips as soon as it is tapped, and the handler flips it back through curDid when a step
 * fails, times out or is cancelled. lvIvMap is the shared toggle state read by the adapter, the
 * worker thread and the handler.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbemex.client.WiPN_StringEncDec;
import com.torbemex.ppcs_api.DPS_API;
import com.welteren.c365.R;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.xmlconfig.MOVE;
import com.welteren.c365.model.xmlconfig.P2PV2;
import com.welteren.c365.util.FileOperation;
import com.welteren.c365.util.HttpUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.util.XmlUtils;
import com.welteren.c365.view.CustomDialog;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.google.firebase.iid.FirebaseInstanceId;
import com.torbemex.ndt.NDT_API;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 推送的设置 订阅与取消
 */
public class SubDeviceActivity extends Activity
{
	
	private static final String TAG = "SubDeviceActivity";
	
	/**
	 * Message codes for the handler: the NET_* codes report a worker-thread outcome, and
	 * CHECK_TIME_OUT and CANCEL_SUB undo a pending toggle.
	 */
	private static final int NET_ERROR = 1;
	private static final int NET_SUCCESS = 2;
	private static final int NET_PREPARE = 3;
	private static final int CHECK_PREPARE = 4;
	private static final int CHECK_TIME_OUT = 5;
	private static final int CANCEL_SUB = 6;
	/**
	 * In seconds: the check timer is posted with TIME_OUT * 1000, so it waits 10 000 ms.
	 */
	private static final int TIME_OUT = 10;
	/**
	 * Sent to the device through cmd902 and used as the tag that matches the reply broadcast, so
	 * the receiver can tell this second check step from the first.
	 */
	private static final String GET_ALARM = "GET /Pictures/1/Motion";
	/**
	 * First check step; the reply to it decides whether GET_ALARM is sent next.
	 */
	private static final String GET_UUID = "GET /Network/P2PV2";
	/**
	 * Rebuilt on every showCheckDialog call; checkLoadDialog stays up while a device reply is
	 * awaited, and setDialog is built once and then reused.
	 */
	private CustomDialog checkDialog;
	private Dialog checkLoadDialog;
	private CustomDialog setDialog;
	/**
	 * Parsed from the GET_ALARM reply; its push field decides whether to subscribe, offer
	 * settings, or refuse.
	 */
	private MOVE mMove;

	private ListView lvDevice;
	private SubDeviceAdapter adapter;
	private ImageView ivLeft;
	private TextView tvTitle;
	private Dialog exitDialog;
	private LinearLayout layoutNotice;
	private Button btnNotice;
	private Button btnUnsub;
	private Button btnGls;
	/**
	 * DID of the row tapped last; the handler, the dialogs and the receiver all act on it, so a
	 * second tap before the first finishes retargets them.
	 */
	private String curDid = "";
	
	/**
	 * Name of the preferences file that holds DPS_TOKEN, and also the APP= field of every
	 * subscribe command.
	 */
	public  static String gAPP_Name = "P6SPro";
	/**
	 * Token sent as INFO=; it is loaded from preferences in onCreate and replaced by initToken or
	 * by the Firebase token in Initialize_All.
	 */
	public static String DPS_token = "";
	private int mode = 1;
	/**
	 * Key passed to NDT_PPCS_Initialize.
	 */
	private String aes128key = "YOUR_16_BYTE_KEY";
	/**
	 * Default preferences holding push_notice, country and account.
	 */
	private SharedPreferences session;

	/**
	 * Init string for NDT; subOrUnSub replaces it, together with QueryDID, according to the DID
	 * prefix.
	 */
	private String initString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
	private String[] QueryDID = { "ZWYZ-000003-KMZBM",
								  "ZWYZ-000004-FKZEP",
								  "ZWYZ-000005-TDTUK",
								  "ZWYZ-000006-HZCBL",
								  "ZWYZ-000007-NRLGW",
								  "ZWYZ-000008-NWNJC"};
	/**
	 * 1 selects the DPS token path and 2 the Firebase path; any other value keeps AG_Name "FCM"
	 * and leaves the token unchanged.
	 */
	private int countryCode;
	/**
	 * Server time in seconds, parsed from a hex UTCT= field. Commands send it advanced by the
	 * whole seconds elapsed since gRecvTime.
	 */
	private long UTCTServerTime;
	/**
	 * Wall-clock milliseconds when the last reply was decoded; it is the base for the elapsed-time
	 * term of UTCT.
	 */
	private long gRecvTime;
	private WiPN_StringEncDec iPNStringEncDec = new WiPN_StringEncDec();
	/**
	 * Key for both iPN_StringEnc on requests and iPN_StringDnc on replies.
	 */
	private String gEncDecKey = "YOUR_16_BYTE_KEY";
	/**
	 * Sent as CH= in every command; nothing here changes it from 0.
	 */
	private long gEventCH = 0;

	/**
	 * Counts consecutive receive results of -27, -29 or -3. It is shared by the query, subscribe
	 * and unsubscribe loops and reset to 0 at three or on any other outcome.
	 */
	int count = 0;
	/**
	 * Handle from NDT_PPCS_SendTo; WiPN_Query resets it to -1 and treats a negative value as "no
	 * server accepted yet".
	 */
	private int QueryHandle = -1;
	private int SubHandle = -1;
	private WakeLock wakeLock = null;
	/**
	 * Last decrypted query reply; subQuary parses it only when it contains Subs=.
	 */
	private String QSResponse = "";
	private String SubServerResponse = "";
	/**
	 * Subscribe-server DIDs and their count, both set by Split_String; the subscribe loops run
	 * SubNum times and index SubDID modulo SubNum.
	 */
	private String[] SubDID = null;
	private int SubNum = 0;

	/**
	 * One entry per distinct device DID, in FList order; the adapter's rows.
	 */
	private List<ChannelInfo> groupInfos = new ArrayList<ChannelInfo>();
	/**
	 * Channel lists for devices that are valid; channels are listed only for devices that are
	 * online.
	 */
	private List<List<ChannelInfo>> childInfos = new ArrayList<List<ChannelInfo>>();
	/**
	 * DID to toggle state; true means subscribed or being subscribed. initSubData seeds one entry
	 * per row.
	 */
	private Map<String, Boolean> lvIvMap = new HashMap<String, Boolean>();
	/**
	 * Row position to whether that device was online when the row was last drawn.
	 */
	private Map<Integer, Boolean> lvTVMap = new HashMap<Integer, Boolean>();
	/**
	 * 1 after the notice button is pressed; findview then hides the notice layout.
	 */
	private int notice = 0;
	/**
	 * Gateway name sent as AG=; Initialize_All sets it from countryCode.
	 */
	private String AG_Name = "FCM";
	/**
	 * Makes sure only the first successful GET_ALARM reply after a tap acts; each toggle click
	 * clears it.
	 */
	private boolean getCheckInfo = false;

	/**
	 * The order matters: preferences are read before init, initDevData fills groupInfos before
	 * initSubData keys lvIvMap on it, and findview runs after both so the adapter sees the data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dps_activity_main);
		
		SharedPreferences settings = getSharedPreferences(gAPP_Name,MODE_PRIVATE); 
		DPS_token = settings.getString("DPS_TOKEN", "");
		session = PreferenceManager.getDefaultSharedPreferences(this);
		notice = session.getInt("push_notice", 0);
		// A missing country setting defaults to 1, the DPS token path.
		countryCode = session.getInt("country", 1);

		initDevData();
		initSubData();
		findview();
		showApi();
		// The busy dialog can be closed with back but not by an outside touch; checkLoadDialog
		// below can only be closed by a reply or by the timeout.
		if(exitDialog == null)
		{
			exitDialog = new Dialog(SubDeviceActivity.this, R.style.CommonDialogStyle);
			exitDialog.setContentView(R.layout.dialog_layout);
			exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			exitDialog.setCanceledOnTouchOutside(false);
			exitDialog.setCancelable(true);
		}
		if(checkLoadDialog == null)
		{
			checkLoadDialog = new Dialog(SubDeviceActivity.this, R.style.CommonDialogStyle);
			checkLoadDialog.setContentView(R.layout.dialog_layout);
			checkLoadDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			checkLoadDialog.setCancelable(false);
		}
		// Stays up until MyInitThread's NET_SUCCESS dismisses it; curDid is still "" then, so no
		// toast appears.
		exitDialog.show();
		new MyInitThread().start();
		regFilter();

	}

	/**
	 * Binds the list, title and notice views; the back arrow only finishes the activity.
	 */
	public void findview()
	{
		lvDevice = (ListView) findViewById(R.id.acti_sub_lv);
		adapter = new SubDeviceAdapter(this);
		lvDevice.setAdapter(adapter);

		
		ivLeft = (ImageView) findViewById(R.id.iv_left_back);
		tvTitle = (TextView) findViewById(R.id.tv_top_title);
		ivLeft.setBackgroundResource(R.drawable.top_back_left_selector);
		tvTitle.setText(getString(R.string.push_set));
		
        layoutNotice = (LinearLayout) findViewById(R.id.acti_sub_notice_layout);
        btnNotice = (Button) findViewById(R.id.acti_sub_notice);
        if(notice == 1)
        {
        	layoutNotice.setVisibility(View.GONE);
        }

		ivLeft.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// Saves push_notice=1 so that the next onCreate hides the notice from the start.
		btnNotice.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				layoutNotice.setVisibility(View.GONE);
				SharedPreferences.Editor editor = session.edit();
		        editor.putInt("push_notice", 1);
		        editor.commit();
			}
		});
	}

    /**
     * Rows come from groupInfos; each getView looks the device up again in FList for its current
     * status.
     */
    private class SubDeviceAdapter extends BaseAdapter 
    {
    	private LayoutInflater mInflater;

		public SubDeviceAdapter(Context context) 
		{
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() 
		{
			return groupInfos.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return groupInfos.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		@Override
		public View getView(int position1, View convertView, ViewGroup parent) 
		{
			final int position = position1;
			ViewHolder holder;
			DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(groupInfos.get(position).getDid());
			final String did = deviceInfo.getDid();
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_listview_sub, null);
				holder.tvDid = (TextView) convertView.findViewById(R.id.item_lv_sub_tv);
				holder.ivSub = (ImageView) convertView.findViewById(R.id.item_lv_sub_iv);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
		
			holder.tvDid.setText(did);
			// Every row DID has an entry, because initSubData seeds false for each one before the
			// file is applied.
			holder.ivSub.setSelected(lvIvMap.get(did));
			
			// Status other than ONLINE greys the row and disables its toggle. lvTVMap records this per
			// position.
			if(deviceInfo.getStatus() != Constants.DeviceState.ONLINE)
			{
				lvTVMap.put(position, false);
				holder.tvDid.setTextColor(getResources().getColor(R.color.gray_bg));
				holder.ivSub.setEnabled(false);
			}
			else
			{
				lvTVMap.put(position, true);
				holder.tvDid.setTextColor(getResources().getColor(R.color.black));
				holder.ivSub.setEnabled(true);
			}

			// Flips the stored state first. Turning on goes through the check dialog; turning off
			// starts the unsubscribe at once behind the busy dialog. Failures are undone later by
			// NET_ERROR or CANCEL_SUB.
			holder.ivSub.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(lvIvMap.get(did))
					{
						lvIvMap.put(did, false);
						holder.ivSub.setSelected(false);
					}
					else
					{
						lvIvMap.put(did, true);
						holder.ivSub.setSelected(true);
					}

					curDid = did;
					// Cleared so the GET_ALARM reply for this tap is acted on.
					getCheckInfo = false;
					if(lvIvMap.get(did))
					{
						showCheckDialog();
					}
					else
					{
						exitDialog.show();
						SubOrUnSubThraad thread = new SubOrUnSubThraad(curDid, lvIvMap.get(curDid));
						thread.start();
					}
				}
			});
			
			return convertView;
		}
		
		class ViewHolder
        {
			public TextView tvDid;
			public ImageView ivSub;

        }
    }
    
    /**
     * Runs on the main thread; every toggle rollback and dialog dismissal for the worker steps
     * happens here.
     */
    private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				// Undoes the toggle for curDid. When the reverted state is off, for example after
				// a failed subscribe, that DID's line is removed from the account file so it is
				// not restored as subscribed.
				case NET_ERROR :
					exitDialog.dismiss();
					ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.modify_error));
					lvIvMap.put(curDid, !lvIvMap.get(curDid));
					adapter.notifyDataSetChanged();
					if(!lvIvMap.get(curDid))
					{
						FileOperation.delete2File2(SubDeviceActivity.this, 
								FileOperation.SubFile +
								PreferenceManager.getDefaultSharedPreferences(SubDeviceActivity.this).getString("account", "") + ".txt", curDid + "&");
					}
					break;
				case NET_SUCCESS :
					Boolean sub = lvIvMap.get(curDid);
					// Null when curDid has no entry, as with the initial "" after MyInitThread;
					// then the dialog is only dismissed.
					if(sub == null)
					{
					}
					else if(sub)
					{
						ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.push_sub_success));
					}
					else
					{
						ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.push_unsub_success));
					}
					exitDialog.dismiss();
					
					break;
				case CHECK_TIME_OUT:
				    // Acts only while the check is still pending, then rolls the toggle back
				    // through CANCEL_SUB.
				    if(checkLoadDialog.isShowing()) {
				        checkLoadDialog.dismiss();
                        ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.channel_request_timeout));
                        handler.sendEmptyMessage(CANCEL_SUB);
                    }
                    break;
                case CANCEL_SUB:
				    // Inverts curDid's state, undoing the flip made when the toggle was tapped.
				    lvIvMap.put(curDid, lvIvMap.get(curDid) ? false : true);
                    adapter.notifyDataSetChanged();
                    break;
				default :
					break;
			}
		}
	};
	
	/**
	 * Runs the network exchange off the main thread, then rewrites the account file line for the
	 * DID as "did&1" or "did&0". Deleting first keeps one line per DID. The file name is SubFile +
	 * account + ".txt".
	 */
	private class SubOrUnSubThraad extends Thread
	{
		private String did;
		private boolean sub;
		public SubOrUnSubThraad(String did, boolean sub)
		{
			this.did = did;
			this.sub = sub;
		}
		
		@Override
		public void run()
		{
			subOrUnSub(did, sub);
			// Read after subOrUnSub returns; it includes a rollback only if the handler has
			// already processed NET_ERROR.
			String s = lvIvMap.get(did) ? "1" : "0";
			FileOperation.delete2File2(SubDeviceActivity.this, 
					FileOperation.SubFile + 
					PreferenceManager.getDefaultSharedPreferences(SubDeviceActivity.this).getString("account", "") + ".txt", did + "&");
			FileOperation.writeToFile(SubDeviceActivity.this, 
					FileOperation.SubFile + 
					PreferenceManager.getDefaultSharedPreferences(SubDeviceActivity.this).getString("account", "") + ".txt",
					did + "&" + s);
		}
	}
    
	/**
	 * Performs the blocking NDT and token setup off the main thread, then routes NET_SUCCESS
	 * through the handler to close the busy dialog.
	 */
	private class MyInitThread extends Thread
	{
		@Override
		public void run()
		{
			Initialize_All(initString);
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Message message = handler.obtainMessage();
					message.what = NET_SUCCESS;
					handler.sendMessage(message);
				}
			});
		}
	}

	/**
	 * Returns only the NDT init result; the token step does not affect it. The Firebase branch
	 * replaces DPS_token on every call, while the DPS branch reuses a saved token.
	 */
	private int Initialize_All(String initString) {
		int ret = initNDT(initString);

		if(countryCode == 1)
		{
			initToken();
			AG_Name = "DPS";
		}
		else if(countryCode == 2)
		{
			AG_Name = "FCM";
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();

			Log.e("FCM", "Token received");
			DPS_token = refreshedToken;
		}


		return ret;
	}

	/**
	 * Only logs the NDT API version string.
	 */
	private void showApi()
	{
		int[] Version = new int [1];
		String verString = NDT_API.NDT_PPCS_GetAPIVersion(Version);
		Log.e("TAG", verString);
	}

	/**
	 * Logs both 0 and -1 as success; subOrUnSub likewise treats only ret < -1 as failure.
	 */
	private int initNDT(String initString) {

		int ret = NDT_API.NDT_PPCS_Initialize(initString, 0, null, aes128key);

		if (ret == 0 || ret == -1) {
			Log.e("TAG", "NDT_PPCS_Initialize Success");
		} else {
			Log.e("TAG", "NDT_PPCS_Initialize fail, ret:" + ret + ", 请查看 NDT 错误码");
		}
		return ret;
	}



	/**
	 * Returns WiPN_Query's handle value. SubNum and SubDID change only when the reply contains
	 * Subs=.
	 */
	private int subQuary(String Device_DID, String[] QS_DID) {
		int ret = WiPN_Query( Device_DID, QS_DID);
		if (ret >= 0) {

			// Only a reply carrying Subs= is parsed. Otherwise SubNum and SubDID keep their previous
			// values.
			if(QSResponse.indexOf("Subs=") >= 0)
				Split_String( QSResponse );
			else
			{
				Log.e("TAG", "WiPN_Query fail, ret:" + ret + ", 请查看错误码");
				Log.e("TAG", QSResponse);
			}
		} else
			Log.e("TAG", "WiPN_Query fail, ret:" + ret + ", 请查看错误码");
		return ret;
	}

	/**
	 * Does anything only when no token is cached. It fills a 48-byte buffer, keeps the first 32
	 * bytes as the token, saves it under DPS_TOKEN and deinitializes DPS. On failure DPS_token
	 * stays empty.
	 */
	private void initToken()
	{
		if (DPS_token.length() == 0)
		{
			int ret = 0;
			byte[] RecvBuf = new byte[48];
			Arrays.fill(RecvBuf, (byte)0);

			Log.e(TAG, "DPS Initialize, ret = " + ret);
			Log.e(TAG, "DPS Acquiring New Token!");
			DPS_API.DPS_Initialize("203.0.113.10", 32750, "YOUR_16_BYTE_KEY", 0);
			ret = DPS_API.DPS_TokenAcquire(RecvBuf, RecvBuf.length);
			if (ret < 0) {
				Log.e("TAG", "DPS_TokenAcquire fail, ret:" + ret + ", 请查看 DPS 错误码");
			} else {
				Log.e(TAG, "DPS DPS_TokenAcquire:" + ret);
				DPS_token = new String(Arrays.copyOf(RecvBuf, 32));
				Log.e(TAG, "DPS Acquired Token");
				SharedPreferences settings = getSharedPreferences(gAPP_Name,MODE_PRIVATE);
				Editor PE = settings.edit();

				PE.putString("DPS_TOKEN", DPS_token);
				PE.commit();
				Log.e("TAG", "Acquired new DPS_Token");
				DPS_API.DPS_DeInitialize();
			}
		}
		else {
			Log.e("TAG", "DPS_Token present");
			Log.e(TAG, "Got saved Token");
		}
	}

	/**
	 * Encrypts "DID=<did>&" into a 256-byte buffer and sends it to one query server, starting
	 * after a random index. It waits up to 10 s for the reply and decrypts it into QSResponse. A
	 * non-negative return only means a send was accepted; when no reply arrives, QSResponse keeps
	 * its earlier text.
	 */
	public int WiPN_Query(String Device_DID,String[] QS_DID) {
		QueryHandle = -1;
		byte [] Enc = new byte[ 256 ];
		Arrays.fill(Enc, (byte) 0);

		String QueryCommand = "DID="+Device_DID +"&";

		Log.e(TAG, "QueryHandle:" + QueryHandle);
		iPNStringEncDec.iPN_StringEnc( gEncDecKey.getBytes(), QueryCommand.getBytes(), Enc, Enc.length );

		final Random random = new Random();

		random.setSeed( System.currentTimeMillis() );
		// Masking off the sign bit keeps the modulo non-negative. With 6 servers and a start of 4,
		// the sends try indices 5, 0, 1, 2, 3 and 4.
		int index = (random.nextInt() & Integer.MAX_VALUE) % QS_DID.length;

		// Gives up if no server accepts the send.
		while( true )
		{
			// try each query server once, until one accepts the request
			if( QueryHandle < 0 )
			{
				// One full pass over the servers; the query ends if every send in it
				// fails.
				for( int i=0; i< QS_DID.length ; i++ )
				{
					index = (index + 1) % QS_DID.length;
					QueryHandle = NDT_API.NDT_PPCS_SendTo(QS_DID[index], Enc, Enc.length, mode);
					Log.e(TAG, "QueryHandle:" + QueryHandle);
					if( QueryHandle >= 0 ) {
						break;
					}
				}
				if( QueryHandle < 0 ) {
					return QueryHandle;
				}
				// Returns to the loop top, where the now non-negative handle leads to the receive
				// step.
				continue;
			}
			Log.e(TAG, "查询中...");
			Log.e(TAG, "NDT_PPCS_SendTo() ret = " + QueryHandle);

			byte [] RecvBuf = new byte [1280];
			byte [] dest = new byte [1280];
		    int[] Size1 = new int[1];

			Arrays.fill(RecvBuf, (byte) 0);
			Size1[0] = RecvBuf.length;
			// Size1 is in/out: it passes the buffer capacity and receives the length.
			int ret = NDT_API.NDT_PPCS_RecvFrom( QueryHandle, RecvBuf, Size1, 10000 );
			if (ret != 0  ) {
				// These three codes allow another receive on the same handle until count reaches
				// 3. Any other code ends the query; -36 does so without logging or resetting
				// count.
				if(ret == -27 || ret == -29 || ret == -3) {
					count++;
					if( count == 3 ) {
						count = 0;
						Log.e(TAG, "Query Fail! ret = " + ret );
						break;
					}
				}
				else {
					if(-36 != ret) {
						count = 0;
						Log.e(TAG, "Query Fail! ret = " + ret );
					}
					break;
				}
			} else {
				// Stamping the reply time lets later commands extrapolate UTCT from the server's
				// clock.
				gRecvTime = System.currentTimeMillis();
				iPNStringEncDec.iPN_StringDnc( gEncDecKey.getBytes(), RecvBuf, dest, dest.length );
				QSResponse = new String(dest);
				Log.v("Query", "QSResponse:" + QSResponse );
				count = 0;
				break;
			}
		}
		NDT_API.NDT_PPCS_CloseHandle( QueryHandle );
		return QueryHandle;
	}

	/**
	 * Because the body runs on Schedulers.immediate(), the whole exchange happens synchronously on
	 * the calling thread before subscribe() returns. That is why confirmed[0] can be read right
	 * after; only the log lines are delivered later on the main thread.
	 */
	public int WiPN_Subscribe(final String did, final String token)
	{
		if (token == null)
		{
			return -1;
		}
		// A one-element array so the anonymous class can set a result the enclosing method reads.
		final boolean[] confirmed = new boolean[1];
		Observable.create(new Observable.OnSubscribe<String>()
		{
			@Override
			public void call(Subscriber<? super String> subscriber)
			{
				byte[] Enc = new byte[1280];
				byte[] RecvBuf = new byte[1280];
				byte[] dest = new byte[1280];
				Arrays.fill(Enc, (byte)0);
				Arrays.fill(RecvBuf, (byte)0);
				Arrays.fill(dest, (byte)0);

				int[] size = new int[1];
				int[] size1 = new int[1];
				size[0] = Enc.length;
				size1[0] = RecvBuf.length;

				String Command = "DID=" + did + "&CH=" + gEventCH + "&AG=" + AG_Name + "&APP=" + gAPP_Name + "&INFO=" + token + "&ACT=Subscribe&";
				Log.v("Main", Command);

				final Random random = new Random();
				random.setSeed(System.currentTimeMillis());
				// With SubNum 0 the loop never runs, and the method falls through to the failure
				// message and returns -1.
				int index = SubNum > 0 ? (random.nextInt() & Integer.MAX_VALUE) % SubNum : 0;

				int i;
				for (i = 0; i < SubNum; i++) {
					long curTime = System.currentTimeMillis();
					Log.e(TAG, UTCTServerTime + "   " + gRecvTime);
					// For example, UTCTServerTime 1000 with 2500 ms elapsed adds 2 (integer
					// division) and sends "UTCT=0x3ea&".
					String SubCommand = Command + "UTCT=0x"
							+ Long.toHexString(UTCTServerTime + ((curTime - gRecvTime) / 1000))
							+ "&";
					Log.e(TAG, SubCommand);
					iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), SubCommand.getBytes(), Enc, size[0]);

					index = (index + 1) % SubNum;
					SubHandle = NDT_API.NDT_PPCS_SendTo(SubDID[index], Enc, Enc.length, mode);

					String str = "";
					if (SubHandle >= 0) {

						while (true) {
							int ret = NDT_API.NDT_PPCS_RecvFrom(SubHandle, RecvBuf, size1, 5000);
							if (ret != 0) {
								if (ret == -27 || ret == -29 || ret == -3) {
									count++;
									if (count == 3) {
										count = 0;
										break;
									}
								}
								else {
									count = 0;
									break;
								}
							}
							else {
								gRecvTime = System.currentTimeMillis();
								iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf, dest, dest.length);
								SubServerResponse = new String(dest);
								Log.e(TAG, SubServerResponse);
								// For a reply "RET=OK&UTCT=0x3ea&", UTCT is the text between
								// "UTCT=" and the last '&', that is "0x3ea". Dropping "0x" parses
								// it as 1002. RET runs up to the first '&', giving "OK".
								int indexUTCT = SubServerResponse.indexOf("UTCT=");
								int Lastindex = SubServerResponse.lastIndexOf("&");
								String UTCT = SubServerResponse.substring(indexUTCT + 5, Lastindex);

								Log.e(TAG, UTCT);

								UTCTServerTime = Long.parseLong(UTCT.substring(2), 16);
								int start = SubServerResponse.indexOf("RET=");
								int end = SubServerResponse.indexOf("&");
								str = SubServerResponse.substring(start + 4, end);

								Log.e(TAG, "str = " + str);
								// Returning here skips the loop's end check, so the final failure
								// message is not emitted.
								if (str.equals("OK")) {
									subscriber.onNext("DID:" + did + ", EventCH:" + gEventCH + " 订阅成功.");
									confirmed[0] = true;
									NDT_API.NDT_PPCS_CloseHandle(SubHandle);
									count = 0;
									subscriber.onCompleted();
									return;
								}
								else {
									subscriber.onNext("DID:" + did + ", EventCH:" + gEventCH + " 订阅失败.");
									subscriber.onNext(SubServerResponse);
									count = 0;
								}
								// A non-OK reply ends this server's attempt; the for loop moves on
								// to the next index.
								break;
							}
						}

						NDT_API.NDT_PPCS_CloseHandle(SubHandle);
					} else {
						subscriber.onNext("Subscribe SendTo Fail,SubHandle = " + SubHandle);
					}
				}
				if( i == SubNum )
				{
					subscriber.onNext(did + "订阅失败！");
				}
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.immediate())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<String>()
				{
					@Override
					public void call(String result)
					{
						Log.e("TAG", result);
					}
				});


		return confirmed[0] ? 0 : -1;
	}

	/**
	 * Same exchange as WiPN_Subscribe, with ACT placed after UTCT. Schedulers.io() runs the body
	 * on a background thread, so the method returns 0 as soon as the work is scheduled, and
	 * results reach only the log.
	 */
	public int WiPN_UnSubscribe(final String did, final String token) {
		if( null == token) {
			return -1;
		}

		Observable.create(new Observable.OnSubscribe<String>()
		{
			@Override
			public void call(Subscriber<? super String> subscriber)
			{
				byte[] Enc = new byte[1280];
				byte[] RecvBuf = new byte[1280];
				byte[] dest = new byte[1280];
				Arrays.fill(Enc, (byte) 0);
				Arrays.fill(RecvBuf, (byte) 0);
				Arrays.fill(dest, (byte) 0);

				int[] size = new int[1];
				int[] size1 = new int[1];
				size[0] = Enc.length;
				size1[0] = RecvBuf.length;

				String Command = "DID=" + did + "&CH=" + gEventCH + "&AG=" + AG_Name + "&APP=" + gAPP_Name + "&INFO=" + token + "&";
		
				Log.v("DPS", "WiPN_UnSubscribe, Cmd:" + Command );

				final Random random = new Random();

				random.setSeed(System.currentTimeMillis());
				// A SubNum of 0 skips the loop and logs the failure message.
				int index = SubNum > 0 ? (random.nextInt() & Integer.MAX_VALUE) % SubNum : 0;

				int i;
				for (i = 0; i < SubNum; i++) {
					long curTime = System.currentTimeMillis();
					String UnSubCommand = Command + "UTCT=0x"
							+ Long.toHexString(UTCTServerTime + ((curTime - gRecvTime) / 1000))
							+ "&ACT=UnSubscribe&";
					iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), UnSubCommand.getBytes(), Enc, size[0]);

					index = (index + 1) % SubNum;
					SubHandle = NDT_API.NDT_PPCS_SendTo(SubDID[index], Enc, Enc.length, mode);


					if (SubHandle >= 0) {
						String str = "";
						while (true) {
							int ret = NDT_API.NDT_PPCS_RecvFrom(SubHandle, RecvBuf, size1, 5000);
							if (ret != 0) {
								if (ret == -27 || ret == -29 || ret == -3) {
									count++;
									if (count == 3) {
										count = 0;
										break;
									}
								}
								else {
									count = 0;
									break;
								}
							}
							else {
								gRecvTime = System.currentTimeMillis();
								iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf, dest, dest.length);
								SubServerResponse = new String(dest);
								Log.e(TAG, SubServerResponse);
								int indexUTCT = SubServerResponse.indexOf("UTCT=");
								int Lastindex = SubServerResponse.lastIndexOf("&");
								String UTCT = SubServerResponse.substring(indexUTCT + 5, Lastindex);
		
								Log.e(TAG, UTCT);
		
								UTCTServerTime = Long.parseLong(UTCT.substring(2), 16);
		
								int start = SubServerResponse.indexOf("RET=");
								int end = SubServerResponse.indexOf("&");
								Log.e(TAG, "" + start);
								Log.e(TAG, "" + end);

								str = SubServerResponse.substring(start + 4, end);

								Log.e(TAG, "str = " + str);
								if (str.equals("OK")) {
									subscriber.onNext("DID:" + did + ", EventCH:" + gEventCH + " 取消订阅成功.");
									NDT_API.NDT_PPCS_CloseHandle(SubHandle);
									count = 0;
									subscriber.onCompleted();
									return;
								} else {
									subscriber.onNext("DID:" + did + ", EventCH:" + gEventCH + " 取消订阅失败.");
									subscriber.onNext(SubServerResponse);
									count = 0;
								}
								break;
							}
						}

						NDT_API.NDT_PPCS_CloseHandle(SubHandle);
					} else {
						subscriber.onNext("UnSubscribe SendTo Fail,UnSubHandle = " + SubHandle);
					}


				}
				// Reached with i == SubNum only when every server was tried without an OK.
				if (i == SubNum) {
					subscriber.onNext("取消订阅失败！");
				}
				
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<String>()
				{
					@Override
					public void call(String result)
					{
						Log.e("TAG", result);
					}
				});
		return 0;
	}

	/**
	 * Example: for "...Subs=2,SA,SB,UTCT=0x3ea&", SubNum is read as 2 from the text between '='
	 * and the first ','. The DIDs are the text from that comma up to one character before "UTCT=",
	 * "SA,SB", which splits into two entries. UTCTServerTime becomes 1002. The count and the list
	 * are parsed separately.
	 */
	public void Split_String( String _QSResponse) {
		Log.v("Main", "Split_String:" + _QSResponse );
		int index = _QSResponse.indexOf("Subs=");
		String SubscribeServerString = _QSResponse.substring(index);
		Log.e(TAG, "SubscribeServerString = " + SubscribeServerString);
		int startNum = SubscribeServerString.indexOf("=");
		int endNum = SubscribeServerString.indexOf(",");
		SubNum = Integer.valueOf(SubscribeServerString.substring(startNum + 1, endNum));
		Log.e(TAG, "SubNum = " + SubNum);
		int indexUTCT = _QSResponse.indexOf("UTCT=");
		String subDidString = SubscribeServerString.substring(endNum + 1, SubscribeServerString.indexOf("UTCT=") - 1);
		Log.e(TAG, "subDidString = " + subDidString);

		SubDID = subDidString.split(",");

		int Lastindex = _QSResponse.lastIndexOf("&");
		String UTCT = _QSResponse.substring(indexUTCT + 5, Lastindex);
		Log.e(TAG, "UTCT:" + UTCT );
		UTCTServerTime = Long.parseLong( UTCT.substring(2), 16 );
	}
	
	/**
	 * Releases the lock taken in onPause; onDestroy releases it too.
	 */
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		releaseWakeLock();
		Log.v("onPostResume", "onPostResume");
	}


	@Override
	protected void onPause()
	{
		// A partial wake lock keeps the CPU running while the activity is paused, so the worker
		// threads keep running.
		super.onPause();
		acquireWakeLock();
		Log.v("onPause", "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseWakeLock();
		
		// Pairs with regFilter in onCreate.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}
	
	/**
	 * Creates and acquires a lock only when none is stored; releaseWakeLock nulls the field, so
	 * the next pause creates a fresh one.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this
					.getClass().getCanonicalName());
			if (null != wakeLock) {
				Log.i("PM", "call acquireWakeLock");
				wakeLock.acquire();
			}
		}

	}

	// 解锁
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.i("PM", "call releaseWakeLock");
			wakeLock.release();
			wakeLock = null;
		}

	}
	
	/**
	 * Skips the "cloudDevice" and "localDevice" entries, empty DIDs, and DIDs already added (as
	 * judged by ChannelInfo equality). childInfos gets an entry only for valid devices, so its
	 * index need not match groupInfos.
	 */
	private void initDevData()
	{
		for(int i = 0; i < FList.getInstance().size(); i++)
		{
			DeviceInfo camera = FList.getInstance().get(i);
			if(camera.getDid().equals("cloudDevice") || camera.getDid().equals("localDevice"))
			{
				continue;
			}

            if(groupInfos.contains(new ChannelInfo(camera.getDid(), -1, false, camera.getDid())) || camera.getDid().equals(""))
            {
                continue;
            }
						
			groupInfos.add(new ChannelInfo(camera.getDid(), -1, false, camera.getDid()));
			ChannelInfo chInfo = null;
			List<ChannelInfo> tempInfos = null;		
			if(camera != null && camera.bIsValid)
			{
				tempInfos = new ArrayList<ChannelInfo>();
				int size = 0;
				// 只有在线的设备才列出通道
				if(camera.getStatus() == Constants.DeviceState.ONLINE)
				{
					size = camera.getChannelSize();
				}
				for(int channel = 0; channel < size; channel++)
				{
					// Channel names are 1-based: channel 0 is shown as "<channel> 1".
					String childName = String.format("%s %d", getString(R.string.channel), channel + 1);
					chInfo = new ChannelInfo(camera.getDid(), channel, false, childName, camera.getNickName(), camera.getChannelSize());
					tempInfos.add(chInfo);
				}
				childInfos.add(tempInfos);
			}
		}
	}
	
	/**
	 * Offers three choices: check the device first, subscribe directly, or cancel, which undoes
	 * the toggle through CANCEL_SUB.
	 */
	private void showCheckDialog()
	{
		checkDialog = new CustomDialog(this, R.style.CommonDialogStyle, R.layout.dialog_sub_check);
		checkDialog.setCanceledOnTouchOutside(false);
		checkDialog.setCancelable(false);
		checkDialog.show();
		checkDialog.findViewById(R.id.dialog_sub_check).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    String cmd =  GET_UUID;
				DevicesOperate.getInstance().cmd902(curDid, cmd, cmd);
				checkLoadDialog.show();
				// Removing the runnable first leaves only one pending timer, so an earlier check
				// cannot time out the new one.
				handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, TIME_OUT *1000);
				checkDialog.dismiss();
			}
		});
		
		checkDialog.findViewById(R.id.dialog_sub_sub).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exitDialog.show();
				SubOrUnSubThraad thread = new SubOrUnSubThraad(curDid, lvIvMap.get(curDid));
				thread.start();
				checkDialog.dismiss();
			}
		});
		
		checkDialog.findViewById(R.id.dialog_sub_cancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				checkDialog.dismiss();
                handler.sendEmptyMessage(CANCEL_SUB);
			}
		});
	}
	
	/**
	 * Built once; later calls only show it again. Both buttons undo the toggle through CANCEL_SUB,
	 * and the settings button also opens DeviceConfigActivity on "tag_move" for curDid.
	 */
	private void showSetDialog()
	{
		if(setDialog == null)
		{
			setDialog = new CustomDialog(this, R.style.CommonDialogStyle, R.layout.dialog_sub_set);
			setDialog.setCanceledOnTouchOutside(false);
			setDialog.setCancelable(true);
			setDialog.show();
			setDialog.findViewById(R.id.dialog_sub_set).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setDialog.dismiss();
                    handler.sendEmptyMessage(CANCEL_SUB);
					Intent setIntent = new Intent(SubDeviceActivity.this, DeviceConfigActivity.class);
					setIntent.putExtra("tag", "tag_move");
					setIntent.putExtra("did", curDid);
					startActivity(setIntent);
				}
			});
			
			setDialog.findViewById(R.id.dialog_sub_set_cancel).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setDialog.dismiss();
                    handler.sendEmptyMessage(CANCEL_SUB);
				}
			});
		}
		else
		{
			setDialog.show();
		}
	}
	
	private void subOrUnSub(String did, boolean sub)
	{
		// The text before the first '-' picks the server set: "ZWGLS-000010-ABCDE" yields "ZWGLS",
		// which matches "GLS". A prefix matching neither keeps whatever QueryDID and initString
		// were set last.
		String str = did.split("-")[0];
		if(str != null)
		{
			if(str.contains("ZWYZ"))
			{
				QueryDID = new String[]{  "ZWYZ-000003-KMZBM",
						  "ZWYZ-000004-FKZEP",
						  "ZWYZ-000005-TDTUK",
						  "ZWYZ-000006-HZCBL",
						  "ZWYZ-000007-NRLGW",
						  "ZWYZ-000008-NWNJC"};
		
				initString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
			}
			else if(str.contains("GLS"))
			{
				QueryDID = new String[]{  "ZWGLS-000003-NKFYH",
						  "ZWGLS-000004-SEJDY",
						  "ZWGLS-000005-YYWRS",
						  "ZWGLS-000006-MFWFU",
						  "ZWGLS-000007-FEHRJ",
						  "ZWGLS-000008-FVHDH"};
				initString = "EBGAEDBDKJJAGMJDEEGBFDEPHKMLHFIIHEAIBAGHEBJNPFKGGBBCGLPDDGKDNJPFBAILKECCLFNIEICPNNILJHEHNALHBEHDBFHIDHFPILOEBNGAFG";
			}
			
			// NDT is shut down and started again so that it runs with the init string chosen
			// above; the token step runs again too.
			int ret = NDT_API.NDT_PPCS_DeInitialize();
			Log.e("TAG", ret + "NDT deinit");
			ret = Initialize_All(initString);
			Log.e("TAG", ret + "NDT init");
			if(ret < -1) {
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Message message = handler.obtainMessage();
						message.what = NET_ERROR;
						handler.sendMessage(message);
					}
				});
			}
			else
			{
				if( sub )
				{
					// The query result is not checked, so the subscribe uses whatever SubNum and
					// SubDID the last successful parse left.
					ret = subQuary( did, QueryDID);
					Log.e("TAG", ret + "quary deinit");
					ret = WiPN_Subscribe(did, DPS_token);
					Log.e("TAG", ret + "sub deinit");
					// WiPN_Subscribe returns 0 only after a server answers OK, and -1 for a null
					// token or when no server confirms the subscription.
					if( ret != 0 )
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Message message = handler.obtainMessage();
								message.what = NET_ERROR;
								handler.sendMessage(message);
							}
						});
						return;
					}
				}
				else
				{
					ret = subQuary( did, QueryDID );
					ret = WiPN_UnSubscribe(did, DPS_token );
					if( ret != 0 )
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Message message = handler.obtainMessage();
								message.what = NET_ERROR;
								handler.sendMessage(message);
							}
						});
						return;
					}
				}
				// For a subscribe this follows a server's OK. For an unsubscribe it is posted right
				// after the request is scheduled, so that toast can appear before or without an OK
				// from the server.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Message message = handler.obtainMessage();
						message.what = NET_SUCCESS;
						handler.sendMessage(message);
					}
				});
			}
		}
		
	}
	
	/**
	 * Seeds every row as off, then turns on each DID whose file line is "did&1"; a line with any
	 * other value, or without '&', leaves its DID off. For example, "A&1\nB&0" leaves A on and B
	 * off.
	 */
	private void initSubData()
	{
		for(int j = 0; j < groupInfos.size(); j++)
		{
			lvIvMap.put(groupInfos.get(j).getDid(), false);
		}
		String subDid = FileOperation.readFromFile(SubDeviceActivity.this, FileOperation.SubFile +
				PreferenceManager.getDefaultSharedPreferences(SubDeviceActivity.this).getString("account", "") + ".txt");
		String[] subDidArray = subDid.split("\n");
		if(subDidArray != null && subDidArray.length > 0)
		{
			for(int i = 0; i < subDidArray.length; i++)
			{
				String[] strArray = subDidArray[i].split("&");
				if(strArray != null && strArray.length > 1 && strArray[1] != null && "1".equals(strArray[1]))
				{
					lvIvMap.put(strArray[0], true);
				}	
			}
		}

		
	}
	/**
	 * Replies to cmd902 arrive as this broadcast, with the reply in "http" and the command in
	 * "tag". The UUID reply needs entry id "1" with a '#' in its uuid before GET_ALARM is sent.
	 * The alarm reply's push field then chooses among refusing, subscribing and offering settings.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP" :
					String http = intent.getStringExtra("http");
					String tag = intent.getStringExtra("tag");
					if(GET_ALARM.equals(tag))
					{
						// Dismissing the loader here also makes the pending timeout runnable do
						// nothing.
						checkLoadDialog.dismiss();
						// A repeated 200 reply after getCheckInfo is set is ignored, and the
						// toggle is not rolled back.
						if(HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http) && !getCheckInfo)
						{
							getCheckInfo = true;
							mMove = XmlUtils.parseMove(HttpUtils.getResponseXML(http));
							if(mMove.push == null || mMove.push.length() <= 0)
							{
								ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.push_did_unsupport));
                                handler.sendEmptyMessage(CANCEL_SUB);
							}
							else if("true".equals(mMove.push))  
							{
						        exitDialog.show();
						        SubOrUnSubThraad thread = new SubOrUnSubThraad(curDid, lvIvMap.get(curDid));
						        thread.start();
							}
							else if("false".equals(mMove.push)) 
							{
								showSetDialog();
							}
						}
						else if(HttpUtils.HTTP_200 != HttpUtils.getResponseCode(http))
						{
							ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.mirror_toast_unsupport));
                            handler.sendEmptyMessage(CANCEL_SUB);
						}
					}
					else if(GET_UUID.equals(tag))
					{
						if(HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http) )
						{
							List<P2PV2> list = XmlUtils.parseP2p(HttpUtils.getResponseXML(http));
							P2PV2 p2pv2 = null; 
							// If several entries have id "1", the last one wins.
							for (int i = 0; i < list.size(); i++)
							{
							    if("1".equals(list.get(i).id))
							    {
							        p2pv2 = list.get(i);
							    }
							}
							if(p2pv2 == null || p2pv2.uuid == null || !p2pv2.uuid.contains("#"))
							{
								ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.push_did_unsupport));
                                handler.sendEmptyMessage(CANCEL_SUB);
                                checkLoadDialog.dismiss();
							}
							else
							{
							    String cmd = GET_ALARM;
							    DevicesOperate.getInstance().cmd902(curDid, cmd, cmd);
							}
						}
						else
						{
							ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.mirror_toast_unsupport));
							checkLoadDialog.dismiss();
                            handler.sendEmptyMessage(CANCEL_SUB);
						}
					}
					break;
				default :
					break;
			}
		}
	};
	
	/**
	 * From Android 13 on, the receiver is registered as not exported. Earlier versions require the
	 * sender to hold the package's INTERNAL_BROADCAST permission.
	 */
	private void regFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
	}
    // reports a timeout if the check is still pending
    Runnable runnable = new Runnable() {
        public void run() {
            // A dismissed loader means a reply already came, so no timeout is reported.
            if(checkLoadDialog.isShowing())
            {
                handler.sendEmptyMessage(CHECK_TIME_OUT);
            }
        }
    };
}
