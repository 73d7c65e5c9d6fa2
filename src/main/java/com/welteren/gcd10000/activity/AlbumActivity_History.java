/*
 * Shows a two-tab album screen that switches between an image fragment and a video fragment in one
 * container. Switching hides and shows the fragments instead of replacing them, so each keeps its
 * state. The image fragment is added at start and the video fragment only on its first selection.
 * currentTabIndex tracks the visible tab, whose label is marked selected and given the highlight
 * underline.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.fragment.album.ImageScreenFragment;
import com.welteren.gcd10000.fragment.album.VideoRecodeFragment;

/**
 * <br>功能简述:历史图像
 */
public class AlbumActivity_History extends BaseActivity implements OnClickListener{
	/**
	 * Index 0 is the image tab and 1 the video tab, matching the order of fragments, tv_tabs and
	 * tv_tabs_line.
	 */
	private int currentTabIndex = 0;  
	private LinearLayout ll_album_image,ll_album_video;
	private TextView[] tv_tabs,tv_tabs_line;
	private FragmentTransaction transaction;
	private Fragment[] fragments;
	private ImageScreenFragment imageScreenFragment;
	private VideoRecodeFragment videoRecodeFragment;
	/**
	 * Keeps its last value if a click comes from any other view, so such a click reapplies the
	 * current tab.
	 */
	private int index;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		initTitleView();
		initView();
		setUpView();
	}
	protected void initView() {
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.album_title));
		modifyRightImage(R.drawable.delete);
		ll_album_image=(LinearLayout) findViewById(R.id.ll_album_image);
		ll_album_video=(LinearLayout) findViewById(R.id.ll_album_video);
		ll_album_image.setOnClickListener(this);
		ll_album_video.setOnClickListener(this);
		tv_tabs=new TextView[]{
				(TextView)findViewById(R.id.tv_album_image),
				(TextView)findViewById(R.id.tv_album_video)
		};
		tv_tabs_line=new TextView[]{
				(TextView)findViewById(R.id.tv_album_image_line),
				(TextView)findViewById(R.id.tv_album_video_line)
		};
	}

	@SuppressLint("NewApi")
	protected void setUpView() {
		imageScreenFragment = new ImageScreenFragment();
		videoRecodeFragment = new VideoRecodeFragment();
		fragments=new Fragment[]{imageScreenFragment,videoRecodeFragment};
		// Only the image fragment is added at start, tagged with the album_cut_photo string.
		transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.ll_album_frag_container, imageScreenFragment,getString(R.string.album_cut_photo));
		transaction.show(imageScreenFragment).commit();
		tv_tabs[currentTabIndex].setSelected(true);
		tv_tabs_line[currentTabIndex].setBackground(getResources().getDrawable(R.drawable.title_line));
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ll_album_image:
			index=0;
				break;
			case R.id.ll_album_video:
			index=1;
				break;
		}
		if (currentTabIndex != index) {  
            // A new transaction is started for each switch, since a committed transaction cannot
            // be reused.
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragments[currentTabIndex]);  
            // Adding only when not yet added keeps the video fragment from being added to the
            // container twice.
            if (!fragments[index].isAdded()) {
                transaction.add(R.id.ll_album_frag_container, fragments[index]);  
            }  
            transaction.show(fragments[index]).commit();  
        }  
		// Runs even when the same tab is tapped again: the tab is cleared and then reselected,
		// leaving it highlighted.
		tv_tabs[currentTabIndex].setSelected(false);  
		// Unselected tabs get a plain gray underline; the selected one gets the title_line
		// drawable.
		tv_tabs_line[currentTabIndex].setBackground(new ColorDrawable(getResources().getColor(R.color.gray_middle)));
        //把当前tab设为选中状态  
		tv_tabs[index].setSelected(true);  
		tv_tabs_line[index].setBackground(getResources().getDrawable(R.drawable.title_line));
        currentTabIndex = index;
	}
}
