/*
 * A focusable popup that lists channel names from a string list through ChannelListAdapter. Item
 * clicks go to the listener passed to the constructor. A touch on the popup's content view that is
 * released outside the rl_pop box dismisses the window. The content view sits on a translucent
 * dark background.
 */
package com.welteren.gcd10000.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.ChannelListAdapter;

import java.util.List;

public class SelectChannelPopupWindow  extends PopupWindow{
	
	private ListView lv_protection;
	private View mMenuView;
	private ChannelListAdapter mAdapterDefenceList;
	protected static final PopupWindow menuWindow = null;
	private Context context;
	public SelectChannelPopupWindow(Activity context, AdapterView.OnItemClickListener itemOnClick, List<String> defenceAreaItems) {
		super(context);
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popupwindow_select_channel, null);
		
		// Must run before the adapter is attached, because lv_protection is only assigned here.
		initView();

		mAdapterDefenceList = new ChannelListAdapter(context, defenceAreaItems);
		lv_protection.setAdapter(mAdapterDefenceList);
		lv_protection.setOnItemClickListener(itemOnClick);
		
		initTabsHanduler();
		
		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes input while it is open.
		this.setFocusable(true);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xA0000000);
		this.setBackgroundDrawable(dw);
	}
	
	private void initView() {
	
		this.lv_protection = (ListView) mMenuView.findViewById(R.id.lv_protection);
		
	}
	
	private void initTabsHanduler() {
		
		// 点击弹出区域以外时关闭窗口
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Bounds of the rl_pop box, in the same coordinates as the touch point, which is
				// relative to mMenuView.
				int height = mMenuView.findViewById(R.id.rl_pop).getTop();
				int height1 = mMenuView.findViewById(R.id.rl_pop).getBottom();
				int width = mMenuView.findViewById(R.id.rl_pop).getLeft();
				int width1 = mMenuView.findViewById(R.id.rl_pop).getRight();
				int y = (int) event.getY();
				int x = (int) event.getX();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Only a release is tested. With rl_pop spanning 100–500 horizontally, a
					// release at x = 40 dismisses the popup, while one at x = 300 inside its
					// vertical span does not.
					if (y < height || y > height1 || x < width ||x > width1) {
						dismiss();
					}
				}				
				// Returning true consumes every touch on the content view, including ones inside
				// rl_pop.
				return true;
			}
		});
	}

}
