/*
 * Runs the first step of phone registration: collects a phone number, validates its length, and
 * asks the server for a verification code. onClick passes a non-double tap on the Next button to
 * getPhoneCode. getPhoneCode shows a blocking progress dialog and starts GetPhoneCodeTask with the
 * country code and number. The task sends the request off the main thread. Back on the main thread
 * it dismisses the dialog, then shows a toast or opens PhoneVerifyActivity, depending on the
 * status code in the reply.
 */
package com.welteren.c365.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.PhoneVerifyActivity;
import com.welteren.c365.util.DataUtils;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;

import org.json.JSONObject;

public class PhoneFragment extends com.welteren.module.fragment.BaseFragment implements View.OnClickListener {
    private static final String TAG = PhoneFragment.class.getSimpleName();
    private Button mNext;
    private TextView dfault_count;
    private EditText phoneNum;
    private Context mContext;
    private ProgressDialog pd;
    /**
     * Guards the single dismissal of pd; set true each time a dialog is shown and cleared when the
     * task finishes.
     */
    private boolean progressShow = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_phone, container, false);
        mContext = getActivity();
        initCompent(view);
        return view;
    }

    public void initCompent(View view) {
        mNext = (Button) view.findViewById(R.id.next);
        phoneNum = (EditText)view.findViewById(R.id.account_name);
        dfault_count = (TextView) view.findViewById(R.id.count);
        // The country code is fixed here, and getPhoneCode later strips its first character.
        dfault_count.setText("+86");
        mNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(!DoubleClickAble.isFastDoubleClick()){
            int iViewId = v.getId();
            if(R.id.next == iViewId){
                getPhoneCode();
            }
        }
    }

    private void getPhoneCode(){
        String phone = phoneNum.getText().toString();
        // An empty field shows the input_phone prompt and sends nothing.
        if(phone == null || "".equals(phone)){
            Toast.makeShort(mContext,R.string.input_phone);
        }else{
            // Only lengths 6 to 15 inclusive are sent; "12345" is rejected with phone_too_long,
            // and an 11-digit number passes.
            if(phone.length() < 6 || phone.length() > 15){
                Toast.makeShort(mContext,R.string.phone_too_long);
            }else{
                progressShow = true;
                // Indeterminate and not cancelable (last argument false), so the user waits until
                // onPostExecute dismisses it.
                pd = ProgressDialog.show(mContext, null, getString(R.string.loading), true, false);
                String count = dfault_count.getText().toString();
                // Drops the leading character: "+86" becomes "86".
                new GetPhoneCodeTask(count.substring(1,count.length()),phone).execute();
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns the reply as Object and onPostExecute casts it back to
     * String.
     */
    class GetPhoneCodeTask extends AsyncTask {
        String countryCode;
        String phoneNO;

        public GetPhoneCodeTask(String countryCode, String phoneNO) {
            this.countryCode = countryCode;
            this.phoneNO = phoneNO;
        }

        @Override
        protected Object doInBackground(Object... params) {
            StringBuffer url = new StringBuffer();
            // The URL is QUERY_CODE, a slash, then WELTEREN_APPKEY; the JSON body goes separately
            // to requestGet.
            url.append(ErpConstants.QUERY_CODE).
                    append("/").
                    append(ErpConstants.WELTEREN_APPKEY);
            JSONObject jsonData = new JSONObject();
            try {
                // On a fresh JSONObject, accumulate stores a plain value, giving {"phone":…,
                // "type":1}; a failure is only logged and the request still goes out.
                jsonData.accumulate("phone",phoneNO);
                jsonData.accumulate("type",1);
            } catch (Exception e) {
                Log.e(TAG,e.toString(),e);
            }
            return MyHttpOperate.requestGet(url.toString(), jsonData.toString());
        }

        @Override
        protected void onPostExecute(Object object) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String result = (String) object;
            // A null reply or the literal "-1" is treated as a server failure.
            if (object == null || object.equals("-1")) {
                Toast.makeShort(mContext, mContext.getString(R.string.server_data_exception));
            } else {
                Message msg = new Message();
                msg.what = 1;
                msg.obj=object;
                // The branch depends on the status string DataUtils.getData extracts; "1" and "4"
                // both open PhoneVerifyActivity with the phone and country code extras, and any
                // other value does nothing.
                String data = DataUtils.getData(result);
                if ("2".equals(data)) {
                    Toast.makeShort(mContext,mContext.getString(R.string.phone_format_error));
                } else if ("3".equals(data)) {
                    Toast.makeShort(mContext,mContext.getString(R.string.phone_number_used));
                } else if ("4".equals(data)) {
                    Intent intent = new Intent(mContext, PhoneVerifyActivity.class);
                    intent.putExtra("phone", phoneNO);
                    intent.putExtra("countryCode", countryCode);
                    mContext.startActivity(intent);
                } else if ("5".equals(data)) {
                    Toast.makeShort(mContext,mContext.getString(R.string.get_phone_code_too_times));
                } else if ("1".equals(data)) {
                    Intent intent = new Intent(mContext, PhoneVerifyActivity.class);
                    intent.putExtra("phone", phoneNO);
                    intent.putExtra("countryCode", countryCode);
                    mContext.startActivity(intent);
                }
            }
        }
    }
}
