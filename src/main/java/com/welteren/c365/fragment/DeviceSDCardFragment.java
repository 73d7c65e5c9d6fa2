/*
 * Shows a camera's memory card details and lets the user format the card. initData takes the
 * device from FList at the index set through setPosition, registers a receiver for the two reply
 * broadcasts, asks DevicesManage for the card info and holds a non-cancelable wait dialog under an
 * 8 second timeout. The receiver fills in the labels or reports the format outcome, and the
 * handler runs the timeouts and the format request. Replies and timeouts all run on the main
 * thread. Whichever dialog exists when a timeout fires decides whether the screen closes.
 */
package com.welteren.c365.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.ToastUtil;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import java.math.BigDecimal;

public class DeviceSDCardFragment extends BaseFragment implements View.OnClickListener{
	
	private TextView tvName,tvTotal,tvUse,tvStatus;
	private Button btnFormat;
	/**
	 * Device whose card is shown; it is taken from FList in initData, so setPosition must be
	 * called before then.
	 */
	private DeviceInfo dev;
	private Activity mAcitivity;
	/**
	 * exitDialog waits for the card info. formatDialog waits for the format reply and stays null
	 * until the first format, which lets TIME_OUT tell the two waits apart.
	 */
	private Dialog exitDialog, formatDialog;
	
	private int position;
	
	private static final int TIME_OUT = 0;
	private static final int FORMAT_PREPARE = 1;
	
	private static final String STATUS_RW = "rw";
	private static final String STATUS_RO = "ro";
	private static final String STATUS_FORMAT = "formatting";
	
