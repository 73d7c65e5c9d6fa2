/*
 * Shows the settings screen of the main activity and routes each row tap to its own screen.
 * initView inflates the layout, finds the rows, and wires the Wi-Fi row straight to
 * ChooseCountryActivity. initData attaches the shared click listener, sets the title bar, takes
 * the SlidingMenu from MainActivity, and shows the stored PTZ speed. The PTZ row opens
 * DeviceConfigActivity for a result, and the speed label is read again from preferences when that
 * returns.
 */
package com.welteren.c365.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.AboutActivity;
import com.welteren.c365.activity.ChooseCountryActivity;
import com.welteren.c365.activity.DeviceConfigActivity;
import com.welteren.c365.activity.HelpAssetsActivity;
import com.welteren.c365.activity.LanguageActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.util.DoubleClickAble;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult to refresh the PTZ speed label.
     */
    private final int REQUEST_PTZ= 0x1;
	private RelativeLayout systemRelative,helpRelative,aboutRelative,ptzRelative;
	private ImageView mLeftBtn, mRightBtn;
	private TextView mTitle,tvSpeed;
	private SlidingMenu mSlidingMenu;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		systemRelative = (RelativeLayout) view.findViewById(R.id.rl_system_setting);
		helpRelative = (RelativeLayout) view.findViewById(R.id.rl_help_change);
		aboutRelative = (RelativeLayout) view.findViewById(R.id.rl_about);
        ptzRelative=(RelativeLayout)view.findViewById(R.id.rl_system_setting_ptz);

		mLeftBtn = (ImageView) view.findViewById(R.id.iv_left_back);
		mRightBtn = (ImageView) view.findViewById(R.id.iv_right_back);

		mTitle = (TextView) view.findViewById(R.id.tv_top_title);
        tvSpeed = (TextView) view.findViewById(R.id.dev_set_ptz_speed_tv);
		view.findViewById(R.id.frag_set_wifi).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ChooseCountryActivity.class);
				startActivity(intent);

			}
		});

		return view;
	}

	@Override
	protected void initData() {
		setUpListener();
		mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
		mTitle.setText(R.string.system_setting);
		// Casts the host to MainActivity, so this fragment only works inside that activity; the
		// menu reference is used by the left button.
		mSlidingMenu = ((MainActivity) mActivity).getmSlidingMenu();
        getPtzSpeed();
	}

	private void setUpListener() {
		// The right title-bar button is hidden, so only the left one gets a listener.
		mRightBtn.setVisibility(View.GONE);
		systemRelative.setOnClickListener(this);
		helpRelative.setOnClickListener(this);
		aboutRelative.setOnClickListener(this);
        ptzRelative.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps that DoubleClickAble reports as a fast double click are ignored.
		if(!DoubleClickAble.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.iv_left_back:
				// The left button toggles the secondary menu: it closes it when it is open and
				// opens it otherwise.
				if (mSlidingMenu.isSecondaryMenuShowing()) {
					mSlidingMenu.showContent();
				} else {
					mSlidingMenu.showSecondaryMenu();
				}
				break;
			case R.id.rl_system_setting:
				start2Activity(LanguageActivity.class);
				break;
            case R.id.rl_system_setting_ptz:
                Intent intent=new Intent(mActivity,DeviceConfigActivity.class);
                // The "tag_ptz" extra is passed to DeviceConfigActivity, and the result code
                // brings control back to onActivityResult.
                intent.putExtra("tag","tag_ptz");
                startActivityForResult(intent,REQUEST_PTZ);
                break;
			case R.id.rl_help_change:
				start2Activity(HelpAssetsActivity.class);
				break;
			case R.id.rl_about:
				start2Activity(AboutActivity.class);
				break;
			default:
				break;
			}
		}
	}
	private void start2Activity(Class clazz){
		Intent intent = new Intent(getActivity(), clazz);
		startActivity(intent);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes on any result code, including cancel, since the value is simply read back from
        // preferences.
        if(REQUEST_PTZ==requestCode){
            getPtzSpeed();
        }
    }

    private void getPtzSpeed(){
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Reads the int stored under "ptz_speed", falling back to 5 when none is saved.
        int speed= sp.getInt("ptz_speed",5);
        // Concatenating with "" makes a String; setText(int) would treat the number as a string
        // resource id.
        tvSpeed.setText(speed+"");
    }
}
