package com.welteren.c365.fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welteren.c365.MyApplication;
import com.welteren.c365.model.MonitorInfo;
import com.welteren.c365.view.PageIndicatorsView;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.widget.MonitorView;
import java.util.ArrayList;
import java.util.List;

public class LiveViewFragment extends BaseFragment implements View.OnClickListener , IAVListener {

	/**
	 * Tiles per page: 1, 4, 9 or 16.
	 */
	private enum ChannelType{
		ONE, FOUR, NINE, HEX
	};

	private MonitorInfo curSelectedMonitor;
    private boolean fullScreen=false;

	// 分别为首页 自定义播放视图，控制条视图，多路切换标题视图
	private LinearLayout monitorContent;
	private RelativeLayout mControlBar;
	private FrameLayout mModeBar;
	private RelativeLayout mLandModeBar;
	private HorizontalScrollView mLandControlBar;
	private RelativeLayout mHeaderBar;

	// 所有在播放的视图
	private ArrayList<MonitorInfo> playDevices;
	// 所有的视图
	private ArrayList<MonitorInfo> totalDevices;
	// 默认4路
	private int channelTotal = 4;
	private ChannelType channelType;
	
	private MonitorView monitorView;
	
	private boolean isSupportPTZ = false;
	/**
	 * Slot list indexed by tile position. Empty-DID entries fill unused tiles.
	 */
	private ArrayList<MonitorInfo> devices = new ArrayList<MonitorInfo>(16);
	private int channelCurSelected = 0;

	/**
	 * Grid mode the current layout was built from. Single-channel stepping and landscape switching
	 * branch on it.
	 */
	private ChannelType isInitMode;

