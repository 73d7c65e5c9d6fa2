/*
 * Binds a list of groups into rows that show either one device tile or, for groups with more than
 * one device, a block of four camera slots. getView reuses row views through a cached ViewHolder
 * and resets the grey tints. It fills each tile with the device's live status from FList, then
 * writes a derived ONLINE or OFFLINE state back onto the GroupVO. The click listener later reads
 * that stored state to decide whether to open the device or multi-camera screen or to show a
 * toast. A long press hands the group and its row position to HomeFragment for deletion.
 */
package com.welteren.gcd10000.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.activity.GroupMoreActivity;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.HeaderView;

import java.util.List;

public class GroupAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Receives delete requests from the long-press listener.
	 */
	private HomeFragment homeFragment;
	/**
	 * Held by reference, so the caller's list is what the rows read; update swaps it for another
	 * reference.
	 */
	private List<GroupVO> list;

	public GroupAdapter(Context homeActivity, HomeFragment homeFragment, List<GroupVO> list) {
		context = homeActivity;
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
		// The id is just the position, so ids do not follow a group when the list is replaced.
		return position;
	}
	
	/**
	 * Swaps in the new list and asks the list view to rebind every visible row.
	 */
	public void update(List<GroupVO> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row inflates the layout and caches every child view in the tag; recycled rows
		// skip the lookups and reuse the cached holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView =  LayoutInflater.from(context).inflate(R.layout.item_group_list, parent, false);
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.iv_device_modify = (ImageView) convertView.findViewById(R.id.iv_device_modify);
			
			holder.tv_isline_text = (TextView) convertView.findViewById(R.id.tv_isline_text);
			holder.tv_isline_text0 = (TextView) convertView.findViewById(R.id.tv_isline_text0);
			holder.tv_isline_text1 = (TextView) convertView.findViewById(R.id.tv_isline_text1);
			holder.tv_isline_text2 = (TextView) convertView.findViewById(R.id.tv_isline_text2);
			holder.tv_isline_text3 = (TextView) convertView.findViewById(R.id.tv_isline_text3);
			
			holder.tv_channel_name = (TextView) convertView.findViewById(R.id.tv_channel_name);
			holder.tv_channel_name0 = (TextView) convertView.findViewById(R.id.tv_channel_name0);
			holder.tv_channel_name1 = (TextView) convertView.findViewById(R.id.tv_channel_name1);
			holder.tv_channel_name2 = (TextView) convertView.findViewById(R.id.tv_channel_name2);
			holder.tv_channel_name3 = (TextView) convertView.findViewById(R.id.tv_channel_name3);

			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
			holder.rl_device_content = (RelativeLayout) convertView.findViewById(R.id.rl_device_content);
			
			holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);
			holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		GroupVO groupVO = list.get(position);
		List<GroupDeviceVO> devices = groupVO.getDevices();
		String name = groupVO.getName();
		boolean isGroupDeviceOnline = false;
		// A null device list counts as size 0. For example, 3 devices give size 3: the multi-slot
		// block is shown, slot 2 is visible and slot 3 is hidden.
		int size = devices != null ? devices.size() : 0;
		// More than one device selects the four-slot block. Exactly one device selects the single
		// tile. Zero devices also leave the single tile visible, but the branches below do not
		// fill it.
		if (devices != null && size > 1) {
			isGroupDeviceOnline = true;
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.rl_device_content.setVisibility(View.GONE);
		} else {
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.rl_device_content.setVisibility(View.VISIBLE);
		}
		
		// A recycled row may still carry the grey filter from an offline device it showed before.
		// Tints are cleared here and set again only for devices that are offline now.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();
		
		holder.tv_device_name.setText(name);
		
		// Becomes true once any device in the group reports status ONLINE.
		boolean isFileExists = false;
		// The shared device registry; each device's current status is looked up in it by did.
		FList fList = FList.getInstance();
			
		if (isGroupDeviceOnline) {
			//当组中设备超过一台
			setSlotShown(size > 2, holder.iv_device_img2, holder.tv_isline_text2, holder.tv_channel_name2);
			setSlotShown(size > 3, holder.iv_device_img3, holder.tv_isline_text3, holder.tv_channel_name3);
			// Every device is read, so any of them can mark the group online. Only indices 0 to 3
			// have a slot, so a fifth device or later affects the group status but is not drawn.
			for (int i = 0; i < size; i++) {
				GroupDeviceVO gdvo = devices.get(i);
				String did = gdvo.getDid();
				String channel = gdvo.getChannel();
				String alias = gdvo.getAlias();
				// Status ONLINE shows the online text and OFFLINE shows the offline text with a grey tint.
				// Any other value keeps the loading text.
				int isOnline = fList.getDeviceVOById(did).getIsOnline();
				String text = context.getString(R.string.loading);
				
				// Zero means no tint; only an offline device sets the grey colour.
				int color = 0;
				if (isOnline == Constants.DeviceState.ONLINE) {
					isFileExists = true;
					text = context.getString(R.string.online);
				} else if (isOnline == Constants.DeviceState.OFFLINE) {
					color = context.getResources().getColor(R.color.grayest);
					text = context.getString(R.string.offline);
				}
				
				// Each case binds the same four things to its own slot: tint, status text, alias
				// and preview image.
				switch (i) {
				case 0:
					if (color != 0) {
						holder.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
					}
					holder.tv_isline_text0.setText(text);
					holder.tv_channel_name0.setText(alias);
					holder.iv_device_img0.updateImage(did, channel);
					break;
				case 1:
					if (color != 0) {
						holder.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
					}
					holder.tv_isline_text1.setText(text);
					holder.tv_channel_name1.setText(alias);
					holder.iv_device_img1.updateImage(did, channel);
					break;
				case 2:
					if (color != 0) {
						holder.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
					}
					holder.tv_isline_text2.setText(text);
					holder.tv_channel_name2.setText(alias);
					holder.iv_device_img2.updateImage(did, channel);
					break;
				case 3:
					if (color != 0) {
						holder.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
					}
					holder.tv_isline_text3.setText(text);
					holder.tv_channel_name3.setText(alias);
					holder.iv_device_img3.updateImage(did, channel);
					break;
				}
			}
		} else if (size > 0){
			//当组中只有一台设备
			GroupDeviceVO gvo = devices.get(0);
			String did = gvo.getDid();
			String channel = gvo.getChannel();
			String alias = gvo.getAlias();
			// The single-device path uses the same status rule, but applies the offline tint
			// straight to the lone tile.
			int isOnline = fList.getDeviceVOById(did).getIsOnline();
			String text = context.getString(R.string.loading);

			if (isOnline == Constants.DeviceState.ONLINE) {
				isFileExists = true;
				text = context.getString(R.string.online);
			} else if (isOnline == Constants.DeviceState.OFFLINE) {
				text = context.getString(R.string.offline);
				int color = context.getResources().getColor(R.color.grayest);
				holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
			}
			
			holder.tv_isline_text.setText(text);
			holder.tv_channel_name.setText(alias);
			holder.iv_device_img.updateImage(did, channel);
		} 
		
		// After binding, the group always holds ONLINE or OFFLINE. A group whose devices are all still
		// loading is therefore stored as OFFLINE.
		if (isFileExists) {
			groupVO.setIsOnline(Constants.DeviceState.ONLINE);
		}else{
			groupVO.setIsOnline(Constants.DeviceState.OFFLINE);
		}
		
		// New listeners are built on every bind so that they capture this row's group and
		// position, not those of the item the recycled view showed before.
		MyOnClickListener myOnClickListener = new MyOnClickListener(groupVO);
		DeleteOnLongClickListener deleteOnLongClick = new DeleteOnLongClickListener(groupVO, position);
		// The single tile and the multi-slot block share the same click and long-press handlers.
		// The edit icon only handles clicks.
		holder.iv_device_img.setOnLongClickListener(deleteOnLongClick);
		holder.iv_device_img.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);
		holder.iv_device_modify.setOnClickListener(myOnClickListener);

		return convertView;
	}
	
	/**
	 * Shows the views of one multi-camera slot, or hides them when the group has no device for it.
	 */
	private void setSlotShown(boolean shown, View... views) {
		for (View view : views) {
			view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * 设备等待或者设备离线处理
	 */
	private boolean loadingWait(int isOnline) {
		// Returns true when the tap must be blocked. A connecting device shows a wait toast and an
		// offline device shows an offline toast; any other state lets the tap through.
		boolean isWait = true;
		if (isOnline == Constants.DeviceState.ONLINING) {
			Toast.makeShort(context, context.getResources().getString(R.string.loading_wait));
		} else if (Constants.DeviceState.OFFLINE == isOnline) {
			Toast.makeShort(context, context.getResources().getString(R.string.device_offline));
		} else {
			isWait = false;
		}
		return isWait;
	}
	
	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener {
		GroupVO mGroupVO = new GroupVO();
		public MyOnClickListener(GroupVO groupVO) {
			mGroupVO = groupVO;
		}
		@Override
		public void onClick(View v) {
			// This is the state stored on the group during its last getView, not a fresh lookup.
			int isOnline = mGroupVO.getIsOnline();
			
			switch (v.getId()) {
			case R.id.iv_device_img:
				if (!loadingWait(isOnline)) {
					// Opens the info screen for the group's first device, passing its id, channel,
					// alias, gid as a string and its credentials.
					GroupDeviceVO deviceVO = mGroupVO.getDevices().get(0);
					
					Intent itMonitor = new Intent(context, DeviceInfoActivity.class);
					itMonitor.putExtra("DID", deviceVO.getDid());
					itMonitor.putExtra("channel", deviceVO.getChannel());
					itMonitor.putExtra("name", deviceVO.getAlias());
					itMonitor.putExtra("gid", String.valueOf(deviceVO.getGid()));
					itMonitor.putExtra("username", deviceVO.getUsername());
					itMonitor.putExtra("password", deviceVO.getPwd());
					context.startActivity(itMonitor);
				}
				break;
			case R.id.iv_device_modify:
				// Editing is allowed whatever the status, and the whole group object is sent as an
				// extra.
				Intent itMonitor = new Intent(context, GroupAddActivity.class);
				itMonitor.putExtra("group", mGroupVO);
				context.startActivity(itMonitor);
				break;
			case R.id.ll_more_camera:
				if (!loadingWait(isOnline)) {
					// Opens the multi-camera screen for the whole group once the status check
					// passes.
					Intent itMore = new Intent(context, GroupMoreActivity.class);
					itMore.putExtra("group", mGroupVO);
					context.startActivity(itMore);
				}
				break;
			}
		}
		
	}

	/**
	 * 删除组长按监听事件
	 */
	public class DeleteOnLongClickListener implements View.OnLongClickListener{
		GroupVO mGroupVO = new GroupVO();
		int position;
		
		public DeleteOnLongClickListener(GroupVO groupVO, int position) {
			mGroupVO = groupVO;
			this.position = position;
		}
		@Override
		public boolean onLongClick(View v) {
			// The position is the one captured at bind time. Returning true consumes the long
			// press, so no click fires after it.
			homeFragment.deleteGroup(mGroupVO, position);
			return true;
		}
		
	}

	/**
	 * The unsuffixed views belong to the single-device tile; the views with suffixes 0 to 3 are
	 * the four multi-camera slots.
	 */
	class ViewHolder {
		TextView tv_device_name;
		ImageView iv_device_modify;
		
		TextView tv_isline_text;
		TextView tv_isline_text0;
		TextView tv_isline_text1;
		TextView tv_isline_text2;
		TextView tv_isline_text3;
		
		TextView tv_channel_name;
		TextView tv_channel_name0;
		TextView tv_channel_name1;
		TextView tv_channel_name2;
		TextView tv_channel_name3;
		
		LinearLayout ll_more_camera;
		RelativeLayout rl_device_content;
		
		HeaderView iv_device_img;
		HeaderView iv_device_img0;
		HeaderView iv_device_img1;
		HeaderView iv_device_img2;
		HeaderView iv_device_img3;
		
	}
}
