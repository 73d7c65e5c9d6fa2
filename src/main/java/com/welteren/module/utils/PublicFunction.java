package com.welteren.module.utils;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The module's dialog helper: the same dialog as the core one.
 */
public class PublicFunction {

	/** Up to two buttons; a null text leaves that button out. */
	public static void showDialog(String title, String message, String negativeText, String positiveText,
			Context context, DialogInterface.OnClickListener listener) {
		com.welteren.core.utils.PublicFunction.showDialog(title, message, negativeText, positiveText, context, listener);
	}
}
