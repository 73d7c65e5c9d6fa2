/*
 * Displays one help topic as a bundled HTML page in a WebView. The page is chosen by the
 * "position" index that HelpAssetsActivity sends, and the header shows the "positionTitle" text
 * from the same intent. onCreate must bind the views, then resolve the app language, and only then
 * call initDatas, which needs both. The language chooses the asset folder and the index chooses
 * the file inside it.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.LanguageTypeUtils;

public class HelpInformation extends Activity implements View.OnClickListener {
	private ImageView backBtn;
	private TextView mTitle;
	/**
	 * Set in onCreate from LanguageTypeUtils before initDatas compares it. Only the two Chinese
	 * types and ENGLISH_K lead to a page being loaded.
	 */
	private LanguageTypeUtils.LanguageType languageType;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_information);
		initViews();
		languageType = LanguageTypeUtils.initLanguageActivity(getApplicationContext());
		initDatas();
	}

	private void initDatas() {
		WebSettings webSettings = webView.getSettings();
		// Turned on before any loadUrl call so that the first page load already runs with
		// JavaScript enabled.
		webSettings.setJavaScriptEnabled(true);// 可用JS
		if (getIntent() != null) {
			// A missing extra defaults to 0, which loads the announce page.
			int position = getIntent().getIntExtra("position", 0);
			String title = getIntent().getStringExtra("positionTitle");
			mTitle.setText(title);
			// Simplified and traditional Chinese share the html_zh folder. Any other language type
			// loads nothing, and the WebView stays blank with only the title set.
			if (languageType == LanguageTypeUtils.LanguageType.SIMPLIFIED_CHINESE || languageType == LanguageTypeUtils.LanguageType.TRADITIONAL_CHINESE) {
				// File numbers do not follow the index: index 1 loads 09-icon.html, and index 3
				// loads 02-live.html. An index outside 0 to 8 loads nothing.
				if (position == 0) {
					webView.loadUrl("file:///android_asset/html_zh/" + "01-announce.html");
				} else if (position == 1) {
					webView.loadUrl("file:///android_asset/html_zh/" + "09-icon.html");
				} else if (position == 2) {
					webView.loadUrl("file:///android_asset/html_zh/" + "04-device.html");
				} else if (position == 3) {
					webView.loadUrl("file:///android_asset/html_zh/" + "02-live.html");
				} else if (position == 4) {
					webView.loadUrl("file:///android_asset/html_zh/" + "03-playback.html");
				} else if (position == 5) {
					webView.loadUrl("file:///android_asset/html_zh/" + "05-picture.html");
				} else if (position == 6) {
					webView.loadUrl("file:///android_asset/html_zh/" + "06-video.html");
				} else if (position == 7) {
					webView.loadUrl("file:///android_asset/html_zh/" + "08-system.html");
				} else if (position == 8) {
					webView.loadUrl("file:///android_asset/html_zh/" + "07-account.html");
				}
			} else if (languageType == LanguageTypeUtils.LanguageType.ENGLISH_K) {
				if (position == 0) {
					webView.loadUrl("file:///android_asset/html_en/" + "01-announce.html");
				} else if (position == 1) {
					webView.loadUrl("file:///android_asset/html_en/" + "09-icon.html");
				} else if (position == 2) {
					webView.loadUrl("file:///android_asset/html_en/" + "04-device.html");
				} else if (position == 3) {
					webView.loadUrl("file:///android_asset/html_en/" + "02-live.html");
				} else if (position == 4) {
					webView.loadUrl("file:///android_asset/html_en/" + "03-playback.html");
				} else if (position == 5) {
					webView.loadUrl("file:///android_asset/html_en/" + "05-picture.html");
				} else if (position == 6) {
					webView.loadUrl("file:///android_asset/html_en/" + "06-video.html");
				} else if (position == 7) {
					webView.loadUrl("file:///android_asset/html_en/" + "08-system.html");
				} else if (position == 8) {
					webView.loadUrl("file:///android_asset/html_en/" + "07-account.html");
				}
			}
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void initViews() {
		backBtn = (ImageView) findViewById(R.id.iv_left_back);
		mTitle = (TextView) findViewById(R.id.tv_top_title);
		backBtn.setBackgroundResource(R.drawable.top_back_left_selector);
		backBtn.setOnClickListener(this);
		// initDatas uses webView and mTitle, so this method must run before it.
		webView = (WebView) findViewById(R.id.activity_webview);
	}

	@Override
	public void onClick(View v) {
		if (!DoubleClickAble.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.iv_left_back:
				finish();
				break;
			default:
				break;
			}
		}
	}
}
