/*
 * Builds the navigation drawer list and keeps one row checked as the current screen. initData
 * reads the "isLogin" flag from default SharedPreferences and picks one of two title/icon array
 * pairs. It turns the first seven entries into MenuModel rows for MenuAdapter. Taps and the jump2*
 * helpers move the checked row, record it in selected, and ask the host MainActivity to switch
 * content. initData uses mListView, so initView must have run first.
 */
package com.welteren.c365.fragment;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welteren.c365.R;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.adapter.MenuAdapter;
import com.welteren.c365.model.MenuModel;
import com.welteren.c365.util.DoubleClickAble;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mListView;

    /**
     * Index of the checked row, or -1 before the first initData; initData then makes it 1.
     */
    private int selected = -1;

    private String[] mNavMenuTitles;

    private TypedArray mNavMenuIconsTypeArray;

    private List<MenuModel> menuModels;

    private MenuAdapter menuAdapter;

    private SharedPreferences session;

    /**
     * Cached at initData; later changes to the stored flag are not seen until initData runs again.
     */
    private boolean isLogin = false;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        mListView = (ListView) view.findViewById(R.id.listview_left_menu);
        return view;
    }

    @Override
    protected void initData() {
        session = PreferenceManager.getDefaultSharedPreferences(getActivity());
        isLogin = session.getBoolean("isLogin", false);
        menuModels = new ArrayList<MenuModel>();
        if (isLogin) {
            mNavMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
            mNavMenuIconsTypeArray = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        } else {
            mNavMenuTitles = getResources().getStringArray(R.array.nav_drawer_items_not_login);
            mNavMenuIconsTypeArray = getResources().obtainTypedArray(R.array.nav_drawer_icons_not_login);
        }
        // Exactly seven rows are built, so whichever title and icon arrays were chosen must hold
        // at least seven entries, or indexing throws; getResourceId returns -1 for an entry with
        // no resource.
        menuModels.add(new MenuModel(mNavMenuTitles[0], mNavMenuIconsTypeArray.getResourceId(0, -1)));
        menuModels.add(new MenuModel(mNavMenuTitles[1], mNavMenuIconsTypeArray.getResourceId(1, -1)));
        menuModels.add(new MenuModel(mNavMenuTitles[2], mNavMenuIconsTypeArray.getResourceId(2, -1)));
        menuModels.add(new MenuModel(mNavMenuTitles[3], mNavMenuIconsTypeArray.getResourceId(3, -1)));
        menuModels.add(new MenuModel(mNavMenuTitles[4], mNavMenuIconsTypeArray.getResourceId(4, -1)));
        menuModels.add(new MenuModel(mNavMenuTitles[5], mNavMenuIconsTypeArray.getResourceId(5, -1)));
        menuModels.add(new MenuModel(mNavMenuTitles[6], mNavMenuIconsTypeArray.getResourceId(6, -1)));

        // recycle the array
        mNavMenuIconsTypeArray.recycle();
        // Recycling comes after all seven getResourceId reads, because a recycled TypedArray must
        // not be read again.
        menuAdapter = new MenuAdapter(getActivity(), menuModels);
        mListView.setAdapter(menuAdapter);
        mListView.setOnItemClickListener(this);
        // A kept selection is restored when initData runs again on the same instance; otherwise
        // row 1 is the default.
        if (selected!=-1) {
            mListView.setItemChecked(selected, true);
            mListView.setSelection(selected);
        }  else {
            selected=1;
            mListView.setItemChecked(1, true);
            mListView.setSelection(1);

        }
    }

    /**
     * Each jump helper sets the list state and selected before calling switchItem, so the drawer
     * matches the shown content; row 2 here.
     */
    public void jump2PlayItem(){
        mListView.setItemChecked(2, true);
        mListView.setSelection(2);
        selected=2;
		((MainActivity) mActivity).switchItem(2);
    }
	
	public void jump2AlarmItem() {
		mListView.setItemChecked(4, true);
		mListView.setSelection(4);
		selected = 4;
		((MainActivity) mActivity).switchItem(4);
	}

    public void jump2PlayBackItem(){
        mListView.setItemChecked(3, true);
        mListView.setSelection(3);
        selected=3;
        ((MainActivity) mActivity).switchItem(3);
    }

    /**
     * Besides selecting row 1, forces the activity back to portrait orientation.
     */
    public void jump2DeviceFragmentItem(){
		mListView.setItemChecked(1, true);
		mListView.setSelection(1);
        selected=1;
        ((MainActivity) mActivity).switchItem(1);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that DoubleClickAble reports as a fast double click are dropped entirely.
        if (!DoubleClickAble.isFastDoubleClick()) {
            // Tapping the row that is already selected toggles the host's state via toggleStatus
            // instead of switching.
            if (selected == position) {
                ((MainActivity) mActivity).toggleStatus();
            } else {
                // Logged out, row 0 still triggers switchItem(0) but neither checks it nor records
                // it: with selected=1, tapping 0 keeps row 1 checked and selected stays 1.
                if (position == 0 && !isLogin) {
                    mListView.setItemChecked(selected, true);
                    mListView.setSelection(selected);
                    ((MainActivity) mActivity).switchItem(position);
                } else {
                    mListView.setItemChecked(position, true);
                    mListView.setSelection(position);
                    ((MainActivity) mActivity).switchItem(position);
                    this.selected = position;
                }
            }
        }
    }

}
