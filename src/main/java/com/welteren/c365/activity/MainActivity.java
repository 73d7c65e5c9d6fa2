/*
 * Hosts the main screen: a left sliding menu whose MenuFragment drives switchItem, which swaps
 * pages in one container by hiding the current fragment and adding or showing the target, so each
 * page is built once and then kept. mLastPosition and mLastFragment record the visible page and
 * steer both the orientation rule applied when the menu closes and the back-key handling in
 * onKeyDown. setUpView must run before switchItem, since it creates the menu, loads the
 * preferences read for the login check and registers the receiver that onDestroy unregisters. The
 * push-permission dialogs walk a shared IntentUtils list and save each answer in the same
 * preferences.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.fragment.AccountManagerFragment;
import com.welteren.c365.fragment.DemonstratFragment;
import com.welteren.c365.fragment.DeviceFragment;
import com.welteren.c365.fragment.FileManagerFragment;
import com.welteren.c365.fragment.LiveViewFragment;
import com.welteren.c365.fragment.MenuFragment;
import com.welteren.c365.fragment.PlayBackFragment;
import com.welteren.c365.fragment.SettingFragment;
import com.welteren.c365.util.IntentUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Fragment tags indexed by menu position; switchItem looks a page up with TAGS[position], so
     * any position passed in must be a valid index here and have a matching switch case.
     */
    public static final String[] TAGS = {"ACCOUNT", "DEVICE", "REALTIME", "REMOTE", "ALARM", "FILE", "Demonstrat", "SET"};
    private static final String MENU_TAG = "MENU";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    public SharedPreferences session;
    /**
     * Starts at 1 because initSlidingMenu first shows a DeviceFragment tagged TAGS[1]; onKeyDown
     * treats position 1 as the home page.
     */
    public int mLastPosition = 1;
    public boolean allowMobNet = false;
    /**
     * Passed whole to requestPermissions by verifyStoragePermissions, although only the storage
     * write permission is checked before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.WAKE_LOCK",
            "android.permission.VIBRATE",
            "android.permission.RECORD_AUDIO",
            "android.permission.MOUNT_UNMOUNT_FILESYSTEMS",
            "android.permission.CAMERA",
            "android.permission.FLASHLIGHT",
            "android.permission.VIBRATE",
            "android.permission.RECORD_AUDIO",
            "android.permission.WRITE_SETTINGS",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE"
    };

    private int countryCode;
    private Fragment mLastFragment;
    private SlidingMenu mSlidingMenu;
    private MenuFragment menuFragment;
    private boolean isRegFilter = false;
    private Dialog exitDialog;
    private boolean loadPushService;
    private boolean isShowImageByDevice = false;

    /**
     * Evaluates to "MainActivity_SET_IMAGE_BY_DEVICE_CLOSE"; setImageClose broadcasts it.
     */
    private String SET_IMAGE_BY_DEVICE_CLOSE = MainActivity.class.getSimpleName() + "_" + "SET_IMAGE_BY_DEVICE_CLOSE";
    /**
     * Action admitted by the receiver; its "isImageTrue" extra sets isShowImageByDevice.
     */
    private String SET_IMAGE_BY_DEVICE_TRUE = "FileManagerByDeviceFragment_SET_IMAGE_BY_DEVICE_TRUE";


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally does not save fragment state
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void setUpView() {
        initSlidingMenu();
        // Must be assigned before switchItem runs, since its position-0 branch reads "isLogin"
        // from these preferences.
        session = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the "country" preference, defaulting to 1 when unset.
        countryCode = session.getInt("country", 1);

        // Registers the receiver here; onDestroy unregisters it only when isRegFilter is set.
        regFilter();
    }

    @Override
    public void setUpListeners() {
    }

    /**
     * Asks only when storage write access is missing; if it is already granted, nothing else in
     * the list is requested either. The request goes out under code 1.
     */
    public void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    private void initSlidingMenu() {
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        // TOUCHMODE_MARGIN limits the opening swipe to the screen edge, so gestures inside content
        // pages are not taken by the menu.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);

        mSlidingMenu.setBehindScrollScale(1.0f);
        mSlidingMenu.setBehindOffsetRes(R.dimen.menu_width);
        mSlidingMenu.setFadeEnabled(true);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        mSlidingMenu.setMenu(R.layout.frame_left_menu);
        // Forces portrait whenever the menu is open.
        mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
        mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                // Positions 2 and 3 (live view and playback) may rotate freely once the menu
                // closes; every other page is pinned to portrait. For example, closing the menu
                // while position 4 is shown requests SCREEN_ORIENTATION_PORTRAIT.
                if (mLastPosition == 2 || mLastPosition == 3) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        // The first page is a DeviceFragment under TAGS[1], matching the default mLastPosition of
        // 1; the menu fragment goes into its own container under MENU_TAG.
        mLastFragment = new DeviceFragment();
        menuFragment = new MenuFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_left_menu, menuFragment, MENU_TAG);
        fragmentTransaction.replace(R.id.content_frame_layout, mLastFragment, TAGS[1]);
        fragmentTransaction.commit();
    }

    public SlidingMenu getmSlidingMenu() {
        return mSlidingMenu;
    }

    /**
     * Switches the content area to the page at position. A fragment already found by its tag is
     * shown and the current one hidden; otherwise a new one is created and added. Hiding instead
     * of replacing keeps each page's views and state alive between visits.
     */
    public void switchItem(int position) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment toFragmentTag = fm.findFragmentByTag(TAGS[position]);
        if (toFragmentTag == null) {
            switch (position) {
                case 0:
                    toFragmentTag = new AccountManagerFragment();
                    break;
                case 1:
                    toFragmentTag = new DeviceFragment();
                    break;
                case 2:
                    toFragmentTag = new LiveViewFragment();
                    break;
                case 3:
                    toFragmentTag = new PlayBackFragment();
                    break;
                case 4:
                    toFragmentTag = new FileManagerFragment();
                    break;
                case 5:
                    toFragmentTag = new DemonstratFragment();
                    break;
                case 6:
                    toFragmentTag = new SettingFragment();
                    break;
                default:
                    break;
            }
            // A freshly created fragment is not yet added, so this check passes on the first visit
            // to each page.
            if (!toFragmentTag.isAdded()) {
                // The account page needs a login: when "isLogin" is false the login screen opens
                // instead and the method returns early, leaving mLastPosition and mLastFragment on
                // the previous page.
                if (position == 0) {
                    boolean isLogin = session.getBoolean("isLogin", false);
                    if (!isLogin) {
                        Intent intent = new Intent(this, LoginActivity.class);
                        intent.putExtra("logIn", true);
                        intent.putExtra("logOut", true);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        mSlidingMenu.showContent();
                        return;
                    } else {
                        ft.hide(mLastFragment).add(R.id.content_frame_layout, toFragmentTag, TAGS[position]).commit();
                    }
                } else {
                    ft.hide(mLastFragment).add(R.id.content_frame_layout, toFragmentTag, TAGS[position]).commit();
                }
            }
        } else {
            // A fragment found by tag is normally already added, so only visibility is swapped
            // here.
            if (toFragmentTag.isAdded())
                ft.hide(mLastFragment).show(toFragmentTag).commit();
        }
        // Recorded after the transaction so the menu-closed orientation rule and onKeyDown see the
        // new page.
        mLastPosition = position;
        mLastFragment = toFragmentTag;
        mSlidingMenu.showContent();
    }

    /**
     * Opens or closes the menu; does nothing before initSlidingMenu has created it.
     */
    public void toggleStatus() {
        if (mSlidingMenu != null)
            mSlidingMenu.toggle();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays true for the back key, so the base class never gets it and its default finish does
        // not happen here.
        boolean resultFlag = true;
        // Back is handled in priority order: close an open menu, then close a device image view,
        // then return to the device page from any other page, and only on the device page ask to
        // exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSlidingMenu.isMenuShowing()) {
                mSlidingMenu.toggle();
            } else if (isShowImageByDevice) {
                setImageClose();
            } else if (mLastPosition != 1) {
                if (menuFragment != null) {
                    menuFragment.jump2DeviceFragmentItem();
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setIcon(
                                android.R.drawable.ic_lock_power_off)
                        .setMessage(
                                getResources().getString(R.string.confirm_exit))
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After confirmation a non-cancelable waiting dialog, built once
                                // and reused, is shown, and the process is ended 500 ms later.
                                dialog.dismiss();
                                if (exitDialog == null) {
                                    exitDialog = new Dialog(MainActivity.this, R.style.CommonDialogStyle);
                                    exitDialog.setContentView(R.layout.dialog_layout);
                                    exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                                    exitDialog.setCancelable(false);
                                }
                                exitDialog.show();
                                Handler mHandler = new Handler();
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Dismisses the dialog before finishing so its window is
                                        // not left on a destroyed activity; the process is then
                                        // killed, so no further work of this app runs.
                                        if (exitDialog != null) {
                                            exitDialog.dismiss();
                                            finish();
                                            int pid = android.os.Process.myPid();
                                            android.os.Process.killProcess(pid);
                                            System.exit(0);
                                        }
                                    }
                                }, 500);

                            }
                        })
                        .setNegativeButton(R.string.btnCancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        } else {
            resultFlag = super.onKeyDown(keyCode, event);
        }

        return resultFlag;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag avoids unregistering a receiver that regFilter never registered, which would
        // throw.
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiver);
        }

    }

    /**
     * LOGIN_SUCCESS closes this activity; the image action copies its "isImageTrue" extra,
     * defaulting to false, into isShowImageByDevice, which onKeyDown checks.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("LOGIN_SUCCESS")) {
                finish();
            } else if (action.equals(SET_IMAGE_BY_DEVICE_TRUE)) {
                isShowImageByDevice = intent.getBooleanExtra("isImageTrue", false);
            }
        }
    };

    public void regFilter() {
        // Set before registering so onDestroy knows to unregister.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_SUCCESS");
        filter.addAction(SET_IMAGE_BY_DEVICE_TRUE);
        registerReceiver(receiver, filter);
    }

    /**
     * Clears the flag right after sending, without waiting for any reply, so the next back press
     * falls through to the other branches.
     */
    private void setImageClose() {
        Intent mIntent = new Intent();
        mIntent.setAction(SET_IMAGE_BY_DEVICE_CLOSE);
        MyApplication.app.sendBroadcast(mIntent);
        isShowImageByDevice = false;
    }

    private int receiverNum = 0;
    /**
     * Holds the shared static list itself, so each showDialog reads its current size.
     */
    private List<IntentUtils> intentUtilLists = IntentUtils.IntentLists;

    /**
     * The title counts list entries after receiverNum: with three entries and receiverNum 0 it is
     * 3 - 0 - 1 = 2, giving "(label 2)"; with receiverNum 2 it is 0 and only the label shows. The
     * dialog can't be cancelled, so the user must tap the settings button, which hands this
     * activity to the entry's setPermission.
     */
    public void showDialog(final IntentUtils intentUtils) {
        String title;
        if (intentUtilLists.size() - receiverNum - 1 == 0) {
            title = "(" + getString(R.string.push_important) + ")";
        } else {
            title = "(" + getString(R.string.push_important) + " " + (intentUtilLists.size() - receiverNum - 1) + ")";

        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name) + title)
                .setIcon(android.R.drawable.ic_lock_power_off)
                .setCancelable(false)
                .setMessage(
                        getResources().getString(R.string.set_push_permission))
                .setPositiveButton(R.string.push_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        intentUtils.setPermission(MainActivity.this);
                    }
                }).show();
    }

    /**
     * Saves the answer under "isSetPermission" plus receiverNum, for example "isSetPermission0",
     * then, while receiverNum is above 0, steps back one entry and shows the dialog for it. Both
     * buttons take the same path and differ only in the stored value.
     */
    public void showConfirmDialog() {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setIcon(android.R.drawable.ic_lock_power_off)
                .setCancelable(false)
                .setMessage(
                        getResources().getString(R.string.confirm_push_permission))
                .setPositiveButton(R.string.push_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        session.edit().putBoolean("isSetPermission" + receiverNum, true).commit();
                        if (receiverNum > 0) {
                            receiverNum--;
                            showDialog(intentUtilLists.get(receiverNum));
                        }
                    }
                })
                .setNegativeButton(R.string.push_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        session.edit().putBoolean("isSetPermission" + receiverNum, false).commit();
                        if (receiverNum > 0) {
                            receiverNum--;
                            showDialog(intentUtilLists.get(receiverNum));
                        }
                    }
                }).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result under request code 4369 opens the confirmation dialog; other codes are ignored
        // here.
        if (requestCode == 4369) {
            showConfirmDialog();
        }
    }

}
