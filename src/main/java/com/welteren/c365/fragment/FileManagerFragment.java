/*
 * Hosts the file manager screen: a title bar with a menu/back button, an edit toggle, and a
 * drop-down title that chooses between time, type and device views of the files. initData shows
 * the time view first, registers a broadcast receiver and builds the drop-down; switchItem then
 * swaps the child views by tag, hiding the previous one instead of removing it. Edit state, the
 * photo count and the left button mode are shared with the child views through app-wide broadcasts
 * in both directions, and the receiver is unregistered in onDestroy.
 */
package com.welteren.c365.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.view.SpinerPopWindowByFile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileManagerFragment extends BaseFragment implements View.OnClickListener {

	private ImageView mLeftBtn,mRightBtn;
	
	private TextView mTitle;

	private SlidingMenu mSlidingMenu;

	/**
	 * True while the right button is in cancel mode; cleared on a view switch and on the deletion
	 * and type-change broadcasts.
	 */
	private boolean isEditPhoto = false;

	private String SET_IMAFE_CHECKED_SUCCESS = "FileManagerByTimesFragment"
			+ "_SET_IMAFE_CHECKED_SUCCESS";
	public String SET_IMAFE_DELETED_SUCCESS = "FileManagerByTimesFragment"
			+ "_SET_IMAFE_DELETED_SUCCESS";
	private String SET_TYPE_CHANGE_SUCCESS = "FileManagerFragment"+ "_SET_TYPE_CHANGE_SUCCESS";

    /**
     * Index i is both the switchItem position and drop-down row i, so this order must match the
     * labels built in initSpiner.
     */
    public static final String[] TAGS = new String[]{"FILETIME","FILETYPE","DEVICEFRAGMENT"};

	public static String GET_IMAFE_TOTAL_SUCCESS = "FileManagerByTimesFragment"
			+ "_GET_IMAFE_TOTAL_SUCCESS";

	/**
	 * Guards onDestroy so the receiver is unregistered at most once and only after regFilter ran.
	 */
	private boolean isRegFilter = false;

	/**
	 * 记录上次显示的fragment
	 */
	private Fragment mLastFragment;

	public int mLastPosition = 0;

	/**
	 * Photo count reported by broadcasts; while it is zero the right edit button does nothing.
	 */
	private int mPhotosSize = 0;

	private String SET_TITLE_BACK_SUCCESS = "FileManagerByDeviceFragment" + "_SET_TITLE_BACK_SUCCESS";
	private String SET_TITLE_MENU_SUCCESS = "FileManagerByDeviceFragment" + "_SET_TITLE_MENU_SUCCESS";
	private String SET_TYPE_CHANGED = "FileManagerByTypeFragment" + "_SET_TYPE_CHANGE_SUCCESS";

	/**
	 * Set from the SET_TITLE_BACK_SUCCESS broadcast; when true the left button acts as back
	 * instead of toggling the secondary menu.
	 */
	private boolean isShow = false;// 控制是向左按钮
	
    private RelativeLayout relativeLayout_title;
    
    private List<String> edts_list;
    private SpinerPopWindowByFile<String> mSpinerPopWindow_edts;

	private int width;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_file_manager,container, false);
		mLeftBtn = (ImageView) view.findViewById(R.id.iv_left_back);
		mRightBtn = (ImageView) view.findViewById(R.id.iv_right_back);
		mTitle = (TextView) view.findViewById(R.id.tv_top_title);
		relativeLayout_title = (RelativeLayout) view.findViewById(R.id.relativeLayout_title);
		
		return view;
	}

	@Override
	protected void initData() {
		
		mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
		mRightBtn.setBackgroundResource(R.drawable.images_edit_selector);
		mTitle.setText(getString(R.string.order_by_time));
		setTextImage_edts(R.drawable.unfold);
		// The host is cast to MainActivity; that activity's support fragment manager holds the
		// child views, so switchItem must use the same manager.
		mSlidingMenu = ((MainActivity)mActivity).getmSlidingMenu();

		setUpListener();
	
		// The first view is added under TAGS[0] so a later switchItem(0) finds it by tag instead
		// of creating a second copy.
		mLastFragment = new FileManagerByTimesFragment();
		FragmentTransaction fragmentTransaction = ((MainActivity)mActivity).getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame_layout_file, mLastFragment,TAGS[0]);
		fragmentTransaction.commit();

		regFilter();
		
		width = (int) getResources().getDimension(R.dimen.default_120_dip);
		
		// Runs after setUpListener and replaces the title's click listener with clickListener, so
		// title taps open the drop-down rather than reaching onClick.
		initSpiner();
	}

	private void setUpListener() {
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mTitle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!DoubleClickAble.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.iv_left_back:
					// In back mode the tap only restores the menu icon and broadcasts
					// SET_TITLE_MENU_SUCCESS; clearing isShow makes the next tap toggle the menu
					// again.
					if (!isShow) {
						if (mSlidingMenu.isSecondaryMenuShowing()) {
							mSlidingMenu.showContent();
						} else {
							mSlidingMenu.showSecondaryMenu();
						}

					} else {
						mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
						setTitleMenu();
						isShow = false;
					}

					break;

				case R.id.iv_right_back:
					if (mPhotosSize != 0) {
						if (isEditPhoto) {
							isEditPhoto = false;
							mRightBtn.setBackgroundResource(R.drawable.images_edit_selector);

						} else {
							isEditPhoto = true;
							mRightBtn.setBackgroundResource(R.drawable.image_cancel);
						}

						// The new state travels in the isEditPhoto extra so listeners can enter or
						// leave selection mode.
						Intent mIntent = new Intent();
						mIntent.setAction(SET_IMAFE_CHECKED_SUCCESS);
						mIntent.putExtra("isEditPhoto", isEditPhoto);
						MyApplication.app.sendBroadcast(mIntent);
					}
					break;
			}
		}
	}

	public void regFilter(){
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(SET_IMAFE_DELETED_SUCCESS);
		filter.addAction(GET_IMAFE_TOTAL_SUCCESS);
		filter.addAction(SET_TITLE_BACK_SUCCESS);
		filter.addAction(SET_TYPE_CHANGED);
		// Registered on the activity, so onDestroy unregisters it from the same activity.
		getActivity().registerReceiver(receiver, filter);
	}

	/** 
	 * @Description : 广播接收处理;
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is tested with its own if rather than a chain; an action matching none
			// is ignored.
			String action = intent.getAction();
			if (action.equals(SET_IMAFE_DELETED_SUCCESS)) {
				isEditPhoto = false;
				mRightBtn.setBackgroundResource(R.drawable.images_edit_selector);
				// A deletion ends edit mode and replaces the count, defaulting to 0 when the extra
				// is absent, which disables the edit button.
				mPhotosSize = intent.getIntExtra("mPhotosSize", 0);
			}
			if (action.equals(GET_IMAFE_TOTAL_SUCCESS)) {
				mPhotosSize = intent.getIntExtra("mPhotosSize", 0);
			}
			if (action.equals(SET_TITLE_BACK_SUCCESS)) {
				isShow = intent.getBooleanExtra("isShow", false);
				if(isShow){
					mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
				}else{
					mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
				}
				
			}
			if (action.equals(SET_TYPE_CHANGED)) {
				isEditPhoto = false;
				mRightBtn.setBackgroundResource(R.drawable.images_edit_selector);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			isRegFilter = false;
			getActivity().unregisterReceiver(receiver);
		}
		
	}


	public void switchItem(int position) {
		mLastPosition = position;
		FragmentManager fm = ((MainActivity)mActivity).getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Tags let a view be reused across switches: the first pick of position 1 finds nothing,
		// creates the type view, hides the previous view and adds the new one as FILETYPE; a later
		// pick of 1 finds it and only shows it. Positions outside 0 to 2 have no case.
		Fragment toFragmentTag = fm.findFragmentByTag(TAGS[position]);
		if (toFragmentTag == null) {
			switch (position) {
			case 0:
				toFragmentTag = new FileManagerByTimesFragment();
				break;

			case 1:
				toFragmentTag = new FileManagerByTypeFragment();
				break;
			case 2:
				toFragmentTag = new FileManagerByDeviceFragment();
				break;
			}

			if(!toFragmentTag.isAdded()){
		          ft.hide(mLastFragment).add(R.id.content_frame_layout_file, toFragmentTag, TAGS[position]).commit();
		        }
		    }else {
		       if(toFragmentTag.isAdded()){
		          ft.hide(mLastFragment).show(toFragmentTag).commit();
		        }
		    }
		    // Recorded whether or not a transaction ran, so the next switch hides this view.
		    mLastFragment = toFragmentTag;
		    
		    if (isEditPhoto) {
				isEditPhoto = false;
				mRightBtn.setBackgroundResource(R.drawable.images_edit_selector);
			}
		    
		    // Sent on every switch, even when the same position is chosen again, as
		    // onHiddenChanged does.
		    Intent mIntent = new Intent();
			mIntent.setAction(SET_TYPE_CHANGE_SUCCESS);
			MyApplication.app.sendBroadcast(mIntent);

	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		
		super.onHiddenChanged(hidden);
		
		// Each time this screen is shown it returns to the time view and its title; edts_list
		// comes from initSpiner, so initData must have run first.
		if(!hidden){
			switchItem(0);
			mTitle.setText(edts_list.get(0));
		}
		
	}
	
	private void initSpiner() {
		String[] infos = new String[] { getString(R.string.order_by_time), getString(R.string.order_by_type), getString(R.string.order_by_device)};
		edts_list = new ArrayList<String>();
		Collections.addAll(edts_list, infos);
		
		mTitle.setOnClickListener(clickListener);
		mSpinerPopWindow_edts = new SpinerPopWindowByFile<String>(getActivity(), edts_list, itemClickListener_edts);
		mSpinerPopWindow_edts.setOnDismissListener(dismissListener_edts);
	}
	
	private AdapterView.OnItemClickListener itemClickListener_edts = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			mSpinerPopWindow_edts.dismiss();
			// Comparing labels skips reloading the view that is already showing.
			if(!edts_list.get(position).equals(mTitle.getText().toString())){
				mTitle.setText(edts_list.get(position));
				switchItem(position);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_top_title:
				mSpinerPopWindow_edts.setWidth(width);
				// The vertical offset adds 5 to half the height difference: a 48 px bar and a 20
				// px title give (48 - 20) / 2 + 5 = 19 px below the title.
				mSpinerPopWindow_edts.showAsDropDown(mTitle, 0, (relativeLayout_title.getHeight() - mTitle.getHeight())/2+5);
				setTextImage_edts(R.drawable.fold);
				break;
			}
		}
	};
	
	private PopupWindow.OnDismissListener dismissListener_edts = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			setTextImage_edts(R.drawable.unfold);
		}
	};
	
	/** 
	 * @Description : 设置标题右侧的展开/收起图标;
	 * @param resId
	 */
	private void setTextImage_edts(int resId){
		Drawable drawable = getResources().getDrawable(resId);
		// setCompoundDrawables draws nothing without bounds; these are 1.5 times the minimum size
		// with integer division, so 21 x 12 becomes 31 x 18.
		drawable.setBounds(0, 0, drawable.getMinimumWidth() + drawable.getMinimumWidth()/2, drawable.getMinimumHeight() + drawable.getMinimumHeight()/2);
		mTitle.setCompoundDrawables(null, null, drawable, null);
	}

	private void setTitleMenu() {
		Intent mIntent = new Intent();
		mIntent.setAction(SET_TITLE_MENU_SUCCESS);
		MyApplication.app.sendBroadcast(mIntent);
		
	}
	
}
