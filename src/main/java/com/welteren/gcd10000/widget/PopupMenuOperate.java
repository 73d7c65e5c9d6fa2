/*
 * Shows a dropdown menu of PopupMenuVO items in a PopupWindow anchored below a given view. The
 * constructor stores the items, width and click listener and then builds the window, so the window
 * exists from construction on. updateData swaps the items through the same adapter, and
 * showLocation and hideLocation open and close the window. Every size and offset is given in dp
 * and converted to pixels with the screen density.
 */
package com.welteren.gcd10000.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.PopupMenuAdapter;
import com.welteren.gcd10000.entity.PopupMenuVO;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuOperate {

	private Context context;
	private PopupWindow popupWindow;
	private ListView popupMenu;
	private AdapterView.OnItemClickListener itemClick;
	private PopupMenuAdapter adapter;
	private List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
	/**
	 * Menu width in dp. The constructor always replaces this 150 before initOperate reads it.
	 */
	private int width = 150;

	public PopupMenuOperate(Context context, List<PopupMenuVO> menuList,
			int width,
			AdapterView.OnItemClickListener itemClick) {
		this.context = context;
		this.menuList = menuList;
		this.itemClick = itemClick;
		this.width = width;
		// Runs last, because initOperate reads width, menuList and itemClick, which must already
		// be assigned.
		initOperate();
	}

	@SuppressLint({ "NewApi", "ResourceAsColor" })
	private void initOperate() {
		popupWindow = new PopupWindow(context);
		setPopupMenuFeild(popupWindow);
		// 弹出窗口要显示的View,下拉菜单
		popupMenu = new ListView(context);
		popupMenu.setDivider(new ColorDrawable(context.getResources().getColor(
				R.color.gray_middle)));
		popupMenu.setDividerHeight(4);
		popupMenu.setBackground(context.getResources().getDrawable(R.drawable.icon_popup_menu_bg));
		adapter = new PopupMenuAdapter(context, menuList);

		popupMenu.setAdapter(adapter);
		popupMenu.setOnItemClickListener(itemClick);
		popupWindow.setContentView(popupMenu);
	}
	
	/**
	 * Replaces the stored list and hands it to the existing adapter. adapter is set at
	 * construction, so the null check only guards against a failed build.
	 */
	public void updateData(List<PopupMenuVO> list){
		this.menuList = list;
		if(adapter != null){
			adapter.updateData(menuList);
		}
	}

	/**
	 * 设置菜单宽和高度
	 * 
	 * @Title: setPopupMenuFeild
	 */
	private void setPopupMenuFeild(PopupWindow popView) {
		popView.setWidth(dip2px(context, width));
		popView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 覆盖在其他控件上
		popView.setFocusable(true);
		popView.setTouchable(true);
		popView.setOutsideTouchable(true);
		// A fully transparent background drawable, needed for the outside-touch dismissal noted
		// below.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// PopupWindow背景必须设置，否则点击外边无法取消
		popView.setBackgroundDrawable(dw);
	}

	/**
	 * 在指定View位置显示弹出菜单
	 * 
	 * @param params 垂直偏移量
	 */
	public void showLocation(View view, int... params) {
		// With an offset given, the menu moves 10 dp left and params[0] dp down. With none, it
		// opens 5 dp below the anchor with no horizontal shift.
		if (params != null && params.length > 0) {
			popupWindow.showAsDropDown(view,
					dip2px(context, -10), dip2px(context, params[0]));
		} else {
			popupWindow.showAsDropDown(view, 0, dip2px(context, 5));
		}
	}

	/**
	 * 取消显示弹出菜单
	 */
	public void hideLocation() {
		boolean show = popupWindow.isShowing();
		if (show) {
			popupWindow.dismiss();
		}
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	private int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 5 dp gives
		// 7.5 + 0.5 = 8 px. At density 2.0, 150 dp gives 300.5, which truncates to 300 px.
		return (int) (dipValue * scale + 0.5f);
	}
	
}
