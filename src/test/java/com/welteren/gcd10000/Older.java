package com.welteren.gcd10000;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welteren.c365.LiveViewTest;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.activity.StartPageActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupVO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.camera.CameraServer;
import standin.cloud.CloudServer;
import standin.start.AppDriver;

/** The older version as its user reaches it in the tests: signed in to the cloud stand-in, on the Home tab. */
public class Older {

	public static final String CAM = "PZWYZ-000001-AAAAA";
	public static final String NVR = "PZWYZ-000002-BBBBB";
	public static final String NEW = "PZWYZ-000003-CCCCC";
	public static final String UNSERVED = "PZWYZ-999999-ZZZZZ";
	/** Cameras with DIDs of the length the older version's forms take (19). */
	public static final String CAM2 = "PZWYZA-000006-FFFFF";
	public static final String AP2 = "PZWYZA-000007-GGGGG";
	/** "N" at [5]: the older version's 4-channel recorder. */
	public static final String NVR_N = "PZWYZN-000004-DDDDD";
	/** "Q" at [5]: a 3D camera. */
	public static final String CAM_3D = "PZWYZQ-000005-EEEEE";

	public static void standIns() {
		if (System.getProperty("erp.root") == null) System.setProperty("erp.root", "http://127.0.0.1:8088/p6s");
		CameraServer.start();
		CloudServer.start();
	}

	/** A device of the account, put in the cloud as another phone of the user would. */
	public static void cloudDevice(String account, String did, String pwd, String alias) throws Exception {
		CloudServer.start().account(account, "123456");
		MyHttpOperate.requestPost(ErpConstants.ADD_DEVICE, new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY).put("account", account)
				.put("did", did).put("username", "admin").put("pwd", pwd).put("alias", alias).toString());
	}

	/** The account's devices in the cloud. */
	public static JSONArray cloudDevices(String account) throws Exception {
		return new JSONObject(MyHttpOperate.requestGet(ErpConstants.FIND_DEVICE_BY_ACCOUNT + "?sn=" + ErpConstants.WELTEREN_APPKEY
				+ "&account=" + account, null)).getJSONArray("data");
	}

	public static JSONArray cloudGroups(String account) throws Exception {
		return new JSONObject(MyHttpOperate.requestGet(ErpConstants.FIND_GROUP + "?sn=" + ErpConstants.WELTEREN_APPKEY
				+ "&account=" + account, null)).getJSONArray("data");
	}

	/** StartPageActivity with the account signed in before: the Home tab. */
	public static AppDriver start(String account) {
		LiveViewTest.noSessions(CAM, NVR, NEW, CAM2, AP2, NVR_N, CAM_3D);
		CloudServer.start().account(account, "123456");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("is_first_start", false).putString("USER_ID", "7").putString("account", account).commit();
		final AppDriver app = AppDriver.launch(StartPageActivity.class);
		app.until(() -> app.current() instanceof MainActivity, 5000);
		return app;
	}

	public static ListView list(AppDriver app) {
		return (ListView) app.view(R.id.lv_device_info);
	}

	/** The row of the Home list (devices, or groups by name) as the list draws it, or null. */
	public static View row(AppDriver app, String didOrGroup) {
		ListView lv = list(app);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			String key = item instanceof DeviceVO ? ((DeviceVO) item).getDid() : ((GroupVO) item).getName();
			if (didOrGroup.equals(key))
				return lv.getAdapter().getView(i, null, lv);
		}
		return null;
	}

	public static String text(View row, int id) {
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The state a device row shows (online, offline, wrong password), or null while loading. */
	public static String state(AppDriver app, String did) {
		View row = row(app, did);
		return row == null || row.findViewById(R.id.pb_device_online).getVisibility() == View.VISIBLE ? null : text(row, R.id.tv_device_online);
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Taps "+" on Home and the named entry of its menu. */
	public static void menu(AppDriver app, int entry) {
		app.click(R.id.right_operate);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (string(entry).equals(((com.welteren.gcd10000.entity.PopupMenuVO) items.getAdapter().getItem(i)).getName())) {
				items.performItemClick(null, i, i);
				app.run(600);
				return;
			}
		throw new AssertionError("no menu entry " + string(entry));
	}

	/** The positive button of the dialog shown. */
	public static void confirm(AppDriver app) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.run(600);
	}

	/** The phone joins another Wi-Fi network (its address stays the host's). */
	public static WifiManager wifi(String ssid) {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(info);
		return wm;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
