/*
 * Lets a user recover a password either by phone, with an SMS verification code, or by email,
 * switching between the two forms with two tabs. Taps reach onClick, which checks the input
 * locally and then starts one of three AsyncTasks. Each task sends a JSON body to a URL made of an
 * ErpConstants path plus "/" plus the app key, and its onPostExecute maps the status string from
 * DataUtils.getData to a toast, a new screen or finish(). A one-second Timer and a Handler share
 * verifyTimerOut with GetPhoneCodeTask to count down the resend button. A broadcast receiver,
 * registered in setUpView and removed in onDestroy, closes the screen when REGISTER_ACTION
 * arrives.
 */
package com.welteren.c365.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.util.DataUtils;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.constants.ErpConstants;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener {

    private static final String TAG = ForgetPasswordActivity.class.getSimpleName();

    private Context mContext;
    private ImageView mLeftBtn;
    private ImageView mRightBtn;
    private TextView mTitle;

    /**
     * ll_phone and ll_email are the tab headers; ll_phone_find and ll_email_find are the forms
     * that onClick shows or hides, so one form is visible at a time.
     */
    private LinearLayout ll_phone, ll_email, ll_phone_find, ll_email_find;

    // 用手机号码找回密码，选择国码
    private TextView dfault_name, dfault_count;
    // 找回密码类型为手机，手机控件，email控件
    private EditText et_phone_find, et_email_find, et_verify_code;
    //提交按钮 ,重新获取验证码
    private Button btn_phone_next, btn_email_next, btn_resend_code;

    private TextView tv_phone, tv_email;

    private View v_phone_line, v_email_line;
    private Dialog exitDialog;

    /**
     * Set to true before each submit; the submit tasks dismiss the dialog and handle the result
     * only while it is true.
     */
    private boolean progressShow = true;
    //计数器，剩余秒数，0 时可以获取验证码
    private int verifyTimerOut = 0;

    private Timer mtimer;
    private Handler timerHandler;    // 计时器，多长时间可以获取验证码
    /**
     * Broadcast action the receiver listens for; when another component sends it, this screen
     * finishes.
     */
    private String REGISTER_ACTION = "RRGISTER_SUCCESS";
    /**
     * Records that the receiver was registered, so onDestroy unregisters it only after regFilter
     * has run, and only once.
     */
    private boolean isRegFilter = false;
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(REGISTER_ACTION)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        mContext = this;
        // initView must run first, because setUpView uses mLeftBtn, mRightBtn and mTitle, and the
        // timer handler writes to btn_resend_code.
        initView();
        setUpView();
    }

    protected void initView() {
        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);

        ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
        ll_email = (LinearLayout) findViewById(R.id.ll_email);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_email = (TextView) findViewById(R.id.tv_email);
        v_phone_line = findViewById(R.id.v_phone_line);
        v_email_line = findViewById(R.id.v_email_line);

        ll_phone_find = (LinearLayout) findViewById(R.id.ll_phone_find);
        ll_email_find = (LinearLayout) findViewById(R.id.ll_email_find);
        ll_phone.setOnClickListener(this);
        ll_email.setOnClickListener(this);

        et_phone_find = (EditText) findViewById(R.id.et_phone_find);
        et_email_find = (EditText) findViewById(R.id.et_email_find);
        et_verify_code = (EditText) findViewById(R.id.et_verify_code);

        btn_resend_code = (Button) findViewById(R.id.btn_resend_code);
        btn_phone_next = (Button) findViewById(R.id.btn_phone_next);
        btn_email_next = (Button) findViewById(R.id.btn_email_next);

        dfault_name = (TextView) findViewById(R.id.name);
        dfault_count = (TextView) findViewById(R.id.count);
