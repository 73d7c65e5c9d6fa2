/*
 * Shows a device's SD card details and lets the user format the card, talking to the device only
 * through DevicesManage requests and broadcast replies. setUpView registers the receiver, opens a
 * loading dialog, asks for the card info and starts a five-second watchdog. The receiver fills the
 * four text views from the info reply and keeps the card token. The format button needs that
 * token, then sends a format request; a successful result reply finishes the activity.
 * progressShow and pd are shared by the watchdog, the click handler and the receiver, so whichever
 * acts first closes the dialog.
 */
package com.welteren.gcd10000.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.text.DecimalFormat;

public class SDCardSetFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Status codes the device sends in the info reply's "status" extra; any other value is shown
	 * on screen exactly as received.
	 */
	private static final String STATUS_READ_ONLY = "ro";// 只读
	private static final String STATUS_READ_WRITE = "rw";
	private static final String STATUS_FORMATTING = "formatting";

	private Context mcontext;
	private TextView tv_sdcard_name;
	private TextView tv_sdcard_total;
	private TextView tv_sdcard_available;
	private TextView tv_sdcard_status;

	private Button btn_sdcard_submit;
	private String DID;
	/**
	 * Set only from a successful info reply; while it is empty, the format request is refused.
	 */
	private String sdcard_token;
	/**
	 * Lets onDestroy unregister only after regFilter has run, since unregistering a receiver that
	 * was never registered throws.
	 */
	private boolean isRegFilter = false;
	private ProgressDialog pd;
	/**
	 * True while pd is showing; the watchdog and the receiver check it, so a reply that has
	 * already cleared it suppresses the timeout toast.
	 */
	private boolean progressShow = false;
	/**
	 * Watchdog start time, taken on its first loop; zero means the watchdog has not started yet.
	 */
	private long timelong = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_sdcard, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		tv_page_title.setText(getString(R.string.set_sdcard));
		tv_sdcard_name = (TextView) getView().findViewById(R.id.tv_sdcard_name);
		tv_sdcard_total = (TextView) getView().findViewById(
				R.id.tv_sdcard_total);
		tv_sdcard_available = (TextView) getView().findViewById(
				R.id.tv_sdcard_available);
		tv_sdcard_status = (TextView) getView().findViewById(
				R.id.tv_sdcard_status);
		btn_sdcard_submit = (Button) getView().findViewById(R.id.btn_sdcard_submit);
		btn_sdcard_submit.setOnClickListener(this);
	}

	@Override
	protected void setUpView() {
		// The receiver is registered before the request is sent so that a fast reply is not
		// missed.
		regFilter();
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		DID = getArguments().getString("DID");
		DevicesManage.getInstance().getSDcardInfo(DID);
		// Started right after the request, so the five-second limit counts from the moment it was
		// sent.
		loadFailed();
	}

	// Reports a failure if no SD card info has arrived within 5 seconds
	private void loadFailed() {
		// Polls every 100 ms on a background thread; once more than 5000 ms have passed it stops,
		// and shows the failure only if no broadcast has cleared progressShow.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(true){
						long currentTime = System.currentTimeMillis();
						if(timelong == 0){
							timelong = currentTime;
						}
						if ((currentTime - timelong) > 5000) {
							if (progressShow) {
								Toast.makeShort(mcontext, getString(R.string.sdcard_get_failed));
								pd.dismiss();
							}
							break;
						}
						Thread.sleep(100);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sdcard_submit:
			PublicFunction.showDialog(
					getString(R.string.sdcard_format),
					getString(R.string.sdcard_comfirm_format),
					getString(R.string.cancel), getString(R.string.ok),
					mcontext, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// -1 is DialogInterface.BUTTON_POSITIVE; any other button only closes
							// the dialog.
							if (which == -1) {
								// An empty token means no info reply has succeeded yet, so no
								// format request is sent.
								if (Tools.isEmpty(sdcard_token)) {
									Toast.makeLong(
											mcontext,
											getString(R.string.sdcard_notget_info));
									return;
								}
								progressShow = true;
								pd = Utils.loading(mcontext,
										getString(R.string.loading));
								// The outcome arrives later as a RET_FORMAT_SDCARD or
								// RET_GET_SDCARD_FORMATTING_PROCESS broadcast, handled by the
								// receiver.
								DevicesManage.getInstance().formatSDcard(
										DID);
							}
							dialog.dismiss();
						}
					});
			break;
		}
	}

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		// RET_DEVICECAP has no branch in the receiver; receiving it only closes the loading
		// dialog.
		filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
		filter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
		filter.addAction("com.welteren.gcd10000.RET_FORMAT_SDCARD");
		filter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS");
		mcontext.registerReceiver(receiver, filter);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Any matching broadcast counts as a reply, so the dialog is closed before the action
			// is even checked.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_SDCARD_INFO".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					sdcard_token = intent.getStringExtra("sdcard_token");
					String sdcard_name = intent.getStringExtra("sdcard_name");
					String total = intent.getStringExtra("total");
					String available = intent.getStringExtra("available");
					String status = intent.getStringExtra("status");

					// The parse and the division by 1024 are integer operations, so the remainder
					// is dropped before the float is made: "8000000" gives 7812.
					float tot = Integer.parseInt(total)/1024;
					float ava = Integer.parseInt(available)/1024;

					DecimalFormat format = new DecimalFormat("0");
					String totalNumber = String.valueOf(format.format(tot));
					total = new StringBuilder(totalNumber).append(" MB").toString();
					String availableNumber = String.valueOf(format.format(ava));
					available = new StringBuilder(availableNumber).append(" MB").toString();

					// Values of at least 102.4 after the first division are divided by 1024 again
					// and shown with two decimals: 7812 becomes "7.63 GB", and 200 becomes ".20
					// GB" because the pattern has no integer digit.
					DecimalFormat gb = new DecimalFormat(".00");
					if (tot >= 1024 / 10d) {
						tot = tot / 1024;
						totalNumber = String.valueOf(gb.format(tot));
						total = new StringBuilder(totalNumber).append(" GB").toString();
					}
					if (ava >= 1024 / 10d) {
						ava = ava / 1024;
						availableNumber = String.valueOf(gb.format(ava));
						available = new StringBuilder(availableNumber).append(" GB").toString();
					}
					
					tv_sdcard_name.setText(sdcard_name);
					tv_sdcard_total.setText(total);
					tv_sdcard_available.setText(available);
					if (STATUS_READ_WRITE.equals(status)) {
						status = getString(R.string.sdcard_status_rw);
					} else if (STATUS_READ_ONLY.equals(status)) {
						status = getString(R.string.sdcard_status_ro);
					} else if (STATUS_FORMATTING.equals(status)) {
						status = getString(R.string.sdcard_status_formatting);
					}
					tv_sdcard_status.setText(status);
				} else {
					// For any result other than "ok", the raw result string is handed to
					// Utils.errorMessage.
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_FORMAT_SDCARD".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					Toast.makeShort(mcontext,
							getString(R.string.sdcard_format_success));
					// A successful format closes the hosting activity instead of reloading the
					// card info.
					getActivity().finish();
				} else {
					Toast.makeShort(mcontext,
							getString(R.string.sdcard_format_failed));
				}
			} else if ("com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					Toast.makeShort(mcontext, getString(R.string.sdcard_format_success));
					getActivity().finish();
				}else {
					Toast.makeShort(mcontext, getString(R.string.sdcard_format_failed));
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			// Unregisters through the activity, which is the same object mcontext was set to in
			// initView.
			getActivity().unregisterReceiver(receiver);
		}
	}

}
