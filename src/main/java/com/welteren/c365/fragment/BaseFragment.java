/*
 * Splits fragment setup into two abstract steps: subclasses only inflate and find views in
 * initView, and wire listeners and data in initData. onCreateView and onActivityCreated only hand
 * over to these two steps.
 */
package com.welteren.c365.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * mActivity is set on attach, before initView builds the view; initData runs once the view
 * exists, before onStart.
 */
public abstract class BaseFragment extends Fragment {

	protected Activity mActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept in a field so subclasses still hold the activity in callbacks, even after
		// getActivity would return null.
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return initView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	protected abstract View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	protected abstract void initData();
}
