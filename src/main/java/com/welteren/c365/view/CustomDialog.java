package com.welteren.c365.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * A dialog in the given theme showing the given layout; callers look up its views after show().
 */
public class CustomDialog extends Dialog {

	private int layoutRes;

	public CustomDialog(Context context, int theme, int layoutRes) {
		super(context, theme);
		this.layoutRes = layoutRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);
	}
}
