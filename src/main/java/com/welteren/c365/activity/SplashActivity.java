/*
 * Records the device language as a "country" preference, 1 for simplified Chinese and 2 for
 * anything else. After a 500 ms delay it replaces itself with LoginActivity using a fade. The
 * delayed jump is posted on a Handler field so that onDestroy can cancel it.
 */
package com.welteren.c365.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.welteren.c365.util.LanguageTypeUtils;

/**
 * app初始启动界面
 */

public class SplashActivity extends BaseActivity {

    private final Handler handler = new Handler();

    @Override
    public void setContentView(Bundle savedInstanceState) {
        final SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor et = session.edit();
        if (LanguageTypeUtils.initLanguageActivity(getApplicationContext())
                == LanguageTypeUtils.LanguageType.SIMPLIFIED_CHINESE) {
            et.putInt("country", 1);
        } else {
            et.putInt("country", 2);
        }
        // Committed before the delayed jump is posted, so the value is already stored when the
        // login screen starts.
        et.commit();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 500);

    }

    @Override
    public void setUpView() {
    }

    @Override
    public void setUpListeners() {
    }

    @Override
    protected void onDestroy() {
        // Drops the pending jump, so a splash closed within 500 ms does not start the login screen
        // afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
