/*
 * Binds DeviceVO entries to rows of item_device_list for HomeFragment and routes taps on those
 * rows to device screens. getView picks a single, 3D or four-channel layout from the sixth
 * character of the device id. It also shows the online status, a spinner or an offline overlay,
 * and attaches fresh click and long-click listeners to the row. Clicks go through
 * MyOnClickListener, which checks network, online state, client count and password before starting
 * an activity with the device's extras. Long clicks hand the device and its position to
 * homeFragment.deleteDevice.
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
import com.welteren.gcd10000.activity.DeviceAddActivity;
import com.welteren.gcd10000.activity.DeviceInfo3DActivity;
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.widget.HeaderView;
import com.welteren.module.utils.HttpOperate;

import java.util.List;

/**
 * 初始化设备列表Adapter
 */
public class DeviceAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied; it must be non-null before the view asks for rows.
	 */
	private List<DeviceVO> list;
	private Context context;
	/**
	 * Supplies the activity used to inflate rows and receives delete requests from long clicks, so
	 * it must be attached to an activity while rows are built.
	 */
	private HomeFragment homeFragment;

	public DeviceAdapter(Context context, HomeFragment homeFragment, List<DeviceVO> list) {
		this.context = context;
		this.homeFragment = homeFragment;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id equals the position, so ids shift when entries are inserted or removed.
		return position;
	}

	/**
	 * Replaces the list and calls notifyDataSetChanged, so the view re-queries every row.
	 */
	public void update(List<DeviceVO> newlist) {
		list = newlist;
		notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// With no recycled row, inflate one with the fragment's activity and cache every child
		// view in a ViewHolder tag; otherwise reuse the cached holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(homeFragment.getActivity()).inflate(R.layout.item_device_list, parent, false);// 子类的布局转换成view
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.pb_device_online = (ProgressBar) convertView.findViewById(R.id.pb_device_online);
			holder.tv_device_online = (TextView) convertView.findViewById(R.id.tv_device_online);
			// 下面是不在线，操作图标
			holder.iv_device_modify = (ImageView) convertView.findViewById(R.id.iv_device_modify);
			holder.iv_device_set = (ImageView) convertView.findViewById(R.id.iv_device_set);
			holder.ll_offline_content = (LinearLayout) convertView.findViewById(R.id.ll_offline_content);
			holder.iv_offline_img = (ImageView) convertView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView) convertView.findViewById(R.id.tv_offline_text);
			// 多路摄像机
			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
			// 3D摄像机
			holder.iv_device_img_3d = (HeaderView) convertView.findViewById(R.id.iv_device_img_3d);
			// 普通单路摄像机
			holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);
			// 多路摄像机
			holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DeviceVO vo = list.get(position);
		String did = vo.getDid();

		int flag = 0;
		// 多路摄像机设备
		if (did.substring(5, 6).toUpperCase().equals("N")) {
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
			// flag marks the multi-channel case, so thumbnail loading below fills the four channel
			// views instead of the single and 3D ones.
			flag = 1;
		} else if (did.substring(5, 6).toUpperCase().equals("Q"))// 3D摄像机
		{
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.GONE);
			holder.iv_device_img_3d.setVisibility(View.VISIBLE);

		} else // 普通单路摄像机
		{
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
		}

		// Hidden by default and shown only for isOnline OFFLINE, so a recycled row never keeps the
		// offline overlay.
		holder.ll_offline_content.setVisibility(View.GONE);
		int isOnline = vo.getIsOnline();
		int online = 0;
		int onlinetext = 0;
		// Clears the gray tint a recycled row may still carry from an offline device; it is
		// applied again below only when isOnline is OFFLINE.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();
		// Only OFFLINE reveals ll_offline_content, which was hidden above; ONLINE only picks the
		// status icon and label.
		if (Constants.DeviceState.ONLINE == isOnline) {
			online = R.drawable.online_icon;
			onlinetext = R.string.online;
		} else if (Constants.DeviceState.OFFLINE == isOnline) {
			online = R.drawable.no_online_icon;
			onlinetext = R.string.offline;
			holder.ll_offline_content.setVisibility(View.VISIBLE);
		}

		// online stays 0 for any isOnline other than ONLINE or OFFLINE, which shows the spinner instead of a
		// status.
		if (online > 0) {
			holder.pb_device_online.setVisibility(View.GONE);
			holder.tv_device_online.setVisibility(View.VISIBLE);
			Drawable drawable = context.getResources().getDrawable(online);
			holder.iv_offline_img.setImageDrawable(drawable);
			String text = context.getResources().getString(onlinetext);
			// When isValidPwd() returns true, the label becomes pwd_error and the icon the locked
			// drawable. This replaces the online or offline status in both the status line and the
			// overlay.
			boolean validPwd = vo.isValidPwd();
			if (validPwd) {
				text = context.getResources().getString(R.string.pwd_error);
				drawable = context.getResources().getDrawable(R.drawable.locked);
			}
			holder.iv_offline_img.setImageDrawable(drawable);
			holder.tv_device_online.setText(text);
			holder.tv_offline_text.setText(text);
		} else {
			holder.pb_device_online.setVisibility(View.VISIBLE);
			holder.tv_device_online.setVisibility(View.GONE);
		}
		holder.tv_device_name.setText(vo.getName());

		// New listeners are built on every bind, so each captures this row's current vo and
		// position, and a recycled row never acts on its previous device.
		MyOnClickListener myOnClickListener = new MyOnClickListener(vo);
		DeleteOnLongClickListener deleteOnLongClick = new DeleteOnLongClickListener(vo, position);
		if (flag > 0) {
			// 多路摄像机
			holder.iv_device_img0.updateImage(did, "0");
			holder.iv_device_img1.updateImage(did, "1");
			holder.iv_device_img2.updateImage(did, "2");
			holder.iv_device_img3.updateImage(did, "3");
		} else {
			// Both the 3D and single views are loaded with channel "0" and wired to the listeners,
			// whichever of them the did check left visible.
			holder.iv_device_img_3d.updateImage(did, "0");
			holder.iv_device_img_3d.setOnLongClickListener(deleteOnLongClick);
			// 缩略图点击
			holder.iv_device_img_3d.setOnClickListener(myOnClickListener);
			// 缩略图加载
			holder.iv_device_img.updateImage(did, "0");
			holder.iv_device_img.setOnLongClickListener(deleteOnLongClick);
			// 缩略图点击
			holder.iv_device_img.setOnClickListener(myOnClickListener);
		}

		// 变成灰白色
		if (Constants.DeviceState.OFFLINE == isOnline) {
			// DARKEN with the grayest color dims the single and four channel thumbnails; the 3D
			// view is not tinted.
			int color = context.getResources().getColor(R.color.grayest);
			holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
			holder.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
		}
		// ll_more_camera gets click and long-click handlers on every row, though it is visible
		// only for multi-channel devices.
		holder.ll_more_camera.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);

		// 修改
		holder.iv_device_modify.setOnClickListener(myOnClickListener);
		// 设置
		holder.iv_device_set.setOnClickListener(myOnClickListener);

		holder.iv_device_img_3d.setOnClickListener(myOnClickListener);
		return convertView;
	}

	class ViewHolder {
		LinearLayout ll_more_camera;
		HeaderView iv_device_img_3d;

		HeaderView iv_device_img;

		HeaderView iv_device_img0;
		HeaderView iv_device_img1;
		HeaderView iv_device_img2;
		HeaderView iv_device_img3;

		TextView tv_device_name;
		ProgressBar pb_device_online;
		TextView tv_device_online;
		TextView tv_offline_text;
		ImageView iv_offline_img;

		ImageView iv_device_modify;// 修改设备
		ImageView iv_device_set;// 设置设备
		LinearLayout ll_offline_content;
	}

	/**
	 * Long-click handler built per row; it keeps the device and its list position from bind time.
	 */
	public class DeleteOnLongClickListener implements View.OnLongClickListener {
		DeviceVO mDeviceVO = new DeviceVO();
		int position;

		public DeleteOnLongClickListener(DeviceVO deviceVO, int position) {
			mDeviceVO = deviceVO;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			// 删除设备
			homeFragment.deleteDevice(mDeviceVO, position);
			// Returning true consumes the long press, so the same view's click listener does not
			// also fire.
			return true;
		}
	}

	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener {
		DeviceVO mDeviceVO = new DeviceVO();

		public MyOnClickListener(DeviceVO deviceVO) {
			mDeviceVO = deviceVO;
		}

		@Override
		public void onClick(View view) {
			// getAPNType returning -1 stops every action, modify included, with a
			// server_data_exception toast.
			if(HttpOperate.getAPNType(context) == -1){
				Toast.makeShort(context, R.string.server_data_exception);
				return ;
			}
			int id = view.getId();

			if (id == R.id.iv_device_img) {
				if (mDeviceVO != null) {
					int isOnline = mDeviceVO.getIsOnline();
					String did = mDeviceVO.getDid();
					// Each monitor or settings action runs the same gate in order: loadingWait,
					// which blocks ONLINING or OFFLINE with its own toast, then isTooMany, then
					// isValidPwd. Only a device passing all three starts the activity.
					if (!loadingWait(isOnline)) {
						if (mDeviceVO.isTooMany()) {
							Toast.makeShort(context, context.getString(R.string.too_many_client));
						} else if (mDeviceVO.isValidPwd()) {
							Toast.makeShort(context, context.getString(R.string.pwd_error));
						} else {
							// 进入单路摄像机监视界面
							Intent itMonitor = new Intent(context, DeviceInfoActivity.class);
							String username = mDeviceVO.getUsername();
							String password = mDeviceVO.getPassword();
							// The monitor screen gets the did, name and credentials as string
							// extras under these keys.
							itMonitor.putExtra("DID", did);
							itMonitor.putExtra("name", mDeviceVO.getName());
							itMonitor.putExtra("username", username);
							itMonitor.putExtra("password", password);
							context.startActivity(itMonitor);
						}
					}
				}
			}
			// 修改
			else if (id == R.id.iv_device_modify) {
				// Modify skips the online, client-count and password checks and opens
				// DeviceAddActivity with isModify set.
				Intent intent = new Intent(context, DeviceAddActivity.class);
				intent.putExtra("DID", mDeviceVO.getDid());
				intent.putExtra("isModify", true);
				context.startActivity(intent);
			}
			// 设置
			else if (id == R.id.iv_device_set) {
				int isOnline = mDeviceVO.getIsOnline();
				if (!loadingWait(isOnline)) {
					if (mDeviceVO.isTooMany()) {
						Toast.makeShort(context, context.getString(R.string.too_many_client));
					} else if (mDeviceVO.isValidPwd()) {
						Toast.makeShort(context, context.getString(R.string.pwd_error));
					} else {
						Intent setIntent = new Intent(context, DeviceSetActivity.class);
						setIntent.putExtra("DID", mDeviceVO.getDid());
						// Settings receives the whole DeviceVO as an extra besides its did.
						setIntent.putExtra("deviceVO", mDeviceVO);
						context.startActivity(setIntent);
					}
				}
			}
			// 多路摄像机
			else if (id == R.id.ll_more_camera) {
				int isOnline = mDeviceVO.getIsOnline();
				String did = mDeviceVO.getDid();
				if (!loadingWait(isOnline)) {
					if (mDeviceVO.isTooMany()) {
						Toast.makeShort(context, context.getString(R.string.too_many_client));
					} else if (mDeviceVO.isValidPwd()) {
						Toast.makeShort(context, context.getString(R.string.pwd_error));
					} else {
						// 进入多路摄像机监视界面
						Intent itMonitor = new Intent(context, DeviceMoreActivity.class);
						String username = mDeviceVO.getUsername();
						String password = mDeviceVO.getPassword();
						itMonitor.putExtra("DID", did);
						itMonitor.putExtra("name", mDeviceVO.getName());
						itMonitor.putExtra("username", username);
						itMonitor.putExtra("password", password);
						context.startActivity(itMonitor);
					}
				}
			}
			// 3D摄像机
			else if (id == R.id.iv_device_img_3d) {
				int isOnline = mDeviceVO.getIsOnline();
				String did = mDeviceVO.getDid();
				if (!loadingWait(isOnline)) {
					if (mDeviceVO.isTooMany()) {
						Toast.makeShort(context, context.getString(R.string.too_many_client));
					} else if (mDeviceVO.isValidPwd()) {
						Toast.makeShort(context, context.getString(R.string.pwd_error));
					} else {
						// 进入3D摄像机监视界面
						Intent itMonitor = new Intent(context, DeviceInfo3DActivity.class);
						String username = mDeviceVO.getUsername();
						String password = mDeviceVO.getPassword();
						itMonitor.putExtra("DID", did);
						itMonitor.putExtra("name", mDeviceVO.getName());
						itMonitor.putExtra("username", username);
						itMonitor.putExtra("password", password);
						context.startActivity(itMonitor);
					}
				}
			}
		}

	}

	/**
	 * Returns true, blocking the action with a toast, for isOnline ONLINING (loading) or OFFLINE. Any
	 * other value, ONLINE included, returns false and lets the action go on.
	 */
	private boolean loadingWait(int isOnline) {
		boolean flag = true;
		if (isOnline == Constants.DeviceState.ONLINING) {
			Toast.makeShort(context, context.getResources().getString(R.string.loading_wait));
		} else if (Constants.DeviceState.OFFLINE == isOnline) {
			Toast.makeShort(context, context.getResources().getString(R.string.device_offline));
		} else {
			flag = false;
		}
		return flag;
	}

}
