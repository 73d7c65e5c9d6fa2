/*
 * Binds a list of DevListVO entries to rows of item_album_list, one row per entry. getView reuses
 * recycled rows through a ViewHolder stored as the row's tag. It then picks a layout by the
 * entry's type: a single thumbnail for ordinary entries, four channel thumbnails for type 1, and
 * up to four member thumbnails for type 2. update swaps the list reference and triggers a redraw;
 * the adapter keeps the caller's list itself, not a copy.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.widget.HeaderView;

import java.util.List;

/**
 * 初始化设备列表Adapter
 */
public class AlbumAdapter extends BaseAdapter {
	/**
	 * Held by reference; getCount, getItem and getView read it directly, so it must be non-null
	 * before the view asks for rows.
	 */
	private List<DevListVO> list;
	private Context context;

	public AlbumAdapter(Context context, List<DevListVO> list) {
		this.list = list;
		this.context = context;
	}
	/**
	 * Replaces the held list and calls notifyDataSetChanged, so the view re-queries getCount and
	 * getView.
	 */
	public void update(List<DevListVO> list) {
		this.list=list;
		notifyDataSetChanged();
		
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means no recycled row is available: inflate a new one and cache its
		// child views in a ViewHolder tag, so later reuse skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_album_list, parent, false);// 子类的布局转换成view
			holder.iv_image = (HeaderView) convertView
					.findViewById(R.id.iv_image);
			holder.ll_more_camera = (LinearLayout) convertView
					.findViewById(R.id.ll_more_camera);
			holder.iv_device_img0 = (HeaderView) convertView
					.findViewById(R.id.iv_device_img0);
			holder.iv_device_img1 = (HeaderView) convertView
					.findViewById(R.id.iv_device_img1);
			holder.iv_device_img2 = (HeaderView) convertView
					.findViewById(R.id.iv_device_img2);
			holder.iv_device_img3 = (HeaderView) convertView
					.findViewById(R.id.iv_device_img3);
			holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DevListVO vo = list.get(position);
		String did = vo.getDid();
		String name = vo.getName();
		Integer type = vo.getType();
		String id="";
		String dname="";
		// switch unboxes type, so a null type throws NullPointerException; any value other than 1
		// or 2 takes default, even though default is written first.
		switch (type) {
		
		default:
			id = context.getResources().getString(R.string.device_id_info, did);
			dname = context.getResources().getString(R.string.device_name_info,
					name);
			holder.tv_id.setVisibility(View.VISIBLE);
			holder.iv_image.setVisibility(View.VISIBLE);
			// Default shows only the single thumbnail; hiding ll_more_camera also hides the four
			// channel views, whatever visibility a recycled row left on them.
			holder.ll_more_camera.setVisibility(View.GONE);
			holder.iv_image.updateImage(did,"0");
		
			break;

		case 1:
			id = context.getResources().getString(R.string.device_id_info, did);
			dname = context.getResources().getString(R.string.device_name_info,
					name);
			holder.tv_id.setVisibility(View.VISIBLE);
			holder.iv_image.setVisibility(View.GONE);
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img0.setVisibility(View.VISIBLE);
			holder.iv_device_img1.setVisibility(View.VISIBLE);
			holder.iv_device_img2.setVisibility(View.VISIBLE);
			holder.iv_device_img3.setVisibility(View.VISIBLE);
			// Type 1 shows the same did four times, once per channel "0" to "3".
			holder.iv_device_img0.updateImage(did,"0");
			holder.iv_device_img1.updateImage(did,"1");
			holder.iv_device_img2.updateImage(did,"2");
			holder.iv_device_img3.updateImage(did,"3");
			break;
		case 2:
			id = context
					.getResources().getString(R.string.group_id_info, did);
			dname = context.getResources().getString(R.string.group_name_info,
					name);
			// Groups hide the id line; all four slots start INVISIBLE, keeping their space, and
			// are revealed only as members fill them.
			holder.tv_id.setVisibility(View.GONE);
			holder.iv_image.setVisibility(View.GONE);
			holder.ll_more_camera.setVisibility(View.VISIBLE);
			holder.iv_device_img0.setVisibility(View.INVISIBLE);
			holder.iv_device_img1.setVisibility(View.INVISIBLE);
			holder.iv_device_img2.setVisibility(View.INVISIBLE);
			holder.iv_device_img3.setVisibility(View.INVISIBLE);
			if(vo.getList()!=null && vo.getList().size()>0){
				List<DevListVO>devs =vo.getList();
			
				// Members map to slots by index: with 2 members, img0 and img1 show each member's
				// did and channel while img2 and img3 stay invisible; members past index 3 are
				// skipped.
				for(int i=0;i<devs.size();i++){
					DevListVO listVO=devs.get(i);
					String devDid = listVO.getDid();
					String channel = listVO.getChannel();
					if (i == 0) {
						holder.iv_device_img0.setVisibility(View.VISIBLE);
						holder.iv_device_img0.updateImage(devDid,channel);
					}else if(i == 1){
						holder.iv_device_img1.setVisibility(View.VISIBLE);
						holder.iv_device_img1.updateImage(devDid,channel);
					}else if(i == 2){
						holder.iv_device_img2.setVisibility(View.VISIBLE);
						holder.iv_device_img2.updateImage(devDid,channel);
					}else if(i == 3){
						holder.iv_device_img3.setVisibility(View.VISIBLE);
						holder.iv_device_img3.updateImage(devDid,channel);
					}
				}
			}
			break;
			
		}
		// Text is set after the switch for every row, so a recycled row never keeps stale labels.
		holder.tv_id.setText(id);
		holder.tv_name.setText(dname);
		return convertView;
	}

	/**
	 * Caches a row's child views; one instance is created per inflated row and stored as that
	 * row's tag.
	 */
	class ViewHolder {
		LinearLayout ll_more_camera;
		HeaderView iv_image;// 设备图片
		HeaderView iv_device_img0;
		HeaderView iv_device_img1;
		HeaderView iv_device_img2;
		HeaderView iv_device_img3;
		TextView tv_id;
		TextView tv_name;
	}
}