//		 国码
        dfault_count.setText("+86");
        // getPhoneCode and phoneSubmit drop the first character of dfault_count, so the text must
        // keep its leading "+": "+86" becomes "86".
        dfault_name.setText(getString(R.string.china));

        btn_resend_code.setOnClickListener(this);
        btn_phone_next.setOnClickListener(this);
        btn_email_next.setOnClickListener(this);

    }

    @SuppressLint("HandlerLeak")
    protected void setUpView() {
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRightBtn.setVisibility(View.GONE);
        mTitle.setText(getString(R.string.forget_pwd));
        regFilter();
        // Created in setUpView on the main thread, so handleMessage runs on the UI thread and may
        // change the button text. Each message is one tick: with verifyTimerOut at 3, the button
        // shows "3 s", "2 s", "1 s", and then the restored label.
        timerHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Post-decrement: what is the value before the tick, so the label shows the
                // current count and the field moves one lower.
                int what = verifyTimerOut--;
                if (what <= 0) {
                    //按钮恢复
                    verifyTimerOut = 0;
                    btn_resend_code.setText(getString(R.string.get_verify_code));
                } else {
                    btn_resend_code.setText(what + " s");
                }
            }
        };

        // Fires at once and then every 1000 ms on its own thread. It only posts a message, because
        // views may be touched only on the UI thread. onDestroy cancels it.
        mtimer = new Timer("timer_verify_code");
        mtimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                timerHandler.sendMessage(message);
            }
        }, 0, 1000);

        //设置界面只能使用竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_phone:
                phoneChangeRed();
                emailChangeGray();
                ll_phone_find.setVisibility(View.VISIBLE);
                ll_email_find.setVisibility(View.GONE);
                break;
            case R.id.ll_email:
                phoneChangeGray();
                emailChangeRed();
                ll_phone_find.setVisibility(View.GONE);
                ll_email_find.setVisibility(View.VISIBLE);
                break;
            case R.id.country:

                break;

            case R.id.btn_resend_code:
                // The request is sent only after the countdown has run out. A successful send sets
                // 180, which blocks this button for 180 ticks.
                if (verifyTimerOut <= 0) {
                    //如果当前的不是0秒，则不能获取验证码
                    getPhoneCode();
                }
                break;

            case R.id.btn_phone_next:
                phoneSubmit();
                break;

            case R.id.btn_email_next:
                emailSubmit();
                break;

            default:
                break;
        }
    }

    /**
     * 通过email重置密码
     */
    private void emailSubmit() {
        String email = et_email_find.getText().toString();// 获取输入邮箱
        // 判断邮箱是否为空
        if (email == null || "".equals(email)) {
            Toast.makeShort(mContext, R.string.input_email);
        } else if (!ValidateUtil.check(
                "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", email)) {
            Toast.makeShort(mContext, R.string.email_fmt_error);
        } else {
            progressShow = true;
            // The dialog is built once and reused on later submits. It cannot be cancelled, so it
            // stays up until the task's onPostExecute dismisses it.
            if (exitDialog == null) {
                exitDialog = new Dialog(this, R.style.CommonDialogStyle);
                exitDialog.setContentView(R.layout.dialog_layout);
                exitDialog.getWindow().setBackgroundDrawableResource(
                        R.color.cache);
                exitDialog.setCancelable(false);
            }
            exitDialog.show();
            new EmailSubmitTask(email).execute();// 验证邮箱
        }
    }

    /**
     * 校验短信验证码是否正确，正确跳转到修改密码界面
     */
    private void phoneSubmit() {
        // Holds text such as "+86"; only the part after the plus is used, and it goes to
        // PhoneVerifyActivity, not into the request.
        String count = dfault_count.getText().toString();
        String phone = et_phone_find.getText().toString();
        String code = et_verify_code.getText().toString();
        // 判断号码是否合法
        if (phone == null || "".equals(phone)) {
            Toast.makeShort(mContext, R.string.input_phone);
        } else if (phone.length() < 6 || phone.length() > 15) {
            Toast.makeShort(mContext, R.string.phone_too_long);
        } else if (!ValidateUtil.check("((\\d{11})|^((\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$)", phone)) {
            Toast.makeShort(mContext, R.string.phone_format_error);
        } else if (Tools.isEmpty(code)) {
            Toast.makeShort(mContext, R.string.verify_code_null);
        } else {
            // 输入国码 不能带"+"号
            String countryCode = count.substring(1, count.length());
            progressShow = true;
            if (exitDialog == null) {
                exitDialog = new Dialog(this, R.style.CommonDialogStyle);
                exitDialog.setContentView(R.layout.dialog_layout);
                exitDialog.getWindow().setBackgroundDrawableResource(
                        R.color.cache);
                exitDialog.setCancelable(false);
            }
            exitDialog.show();
            new PhoneSubmitTask(countryCode, phone, code).execute();
        }
    }

    /**
     * doInBackground runs off the UI thread and returns the raw response string, or null;
     * onPostExecute then handles it on the UI thread.
     */
    class PhoneSubmitTask extends AsyncTask {
        private String countryCode;
        private String phone;
        private String code;

        public PhoneSubmitTask(String countryCode, String phone, String code) {
            this.countryCode = countryCode;
            this.phone = phone;
            this.code = code;
        }

        @Override
        protected Object doInBackground(Object... params) {
            StringBuffer url = new StringBuffer();
            // The body is {"phone":…, "code":…}; the country code is not sent.
            url.append(ErpConstants.FORGET_PWD_CODE).append("/")
                    .append(ErpConstants.WELTEREN_APPKEY);

            JSONObject jsonData = new JSONObject();
            try {
                //phone :手机号码 	code: 验证码
                jsonData.accumulate("phone", phone);
                jsonData.accumulate("code", code);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            return MyHttpOperate.requestGet(url.toString(),
                    jsonData.toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (progressShow) {
                exitDialog.dismiss();
                if (result == null) {
                    Toast.makeShort(mContext,
                            getString(R.string.server_data_exception));
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    String results = (String) result;
                    String data = DataUtils.getData(results);
                    // Codes "2" to "5" each show their own toast. Any other value counts as
                    // success only if it is exactly 36 characters long; otherwise nothing more
                    // happens after the dialog is dismissed.
                    if ("2".equals(data)) {
                        Toast.makeShort(mContext,
                                getString(R.string.phone_format_error));
                    } else if ("3".equals(data)) {
                        Toast.makeShort(mContext,
                                getString(R.string.phone_exist));
                    } else if ("4".equals(data)) {
                        Toast.makeShort(mContext,
                                getString(R.string.vfcode_timeout));
                    } else if ("5".equals(data)) {
                        Toast.makeShort(mContext,
                                getString(R.string.vfcode_error));
                    } else {
                        //如果返回36位，验证码正确，跳转到设置密码界面,data为auth
                        if (data != null && data.length() == 36) {
                            // This screen stays open beneath the new one and closes later through
                            // back, or when the receiver gets the broadcast.
                            Intent intent = new Intent(mContext, PhoneVerifyActivity.class);
                            intent.putExtra("auth", data);
                            intent.putExtra("phone", phone);
                            intent.putExtra("countryCode", countryCode);
                            startActivity(intent);
                        }
                    }
                }
            }

        }
    }

    /**
     * 向服务器发送修改密码的邮件请求，服务器识别到之后，会向他的邮箱里面发送验证邮件
     */
    class EmailSubmitTask extends AsyncTask {
        private String email;

        public EmailSubmitTask(String email) {
            this.email = email;
        }

        @Override
        protected Object doInBackground(Object... params) {

            StringBuffer url = new StringBuffer();
            // Same URL scheme as the phone task, with body {"email":…}.
            url.append(ErpConstants.EMAIL_GET_PWD).append("/")
                    .append(ErpConstants.WELTEREN_APPKEY);

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.accumulate("email", email);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            return MyHttpOperate.requestGet(url.toString(),
                    jsonData.toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (progressShow) {
                exitDialog.dismiss();
                // A raw response of "-1" is handled the same as no response.
                if (result == null || "-1".equals(result)) {
                    Toast.makeShort(mContext,
                            getString(R.string.server_data_exception));
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    String results = (String) result;
                    String data = DataUtils.getData(results);
                    if ("2".equals(data)) {
                        Toast.makeShort(mContext,
                                getString(R.string.email_fmt_error));
                    } else if ("3".equals(data)) {
                        Toast.makeShort(mContext,
                                getString(R.string.email_exist));
                    } else if ("1".equals(data)) {
                        Toast.makeShort(mContext,
                                getString(R.string.email_sended));
                        finish();
                    }

                }
            }

        }
    }

    /**
     * 获取验证码
     */
    private void getPhoneCode() {
        String phone = et_phone_find.getText().toString();
        // The same empty and length checks as phoneSubmit, but with no pattern check and no code
        // needed, since this only asks for a code to be sent.
        if (phone == null || "".equals(phone)) {
            Toast.makeShort(mContext, R.string.input_phone);
        } else if (phone.length() < 6 || phone.length() > 15) {
            Toast.makeShort(mContext, R.string.phone_too_long);

        } else {
            // 输入国码 不能带"+"号
            String count = dfault_count.getText().toString();
            String countryCode = count.substring(1, count.length());
            GetPhoneCodeTask getPhoneCodeTask = new GetPhoneCodeTask(
                    countryCode, phone);
            getPhoneCodeTask.execute();
        }
    }

    /**
     * No progress dialog here; repeated requests are held back only by the verifyTimerOut check in
     * onClick.
     */
    class GetPhoneCodeTask extends AsyncTask {
        String phoneNO;
        String countryCode;

        public GetPhoneCodeTask(String countryCode, String phoneNO) {
            this.countryCode = countryCode;
            this.phoneNO = phoneNO;
        }

        @Override
        protected Object doInBackground(Object... params) {
            StringBuffer url = new StringBuffer();
            url.append(ErpConstants.QUERY_CODE).append("/")
                    .append(ErpConstants.WELTEREN_APPKEY);

            JSONObject jsonData = new JSONObject();
            try {
                //phone :手机号码 	type:类型(1 注册    2  密码)
                jsonData.accumulate("phone", phoneNO);
                jsonData.accumulate("type", 2);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            return MyHttpOperate.requestGet(url.toString(),
                    jsonData.toString());
        }

        //onPostExecute方法用于在执行完后台任务后更新UI,显示结果
        @Override
        protected void onPostExecute(Object result) {
            // A null result shows an error toast and leaves verifyTimerOut as it was, so the
            // button can be pressed again at once.
            if (result == null) {
                Toast.makeShort(mContext,
                        getString(R.string.server_data_exception));
            } else {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                String results = (String) result;
                String data = DataUtils.getData(results);
                /**
                 * 2        手机号码不正确
                 3        此号码不存在
                 4        一分钟内只有一次验证码
                 5        验证码发送次数过多
                 1        发送成功
                 */
                if ("2".equals(data)) {
                    Toast.makeShort(mContext,
                            getString(R.string.phone_format_error));
                } else if ("3".equals(data)) {
                    Toast.makeShort(mContext,
                            getString(R.string.phone_not_exist));
                } else if ("4".equals(data)) {
                    Toast.makeShort(mContext,
                            getString(R.string.phone_minute_sended));
                } else if ("5".equals(data)) {
                    Toast.makeShort(mContext,
                            getString(R.string.get_phone_code_too_times));
                } else if ("1".equals(data)) {
                    // Starts the countdown: the next tick shows "180 s", and resend taps are
                    // ignored until it reaches 0, about three minutes later.
                    verifyTimerOut = 180;
                }
            }
        }
    }

    /**
     * The tab helpers give the selected tab colorPrimary text and underline, and the other tab
     * custom text with a white underline; onClick always pairs one Red call with the opposite Gray
     * call.
     */
    void emailChangeRed() {
        tv_email.setTextColor(getResources().getColor(R.color.colorPrimary));
        v_email_line
                .setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    void emailChangeGray() {
        tv_email.setTextColor(getResources().getColor(R.color.custom));
        v_email_line.setBackgroundColor(getResources().getColor(R.color.white));
    }

    void phoneChangeRed() {
        tv_phone.setTextColor(getResources().getColor(R.color.colorPrimary));
        v_phone_line
                .setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    void phoneChangeGray() {
        tv_phone.setTextColor(getResources().getColor(R.color.custom));
        v_phone_line.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Called once from setUpView; the flag tells onDestroy there is a registration to remove.
     */
    public void regFilter() {
        isRegFilter = true;
        // 注册广播筛选器
        IntentFilter filter = new IntentFilter();
        filter.addAction(REGISTER_ACTION);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from posting to the handler once the screen is gone.
        if (mtimer != null) {
            mtimer.cancel();
        }
        // The flag is cleared before unregistering, so a receiver is never unregistered twice.
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiver);
        }
    }
}
