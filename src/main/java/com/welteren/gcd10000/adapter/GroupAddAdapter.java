/*
 * Lists devices during group editing, each row with a selection check, a preview image, an alias
 * and a rename control. Tapping the image or the check flips the device's selected flag and
 * reports the device and its row position to GroupAddActivity.updateList. Tapping the rename
 * control opens a dialog, but only for selected devices, and saves the typed alias the same way.
 * Rows are recycled through a ViewHolder, and listeners are rebuilt on every bind so that each one
 * captures its current device and position.
 */
package com.welteren.gcd10000.adapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.widget.CustomDialog;
import com.welteren.gcd10000.widget.HeaderView;

import java.util.List;

public class GroupAddAdapter extends BaseAdapter{

	private GroupAddActivity activity;
	/**
	 * Held by reference; update replaces it and asks the view to redraw.
	 */
	private List<GroupDeviceVO> list;
	
	public GroupAddAdapter(GroupAddActivity activity, List<GroupDeviceVO> list) {
		this.activity = activity;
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
		return position;
	}
	
	public void update(List<GroupDeviceVO> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated only for a fresh row; recycled rows reuse the holder stored in the tag.
			convertView =  LayoutInflater.from(activity).inflate(R.layout.item_group_add_list, parent, false);
			holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);
			holder.iv_option_check = (ImageView) convertView.findViewById(R.id.iv_option_check);
			holder.tv_channel_name = (TextView) convertView.findViewById(R.id.tv_channel_name);
			holder.tv_modify_name = (TextView) convertView.findViewById(R.id.tv_modify_name);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		GroupDeviceVO gdvo = list.get(position);
		String did = gdvo.getDid();
		String channel = gdvo.getChannel();
		String alias = gdvo.getAlias();
		
		holder.tv_channel_name.setText(alias);
		holder.iv_device_img.updateImage(did, channel);
		
		// A single listener serves all three clickable views and tells them apart by view id.
		MyOnClickListener myOnClickListener = new MyOnClickListener(gdvo, position);
		// The check shows the device's selected flag, so a recycled row never keeps the previous
		// device's state.
		holder.iv_option_check.setSelected(gdvo.isSelected());
		holder.tv_modify_name.setOnClickListener(myOnClickListener);
		holder.iv_device_img.setOnClickListener(myOnClickListener);
		holder.iv_option_check.setOnClickListener(myOnClickListener);
		
		return convertView;
	}
	
	@SuppressLint("NewApi")
	public class MyOnClickListener implements View.OnClickListener {
		GroupDeviceVO gdvo = new GroupDeviceVO();
		int position;
		
		public MyOnClickListener(GroupDeviceVO gdvo, int position) {
			this.gdvo = gdvo;
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.tv_modify_name:
				//修改名称
				boolean isSelected = gdvo.isSelected();
				// An unselected device gets a toast instead of the rename dialog.
				if (!isSelected) {
					Toast.makeShort(activity, activity.getString(R.string.un_selected_input));
				}else{
					modifyGroupName(position, gdvo);
				}
				break;
			case R.id.iv_device_img:
				//切换当前设备的选中状态
				gdvo.setSelected(!gdvo.isSelected() ? true : false);
				activity.updateList(position, gdvo);
				break;
			case R.id.iv_option_check:
				//切换当前设备的选中状态
				gdvo.setSelected(!gdvo.isSelected() ? true : false);
				activity.updateList(position, gdvo);
				break;
			}
		}
		
	}
	
	/**
	 * 修改通道名称
	 */
	private void modifyGroupName(final int position, final GroupDeviceVO gdvo) {
		
		final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		// The dialog message is set to the current alias.
		builder.setMessage(gdvo.getAlias());
		builder.setTitle(activity.getString(R.string.modify_channel_name));
		builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 确定：保存输入的通道名称
				EditText et = (EditText) builder.findById(R.id.et_channel_name);
				String text = et.getText().toString();
				gdvo.setAlias(text);
				activity.updateList(position, gdvo);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel closes the dialog and leaves the alias unchanged.
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	class ViewHolder {
		ImageView iv_option_check;
		TextView tv_channel_name;
		HeaderView iv_device_img;
		TextView tv_modify_name;
	}
}
