/*
 * Lets a logged-in user change the account password: onClick checks the three input fields in a
 * fixed order, then shows a blocking wait dialog and starts ModifyPasswordTask with the account
 * name read from the default preferences. The task posts the old and new password as JSON on a
 * background thread and, back on the UI thread, closes the dialog and maps the reply to a message.
 * On success it drops the stored user id, stores the new password and sends the user to
 * LoginActivity, finishing this screen.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;

import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener {

    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();
    Button btn_save;
    SharedPreferences session;
    EditText et_old_pwd, et_new_pwd, et_re_new_pwd;
    String password_old, password_new, password_re_new;

    Context mContext;
    private ImageView mLeftBtn;
    private TextView mTitle;
    private ImageView mRightBtn;
    private Dialog exitDialog;
    /**
     * Set before each request and cleared when the reply arrives, so the wait dialog is dismissed
     * once per request.
     */
    boolean progressShow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        mContext = this;
        initView();
    }

    public void initView() {
        btn_save = (Button) findViewById(R.id.btn_save);

        et_old_pwd = (EditText) findViewById(R.id.old_pwd);
        et_new_pwd = (EditText) findViewById(R.id.new_pwd);
        et_re_new_pwd = (EditText) findViewById(R.id.re_new_pwd);
        et_old_pwd.setTypeface(Typeface.DEFAULT);
        et_new_pwd.setTypeface(Typeface.DEFAULT);
        et_re_new_pwd.setTypeface(Typeface.DEFAULT);
        et_old_pwd.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        et_new_pwd.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        et_re_new_pwd.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        btn_save.setOnClickListener(this);
        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        mRightBtn.setVisibility(View.GONE);
        mTitle.setText(getString(R.string.modify_pwd));
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onClick(View view) {
        if (DoubleClickAble.isFastDoubleClick()) { //防止快速点击/双击操作
            return;
        }
        if (view.getId() == R.id.btn_save) {
            password_old = et_old_pwd.getText().toString();
            password_new = et_new_pwd.getText().toString();
            password_re_new = et_re_new_pwd.getText().toString();
            // Checks run in this order and stop at the first failure. Emptiness is tested on
            // trimmed text, so an all-space entry counts as empty, but the length limits count the
            // raw text: "abc  " is 5 characters and fails the 6-character minimum, while 20
            // characters pass and 21 do not.
            if ("".equals(password_old.trim())) {
                Toast.makeShort(mContext, getString(R.string.input_old_pwd));
            } else if ("".equals(password_new.trim())) {
                Toast.makeShort(mContext, getString(R.string.input_new_pwd));
            } else if (password_old.length() > 20) {
                Toast.makeShort(mContext, getString(R.string.old_pwd_too_long));
            } else if (password_new.length() > 20) {
                Toast.makeShort(mContext, getString(R.string.new_pwd_too_long));
            } else if (password_new.length() < 6) {
                Toast.makeShort(mContext, R.string.new_pwd_too_short);
            } else if ("".equals(password_re_new.trim())) {
                Toast.makeShort(mContext, getString(R.string.input_re_new_pwd));
            } else if (!password_re_new.equals(password_new)) {
                Toast.makeShort(mContext, getString(R.string.pwd_inconsistence));
            } else {
                progressShow = true;
                // The wait dialog is built once and reused; it can't be cancelled, so it stays up
                // until onPostExecute dismisses it.
                if (exitDialog == null) {
                    exitDialog = new Dialog(this, R.style.CommonDialogStyle);
                    exitDialog.setContentView(R.layout.dialog_layout);
                    exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                    exitDialog.setCancelable(false);
                }
                exitDialog.show();
                //修改登陆密码
                String account = session.getString("account", "");
                // An account missing from the preferences is sent as an empty string.
                new ModifyPasswordTask(account, password_old, password_new, password_re_new).execute();
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs the request off the UI thread and returns the reply as an
     * Object, which onPostExecute handles on the UI thread.
     */
    class ModifyPasswordTask extends AsyncTask {

        String account;
        String oldPwd;
        String newPwd;
        String rePwd;

        public ModifyPasswordTask(String account, String oldPwd, String newPwd, String rePwd) {
            this.account = account;
            this.oldPwd = oldPwd;
            this.newPwd = newPwd;
            this.rePwd = rePwd;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            StringBuffer url = new StringBuffer();
            // The URL is MODIFY_PASSWORD, a slash, then the app key.
            url.append(ErpConstants.MODIFY_PASSWORD).append("/");
            url.append(ErpConstants.WELTEREN_APPKEY);
            JSONObject json = new JSONObject();
            // The new password is sent from rePwd, which onClick has already checked equals
            // newPwd. A JSON error here is only logged, and the request is still posted with
            // whatever fields were added.
            try {
                json.accumulate("account", account);
                json.accumulate("pwd", oldPwd);
                json.accumulate("npwd", rePwd);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            return MyHttpOperate.requestPost(url.toString(), json.toString());
        }

        @Override
        protected void onPostExecute(Object o) {
            // Dismisses only if the flag is still set, then clears it.
            if (progressShow) {
                progressShow = false;
                exitDialog.dismiss();
            }
            // The strings "-1" and "-7777" returned by the request helper are checked before
            // parsing; any other reply must be JSON with string fields "code" and "data".
            if (o == null || "-1".equals(o)) {
                Toast.makeShort(mContext, getString(R.string.server_data_exception));
            } else {
                try {
                    if ("-7777".equals(o)) {
                        Toast.makeShort(mContext, getString(R.string.param_error));
                    } else {
                        JSONObject json = new JSONObject(o.toString());
                        String data = json.getString("data");
                        String code = json.getString("code");
                        // Only three code/data pairs give a message: 1/1, 1/2 and 0/1; any other
                        // pair closes the wait dialog and leaves the screen as it is with no
                        // message.
                        if ("1".equals(code) && "1".equals(data)) {
                            //参数错误
                            Toast.makeShort(mContext, getString(R.string.param_error));
                        } else if ("1".equals(code) && "2".equals(data)) {
                            //旧密码错误
                            Toast.makeShort(mContext, getString(R.string.old_pwd_error));
                        } else if ("0".equals(code) && "1".equals(data)) {
                            //密码修改成功
                            Toast.makeShort(mContext, getString(R.string.modify_pwd_success));
                            // The stored user id is removed and the saved password replaced with
                            // the new one before LoginActivity opens with "logOut" set; this
                            // screen then finishes.
                            session.edit().remove("USER_ID").commit();
                            session.edit().putString("password", rePwd).commit();
                            Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
                            intent.putExtra("logOut", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    // A reply that isn't valid JSON or lacks either field lands here and shows the
                    // server data message.
                    Log.e(TAG, e.toString(), e);
                    Toast.makeShort(mContext, getString(R.string.server_data_exception));
                }
            }
        }

    }

}
