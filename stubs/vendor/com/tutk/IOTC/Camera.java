// Stands in for the TUTK IOTC SDK's camera session. Nothing in the app opens a TUTK session, so
// this one is never connected: it only keeps its listeners, and io-control requests are not sent.
package com.tutk.IOTC;

import java.util.ArrayList;
import java.util.List;

public class Camera {
	private final List<IRegisterIOTCListener> listeners = new ArrayList<IRegisterIOTCListener>();

	public Camera() {
	}

	public String getDid() {
		return "";
	}

	public boolean isSessionConnected() {
		return false;
	}

	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		synchronized (listeners) {
			if (listener == null || listeners.contains(listener))
				return false;
			return listeners.add(listener);
		}
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}

	/** Returns false: there is no session to carry the request. */
	public boolean sendIOCtrl(int avChannel, int type, byte[] data) {
		return isSessionConnected();
	}
}