	private static final String RESULT_OK = "ok";
	private static final String RESULT_AUTH_FAIL = "auth_failure";
	private static final String RESULT_NOT_ALLOW = "notallowed";
	private static final String RESULT_OTHER = "other error";

    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_set_sdcard, container, false);
		tvName = (TextView) v.findViewById(R.id.frag_sdcard_name);
		tvTotal = (TextView) v.findViewById(R.id.frag_sdcard_total);
		tvUse = (TextView) v.findViewById(R.id.frag_sdcard_use);
		tvStatus = (TextView) v.findViewById(R.id.frag_sdcard_status);
		btnFormat = (Button) v.findViewById(R.id.frag_sdcard_format);
		return v;
	}
    
    @Override
    protected void initData() {
    	mAcitivity = getActivity();
    	
    	btnFormat.setOnClickListener(this);
    	
		// Uses position as set by setPosition, or 0 if it was never set.
		dev = FList.getInstance().get(position);
		
		
		// Registered before the info request goes out, so a fast reply is not missed.
		regFilter();
		
		DevicesManage.getInstance().getSDcardInfo(dev.getDid());
		
    	if (exitDialog == null) {
			exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
			exitDialog.setContentView(R.layout.dialog_layout);
			exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			exitDialog.setCancelable(false);
    	}
    	exitDialog.show();
    	// TIME_OUT is sent only if the dialog is still up after 8 s. A successful info reply
    	// dismisses it first, so no timeout follows; a non-ok reply leaves it showing, so the
    	// timeout still closes the screen.
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (exitDialog.isShowing()) {
					handler.sendEmptyMessage(TIME_OUT);
				}
			}
		}, 8000);
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frag_sdcard_format:
			new AlertDialog.Builder(mActivity)
			.setTitle(getString(R.string.tips_format_sdcard_confirm))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,int which) {
					// FORMAT_PREPARE shows the wait dialog, sends the format command and starts a
					// 10 s timeout.
					handler.post(new Runnable() {
						@Override
						public void run() {
							
							handler.sendEmptyMessage(FORMAT_PREPARE);
						}
					});
					
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.show();
			break;
		}
	}
	
	
	private void regFilter(){
		IntentFilter filter = new IntentFilter();
		// Each action is one reply type that the receiver switches on.
		filter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
		filter.addAction("com.welteren.gcd10000.RET_FORMAT_SDCARD");
		mAcitivity.registerReceiver(receiver,  filter);
	}
	
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action){
			case "com.welteren.gcd10000.RET_GET_SDCARD_INFO":
				String result = intent.getStringExtra("result");
				// Any result other than "ok" is ignored here, which leaves the wait dialog up for
				// the timeout.
				if (RESULT_OK.equals(result)) {
					exitDialog.dismiss();
					tvName.setText(intent.getStringExtra("sdcard_name"));
					// Total and available arrive as numeric strings, are divided by 1,048,576 and
					// rounded half-up to two decimals; for example "3221225" gives 3.0720…, shown
					// as 3.07. A missing or non-numeric extra makes parseDouble throw.
					double total = Double.parseDouble(intent
							.getStringExtra("total")) / (1024 * 1024);
					BigDecimal dTotal = new BigDecimal(total);
					total = dTotal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					tvTotal.setText("" + total);
					double avaliable = Double.parseDouble(intent
							.getStringExtra("available")) / (1024 * 1024);
					BigDecimal dAvaliable = new BigDecimal(avaliable);
					avaliable = dAvaliable.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					tvUse.setText(""+avaliable);
					// A status outside the three known values leaves the status label unchanged.
					String status = intent.getStringExtra("status");
					if (STATUS_RW.equals(status)) {
						tvStatus.setText(getString(R.string.sdcard_set_status_rw));
						
					}else if (STATUS_RO.equals(status)) {
						tvStatus.setText(getString(R.string.sdcard_set_status_ro));
					}else if (STATUS_FORMAT.equals(status)) {
						tvStatus.setText(getString(R.string.sdcard_set_status_format));
					}
					
				}
				break;
			case "com.welteren.gcd10000.RET_FORMAT_SDCARD":
				String resultFormat = intent.getStringExtra("result");
				// formatDialog exists only after a FORMAT_PREPARE. A result not listed below shows
				// no toast.
				formatDialog.dismiss();
				if (RESULT_OK.equals(resultFormat)) {
					ToastUtil.showToast(getActivity(),getString(R.string.tips_format_sdcard_success));
				}
				else if (RESULT_AUTH_FAIL.equals(resultFormat)) {
					// An authentication failure and "notallowed" both show the same failure
					// message.
					ToastUtil.showToast(getActivity(),getString(R.string.tips_format_sdcard_failed));
				}
				else if (RESULT_NOT_ALLOW.equals(resultFormat)) {
					ToastUtil.showToast(getActivity(),getString(R.string.tips_format_sdcard_failed));
				}
				else if (RESULT_OTHER.equals(resultFormat)) {
					ToastUtil.showToast(getActivity(),getString(R.string.modify_error));
				}
					
				break;

			}
		}
	};
	
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
			case TIME_OUT:
				// Shared by both waits; exitDialog is dismissed here even if it is already gone.
				ToastUtil.showToast(mAcitivity, getString(R.string.channel_request_timeout));
		    	exitDialog.dismiss();
		    	// After a format attempt the screen stays open with the card info, while a timeout
		    	// on the first info request closes the screen instead.
		    	if (formatDialog != null) {
					formatDialog.dismiss();
				} else {
					getActivity().finish();
				}
				break;
			case FORMAT_PREPARE: 
				if (formatDialog == null) {
					formatDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
					formatDialog.setContentView(R.layout.dialog_layout);
					formatDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
					formatDialog.setCancelable(false);
				}
				formatDialog.show();
				// The command goes out only after the dialog shows, so the user is blocked until
				// the reply or the timeout.
				DevicesManage.getInstance().formatSDcard(dev.getDid());
				// Drops the pending 8 s info timeout along with anything else queued, so only the
				// 10 s format timeout below can fire.
				handler.removeCallbacksAndMessages(null);
			    handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (formatDialog.isShowing()) {
							handler.sendEmptyMessage(TIME_OUT);
						}
					}
				}, 10000);
				break;
			}
		};
	};

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Keeps pending timeouts from touching the dialogs or the activity once the fragment is
		// gone.
		handler.removeCallbacksAndMessages(null);
		if (receiver != null) {
			// Undoes the registration made in regFilter so replies stop reaching this fragment.
			getActivity().unregisterReceiver(receiver);
		}
	}
}
