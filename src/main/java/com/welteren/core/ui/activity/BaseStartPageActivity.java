/*
 * Start screen shown at app launch: on the first launch it shows a three-page welcome pager with
 * page dots for three seconds, on later launches a single image for one second, and then it calls
 * startMainActivity. Whether a launch is the first is kept as a boolean in the default
 * SharedPreferences and cleared on the first run. Subclasses supply navigation by overriding
 * startMainActivity, and the images by overriding the four getWelecomPic methods, whose -1 default
 * keeps the layout's own background.
 */
package com.welteren.core.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welteren.core.ui.R;

import java.util.ArrayList;

/**
 * @Description:首次安装APP启动页
 */
public class BaseStartPageActivity extends Activity {
	
	/**
	 * Preference key; a missing value reads as true, so a fresh install counts as a first start.
	 */
	public static final String IS_FIRST_START = "is_first_start";
	private RelativeLayout rl_sencond_show; 
	private RelativeLayout rl_first_install;
	private ViewPager vp_welecome;
	private ImageView iv_welecome;
	
	private ImageView welcome_pic1;
	private ImageView welcome_pic2;
	private ImageView welcome_pic3;
	
	
	protected SharedPreferences session;
	private Context mContext;
	
	private ImageView iv_point1;
	private ImageView iv_point2;
	private ImageView iv_point3;
	
