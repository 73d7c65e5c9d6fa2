/*
 * Searches the local Wi-Fi network for devices and lists the new ones found. setUpView checks
 * Wi-Fi, builds the subnet broadcast address, arms a one-minute timeout, starts the radar sounds
 * and posts RADARDING_START, which points ShakeManager at that address with mHandler and runs a
 * 10-second search. Message 18 on mHandler carries a JSON reply with "ip" and "DID"; accepted
 * devices go into list and the adapter with a sound. Tapping a row opens the local or account add
 * screen with lan=1, and coming back clears the results and searches again. onStop cancels timers
 * and releases sounds, onResume rebuilds them, onDestroy stops the search and frees the multicast
 * lock.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.LanScanAdapter;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.module.scan.radar.SearchDevicesView;
import com.welteren.module.utils.PublicFunction;
import com.lingdian.common.tools.util.Tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * <li>说明：局域网扫描界面</li>
 */
public class DeviceLANScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = DeviceLANScanActivity.class.getSimpleName();
    /**
     * TIMEOUT_SHOWDIALOG and RADARDING_START go to mHandler; the two voice codes go to
     * voiceHandler, so the shared value 1 does not clash.
     */
    private static final int TIMEOUT_SHOWDIALOG = 2;
    private static final int RADARDING_START = 1;
    private static final int RADER_SCAN_VOICE = 1;
    private static final int SEARCH_OUT_VOICE = 2;
    private SearchDevicesView sdv_lan_scan;
    private ListView lv_lan_scan;
    private LanScanAdapter lanScanAdapter;
    /**
     * Shared with the adapter and read from the timeout timer's thread to decide whether anything
     * was found.
     */
    private List<DeviceVO> list = new ArrayList<DeviceVO>();
    private SharedPreferences session;//用户信息
    /**
     * Picks which add screen a tapped row opens.
     */
    private boolean isLocal;// 是否本地账号

    /**
     * SoundPool is sized to one more stream than this, nine in all.
     */
    private int deviceViewNum = 8;

    private SoundPool poolRadar; // 声音播放
    /**
     * Set by stopRadarVideo so onResume knows the pool must be rebuilt.
     */
    private boolean isVoiceReleased = false;
    // 雷达声音标识id
    private int radarVoiceId;
    private int deviceVoiceId;
    // 时长定时器
    Timer mTimer = null;
    // 60秒超时定时器
    Timer timeOutTimer = null;
    // 局域网广播地址
    InetAddress host;
    // 多播锁
    WifiManager.MulticastLock multicastLock;

    /**
     * Maps IP to DID so each address is listed once; cleared together with list before a rescan.
     */
    private Map<String, String> deviceMap = new HashMap<String, String>();
    private Handler voiceHandler = new Handler( new Handler.Callback() {

        @Override
        public boolean handleMessage( Message arg0 ) {
            switch ( arg0.what ) {
                case RADER_SCAN_VOICE:
                    // 循环播放雷达声音
                    poolRadar.play( 1, 1, 1, 0, -1, 1 );
                    break;
                case SEARCH_OUT_VOICE:
                    // Sample 2 played once (loop 0) for each new device.
                    poolRadar.play( 2, 1, 1, 0, 0, 1 );
                    break;
            }
            return false;
        }
    } );
    // 定时器，周期
    private Handler mHandler = new Handler( new Handler.Callback() {

        @Override
        public boolean handleMessage( Message arg0 ) {
            switch ( arg0.what ) {
                case RADARDING_START:
                    // Handed over on each start so search replies come back to this handler.
                    ShakeManager.getInstance().setHandler( mHandler );
                    // 设定搜索 10秒
                    ShakeManager.getInstance().setSearchTime( 10000 );
                    // Searches against the broadcast address computed by allowMulticast.
                    ShakeManager.getInstance().setAddress( host.getHostAddress() );
                    ShakeManager.getInstance().shaking();
                    break;
                case TIMEOUT_SHOWDIALOG:
                    viewDialog();
                    break;
                case 17:
                    Log.e( TAG, "测试是否显示" );
                    break;
                case 18:
                    // Replies are ignored until setUpView has started a search.
                    if ( isRadaring ) {
                        String jsonMsg = arg0.obj.toString();
                        if ( Tools.isEmpty( jsonMsg ) )
                            return false;
                        else {
                            // Malformed JSON or a missing "ip" or "DID" key lands in the catch,
                            // and that reply is dropped.
                            try {
                                Thread.sleep( 100 );
                                JSONObject json = new JSONObject( jsonMsg );
                                String ip = json.getString( "ip" );
                                String did = json.getString( "DID" );
                                // Devices FList already knows are not offered again.
                                if ( FList.getInstance().isDeviceVO( did ) != null )
                                    return false;
                                if ( Tools.isEmpty( did ) )
                                    return false;
                                // Same ID rules as DeviceAddLocalActivity: "ZWYZ" at indexes 1 to
                                // 4 and a length of 17 or 19.
                                if ( !"ZWYZ".equals( did.substring( 1, 5 ) ) )
                                    return false;
                                if ( did.length() != 19 && did.length() != 17 )
                                    return false;
                                // The first DID reported for an IP wins; later replies from it are
                                // skipped.
                                if ( deviceMap.containsKey( ip ) )
                                    return false;
                                deviceMap.put( ip, did );
                                Message msgplay = new Message();
                                msgplay.what = SEARCH_OUT_VOICE;
                                voiceHandler.sendMessage( msgplay );
                                // The listed entry carries only the user id and DID; the add
                                // screen receives just the DID.
                                DeviceVO deviceVO = new DeviceVO( NpcCommon.getUserID(
                                        DeviceLANScanActivity.this ), did );
                                list.add( deviceVO );
                                Log.i( TAG, "search-result:ip=" + ip + ",DID=" + did );
                                lanScanAdapter.update( list );
                            } catch ( Exception e ) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
            return false;
        }
    } );

    private boolean isRadaring = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_device_lan_scan );
        session = PreferenceManager.getDefaultSharedPreferences( this );
        isLocal = session.getBoolean( "isLocal", false );
        initTitleView();
        tv_page_title.setText( getString( R.string.lan_scan_device ) );
        initView();
        setUpView();
    }

    private void initView() {
        lv_lan_scan = (ListView) findViewById( R.id.lv_lan_scan );
        sdv_lan_scan = (SearchDevicesView) findViewById( R.id.sdv_lan_scan );
        // Lets the radar view draw itself; setUpView stops its animation again when Wi-Fi is off.
        sdv_lan_scan.setWillNotDraw( false );
        sdv_lan_scan.setSearching( true );
        lv_lan_scan.setOnItemClickListener( this );
        lanScanAdapter = new LanScanAdapter( this, list );
        lv_lan_scan.setAdapter( lanScanAdapter );
    }

    private void setUpView() {
        WifiManager mWifiManager = (WifiManager) getSystemService( Context.WIFI_SERVICE );
        if ( !mWifiManager.isWifiEnabled() ) {
            sdv_lan_scan.setSearching( false );
            Toast.makeShort( this, getString( R.string.wifi_not_connected ) );
        } else {
            host = allowMulticast();
            // The timeout is armed and the search posted before the sounds load, so searching does
            // not wait on audio.
            startTimaOut();
            initVoice();
            isRadaring = true;
        }
    }


    private void initVoice() {
        // Nine streams, music stream, quality 5.
        poolRadar = new SoundPool( deviceViewNum + 1, AudioManager.STREAM_MUSIC, 5 );
        isVoiceReleased = false;
        poolRadar.setOnLoadCompleteListener( new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete( SoundPool soundPool, int sampleId, int status ) {
                // The radar loop starts only once its sample has finished loading; the result
                // sound needs no such wait.
                if ( sampleId == radarVoiceId )
                    voiceHandler.sendEmptyMessage( RADER_SCAN_VOICE );
            }
        } );
        radarVoiceId = poolRadar.load( this, R.raw.device_search, 1 );
        deviceVoiceId = poolRadar.load( this, R.raw.search_result, 3 );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the sounds and re-arms the timeout only when a search had been running and
        // onStop released the pool.
        if ( isRadaring && isVoiceReleased ) {
            initVoice();
            excuteTimeOutTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // mTimer is set only by excuteTimer.
        if ( mTimer != null )
            mTimer.cancel();
        if ( timeOutTimer != null )
            timeOutTimer.cancel();
        stopRadarVideo();
    }

    private void stopRadarVideo() {
        if ( poolRadar != null ) {
            poolRadar.stop( radarVoiceId );
            poolRadar.stop( deviceVoiceId );
            // A released pool cannot play again, so the flag marks it for rebuilding.
            poolRadar.release();
            isVoiceReleased = true;
        }
    }

    public void startTimaOut() {
        excuteTimeOutTimer();
        // Posted from a new thread, but the handler runs RADARDING_START on the main looper it was
        // built on.
        new Thread() {
            public void run() {
                Message msg = new Message();
                msg.what = RADARDING_START;
                mHandler.sendMessage( msg );
            }
        }.start();
    }

    public void excuteTimeOutTimer() {
        timeOutTimer = new Timer();
        TimerTask mTask = new TimerTask() {
            @Override
            public void run() {
                // After one minute the dialog appears only if no device has been listed.
                if ( list.size() <= 0 ) {
                    Message message = new Message();
                    message.what = TIMEOUT_SHOWDIALOG;
                    mHandler.sendMessage( message );
                }
            }
        };
        timeOutTimer.schedule( mTask, 1 * 60000L );
    }

    public void excuteTimer() {
        mTimer = new Timer();
        TimerTask mTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = RADARDING_START;
                mHandler.sendMessage( message );
            }
        };
        // First start after 4 s, then every 5 s.
        mTimer.schedule( mTask, 4000L, 5000L );
    }

    private void viewDialog() {
        PublicFunction.showDialog( getResources().getString( R.string.alert_info ),
                getResources().getString( R.string.scan_time_out ),
                getResources().getString( R.string.ok ), null, this,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.dismiss();
                    }
                } );
    }

    // 使用广播方式实现搜索局域网IP
    private InetAddress allowMulticast() {
        InetAddress host = null;
        WifiManager wifiManager = (WifiManager) getSystemService( WIFI_SERVICE );
        if ( multicastLock == null )
            multicastLock = wifiManager.createMulticastLock( "multicast.test" );
        DhcpInfo info = wifiManager.getDhcpInfo();
        int broadcast = ( info.ipAddress & info.netmask ) | ~info.netmask;
        byte[] quads = new byte[4];
        // Takes the low byte first, so quads comes out in normal dotted order.
        for ( int k = 0; k < 4; k++ )
            quads[k] = (byte) ( ( broadcast >> k * 8 ) & 0xFF );
        // 锁定锁
        if ( !multicastLock.isHeld() )
            multicastLock.acquire();
        try {
            host = InetAddress.getByAddress( quads );
        } catch ( UnknownHostException e ) {
            // On failure the search is pointed at a null host.
            host = null;
            e.printStackTrace();
        }
        return host;
    }

    @Override
    public void onItemClick( AdapterView<?> adapterView, View arg1, int position, long arg3 ) {
        // Row positions match list because the adapter is fed the same list.
        DeviceVO deviceVO = list.get( position );
        if ( isLocal ) {
            Intent intent = new Intent( this, DeviceAddLocalActivity.class );
            intent.putExtra( "DID", deviceVO.getDid() );
            intent.putExtra( "lan", 1 );
            startActivityForResult( intent, 1 );
        } else {
            Intent intent = new Intent( this, DeviceAddActivity.class );
            intent.putExtra( "DID", deviceVO.getDid() );
            intent.putExtra( "lan", 1 );
            startActivityForResult( intent, 1 );
            Log.i( TAG, "itemClick" );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Either request code 1 or result code 1 triggers a fresh search; setUpView reuses the
        // existing multicast lock and builds a new sound pool.
        if ( requestCode == 1 || resultCode == 1 ) {
            list.clear();
            deviceMap.clear();
            lanScanAdapter.update( list );
            setUpView();
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the search before freeing the lock the search relied on.
        ShakeManager.getInstance().stopShaking();
        if ( multicastLock != null && multicastLock.isHeld() )
            multicastLock.release();
    }
}
