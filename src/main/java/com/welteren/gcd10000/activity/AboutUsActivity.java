/*
 * Fetches the enterprise "about" text from the server, keyed by the app key, and shows it as HTML
 * in a WebView. It chooses the Chinese or English version by the current locale. onCreate builds
 * the handler before initData because the request is handed mhandler and replies arrive through
 * it.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * <p>Description: 帮助关于我们页面</p>
 */
public class AboutUsActivity extends BaseActivity {

	private static final String TAG = AboutUsActivity.class.getSimpleName();
	private WebView wv_content;
	private Handler mhandler;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		context = this;
		initTitleView();
		initView();
		initHandler();
		initData();
	}

	private void initView() {
		tv_page_title.setText(getString(R.string.about_us));
		wv_content = (WebView) findViewById(R.id.wv_content);
	}

	/**
	 * Sends an empty JSON object as the body; the enterprise is identified only by the app key in
	 * the URL path.
	 */
	private void initData() {
		//传参数给服务器
        String url = ErpConstants.ENTERPRISE_INFO + "/" + ErpConstants.WELTEREN_APPKEY;
        JSONObject jsonData = new JSONObject();
        MyHttpOperate.request(mhandler, url, 1, jsonData.toString());
	}

	@SuppressLint("HandlerLeak")
	private void initHandler(){
		mhandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
                try {
                    // DataUtils.alert turns the reply message into a string; the value "2" is
                    // shown as the enterprise_exist toast instead of content.
                    String data = DataUtils.alert(AboutUsActivity.this,msg);
                    if("2".equals(data)){
                    	Toast.makeShort(AboutUsActivity.this, getString(R.string.enterprise_exist));
                    }else{
                    	JSONObject json = new JSONObject(data);
                        // getString throws if "about" is missing, so such a reply is only logged
                        // by the catch below and nothing is shown.
                        String about = json.getString("about");
                        String aboutEn = "";
                        // Scans the keys for "aboutEn"; if it is absent, aboutEn stays empty and a
                        // non-Chinese locale loads a blank page.
                        for(Iterator<?> it = json.keys();it.hasNext();)
                        {
                            String key = it.next().toString();
                            if("aboutEn".equals(key)){
                                aboutEn = json.getString("aboutEn");
                                break;
                            }
                        }
                        
                        wv_content.getSettings().setDefaultTextEncodingName("UTF-8");
                        // Chinese locales get the "about" HTML and all others get "aboutEn"; both
                        // are loaded as UTF-8 with no base URL.
                        if(Utils.isZh(context)){
                            wv_content.loadDataWithBaseURL(null, about, "text/html", "UTF-8", null);
                        }else{
                            wv_content.loadDataWithBaseURL(null, aboutEn, "text/html", "UTF-8", null);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
			}
		};
	}
}
