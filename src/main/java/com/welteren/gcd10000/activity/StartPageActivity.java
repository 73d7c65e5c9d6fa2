/*
 * Chooses the first real screen after the welcome pages and supplies their images. When getAPNType
 * reports -1, the saved USER_ID is cleared and login opens with an error toast. Otherwise a stored
 * USER_ID goes straight to MainActivity, and no stored id goes to login. Each branch finishes this
 * activity.
 */
package com.welteren.gcd10000.activity;

import android.content.Intent;

import com.welteren.c365.activity.LoginActivity;
import com.welteren.core.ui.activity.BaseStartPageActivity;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.module.utils.HttpOperate;
import com.lingdian.common.tools.util.Tools;

/**
 * 类功能描述-欢迎Page
 * 
 */
public class StartPageActivity extends BaseStartPageActivity {



	@Override
	public void startMainActivity() {
		// session comes from BaseStartPageActivity; a missing USER_ID reads as an empty string.
		String userId = session.getString("USER_ID", "");
		if (HttpOperate.getAPNType(StartPageActivity.this) == -1) {
			session.edit().remove("USER_ID").commit();
			Toast.makeShort(this,getString(R.string.server_data_exception));
			Intent intent = new Intent(StartPageActivity.this,LoginActivity.class);
			StartPageActivity.this.startActivity(intent);
			StartPageActivity.this.finish();
		} else if (!Tools.isEmpty(userId)) {
			Intent intent = new Intent(StartPageActivity.this,MainActivity.class);
			StartPageActivity.this.startActivity(intent);
			StartPageActivity.this.finish();
		} else {
			Intent intent = new Intent(StartPageActivity.this,LoginActivity.class);
			StartPageActivity.this.startActivity(intent);
			StartPageActivity.this.finish();
		}
	}

	@Override
	public int getWelecomPicFirst1() {
		int img_welcome1 = SessionManager.getInstance().getIntValue(this, "img_welcome1");
		// A stored value of 0 or less, including an absent one, falls back to the bundled picture;
		// the next two getters follow the same rule, while getWelecomPicSecond always returns the
		// first bundled picture.
		if (img_welcome1<=0) {
			img_welcome1=R.drawable.img_welcome_pic1;
		}
		return img_welcome1;
	}

	@Override
	public int getWelecomPicFirst2() {
		int img_welcome2 = SessionManager.getInstance().getIntValue(this, "img_welcome2");
		if (img_welcome2<=0) {
			img_welcome2=R.drawable.img_welcome_pic2;
		}
		return img_welcome2;
	}

	@Override
	public int getWelecomPicFirst3() {
		int img_welcome3 = SessionManager.getInstance().getIntValue(this, "img_welcome3");
		if (img_welcome3<=0) {
			img_welcome3=R.drawable.img_welcome_pic3;
		}
		return img_welcome3;
	}
	
	@Override
	public int getWelecomPicSecond() {
		return R.drawable.img_welcome_pic1;
	}
	
}
