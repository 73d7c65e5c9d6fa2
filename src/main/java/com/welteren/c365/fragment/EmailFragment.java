/*
 * Collects an email address and a password entered twice, checks them on the device, then posts a
 * registration request on a background AsyncTask and reports the server's answer. register checks,
 * in order, email format, email length, password presence and length, then confirmation, and stops
 * at the first failure with a toast. Only when every check passes does it show a non-cancelable
 * progress dialog and start RegisterTask. When the task finishes it dismisses the dialog and maps
 * the returned data code to a toast; on "1" it stores the email under "account" in the default
 * SharedPreferences and finishes the activity.
 */
package com.welteren.c365.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.c365.R;
import com.welteren.c365.util.DataUtils;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.constants.ErpConstants;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

public class EmailFragment extends com.welteren.module.fragment.BaseFragment implements View.OnClickListener {

    private static final String TAG = PhoneFragment.class.getSimpleName();
    private EditText email;
    private EditText pwd;
    private EditText confirm_pwd;
    Button register;
    private Context mContext;
    private SharedPreferences session;

    private ProgressDialog pd;
    /**
     * Set true before each request; onPostExecute handles the result only while this is true and
     * otherwise returns without dismissing the dialog.
     */
    private boolean progressShow = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_email, container, false);
        mContext = getActivity();
        session = PreferenceManager.getDefaultSharedPreferences(mContext);
        initCompent(view);
        return view;
    }

    private void initCompent(View view) {
        email = (EditText) view.findViewById(R.id.email);
        pwd = (EditText) view.findViewById(R.id.pwd);
        pwd.setTypeface(Typeface.DEFAULT);
        confirm_pwd = (EditText) view.findViewById(R.id.confirm_pwd);
        confirm_pwd.setTypeface(Typeface.DEFAULT);
        register = (Button) view.findViewById(R.id.register);
        register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that DoubleClickAble reports as fast repeats are dropped before the id switch.
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.register:
                register();
                break;
            default:
                break;
        }

    }

    private void register() {
        String email_str = email.getText().toString();

        String pwd_str = pwd.getText().toString();
        String confirm_pwd_str = confirm_pwd.getText().toString();
        if (!Tools.isEmpty(email_str) && !ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", email_str)) {
            Toast.makeShort(mContext, getString(R.string.email_fmt_error));
            return;
        }
        // Accepted email length is 5 to 31 characters inclusive.
        if (email_str.length() > 31 || email_str.length() < 5) {
            Toast.makeShort(mContext, R.string.email_too_long);
            return;
        }
        if (pwd_str == null || "".equals(pwd_str)) {
            Toast.makeShort(mContext, R.string.inputpassword);
            return;
        }
        // Together with the next check this keeps the password at 6 to 20 characters; a
        // 21-character password stops here.
        if (pwd_str.length() > 20) {
            Toast.makeShort(mContext, R.string.password_length_error);
            return;
        }
        if (pwd.length() < 6) {
            Toast.makeShort(mContext, R.string.password_length_short_error);
            return;
        }
        if (confirm_pwd_str == null || "".equals(confirm_pwd_str)) {
            Toast.makeShort(mContext, R.string.reinputpassword);
            return;
        }
        // Reached only when both fields are non-empty, so the comparison is exact and
        // case-sensitive.
        if (!pwd_str.equals(confirm_pwd_str)) {
            Toast.makeShort(mContext, R.string.differentpassword);
            return;
        }
        progressShow = true;
        // Indeterminate and non-cancelable, so the dialog stays until onPostExecute dismisses it.
        pd = ProgressDialog.show(mContext, null, getString(R.string.loading), true, false);
        new RegisterTask(email_str, pwd_str).execute();

    }

    /**
     * Raw AsyncTask: the result travels as Object and is cast to String in onPostExecute.
     */
    class RegisterTask extends AsyncTask {

        String email;
        String pwd;

        public RegisterTask(String email, String pwd) {

            this.email = email;
            this.pwd = pwd;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The endpoint is the register URL followed by "/" and the app key.
            String url = ErpConstants.TERMINAL_REGISTER + "/" + ErpConstants.WELTEREN_APPKEY;
            JSONObject jsonData = new JSONObject();
            try {
                // The email is sent as both account and email, with source fixed at "1"; if
                // accumulate throws, the error is logged and the request still goes out with the
                // fields added so far.
                jsonData.accumulate("account", email);
                jsonData.accumulate("email", email);
                jsonData.accumulate("pwd", pwd);
                jsonData.accumulate("source", "1");
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            // The response string becomes the argument of onPostExecute, which runs on the main
            // thread.
            return MyHttpOperate.requestPost(url, jsonData.toString());
        }

        @Override
        protected void onPostExecute(Object object) {
            if (progressShow) {
                pd.dismiss();
            } else {
                return;
            }
            String json = (String) object;
            // DataUtils pulls out the result code that the branches below compare.
            String data = DataUtils.getData(json);

            // A null result or the literal "-1" is treated as a server failure and shows
            // server_data_exception.
            if (object != null && !"-1".equals(object)) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = object;

                try {
                    // Codes map as "2" to enterprise_serial_error, "3" to email_used, "1" to
                    // success, and any other value to register_fail.
                    if ("2".equals(data)) {
                        Toast.makeShort(mContext, mContext.getString(R.string.enterprise_serial_error));
                    } else if ("3".equals(data)) {
                        Toast.makeShort(mContext, mContext.getString(R.string.email_used));
                    } else if (!"1".equals(data)) {
                        Toast.makeShort(mContext, mContext.getString(R.string.register_fail));
                    } else {
                        Toast.makeShort(mContext, mContext.getString(R.string.email_registe_success));
                        // commit writes synchronously, so the account is saved before the activity
                        // finishes.
                        session.edit().putString("account", email).commit();
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            } else {
                Toast.makeShort(mContext, mContext.getString(R.string.server_data_exception));
            }
        }
    }
}
