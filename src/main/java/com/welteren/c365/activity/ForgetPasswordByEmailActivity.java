/*
 * Lets a user recover a password by email only. It checks the address locally, shows a blocking
 * progress dialog and sends the address to the server in EmailSubmitTask, then shows a toast for
 * the returned status and closes on success. A broadcast receiver, registered in setUpView and
 * removed in onDestroy, also closes the screen when REGISTER_ACTION arrives.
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

import org.json.JSONObject;

public class ForgetPasswordByEmailActivity extends Activity implements View.OnClickListener {

    private static final String TAG = ForgetPasswordByEmailActivity.class.getSimpleName();

    private Context mContext;
    private ImageView mLeftBtn;
    private ImageView mRightBtn;
    private TextView mTitle;

    private LinearLayout ll_email;

    //email控件
    private EditText et_email_find;
    //提交按钮
    private Button btn_email_next;
    private Dialog exitDialog;

    /**
     * Set to true before each submit; EmailSubmitTask dismisses the dialog and handles the result
     * only while it is true.
     */
    private boolean progressShow = true;

    /**
     * Broadcast action whose arrival makes the receiver finish this screen.
     */
    private String REGISTER_ACTION = "RRGISTER_SUCCESS";
    /**
     * Tells onDestroy whether the receiver needs unregistering.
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
        setContentView(R.layout.activity_forget_password_email);
        mContext = this;
        initView();
        setUpView();
    }

    protected void initView() {
        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);

        ll_email = (LinearLayout) findViewById(R.id.ll_email);
        ll_email.setOnClickListener(this);

        et_email_find = (EditText) findViewById(R.id.et_email_find);

        btn_email_next = (Button) findViewById(R.id.btn_email_next);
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

        //设置界面只能使用竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onClick(View v) {
        // Only the next button starts any work; every other id falls through to default.
        switch (v.getId()) {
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
            // The dialog is built on the first submit and reused after that. It cannot be
            // cancelled, so it stays up until onPostExecute dismisses it.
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
            // The URL is EMAIL_GET_PWD + "/" + app key, and the body is {"email":…}; the raw
            // response string, or null, goes to onPostExecute.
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
                // A response of "-1" is handled the same as a null response.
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
     * Called once from setUpView; the flag is set so onDestroy knows to unregister.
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
        // Clearing the flag first means the receiver is unregistered at most once.
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiver);
        }
    }
}
