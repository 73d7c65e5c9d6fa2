/*
 * Shows a form for a device's ID, name, username and password, and either stores a new device or
 * updates a known one. onCreate reads the "DID", "isModify" and "lan" extras; with a DID and lan 0
 * it looks the device up in FList and pre-fills the form for editing, hiding the QR icon and
 * username row. Submit routes to modifyDevice or addDevice by isModify; each writes to DBManager,
 * then FList, then closes. The QR icon opens a scanner whose result fills the ID field, and a
 * broadcast receiver held for the activity's lifetime can also call modifyDevice.
 */
package com.welteren.gcd10000.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.module.scan.CaptureActivity;
import com.lingdian.common.tools.util.Tools;

/**
 * <li>说明： 添加本地设备界面</li>
 */
public class DeviceAddLocalActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DeviceAddLocalActivity.class.getSimpleName();
    private TextView tv_id_line, tv_username_line, tv_password_line;
    private LinearLayout ll_device_id, ll_device_username, ll_device_password;
    private ImageView iv_qr_code;
    private EditText et_device_id, et_device_name, et_device_username, et_device_password;
    private Button btn_submit;
    /**
     * Taken from the "isModify" extra; only this flag picks the submit path, not whether a device
     * was loaded.
     */
    private boolean isModify;//是否作为修改界面
    private Context mcontext;
    private SharedPreferences session;
    private String DID;
    /**
     * Loaded from FList in onCreate for editing, or built fresh in addDevice before saving.
     */
    private DeviceVO deviceVO;//修改之用
    /**
     * Read only when a DID is passed; DeviceLANScanActivity passes 1, which skips the edit
     * pre-fill and keeps the add layout with the ID filled in.
     */
    private int lan = 0;//局域网访问之用
    /**
     * Lets regFilter run its body once even though onCreate and initView both call it, and tells
     * onDestroy whether there is anything to unregister.
     */
    private boolean isRegFilter = false;// 注册过滤器

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_device_add );

        String title = getString( R.string.add_device );
        Intent intent = getIntent();
        mcontext = this;
        DID = intent.getStringExtra( "DID" );
        isModify = intent.getBooleanExtra( "isModify", false );
        initTitleView();
        hideRightOperate();
        session = PreferenceManager.getDefaultSharedPreferences( this );
        regFilter();
        initView();
        // A DID with lan 0 means editing; a DID with lan 1 only pre-fills the ID, which initView
        // already did.
        if ( !( Tools.isEmpty( DID ) ) ) {
            lan = intent.getIntExtra( "lan", 0 );
            if ( lan == 0 ) {
                title = getString( R.string.modify_device );
                // If no device matches, the layout stays in add mode but the title still reads as
                // modify.
                deviceVO = FList.getInstance().getDeviceVOById( DID );
                if ( deviceVO != null ) {
                    iv_qr_code.setVisibility( View.GONE );
                    ll_device_username.setVisibility( View.GONE );
                    tv_username_line.setVisibility( View.GONE );
                    String name = deviceVO.getName();
                    String password = deviceVO.getPassword();
                    et_device_id.setText( deviceVO.getDid() );
                    // The ID is locked because modifyDevice copies back only the name and password
                    // onto the loaded object.
                    et_device_id.setFocusable( false );
                    et_device_name.setText( name );
                    et_device_password.setText( password );
                }
            }
        }

        tv_page_title.setText( title );
    }


    /**
     * <li>说明：注册过滤器</li>
     */
    public void regFilter() {
        // Second call from initView returns here, so the receiver is registered only once.
        if ( isRegFilter )
            return;
        isRegFilter = true;
        IntentFilter param = new IntentFilter();
        param.addAction( "com.welteren.gcd10000.RET_MODIFY_PWD" );
        registerReceiver( receiver, param );
    }

    // 过滤器
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive( Context context, Intent intent ) {
            // Only an "ok" result acts, saving the current form through modifyDevice; every result
            // is logged first.
            if ( intent.getAction().equals( "com.welteren.gcd10000.RET_MODIFY_PWD" ) ) {
                String result = intent.getStringExtra( "result" );
                Log.e( TAG, "retModifyPwd:" + result );
                if ( "ok".equals( result ) ) {
                    modifyDevice();
                } else if ( "pwd".equals( result ) ) {
                } else if ( "usr".equals( result ) ) {
                }
            }
        }

    };

    /**
     * Looks up every view, forces the ID and password rows and their divider lines visible, and
     * wires the QR icon and submit button to onClick.
     */
    private void initView() {
        ll_device_id = (LinearLayout) findViewById( R.id.ll_device_id );
        ll_device_id.setVisibility( View.VISIBLE );
        ll_device_username = (LinearLayout) findViewById( R.id.ll_device_username );
        ll_device_password = (LinearLayout) findViewById( R.id.ll_device_password );
        ll_device_password.setVisibility( View.VISIBLE );
        iv_qr_code = (ImageView) findViewById( R.id.iv_qr_code );
        et_device_id = (EditText) findViewById( R.id.et_device_id );
        et_device_name = (EditText) findViewById( R.id.et_device_name );
        et_device_username = (EditText) findViewById( R.id.et_device_username );
        // Preset so the username check in addDevice passes unless the user clears it.
        et_device_username.setText( "admin" );
        et_device_password = (EditText) findViewById( R.id.et_device_password );
        tv_id_line = (TextView) findViewById( R.id.tv_id_line );
        tv_id_line.setVisibility( View.VISIBLE );
        tv_username_line = (TextView) findViewById( R.id.tv_username_line );
        tv_password_line = (TextView) findViewById( R.id.tv_password_line );
        tv_password_line.setVisibility( View.VISIBLE );
        btn_submit = (Button) findViewById( R.id.btn_submit );
        iv_qr_code.setOnClickListener( this );
        btn_submit.setOnClickListener( this );
        if ( !Tools.isEmpty( DID ) )
            et_device_id.setText( DID );
        regFilter();
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.iv_qr_code:
                getQRCode();
                break;
            case R.id.btn_submit:
                if ( isModify )
                    modifyDevice();
                else
                    addDevice();
                break;
        }
    }


    /**
     * The name must be non-empty; an empty password is accepted. Changes go onto the deviceVO
     * loaded in onCreate, saved to the database first and then to FList.
     */
    private void modifyDevice() {
        String name = et_device_name.getText().toString();
        String password = et_device_password.getText().toString();
        if ( Tools.isEmpty( name ) ) {
            Toast.makeShort( DeviceAddLocalActivity.this, getString( R.string.device_name_valid ) );
        } else {
            Log.i( TAG, "update device info" );
            deviceVO.setName( name );
            deviceVO.setPassword( password );
            DBManager.updateDevice( mcontext, deviceVO );
            FList.getInstance().update( deviceVO );
            Toast.makeShort( mcontext, getString( R.string.modify_device_success ) );
            finish();
        }
    }

    /**
     * Checks run in order and the first failure shows its toast with nothing saved. Example:
     * "AZWYZ1234567890AB" has "ZWYZ" at indexes 1 to 4 and length 17, so it passes the format
     * checks.
     */
    private void addDevice() {
        String did = et_device_id.getText().toString();
        String name = et_device_name.getText().toString();
        String username = et_device_username.getText().toString();
        String password = et_device_password.getText().toString();
        if ( Tools.isEmpty( did ) ) {
            Toast.makeShort( DeviceAddLocalActivity.this, getString( R.string.device_id_valid ) );
        } else if ( did.length() < 5 || !"ZWYZ".equals( did.substring( 1, 5 ) ) ) {
            Toast.makeShort( DeviceAddLocalActivity.this, getString( R.string.device_id_format ) );
        } else if ( did.length() != 19 && did.length() != 17 ) {
            Toast.makeShort( DeviceAddLocalActivity.this, getString( R.string.device_id_length ) );
        } else if ( Tools.isEmpty( name ) ) {
            Toast.makeShort( DeviceAddLocalActivity.this, getString( R.string.device_name_valid ) );
        } else if ( Tools.isEmpty( username ) ) {
            Toast.makeShort( DeviceAddLocalActivity.this,
                    getString( R.string.device_username_valid ) );
        } else if ( isExistDevice( did ) ) {
            Toast.makeShort( DeviceAddLocalActivity.this, getString( R.string.device_exists, "" ) );
        } else {
            Log.i( TAG, "add device info" );
            deviceVO = new DeviceVO();
            // Falls back to an empty user id when none is stored.
            deviceVO.setUserId( session.getString( "USER_ID", "" ) );
            deviceVO.setDid( did );
            deviceVO.setName( name );
            deviceVO.setUsername( username );
            deviceVO.setPassword( password );
            // Stored in the database before FList so the in-memory list matches the saved record.
            DBManager.addDevice( mcontext, deviceVO );
            FList.getInstance().insert( deviceVO );
            Toast.makeShort( mcontext, getString( R.string.add_device_success ) );
            finish();
        }
    }

    /**
     * Looks the ID up in both its plain and dashed forms. Example: "AZWYZ1234567890AB" is also
     * checked as "AZWYZ1-234567-890AB", and a dashed input is checked again with its dashes
     * removed.
     */
    private boolean isExistDevice( String did ) {
        boolean isExist = false;
        String did2 = "";
        // The plain branch needs at least 12 characters; addDevice only calls this after the
        // length check has passed.
        if ( did.contains( "-" ) ) {
            String[] array = did.split( "-" );
            for ( String str : array ) {
                did2 += str;
            }
        } else {
            did2 = did.substring( 0, 6 ) + "-" + did.substring( 6, 12 ) + "-"
                    + did.substring( 12 );
        }
        boolean isExist1 = FList.getInstance().isLocalDevice( did );
        boolean isExist2 = FList.getInstance().isLocalDevice( did2 );
        if ( isExist1 || isExist2 ) {
            isExist = true;
        }
        return isExist;
    }

    /**
     * <li>说明：打开二维码扫描界面
     */
    private void getQRCode() {
        Intent intent = new Intent( this, CaptureActivity.class );
        // Request code 300 is matched again in onActivityResult.
        startActivityForResult( intent, 300 );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // The scanner's success code is 200 rather than RESULT_OK; only that code with request 300
        // fills the ID field.
        if ( 200 == resultCode ) {
            if ( 300 == requestCode ) {
                if ( et_device_id != null )
                    et_device_id.setText( data.getStringExtra( "content" ) );
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws, hence the flag check.
        if ( isRegFilter )
            unregisterReceiver( receiver );
        super.onDestroy();
    }
}
