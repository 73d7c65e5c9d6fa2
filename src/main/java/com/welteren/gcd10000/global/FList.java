/*
 * Keeps one registry of devices in two static collections that every instance shares: an ordered
 * list for access by position and a map keyed by DID for lookup. Most update methods find the
 * device in the list, change it in place and put it back in the map, so both collections must hold
 * the same objects for lookups to see the change. A separate static list holds channels queued for
 * live preview, and entries whose DID is no longer registered are dropped when the list is read.
 * insert and update start a background thread that asks DevicesManage to check the device's
 * status.
 */
package com.welteren.gcd10000.global;

import android.os.Handler;

import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lists
 */
public class FList {
    /**
     * Shared instance returned by getInstance; since all state below is static, objects made
     * through the public constructor see the same data.
     */
    private static FList manager = new FList();
    /**
     * Ordered device list; its indices are the positions that get, delete and setCloudDevNewInfo
     * take.
     */
    private static List<DeviceInfo> lists = new ArrayList<DeviceInfo>();
    /**
     * DID-to-device index kept beside lists so lookups by DID need no scan.
     */
    private static HashMap<String, DeviceInfo> maps = new HashMap<String, DeviceInfo>();
    /**
     * Device management mode flag, read and written only through the static accessors near the end
     * of the class.
     */
    private static boolean isDeviceMenegment=false;

    public FList() {

    }

    public static FList getInstance() {
        return manager;
    }
    /**
     * 用于暂存通道页面上需要播放的视频
     **/

    private static List<ChannelInfo> liveViewLists = new ArrayList<ChannelInfo>();
    //清除实时预览数据
    public void clearLiveViews(){
        if(liveViewLists != null)
            liveViewLists.clear();
    }
    //添加实时预览数据
    public void addLiveViewData(ChannelInfo channelInfo){
        if(liveViewLists != null)
            liveViewLists.add(channelInfo);
    }
    //获取实时预览数据，在移除其他设备数据
    public List<ChannelInfo> getLiveViewLists() {
        // Pruning first means callers never receive channels of devices removed from the registry
        // after they were queued.
        removeLiveViewLists();
        return liveViewLists;
    }

    /**
     * 移除liveViewLists中不属于本地设备的数据
     * */
    public void removeLiveViewLists(){
        if(liveViewLists.isEmpty()){
            return;
        }
        // Collects the channels to drop first and removes them afterwards, because removing from
        // liveViewLists while the for-each walks it would throw ConcurrentModificationException.
        List<ChannelInfo> channelInfos = new ArrayList<ChannelInfo>();
        for (ChannelInfo channelInfo:liveViewLists){
            if(!isLocalDevice(channelInfo.getDid())){
                channelInfos.add(channelInfo);
            }
        }

        // remove(Object) drops one equal entry per call; a channel queued twice is also collected
        // twice, so both copies go.
        for (ChannelInfo channelInfo:channelInfos){
            liveViewLists.remove(channelInfo);
        }
    }

    public int getLiveViewsSize(){
        return liveViewLists == null ? 0 : liveViewLists.size();
    }


    /**
     * The caller chooses T through an unchecked cast, and the live list itself is returned, so the
     * caller's edits change the registry directly.
     */
    @SuppressWarnings("unchecked")
    public <T extends DeviceInfo> List<T> list() {
        return (List<T>) lists;
    }

    @SuppressWarnings("unchecked")
    public <T extends DeviceInfo> HashMap<String, T> map() {
        return (HashMap<String, T>) maps;
    }

    @SuppressWarnings("unchecked")
    public <T extends DeviceInfo> T get(int position) {
        // Returns null for positions past the end; a negative position still reaches lists.get and
        // throws IndexOutOfBoundsException.
        return position >= lists.size() ? null : (T) lists.get(position);
    }

    public DeviceInfo getDeviceInfoById(String did){
        return maps.get(did);
    }

    /** The older screens' name for getDeviceInfoById: their devices are DeviceVOs. */
    public DeviceVO getDeviceVOById(String did){
        // The cast throws ClassCastException when the stored device is not a DeviceVO; an unknown
        // DID gives null.
        return (DeviceVO) maps.get(did);
    }

    public int getState(String did) {
        DeviceInfo deviceInfo = maps.get(did);
        // An unknown DID reports OFFLINE, the same value setAllOffLine writes.
        return deviceInfo == null ? Constants.DeviceState.OFFLINE : deviceInfo.getStatus();
    }

