/*
 * Builds one selectable row per channel of every device in FList and, when editing, marks the
 * group's saved members and restores their aliases. GroupAddAdapter shows the rows and reports
 * changes back through updateList. The save button collects the selected rows, checks the name and
 * the selection, and posts a JSON body to the add or modify endpoint. handler closes the page when
 * the answer counts as success.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lingdian.common.tools.util.Tools;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.GroupAddAdapter;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.DataUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a group of the account's camera channels, or edits one (extra "group"): a name, the
 * channels picked from the device list, each under an alias; saved in the cloud.
 */
public class GroupAddActivity extends BaseActivity implements View.OnClickListener {

	private GroupVO group;
	private EditText et_group_name;
	private GroupAddAdapter adapter;
	private List<GroupDeviceVO> list = new ArrayList<GroupDeviceVO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_add);
		initTitleView();
		group = (GroupVO) getIntent().getSerializableExtra("group");
		tv_page_title.setText(getString(group == null ? R.string.group_add : R.string.group_modify));
		right_operate.setText(R.string.save);
		right_operate.setOnClickListener(this);
		et_group_name = (EditText) findViewById(R.id.et_group_name);

		// Every channel of every device: a device whose sixth DID character is N has four.
		List<DeviceVO> devices = FList.getInstance().list();
		for (DeviceVO vo : devices) {
			// Each DID needs at least six characters, or substring throws.
			int channels = vo.getDid().substring(5, 6).equalsIgnoreCase("N") ? 4 : 1;
			for (int ch = 0; ch < channels; ch++) {
				GroupDeviceVO gdvo = new GroupDeviceVO();
				gdvo.setDid(vo.getDid());
				gdvo.setChannel(String.valueOf(ch));
				// Example: a four-channel device named Hall gives rows Hall-1 to Hall-4 for
				// channels 0 to 3; a one-channel device keeps its plain name.
				gdvo.setAlias(channels > 1 ? vo.getName() + "-" + (ch + 1) : vo.getName());
				gdvo.setUsername(vo.getUsername());
				gdvo.setPwd(vo.getPassword());
				list.add(gdvo);
			}
		}
		// Saved members are matched by DID and channel; a member whose device is no longer in
		// FList has no row and is left out of the next save.
		if (group != null) {
			et_group_name.setText(group.getName());
			for (GroupDeviceVO member : group.getDevices()) {
				for (GroupDeviceVO gdvo : list) {
					if (gdvo.getDid().equals(member.getDid()) && gdvo.getChannel().equals(member.getChannel())) {
						gdvo.setSelected(true);
						gdvo.setAlias(member.getAlias());
					}
				}
			}
		}
		adapter = new GroupAddAdapter(this, list);
		((ListView) findViewById(R.id.lv_group_device)).setAdapter(adapter);
	}

	/** A row's change (picked, renamed) from the adapter. */
	public void updateList(int position, GroupDeviceVO gdvo) {
		// Replaces the row at the adapter's position and hands the whole list back so the view
		// refreshes.
		list.set(position, gdvo);
		adapter.update(list);
	}

	@Override
	public void onClick(View v) {
		String name = et_group_name.getText().toString().trim();
		JSONArray members = new JSONArray();
		try {
			// Members are collected before the checks below, but nothing is sent unless both pass;
			// the name is checked first.
			for (GroupDeviceVO gdvo : list) {
				if (gdvo.isSelected()) {
					members.put(new JSONObject().put("alias", gdvo.getAlias()).put("did", gdvo.getDid())
							.put("channel", gdvo.getChannel()).put("username", gdvo.getUsername()).put("pwd", gdvo.getPwd()));
				}
			}
			if (Tools.isEmpty(name)) {
				Toast.makeShort(this, R.string.group_name_null);
				return;
			}
			if (members.length() == 0) {
				Toast.makeShort(this, R.string.group_device_null);
				return;
			}
			SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(this);
			JSONObject json = new JSONObject();
			json.put("sn", ErpConstants.WELTEREN_APPKEY);
			json.put("account", session.getString("account", ""));
			json.put("name", name);
			// The member array goes in as a JSON string inside the body, not as a nested array.
			json.put("devices", members.toString());
			// gid is added only when editing, matching the choice of MODIFY_GROUP below.
			if (group != null) {
				json.put("gid", String.valueOf(group.getId()));
			}
			MyHttpOperate.request(handler, group == null ? ErpConstants.ADD_GROUP : ErpConstants.MODIFY_GROUP,
					MyHttpOperate.METHOD_POST, json.toString());
		} catch (Exception e) {
			// Any exception while building or sending the request shows the data error toast.
			Toast.makeShort(this, R.string.server_data_exception);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// DataUtils.alert turns the message into an answer string; every answer other than -2,
			// -1 and 0 counts as saved and closes the page, otherwise the page stays open.
			String data = DataUtils.alert(GroupAddActivity.this, msg);
			if (!"-2".equals(data) && !"-1".equals(data) && !"0".equals(data)) {
				Toast.makeShort(GroupAddActivity.this, R.string.save_success);
				finish();
			}
		}
	};
}
