/*
 * An ImageView that shows the saved screenshot of a device, or of one of its channels. The file is
 * read from a per-account folder under SCREENSHOT_DIR. When no file is found, it shows the
 * image_nodevice drawable instead.
 */
package com.welteren.gcd10000.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.NpcCommon;
import com.lingdian.common.tools.util.Tools;

import java.io.File;

public class HeaderView extends ImageView {

	 Bitmap tempBitmap;

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public void updateImage(final String did, String... channel) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 1 decodes at full size. RGB_565 takes two bytes per pixel and has no alpha.
		// inPurgeable and inInputShareable are ignored from API 21 onward.
		options.inSampleSize = 1;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;

		String channelStr = "";
		if (channel != null && channel.length > 0) {
			channelStr = "_" + channel[0];
		}
		String accountDir = NpcCommon.getUserID(getContext());
		if (!Tools.isEmpty(accountDir)) {
			accountDir = accountDir + "/";
		}
		String pathfile = Constants.SCREENSHOT_DIR + accountDir + did + channelStr + ".jpg";
		File file = new File(pathfile);
		if (file.exists()) {
			this.setImageBitmap(BitmapFactory.decodeFile(pathfile, options));
		} else {
			this.setImageDrawable(getResources().getDrawable(R.drawable.image_nodevice));
		}
	}

}
