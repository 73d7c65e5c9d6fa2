package com.welteren.c365.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Screens set their layout, bind their views and then their listeners, in that order.
 */
public abstract class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(savedInstanceState);
		setUpView();
		setUpListeners();
	}

	public abstract void setContentView(Bundle savedInstanceState);

	public abstract void setUpView();

	public abstract void setUpListeners();
}
