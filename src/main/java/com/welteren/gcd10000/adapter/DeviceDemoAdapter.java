/*
 * Binds DeviceVO entries to display-only rows. Like the editable list, each row picks a single
 * image or a four-image grid from the DID and dims offline devices, and it also shows a play count
 * and an offline block; there are no edit, settings or delete actions. Rows are recycled through a
 * ViewHolder in the tag, so getView resets visibility and tint on each bind. Taps on the single
 * image or the grid open DeviceInfoActivity or DeviceMoreActivity after the loadingWait,
 * too-many-clients and password checks. No network check runs before them.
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
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.widget.HeaderView;

import java.util.List;

public class DeviceDemoAdapter extends BaseAdapter {
	/**
	 * Held by reference and replaced as a whole by update. Nothing here modifies it.
	 */
	private List<DeviceVO> list;
	private Context context;

	public DeviceDemoAdapter(Context context, List<DeviceVO> list) {
		this.context = context;
		this.list = list;
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The position doubles as the ID, so IDs are not tied to a device.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the list reference and makes the attached view rebind its visible rows.
	 */
	public void update(List<DeviceVO> myloglist) {
		this.list = myloglist;
		this.notifyDataSetChanged();
	}

    @SuppressLint({ "DefaultLocale" })
	public View getView(int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		// On a row's first use the layout is inflated and its child views are cached in the tag.
		// Recycled rows reuse the holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_device_demo_list, parent, false);
			holder.tv_device_name = (TextView) convertView
					.findViewById(R.id.tv_device_name);
			holder.tv_play_count = (TextView) convertView.findViewById(R.id.tv_play_count);
			holder.pb_device_online = (ProgressBar)convertView.findViewById(R.id.pb_device_online);
			holder.tv_device_online = (TextView)convertView.findViewById(R.id.tv_device_online);
			holder.ll_offline_content = (LinearLayout)convertView.findViewById(R.id.ll_offline_content);
			holder.iv_offline_img = (ImageView)convertView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView)convertView.findViewById(R.id.tv_offline_text);
			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);//更多摄像头
			holder.iv_device_img = (HeaderView)convertView.findViewById(R.id.iv_device_img);
			holder.iv_device_img0 = (HeaderView)convertView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView)convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView)convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView)convertView.findViewById(R.id.iv_device_img3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final DeviceVO vo =list.get(position);
		//更多摄像头
		boolean hasMore = false;
		String did = vo.getDid();
		// A DID whose sixth character (index 5) is N in either case gets the grid. The DID needs
		// at least six characters, or substring throws.
		if(did.substring(5,6).toUpperCase().equals("N")){
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			hasMore = true;
		}else{
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}
		// The offline block is hidden first so a recycled row does not keep it from an earlier
		// device. Only isOnline OFFLINE shows it again.
		holder.ll_offline_content.setVisibility(View.GONE);
				int isOnline = vo.getIsOnline();
				int imageResource = 0;
				int onlinetext = 0;
				// Tint left by an earlier offline row is cleared here. It is reapplied below only
				// for isOnline OFFLINE.
				holder.iv_device_img.clearColorFilter();
				holder.iv_device_img0.clearColorFilter();
				holder.iv_device_img1.clearColorFilter();
				holder.iv_device_img2.clearColorFilter();
				holder.iv_device_img3.clearColorFilter();
				//在线
				if(Constants.DeviceState.ONLINE==isOnline){
					
					imageResource = R.drawable.online_icon;
					onlinetext = R.string.online;
				}else if(Constants.DeviceState.OFFLINE==isOnline){
					//不在线
					imageResource = R.drawable.no_online_icon;
					onlinetext = R.string.offline;
					holder.ll_offline_content.setVisibility(View.VISIBLE);
				}
				
				// Only status ONLINE or OFFLINE yields a drawable. Any other value shows the spinner and
				// hides the status text.
				if (imageResource>0) {
					holder.pb_device_online.setVisibility(View.GONE);
					holder.tv_device_online.setVisibility(View.VISIBLE);
					Drawable rightDrawable = context.getResources().getDrawable(
							imageResource);
					holder.iv_offline_img.setImageDrawable(rightDrawable);
					String online = context.getResources().getString(onlinetext);
					holder.tv_device_online.setText(online);
					// The status string goes to both the status line and the offline block's text.
					// The offline block is visible only when the device is offline.
					holder.tv_offline_text.setText(online);
				} else {
					holder.pb_device_online.setVisibility(View.VISIBLE);
					// In the loading branch the status line is hidden, and the icon and texts keep
					// whatever a previous bind set. They stay out of view because the offline
					// block was hidden above.
					holder.tv_device_online.setVisibility(View.GONE);
				}
				

				holder.tv_device_name.setText(vo.getName());
				int count = 0;
				// A null play count shows as 0. For example, getPlayCount() returning null formats
				// play_count with 0.
				if(vo.getPlayCount()!=null)
					count = vo.getPlayCount();
				holder.tv_play_count.setText(context.getString(R.string.play_count,count));
				// Built anew on each bind, so a recycled row's views act on the current device. No
				// position is kept because nothing here deletes.
				MyOnClickListener myOnClickListener = new MyOnClickListener(vo);
				
				if(hasMore){
					//更多摄像头
					holder.iv_device_img0.updateImage(did, "0");
					holder.iv_device_img1.updateImage(did, "1");
					holder.iv_device_img2.updateImage(did, "2");
					holder.iv_device_img3.updateImage(did, "3");
				}else{
					holder.iv_device_img.updateImage(did, "0");
					// Only the single image gets a click listener. Grid cells rely on
					// ll_more_camera below.
					holder.iv_device_img.setOnClickListener(myOnClickListener);
				}
				
				// DARKEN with the grayest colour dims offline devices. Filters cleared earlier
				// keep other statuses untinted.
				if(Constants.DeviceState.OFFLINE==isOnline){
					int duse = context.getResources().getColor(R.color.grayest);
					holder.iv_device_img.setColorFilter(duse, PorterDuff.Mode.DARKEN);
					holder.iv_device_img0.setColorFilter(duse, PorterDuff.Mode.DARKEN);
					holder.iv_device_img1.setColorFilter(duse, PorterDuff.Mode.DARKEN);
					holder.iv_device_img2.setColorFilter(duse, PorterDuff.Mode.DARKEN);
					holder.iv_device_img3.setColorFilter(duse, PorterDuff.Mode.DARKEN);
				}
				
				//可点击控件的监听
				holder.ll_more_camera.setOnClickListener(myOnClickListener);

				
		return convertView;
	}
	
	@SuppressLint("NewApi") 
	public class MyOnClickListener implements View.OnClickListener {
		DeviceVO mDeviceVO = new DeviceVO();

		public MyOnClickListener(DeviceVO deviceVO) {
			this.mDeviceVO = deviceVO;
		}

		public void onClick(View v) {
				
				// Only the single image and the grid container act. Any other id falls through the
				// switch and does nothing.
				switch (v.getId()) {
				//点击图片
				case R.id.iv_device_img:
					if(mDeviceVO!=null){
						int status = mDeviceVO.getIsOnline();
						final String did = mDeviceVO.getDid();
						// Checks run in this order: loading or offline (loadingWait shows its own
						// toast), then too many clients, then the password flag.
						if(loadingWait(status)){
							//加载中或离线,已提示
						}else if(mDeviceVO.isTooMany()){
							//played too many...
							Toast.makeShort(context, context.getString(R.string.too_many_client));
						}else if(mDeviceVO.isValidPwd()){
							//密码错误
							Toast.makeShort(context, context.getString(R.string.pwd_error));
						}else{
							Intent itMonitor = new Intent(context,DeviceInfoActivity.class);
							String username = mDeviceVO.getUsername();
							String passwd = mDeviceVO.getPassword();
							// Sends DID, username and password but no name extra, unlike the
							// editable list.
							itMonitor.putExtra("DID", did);
							itMonitor.putExtra("username", username);
							itMonitor.putExtra("password", passwd);
							context.startActivity(itMonitor);
						}
					}
					break;
				//更多摄像头 button;
				case R.id.ll_more_camera:
					if(mDeviceVO!=null){
						int status3 = mDeviceVO.getIsOnline();
						final String did3 = mDeviceVO.getDid();
						if(loadingWait(status3)){
							//加载中或离线,已提示
						}else if(mDeviceVO.isTooMany()){
							//played too many...
							Toast.makeShort(context, context.getString(R.string.too_many_client));
						}else if(mDeviceVO.isValidPwd()){
							//密码错误
							Toast.makeShort(context, context.getString(R.string.pwd_error));
						}else{
							// The grid container always opens DeviceMoreActivity, whatever the
							// DID, because only grid rows show it.
							Intent itMonitor3 = new Intent(context,DeviceMoreActivity.class);
							String username = mDeviceVO.getUsername();
							String passwd = mDeviceVO.getPassword();
							itMonitor3.putExtra("DID", did3);
							itMonitor3.putExtra("username", username);
							itMonitor3.putExtra("password", passwd);
							context.startActivity(itMonitor3);
						}
					}
					
					
					break;
				}
		}
		
	}
	
	//是否在加载等待
	private boolean loadingWait(int status){
		// Returns true and shows a toast for ONLINING or OFFLINE. Every other status returns false
		// silently so the caller continues.
		if(status==Constants.DeviceState.ONLINING){
			Toast.makeShort(context, context.getResources().getString(R.string.loading_wait));
			return true;
		}else if(Constants.DeviceState.OFFLINE==status){
			Toast.makeShort(context,context.getResources().getString(R.string.device_offline));
			return true;
		}
		
		return false;
	}
	

	/**
	 * Caches row children. iv_device_img is the single-image view and iv_device_img0 to
	 * iv_device_img3 form the grid, and only one set is visible per row.
	 */
	class ViewHolder {
		TextView tv_device_name;//名称
		ProgressBar pb_device_online;
		TextView tv_device_online;//在线状态
		TextView tv_play_count;//播放次数
		LinearLayout ll_offline_content;
		TextView tv_offline_text;//离线时的文字
		ImageView iv_offline_img;//离线图片
		LinearLayout ll_more_camera;//更多摄像头
		HeaderView iv_device_img;//摄像头画面0
		HeaderView iv_device_img0;//摄像头画面0
		HeaderView iv_device_img1;//摄像头画面1
		HeaderView iv_device_img2;//摄像头画面2
		HeaderView iv_device_img3;//摄像头画面3
	}
}
