/*
 * Binds each entry of the shared FList singleton to one row of a local-network device list,
 * showing the device's name, its online state, and either a single camera image or a four-image
 * grid, chosen by the sixth character of the device ID. getView recycles rows through a ViewHolder
 * kept in the view's tag. Because rows are reused, it resets every color filter, bitmap and
 * visibility before applying the current device's state. Each bind creates a click listener and a
 * long-click listener that capture that device and position. Clicks open DeviceInfoActivity,
 * DeviceMoreActivity, DeviceSetActivity or DeviceAddLocalActivity, and deletes are handed back to
 * HomeLocalFragment.
 */
package com.welteren.gcd10000.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceAddLocalActivity;
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.local.HomeLocalFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.HeaderView;
import com.welteren.module.utils.HttpOperate;

/**
 * 局域网设备适配器（列表形式）
 */
public class DeviceLocalColumnAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows, resolve resources, show toasts and start activities.
	 */
	private Context context;
	/**
	 * Receives deleteDevice calls from long presses and from the delete icon.
	 */
	private HomeLocalFragment homeFragment;

	public DeviceLocalColumnAdapter(Context _context,HomeLocalFragment homeFragment) {
		context = _context;
		this.homeFragment = homeFragment;
	}

	@Override
	public int getCount() {
		// Reads the shared list on every call and keeps no copy, so the ListView sees changes to
		// FList only after update() is called.
		return FList.getInstance().size();
	}

	@Override
	public Object getItem(int position) {
		return FList.getInstance().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever FList items are inserted or
		// removed.
		return position;
	}

	/**
	 * Call after changing FList so the ListView asks for getCount again and rebinds the rows on
	 * screen.
	 */
	public void update() {
		this.notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View _view, ViewGroup parent) {
		final ViewHolder viewHolder;
		View view = _view;
		// A row is inflated only when there is no recycled view. The holder stored in its tag
		// spares findViewById lookups when the row is reused.
		if (view == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.item_device_column_list, parent, false);
			viewHolder.tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
			viewHolder.pb_device_online = (ProgressBar) view.findViewById(R.id.pb_device_online);
			viewHolder.iv_device_delete = (ImageView) view.findViewById(R.id.iv_device_delete);
			viewHolder.iv_device_modify = (ImageView) view.findViewById(R.id.iv_device_modify);
			viewHolder.iv_device_set = (ImageView) view.findViewById(R.id.iv_device_set);
			viewHolder.iv_offline_img = (ImageView) view.findViewById(R.id.iv_offline_img);
			viewHolder.tv_offline_text = (TextView) view.findViewById(R.id.tv_offline_text);
			viewHolder.ll_more_camera = (LinearLayout) view.findViewById(R.id.ll_more_camera);
			viewHolder.iv_device_img = (HeaderView) view.findViewById(R.id.iv_device_img);
			viewHolder.iv_device_img0 = (HeaderView) view.findViewById(R.id.iv_device_img0);
			viewHolder.iv_device_img1 = (HeaderView) view.findViewById(R.id.iv_device_img1);
			viewHolder.iv_device_img2 = (HeaderView) view.findViewById(R.id.iv_device_img2);
			viewHolder.iv_device_img3 = (HeaderView) view.findViewById(R.id.iv_device_img3);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Position comes from the ListView and is below getCount, so it indexes FList as it stood
		// at the last notify.
		DeviceVO vo = FList.getInstance().get(position);
		String did = vo.getDid();
		// flag is 1 for a multi-camera device. That later selects four updateImage calls instead
		// of one.
		int flag = 0;
		// Takes the character at index 5, so a did shorter than six characters throws
		// StringIndexOutOfBoundsException. For example, a sixth character of 'n' or 'N' shows the
		// grid and hides the single image.
		if (did.substring(5, 6).toUpperCase().equals("N")) {
			viewHolder.ll_more_camera.setVisibility(View.VISIBLE);
			viewHolder.iv_device_img.setVisibility(View.GONE);
			flag = 1;
		} else {
			viewHolder.ll_more_camera.setVisibility(View.GONE);
			viewHolder.iv_device_img.setVisibility(View.VISIBLE);
		}
		int isOnline = vo.getIsOnline();
		int online = 0, onlinetext = 0;
		// A recycled row may still carry the gray filter from an offline device, so all five
		// images are cleared before this device's state is applied.
		viewHolder.iv_device_img.clearColorFilter();
		viewHolder.iv_device_img0.clearColorFilter();
		viewHolder.iv_device_img1.clearColorFilter();
		viewHolder.iv_device_img2.clearColorFilter();
		viewHolder.iv_device_img3.clearColorFilter();
		// isOnline is ONLINE, OFFLINE, or ONLINING while loading. Any other value also leaves
		// online at 0, which shows the spinner.
		if (Constants.DeviceState.ONLINE == isOnline) {
			online = R.drawable.online_icon;
			onlinetext = R.string.online;
		} else if (Constants.DeviceState.OFFLINE == isOnline) {
			online = R.drawable.no_online_icon;
			onlinetext = R.string.offline;
		}
		// online stays 0 unless the state matched ONLINE or OFFLINE, so this branch shows an icon
		// and its text, and the else branch shows the spinner with the loading text.
		if (online > 0) {
			viewHolder.pb_device_online.setVisibility(View.GONE);
			viewHolder.iv_offline_img.setVisibility(View.VISIBLE);
			Drawable drawable1 = context.getResources().getDrawable(online);
			viewHolder.iv_offline_img.setImageDrawable(drawable1);
			viewHolder.tv_offline_text.setText(context.getResources().getString(onlinetext));
		} else {
			viewHolder.pb_device_online.setVisibility(View.VISIBLE);
			viewHolder.tv_offline_text.setText(context.getResources().getString(R.string.loading));
			viewHolder.iv_offline_img.setVisibility(View.GONE);
		}
		viewHolder.tv_device_name.setText(vo.getName());
		// Fresh listeners are built on every bind so that the captured device and position belong
		// to this row even after the view is recycled for another item.
		MyOnClickListener myOnClickListener = new MyOnClickListener(vo, position);
		DeleteOnLongClickListener deleteOnLongClick = new DeleteOnLongClickListener(vo, position, view);
		// Bitmaps are cleared so a reused row does not show the previous device's picture before
		// updateImage sets this one.
		viewHolder.iv_device_img.setImageBitmap(null);
		viewHolder.iv_device_img0.setImageBitmap(null);
		viewHolder.iv_device_img1.setImageBitmap(null);
		viewHolder.iv_device_img2.setImageBitmap(null);
		viewHolder.iv_device_img3.setImageBitmap(null);
		// Multi-camera rows load channels "0" to "3" into the grid. Single rows load "0" into
		// iv_device_img, which is the only image given click and long-click handlers.
		if (flag > 0) {
			viewHolder.iv_device_img0.updateImage(did, "0");
			viewHolder.iv_device_img1.updateImage(did, "1");
			viewHolder.iv_device_img2.updateImage(did, "2");
			viewHolder.iv_device_img3.updateImage(did, "3");
		} else {
			viewHolder.iv_device_img.updateImage(did, "0");
			viewHolder.iv_device_img.setOnLongClickListener(deleteOnLongClick);
			viewHolder.iv_device_img.setOnClickListener(myOnClickListener);
		}
		// Offline devices get all five images darkened with the grayest color in DARKEN mode,
		// including the images hidden for this row type.
		if (Constants.DeviceState.OFFLINE == isOnline) {
			int color1 = context.getResources().getColor(R.color.grayest);
			PorterDuff.Mode mode1 = PorterDuff.Mode.DARKEN;
			viewHolder.iv_device_img.setColorFilter(color1, mode1);
			viewHolder.iv_device_img0.setColorFilter(color1, mode1);
			viewHolder.iv_device_img1.setColorFilter(color1, mode1);
			viewHolder.iv_device_img2.setColorFilter(color1, mode1);
			viewHolder.iv_device_img3.setColorFilter(color1, mode1);
		}
		// One listener serves five views, and onClick tells them apart by view id.
		viewHolder.tv_device_name.setOnClickListener(myOnClickListener);
		viewHolder.ll_more_camera.setOnClickListener(myOnClickListener);
		viewHolder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);
		viewHolder.iv_device_modify.setOnClickListener(myOnClickListener);
		viewHolder.iv_device_set.setOnClickListener(myOnClickListener);
		viewHolder.iv_device_delete.setOnClickListener(myOnClickListener);
		return view;
	}

	/**
	 * A long press on the single image or the grid asks the fragment to delete this device.
	 * Returning true consumes the press so no click follows it.
	 */
	public class DeleteOnLongClickListener implements View.OnLongClickListener {
		DeviceVO mDeviceVO = new DeviceVO();
		int position;
		View view;

		public DeleteOnLongClickListener(DeviceVO deviceVO, int position, View view) {
			this.mDeviceVO = deviceVO;
			this.position = position;
			this.view = view;
		}

		@Override
		public boolean onLongClick(View v) {
			homeFragment.deleteDevice(mDeviceVO, position);
			return true;
		}

	}

	/**
	 * Dispatches taps on a row's views by view id. The image, name, settings and grid checks each
	 * run three guards in order: loadingWait, then isTooMany, then isValidPwd. The first one that
	 * matches shows its toast and stops the action.
	 */
	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener {
		DeviceVO mDeviceVO = new DeviceVO();
		int position;

		public MyOnClickListener(DeviceVO deviceVO, int position) {
			this.mDeviceVO = deviceVO;
			this.position = position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onClick(View view) {
			// A result of -1 stops every action with a toast, including modify and delete.
			int apnType = HttpOperate.getAPNType(context);
			if (apnType == -1) {
				Toast.makeShort(context, R.string.server_data_exception);
				return;
			}
			int id = view.getId();
			// The single image always opens DeviceInfoActivity with the DID, name, username and
			// password as extras.
			if (id == R.id.iv_device_img) {
				int isOnline = mDeviceVO.getIsOnline();
				String did = mDeviceVO.getDid();
				if (loadingWait(isOnline)) {
				} else if (mDeviceVO.isTooMany()) {
					Toast.makeShort(context, context.getString(R.string.too_many_client));
				} else if (mDeviceVO.isValidPwd()) {
					Toast.makeShort(context, context.getString(R.string.pwd_error));
				} else {
					Intent itMonitor = new Intent(context, DeviceInfoActivity.class);
					String username = mDeviceVO.getUsername();
					String password = mDeviceVO.getPassword();
					itMonitor.putExtra("DID", did);
					itMonitor.putExtra("name", mDeviceVO.getName());
					itMonitor.putExtra("username", username);
					itMonitor.putExtra("password", password);
					context.startActivity(itMonitor);
				}
			} else if (id == R.id.tv_device_name) {
				int isOnline = mDeviceVO.getIsOnline();
				if (loadingWait(isOnline)) {
				} else if (mDeviceVO.isTooMany()) {
					Toast.makeShort(context, context.getString(R.string.too_many_client));
				} else if (mDeviceVO.isValidPwd()) {
					Toast.makeShort(context, context.getString(R.string.pwd_error));
				} else {
					String did = mDeviceVO.getDid();
					Intent itMonitor = new Intent(context, DeviceInfoActivity.class);
					// Uses the same sixth-character rule as getView, so tapping the name of a
					// multi-camera device opens DeviceMoreActivity instead.
					if (did.substring(5, 6).toUpperCase().equals("N")) {
						itMonitor = new Intent(context, DeviceMoreActivity.class);
					}
					String username = mDeviceVO.getUsername();
					String password = mDeviceVO.getPassword();
					itMonitor.putExtra("DID", did);
					itMonitor.putExtra("name", mDeviceVO.getName());
					itMonitor.putExtra("username", username);
					itMonitor.putExtra("password", password);
					context.startActivity(itMonitor);
				}
			} else if (id == R.id.iv_device_modify) {
				// 修改设备信息
				Intent intent = new Intent(context, DeviceAddLocalActivity.class);
				// Modify skips the state guards, so it works even when the device is offline or
				// still loading. isModify tells DeviceAddLocalActivity to edit this DID rather
				// than add a new one.
				intent.putExtra("DID", mDeviceVO.getDid());
				intent.putExtra("isModify", true);
				context.startActivity(intent);
			} else if (id == R.id.iv_device_set) {
				int isOnline = mDeviceVO.getIsOnline();
				if (loadingWait(isOnline)) {
				} else if (mDeviceVO.isTooMany()) {
					Toast.makeShort(context, context.getString(R.string.too_many_client));
				} else if (mDeviceVO.isValidPwd()) {
					Toast.makeShort(context, context.getString(R.string.pwd_error));
				} else {
					Intent setIntent = new Intent(context, DeviceSetActivity.class);
					setIntent.putExtra("DID", mDeviceVO.getDid());
					// This passes the whole DeviceVO as an extra, which compiles only because
					// DeviceVO is Serializable or Parcelable.
					setIntent.putExtra("deviceVO", mDeviceVO);
					context.startActivity(setIntent);
				}
			} else if (id == R.id.ll_more_camera) {
				// A tap on the grid, which is visible only for multi-camera devices, always opens
				// DeviceMoreActivity.
				int isOnline = mDeviceVO.getIsOnline();
				String did = mDeviceVO.getDid();
				if (loadingWait(isOnline)) {
				} else if (mDeviceVO.isTooMany()) {
					Toast.makeShort(context, context.getString(R.string.too_many_client));
				} else if (mDeviceVO.isValidPwd()) {
					Toast.makeShort(context, context.getString(R.string.pwd_error));
				} else {
					Intent itMonitor = new Intent(context, DeviceMoreActivity.class);
					String username = mDeviceVO.getUsername();
					String password = mDeviceVO.getPassword();
					itMonitor.putExtra("DID", did);
					itMonitor.putExtra("name", mDeviceVO.getName());
					itMonitor.putExtra("username", username);
					itMonitor.putExtra("password", password);
					context.startActivity(itMonitor);
				}
			} else if (id == R.id.iv_device_delete) {
				// Delete runs without state guards and leaves the removal and any confirmation to
				// the fragment.
				homeFragment.deleteDevice(mDeviceVO, position);
			}
		}
	}

	/**
	 * Shows a toast and returns true when the device is loading (ONLINING) or offline (OFFLINE). Only these two
	 * values block; every other value, ONLINE included, lets the action go ahead.
	 */
	private boolean loadingWait(int isOnline) {
		if (isOnline == Constants.DeviceState.ONLINING) {
			Toast.makeShort(context, context.getString(R.string.loading_wait));
			return true;
		} else if (Constants.DeviceState.OFFLINE == isOnline) {
			Toast.makeShort(context, context.getString(R.string.device_offline));
			return true;
		}
		return false;
	}

	/**
	 * Caches the child views of one inflated row. It is stored as the row's tag and reused each
	 * time the row is rebound.
	 */
	class ViewHolder {
		HeaderView iv_device_img;
		HeaderView iv_device_img0;
		HeaderView iv_device_img1;
		HeaderView iv_device_img2;
		HeaderView iv_device_img3;
		TextView tv_device_name;
		ProgressBar pb_device_online;
		ImageView iv_offline_img;
		TextView tv_offline_text;
		ImageView iv_device_delete;
		ImageView iv_device_modify;
		ImageView iv_device_set;
		LinearLayout ll_more_camera;
	}
}
