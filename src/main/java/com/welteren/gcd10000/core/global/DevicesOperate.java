/*
 * Parses command packets from a device: a 16-byte header gives a system code (bytes 0-3), a
 * command code (bytes 4-5) and a payload length (bytes 12-15), and UTF-8 text follows it. Command
 * 902 is handled here by passing its text to the registered settings listener, together with the
 * tag saved when cmd902 was sent to that device. All other commands go to DevicesManage.
 * setCallBack must run before replies arrive, or 902 replies are dropped.
 */
package com.welteren.gcd10000.core.global;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IReceiveSettingListener;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DevicesOperate
{
    private static final String TAG = "DevicesOperate";

    /**
     * Not volatile; getInstance holds the class lock for its whole body, so only one instance is
     * created.
     */
    private static DevicesOperate manager = null;
    /**
     * Static so the static receiveCmd can reach it; set only through setCallBack.
     */
    static IReceiveSettingListener mSettingListener = null;
    /**
     * One tag per device id, written by cmd902 and read when its reply arrives; each put and get
     * runs under the map's lock.
     */
    private static final Map<String, String> tag_902 = Collections.synchronizedMap(new HashMap<String, String>());

    private DevicesOperate() {
    }
    public synchronized static DevicesOperate getInstance()
    {
        if (manager == null) {
            synchronized (DevicesOperate.class) {
                manager = new DevicesOperate();
            }
        }
        return manager;
    }

    public void setCallBack(IReceiveSettingListener iSettingListener){
        // The listener is stored in both places, so 902 replies handled here and other commands
        // handled by DevicesManage reach the same object.
        mSettingListener = iSettingListener;
        DevicesManage.mSettingListener = iSettingListener;
    }
    public static void receiveCommand(String in_strDID, byte[] in_pData)
    {
        // Anything shorter than the header is dropped.
        if(in_pData == null || in_pData.length < 16)
        {
            return ;
        }
        int iSysCode = PublicFunction.getLong(in_pData, 0, 3);
        int iCmdCode = PublicFunction.getLong(in_pData, 4, 5);
        int iCmdLength = PublicFunction.getLong(in_pData, 12, 15);
        // The payload must be non-empty and fit after the header, e.g. a 40-byte packet allows at
        // most 24 bytes.
        if(iCmdLength <= 0 || iCmdLength > in_pData.length - 16)
        {
            return ;
        }

        String tmp_strResult;
        try
        {
            tmp_strResult = new String(in_pData, 16, iCmdLength, "UTF-8");
        }
        catch(Exception e)
        {
            // A decoding failure is logged and the packet dropped.
            e.printStackTrace();
            Utils.showLog(6, TAG, e.toString());
            return ;
        }

        // Command 500 carries the raw packet along with its text
        byte[] byteData = null ;
        if(500 == iCmdCode)
        {
            byteData = in_pData;
        }

        // Command 902 is handled here, all others go to DevicesManage
        if(902 != iCmdCode){
            // byteData is passed as a one-element array; it is null for every command except 500.
            DevicesManage.receiveCmd(in_strDID, iSysCode, iCmdCode, iCmdLength, tmp_strResult, new byte[][] { byteData });
        }else {
            DevicesOperate.receiveCmd(in_strDID, iSysCode, iCmdCode, iCmdLength, tmp_strResult );
        }
    }
    /**
     * Does nothing without a listener or when the system code differs from the fixed value; any
     * command code other than 902 falls through the switch.
     */
    private static void receiveCmd(String in_strDID, int iSysCode, int iCmdCode, int iCmdLength, String tmp_strResult ) {
        if(mSettingListener == null){
             return ;
        }
        if (-16776797 == iSysCode) {

            switch (iCmdCode) {
                case 902: {
                    // tag_902 keeps one slot per device, so the reply carries the tag of that
                    // device's latest cmd902 call.
                    mSettingListener.getSetConfigByHttp(in_strDID, tmp_strResult, tag_902.get(in_strDID));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Saves the tag before sending so a fast reply already finds it; the text is encoded with the
     * platform default charset, and the result of sendCommand is returned unchanged.
     */
    public int cmd902 (String did, String http, String tag){
        tag_902.put(did, tag);
        byte[] httpData = http.getBytes();
        return P2PNewDev.getInstance().sendCommand(did, 902, httpData, httpData.length);
    }

}
