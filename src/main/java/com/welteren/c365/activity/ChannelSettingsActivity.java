/*
 * Activity whose click handler returns early on a fast repeat tap and takes no action for any view
 * id.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.view.View;

import com.welteren.c365.util.DoubleClickAble;

public class ChannelSettingsActivity extends Activity implements View.OnClickListener{
    @Override
    public void onClick(View view) {
        if(DoubleClickAble.isFastDoubleClick())
            return;
        switch (view.getId()){
            default:
                break;
        }
    }
}
