/*
 * Lists the recorded .mp4 videos for the device passed as the "DID" extra and lets the user play
 * or delete them. list holds one FileInfoVO per path with a selection flag, and isRemove switches
 * between play mode and a delete mode with select-all, cancel and delete-selected buttons. Every
 * change to either is pushed to VideoRecodeAdapter through update. Deletion, single by long press
 * or in bulk, asks for confirmation, then removes the database record and the file before dropping
 * the entry from list.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.VideoRecodeAdapter;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileInfoVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.module.utils.PublicFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 类功能描述-视频
 * 
 */
public class VideoActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView lv_video_recode;
	private Button btn_cancel;
	private Button btn_selectall;
	private ImageView iv_delete_one;
	private RelativeLayout rl_screen_alldelete;
	private List<FileInfoVO> list = new ArrayList<FileInfoVO>();
	private VideoRecodeAdapter videoRecodeAdapter;
	private String DID;
	private boolean isRemove = false;// true:现在处于删除视频录像状态和false反之

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		// DID picks the video folder and keys the database rows removed in deleteVideo.
		DID = getIntent().getStringExtra("DID");
		initTitleView();
		initView();
		setUpView();
	}

	protected void initView() {
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.my_video));

		// 设置删除按钮
		modifyRightImage(R.drawable.delete);
		right_operate.setOnClickListener(this);

		lv_video_recode = (ListView) findViewById(R.id.lv_video_recode);
		lv_video_recode.setOnItemClickListener(this);
		lv_video_recode.setOnItemLongClickListener(this);
		rl_screen_alldelete = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_selectall = (Button) findViewById(R.id.btn_selectall);
		iv_delete_one = (ImageView) findViewById(R.id.iv_delete_one);

		btn_selectall.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		iv_delete_one.setOnClickListener(this);
	}

	protected void setUpView() {
		initData();
		videoRecodeAdapter = new VideoRecodeAdapter(this, list, isRemove);
		lv_video_recode.setAdapter(videoRecodeAdapter);
	}

	private void initData() {
		// The inner call gives the Video folder path for this DID and the outer one the paths
		// under it, given 1 and ".mp4"; each path starts unselected.
		List<String> paths = Utils.getImageOrVideoPath(
				Utils.getImageOrVideoPath(this, "Video", DID), 1, ".mp4");
		for (String path : paths) {
			FileInfoVO vo = new FileInfoVO();
			vo.setPath(path);
			vo.setIsSelected(false);
			list.add(vo);
		}
	}

	@Override
	public void onResume() {
		// onResume also runs after onCreate, so the list is rebuilt a second time on first start.
		// Clearing first keeps paths from being added twice, and the rebuild picks up files added
		// or removed while the screen was away.
		list.clear();
		initData();

		if (videoRecodeAdapter != null) {
			videoRecodeAdapter.update(list, isRemove);
		}
		super.onResume();
	}

	/**
	 * 长摁删除
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		PublicFunction.showDialog(
				getResources().getString(R.string.alert_info), getResources()
						.getString(R.string.delete_device_ok), getResources()
						.getString(R.string.cancel), getResources().getString(
						R.string.ok), VideoActivity.this,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (DialogInterface.BUTTON_POSITIVE == which) {
							// position is captured when the dialog opens and read only on confirm;
							// that entry is then deleted from the database, the disk and list, in
							// that order.
							FileInfoVO vo = list.get(position);
							deleteVideo(vo);
							list.remove(position);
							videoRecodeAdapter.update(list, isRemove);
						}
						dialog.dismiss();
					}
				});
		// Returning true consumes the long press so onItemClick does not also play or toggle the
		// item.
		return true;
	}

	/**
	 * 单击事件
	 */
	@Override
	@SuppressLint("ShowToast")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfoVO vo = list.get(position);
		String path = vo.getPath();
		Boolean isSelected = vo.getIsSelected();
		// In delete mode a tap only flips the selection flag; otherwise it plays the file.
		if (isRemove) {// 删除
			if (isSelected) {// 取消选择
				vo.setIsSelected(false);
			} else {// 选择
				vo.setIsSelected(true);
			}
			list.set(position, vo);
			videoRecodeAdapter.update(list, isRemove);
		} else {// 播放
			play(path);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_operate:
			// The right title button enters delete mode and shows the bottom bar; Cancel leaves it
			// and clears every selection.
			isRemove = true;
			rl_screen_alldelete.setVisibility(View.VISIBLE);
			videoRecodeAdapter.update(list, isRemove);
			break;
		case R.id.btn_cancel:
			isRemove = false;
			rl_screen_alldelete.setVisibility(View.GONE);
			for (FileInfoVO vo : list) {
				vo.setIsSelected(false);// 取消选择
			}
			videoRecodeAdapter.update(list, isRemove);
			break;
		case R.id.btn_selectall:
			// Select all marks every entry but does not change isRemove.
			for (FileInfoVO vo : list) {
				vo.setIsSelected(true);// 全选
			}
			videoRecodeAdapter.update(list, isRemove);
			break;
		case R.id.iv_delete_one:
			deleteFileInfo();
			break;
		}
	}

	/**
	 * 删除选中的视频
	 */
	private void deleteFileInfo() {
		// Selected entries are copied first so the confirm callback deletes exactly that set. For
		// example, with 5 entries and 2 selected, both files go and list shrinks to 3. Delete mode
		// stays on afterwards.
		final List<FileInfoVO> videoList = new ArrayList<FileInfoVO>();
		for (FileInfoVO vo : list) {
			if (vo.getIsSelected()) {
				videoList.add(vo);
			}
		}
		if (videoList.size() <= 0) {
			Toast.makeShort(this, getString(R.string.un_selected_video));
		} else {
			PublicFunction.showDialog(getString(R.string.alert_info),
					getString(R.string.delete_device_ok),
					getString(R.string.cancel), getString(R.string.ok),
					VideoActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DialogInterface.BUTTON_POSITIVE == which) {
								for (FileInfoVO vo : videoList) {
									deleteVideo(vo);
								}
								list.removeAll(videoList);
								videoRecodeAdapter.update(list, isRemove);
							}
							dialog.dismiss();
						}
					});
		}
	}

	private void deleteVideo(FileInfoVO vo) {
		// The database row, keyed by DID and path, is removed even when the file is already gone.
		DBManager.deleteFileInfo(this, new FileVO(DID, vo.getPath()));// 删除数据库记录
		File file = new File(vo.getPath());// 删除文件
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 播放视频
	 * 
	 * @param path
	 */
	void play(String path) {
		String str2 = "file://";
		str2 += path;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(str2);
		intent.setDataAndType(uri, "video/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
