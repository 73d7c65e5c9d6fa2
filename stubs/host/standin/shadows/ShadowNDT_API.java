// Stands in for the native NDT push library behind com.torbemex.ndt.NDT_API together with the
// push servers it reaches: every DID acts as a query and subscribe server kept in memory. Texts
// are WiPN-encoded with the key the app initialised with (WiPN_StringEncDec). A query
// "DID=x&" is answered "RET=OK&Subs=1,<server DID>,UTCT=0x<hex>&"; "...&ACT=Subscribe&" and
// "...&ACT=UnSubscribe&" update the subscriptions and are answered "RET=OK&UTCT=0x<hex>&".
package standin.shadows;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.torbemex.client.WiPN_StringEncDec;
import com.torbemex.ndt.NDT_API;
import com.torbemex.ndt.st_NDT_NetInfo;

@Implements(value = NDT_API.class, isInAndroidSdk = false)
public class ShadowNDT_API {
	private static boolean initialized;
	private static byte[] key;
	private static int nextHandle;
	/** handle -> encoded reply not yet received (null once received). */
	private static final Map<Integer, byte[]> replies = new HashMap<Integer, byte[]>();
	/** device DID -> "CH|AG|APP|INFO" of each subscriber. */
	static final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public static synchronized int NDT_PPCS_Initialize(String initStr, int maxHandle, String pNDTLicense, String localInfo) {
		if (initialized)
			return NDT_API.NDT_ERROR_AlreadyInitialized;
		if (initStr == null || initStr.length() == 0)
			return NDT_API.NDT_ERROR_InvalidInitString;
		if (localInfo == null || localInfo.length() < 16)
			return NDT_API.NDT_ERROR_InvalidAES128Key;
		key = localInfo.getBytes();
		initialized = true;
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static String NDT_PPCS_GetAPIVersion(int[] nVer) {
		if (nVer != null && nVer.length > 0)
			nVer[0] = 0x01000000;
		return "1.0.0.0";
	}

	@Implementation
	public static synchronized int NDT_PPCS_NetworkDetect(st_NDT_NetInfo pNDI, int nMaxDetectTime) {
		if (!initialized)
			return NDT_API.NDT_ERROR_NotInitialized;
		int port = 0;
		try {
			DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			port = s.getLocalPort();
			s.close();
		} catch (Exception e) {
			return NDT_API.NDT_ERROR_ScketCreateFailed;
		}
		pNDI.lanIP = pNDI.wanIP = "127.0.0.1";
		pNDI.lanPort = pNDI.wanPort = port;
		pNDI.bServerHelloAck = 1;
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static synchronized int NDT_PPCS_DeInitialize() {
		initialized = false;
		replies.clear();
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static synchronized int NDT_PPCS_SendTo(String did, byte[] pData, int size, int wantedTime) {
		if (!initialized)
			return NDT_API.NDT_ERROR_NotInitialized;
		if (did == null || did.length() == 0)
			return NDT_API.NDT_ERROR_InvalidDID;
		if (pData == null || size <= 0 || size > pData.length)
			return NDT_API.NDT_ERROR_InvalidDataOrSize;
		byte[] src = new byte[size];
		System.arraycopy(pData, 0, src, 0, size);
		byte[] dec = new byte[size];
		if (new WiPN_StringEncDec().iPN_StringDnc(key, src, dec, dec.length) != 0)
			return NDT_API.NDT_ERROR_InvalidDataOrSize;
		String reply = answer(did, fields(new String(dec).trim()));
		byte[] enc = new byte[reply.length() * 2 + 3];
		new WiPN_StringEncDec().iPN_StringEnc(key, reply.getBytes(), enc, enc.length);
		int handle = nextHandle++;
		replies.put(handle, enc);
		return handle;
	}

	private static Map<String, String> fields(String text) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : text.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				m.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		return m;
	}

	private static String answer(String serverDid, Map<String, String> req) {
		String utct = "UTCT=0x" + Long.toHexString(System.currentTimeMillis() / 1000) + "&";
		String did = req.get("DID");
		if (did == null || did.length() == 0)
			return "RET=InvalidDID&" + utct;
		String act = req.get("ACT");
		if (act == null)
			return "RET=OK&Subs=1," + serverDid + "," + utct;
		String sub = req.get("CH") + "|" + req.get("AG") + "|" + req.get("APP") + "|" + req.get("INFO");
		Set<String> set = subscriptions.get(did);
		if ("Subscribe".equals(act)) {
			if (set == null)
				subscriptions.put(did, set = new LinkedHashSet<String>());
			set.add(sub);
		} else if ("UnSubscribe".equals(act)) {
			if (set != null)
				set.remove(sub);
		} else {
			return "RET=InvalidACT&" + utct;
		}
		return "RET=OK&" + utct;
	}

	@Implementation
	public static synchronized int NDT_PPCS_RecvFrom(int clientHandle, byte[] pData, int[] pSize, int wantedTime) {
		if (!replies.containsKey(clientHandle))
			return NDT_API.NDT_ERROR_InvalidHandle;
		byte[] reply = replies.get(clientHandle);
		if (reply == null)
			return NDT_API.NDT_ERROR_RemoteHandleClosed;
		int n = reply.length;
		while (n > 0 && reply[n - 1] == 0)
			n--;
		if (pData == null || pSize == null || pSize[0] < n || pData.length < n)
			return NDT_API.NDT_ERROR_NotEnoughBufferSize;
		System.arraycopy(reply, 0, pData, 0, n);
		if (n < pData.length)
			pData[n] = 0;
		pSize[0] = n;
		replies.put(clientHandle, null);
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static synchronized int NDT_PPCS_CloseHandle(int clientHandle) {
		if (!replies.containsKey(clientHandle))
			return NDT_API.NDT_ERROR_InvalidHandle;
		replies.remove(clientHandle);
		return NDT_API.NDT_ERROR_NoError;
	}

	// Not called by the app: device-side calls report not running; SendToByServer is SendTo.
	@Implementation
	public static int NDT_PPCS_SendTo_Break(String did) {
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static int NDT_PPCS_RecvFrom_Break(int clientHandle) {
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static int NDT_PPCS_SendBack(int clientHandle, byte[] pData, int size, int wantedTime) {
		return NDT_API.NDT_ERROR_SendBackNotRunning;
	}

	@Implementation
	public static int NDT_PPCS_SendBack_Break(int clientHandle) {
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static int NDT_PPCS_Recv(byte[] pData, int[] pSize, int nRecvId, int wantedTime) {
		return NDT_API.NDT_ERROR_RecvNotRunning;
	}

	@Implementation
	public static int NDT_PPCS_Recv_Break() {
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static int NDT_PPCS_SendToByServer(String did, byte[] pData, int size, int nWantedTime, String pServerHost, String pServerType) {
		return NDT_PPCS_SendTo(did, pData, size, nWantedTime);
	}
}