    /**
     * Updates the first list entry with this DID and puts it back in the map; a DID not in the
     * list changes nothing.
     */
    public void setChannelIsUsed(String did,int channelIsUsed,boolean used){
        if(maps == null){
            return;
        }

        for (DeviceInfo deviceInfo : lists) {
            if (deviceInfo.getDid().equals(did)) {
                deviceInfo.setChannelUsed(channelIsUsed,used);
                maps.put(did, deviceInfo);
                break;
            }
        }
    }

    /**
     * Marks every registered device OFFLINE in place; each put keeps its DID pointing at the same
     * object.
     */
    public void setAllOffLine() {
        if (lists.size() > 0) {
            for (DeviceInfo deviceInfo : lists) {
                deviceInfo.setStatus(Constants.DeviceState.OFFLINE);
                maps.put(deviceInfo.getDid(), deviceInfo);
            }
        }
    }

    /**
     * Stops at the first match; an unknown DID adds nothing, unlike put.
     */
    public void setState(String DID, int state) {
        if (maps == null) {
            return;
        }

        for (DeviceInfo deviceInfo : lists) {
            if (deviceInfo.getDid().equals(DID)) {
                deviceInfo.setStatus(state);
                maps.put(DID, deviceInfo);
                return;
            }
        }
    }

    public void setTooMany(String DID, boolean bTooMany) {
        if (maps == null) {
            return;
        }

    	for (DeviceInfo deviceInfo : lists) {
            if (deviceInfo.getDid().equals(DID)) {
                deviceInfo.setTooManyClient(bTooMany);
                maps.put(DID, deviceInfo);
                return;
            }
        }
    }

    /**
     * channel must be a decimal integer string, e.g. "4" sets a channel size of 4, and a
     * non-numeric string makes Integer.valueOf throw NumberFormatException; dev_type is set even
     * when it is null.
     */
    public void setChannelAndDevType(String DID, String channel, String dev_type) {
        if (maps == null) {
            return;
        }

    	for (DeviceInfo deviceInfo : lists) {
            if (deviceInfo.getDid().equals(DID)) {
            	if(channel != null)
            	{
            		deviceInfo.setChannelSize(Integer.valueOf(channel));
            	}
            	deviceInfo.setDevType(dev_type);
                maps.put(DID, deviceInfo);
                return;
            }
        }
    }

    public void setOpenMask(String DID, boolean bIsOpenMask) {
        if (maps == null) {
            return;
        }

    	for (DeviceInfo deviceInfo : lists) {
            if (deviceInfo.getDid().equals(DID)) {
                deviceInfo.setOpenMask(bIsOpenMask);
                maps.put(DID, deviceInfo);
                return;
            }
        }
    }

    /**
     * Nickname, user name and password are replaced together on the first device with this DID.
     */
    public void setDevNewInfo(String DID, String devName, String account,String password) {
        if (maps == null) {
            return;
        }

        for (DeviceInfo deviceInfo : lists) {
            if (deviceInfo.getDid().equals(DID)) {
                deviceInfo.setNickName(devName);
                deviceInfo.setUserName(account);
                deviceInfo.setPassWord(password);
                maps.put(DID, deviceInfo);
                return;
            }
        }
    }

    public void setValidPwd(String DID,boolean isValidPwd) {
        if (maps == null) {
            return;
        }

        for (DeviceInfo deviceInfo : lists) {
            if (deviceInfo.getDid().equals(DID)) {
            	deviceInfo.setValidPwd(isValidPwd); 
            	maps.put(DID, deviceInfo);
                return;
            }
        }
    }

    public int size() {
        return lists.size();
    }

    /**
     * deviceInfo and position must name the same entry: the map entry is removed by DID but the
     * list entry by index, so a mismatch leaves the two collections out of step. The handler then
     * gets an empty message with what 0.
     */
    public void delete(DeviceInfo deviceInfo, int position,Handler handler) {
        maps.remove(deviceInfo.getDid());
        lists.remove(position);
        handler.sendEmptyMessage(0);
    }
    public void delete(DeviceInfo deviceInfo, int position) {
        maps.remove(deviceInfo.getDid());
        lists.remove(position);
    }

