package com.welteren.gcd10000.global;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.welteren.c365.util.MyHttpOperate;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.activity.StartPageActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.CameraServer;
import standin.cloud.CloudServer;
import standin.start.AppDriver;

/** The older screens read the state the engine sets in the one FList (their devices are DeviceVOs). */
@RunWith(RobolectricTestRunner.class)
public class FListTest {

	static final String ACCOUNT = "flist@example.com";

	@BeforeClass
	public static void standIns() {
		if (System.getProperty("erp.root") == null) System.setProperty("erp.root", "http://127.0.0.1:8088/p6s");
		CameraServer.start();
		CloudServer.start().account(ACCOUNT, "123456");
	}

	static void add(String did, String pwd, String alias) throws Exception {
		MyHttpOperate.requestPost(ErpConstants.ADD_DEVICE, new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY).put("account", ACCOUNT)
				.put("did", did).put("username", "admin").put("pwd", pwd).put("alias", alias).toString());
	}

	@Test
	public void homeListShowsOnlineAndRefusedPasswordFromTheEngine() throws Exception {
		add("PZWYZ-000001-AAAAA", "123456", "Gate");
		add("PZWYZ-000002-BBBBB", "wrong", "Yard");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("is_first_start", false).putString("USER_ID", "7").putString("account", ACCOUNT).commit();
		AppDriver app = AppDriver.launch(StartPageActivity.class);
		app.until(() -> app.current() instanceof MainActivity
				&& app.screenText().contains("Gate\nOnline") && app.screenText().contains("Yard\nWrong device password"), 20000);
		assertTrue(FList.getInstance().getDeviceVOById("PZWYZ-000002-BBBBB").isValidPwd());
	}
}
