/*
 * Singleton callback target for a device protocol layer: each result it receives becomes a
 * broadcast limited to the app's own package, with its own action and extras such as DID, channel
 * and result. Every callback sends through the static mcontext, so getInstance must have been
 * called with a context before the first callback arrives. Most callbacks pass values through
 * unchanged; a few reshape them first, remapping online status, turning a month bitmask into a
 * digit string, sorting and formatting day recordings, and converting network settings into
 * NetworkVO entries with integer addresses written as dotted text by longToIp2.
 */
package com.welteren.gcd10000.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welteren.gcd10000.core.P2PInterface.ISettingListenerByProtocol;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.entity.NetcfcVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingListenerByProcotol implements ISettingListenerByProtocol {

    final static String TAG = "SettingListenerByProcotol";

    private static SettingListenerByProcotol manager = null;

    /**
     * Set only by the first getInstance call; while it is null every callback fails at
     * mcontext.getPackageName().
     */
    public static Context mcontext;

    /**
     * 单例
     */
    public static synchronized SettingListenerByProcotol getInstance(Context context) {
        // Only the first call creates the instance and records its context; later calls return
        // that same object and drop their context.
        if (manager == null) {
            synchronized (SettingListenerByProcotol.class) {
                mcontext = context;
                manager = new SettingListenerByProcotol();
            }
        }
        return manager;
    }

    /**
     * 设备 ID           在线状态
     * 0                                 离线
     * 1                                 在线
     */
    public void vRetGetDeviceStatus(String DID, int status) {
        // Remaps the reported value: 0 (offline per the note above) becomes 1, while 1 and any
        // other value become 2, so receivers only ever see 1 or 2, never 0.
        int device_status = 2;
        switch (status) {
            case 0:
                device_status = 1;
                break;
            case 1:
                device_status = 2;
                break;
            default:
                device_status = 2;
                break;
        }
        Log.e("ByProcotol", " " + device_status);
        Intent friends = new Intent();
        friends.setAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        friends.setPackage(mcontext.getPackageName());
        friends.putExtra("status", device_status);
        friends.putExtra("DID", DID);
        mcontext.sendBroadcast(friends);
    }

    public void retAuth(String in_strDID, int resultCode, String in_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_AUTH");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("DID", in_strDID);
        i.putExtra("result", in_strResult);
        // A zero code adds no resultCode extra, so receivers reading it with a default see that
        // default when the code is zero.
        if (resultCode != 0) {
            i.putExtra("resultCode", resultCode);
        }
        mcontext.sendBroadcast(i);
    }

    public void retDeviceInfo(String in_strDID, DeviceInfoVO deviceInfoVO) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_DEVICEINFO");
        i.setPackage(mcontext.getPackageName());
        // Only the type name, channel count and software version come from the device info;
        // vendor, serial, limit and type are sent as empty strings. A null deviceInfoVO throws
        // here.
        i.putExtra("model", deviceInfoVO.szTypeName);
        i.putExtra("verdor", "");
        i.putExtra("serial_no", "");
        i.putExtra("channel", deviceInfoVO.channelSize);
        i.putExtra("version", deviceInfoVO.szSoftwareVersion);
        i.putExtra("limit", "");
        i.putExtra("dev_type", "");
        i.putExtra("DID", in_strDID);
        mcontext.sendBroadcast(i);

    }

    public void retDeviceCap(String in_strDID, String in_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_DEVICECAP");
        i.setPackage(mcontext.getPackageName());
        // SD support is always reported as no; the raw result string travels as the stream mask.
        i.putExtra("sd", "no");
        i.putExtra("support_mask_for_realstream", in_strResult);
        i.putExtra("DID", in_strDID);
        mcontext.sendBroadcast(i);

    }

    /**
     * 返回设置图像质量的结果
     *
     * @param in_strDID
     * @param channel
     */
    @Override
    public void retSetDeviceQuality(String in_strDID, String channel, String tmp_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("result", tmp_strResult);
        i.putExtra("DID", in_strDID);
        i.putExtra("channel", channel);
        mcontext.sendBroadcast(i);

    }

    /**
     * mediaType 1音频。2 视频
     */
    @Override
    public void retGetDeviceQuality(String in_strDID, String in_channel, int mediaType) {

        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("result", "ok");
        i.putExtra("DID", in_strDID);
        i.putExtra("channel", in_channel);
        ImageQualityVO vo = new ImageQualityVO();
        // The reported quality is fixed rather than read from the device: 6 when mediaType is 1, 5
        // otherwise, and result is always ok.
        int quality = 5;
        if (mediaType == 1) {
            quality = 6;
        }

        vo.getVideo().setQuality(String.valueOf(quality));
        i.putExtra("imageQuality", vo);
        mcontext.sendBroadcast(i);
    }

    /**
     * 返回打开监控通道的结果
     */
    public void retOpenStream(String in_strDID, String channel, String in_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_OPENSTREAM");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("DID", in_strDID);
        i.putExtra("channel", channel);
        i.putExtra("result", in_strResult);
        mcontext.sendBroadcast(i);
    }

    /**
     * 返回关闭监控通道的结果
     */
    public void retCloseStream(String in_strDID, String channel, String in_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_CLOSESTREAM");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("DID", in_strDID);
        i.putExtra("channel", channel);
        i.putExtra("result", in_strResult);
        mcontext.sendBroadcast(i);
    }

    /**
     * 返回启动设备语音对讲的结果
     */
    public void retAudioStart(String in_strDID, String channel, String in_strResult) {
        // Unlike the stream callbacks, this carries no DID extra, only channel and result; the
        // stop callback below does the same.
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_AUDIOSTART");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("channel", channel);
        i.putExtra("result", in_strResult);
        mcontext.sendBroadcast(i);
    }

    /**
     * 返回停止设备语音对讲的结果
     */
    public void retAudioStop(String in_strDID, String channel, String in_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("channel", channel);
        i.putExtra("result", in_strResult);
        mcontext.sendBroadcast(i);
    }

    /**
     * 返回设备是否存在录像的结果，X 轴的取值范围为（大小上月，上月，本月，下月，大小下月），表示时间范围。
     * Y 轴表示上述 5 个月内是否存在录像，如有录像则值为 1，否则为 0
     */
    public void retGetRecordInfoByMonth(String in_strDID, int recordInfo, String tmp_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("result", tmp_strResult);
        // -1 goes out as an int and any other value as a String, so receivers must handle both
        // types under queryResult.
        if (recordInfo == -1) {
            i.putExtra("queryResult", recordInfo);
        } else {
            // Reversing the binary digits puts the lowest bit first: 6 is 110 and becomes 011, so
            // character 0 stands for bit 0; leading zero bits vanish, so the string can be shorter
            // than five.
            StringBuilder buf = new StringBuilder(Integer.toBinaryString(recordInfo));
            i.putExtra("queryResult", buf.reverse().toString());
        }
        mcontext.sendBroadcast(i);
    }

    /**
     * 返回按天查询的录像列表，按开始时间排序，并把时间格式化为 "yyyyMMdd HH:mm:ss"
     */
    @Override
    public void retGetRecordinfoByDay(String in_strDID,
                                      ArrayList<RecordListVO> recordListVOs, String tmp_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
        i.setPackage(mcontext.getPackageName());
        // A null list sends only result, with no count or recordList extra.
        if (recordListVOs != null) {
            String count = String.valueOf(recordListVOs.size());
            i.putExtra("result", tmp_strResult);
            i.putExtra("count", count);
            // Sorting ascending by start time has to happen before the formatting loop, since
            // parseLong needs the plain digit string and would fail once spaces and colons are
            // added; a non-numeric start time throws NumberFormatException. The caller's list is
            // reordered in place.
            if (!recordListVOs.isEmpty() && recordListVOs.size() > 1) {
                Collections.sort(recordListVOs, new Comparator<RecordListVO>() {
                    @Override
                    public int compare(RecordListVO lhs, RecordListVO rhs) {
                        String ls = lhs.getStart_time();
                        String rs = rhs.getStart_time();
                        long longLs = Long.parseLong(ls);
                        long longRs = Long.parseLong(rs);
                        return (longLs < longRs ? -1 : (longLs == longRs ? 0 : 1));
                    }
                });
            }
            StringBuilder stringBuilder = new StringBuilder(20);
            for (RecordListVO recordListVO : recordListVOs) {
                // Each 14-digit value yyyyMMddHHmmss becomes yyyyMMdd HH:mm:ss: the space at 8
                // shifts the hour to positions 9 and 10, so the first colon lands at 11 and the
                // second at 14. A value shorter than 12 characters throws at one of the inserts.
                stringBuilder.setLength(0);
                stringBuilder.append(recordListVO.getStart_time());
                stringBuilder.insert(8, " ");
                stringBuilder.insert(11, ":");
                stringBuilder.insert(14, ":");
                // The new strings are written back into the same objects, so the caller's entries
                // change too.
                recordListVO.setStart_time(stringBuilder.toString());

                stringBuilder.setLength(0);
                stringBuilder.append(recordListVO.getEnd_time());
                stringBuilder.insert(8, " ");
                stringBuilder.insert(11, ":");
                stringBuilder.insert(14, ":");
                recordListVO.setEnd_time(stringBuilder.toString());
            }
            i.putExtra("recordList", recordListVOs);
        } else {
            i.putExtra("result", tmp_strResult);
        }
        mcontext.sendBroadcast(i);

    }

    /**
     * 返回启动指定时间远程录像回放的结果
     */
    @Override
    public void retPlaybackStart(String in_strDID, String tmp_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_PLAYBACK_START");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("result", tmp_strResult);
        mcontext.sendBroadcast(i);
    }

    /**
     * 返回关闭当前远程录像回放的结果
     */
    @Override
    public void retPlaybackClose(String in_strDID, String tmp_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("result", tmp_strResult);
        mcontext.sendBroadcast(i);
    }

    /**
     * Like playback start and close, only result is sent; no DID extra is attached.
     */
    @Override
    public void retPlaybackSeek(String in_strDID, String tmp_strResult) {
        Intent i = new Intent();
        i.setAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
        i.setPackage(mcontext.getPackageName());
        i.putExtra("result", tmp_strResult);
        mcontext.sendBroadcast(i);

    }

    /**
     * 把设备的网络配置转换为 NetworkVO 列表并广播
     *
     * @param netcfcVO
     * @param tmp_strResult
     */
    @Override
    public void getNetcfg(String in_strDID, NetcfcVO netcfcVO,
                          String tmp_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_GET_NETCFG");
        intent.setPackage(mcontext.getPackageName());
        intent.putExtra("DID", in_strDID);
        intent.putExtra("result", tmp_strResult);
        // A null config leaves out the network extra, so receivers get DID and result only.
        if (netcfcVO != null) {
            ArrayList<NetworkVO> list = new ArrayList<NetworkVO>();
            // Type 1 is sent as wired, with its numeric address fields converted by longToIp2; any
            // other type is wireless and uses the ready-made string fields. dhcp becomes true only
            // when it equals 1, and the list always holds one entry.
            if (netcfcVO.type == 1) {
                String type = "wire";
                String dhcp = "false";

                if (netcfcVO.dhcp == 1) {
                    dhcp = "true";
                }

                String ip = longToIp2(netcfcVO.ip);
                String netmask = longToIp2(netcfcVO.netmask);
                String gw = longToIp2(netcfcVO.gw);
                String mac = netcfcVO.mac;
                String dns1 = longToIp2(netcfcVO.dns1);
                String dns2 = longToIp2(netcfcVO.dns2);

                NetworkVO vo = new NetworkVO(type, dhcp, ip, netmask, gw, mac,
                        dns1, dns2);
                list.add(vo);
                intent.putExtra("network", list);

            } else {
                String type = "wireless";
                String dhcp = "false";

                if (netcfcVO.dhcp == 1) {
                    dhcp = "true";
                }

                String ip = netcfcVO.s_ip;
                String netmask = netcfcVO.s_netmask;
                String gw = netcfcVO.s_gw;
                String mac = netcfcVO.mac;
                String dns1 = netcfcVO.s_dns1;
                String dns2 = netcfcVO.s_dns2;

                NetworkVO vo = new NetworkVO(type, dhcp, ip, netmask, gw, mac,
                        dns1, dns2);
                list.add(vo);
                intent.putExtra("network", list);
            }
        }
        intent.putExtra("DID", in_strDID);
        mcontext.sendBroadcast(intent);
    }

    @Override
    public void getNetcardInfo(String in_strDID, int bValid, String tmp_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        intent.setPackage(mcontext.getPackageName());
        intent.putExtra("result", tmp_strResult);
        // Only bValid equal to 1 reports wifi; any other value gives an empty netcardType, and
        // apMode is always empty.
        if (bValid == 1) {
            intent.putExtra("netcardType", "wifi");
        } else {
            intent.putExtra("netcardType", "");
        }
        intent.putExtra("apMode", "");
        intent.putExtra("DID", in_strDID);
        mcontext.sendBroadcast(intent);

    }

    /**
     * Writes the low byte first, so the value is read as little-endian: 0x04030201 yields 1.2.3.4.
     * Bits above the low 32 are ignored, and the 0xFF mask keeps each part within 0 to 255 even
     * for negative input.
     */
    public String longToIp2(long ip) {
        StringBuilder sb = new StringBuilder();
        // 取低 8 位
        sb.append(ip & 0xFF).append(".");
        // 取中低 8 位
        sb.append((ip >> 8) & 0xFF).append(".");
        // 取中高 8 位
        sb.append((ip >> 16) & 0xFF).append(".");
        // 取高 8 位
        sb.append((ip >> 24) & 0xFF);
        return sb.toString();
    }
}