    /**
     * For a DID already registered, only the status is copied onto the stored object and the
     * argument is discarded; otherwise it is appended and indexed.
     */
    public void put(DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            if (maps.containsKey(deviceInfo.getDid())) {
                setState(deviceInfo.getDid(), deviceInfo.getStatus());
            } else {
                maps.put(deviceInfo.getDid(), deviceInfo);
                lists.add(deviceInfo);
            }
        }

    }

    public void clear() {
        lists.clear();
        maps.clear();
    }

    /**
     * Prepends by setting the current entries aside, adding the new device first and re-appending
     * them, e.g. [A,B] plus C gives [C,A,B]; an existing DID would then appear twice in the list
     * while the map holds only the new object.
     */
    public void add(DeviceInfo deviceInfo) {
        List<DeviceInfo> list = new ArrayList<DeviceInfo>();
        list.addAll(lists);
        lists.clear();
        lists.add(deviceInfo);
        lists.addAll(list);
        list.clear();
        maps.put(deviceInfo.getDid(), deviceInfo);
    }
    /**追加设备到列表末尾，并在后台检查其在线状态*/
    public void insert(DeviceInfo deviceInfo) {
        // Appends to the end, then checks status off the calling thread using the DID captured in
        // a final local.
        lists.add(deviceInfo);
        final String did = deviceInfo.getDid();
        maps.put(did, deviceInfo);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        }).start();
    }

    public void update(DeviceInfo deviceInfo) {
        // Replaces the entry at the index of the matching DID; with no match the list is unchanged
        // but the map still gains the entry, so the device is found by DID without appearing in
        // the list.
        int i = 0;
        for (DeviceInfo f : lists) {
            if (f.getDid().equals(deviceInfo.getDid())) {
                lists.set(i, deviceInfo);
                break;
            }
            i++;
        }
        final String did = deviceInfo.getDid();
        maps.put(did, deviceInfo);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        }).start();
    }


    /**
     * Returns the stored device or null, not a boolean.
     */
    public DeviceInfo isDeviceInfo(String deviceDId) {
        return maps.get(deviceDId);
    }

    public DeviceVO isDeviceVO(String deviceDId) {
        return getDeviceVOById(deviceDId);
    }

    /**
     * 查询，是否是本地设备
     * */
    public boolean isLocalDevice(String did){
        DeviceInfo deviceInfo = isDeviceInfo(did);
        return deviceInfo != null;
    }

    /**刷新所有设备的在线状态*/
    public synchronized void updateOnlineState() {
        if (lists.size() > 0) {
            try {
                for (int i = 0; i < lists.size(); i++) {
                    final String deviceId = lists.get(i).getDid();
                    DevicesManage.getInstance().checkStatus(deviceId);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Prepends the given devices in their own order, e.g. existing [A] plus [B,C] gives [B,C,A],
     * then indexes each new one by DID.
     */
    public void addDevices(List<DeviceInfo> deviceInfos){
        List<DeviceInfo> list = new ArrayList<DeviceInfo>();
        list.addAll(lists);
        lists.clear();
        lists.addAll(deviceInfos);
        lists.addAll(list);
        list.clear();
        int size = deviceInfos.size();
        for (int i=0;i<size;i++){
            DeviceInfo deviceInfo = deviceInfos.get(i);
            maps.put(deviceInfo.getDid(), deviceInfo);
        }
    }

    /**
     * Picks the device by list position rather than by DID, then stores it under DID, so the entry
     * at position must have that DID for the map and list to agree.
     */
    public void setCloudDevNewInfo(String DID, String devName, String account,String password,int position) {
        if (maps == null) {
            return;
        }
        DeviceInfo deviceInfo = lists.get(position);
        deviceInfo.setNickName(devName);
        deviceInfo.setUserName(account);
        deviceInfo.setPassWord(password);
        maps.put(DID, deviceInfo);

    }
    // 是否设备管理模式
    public  static boolean isDeviceMenegment(){
        return isDeviceMenegment;
    }
    // 设置设备管理模式
    public static  void setDeviceMenegment(boolean isDevice){
        isDeviceMenegment = isDevice;
    }
    // 用于添加List
    public void putDevices(List<DeviceInfo> deviceInfos){
            lists.addAll(deviceInfos);
            for(DeviceInfo deviceInfo : deviceInfos)
            {
                maps.put(deviceInfo.getDid(), deviceInfo);
            }
    }

    //删除云设备
    public void deleteCloudDevice(DeviceInfo deviceInfo){
        // Removes by object equality from the list, so unlike delete it needs no position.
        maps.remove(deviceInfo.getDid());
        lists.remove(deviceInfo);
    }

    public void setAPDeicice(String DID,boolean isAPDevice){
        if (maps == null) {
            return;
        }
        for (DeviceInfo deviceInfo : lists) {
            if (deviceInfo.getDid().equals(DID)) {
                deviceInfo.setAPDevice(isAPDevice);
                maps.put(DID, deviceInfo);
                return;
            }
        }
    }
}
