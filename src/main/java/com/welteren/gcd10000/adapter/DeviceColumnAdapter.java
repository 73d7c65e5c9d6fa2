/*
 * Binds a list of DeviceVO entries to list rows, one per device, each showing the name, a status
 * icon or spinner, and either one camera image or a four-image grid chosen from the DID. getView
 * reuses recycled rows through a ViewHolder kept in the row's tag, so each visual property it sets
 * must be reset on every bind. Each row gets a MyOnClickListener and a DeleteOnLongClickListener
 * tied to that row's DeviceVO and position. Taps pass loadingWait and flag checks before starting
 * a device activity, and deletes go back to the HomeFragment given at construction.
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
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.widget.HeaderView;
import com.welteren.module.utils.HttpOperate;

import java.util.List;

public class DeviceColumnAdapter extends BaseAdapter {
	
	/**
	 * Held by reference and replaced as a whole by update. Positions captured by listeners index
	 * into whichever list was current when the row was bound.
	 */
	private List<DeviceVO> list;
	private Context context;
    /**
     * Receives delete requests from both the delete icon and long presses on the camera image or
     * grid.
     */
    private HomeFragment homeFragment;

	public DeviceColumnAdapter(Context context, HomeFragment homeFragment, List<DeviceVO> list) {
		this.context = context;
        this.homeFragment  = homeFragment;
		this.list = list;
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The position doubles as the ID, so IDs do not stay tied to a device across update calls.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Swaps in the new list by reference without copying it, then notifyDataSetChanged makes the
	 * attached view rebind its visible rows through getView.
	 */
	public void update(List<DeviceVO> myloglist) {
		this.list = myloglist;
		this.notifyDataSetChanged();
	}

    /**
     * Binds one row by setting layout, status, images, tint and listeners from scratch, because a
     * recycled row still carries the previous device's state.
     */
    @SuppressLint("DefaultLocale")
	public View getView(int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		// On a row's first use the layout is inflated and its child views are cached in a
		// ViewHolder stored as the tag. Recycled rows skip all findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_device_column_list, parent, false);
			holder.tv_device_name = (TextView) convertView
					.findViewById(R.id.tv_device_name);
			holder.pb_device_online = (ProgressBar)convertView.findViewById(R.id.pb_device_online);
			holder.iv_device_delete = (ImageView)convertView.findViewById(R.id.iv_device_delete);
			holder.iv_device_modify = (ImageView)convertView.findViewById(R.id.iv_device_modify);
			holder.iv_device_set = (ImageView)convertView.findViewById(R.id.iv_device_set);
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
		// A DID whose sixth character (index 5) is N in either case gets the four-image grid. For
		// example, a DID with 'n' at index 5 shows ll_more_camera and hides the single image. The
		// DID must have at least six characters, or substring throws
		// StringIndexOutOfBoundsException.
		if(did.substring(5,6).toUpperCase().equals("N")){
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			hasMore = true;
		}else{
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}
		
				int isOnline = vo.getIsOnline();
				int imageResource = 0;
				int onlinetext = 0;
				// Rows are recycled, so the gray tint from an earlier offline device must be
				// cleared before binding. It is reapplied below only when isOnline is OFFLINE.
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
				}
				
				// Only isOnline ONLINE or OFFLINE sets a drawable. ONLINING and any other value leave it at 0, and
				// the row shows the spinner with the loading text.
				if (imageResource>0) {
					holder.pb_device_online.setVisibility(View.GONE);
					holder.iv_offline_img.setVisibility(View.VISIBLE);
					Drawable rightDrawable = context.getResources().getDrawable(
							imageResource);
					holder.iv_offline_img.setImageDrawable(rightDrawable);
					holder.tv_offline_text.setText(context.getResources().getString(onlinetext));
					//密码错误时显示锁图标
					boolean ispwd = vo.isValidPwd();
					// When isValidPwd() is true, the pwd_error text and locked icon replace the
					// online or offline text and icon set just above. This only happens for ONLINE
					// or OFFLINE, because the loading branch never reaches this check.
					if(ispwd){
						holder.tv_offline_text.setText(context.getResources().getString(R.string.pwd_error));
						holder.iv_offline_img.setImageDrawable(context.getResources().getDrawable(R.drawable.locked));
					}
				} else {
					holder.pb_device_online.setVisibility(View.VISIBLE);
					holder.tv_offline_text.setText(context.getResources().getString(R.string.loading));
					holder.iv_offline_img.setVisibility(View.GONE);
				}
				holder.tv_device_name.setText(vo.getName());
				// New listeners are built on every bind, so a recycled row's views always point at
				// the current vo and position rather than an earlier device's.
				MyOnClickListener myOnClickListener = new MyOnClickListener(vo,position);
                DeleteOnLongClickListener deleteOnLongClick = new DeleteOnLongClickListener(vo,position,convertView);
                // All five images are blanked before updateImage so the reused views do not keep
                // the previous device's picture.
                holder.iv_device_img.setImageBitmap(null);
                holder.iv_device_img0.setImageBitmap(null);
                holder.iv_device_img1.setImageBitmap(null);
                holder.iv_device_img2.setImageBitmap(null);
                holder.iv_device_img3.setImageBitmap(null);
                if(hasMore){
					//更多摄像头
					holder.iv_device_img0.updateImage(did, "0");
					holder.iv_device_img1.updateImage(did, "1");
					holder.iv_device_img2.updateImage(did, "2");
					holder.iv_device_img3.updateImage(did, "3");
				}else{
					holder.iv_device_img.updateImage(did, "0");
                    // Click and long-press listeners go only on the single image. In the grid
                    // layout the cells get none, and ll_more_camera handles taps and long presses
                    // instead.
                    holder.iv_device_img.setOnLongClickListener(deleteOnLongClick);
					holder.iv_device_img.setOnClickListener(myOnClickListener);
				}
				
				// A DARKEN filter with the grayest colour dims every image of an offline device.
				// The filters were cleared above, so online and loading devices stay untinted.
				if(Constants.DeviceState.OFFLINE==isOnline){
					int duse = context.getResources().getColor(R.color.grayest);
					holder.iv_device_img.setColorFilter(duse, PorterDuff.Mode.DARKEN);
					holder.iv_device_img0.setColorFilter(duse, PorterDuff.Mode.DARKEN);
					holder.iv_device_img1.setColorFilter(duse, PorterDuff.Mode.DARKEN);
					holder.iv_device_img2.setColorFilter(duse, PorterDuff.Mode.DARKEN);
					holder.iv_device_img3.setColorFilter(duse, PorterDuff.Mode.DARKEN);
				}
				
				//可点击控件的监听
				holder.tv_device_name.setOnClickListener(myOnClickListener);
				holder.ll_more_camera.setOnClickListener(myOnClickListener);
                holder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);

				// Modify, set and delete share one listener, and onClick tells them apart by view
				// id.
				holder.iv_device_modify.setOnClickListener(myOnClickListener);
				holder.iv_device_set.setOnClickListener(myOnClickListener);
				holder.iv_device_delete.setOnClickListener(myOnClickListener);
		return convertView;
	}
	//删除设备
	public class DeleteOnLongClickListener implements View.OnLongClickListener {
		/**
		 * The default DeviceVO is replaced by the constructor argument, so the listener always
		 * acts on the row's own object.
		 */
		DeviceVO mDeviceVO = new DeviceVO();
        View view;
		int position;

		public DeleteOnLongClickListener(DeviceVO deviceVO,int position,View view) {
			this.mDeviceVO = deviceVO;
			this.position = position;
            this.view = view;
		}
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no click is performed after it.
            homeFragment.deleteDevice( mDeviceVO, position);
            return true;
        }
    }

	// 条目中各控件的点击监听
	@SuppressLint("NewApi") 
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Holds the same DeviceVO object as the list, not a copy, so onClick reads its status and
		 * flags as they are at click time.
		 */
		DeviceVO mDeviceVO = new DeviceVO();
		int position;

		public MyOnClickListener(DeviceVO deviceVO,int position) {
			this.mDeviceVO = deviceVO;
			this.position = position;
		}

		@SuppressLint("DefaultLocale")
		public void onClick(View v) {
			
			// 判断网络
			int apnType = HttpOperate.getAPNType(context);
			// getAPNType returning -1 stops every action with a toast, including modify and
			// delete.
			if (apnType == -1) {
				Toast.makeShort(context, R.string.server_data_exception);
			} else {
				switch (v.getId()) {
				//点击图片
				case R.id.iv_device_img:
					int status = mDeviceVO.getIsOnline();
					final String did = mDeviceVO.getDid();
					// Checks run in a fixed order: loading or offline (loadingWait shows its own
					// toast), then too many clients, then the password flag. Only when all pass
					// does the activity start.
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
						itMonitor.putExtra("DID", did);
						itMonitor.putExtra("name", mDeviceVO.getName());
						itMonitor.putExtra("username", username);
						itMonitor.putExtra("password", passwd);
						context.startActivity(itMonitor);
					}
					break;
				//DID名称
				case R.id.tv_device_name:
					int status2 = mDeviceVO.getIsOnline();
					if(loadingWait(status2)){
						//加载中或离线,已提示
					}else if(mDeviceVO.isTooMany()){
						//played too many...
						Toast.makeShort(context, context.getString(R.string.too_many_client));
					}else if(mDeviceVO.isValidPwd()){
						//密码错误
						Toast.makeShort(context, context.getString(R.string.pwd_error));
					}else{
						final String did2 = mDeviceVO.getDid();
						Intent itMonitor2 = new Intent(context,DeviceInfoActivity.class);
						//更多摄像头
						if(did2.substring(5,6).toUpperCase().equals("N")){
							itMonitor2 = new Intent(context,DeviceMoreActivity.class);
						}
						String username = mDeviceVO.getUsername();
						String passwd = mDeviceVO.getPassword();
						itMonitor2.putExtra("DID", did2);
						itMonitor2.putExtra("name", mDeviceVO.getName());
						itMonitor2.putExtra("username", username);
						itMonitor2.putExtra("password", passwd);
						context.startActivity(itMonitor2);
					}
					
					break;
					
				//更多摄像头 button;
				case R.id.ll_more_camera:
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
						// The grid container always opens DeviceMoreActivity with the same four
						// extras as the name tap.
						Intent itMonitor3 = new Intent(context,DeviceMoreActivity.class);
						String username = mDeviceVO.getUsername();
						String passwd = mDeviceVO.getPassword();
						itMonitor3.putExtra("DID", did3);
						itMonitor3.putExtra("name", mDeviceVO.getName());
						itMonitor3.putExtra("username", username);
						itMonitor3.putExtra("password", passwd);
						context.startActivity(itMonitor3);
					}
					break;
				
				//修改设备
				case R.id.iv_device_modify:
					// Modify skips all status checks, so it also works for offline or loading
					// devices. It reopens DeviceAddActivity with isModify set to true.
					Intent intent1 = new Intent(context, DeviceAddActivity.class);
					intent1.putExtra("DID", mDeviceVO.getDid());
					intent1.putExtra("isModify", true );
					context.startActivity(intent1);
					break;
				//设置设备
				case R.id.iv_device_set:
					int status5 = mDeviceVO.getIsOnline();
					if(loadingWait(status5)){
						//加载中或离线,已提示
					}else if(mDeviceVO.isTooMany()){
						//played too many...
						Toast.makeShort(context, context.getString(R.string.too_many_client));
					}else if(mDeviceVO.isValidPwd()){
						//密码错误
						Toast.makeShort(context, context.getString(R.string.pwd_error));
					}else{
						Intent intent2 = new Intent(context,DeviceSetActivity.class);
						intent2.putExtra("DID", mDeviceVO.getDid());
						// Passing the whole DeviceVO as an extra compiles only because DeviceVO is
						// Serializable or Parcelable.
						intent2.putExtra("deviceVO", mDeviceVO);
						context.startActivity(intent2);
					}
					break;
				//删除
				case R.id.iv_device_delete:
					// Delete also skips the status checks and hands the device and its bound
					// position to the fragment.
					homeFragment.deleteDevice(mDeviceVO,position);
					break;
				}
			}
		}
	}
	
	//是否在加载等待
	private boolean loadingWait(int status){
		// Returns true and shows a toast for ONLINING or OFFLINE, so callers simply stop. ONLINE
		// and any other status return false without a toast.
		if(status==Constants.DeviceState.ONLINING){
			Toast.makeShort(context, context.getString(R.string.loading_wait));
			return true;
		}else if(Constants.DeviceState.OFFLINE==status){
			Toast.makeShort(context, context.getString(R.string.device_offline));
			return true;
		}
		return false;
	}

	/**
	 * Caches a row's children. iv_device_img is the single-image view and iv_device_img0 to
	 * iv_device_img3 are the grid cells, and getView shows only one of the two sets per row.
	 */
	class ViewHolder {
		TextView tv_device_name;//名称
		ProgressBar pb_device_online;
		ImageView iv_device_modify;//修改
		ImageView iv_device_set;//设置
		ImageView iv_device_delete;//删除
		ImageView iv_offline_img;
		TextView tv_offline_text;
		LinearLayout ll_more_camera;//更多摄像头
		HeaderView iv_device_img;//摄像头画面0
		HeaderView iv_device_img0;//摄像头画面0
		HeaderView iv_device_img1;//摄像头画面1
		HeaderView iv_device_img2;//摄像头画面2
		HeaderView iv_device_img3;//摄像头画面3
	}
}
