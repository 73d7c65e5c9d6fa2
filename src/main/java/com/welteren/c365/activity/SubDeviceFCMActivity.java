/*
 * Lets the user save a device ID and then subscribe or unsubscribe that device's event channel for
 * this app's Firebase token. onCreate loads the saved ID and token, and Initialize_All then runs a
 * fixed chain. It initializes NDT_API once, asks one of the QueryDID servers for a reply, and
 * parses that reply with Split_String into SubDID, SubNum and a server clock. It then calls
 * WiPN_ChkSubscribe to learn what is subscribed and sets the switch to match. Later switch toggles
 * and the Save button call WiPN_Subscribe or WiPN_UnSubscribe, which rotate over SubDID. Every
 * command is encrypted with gEncDecKey, every reply is decrypted with it, and all log text reaches
 * the screen through updateLog and myHandler.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.torbemex.client.WiPN_StringEncDec;
import com.welteren.c365.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.torbemex.ndt.NDT_API;
import com.torbemex.ndt.st_NDT_NetInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SubDeviceFCMActivity extends Activity {
    public static boolean WRITE_LOG_TO_FILE = true;
    private static final Lock _mutex = new ReentrantLock(true);
    private static final int PROGRESS_DIALOG = 1; // Progress Dialog ID

    /**
     * Set to the activity in onCreate; replaced each time an instance is created.
     */
    private static Context context;
    /**
     * Serves both as the SharedPreferences file name and as the APP= field of every
     * subscribe-server command.
     */
    public static String gAPP_Name = "P6SPro";
    /**
     * Filled once in onCreate from FirebaseInstanceId and sent as the INFO= field of every
     * subscribe, unsubscribe and check command.
     */
    public static String FCM_Token = "";
    /**
     * Passed unchanged as the last argument of every NDT_PPCS_SendTo call.
     */
    private int mode = 1;

    private EditText editTextDID;
    private EditText editEventCH;
    private TextView logText;
    private Switch SwitchBtn;
    private Button queryBtn, edit_did_btn, showLogBtn, cleanLogBtn;
    private ScrollView scrollView1;
    private ProgressDialog progress;
    int progressValue = 0;

    /**
     * Device ID, persisted under the "DPS_DID" preference key; an empty value skips the query in
     * Initialize_All.
     */
    private String gDID;
    /**
     * Guards NDT_PPCS_Initialize, so it is retried on each Initialize_All until one call succeeds
     * and is never run again after that.
     */
    private boolean ndtInitSuccess;
    /**
     * Channel sent as CH=; it starts at 0, and Initialize_All swaps it briefly to unsubscribe
     * other channels.
     */
    private long gEventCH = 0;
    /**
     * Becomes true only when a query reply containing "Subs=" has been parsed; the subscription
     * check and the switch actions wait for it.
     */
    private boolean querySuccess;
    /**
     * Server clock taken from the hex UTCT= field; elapsed milliseconds divided by 1000 are added
     * to it, so it is handled as seconds.
     */
    private long UTCTServerTime;
    /**
     * Local time in milliseconds when the last reply arrived; paired with UTCTServerTime to
     * estimate the server's current time.
     */
    private long gRecvTime;
    /**
     * Passed to NDT_PPCS_Initialize and also copied into gEncDecKey.
     */
    private String aes128key="YOUR_AES_KEY_16B";
    private CompoundButton.OnCheckedChangeListener swListener;
    /**
     * Handed as is to NDT_PPCS_Initialize.
     */
    private String initString =
            "EBGAEDBDKJJAGMJDEEGBFDEPHKMLHFIIHEAIBAGHEBJNPFKGGBBCGLPDDGKDNJPFBAILKECCLFNIEICPNNILJHEHNALHBEHDBFHIDHFPILOEBNGAFG";

    /**
     * Query servers; WiPN_Query begins at a random entry and moves forward through the array.
     */
    private final String[] QueryDID = {
            "ZWGLS-000003-NKFYH",
            "ZWGLS-000004-SEJDY",
            "ZWGLS-000005-YYWRS",
            "ZWGLS-000006-MFWFU",
            "ZWGLS-000007-FEHRJ",
            "ZWGLS-000008-FVHDH",
    };

    /**
     * Encrypts each outgoing command and decrypts each reply, all with gEncDecKey.
     */
    private WiPN_StringEncDec iPNStringEncDec = new WiPN_StringEncDec();
    /**
     * The same key is used in both directions, so a key change affects encryption of commands and
     * decryption of replies alike.
     */
    private String gEncDecKey = aes128key;// this can modify by developer, length 16 byte
    /**
     * Sent as the AG= field of every subscribe-server command.
     */
    private String AG_Name = "FCM";
    /**
     * DID to channel map, rebuilt by WiPN_ChkSubscribe; values are stored only after an isInteger
     * check, so the parseInt calls in Initialize_All accept them.
     */
    Map<String, String> gSubscribed_DID_CH = new HashMap<String, String>();
    /**
     * Counts consecutive receive errors -27, -29 or -3 on one handle; the third one in a row ends
     * the wait on that handle. It is shared by all four server calls.
     */
    int count = 0;
    /**
     * Handles returned by NDT_PPCS_SendTo; a negative value means no send succeeded.
     */
    private int QueryHandle = -1, SubHandle = -1;
    /**
     * Created and acquired in onPause, released and cleared in onPostResume or onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Decrypted query reply; Initialize_All empties it first, so a stale reply cannot pass the
     * "Subs=" test.
     */
    private String QSResponse = "";
    private String SubServerResponse = "";
    /**
     * Subscribe-server list from Split_String; each subscribe-server call returns -1 at once while
     * SubNum is at most 0 or SubDID is null.
     */
    private String[] SubDID = null;
    private int SubNum = 0;
    /**
     * Cleared at the start of every WiPN_ChkSubscribe and set by Initialize_All on an exact DID
     * and channel match; Save reads it to decide whether to unsubscribe the old DID.
     */
    private boolean gDID_Subscribed = false;

    /**
     * Built with the no-argument constructor while the activity is being constructed, so it
     * handles messages on the main thread; this is where updateLog text is turned into visible log
     * lines.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String str = "";
            if (bundle != null)
                str = bundle.getString("data", "");
            if (str.equals("Query Fail")) {
            } else if (str.equals("Query Success")) {
            } else if (str.equals("Enable Button")) {
                // Rewriting what to 2 keeps an "Enable Button" message out of the log text.
                msg.what = 2;
            }
            // what 0 comes from updateLog with null or empty text and appends a blank line; what 1
            // appends the bundled text.
            switch (msg.what) {
                case 0:
                    SubDeviceFCMActivity.this.log("");
                    break;
                case 1:
                    SubDeviceFCMActivity.this.log(str);
                    break;
                case 2:
                    break;
                default:
                    break;
            }
        }
    };

    Dialog customDialog;
    public View.OnClickListener btnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.edit_did_btn:
                    // The button label doubles as the edit state. "Edit" unlocks the DID field,
                    // and the switch is disabled so no subscribe or unsubscribe can run while the
                    // ID is being changed.
                    if (edit_did_btn.getText().toString().equalsIgnoreCase("Edit")) {
                        editTextDID.setEnabled(true);
                        SwitchBtn.setEnabled(false);
                        editTextDID.requestFocus();
                        edit_did_btn.setText("Save");
                    } else {
                        // Save is ignored unless the entry has 14 to 20 characters, and the field
                        // then stays editable; for example "ZWGLS-000003-NKFYH" has 18 characters
                        // and is accepted.
                        if (editTextDID.getText().length() < 14 || editTextDID.getText().length() > 20)
                            return;
                        // The old DID is unsubscribed before gDID is overwritten. The comparison
                        // ignores case, so changing only the case of the ID keeps the existing
                        // subscription.
                        if (gDID_Subscribed && !gDID.equalsIgnoreCase(editTextDID.getText().toString())) {
                            WiPN_UnSubscribe(gDID, FCM_Token);
                        }
                        // Stored upper-cased, so later exact matches against server list keys use
                        // the upper-case form.
                        gDID = editTextDID.getText().toString().toUpperCase();

                        SwitchBtn.setEnabled(true);
                        editTextDID.setEnabled(false);

                        // Persisting the ID lets onCreate and findview restore it on the next
                        // launch.
                        SharedPreferences settings = getSharedPreferences(SubDeviceFCMActivity.gAPP_Name, MODE_PRIVATE);
                        android.content.SharedPreferences.Editor PE = settings.edit();
                        PE.putString("DPS_DID", gDID);
                        PE.commit();

                        edit_did_btn.setText("Edit");
                        // Clearing the flag makes Initialize_All run the subscription check only
                        // if its fresh query for the new DID succeeds.
                        querySuccess = false;
                        Initialize_All();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Runs the chain of NDT init, query, reply parse and subscription check, and returns the code
     * of whichever step ran last. Each caller shown enters with querySuccess false, so a true
     * value inside this method always comes from this call's own query.
     */
    private int Initialize_All() {
        int ret = 0;
        this.QSResponse = "";
        if (!ndtInitSuccess) {
            ret = NDT_API.NDT_PPCS_Initialize(initString, 0, null, aes128key);
            if ((ret != 0) && (ret != -1)) {// -1 is accepted as success as well
                this.updateLog("NDT_PPCS_Initialize fail, ret:" + ret + ", 请查看 NDT 错误码");
            } else {
                this.updateLog("NDT_PPCS_Initialize Success");
                ndtInitSuccess = true;
            }
        }
        if (ndtInitSuccess) {
            // With no DID saved, nothing is queried and querySuccess stays false, so the switch is
            // only re-armed.
            if (0 < gDID.length()) {
                ret = WiPN_Query(this.gDID, this.QueryDID);
                // A non-negative return is only a handle that was sent; the receive may still have
                // failed, which is why the reply text is also checked.
                if (ret >= 0) {
                    // The test is >= 0, so "Subs=" at the very start of the reply counts as a
                    // successful query.
                    if (QSResponse.indexOf("Subs=") >= 0) {
                        Split_String(QSResponse);
                        querySuccess = true;
                    } else {
                        this.updateLog("WiPN_Query fail, ret:" + ret + ", 请查看错误码");
                        this.updateLog(QSResponse);
                    }
                } else {
                    this.updateLog("WiPN_Query fail, ret:" + ret + ", 请查看错误码");
                }
            }
        }
        // Detaching the listener lets setChecked below move the switch without firing a subscribe
        // or unsubscribe call; it is re-attached at the end.
        SwitchBtn.setOnCheckedChangeListener(null);

        if (querySuccess) {
            // ret is replaced here, so the method's return value now reflects the check, not the
            // query.
            ret = this.WiPN_ChkSubscribe(this.gDID, FCM_Token);
            if (ret >= 0) { // subscription check succeeded
                boolean flagSub = false;
                // Get a set of the entries
                Set<String> keys = gSubscribed_DID_CH.keySet();

                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = gSubscribed_DID_CH.get(key);
                    // A match needs both the DID and the channel. With the map {"A":"0","B":"2"},
                    // gDID "A" and gEventCH 0, entry A checks the switch and entry B is
                    // unsubscribed with CH=2.
                    if (key.equals(gDID) && (Integer.parseInt(value) == gEventCH)) {
                        updateLog("DID:" + gDID + ", EventCH:" + gEventCH + " 已訂閱.");
                        flagSub = true;
                        SwitchBtn.setEnabled(true);
                        SwitchBtn.setChecked(true);
                        gDID_Subscribed = true;
                    } else {
                        // Every listed DID other than the current DID and channel is unsubscribed
                        // for this token. The unsubscribe command uses the channel listed for that
                        // entry, and gEventCH is restored afterwards.
                        long curEventCH = gEventCH;
                        gEventCH = Integer.parseInt(value);
                        this.WiPN_UnSubscribe(key, FCM_Token);
                        gEventCH = curEventCH;
                    }
                }
                // When no entry matched, the switch is still enabled but left off, so the user can
                // subscribe from it.
                if (!flagSub) {
                    SwitchBtn.setEnabled(true);
                    SwitchBtn.setChecked(false);
                    updateLog("DID:" + gDID + ", EventCH:" + gEventCH + " 尚未訂閱.");
                }
            } else {
                this.updateLog("WiPN_ChkSubscribe fail, ret:" + ret + ", 请查看 NDT 错误码");
            }
        }

        // Every path through this method ends here, and this is also where the switch first gets
        // swListener after onCreate.
        SwitchBtn.setOnCheckedChangeListener(swListener);
        return ret;
    }

    /**
     * Appends one line to the on-screen log; the scroll to the bottom is queued with post, so it
     * runs in a later pass after the append.
     */
    private void log(String msg) {
        logText.append(msg + "\n");
        scrollView1.post(new Runnable() {
            public void run() {
                scrollView1.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fcm_activity_main);
        // The saved DID is loaded before findview, because findview picks locked or editable
        // fields from it.
        context = this;

        SharedPreferences settings;
        settings = getSharedPreferences(SubDeviceFCMActivity.gAPP_Name, MODE_PRIVATE);
        gDID = settings.getString("DPS_DID", ""); // 讀取設備序號
        findview();

        // The token is read only once here and reused by every later command.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("FCM", "Token:" + refreshedToken);
        FCM_Token = refreshedToken;

        // swListener is assigned after findview has run; Initialize_All at the end of onCreate
        // installs it on the switch.
        swListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If the earlier query failed, a toggle first retries the whole chain; if that
                // retry also fails, the switch stays in its new position and nothing is sent.
                if (!querySuccess) {
                    Initialize_All();
                }
                if (querySuccess) {
                    // The new switch position chooses the action: on subscribes gDID, off
                    // unsubscribes it, both with the current gEventCH.
                    if (isChecked) {//enable subscribe
                        WiPN_Subscribe(gDID, FCM_Token);
                    } else { //disable subscribe (unsubscribe)
                        WiPN_UnSubscribe(gDID, FCM_Token);
                    }
                }
            }
        };

        // The library version is logged first; the flags are then reset so Initialize_All runs
        // both NDT init and the query.
        this.showApi();
        ndtInitSuccess = false;
        querySuccess = false; // query result success
        Initialize_All();
    }

    private void showApi() {
        // A one-element array serves as the output parameter for the numeric version; only the
        // returned string is logged.
        int[] Version = new int[1];
        String verString = NDT_API.NDT_PPCS_GetAPIVersion(Version);
        this.updateLog(verString);
    }

    public void NetworkDetect() {
        this.updateLog("NDT_NetInfo:");
        st_NDT_NetInfo NetInfo = new st_NDT_NetInfo();
        // Fills NetInfo in place; 3000 is passed as the detection time limit.
        NDT_API.NDT_PPCS_NetworkDetect(NetInfo, 3000);
        this.updateLog("My Lan IP:" + NetInfo.getLanIP() + " Port=" + NetInfo.getLanPort());
        this.updateLog("My Wan IP:" + NetInfo.getWanIP() + " Port=" + NetInfo.getWanPort());
        // Only 1 prints "Yes", and only 0 adds the warning, so any other value prints "No" with no
        // warning.
        this.updateLog("Server Hello Ack: " + ((1 == NetInfo.bServerHelloAck) ? "Yes" : "No"));
        if (0 == NetInfo.bServerHelloAck) {
            this.updateLog("*** Warning!! CS didn't response!!");
        }
    }

    /**
     * Finds the views, wires the buttons to btnClick and sets the start state: a saved DID locks
     * both fields and shows "Edit", while an empty one leaves them editable with "Save" and the
     * switch disabled.
     */
    public void findview() {// 初始化 View 元件
        editEventCH = (EditText) findViewById(R.id.EventCHEdit);

        editTextDID = (EditText) findViewById(R.id.didEdit);
        logText = (TextView) findViewById(R.id.logText);
        scrollView1 = (ScrollView) findViewById(R.id.scrollView1);

        queryBtn = (Button) findViewById(R.id.query_btn);
        SwitchBtn = (Switch) findViewById(R.id.Switch_btn);
        edit_did_btn = (Button) findViewById(R.id.edit_did_btn);
        showLogBtn = (Button) findViewById(R.id.show_log_btn);
        cleanLogBtn = (Button) findViewById(R.id.clean_log_btn);

        queryBtn.setOnClickListener(btnClick);
        showLogBtn.setOnClickListener(btnClick);
        cleanLogBtn.setOnClickListener(btnClick);
        edit_did_btn.setOnClickListener(btnClick);

        if (0 < gDID.length()) {
            editTextDID.setText(gDID);
            editTextDID.setEnabled(false);
            editEventCH.setEnabled(false);
            edit_did_btn.setText("Edit");
            SwitchBtn.setEnabled(true);
            SwitchBtn.setOnCheckedChangeListener(swListener);
        } else {
            editTextDID.setText("");
            editTextDID.setEnabled(true);
            editEventCH.setEnabled(true);
            edit_did_btn.setText("Save");
            SwitchBtn.setEnabled(false);
            editTextDID.requestFocus();
        }
    }

    /**
     * Parses a reply such as "Subs=2,SRV-A,SRV-B,UTCT=0x1A&". The count is the text between '='
     * and the first comma ("2"). The list runs from after that comma to just before ",UTCT="
     * ("SRV-A,SRV-B"), and the time is read as hex 1A, which is 26.
     */
    public void Split_String(String _QSResponse) {
        Log.v("Main", "Split_String:" + _QSResponse);
        // These are reset first, so any early return leaves no subscribe servers and each
        // subscribe-server call then returns -1.
        SubNum = 0;
        SubDID = null;
        //先找到Subs的字段
        int index = _QSResponse.indexOf("Subs=");
        if (index < 0) {
            return;
        }
        String SubscribeServerString = _QSResponse.substring(index);
        System.out.println("SubscribeServerString = " + SubscribeServerString);

        int startNum = SubscribeServerString.indexOf("=");
        int endNum = SubscribeServerString.indexOf(",");
        // Needs a comma after the '=' so the count field has an end; a reply like "Subs=2" with no
        // comma stops here.
        if (endNum <= startNum) {
            return;
        }
        int num;
        try {
            num = Integer.valueOf(SubscribeServerString.substring(startNum + 1, endNum)).intValue();
        } catch (NumberFormatException e) {
            return;
        }
        System.out.println("SubNum = " + num);

        //IndexUTCT
        int indexUTCT = SubscribeServerString.indexOf("UTCT=");
        // Stops when "UTCT=" is missing (indexOf gives -1) or when the list between the count's
        // comma and the comma before "UTCT=" would be empty.
        if (indexUTCT - 1 < endNum + 1 || indexUTCT - 1 > SubscribeServerString.length()) {
            return;
        }

        String subDidString = SubscribeServerString.substring(endNum + 1, indexUTCT - 1);//去除逗号,到UTCT开始的位置就是sub列表
        System.out.println("subDidString = " + subDidString);
        String[] dids = subDidString.split(",");
        SubDID = dids;
        // The count is clamped to the list length, so index arithmetic over SubDID stays in range.
        // A header of 3 with two IDs gives 2, and a negative header gives 0.
        SubNum = Math.max(0, Math.min(num, dids.length));

        UTCTServerTime = parseServerTime(_QSResponse, UTCTServerTime);
        System.out.println("UTCT:" + UTCTServerTime);
    }

    /**
     * Skips seven characters past the start of "UTCT=", which covers "UTCT=0x", and reads hex up
     * to the last '&'. For "UTCT=0x1A&" the result is 26. A missing field or bad hex returns
     * current, so the earlier clock is kept.
     */
    private static long parseServerTime(String response, long current) {
        int indexUTCT = response.indexOf("UTCT=");
        int Lastindex = response.lastIndexOf("&");
        if (indexUTCT < 0 || Lastindex < indexUTCT + 7) {
            return current;
        }
        try {
            return Long.parseLong(response.substring(indexUTCT + 7, Lastindex), 16);
        } catch (NumberFormatException e) {
            return current;
        }
    }

    /**
     * Cuts from just after name up to the first '&' of the whole response. "RET=OK&UTCT=0x1A&"
     * gives "OK", but if another field comes before name, the end lies before the start and null
     * is returned.
     */
    private static String responseField(String response, String name) {
        int start = response.indexOf(name);
        int end = response.indexOf("&");
        if (start < 0 || end < start + name.length()) {
            return null;
        }
        return response.substring(start + name.length(), end);
    }

    private static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Sends the encrypted "DID=<id>&" command in a zeroed 256-byte buffer, always sending all 256
     * bytes, to one query server, then waits for its reply. It returns the handle used, or a
     * negative send code when no server accepted the send. The handle is returned even when the
     * receive fails, and only QSResponse shows whether a reply arrived.
     */
    public int WiPN_Query(String _Device_DID, String[] _QS_DID) {
        QueryHandle = -1;
        byte[] Enc = new byte[256];
        Arrays.fill(Enc, (byte) 0);
        String QueryCommand = "DID=" + _Device_DID + "&";
        iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), QueryCommand.getBytes(), Enc, Enc.length);

        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        // Masking with 0x7fffffff keeps the modulo non-negative. The loop moves forward before
        // sending, so with 6 servers and a random index of 5, the first server tried is index 0.
        int index = (random.nextInt() & (0x7fffffff)) % _QS_DID.length;

        // Each pass tries every query server once. If no send returns a handle in that pass, the
        // query gives up.
        while (true) {
            if (QueryHandle < 0) {
                for (int i = 0; i < _QS_DID.length; i++) {
                    index = (index + 1) % _QS_DID.length;
                    QueryHandle = NDT_API.NDT_PPCS_SendTo(_QS_DID[index], Enc, Enc.length, this.mode);
                    System.out.println("QueryHandle:" + QueryHandle);
                    if (QueryHandle >= 0) {
                        break;
                    }
                }
                if (QueryHandle < 0) {
                    return QueryHandle;
                }
            } else {
                System.out.println("查询中...");
                System.out.println("NDT_PPCS_SendTo() ret = " + QueryHandle);

                byte[] RecvBuf1 = new byte[1280];
                byte[] dest1 = new byte[1280];
                int[] Size1 = new int[1];
                Arrays.fill(RecvBuf1, (byte) 0);
                Size1[0] = (RecvBuf1.length);
                // Waits up to 10000 ms for a reply on the handle from the send pass.
                int ret = NDT_API.NDT_PPCS_RecvFrom(QueryHandle, RecvBuf1, Size1, 10000);

                if (ret == 0) {
                    gRecvTime = System.currentTimeMillis();
                    iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf1, dest1, dest1.length);
                    // The reply is decrypted into a 1280-byte buffer, and the whole buffer becomes
                    // the string that Initialize_All searches for "Subs=".
                    this.QSResponse = new String(dest1);
                    Log.v("Query", "QSResponse:" + this.QSResponse);
                    count = 0;
                    break;
                }
                // These three codes retry the receive on the same handle; the third in a row gives
                // up without a reply.
                if ((ret == -27) || (ret == -29) || (ret == -3)) {
                    count++;
                    if (count >= 3) {
                        count = 0;
                        System.out.println("Query Fail! ret = " + ret);
                        break;
                    }
                    continue;
                }
                if (-36 == ret) {
                    // counter is left unchanged for this error
                } else {
                    count = 0;
                    System.out.println("Query Fail! ret = " + ret);
                }
                break;
            }
        }
        // The handle is closed on every path that reached a successful send, before it is
        // returned.
        NDT_API.NDT_PPCS_CloseHandle(QueryHandle);
        return QueryHandle;
    }

    /**
     * Sends a Subscribe command for did on gEventCH to each subscribe server in turn, starting
     * after a random index, and returns 0 as soon as one reply has RET=OK. A non-OK reply or
     * failed receive closes that handle and moves on to the next server; otherwise the method
     * returns ret from the last attempt.
     */
    public int WiPN_Subscribe(String did, String token) {
        byte[] Enc = new byte[1280];
        byte[] RecvBuf = new byte[1280];
        byte[] dest = new byte[1280];
        Arrays.fill(Enc, (byte) 0);
        Arrays.fill(RecvBuf, (byte) 0);
        Arrays.fill(dest, (byte) 0);
        int[] size = new int[1];
        int[] size1 = new int[1];
        size[0] = Enc.length;
        size1[0] = RecvBuf.length;
        int ret = 0;

        String Command = "DID=" + did + "&CH=" + gEventCH + "&AG=" + AG_Name + "&APP=" + gAPP_Name + "&INFO=" + token + "&ACT=Subscribe&";
        Log.v("Main", Command);
        if (SubNum <= 0 || SubDID == null) {
            this.updateLog("Subscribe: no subscribe server available");
            return -1;
        }
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        int index = (random.nextInt() & (0x7fffffff)) % SubNum;

        int i = 0;
        for (i = 0; i < SubNum; i++) {
            long curTime = System.currentTimeMillis();
            System.out.println(this.UTCTServerTime + "   " + this.gRecvTime);
            // The server time is estimated fresh for each attempt. With UTCTServerTime 26 and the
            // last reply 10 s ago, it sends 36 as "UTCT=0x24&".
            String SubCommand = Command + "UTCT=0x" + Long.toHexString(this.UTCTServerTime + ((curTime - this.gRecvTime) / 1000)) + "&";
            System.out.println(SubCommand);
            iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), SubCommand.getBytes(), Enc, size[0]);
            index = (index + 1) % SubNum;
            this.SubHandle = NDT_API.NDT_PPCS_SendTo(this.SubDID[index], Enc, Enc.length, this.mode);
            if (this.SubHandle >= 0) {
                while (true) {
                    // Each receive waits up to 5000 ms, half the query's wait.
                    ret = NDT_API.NDT_PPCS_RecvFrom(this.SubHandle, RecvBuf, size1, 5000);
                    if(ret == 0){
                        gRecvTime = System.currentTimeMillis();
                        iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf, dest, dest.length);
                        this.SubServerResponse = new String(dest);
                        System.out.println(this.SubServerResponse);
                        // Each reply updates both the reply time and the server clock, so the next
                        // command's UTCT is based on this reply.
                        this.UTCTServerTime = parseServerTime(this.SubServerResponse, this.UTCTServerTime);
                        System.out.println(this.UTCTServerTime);
                        String str = responseField(this.SubServerResponse, "RET=");
                        System.out.println("str = " + str);

                        if("OK".equals(str)){
                            this.updateLog("DID:" + did + ", EventCH:" + gEventCH + " 订阅成功.");
                            NDT_API.NDT_PPCS_CloseHandle(this.SubHandle);
                            count = 0;
                            return 0;
                        } else {
                            this.updateLog("DID:" + did + ", EventCH:" + gEventCH + " 订阅失败！请看下面错误原因.");
                            this.updateLog(this.SubServerResponse);
                            count = 0;
                            break;
                        }
                    } else if ((ret == -27) || (ret == -29) || (ret == -3)) {
                        count++;
                        if (count >= 3) {
                            count = 0;
                            break;
                        }
                        continue;
                    } else {
                        count = 0;
                        break;
                    }
                }
                NDT_API.NDT_PPCS_CloseHandle(this.SubHandle);
            } else {
                this.updateLog("Subscribe SendTo Fail,SubHandle = " + SubHandle);
                ret = this.SubHandle;
            }
        }

        // Success returns from inside the loop, so this log line appears only when no server
        // answered OK.
        if (i == SubNum) {
            this.updateLog(this.gDID + "订阅失败！");
        }
        return ret;
    }

    /**
     * Works like WiPN_Subscribe, but ACT=UnSubscribe is placed after the UTCT field and returns 0
     * on RET=OK. It reads gEventCH, which is why Initialize_All sets that field before calling
     * here for other channels.
     */
    public int WiPN_UnSubscribe(String did, String token) {
        byte[] Enc = new byte[1280];
        byte[] RecvBuf = new byte[1280];
        byte[] dest = new byte[1280];
        Arrays.fill(Enc, (byte) 0);
        Arrays.fill(RecvBuf, (byte) 0);
        Arrays.fill(dest, (byte) 0);
        int[] size = new int[1];
        int[] size1 = new int[1];
        size[0] = Enc.length;
        size1[0] = RecvBuf.length;
        int ret = 0;

        String Command = "DID=" + did + "&CH=" + gEventCH + "&AG=" + AG_Name + "&APP=" + gAPP_Name + "&INFO=" + token + "&";
        Log.v("DPS", "WiPN_UnSubscribe, Cmd:" + Command);
        if (SubNum <= 0 || SubDID == null) {
            this.updateLog("UnSubscribe: no subscribe server available");
            return -1;
        }

        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        int index = (random.nextInt() & (0x7fffffff)) % SubNum;
        int i = 0;
        for (i = 0; i < SubNum; i++) {
            long curTime = System.currentTimeMillis();
            String UnSubCommand = Command + "UTCT=0x" + Long.toHexString(this.UTCTServerTime + ((curTime - this.gRecvTime) / 1000)) + "&" + "ACT=UnSubscribe&";

            iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), UnSubCommand.getBytes(), Enc, size[0]);
            index = (index + 1) % SubNum;
            this.SubHandle = NDT_API.NDT_PPCS_SendTo(this.SubDID[index], Enc, Enc.length, this.mode);

            if (this.SubHandle >= 0) {
                while (true) {
                    ret = NDT_API.NDT_PPCS_RecvFrom(this.SubHandle, RecvBuf, size1, 5000);
                    if(ret == 0){
                        gRecvTime = System.currentTimeMillis();
                        iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf, dest, dest.length);
                        this.SubServerResponse = new String(dest);
                        System.out.println(this.SubServerResponse);
                        this.UTCTServerTime = parseServerTime(this.SubServerResponse, this.UTCTServerTime);
                        System.out.println(this.UTCTServerTime);
                        String str = responseField(this.SubServerResponse, "RET=");
                        System.out.println("str = " + str);

                        if("OK".equals(str)){
                            this.updateLog("DID:" + did + ", EventCH:" + gEventCH + " 取消订阅成功.");
                            NDT_API.NDT_PPCS_CloseHandle(this.SubHandle);
                            count = 0;
                            return 0;
                        } else {
                            this.updateLog("DID:" + did + ", EventCH:" + gEventCH + " 取消订阅失败.");
                            this.updateLog(this.SubServerResponse);
                            count = 0;
                            break;
                        }
                    } else if ((ret == -27) || (ret == -29) || (ret == -3)) {
                        count++;
                        if (count >= 3) {
                            count = 0;
                            break;
                        }
                        continue;
                    } else {
                        count = 0;
                        break;
                    }
                }
                NDT_API.NDT_PPCS_CloseHandle(this.SubHandle);
            }else {
                this.updateLog("UnSubscribe SendTo Fail,UnSubHandle = " + SubHandle);
                ret = this.SubHandle;
            }
        }

        if (i == SubNum) {
            this.updateLog("取消订阅失败！");
        }
        return ret;
    }

    /**
     * Asks the subscribe servers which DID:channel pairs the token is subscribed to and stores
     * them in gSubscribed_DID_CH. It returns 0 once a reply with a List= field is parsed.
     * Otherwise it returns a negative ret, or -1 when ret is 0, as after a reply with no List=
     * field.
     */
    public int WiPN_ChkSubscribe(String did, String token) {
        byte[] Enc = new byte[1280];
        byte[] RecvBuf = new byte[1280];
        byte[] dest = new byte[1280];
        Arrays.fill(Enc, (byte) 0);
        Arrays.fill(RecvBuf, (byte) 0);
        Arrays.fill(dest, (byte) 0);
        int[] size = new int[1];
        int[] size1 = new int[1];
        size[0] = Enc.length;
        size1[0] = RecvBuf.length;
        int ret = 0;
        // Cleared before anything is sent, so any failure leaves the device marked as not
        // subscribed.
        gDID_Subscribed = false;
        String Command = "DID=" + did + "&CH=" + gEventCH + "&AG=" + AG_Name + "&APP=" + gAPP_Name + "&INFO=" + token + "&ACT=ChkSubscribe&";
        Log.v("Main", Command);
        if (SubNum <= 0 || SubDID == null) {
            this.updateLog("ChkSubscribe: no subscribe server available");
            return -1;
        }

        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        int index = (random.nextInt() & (0x7fffffff)) % SubNum;
        int i = 0;
        for (i = 0; i < SubNum; i++) {
            long curTime = System.currentTimeMillis();
            String SubCommand = Command + "UTCT=0x" + Long.toHexString(this.UTCTServerTime + ((curTime - this.gRecvTime) / 1000)) + "&";
            System.out.println(SubCommand);
            iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), SubCommand.getBytes(), Enc, size[0]);
            index = (index + 1) % SubNum;
            this.SubHandle = NDT_API.NDT_PPCS_SendTo(this.SubDID[index], Enc, Enc.length, this.mode);
            if (this.SubHandle >= 0) {
                while (true) {
                    ret = NDT_API.NDT_PPCS_RecvFrom(this.SubHandle, RecvBuf, size1, 5000);

                    if (ret == 0) {
                        gRecvTime = System.currentTimeMillis();
                        iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf, dest, dest.length);
                        this.SubServerResponse = new String(dest);
                        System.out.println("resp:" + this.SubServerResponse);

                        this.UTCTServerTime = parseServerTime(this.SubServerResponse, this.UTCTServerTime);

                        String str = responseField(this.SubServerResponse, "List=");
                        System.out.println("str = " + str);
                        // A reply without a usable List= field moves on to the next server, and
                        // the earlier map contents are kept.
                        if (str == null) {
                            count = 0;
                            break;
                        }

                        // List entries are "DID:CH" pairs separated by commas
                        String[] DID_CHs = str.split(",");
                        // The map is replaced only once a list is present. For
                        // "List=DEV-A:0,DEV-B:x&", only DEV-A with "0" is stored, because "x"
                        // fails the integer check; items with no colon are dropped too.
                        gSubscribed_DID_CH.clear();
                        for (String did_ch : DID_CHs) {
                            String[] parts = did_ch.split(":");
                            if (parts.length > 1 && isInteger(parts[1])) {
                                gSubscribed_DID_CH.put(parts[0], parts[1]);
                                System.out.println(parts[0] + ":" + parts[1]);
                            }
                        }
                        NDT_API.NDT_PPCS_CloseHandle(this.SubHandle);
                        return 0;
                    } else if ((ret == -27) || (ret == -29) || (ret == -3)) {
                        count++;
                        if (count >= 3) {
                            count = 0;
                            break;
                        }
                        continue;
                    } else {
                        count = 0;
                        break;
                    }
                }
                NDT_API.NDT_PPCS_CloseHandle(this.SubHandle);
            }else
                this.updateLog("ChkSubscribe SendTo Fail,DID="+SubDID[index]+ "SubHandle = " + SubHandle);
        }
        if (i == SubNum) {
            this.updateLog("ChkSubscribe 失败！");
        }
        return (ret < 0) ? ret : -1;
    }

    /**
     * Can be called from whichever thread runs the server calls; the text is shown only when the
     * main thread handles the message. Null or empty text becomes a blank log line.
     */
    public void updateLog(String str) {
        Message msg = myHandler.obtainMessage();

        if (str == null || str.length() == 0) {
            msg.what = 0;
        } else {
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("data", str);
            msg.setData(bundle);
        }
        myHandler.sendMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("onResume", "onResume");

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The wake lock taken in onPause is released as soon as the activity is back in front.
        releaseWakeLock();
        Log.v("onPostResume", "onPostResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A partial wake lock is taken while the activity is paused, so work started here can go
        // on while the activity is not shown.
        acquireWakeLock();
        Log.v("onPause", "onPause");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("onStart", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("onStop", "onStop");
    }

    @Override
    public void onDestroy() {
        // Released before the superclass teardown, so a lock taken in onPause does not outlive the
        // activity.
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings item is consumed with no action; other items go to the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void acquireWakeLock() {
        // A lock is created and acquired only when no lock object is stored, so a second pause in
        // a row adds no second lock.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
            if (null != wakeLock) {
                Log.i("PM", "call acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    // release wake lock
    private void releaseWakeLock() {
        // Clearing the field after release lets the next onPause create a new lock.
        if (null != wakeLock && wakeLock.isHeld()) {
            Log.i("PM", "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }
}
