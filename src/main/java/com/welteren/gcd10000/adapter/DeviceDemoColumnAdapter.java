/*
 * Binds a list of DeviceVO entries to device rows and opens a device screen when a row is tapped.
 * getView picks the layout from the sixth character of the device id: 'N' shows a container of
 * four preview images, anything else shows one image. It then sets the status icon or spinner and
 * the play count, and grays the images of offline devices. Taps run through MyOnClickListener,
 * which checks status via loadingWait, then the too-many-clients and password flags, before
 * starting DeviceInfoActivity or DeviceMoreActivity with the id and credentials as extras.
 */
package com.welteren.gcd10000.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.widget.HeaderView;

import java.util.List;

public class DeviceDemoColumnAdapter extends BaseAdapter {

	/**
	 * Used for inflating rows, reading resources, showing toasts and starting activities from the
	 * click listener.
	 */
	private Context context;
	/**
	 * Backing data for getCount, getItem and getView; held by reference, so a null list makes
	 * getCount throw.
	 */
	private List<DeviceVO> list;
	
	public DeviceDemoColumnAdapter(Context context, List<DeviceVO> list) {
		this.context = context;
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
		// The id is just the position, so ids do not follow an item when update replaces the list.
		return position;
	}

	/**
	 * 更新 
	 * 
	 * @param list
	 */
	public void update(List<DeviceVO> list) {
		// The new list is not copied; the redraw comes from the notify call that follows.
		this.list = list;
		notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps every setting from the item it showed before, which is why
		// visibility, filters, bitmaps, texts and listeners are all set again below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_device_demo_column_list, parent, false);
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.tv_play_count = (TextView) convertView.findViewById(R.id.tv_play_count);

			holder.pb_device_online = (ProgressBar) convertView.findViewById(R.id.pb_device_online);

			holder.iv_device_delete = (ImageView) convertView.findViewById(R.id.iv_device_delete);
			holder.iv_device_modify = (ImageView) convertView.findViewById(R.id.iv_device_modify);
			holder.iv_device_set = (ImageView) convertView.findViewById(R.id.iv_device_set);

			holder.iv_offline_img = (ImageView) convertView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView) convertView.findViewById(R.id.tv_offline_text);

			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);

			holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);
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
		// Set to 1 for multi-camera rows; it later decides which images get loaded and whether the
		// single image gets a click listener.
		int flag = 0;
		// Index 5 is the sixth character, compared case-insensitively; for "ABCDEn1234" it is 'n',
		// giving the grid. An id under six characters throws StringIndexOutOfBoundsException.
		if (did.substring(5, 6).toUpperCase().equals("N")) {
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			flag = 1;
		} else {
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}
		int isOnline = vo.getIsOnline();
		int online = 0;
		int onlinetext = 0;

		// Removes the gray a recycled row may still carry from an offline device; the gray is set
		// again further down only for OFFLINE.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();
		if (Constants.DeviceState.ONLINE == isOnline) {
			online = R.drawable.online_icon;
			onlinetext = R.string.online;
		} else if (Constants.DeviceState.OFFLINE == isOnline) {
			online = R.drawable.no_online_icon;
			onlinetext = R.string.offline;
		}
		// Only ONLINE and OFFLINE set a drawable id. Any other value, such as ONLINING, leaves it
		// 0 and shows the spinner with the loading text.
		if (online > 0) {
			holder.pb_device_online.setVisibility(View.GONE);
			holder.iv_offline_img.setVisibility(View.VISIBLE);
			// The drawable id is nonzero here, so it is a real resource from one of the two
			// branches above.
			Drawable drawable = context.getResources().getDrawable(online);
			holder.iv_offline_img.setImageDrawable(drawable);
			holder.tv_offline_text.setText(context.getResources().getString(onlinetext));
		} else {
			holder.pb_device_online.setVisibility(View.VISIBLE);
			holder.tv_offline_text.setText(context.getResources().getString(R.string.loading));
			holder.iv_offline_img.setVisibility(View.GONE);
		}

		holder.tv_device_name.setText(vo.getName());

		// getPlayCount is boxed; a null count is shown as 0 rather than failing on unboxing.
		int playCount = 0;
		if (vo.getPlayCount() != null) {
			playCount = vo.getPlayCount();
		}
		holder.tv_play_count.setText(context.getString(R.string.play_count, playCount));

		// A fresh listener on each bind captures this row's item and position, so a recycled view
		// never acts on the device it showed before.
		MyOnClickListener myOnClickListener = new MyOnClickListener(vo,position);
		// Cleared first so the previous device's pictures do not stay visible while updateImage
		// loads new ones.
		holder.iv_device_img.setImageBitmap(null);
		holder.iv_device_img0.setImageBitmap(null);
		holder.iv_device_img1.setImageBitmap(null);
		holder.iv_device_img2.setImageBitmap(null);
		holder.iv_device_img3.setImageBitmap(null);
		if (flag > 0) {
			// Each grid image is loaded with the same id and its own index string, "0" to "3".
			holder.iv_device_img0.updateImage(did, "0");
			holder.iv_device_img1.updateImage(did, "1");
			holder.iv_device_img2.updateImage(did, "2");
			holder.iv_device_img3.updateImage(did, "3");
		} else {
			holder.iv_device_img.updateImage(did, "0");
			// Only single-camera rows attach this listener; in grid rows this image is GONE.
			holder.iv_device_img.setOnClickListener(myOnClickListener);
		}
		// Only OFFLINE grays the images; ONLINING and other states keep the normal colors.
		if (Constants.DeviceState.OFFLINE == isOnline) {
			int grayColor = context.getResources().getColor(R.color.grayest);
			holder.iv_device_img.setColorFilter(grayColor, android.graphics.PorterDuff.Mode.DARKEN);
			holder.iv_device_img0.setColorFilter(grayColor, android.graphics.PorterDuff.Mode.DARKEN);
			holder.iv_device_img1.setColorFilter(grayColor, android.graphics.PorterDuff.Mode.DARKEN);
			holder.iv_device_img2.setColorFilter(grayColor, android.graphics.PorterDuff.Mode.DARKEN);
			holder.iv_device_img3.setColorFilter(grayColor, android.graphics.PorterDuff.Mode.DARKEN);
		}
		// Both views share one listener, and onClick tells them apart by view id.
		holder.tv_device_name.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnClickListener(myOnClickListener);
		return convertView;
	}
	/**
	 * Returns true, after showing a toast, for ONLINING (status unknown) and OFFLINE. Every other
	 * value, including ONLINE, counts as online and returns false.
	 */
	private boolean loadingWait(int isOnline) {
		boolean isWait = false;// 等待加载
		if (isOnline == Constants.DeviceState.ONLINING) {
			Toast.makeShort(this.context, this.context.getString(R.string.loading_wait));
			isWait = true;
		} else if (Constants.DeviceState.OFFLINE == isOnline) {
			Toast.makeShort(this.context, this.context.getString(R.string.device_offline));
			isWait = true;
		} else {// 在线
			isWait = false;
		}
		return isWait;
	}
	
	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * The constructor replaces this default object, so mDeviceVO is null only when null is
		 * passed in.
		 */
		DeviceVO mDeviceVO = new DeviceVO();
		int position;
		
		public MyOnClickListener(DeviceVO deviceVO, int position) {
			mDeviceVO = deviceVO;
			this.position = position;
		}
		@SuppressLint("DefaultLocale")
		@Override
		public void onClick(View v) {
			// Clicks from any view id other than the three below do nothing.
			int vId = v.getId();
			// 监视界面预览监控设备
			if (vId == R.id.iv_device_img) {
				if (mDeviceVO != null) {
					int  isOnline = mDeviceVO.getIsOnline();
					String did = mDeviceVO.getDid();
					// loadingWait shows its own toast, so a true result needs no further message
					// here.
					boolean isWait = loadingWait(isOnline);
					if (!isWait) {
						// After status, the checks run in a fixed order: too many clients, then
						// the password flag; the activity starts only when both are false.
						if (mDeviceVO.isTooMany()) {
							Toast.makeShort(context, context.getString(R.string.too_many_client));
						} else {
							if (mDeviceVO.isValidPwd()) {
								Toast.makeShort(context, context.getString(R.string.pwd_error));
							} else {
								// 跳转.传值
								Intent itMonitor = new Intent(context, DeviceInfoActivity.class);
								String username = mDeviceVO.getUsername();
								String password = mDeviceVO.getPassword();
								// The target activity gets the device id and credentials under
								// these three extra keys.
								itMonitor.putExtra("DID", did);
								itMonitor.putExtra("username", username);
								itMonitor.putExtra("password", password);
								context.startActivity(itMonitor);
							}
						}

					}
				}
			} else if (vId == R.id.tv_device_name) {
				if (mDeviceVO != null) {
					int  isOnline = mDeviceVO.getIsOnline();
					boolean isWait = loadingWait(isOnline);
					if (!isWait) {
						if (mDeviceVO.isTooMany()) {
							Toast.makeShort(context, context.getString(R.string.too_many_client));
						} else {
							if (mDeviceVO.isValidPwd()) {
								Toast.makeShort(context, context.getString(R.string.pwd_error));
							} else {
								// The same sixth-character rule as getView, so tapping the name of
								// a grid row opens DeviceMoreActivity instead of
								// DeviceInfoActivity.
								String did = mDeviceVO.getDid();
								Intent itMonitor = new Intent(context, DeviceInfoActivity.class);
								if (did.substring(5, 6).toUpperCase().equals("N")) {
									itMonitor = new Intent(context, DeviceMoreActivity.class);
								}
								String username = mDeviceVO.getUsername();
								String password = mDeviceVO.getPassword();
								itMonitor.putExtra("DID", did);
								itMonitor.putExtra("username", username);
								itMonitor.putExtra("password", password);
								context.startActivity(itMonitor);
							}
						}
					}
				}
			} else if (vId == R.id.ll_more_camera) {
				// Tapping the grid container always opens DeviceMoreActivity, without checking the
				// id's sixth character again.
				if (mDeviceVO != null) {
					int  isOnline = mDeviceVO.getIsOnline();
					String did = mDeviceVO.getDid();
					boolean isWait = loadingWait(isOnline);
					if (!isWait) {
						if (mDeviceVO.isTooMany()) {
							Toast.makeShort(context, context.getString(R.string.too_many_client));
						} else {
							if (mDeviceVO.isValidPwd()) {
								Toast.makeShort(context, context.getString(R.string.pwd_error));
							} else {
								// 跳转.传值
								Intent itMonitor = new Intent(context, DeviceMoreActivity.class);
								String username = mDeviceVO.getUsername();
								String password = mDeviceVO.getPassword();
								itMonitor.putExtra("DID", did);
								itMonitor.putExtra("username", username);
								itMonitor.putExtra("password", password);
								context.startActivity(itMonitor);
							}
						}

					}
				}
			}
		}
	
	}

	/**
	 * Holds the child views found once at inflation and stored as the row's tag, so later binds
	 * skip repeated findViewById calls.
	 */
	class ViewHolder {
		TextView tv_device_name;
		TextView tv_play_count;
		ImageView iv_device_delete;// 删除
		ImageView iv_device_modify;// 修改
		ImageView iv_device_set;// 设置
		ImageView iv_offline_img;// 在线离线
		TextView tv_offline_text;// 在线离线
		HeaderView iv_device_img;// 监视画面
		ProgressBar pb_device_online;// 在线离线等待

		/**
		 * The four grid previews inside ll_more_camera, loaded with index strings "0" to "3".
		 */
		HeaderView iv_device_img0;
		HeaderView iv_device_img1;
		HeaderView iv_device_img2;
		HeaderView iv_device_img3;

		LinearLayout ll_more_camera;
	}
	

}
