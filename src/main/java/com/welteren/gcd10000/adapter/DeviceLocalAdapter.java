/*
 * Shows each device from the shared FList singleton as one row of a list, and turns taps on a row
 * into navigation to device screens. getCount, getItem and getView all read FList directly, so any
 * change to that list must be followed by update() before the list view redraws. getView binds the
 * thumbnails, the online or offline indicator and the name. It also attaches a fresh click
 * listener and long-click listener that capture that row's DeviceVO. Clicks are gated by a network
 * check and by loadingWait before an activity starts, and long clicks hand the device to
 * HomeLocalFragment.deleteDevice.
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
import com.welteren.gcd10000.activity.DeviceInfo3DActivity;
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.local.HomeLocalFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.HeaderView;
import com.welteren.module.utils.HttpOperate;

public class DeviceLocalAdapter extends BaseAdapter{
	/**
	 * Used to inflate rows, read resources, show toasts and start activities, so it must be able
	 * to start activities.
	 */
	private Context context;
	/**
	 * Receives delete requests from long presses on a row's thumbnails.
	 */
	private HomeLocalFragment homeFragment;
	
	public DeviceLocalAdapter(Context _context,HomeLocalFragment fragment) {
		context = _context;
		homeFragment = fragment;
	}

	@Override
	public int getCount() {
		// The row count is the live size of FList, so rows track that list rather than a copy held
		// by the adapter.
		return FList.getInstance().size();
	}

	@Override
	public Object getItem(int position) {
		return FList.getInstance().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when an earlier device is removed and are not stable
		// across changes.
		return position;
	}
	
	/**
	 * Callers must invoke this after changing FList, because the adapter holds no copy and does
	 * not notice changes by itself.
	 */
	public void update() {
		this.notifyDataSetChanged();
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The first bind of a row inflates it and caches every child view in a ViewHolder stored
		// as the tag. Recycled rows reuse the holder, so every bind must reset each visibility,
		// filter and listener it may have changed before.
		ViewHolder holder = null;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_device_list, parent, false);
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.pb_device_online = (ProgressBar) convertView.findViewById(R.id.pb_device_online);
			holder.tv_device_online = (TextView) convertView.findViewById(R.id.tv_device_online);
			holder.iv_device_modify = (ImageView) convertView.findViewById(R.id.iv_device_modify);
			holder.iv_device_set = (ImageView) convertView.findViewById(R.id.iv_device_set);
			holder.ll_offline_content = (LinearLayout) convertView.findViewById(R.id.ll_offline_content);
			holder.iv_offline_img = (ImageView) convertView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView) convertView.findViewById(R.id.tv_offline_text);
			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
			holder.iv_device_img_3d = (HeaderView) convertView.findViewById(R.id.iv_device_img_3d);
			holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);
			holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		DeviceVO vo = FList.getInstance().get(position);
		String did = vo.getDid();
		boolean hasMoreCamera = false;
		// The sixth character of the device id (index 5, compared case-insensitively) picks the
		// layout: "N" shows the four-camera grid, "Q" shows the 3D thumbnail, and anything else
		// shows the single thumbnail. The id must therefore have at least six characters, or
		// substring throws.
		if (did.substring(5, 6).toUpperCase().equals("N")) {
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
			hasMoreCamera = true;
		}else if(did.substring(5, 6).toUpperCase().equals("Q")){
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.GONE);
			holder.iv_device_img_3d.setVisibility(View.VISIBLE);
		} else {
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
			holder.iv_device_img_3d.setVisibility(View.GONE);
		}
		
		// Hidden by default on every bind because recycled rows may still show an earlier offline
		// overlay. Only isOnline OFFLINE shows it again.
		holder.ll_offline_content.setVisibility(View.GONE);
		int isOnline = vo.getIsOnline();
		// online holds a drawable id and onlinetext holds a string id. Both stay 0 unless the
		// state is ONLINE or OFFLINE.
		int online  =0;
		int onlinetext=0;
		// Rows are recycled, so a dark filter left by an offline device must be cleared before
		// binding. It is put back below only when isOnline is OFFLINE.
		holder.iv_device_img.clearColorFilter();//注意黑白动态切换的图标
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();
        // Only ONLINE and OFFLINE set a drawable. Any other value, such as ONLINING, leaves online at 0 so
        // the spinner is shown.
        if (Constants.DeviceState.ONLINE == isOnline) {
        	
        	online = R.drawable.online_icon;
        	onlinetext=R.string.online;
        } else if (Constants.DeviceState.OFFLINE == isOnline) {
        	online = R.drawable.no_online_icon;
        	onlinetext=R.string.offline;
        	holder.ll_offline_content.setVisibility(View.VISIBLE);
        }
        // Drawable ids are positive, so this holds only for states ONLINE and OFFLINE.
        if(online>0){
        	holder.pb_device_online.setVisibility(View.GONE);
    		holder.tv_device_online.setVisibility(View.VISIBLE);
    		Drawable drawable = context.getResources().getDrawable(online);
    		holder.iv_offline_img.setImageDrawable(drawable);
    		
    		String text = context.getResources().getString(onlinetext);
    		holder.tv_device_online.setText(text);
    		// The same text goes to the status label and the offline overlay, so both always
    		// agree.
    		holder.tv_offline_text.setText(text);
        }else{
        	holder.pb_device_online.setVisibility(View.VISIBLE);
        	holder.tv_device_online.setVisibility(View.GONE);
        }
        // The name is set on every bind, because a recycled row may still show another device's
        // name.
        holder.tv_device_name.setText(vo.getName());
        
        // New listeners are built on each bind so that they capture this row's vo and position and
        // replace those from the row's previous device.
        MyOnClickListener myOnClickListener = new MyOnClickListener(vo);//点击事件中包含了所有的点击事件
        DeleteOnLongClickListener  deleteOnLongClick=new DeleteOnLongClickListener(vo, position);//长按事件删除设备
        
        // In the grid case, cameras "0" to "3" of the same did fill the four small thumbnails.
        // Otherwise the 3D and single thumbnails both load camera "0", even though only one of
        // them is visible.
        if(hasMoreCamera){
	        holder.iv_device_img0.updateImage(did, "0");
	        holder.iv_device_img1.updateImage(did, "1");
	        holder.iv_device_img2.updateImage(did, "2");
	        holder.iv_device_img3.updateImage(did, "3");
        }else{
        	holder.iv_device_img_3d.updateImage(did, "0");
        	holder.iv_device_img_3d.setOnLongClickListener(deleteOnLongClick);//长按删除
        	holder.iv_device_img_3d.setOnClickListener(myOnClickListener);//3D
        	holder.iv_device_img.updateImage(did, "0");
        	holder.iv_device_img.setOnLongClickListener(deleteOnLongClick);//长按删除
        	holder.iv_device_img.setOnClickListener(myOnClickListener);//监控
        }
        
        // The dimming runs after updateImage, so the new images are drawn through the DARKEN
        // filter with the grayest color.
        if(Constants.DeviceState.OFFLINE==isOnline){
        	int color = context.getResources().getColor(R.color.grayest);
        	holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);//降低亮度
        	holder.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
        	holder.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
        	holder.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
        	holder.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
        }

		// These listeners are set for every device type, so a hidden view keeps listeners that
		// still point to this row's device.
		holder.ll_more_camera.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);
		holder.iv_device_modify.setOnClickListener(myOnClickListener);
		holder.iv_device_set.setOnClickListener(myOnClickListener);
		holder.iv_device_img_3d.setOnClickListener(myOnClickListener);

		return convertView;
	}
	
	
	/**
	 * Holds the device and the position from bind time, so the position is only right while FList
	 * keeps the order it had when the row was bound.
	 */
	public class DeleteOnLongClickListener implements View.OnLongClickListener{
		DeviceVO mDeviceVO = new DeviceVO();
		int position;
		public DeleteOnLongClickListener(DeviceVO deviceVO,int position) {
			this.mDeviceVO = deviceVO;
			this.position = position;
		}
	
		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so no click is also delivered to the same
			// view.
			homeFragment.deleteDevice(mDeviceVO, position);
			return true;
		}
		
	}
	
	/** 判断设备是可用**/
	private boolean loadingWait(int isOnline){
		// Returns true when the action must stop. State ONLINING shows the loading toast and OFFLINE shows the
		// offline toast. Every other value, including ONLINE, lets the caller go on.
		boolean flag = true;
		if(isOnline==Constants.DeviceState.ONLINING){
		
			Toast.makeShort(context, context.getResources().getString(R.string.loading_wait));
		}else if (Constants.DeviceState.OFFLINE == isOnline) {
			Toast.makeShort(context, context.getResources().getString(R.string.device_offline));
		
		}else{
			flag = false;
		}
		return flag;
			
	}
	
	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener{
		DeviceVO mDeviceVO = new DeviceVO();
		
		public MyOnClickListener(DeviceVO deviceVO) {
			this.mDeviceVO = deviceVO;
		}
		
		@Override
		public void onClick(View view) {
			// When getAPNType returns -1, every click only shows the server_data_exception toast
			// and no screen opens.
			if(HttpOperate.getAPNType(context)==-1){
				Toast.makeShort(context, R.string.server_data_exception);
			}else{
				switch (view.getId()) {
				// The three monitoring branches and the settings branch run the same gate in the
				// same order. First loadingWait blocks the ONLINING and OFFLINE states, then
				// isTooMany shows too_many_client, then isValidPwd returning true shows pwd_error.
				// Only if all three pass does an activity start.
				case R.id.iv_device_img://监控
					if(mDeviceVO!=null){
						int isOnline = mDeviceVO.getIsOnline();
						String did = mDeviceVO.getDid();
						if(!loadingWait(isOnline)){
							if(mDeviceVO.isTooMany()){
								Toast.makeShort(context, context.getString(R.string.too_many_client));
							}else if(mDeviceVO.isValidPwd()){
								Toast.makeShort(context, context.getString(R.string.pwd_error));
							}else{
								// The monitor screen receives the id, name and stored credentials
								// as string extras under the keys "DID", "name", "username" and
								// "password".
								Intent itMonitor= new Intent(context,DeviceInfoActivity.class);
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
					break;
				// This branch opens the multi-camera screen with the same extras as the single
				// monitor.
				case R.id.ll_more_camera://多摄像头
					int isOnline = mDeviceVO.getIsOnline();
					String did = mDeviceVO.getDid();
					if(!loadingWait(isOnline)){
						if(mDeviceVO.isTooMany()){
							Toast.makeShort(context, context.getString(R.string.too_many_client));
						}else if(mDeviceVO.isValidPwd()){
							Toast.makeShort(context, context.getString(R.string.pwd_error));
						}else{
							Intent itMonitor= new Intent(context,DeviceMoreActivity.class);
							String username = mDeviceVO.getUsername();
							String password = mDeviceVO.getPassword();
							itMonitor.putExtra("DID", did);
							itMonitor.putExtra("name", mDeviceVO.getName());
							itMonitor.putExtra("username", username);
							itMonitor.putExtra("password", password);
							context.startActivity(itMonitor);
						}
					}
					break;
				// Editing skips every state check, so it opens even for an offline or
				// still-connecting device, passing only the did and isModify=true.
				case R.id.iv_device_modify://修改设备用户名密码
					Intent intent = new Intent(context, DeviceAddLocalActivity.class);
					intent.putExtra("DID", mDeviceVO.getDid());
					intent.putExtra("isModify", true);
					context.startActivity(intent);
					break;
				case R.id.iv_device_set://跳转到配置界面
					int isOnline2 = mDeviceVO.getIsOnline();
					if(!loadingWait(isOnline2)){
						if(mDeviceVO.isTooMany()){
							Toast.makeShort(context, context.getString(R.string.too_many_client));
						}else if(mDeviceVO.isValidPwd()){
							Toast.makeShort(context, context.getString(R.string.pwd_error));
						}else{
							Intent setIntent = new Intent(context, DeviceSetActivity.class);
							setIntent.putExtra("DID", mDeviceVO.getDid());
							// The whole DeviceVO is passed as an extra, which requires DeviceVO to
							// be Serializable or Parcelable.
							setIntent.putExtra("deviceVO", mDeviceVO);
							context.startActivity(setIntent);
						}
					}
					break;	
				// This branch opens the 3D monitor with the same four extras as the single
				// monitor, but reads the id into its own local variable.
				case R.id.iv_device_img_3d://3D监控
					int isOnline3 = mDeviceVO.getIsOnline();
					String device3D_did = mDeviceVO.getDid();
					if(!loadingWait(isOnline3)){
						if(mDeviceVO.isTooMany()){
							Toast.makeShort(context, context.getString(R.string.too_many_client));
						}else if(mDeviceVO.isValidPwd()){
							Toast.makeShort(context, context.getString(R.string.pwd_error));
						}else{
							Intent itMonitor= new Intent(context,DeviceInfo3DActivity.class);
							String username = mDeviceVO.getUsername();
							String password = mDeviceVO.getPassword();
							itMonitor.putExtra("DID", device3D_did);
							itMonitor.putExtra("name", mDeviceVO.getName());
							itMonitor.putExtra("username", username);
							itMonitor.putExtra("password", password);
							context.startActivity(itMonitor);
						}
					}
					break;
				}
			}
		}

	}
	
	/**
	 * Caches the child views of one inflated row, so findViewById runs only when the row is first
	 * created.
	 */
	class ViewHolder {
		HeaderView iv_device_img,iv_device_img_3d;
		HeaderView iv_device_img0,iv_device_img1,iv_device_img2,iv_device_img3;
		LinearLayout ll_more_camera,ll_offline_content;
		ImageView iv_device_modify,iv_device_set;
		ImageView iv_offline_img;
		TextView tv_offline_text,tv_device_online;
		ProgressBar pb_device_online;
		TextView tv_device_name;

	}
	
}