	private MyPagerAdapter adapterWelcome;
	private ArrayList<View> listWelcomeView;
	private Handler handler;
	/**
	 * @desc:  根据是否首次启动显示对应页面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start_page);
		
		mContext = this;
		session = PreferenceManager.getDefaultSharedPreferences(this);
		initView();
		
		int duration;
		// commit writes the flag synchronously before the pages show, so the next launch takes the
		// else branch even if this one is closed before the delay ends.
		if(session.getBoolean(IS_FIRST_START, true)) 
		{
			session.edit().putBoolean(IS_FIRST_START, false).commit();
			rl_sencond_show.setVisibility(View.GONE);
			rl_first_install.setVisibility(View.VISIBLE);
			duration = 3 * 1000;
		}
		else
		{
			rl_sencond_show.setVisibility(View.VISIBLE);
			rl_first_install.setVisibility(View.GONE);
			duration = 1 * 1000;
		}
		
		// 停留几秒后,进入下一个activity
		handler = new Handler();
		// Runs on this thread's looper after 3000 or 1000 ms; the base class's startMainActivity
		// is empty, so a subclass must override it to leave this screen.
		handler.postDelayed(new Runnable() 
		{
			public void run()
			{
				startMainActivity();
			}
		}, duration);
	}
	
	@Override
	protected void onDestroy() {
		// Drops the pending runnable, so closing the screen before the delay ends does not call
		// startMainActivity on a destroyed activity.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
	
	
	/**
	 * @desc:  初始化页面控件
	 */
	@SuppressLint("InflateParams")
	private void initView()
	{	
		
		rl_first_install = (RelativeLayout) findViewById(R.id.rl_first_install);
		rl_sencond_show  = (RelativeLayout) findViewById(R.id.rl_sencond_show);
		vp_welecome		 = (ViewPager)findViewById(R.id.vp_welecome);
		iv_welecome		 = (ImageView) findViewById(R.id.iv_welecome);
		
		// Pages are inflated with no parent, hence the lint suppression; the pager attaches them
		// itself in instantiateItem.
		View view1 = getLayoutInflater().inflate(R.layout.layout_welcome_page1, null);
		View view2 = getLayoutInflater().inflate(R.layout.layout_welcome_page2, null);
		View view3 = getLayoutInflater().inflate(R.layout.layout_clicktouse, null); 
		
		welcome_pic1 = (ImageView) view1.findViewById(R.id.welcome_pic1);
		welcome_pic2 = (ImageView) view2.findViewById(R.id.welcome_pic2);
		welcome_pic3 = (ImageView) view3.findViewById(R.id.welcome_pic3);
		
		// A hook result of -1 skips setBackgroundResource and keeps whatever the page layout
		// defines.
		int resId1 = getWelecomPicFirst1();
		if(-1 != resId1)
		{
			welcome_pic1.setBackgroundResource(resId1);
		}
		
		int resId2 = getWelecomPicFirst2();
		if(-1 != resId2)
		{
			welcome_pic2.setBackgroundResource(resId2);
		}
		
		int resId3 = getWelecomPicFirst3();
		if(-1 != resId3)
		{
			welcome_pic3.setBackgroundResource(resId3);
		}
		
		int resId4 = getWelecomPicSecond();
		if(-1 != resId4)
		{
			iv_welecome.setBackgroundResource(resId4);
		}
		
		/**
		 * @desc:    设置小圆点
		 */
		iv_point1 =  ((ImageView) findViewById(R.id.iv_point1));
		// The dots come from the activity layout, not from the pages, so they stay fixed while the
		// pages slide.
		iv_point2 =  ((ImageView) findViewById(R.id.iv_point2));
		iv_point3 =  ((ImageView) findViewById(R.id.iv_point3));
		
		listWelcomeView = new ArrayList<View>();
		listWelcomeView.add(view1);
		listWelcomeView.add(view2);
		listWelcomeView.add(view3);
		
		adapterWelcome = new MyPagerAdapter(listWelcomeView, this);
		vp_welecome.setAdapter(adapterWelcome);
		vp_welecome.setOnPageChangeListener(new OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageSelected(int position) 
			{
				// point_pic2 marks the selected page and point_pic1 the others; positions other
				// than 0 to 2 leave the dots as they were.
				switch (position) 
				{
				case 0:
					iv_point1.setImageResource(R.drawable.point_pic2);
					iv_point2.setImageResource(R.drawable.point_pic1);
					iv_point3.setImageResource(R.drawable.point_pic1);
					break;
				case 1:
					iv_point1.setImageResource(R.drawable.point_pic1);
					iv_point2.setImageResource(R.drawable.point_pic2);
					iv_point3.setImageResource(R.drawable.point_pic1);
					break;
				case 2:

					iv_point1.setImageResource(R.drawable.point_pic1);
					iv_point2.setImageResource(R.drawable.point_pic1);
					iv_point3.setImageResource(R.drawable.point_pic2);
					break;
				}

			}
		});
	}
	
	public void doClick(View v)
	{
		
	}
	
	/**
	 * @desc:   初始化ViewPager数据源适配器
	 */
	public class MyPagerAdapter extends PagerAdapter
	{
		/**
		 * Pages are the three views built in initView, reused and never recreated; instantiateItem
		 * adds the stored view and returns it as the page key, which is why isViewFromObject can
		 * compare by identity.
		 */
		ArrayList<View> viewList;
		Activity activity;
		
		public MyPagerAdapter(ArrayList<View> list, Activity c) 
		{
			viewList = list;
			activity = c;
		}

		public void updatePager(ArrayList<View> viewList)
		{
			this.viewList = viewList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() 
		{
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) 
		{
			return view == arg1;
		}

		/**
		 * Removes by position from the current list, so the list must still hold that page when
		 * the pager destroys it.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) 
		{
			((ViewPager) arg0).removeView(viewList.get(arg1)); // 删除页卡
		}

		@Override
		public Object instantiateItem(View container, int position) 
		{
			View currentPageView = viewList.get(position);
			((ViewPager) container).addView(currentPageView);
			return viewList.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) 
		{
			
		}

		@Override
		public Parcelable saveState() 
		{
			// Returning null saves no adapter state, so nothing is restored after the activity is
			// recreated.
			return null;
		}

		@Override
		public void startUpdate(View container) 
		{
			
		}

		@Override
		public void finishUpdate(View container) 
		{
			
		}
	}
	
	/**
	 * @desc:    子类重写此方法进行界面跳转
	 */
	public void startMainActivity()
	{
		
	}
	
	/**
	 * @desc:    子类重写此方法用于  用户第一次启动显示
	 */
	public int getWelecomPicFirst1()
	{
		// -1 is the sentinel that initView checks for; the same holds for the other three image
		// hooks.
		return -1;
	}
	
	/**
	 * @desc:    子类重写此方法用于  用户第一次启动显示
	 */
	public int getWelecomPicFirst2()
	{
		return -1;
	}
	
	/**
	 * @desc:    子类重写此方法用于  用户第一次启动显示
	 */
	public int getWelecomPicFirst3()
	{
		return -1;
	}
	
	/**
	 * @desc:    子类重写此方法用于  非第一次启动显示
	 */
	public int getWelecomPicSecond()
	{
		return -1;
	}
}
