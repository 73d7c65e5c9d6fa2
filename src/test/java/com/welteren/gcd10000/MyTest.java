/*
 * Tests the My tab under Robolectric, each test reaching it through my(). The tests cover the
 * account screen and a password change, the about page, the version dialog and the mall entry, the
 * demo centre, and logging out. Results are checked in three places: the screens and toasts, the
 * cloud, and local state (default SharedPreferences and the FList singleton). The demo-centre test
 * holds four extra client sockets to the recorder for its whole run and closes them in finally.
 */
package com.welteren.gcd10000;

import static com.welteren.gcd10000.Older.CAM;
import static com.welteren.gcd10000.Older.NVR;
import static com.welteren.gcd10000.Older.confirm;
import static com.welteren.c365.DevicesTest.reachable;
import static com.welteren.gcd10000.Older.string;
import static com.welteren.gcd10000.Older.text;
import static com.welteren.gcd10000.Older.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.c365.AccountsTest;
import com.welteren.c365.activity.LoginActivity;
import com.welteren.c365.activity.ModifyPasswordActivity;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.activity.AboutUsActivity;
import com.welteren.gcd10000.activity.AccountInfoActivity;
import com.welteren.gcd10000.activity.DemoCenterActivity;
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.FListTest;
import com.welteren.module.activity.WebViewActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.start.AppDriver;

/** The My tab: account and password, about, version, demo centre, mall, log out. */
@RunWith(RobolectricTestRunner.class)
public class MyTest {

	/**
	 * Starts the servers once for the class before any test needs them.
	 */
	@BeforeClass
	public static void standIns() {
		Older.standIns();
	}

	/**
	 * Starts the app signed in as the account on Home, then switches to the My tab and returns the
	 * driver.
	 */
	static AppDriver my(String account) {
		AppDriver app = Older.start(account);
		app.click(R.id.ll_tab_my);
		return app;
	}

	@Test
	public void accountInfoAndPasswordChange() throws Exception {
		final String account = "me@example.com";
		// The camera is registered and reachable so that it can come online after the second
		// login.
		Older.cloudDevice(account, CAM, "123456", "Gate");
		reachable(CAM);
		final AppDriver app = my(account);
		app.click(R.id.ll_account_set);
		app.current(AccountInfoActivity.class);
		assertEquals(account, ((TextView) app.view(R.id.email_text)).getText().toString());
		app.click(R.id.modify_login_pwd);
		app.current(ModifyPasswordActivity.class);
		// The old password 123456 is the one Older.start and cloudDevice register for the account
		// in the cloud. type returns the driver, so the calls chain.
		app.type(R.id.old_pwd, "123456").type(R.id.new_pwd, "654321").type(R.id.re_new_pwd, "654321").click(R.id.btn_save);
		app.until(() -> app.current() instanceof LoginActivity, 5000);
		// The message is looked up through the c365 R class, the one ModifyPasswordActivity's
		// package uses, not through this package's R.
		assertEquals(RuntimeEnvironment.getApplication().getString(com.welteren.c365.R.string.modify_pwd_success), toast());
		// Logs in over HTTP with the new password, outside the app. A successful login answers
		// with a data field that is a JSON object, and the raw answer is the assertion's message
		// if it is not.
		String login = MyHttpOperate.requestGet(ErpConstants.TERMINAL_LOGIN + "/" + ErpConstants.WELTEREN_APPKEY,
				new JSONObject().put("account", account).put("password", "654321").toString());
		assertTrue(login, new JSONObject(login).get("data") instanceof JSONObject);
		// logging in again opens the product's main screen, which lists the camera; this version's main screen goes
		AccountsTest.login(app, account, "654321");
		// The second login lands on the c365 MainActivity; the wait also needs FList to report the
		// camera ONLINE.
		app.until(() -> app.current() instanceof com.welteren.c365.activity.MainActivity
				&& FList.getInstance().getState(CAM) == Constants.DeviceState.ONLINE, 10000);
		app.run(1000);
	}

	@Test
	public void aboutVersionAndMall() throws Exception {
		// The ddmall flag is stored before the app starts, so the My tab shows the mall entry that
		// is checked further down.
		SessionManager.getInstance().putValue(RuntimeEnvironment.getApplication(), "ddmall", true);
		final AppDriver app = my("about@example.com");
		app.click(R.id.ll_about_us);
		final WebView page = (WebView) app.current(AboutUsActivity.class).findViewById(R.id.wv_content);
		// The about page arrives through loadDataWithBaseURL, so the test waits for the shadow to
		// record a call before reading its data.
		app.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 5000);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Cloud stand-in on this machine"));
		app.back();
		app.click(R.id.ll_version_info);
		app.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		// The version dialog's message must match this exact string; its positive button then
		// closes it.
		assertEquals("V6.0.5.180102", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(app.view(R.id.ll_dd_mall).isShown());
		app.click(R.id.ll_dd_mall);
		// The mall entry opens WebViewActivity with the dd_mall string as its title.
		assertEquals(string(R.string.dd_mall), app.current(WebViewActivity.class).getTitle().toString());
	}

	@Test
	public void demoCentreShowsTheDemoCamerasAndOpensOne() throws Exception {
		reachable(CAM);
		reachable(NVR);
		// Four other client connections to the recorder, with its password, make it report too
		// many clients. They are closed in finally so that later tests can connect.
		List<Socket> others = new ArrayList<Socket>();
		try {
			for (int i = 0; i < 4; i++)
				others.add(FListTest.otherPhone(NVR, "123456"));
			// the demo centre checks states only; the Home list's login to the same NVR is refused meanwhile
			Older.cloudDevice("demo-user@example.com", NVR, "123456", "Yard");
			final AppDriver app = my("demo-user@example.com");
			app.click(R.id.ll_demo_center);
			final ListView lv = (ListView) app.current(DemoCenterActivity.class).findViewById(R.id.lv_device_info);
			// Waits for two rows: the first showing online, the second marked isTooMany.
			app.until(() -> lv.getAdapter().getCount() == 2 && string(R.string.online).equals(state(lv, 0))
					&& ((DeviceVO) lv.getAdapter().getItem(1)).isTooMany(), 10000);
			assertEquals("Demo camera", text(lv.getAdapter().getView(0, null, lv), R.id.tv_device_name));
			assertEquals(NVR, ((DeviceVO) lv.getAdapter().getItem(1)).getDid());
			// Tapping the too-many row only shows a toast, and the current screen stays as it was.
			lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_device_img).performClick();
			assertEquals(string(R.string.too_many_client), toast());
			// The first demo row opens the live view of CAM, as the DID extra checked next shows.
			lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_device_img).performClick();
			app.run(600);
			assertEquals(CAM, app.current(DeviceInfoActivity.class).getIntent().getStringExtra("DID"));
		} finally {
			for (Socket s : others)
				s.close();
		}
	}

	/**
	 * Reads a row's state text, built fresh from a given list and position, and returns null while
	 * its progress bar is visible.
	 */
	static String state(ListView lv, int i) {
		View row = lv.getAdapter().getView(i, null, lv);
		return row.findViewById(R.id.pb_device_online).getVisibility() == View.VISIBLE ? null : text(row, R.id.tv_device_online);
	}

	@Test
	public void logOut() {
		final AppDriver app = my("out@example.com");
		// Log out asks for confirmation, and confirm taps the positive button.
		app.click(R.id.ll_logout);
		confirm(app);
		app.until(() -> app.current() instanceof LoginActivity, 5000);
		// Logging out must remove both the USER_ID and account preferences and empty FList.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("USER_ID"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("account"));
		assertEquals(0, FList.getInstance().size());
	}
}