	private void initMonitorHexByOther() {
		monitorContent.removeAllViews();
		monitorView = new MonitorView(mActivity);

		int size=0;
		for(MonitorInfo mi : totalDevices){
			if( mi.getPosition() >size )
				size=mi.getPosition();
		}
		
		// Trims devices down to highest position + 1 entries by removing at the same index until
		// the size matches. Nothing is removed when the list is already that short or shorter.
		for(int i=size+1;i<devices.size()&& devices.size()!=(size+1);){
			devices.remove(i);
		}
		// Past nine entries the real list length is used; otherwise the count is highest position
		// + 1.
		if(devices.size()> 9){
			size=devices.size();
		}else{
			size++; 
		}
		
		if(size == 0){
			channelTotal = 16;
			for (int i = 0; i < channelTotal; i++) {
				devices.add(new MonitorInfo("", 0, "", i));		// 16个空字符串
			}
		}else{
			// Rounds the slot count up to a whole number of 16-tile pages. For example, 5 gives
			// 16, 16 gives 16 and 17 gives 32.
			channelTotal = (size%16 ==0? 0:1) + size/16;
			channelTotal *= 16;
			
			// Pads with empty placeholders up to channelTotal so every tile of the last page has
			// an entry. With size 5, positions 5 to 15 are added.
			for (int i = size; i < channelTotal; i++) {
				if(size <= i)
					devices.add(new MonitorInfo("", 0, "", i));		// 补齐空位
			}
		}

		List<Monitor> monitors = monitorView.createHexMonitor(monitorContent, devices,channelCurSelected,channelTotal);
		// Monitors are bound to slots only when the view returned one per entry. On a mismatch the
		// slots keep their previous monitor.
		if (monitors.size() == devices.size()) {
			for (int i=0; i<channelTotal; i++) {
				devices.get(i).setMonitor(monitors.get(i));
			}
		}
		touchOperateListener((monitors.toArray(new Monitor[0])));
		isInitMode = ChannelType.HEX;
		channelType=ChannelType.HEX;
		for (MonitorInfo monitorInfo : playDevices) {
			Monitor monitor = monitorInfo.getMonitor();
			// Only slots with a monitor and a non-empty DID are restarted. Empty DIDs mark padding
			// slots.
			if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
				monitorView.setViewVisibility(15000, View.GONE, monitorInfo.getPosition());
				monitorView.setViewVisibility(16000, View.VISIBLE, monitorInfo.getPosition());
				monitorInfo.setPlaying(true);

				DevicesManage.getInstance().regAVListener(monitor.getDID(),
						monitor.getMchannel(), monitor);

				registerDevice(monitor.getDID(), this);
				if (monitorInfo.getNickName() != null) {
					if (monitorInfo.getChannelSize() > 1) {
						// Multi-channel devices show a 1-based channel suffix, so channel 0 is
						// titled "name-1".
						monitorView.setTextTitle(monitorInfo.getPosition(), monitorInfo.getNickName() + "-" + (monitorInfo.getChannel() + 1));
					} else {
						monitorView.setTextTitle(monitorInfo.getPosition(), monitorInfo.getNickName());
					}
				}
				
				getVideoQuility(monitorInfo.getDid(), String.valueOf(monitorInfo.getChannel()));
			}
		}
	}
	
	/**
	 * Scratch lists reused by each page switch and cleared before use.
	 */
	private ArrayList<MonitorInfo> nextDecices;
	private ArrayList<MonitorInfo> openLists;
	private ArrayList<MonitorInfo> closeLists;
	// 九路视图被滑动
	private void viewNineChannelByOther() {

		if (channelType != ChannelType.NINE) {
			channelType = ChannelType.NINE;
			modeChange(ChannelType.NINE);
		}

		// Clamps the selection into totalDevices, with 0 when it is empty. devices.get below still
		// needs at least one entry in devices.
		if (totalDevices.size() == 0) {
			channelCurSelected = 0;
		} else if (channelCurSelected >= totalDevices.size()) {
			channelCurSelected = totalDevices.size() - 1;
		}

		this.curSelectedMonitor = devices.get(channelCurSelected);
		// Start and exclusive end of the 9-tile page holding the selection, with the end capped at
		// devices.size(). Selection 10 gives 9 to 18.
		int pos = ((channelCurSelected /9 ))*9;
		int pos_size=devices.size()>(channelCurSelected/9+1)*9?(channelCurSelected/9+1)*9:devices.size();

		nextDecices.clear();
		for(int i=pos;i<pos_size;i++){
			// Placeholder slots have an empty DID and are never played.
			if (!devices.get(i).getDid().equals("")) {
				nextDecices.add(devices.get(i));
			}
		}
		openLists.clear();
		closeLists.clear();
		// Diffs the target page against what is playing: open what is newly visible and close what
		// has scrolled away. contains relies on MonitorInfo equality, so duplicate or unequal
		// copies change the result.
		for (MonitorInfo monitorInfo : nextDecices) {
			if(!playDevices.contains(monitorInfo)){
				openLists.add(monitorInfo);
			}
		}
		for (MonitorInfo monitorInfo : playDevices) {
			if(!nextDecices.contains(monitorInfo)){
				closeLists.add(monitorInfo);
			}
		}
		// Closing runs before opening, and playDevices is updated right after each call, so it
		// always matches the streams left running.
		if(closeLists.size()>0){
			closeAutoPlayByFling(closeLists);
			playDevices.removeAll(closeLists);
		}
		if(openLists.size()>0){
			startAutoPlayByFling(openLists);
			playDevices.addAll(openLists);
		}



		// After the page switch, any playing slot marked offline is reconnected.
		for (MonitorInfo monitorInfo : playDevices) {
			if (monitorInfo.isOffLine()){
				startPlayByReconncet(monitorInfo);
			}
		}
		initMonitorNineByOther();
		// Page count is the ceiling of devices.size() / 9, so 10 entries give 2 pages and 9 give
		// 1.
		int pageTotal = devices.size();
		indicatorsView.setPageInfo(channelCurSelected / 9, pageTotal % 9 == 0 ? pageTotal / 9	: pageTotal / 9 + 1);
		indicatorsViewLand.setPageInfo(channelCurSelected / 9, pageTotal % 9 == 0 ? pageTotal / 9	: pageTotal / 9 + 1);
	}
	// 四路视图被滑动
	private void viewFourChannelByOther() {
		if (channelType != ChannelType.FOUR) {
			channelType = ChannelType.FOUR;
			modeChange(ChannelType.FOUR);
		}
		if (totalDevices.size() == 0) {
			channelCurSelected = 0;
		} else if (channelCurSelected >= totalDevices.size()) {
			channelCurSelected = totalDevices.size() - 1;
		}
		this.curSelectedMonitor = devices.get(channelCurSelected);
		// Same page window as the nine-tile view, with pages of 4. Selection 5 gives 4 to 8.
		int pos = ((channelCurSelected /4 ))*4;
		int pos_size=devices.size()>(channelCurSelected/4+1)*4?(channelCurSelected/4+1)*4:devices.size();

		nextDecices.clear();
		for(int i=pos;i<pos_size;i++){
			if (!devices.get(i).getDid().equals("")) {
				nextDecices.add(devices.get(i));
			}
		}
		openLists.clear();
		closeLists.clear();
		 
		for (MonitorInfo monitorInfo : nextDecices) {
			if(!playDevices.contains(monitorInfo)){
				openLists.add(monitorInfo);
			}
		}
		for (MonitorInfo monitorInfo : playDevices) {
			if(!nextDecices.contains(monitorInfo)){
				closeLists.add(monitorInfo);
			}
		}
		if(closeLists.size()>0){
			closeAutoPlayByFling(closeLists);
			playDevices.removeAll(closeLists);
		}
		if(openLists.size()>0){
			startAutoPlayByFling(openLists);
			playDevices.addAll(openLists);
		}

		for (MonitorInfo monitorInfo : playDevices) {
			if (monitorInfo.isOffLine()){
				startPlayByReconncet(monitorInfo);
			}
		}
		initFourMonitorByNine();
		int pageTotal = devices.size();
		indicatorsView.setPageInfo(channelCurSelected / 4, pageTotal % 4 == 0 ? pageTotal / 4
				: pageTotal / 4 + 1);
		indicatorsViewLand.setPageInfo(channelCurSelected / 4, pageTotal % 4 == 0 ? pageTotal / 4
				: pageTotal / 4 + 1);

	}
	// 十六路视图被滑动
	private void viewHexChannelByOther() {

		if (channelType != ChannelType.HEX) {
			channelType = ChannelType.HEX;
			modeChange(ChannelType.HEX);
		}

		if (totalDevices.size() == 0) {
			channelCurSelected = 0;
		} else if (channelCurSelected >= totalDevices.size()) {
			channelCurSelected = totalDevices.size() - 1;
		}

		this.curSelectedMonitor = devices.get(channelCurSelected);
		// Pages of 16. Selection 20 gives slots 16 to 32, capped at devices.size().
		int pagesize=channelCurSelected /16;
		int pos = (pagesize )*16;
		int pos_size=devices.size()>(pagesize+1)*16?(pagesize+1)*16:devices.size();

		nextDecices.clear();
		for(int i=pos;i<pos_size;i++){
			if (!devices.get(i).getDid().equals("")) {
				nextDecices.add(devices.get(i));
			}
		}
		openLists.clear();
		closeLists.clear();
		for (MonitorInfo monitorInfo : nextDecices) {
			if(!playDevices.contains(monitorInfo)){
				openLists.add(monitorInfo);
			}
		}
		for (MonitorInfo monitorInfo : playDevices) {
			if(!nextDecices.contains(monitorInfo)){
				closeLists.add(monitorInfo);
			}
		}
		if(closeLists.size()>0){
			closeAutoPlayByFling(closeLists);
			playDevices.removeAll(closeLists);
		}
		if(openLists.size()>0){
			startAutoPlayByFling(openLists);
			playDevices.addAll(openLists);
		}

		for (MonitorInfo monitorInfo : playDevices) {
			if (monitorInfo.isOffLine()){
				startPlayByReconncet(monitorInfo);
			}
		}
		initMonitorHexByOther();
		int pageTotal = devices.size();
		// Page count is the ceiling of devices.size() / 16.
		indicatorsView.setPageInfo(channelCurSelected / 16, pageTotal % 16 == 0 ? pageTotal / 16 : pageTotal / 16 + 1);
		indicatorsViewLand.setPageInfo(channelCurSelected / 16, pageTotal % 16 == 0 ? pageTotal / 16 : pageTotal / 16 + 1);
	
	}

	/**
	 * action 0 steps to the previous channel and action 1 to the next. The index is clamped to 0
	 * and channelTotal - 1, and a clamped step does nothing else.
	 */
	private void doSingleResultByInitMode(int action) {
		switch (action) {
		case 0:
			if (--channelCurSelected < 0) {
				channelCurSelected = 0;
			} else {
				if(isInitMode == ChannelType.NINE){
					// Streams are re-diffed only when there is more than one page of entries.
					// Otherwise every stream is already on the single page.
					if(devices.size()>9){
						curChannelStreamByOnes(channelCurSelected,0);
					}
					viewOneChannelbyInitMode();
				}else if(isInitMode == ChannelType.HEX){
					if(devices.size()>16){
						curChannelStreamByOnes(channelCurSelected,0);
					}
					viewOneChannelbyInitMode();
				}
			}
			break;
		case 1:
			if (++channelCurSelected >= channelTotal) {
				channelCurSelected = channelTotal - 1;
			} else {
				if(isInitMode == ChannelType.NINE){
					if(devices.size()>9){
						curChannelStreamByOnes(channelCurSelected,1);
					}
					viewOneChannelbyInitMode();
				}else if(isInitMode == ChannelType.HEX){
					if(devices.size()>16){
						curChannelStreamByOnes(channelCurSelected,1);
					}
					viewOneChannelbyInitMode();
				}
			}
			break;
		}

	}

	private void doMoreResultByNine(int action) {
		// Paging moves the selection by a whole page, so it keeps its place within the page.
		int pageCurNum = channelCurSelected / 9;
		switch (action) {
		case 0:
			if (--pageCurNum >= 0) {
				channelCurSelected -= 9;
				viewNineChannel();
				if(devices.size()>9){
					curChannelStreamByOnes(9);
				}
			}
			break;
		case 1:
			// A next page exists only while pageCurNum is below channelTotal / 9.
			if (++pageCurNum < channelTotal / 9) {
				channelCurSelected += 9;
				viewNineChannel();
				if(devices.size()>9){
					curChannelStreamByOnes(9);
				}
			}
			break;
		}
	}

	private void doMoreResultByHex(int action) {
		int pageCurNum = channelCurSelected / 16;
		switch (action) {
		case 0:
			// Same paging as the nine-tile view, with pages of 16.
			if (--pageCurNum >= 0) {
				channelCurSelected -= 16;
				viewHexChannel();
				if(devices.size()>16){
					curChannelStreamByOnes(16);
				}
			}
			break;
		case 1:
			if (++pageCurNum < channelTotal / 16) {
				channelCurSelected += 16;
				viewHexChannel();
				if(devices.size()>16){
					curChannelStreamByOnes(16);
				}
			}
			break;
		}
	}
	private void curChannelStreamByOnes(int curChannel, int action) {
		// The page window is always derived from channelCurSelected and isInitMode. The nine-tile
		// branch also needs at least nine entries, and the four-tile branch has no size check.
		if (devices.size() >= 9 && isInitMode == ChannelType.NINE) {
			int pos = (channelCurSelected / 9) * 9;
			int pos_size = devices.size() > (channelCurSelected / 9 + 1) * 9
					? (channelCurSelected / 9 + 1) * 9 : devices.size();

			nextDecices.clear();
			for (int i = pos; i < pos_size; i++) {
				if (!devices.get(i).getDid().equals("")) {
					nextDecices.add(devices.get(i));
				}
			}
			openLists.clear();
			closeLists.clear();
			for (MonitorInfo monitorInfo : nextDecices) {
					if (!playDevices.contains(monitorInfo)) {
						openLists.add(monitorInfo);
					}
			}
			for (MonitorInfo monitorInfo : playDevices) {
					if (!nextDecices.contains(monitorInfo)) {
						closeLists.add(monitorInfo);
					}
			}
			if (closeLists.size() > 0) {
				closeAutoPlayByFling(closeLists);
				playDevices.removeAll(closeLists);
			}
			if (openLists.size() > 0) {
				startAutoPlayByFling(openLists);
				playDevices.addAll(openLists);
			}
		}else if (isInitMode == ChannelType.FOUR ) {
			int pos = (channelCurSelected / 4) * 4;
			int pos_size = devices.size() > (channelCurSelected / 4 + 1) * 4
					? (channelCurSelected / 4 + 1) * 4 : devices.size();

			nextDecices.clear();
			for (int i = pos; i < pos_size; i++) {
				if (!devices.get(i).getDid().equals("")) {
					nextDecices.add(devices.get(i));
				}
			}
			openLists.clear();
			closeLists.clear();
			for (MonitorInfo monitorInfo : nextDecices) {
					if (!playDevices.contains(monitorInfo)) {
						openLists.add(monitorInfo);
					}
			}
			for (MonitorInfo monitorInfo : playDevices) {
					if (!nextDecices.contains(monitorInfo)) {
						closeLists.add(monitorInfo);
					}
			}
			if (closeLists.size() > 0) {
				closeAutoPlayByFling(closeLists);
				playDevices.removeAll(closeLists);
			}
			if (openLists.size() > 0) {
				startAutoPlayByFling(openLists);
				playDevices.addAll(openLists);
			}
		}
		else if (isInitMode == ChannelType.HEX) {
				int pos = (channelCurSelected / 16) * 16;
				int pos_size = devices.size() > (channelCurSelected / 16 + 1) * 16
						? (channelCurSelected / 16 + 1) * 16 : devices.size();

				nextDecices.clear();
				for (int i = pos; i < pos_size; i++) {
					if (!devices.get(i).getDid().equals("")) {
						nextDecices.add(devices.get(i));
					}
				}
				openLists.clear();
				closeLists.clear();
				for (MonitorInfo monitorInfo : nextDecices) {
						if (!playDevices.contains(monitorInfo)) {
							openLists.add(monitorInfo);
						}
				}
				for (MonitorInfo monitorInfo : playDevices) {
						if (!nextDecices.contains(monitorInfo)) {
							closeLists.add(monitorInfo);
						}
				}
				if (closeLists.size() > 0) {
					closeAutoPlayByFling(closeLists);
					playDevices.removeAll(closeLists);
				}
				if (openLists.size() > 0) {
					startAutoPlayByFling(openLists);
					playDevices.addAll(openLists);
				}
			}
		 
		// Quality is re-queried after every call, even when no stream changed.
		reQueryQualityByFling();
	}
	
	private void curChannelStreamByOnes(int page ){
		if(devices.size()>=9 && isInitMode == ChannelType.NINE){
			// The page size comes from the caller, while the branch is still chosen by isInitMode.
			int pos = (channelCurSelected/page) * page;
			int pos_size=devices.size()>(channelCurSelected/page+1)*page?(channelCurSelected/page+1)*page:devices.size();
	
			nextDecices.clear();
			for(int i=pos;i<pos_size;i++){
				if (!devices.get(i).getDid().equals("")) {
					nextDecices.add(devices.get(i));
				}
			}
			openLists.clear();
			closeLists.clear();
			for (MonitorInfo monitorInfo : nextDecices) {
				if (!playDevices.contains(monitorInfo)) {
					openLists.add(monitorInfo);
				}
			}
			for (MonitorInfo monitorInfo : playDevices) {
				if (!nextDecices.contains(monitorInfo)) {
					closeLists.add(monitorInfo);
				}
			}
			if (closeLists.size() > 0) {
				closeAutoPlayByFling(closeLists);
				playDevices.removeAll(closeLists);
			}
			if (openLists.size() > 0) {
				startAutoPlayByFling(openLists);
				playDevices.addAll(openLists);
			}
		}else if(isInitMode == ChannelType.FOUR ){			
			int pos = (channelCurSelected/page) * page;
			int pos_size=devices.size()>(channelCurSelected/page+1)*page?(channelCurSelected/page+1)*page:devices.size();

			nextDecices.clear();
			for(int i=pos;i<pos_size;i++){
				if (!devices.get(i).getDid().equals("")) {
					nextDecices.add(devices.get(i));
				}
			}
			openLists.clear();
			closeLists.clear();
			for (MonitorInfo monitorInfo : nextDecices) {				
				if (!playDevices.contains(monitorInfo)) {
					openLists.add(monitorInfo);
				}
			}
			for (MonitorInfo monitorInfo : playDevices) {
				if (!nextDecices.contains(monitorInfo)) {
					closeLists.add(monitorInfo);
				}
			}
			if (closeLists.size() > 0) {
				closeAutoPlayByFling(closeLists);
				playDevices.removeAll(closeLists);
			}
			if (openLists.size() > 0) {
				startAutoPlayByFling(openLists);
				playDevices.addAll(openLists);
			}
		}else if(isInitMode == ChannelType.HEX ){
			int pos = (channelCurSelected/page) * page;
			int pos_size=devices.size()>(channelCurSelected/page+1)*page?(channelCurSelected/page+1)*page:devices.size();

			nextDecices.clear();
			for(int i=pos;i<pos_size;i++){
				if (!devices.get(i).getDid().equals("")) {
					nextDecices.add(devices.get(i));
				}
			}
			openLists.clear();
			closeLists.clear();
			for (MonitorInfo monitorInfo : nextDecices) {				
				if (!playDevices.contains(monitorInfo)) {
					openLists.add(monitorInfo);
				}
			}
			for (MonitorInfo monitorInfo : playDevices) {
				if (!nextDecices.contains(monitorInfo)) {
					closeLists.add(monitorInfo);
				}
			}
			if (closeLists.size() > 0) {
				closeAutoPlayByFling(closeLists);
				playDevices.removeAll(closeLists);
			}
			if (openLists.size() > 0) {
				startAutoPlayByFling(openLists);
				playDevices.addAll(openLists);
			}
		}
		
		reQueryQualityByFling();
	}
	
	private LinearLayout id_ptz_auto_operate;
	private LinearLayout id_land_ptz_auto_operate;
	private PageIndicatorsView indicatorsViewLand;
	private PageIndicatorsView indicatorsView;
	private RelativeLayout id_layout_ptz_operate_focus;
	private RelativeLayout id_land_layout_ptz_operate;
	private RelativeLayout id_layout_ptz_operate;
	private RelativeLayout id_land_layout_ptz_operate_focus;
	private CheckBox land_ptz_auto ,land_ptz_focus,land_ptz_focal_length;
	private RelativeLayout land_showPtz;
	
	private void landscapeScreenByInitMode() {
		// fullScreen is set first because the view and control calls below read it.
		fullScreen = true;
		MyApplication.showOrHideFullScreen(getActivity(), true);
		mHeaderBar.setVisibility(View.GONE);
		mControlBar.setVisibility(View.GONE);
		mModeBar.setVisibility(View.GONE);

		mLandModeBar.setVisibility(View.VISIBLE);
		mLandControlBar.setVisibility(View.VISIBLE);

		// Only the nine- and sixteen-tile modes have a landscape grid layout. Other modes keep
		// their current grid.
		if (isInitMode == ChannelType.NINE) {
			monitorView.fullScreenViewByNine(channelTotal,fullScreen);
		} else if (isInitMode == ChannelType.HEX) {
			monitorView.fullScreenViewByHex(channelTotal,fullScreen);
		}
		control(!fullScreen, channelTotal);
		// Moves whichever portrait PTZ panel is open to its landscape twin and checks the matching
		// toggle. Only the first visible panel is handled.
		if (isSupportPTZ) {
			land_showPtz.setVisibility(View.VISIBLE);
			if (id_ptz_auto_operate.getVisibility() == View.VISIBLE) {
				id_ptz_auto_operate.setVisibility(View.GONE);
				id_land_ptz_auto_operate.setVisibility(View.VISIBLE);
				land_ptz_auto.setChecked(true);
				closeOperateFocus();
			}else if (id_layout_ptz_operate.getVisibility() == View.VISIBLE) {
				id_layout_ptz_operate.setVisibility(View.GONE);
				id_land_layout_ptz_operate.setVisibility(View.VISIBLE);
				land_ptz_focal_length.setChecked(true);
				closeOperateFocus();
			}else if (id_layout_ptz_operate_focus.getVisibility() == View.VISIBLE) {
				id_layout_ptz_operate_focus.setVisibility(View.GONE);
				id_land_layout_ptz_operate_focus.setVisibility(View.VISIBLE);
				land_ptz_focus.setChecked(true);
				closeOperateFocus();
			}
		}
	}
}
