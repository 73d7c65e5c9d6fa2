/*
 * Drives the app's account flows end to end under Robolectric against a local CloudServer: login,
 * a restart with a saved session, phone and e-mail registration, password recovery and change, and
 * log-out. Each test launches from SplashActivity through an AppDriver. It moves from screen to
 * screen by typing fields and tapping, then waits on the current activity or the latest toast.
 * Taps go through tap or pause, which first sleep 500 ms of real time. toast resets the shadow
 * toast after a match, so a later wait cannot see stale text. The server starts once per class and
 * holds the accounts, verification codes and mail that tests read back.
 */
package com.welteren.c365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.c365.activity.ForgetPasswordActivity;
import com.welteren.c365.activity.ForgetPasswordByEmailActivity;
import com.welteren.c365.activity.LoginActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.ModifyPasswordActivity;
import com.welteren.c365.activity.PhoneVerifyActivity;
import com.welteren.c365.activity.RegisterActivity;
import com.welteren.c365.activity.RegisterByEmaliActivity;
import com.welteren.c365.activity.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;
import standin.start.AppDriver;

/** The account jobs from the product's start, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Shared by all tests, so seeded accounts last for the whole class. Each test therefore uses
	 * its own account numbers.
	 */
	static CloudServer cloud;

	@BeforeClass
	public static void cloud() {
		// Sets erp.root only when it is not already given, so a value passed to the JVM takes
		// precedence over the local server root.
		if (System.getProperty("erp.root") == null)
			System.setProperty("erp.root", "http://127.0.0.1:8088/p6s");
		cloud = CloudServer.start();
	}

	/**
	 * Every flow starts at the splash screen, as a user's launch does.
	 */
	static AppDriver start() {
		return AppDriver.launch(SplashActivity.class);
	}

	/** The screens drop a tap that comes within 500 ms of the last one (DoubleClickAble). */
	static void pause() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static AppDriver tap(AppDriver app, int id) {
		pause();
		return app.click(id);
	}

	/**
	 * Fills the account and password on the login screen, then taps login after the tap pause.
	 */
	public static void login(AppDriver app, String account, String pwd) {
		app.current(LoginActivity.class);
		tap(app.type(R.id.et_login, account).type(R.id.et_password, pwd), R.id.btn_login);
	}

	/**
	 * Polls for up to 8000 ms until the current activity is an instance of screen. A subclass of
	 * screen also satisfies it.
	 */
	static void until(final AppDriver app, final Class<?> screen) {
		app.until(() -> screen.isInstance(app.current()), 8000);
	}

	/** Runs the app until it toasts this text. */
	static void toast(AppDriver app, int res) {
		// The resource is resolved under the test's locale qualifiers, so zh-rCN tests compare
		// against the Chinese string.
		final String text = RuntimeEnvironment.getApplication().getString(res);
		app.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 8000);
		// Clearing the latest toast stops the next wait from matching this same message, for
		// example two identical error toasts in a row.
		ShadowToast.reset();
	}

	/** The side menu of MainActivity. */
	static ListView menu(AppDriver app) {
		return (ListView) app.current(MainActivity.class).findViewById(R.id.listview_left_menu);
	}

	/**
	 * Collects text depth-first. A TextView yields its own text, a ViewGroup the concatenation of
	 * its children's text, and any other view an empty string. No separator is placed between
	 * parts.
	 */
	static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Logs in from the product's start and opens the Account page of the menu. */
	static AppDriver account(String account, String pwd) {
		AppDriver app = start();
		login(app, account, pwd);
		until(app, MainActivity.class);
		ListView menu = menu(app);
		pause();
		// The row view is built from the adapter because performItemClick is handed a view. Row 0
		// is the Account entry, as the first test checks.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		// Gives the Account page 500 ms to open before the caller taps its controls.
		return app.run(500);
	}

	@Test
	public void loginThenNextStartLogsInWithSavedAccount() {
		// The account is seeded on the server before the app launches.
		cloud.account("13800000101", "secret1");
		AppDriver app = start();
		login(app, "13800000101", "secret1");
		until(app, MainActivity.class);
		ListView menu = menu(app);
		assertEquals("Account", text(menu.getAdapter().getView(0, null, menu)));

		// A second launch with no login must reach MainActivity by itself, and the stored account
		// preference must hold the number.
		AppDriver next = start();
		until(next, MainActivity.class);
		assertEquals("13800000101", PreferenceManager.getDefaultSharedPreferences(next.current()).getString("account", ""));
	}

	@Test
	public void loginRefusesBadAccountAndWrongPassword() {
		AppDriver app = start();
		// Three bad cases in order, each waiting for its own toast: an empty account, an account
		// that is neither a phone number nor an e-mail, and a known e-mail with a wrong password.
		login(app, "", "secret");
		toast(app, R.string.user_null);
		login(app, "not-an-account", "secret");
		toast(app, R.string.user_format);
		login(app, "demo@example.com", "wrong-password");
		toast(app, R.string.user_pwd_error);
		app.current(LoginActivity.class);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void registerByPhone() {
		AppDriver app = start();
		// leaving the form before the code request's answer is shown
		tap(app, R.id.register_new_user);
		app.current(RegisterActivity.class);
		app.type(R.id.account_name, "13800000202");
		pause();
		// Uses performClick directly, without the tap pause helper.
		app.view(R.id.next).performClick();
		// Waits at most 50 pauses, about 25 s, for the server to hold a code for this number.
		for (int i = 0; i < 50 && cloud.code("13800000202") == null; i++)
			pause();
		pause();
		// the code was sent: its screen opens all the same
		app.leave().run(500).current(PhoneVerifyActivity.class);
		// Back from the verify screen returns to login, where the second, complete registration
		// starts.
		app.back().current(LoginActivity.class);
		tap(app, R.id.register_new_user);
		app.current(RegisterActivity.class);
		tap(app.type(R.id.account_name, "13800000201"), R.id.next);
		until(app, PhoneVerifyActivity.class);
		app.type(R.id.et_pwd, "phone201").type(R.id.et_confirm_pwd, "phone201");
		// The code typed is the one the server issued for this number, read back through
		// cloud.code.
		tap(app.type(R.id.et_verify_code, cloud.code("13800000201")), R.id.btn_register);
		toast(app, R.string.registersuccess);
		until(app, LoginActivity.class);
		login(app, "13800000201", "phone201");
		until(app, MainActivity.class);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void registerByEmailTabRefusesTakenEmail() {
		AppDriver app = start();
		tap(app, R.id.register_new_user);
		app.current(RegisterActivity.class);
		// Switches the register screen to its e-mail tab. The first try uses an address the server
		// already holds, and the second keeps the typed passwords and changes only the address.
		tap(app, R.id.ll_email);
		tap(app.type(R.id.email, "demo@example.com").type(R.id.pwd, "mail301").type(R.id.confirm_pwd, "mail301"), R.id.register);
		toast(app, R.string.email_used);
		tap(app.type(R.id.email, "user301@example.com"), R.id.register);
		toast(app, R.string.email_registe_success);
		until(app, LoginActivity.class);
		login(app, "user301@example.com", "mail301");
		until(app, MainActivity.class);
	}

	@Test
	public void registerByEmail() {
		AppDriver app = start();
		tap(app, R.id.register_new_user);
		// Under the default locale this button leads to RegisterByEmaliActivity, whereas the
		// zh-rCN tests reach RegisterActivity.
		app.current(RegisterByEmaliActivity.class);
		tap(app.type(R.id.email, "user401@example.com").type(R.id.pwd, "mail401").type(R.id.confirm_pwd, "mail401"), R.id.register);
		toast(app, R.string.email_registe_success);
		until(app, LoginActivity.class);
		login(app, "user401@example.com", "mail401");
		until(app, MainActivity.class);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void forgottenPasswordByPhone() {
		cloud.account("13800000501", "old501");
		AppDriver app = start();
		tap(app, R.id.forget_Password);
		app.current(ForgetPasswordActivity.class);
		tap(app.type(R.id.et_phone_find, "13800000501"), R.id.btn_resend_code);
		// After the code request, waits until the server holds a code for the number, then types
		// that code.
		app.until(() -> cloud.code("13800000501") != null, 8000);
		tap(app.type(R.id.et_verify_code, cloud.code("13800000501")), R.id.btn_phone_next);
		until(app, PhoneVerifyActivity.class);
		tap(app.type(R.id.et_pwd, "new501").type(R.id.et_confirm_pwd, "new501"), R.id.btn_register);
		toast(app, R.string.modify_pwd_success);
		until(app, LoginActivity.class);
		login(app, "13800000501", "new501");
		until(app, MainActivity.class);
	}

	@Test
	public void forgottenPasswordByEmail() {
		cloud.account("user601@example.com", "old601");
		AppDriver app = start();
		tap(app, R.id.forget_Password);
		app.current(ForgetPasswordByEmailActivity.class);
		tap(app.type(R.id.et_email_find, "nobody601@example.com"), R.id.btn_email_next);
		// Matches literal English text rather than a resource, with a 5000 ms limit, and the toast
		// is not reset afterwards.
		app.until(() -> "No account with this e-mail".equals(ShadowToast.getTextOfLatestToast()), 5000);
		tap(app.type(R.id.et_email_find, "user601@example.com"), R.id.btn_email_next);
		toast(app, R.string.email_sended);
		until(app, LoginActivity.class);
		// After the "sent" toast, the server must have stored a mail for the account.
		assertNotNull(cloud.mail("user601@example.com"));
	}

	@Test
	public void changePassword() {
		cloud.account("user701@example.com", "old701");
		AppDriver app = account("user701@example.com", "old701");
		tap(app, R.id.rl_password_change);
		app.current(ModifyPasswordActivity.class);
		// A wrong old password comes first. The save is refused and the form stays, so only the
		// old field is retyped for the second try.
		tap(app.type(R.id.old_pwd, "wrong701").type(R.id.new_pwd, "new701").type(R.id.re_new_pwd, "new701"), R.id.btn_save);
		toast(app, R.string.old_pwd_error);
		tap(app.type(R.id.old_pwd, "old701"), R.id.btn_save);
		toast(app, R.string.modify_pwd_success);
		until(app, LoginActivity.class);
		// After the change, the old password must be refused and the new one accepted.
		login(app, "user701@example.com", "old701");
		toast(app, R.string.user_pwd_error);
		login(app, "user701@example.com", "new701");
		until(app, MainActivity.class);
	}

	@Test
	public void logOut() {
		cloud.account("user801@example.com", "pwd801");
		AppDriver app = account("user801@example.com", "pwd801");
		tap(app, R.id.btnAccountManager);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(app, LoginActivity.class);
		SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(app.current());
		// After log-out, none of the three session keys may remain in the default preferences.
		assertFalse(session.contains("account") || session.contains("password") || session.contains("isLogin"));

		// A fresh launch must stop at login with an empty account field, unlike the saved-session
		// restart in the first test.
		AppDriver next = start().run(1000);
		next.current(LoginActivity.class);
		assertTrue(((TextView) next.view(R.id.et_login)).getText().length() == 0);
	}
}
