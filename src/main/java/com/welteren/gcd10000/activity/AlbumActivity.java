/*
 * Lists the .jpg snapshots stored for one device (DID from the intent) in a grid. A tap opens a
 * full-screen viewer, while a long press or the title delete button enters delete mode, where taps
 * toggle selection. Select-all, cancel, and a confirmed batch delete work on the same list
 * instance that the adapter and the viewer dialog read. A batch delete removes each item's
 * database record and its file.
 */
package com.welteren.gcd10000.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.ImageScreenAdapter;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileInfoVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyImageViewDialog;
import com.welteren.module.utils.PublicFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <br>功能简述:相册照片
 */
public class AlbumActivity extends BaseActivity implements OnClickListener ,OnItemClickListener,OnItemLongClickListener{
	private List<FileInfoVO> list=new ArrayList<FileInfoVO>();
	private GridView gv_list_grid;
	private ImageScreenAdapter imageScreenAdapter;
	private Button btn_cancel;
	private Button btn_selectall;
	private ImageView iv_delete_one;
	private RelativeLayout rl_screen_alldelete;
	private  Vibrator vibrator;
	/**
	 * No initial delay, then one 100 ms buzz; the repeat index of -1 passed to vibrate plays it
	 * once.
	 */
	private long[] pattern= {0, 100};
	/**
	 * False means taps open the viewer; true means the bottom delete bar is visible and taps
	 * toggle selection.
	 */
	private boolean isDeleteOperate=false;//判断是否显示单击和选择的
	private int start=0;//加载的起始位置
	private int limit=100;//每次加载的数量
	/**
	 * Stays null if the launching intent carries no "DID" extra.
	 */
	private String DID;//设备ID
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		Intent intent = getIntent();
		if(intent != null)
			DID = intent.getStringExtra("DID");
		initTitleView();
		initView();
		setUpView();
	}

	protected void initView() {
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.album_title));
		modifyRightImage(R.drawable.delete);
		right_operate.setOnClickListener(this);
		gv_list_grid = (GridView) findViewById(R.id.gv_list_grid);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_selectall = (Button) findViewById(R.id.btn_selectall);
		iv_delete_one = (ImageView) findViewById(R.id.iv_delete_one);
		rl_screen_alldelete = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
		btn_cancel.setOnClickListener(this);
		btn_selectall.setOnClickListener(this);
		iv_delete_one.setOnClickListener(this);
		gv_list_grid.setOnItemLongClickListener(this);
		gv_list_grid.setOnItemClickListener(this);
	}

	protected void setUpView() {
		vibrator=(Vibrator)this.getSystemService(VIBRATOR_SERVICE);
		// Cleared first so the grid holds only the files found by this load.
		this.list.clear();
		loadData(start,limit);
		// The adapter is given the same list object, so later in-place edits reach it through
		// update(list).
		imageScreenAdapter=new ImageScreenAdapter(this,list);
		gv_list_grid.setAdapter(imageScreenAdapter);
	}

	private void loadData(int start,int limit){
		//加载jpg文件
        List<String> tmp_ImageList = Utils.getImageOrVideoPath(Utils.getImageOrVideoPath(this, "Image",DID), 1, ".jpg");
        for(String strImageFile : tmp_ImageList)
        {
            FileInfoVO img = new FileInfoVO();
            img.setPath(strImageFile);
            list.add(img);
        }
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.right_operate:
			// The title button only enters delete mode; leaving it is done by the cancel button,
			// which also clears every selection.
			if(!isDeleteOperate){
				isDeleteOperate=true;
				rl_screen_alldelete.setVisibility(View.VISIBLE);
			}
			break;
			case R.id.btn_cancel:
			isDeleteOperate=false;
			rl_screen_alldelete.setVisibility(View.GONE);
			for(FileInfoVO vo:list){
				vo.setIsSelected(false);
			}
			imageScreenAdapter.update(list);
			break;
			case R.id.btn_selectall:
			// Select-all toggles. If any item is unselected, all become selected; only when every
			// item is already selected are they all cleared. With 3 items and 2 selected, one
			// press selects all 3 and a second press clears them. An empty list changes nothing.
			boolean flag=false;
			for(FileInfoVO vo:list){
				if(!vo.getIsSelected()){
					flag=true;
					break;
				}
			}
			for(FileInfoVO vo:list){
				if(flag){
					vo.setIsSelected(true);
				}else{
					vo.setIsSelected(false);
				}
			}
			imageScreenAdapter.update(list);
			break;
			case R.id.iv_delete_one:
			deleteFileInfo();
			break;
		}
	}
	/**
	 * 批量删除FileInfo
	 */
	private void deleteFileInfo(){
		// The selected items are copied into a final list so the dialog callback deletes exactly
		// what was selected when the dialog opened.
		final List<FileInfoVO> imgList=new ArrayList<FileInfoVO>();
		for(FileInfoVO vo:list){
			if(vo.getIsSelected())
			imgList.add(vo);
		}
		if(imgList.size()<=0)
			Toast.makeShort(this,getString(R.string.un_selected_img));
		else{
			PublicFunction.showDialog(getString(R.string.alert_info),getString(R.string.delete_device_ok), 
					getString(R.string.cancel),getString(R.string.ok),AlbumActivity.this,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button deletes; any other button just dismisses
							// the dialog.
							if(DialogInterface.BUTTON_POSITIVE ==which){
								for(FileInfoVO img:imgList){
									deleteImageScreen(img);
								}
								// The items leave the shared list only after their records and
								// files are removed, and the grid is then refreshed.
								list.removeAll(imgList);
								imageScreenAdapter.update(list);
							} 
							dialog.dismiss();
						}
					});
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Enters delete mode with a short vibration only if not already in it; the long-pressed
		// item is not selected here.
		if(!isDeleteOperate){
			vibrator.vibrate(pattern, -1);
			isDeleteOperate=true;
			rl_screen_alldelete.setVisibility(View.VISIBLE);
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops any vibration still running when the screen leaves view.
		vibrator.cancel();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(isDeleteOperate){
			FileInfoVO vo=list.get(position);
			Boolean isSelected=vo.getIsSelected();
			if(isSelected){
				vo.setIsSelected(false);
			}else{
				vo.setIsSelected(true);
			}
			list.set(position, vo);
			imageScreenAdapter.update(list);
		}else{
			imageViewDialog(position);
		}
	}
	/**
	 * 显示图片浏览对话框
	 * @param position
	 */
	private void imageViewDialog(int position) {
		// The dialog gets the same list instance; its delete callback only refreshes the adapter
		// from that list.
		MyImageViewDialog imageDialog = new MyImageViewDialog( this, position, list,DID);
		imageDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
		imageDialog.setOnDeleteListener(new MyImageViewDialog.onDeleteListener() {
			@Override
			public void delete(int position) {
				imageScreenAdapter.update(list);
			}
		});
		imageDialog.show();
	}
	private void deleteImageScreen(FileInfoVO vo) {
		// The database record is removed first, then the file if it exists; the result of the file
		// deletion is not checked.
		DBManager.deleteFileInfo(this,new FileVO(DID,vo.getPath()));
		File file = new File(vo.getPath());
		if(file.exists()){
			file.delete();
		}
	}
}
