/*
 * Binds a list of device groups to rows that show either one preview image or a grid of up to
 * four, plus an online or offline badge. getView works out whether any device in the group is
 * online by looking each one up in the shared FList singleton, and writes that state back into the
 * GroupVO. The click listeners made for each row read that stored state through loadingWait to
 * decide whether a device or group screen may open. Editing always opens GroupAddActivity, while
 * the delete icon and a long press both hand the group and its position to the HomeFragment.
 * update swaps in a new list and redraws.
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
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.activity.GroupMoreActivity;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.HeaderView;

import java.util.List;

public class GroupColumnAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Backing list, read directly on every bind; update replaces the reference rather than copying
	 * it.
	 */
	private List<GroupVO> list;
	/**
	 * Receives delete requests from both the delete icon and long presses on a row's images.
	 */
	private HomeFragment homeFragment;

	public GroupColumnAdapter(Context context, HomeFragment homeFragment, List<GroupVO> list) {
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
		// The row position doubles as the id, so ids follow row order, not group identity.
		return position;
	}

	public void update(List<GroupVO> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and looked up only for new rows; recycled rows reuse the ViewHolder
		// kept in the tag, so every bind below must reset any state a previous group left behind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_group_column_list, parent, false);
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.pb_device_online = (ProgressBar) convertView.findViewById(R.id.pb_device_online);
			holder.iv_device_delete = (ImageView) convertView.findViewById(R.id.iv_device_delete);
			holder.iv_device_modify = (ImageView) convertView.findViewById(R.id.iv_device_modify);
			holder.iv_offline_img = (ImageView) convertView.findViewById(R.id.iv_offline_img);
			holder.tv_offline_text = (TextView) convertView.findViewById(R.id.tv_offline_text);
			holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);
			holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);// 普通显示
			holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);// 显示多张图片
			holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupVO vo = list.get(position);
		List<GroupDeviceVO> devices = vo.getDevices();
		// Two or more devices switch the row to the multi-image panel; zero or one device uses the
		// single image. Example: count 3 gives isConDouble 1, with img2 visible and img3
		// invisible.
		int count = devices.size();
		int isConDouble = 0;
		if (count > 1) {
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img.setVisibility(View.GONE);
			isConDouble = 1;
		} else {
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_device_img.setVisibility(View.VISIBLE);
		}
		FList fList = FList.getInstance();
		holder.iv_device_img.clearColorFilter();
		holder.tv_device_name.setText(vo.getName());
		// All five images lose their filter because only the single-image offline branch sets a
		// gray one, and a recycled row could still carry it.
		holder.iv_device_img.clearColorFilter();
		holder.iv_device_img0.clearColorFilter();
		holder.iv_device_img1.clearColorFilter();
		holder.iv_device_img2.clearColorFilter();
		holder.iv_device_img3.clearColorFilter();

		boolean isOnLine = false;
		if (isConDouble == 1) {// 多图片显示
			// INVISIBLE rather than GONE keeps the grid cells in place; slots 0 and 1 are always
			// filled because this branch needs at least two devices.
			holder.iv_device_img2.setVisibility(count > 2 ? View.VISIBLE : View.INVISIBLE);
			holder.iv_device_img3.setVisibility(count > 3 ? View.VISIBLE : View.INVISIBLE);
			// Every device counts toward the online state, but the switch fills only slots 0 to 3,
			// so a fifth device or later affects the badge without getting an image.
			for (int i = 0; i < count; i++) {
				GroupDeviceVO gvo = devices.get(i);
				String did = gvo.getDid();
				String channel = gvo.getChannel();
				int online = fList.getDeviceVOById(did).getIsOnline();
				// One online device is enough to mark the whole group online.
				if (online == Constants.DeviceState.ONLINE) {
					isOnLine = true;
				}
				switch (i) {
					case 0:
						holder.iv_device_img0.updateImage(did, channel);
						break;
					case 1:
						holder.iv_device_img1.updateImage(did, channel);
						break;
					case 2:
						holder.iv_device_img2.updateImage(did, channel);
						break;
					case 3:
						holder.iv_device_img3.updateImage(did, channel);
						break;
				}
			}
		} else {// 单图片显示
			// With no devices nothing is drawn and isOnLine stays false, so the group is stored as
			// OFFLINE and loadingWait refuses the image click before it would read device 0.
			if (count > 0) {
				GroupDeviceVO gvo = devices.get(0);
				String did = gvo.getDid();
				String channel = gvo.getChannel();
				int online = fList.getDeviceVOById(did).getIsOnline();
				if (online == Constants.DeviceState.ONLINE) {
					isOnLine = true;
				} else {
					// Only in single mode is an offline device's image darkened with the grayest
					// color.
					int grayColor = context.getResources().getColor(R.color.grayest);
					holder.iv_device_img.setColorFilter(grayColor, PorterDuff.Mode.DARKEN);
				}
				holder.iv_device_img.updateImage(did, channel);
			}
		}

		Drawable drawable = context.getResources().getDrawable(R.drawable.no_online_icon);
		String onlineTxt = context.getString(R.string.offline);
		// The computed state is written back into the group (ONLINE or OFFLINE). loadingWait
		// reads this value when a row is clicked. After a bind it is never ONLINING, the "still loading"
		// value.
		vo.setIsOnline(Constants.DeviceState.OFFLINE);
		if (isOnLine) {
			vo.setIsOnline(Constants.DeviceState.ONLINE);
			drawable = context.getResources().getDrawable(R.drawable.online_icon);
			onlineTxt = context.getString(R.string.online);
		}
		// The progress bar is hidden on every bind because the state has just been settled.
		holder.pb_device_online.setVisibility(View.GONE);
		holder.iv_offline_img.setVisibility(View.VISIBLE);
		holder.iv_offline_img.setImageDrawable(drawable);
		holder.tv_offline_text.setText(onlineTxt);
		// New listeners on each bind capture the current group and position, so a recycled row
		// never acts on the group it showed before.
		MyOnClickListener myOnClickListener = new MyOnClickListener(vo, position);
		// A long press on either image area deletes, the same as the delete icon.
		DeleteOnLongClickListener deleteOnLongClick = new DeleteOnLongClickListener(vo, position, convertView);
		holder.iv_device_img.setOnLongClickListener(deleteOnLongClick);
		holder.iv_device_img.setOnClickListener(myOnClickListener);
		holder.tv_device_name.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnClickListener(myOnClickListener);
		holder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);
		holder.iv_device_modify.setOnClickListener(myOnClickListener);
		holder.iv_device_delete.setOnClickListener(myOnClickListener);
		return convertView;
	}

	class ViewHolder {
		TextView tv_device_name; // 设备名称
		ProgressBar pb_device_online; // 等待项
		ImageView iv_device_delete; // 删除
		ImageView iv_device_modify; // 修改
		ImageView iv_offline_img; // 在线，不在线
		TextView tv_offline_text; // 在线，不在线
		LinearLayout ll_more_camera; // 多图片
		HeaderView iv_device_img; // 普通显示图片
		HeaderView iv_device_img0; // 显示多张图片
		HeaderView iv_device_img1;
		HeaderView iv_device_img2;
		HeaderView iv_device_img3;
	}

	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener {
		GroupVO mGroupVO = new GroupVO();
		int position;

		public MyOnClickListener(GroupVO groupVO, int position) {
			this.mGroupVO = groupVO;
			this.position = position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onClick(View view) {
			// Read at click time, so it reflects the state written by the latest bind of this
			// group.
			int isOnline = mGroupVO.getIsOnline(); // 是否在线
			int viewId = view.getId();
			if (viewId == R.id.iv_device_img) {
				if (!loadingWait(isOnline)) {
					// Opens the first device's screen with its id, channel, alias, group id as a
					// string, and credentials.
					GroupDeviceVO vo = mGroupVO.getDevices().get(0);
					Intent ItMonitor = new Intent(context, DeviceInfoActivity.class);
					ItMonitor.putExtra("DID", vo.getDid());
					ItMonitor.putExtra("channel", vo.getChannel());
					ItMonitor.putExtra("name", vo.getAlias());
					ItMonitor.putExtra("gid", String.valueOf(vo.getGid()));
					ItMonitor.putExtra("username", vo.getUsername());
					ItMonitor.putExtra("password", vo.getPwd());
					context.startActivity(ItMonitor);
				}
			} else if (viewId == R.id.tv_device_name) {
				if (!loadingWait(isOnline)) {
					int deviceSize = mGroupVO.getDevices().size();
					// A single device goes straight to its info screen; any other count opens the
					// group screen with the whole GroupVO.
					if (deviceSize == 1) {
						GroupDeviceVO vo = mGroupVO.getDevices().get(0);
						Intent ItMonitor = new Intent(context, DeviceInfoActivity.class);
						ItMonitor.putExtra("DID", vo.getDid());
						ItMonitor.putExtra("channel", vo.getChannel());
						ItMonitor.putExtra("name", vo.getAlias());
						ItMonitor.putExtra("gid", String.valueOf(vo.getGid()));
						ItMonitor.putExtra("username", vo.getUsername());
						ItMonitor.putExtra("password", vo.getPwd());
						context.startActivity(ItMonitor);
					} else {
						Intent ItMonitor = new Intent(context, GroupMoreActivity.class);
						ItMonitor.putExtra("group", mGroupVO); // 参数
						context.startActivity(ItMonitor);
					}
				}
			} else if (viewId == R.id.iv_device_modify) {
				// Editing is not gated on online state, so an offline group can still be changed.
				Intent intent = new Intent(context, GroupAddActivity.class);
				intent.putExtra("group", mGroupVO); // 参数
				context.startActivity(intent);
			} else if (viewId == R.id.ll_more_camera) {
				if (!loadingWait(isOnline)) {
					Intent ItMonitor = new Intent(context, GroupMoreActivity.class);
					ItMonitor.putExtra("group", mGroupVO);// 参数
					context.startActivity(ItMonitor);
				}
			} else if (viewId == R.id.iv_device_delete) {
				// Deleting is not gated either and passes the position captured at bind time.
				homeFragment.deleteGroup(mGroupVO, position);
			}
		}
	}

	/**
	 * 视频等待中
	 * @param isOnline 是否是在线状态
	 */
	private boolean loadingWait(int isOnline) {
		// Returns true to block the action: ONLINING shows a loading toast and OFFLINE a
		// device-offline toast; any other value, such as ONLINE, returns false and lets the caller
		// go on.
		boolean state = true;
		if (Constants.DeviceState.ONLINING == isOnline) {
			Toast.makeShort(context, context.getString(R.string.loading_wait));
		} else if (Constants.DeviceState.OFFLINE == isOnline) {
			Toast.makeShort(context, context.getString(R.string.device_offline));
		} else {
			state = false;
		}
		return state;
	}

	/**
	 * 长按删除
	 */
	public class DeleteOnLongClickListener implements View.OnLongClickListener {
		GroupVO mGroupVO = new GroupVO();
		int position;
		View view;

		public DeleteOnLongClickListener(GroupVO groupVO, int position, View view) {
			this.mGroupVO = groupVO;
			this.position = position;
			this.view = view;
		}

		@Override
		public boolean onLongClick(View v) {
			homeFragment.deleteGroup(mGroupVO, position);
			// Returning true consumes the long press, so the same touch does not also fire the
			// click listener and open a screen.
			return true;
		}

	}
}
