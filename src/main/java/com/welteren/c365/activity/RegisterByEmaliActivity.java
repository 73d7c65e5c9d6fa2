/*
 * Collects an email address and a password entered twice, checks them on the device, and posts
 * them to the terminal registration endpoint on a background task. register() runs the checks in a
 * fixed order. Only when all of them pass does it show a non-cancelable progress dialog and start
 * RegisterTask. onPostExecute dismisses that dialog and maps the server's reply code to a message.
 * On success it stores the email under "account" in the default shared preferences and closes the
 * screen, so the preferences and the dialog are fields shared by the activity and its inner task.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.util.DataUtils;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.constants.ErpConstants;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

public class RegisterByEmaliActivity extends Activity implements View.OnClickListener {
    private static final String TAG = RegisterByEmaliActivity.class.getSimpleName();

    private ImageView mLeftBtn;
    private ImageView mRightBtn;
    private TextView mTitle;
    private SharedPreferences session;
    private ProgressDialog pd;
    private EditText email, pwd, confirm_pwd;
    Button register;
    private Context mContext;
    /**
     * Checked in onPostExecute before any result handling; register() sets it true before each
     * request and nothing in this file clears it.
     */
    private boolean progressShow = true; // 注册显示进度

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_register_email);
        mContext = this;
        session = PreferenceManager.getDefaultSharedPreferences(mContext);
        // initCompent must run first, because initDatas sets text and listeners on the views it
        // looks up.
        initCompent();
        initDatas();
    }

    private void initCompent() {
        email = (EditText) findViewById(R.id.email);
        pwd = (EditText) findViewById(R.id.pwd);
        pwd.setTypeface(Typeface.DEFAULT);
        confirm_pwd = (EditText) findViewById(R.id.confirm_pwd);
        confirm_pwd.setTypeface(Typeface.DEFAULT);
        register = (Button) findViewById(R.id.register);

        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
    }

    private void initDatas() {
        mRightBtn.setVisibility(View.GONE);
        mTitle.setText(getString(R.string.wizard));
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps the helper reports as a fast repeat are dropped, so a quick double tap cannot start
        // two registration requests.
        if (!DoubleClickAble.isFastDoubleClick()) {
            int iViewId = v.getId();
            if (R.id.register == iViewId) {
                register();
            }

        }
    }

    private void register() {
        String email_str = email.getText().toString();
        String pwd_str = pwd.getText().toString();
        String confirm_pwd_str = confirm_pwd.getText().toString();

        // An empty email skips the pattern check but then fails the length check below (0 < 5), so
        // it gets the too-long message instead of the format message.
        if (Tools.isEmpty(email_str)
                || (!Tools.isEmpty(email_str) && ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", email_str))) {
            if (email_str.length() <= 100 && email_str.length() >= 5) {
                if (pwd_str != null && !"".equals(pwd_str)) {
                    // Password must be 6 to 20 characters: "abc12" (5) gives the too-short
                    // message, and a 21-character one gives the too-long message.
                    if (pwd_str.length() > 20) {
                        Toast.makeShort(mContext, R.string.password_length_error);
                    } else if (pwd_str.length() < 6) {
                        Toast.makeShort(mContext, R.string.password_length_short_error);
                    } else {
                        if (confirm_pwd_str != null && !"".equals(confirm_pwd_str)) {
                            // Only an exact, case-sensitive match with the confirmation starts the
                            // request.
                            if (pwd_str.equals(confirm_pwd_str)) {
                                progressShow = true;
                                // The dialog is indeterminate and not cancelable, so it stays up
                                // until onPostExecute dismisses it.
                                pd = ProgressDialog.show(mContext, null, getString(R.string.loading), true, false);
                                new RegisterTask(email_str, pwd_str).execute();
                            } else {
                                Toast.makeShort(mContext, R.string.differentpassword);
                            }
                        } else {
                            Toast.makeShort(mContext, R.string.reinputpassword);
                        }
                    }
                } else {
                    Toast.makeShort(mContext, R.string.inputpassword);
                }
            } else {
                Toast.makeShort(mContext, R.string.email_too_long);
            }

        } else {
            Toast.makeShort(mContext, getString(R.string.email_fmt_error));
        }

    }

    /**
     * Carries the validated email and password to the background thread; doInBackground returns
     * the raw response, which onPostExecute receives on the UI thread.
     */
    class RegisterTask extends AsyncTask {
        String email, pwd;

        public RegisterTask(String email, String pwd) {
            super();
            this.email = email;
            this.pwd = pwd;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The app key is appended to the registration path as its last segment.
            String url = ErpConstants.TERMINAL_REGISTER + "/"
                    + ErpConstants.WELTEREN_APPKEY;
            JSONObject jsonData = new JSONObject();
            try {
                // The email is sent both as the account name and as the email field, and source is
                // always "1"; accumulate on a new key acts like put.
                jsonData.accumulate("account", email);
                jsonData.accumulate("email", email);
                jsonData.accumulate("pwd", pwd);
                jsonData.accumulate("source", "1");
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            // Whatever requestPost returns becomes the result that onPostExecute handles.
            return MyHttpOperate.requestPost(url, jsonData.toString());
        }

        @Override
        protected void onPostExecute(Object result) {

            if (progressShow) {
                // The progress dialog is dismissed before the reply is examined, so it is closed
                // on failure as well as on success.
                pd.dismiss();
                String o = (String) result;
                final String data = DataUtils.getData(o);
                // A null reply or "-1" counts as a server failure; otherwise the code that
                // DataUtils.getData extracts decides the outcome.
                if (result == null || "-1".equals(result)) {
                    Toast.makeShort(mContext, getString(R.string.server_data_exception));
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    try {
                        // Reply codes: "2" is an enterprise serial error, "3" means the email is
                        // already used, "1" is success, and any other value is a generic failure.
                        if ("2".equals(data)) {
                            Toast.makeShort(mContext, getString(R.string.enterprise_serial_error));
                        } else if ("3".equals(data)) {
                            Toast.makeShort(mContext, getString(R.string.email_used));
                        } else if (!"1".equals(data)) {
                            Toast.makeShort(mContext, getString(R.string.register_fail));
                        } else {
                            Toast.makeShort(mContext, getString(R.string.email_registe_success));
                            // Saves the registered email under "account" in the default
                            // preferences; commit writes it synchronously before finish() closes
                            // the screen.
                            session.edit().putString("account", email)
                                    .commit();
                            finish();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            }
        }
    }
}
