/*
 * Shows the logged-in account stored in the default shared preferences. It checks the value
 * against an email pattern and shows it as either the bound email or the bound phone, marking the
 * other as unbound. The info reloads on every resume, so changes made on another screen appear on
 * return. Of the clickable rows, only the login-password row leads anywhere, opening the password
 * change screen.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.activity.ModifyPasswordActivity;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.R;

/***************************************************************************
 * <p>Description: 账户管理（帐号安全）</p>
 ***************************************************************************/
public class AccountInfoActivity extends BaseActivity implements OnClickListener{

	Context mContext;
    RelativeLayout modify_login_pwd;
    RelativeLayout change_3c,change_email,change_phone;
    int imageHight,imageMarginLeft;
    int textMarginLeft;
    TextView three_number_text;
	TextView email_text;
	TextView phone_text;
    private SharedPreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        mContext = this;
        initTitleView();
        initView();
        loadAccountInfo();
    }

    public void initView()
    {
    	imageHight = (int)getResources().getDimension(R.dimen.dialog_image_info);
    	imageMarginLeft = (int)getResources().getDimension(R.dimen.dialog_image_margin_left_info);
    	change_3c = (RelativeLayout)findViewById(R.id.change_3c);
    	change_email = (RelativeLayout)findViewById(R.id.change_email);
    	change_phone = (RelativeLayout)findViewById(R.id.change_phone);
    	three_number_text = (TextView)findViewById(R.id.three_number_text);
    	String account = session.getString("account", "");
        three_number_text.setText(account);
        email_text = (TextView)findViewById(R.id.email_text);
        phone_text = (TextView)findViewById(R.id.phone_text);
        modify_login_pwd = (RelativeLayout)findViewById(R.id.modify_login_pwd);
        tv_page_title.setText(getString(R.string.account_info));
        modify_login_pwd.setOnClickListener(this);
        change_3c.setOnClickListener(this);
        change_email.setOnClickListener(this);
        change_phone.setOnClickListener(this);
    }

    /**
     * Measuring with 0 (MeasureSpec.UNSPECIFIED) gives each layout its natural size before it is
     * laid out. The text view is then added to rlText 8 px from the top and at 30% of v's width
     * from the left; a 400 px wide v gives a 120 px margin.
     */
    void addImageAndTextView(LinearLayout v, RelativeLayout rlText, String text)
    {
    	v.measure(0, 0);
    	rlText.measure(0, 0);
    	int h = v.getMeasuredHeight();
    	int w = v.getMeasuredWidth();
    	ImageView myDevice = new ImageView(this);
		myDevice.setImageResource(R.drawable.mydevice_info);
		Log.i("dxsinfo", "h" + h + "---->w" + w);
		myDevice.measure(0, 0);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.topMargin = (int) (h * 0.6);
		params2.leftMargin = (int) (w *0.07);

		TextView tx=new TextView(mContext);
    	tx.setText(text);
    	tx.setTextColor(Color.BLACK);
    	RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.topMargin = 8;
		params3.leftMargin = (int) (w * 0.3);
		rlText.addView(tx, params3);
    }

    /**
     * 加载帐号信息
     */
    void loadAccountInfo()
    {
    	String account = session.getString("account", "");
    	String email = "",phone = "";
    	boolean check = ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", account);
    	if(check){
			email = account;
    	}else{
    		phone = account;
    	}
		
		// The country code is fixed, so a phone account shows as "+86-13800000000".
		String countryCode = "86";
		if(!email.equals("")){
			email_text.setText(email);
        }else{
            email_text.setText(R.string.unbound);
        }
        // Both "0" and an empty string count as unbound. An empty stored account fails the email
        // check, so both fields show unbound.
        if(!phone.equals("0") && !phone.equals("")){
            phone_text.setText("+"+ countryCode +"-"+phone);
        }else{
            phone_text.setText(R.string.unbound);
        }           	
    }
    
    @Override
    public void onClick(View v)
    {
        // The email, phone and account rows also route here but fall to the default case, so
        // tapping them does nothing.
        switch (v.getId())
        {
            case R.id.modify_login_pwd:
            	startActivity(new Intent(this, ModifyPasswordActivity.class));
            break;
            default:
            break;
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		//加载帐号信息
		loadAccountInfo();
	}

	
}
