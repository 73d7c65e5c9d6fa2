/*
 * Abstract OpenGL surface view that carries the connection settings a video monitor needs: device
 * did, channel, password and the constructing Context, plus a touch mode.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public abstract class BaseMonitor extends GLSurfaceView {

    /**
     * Touch states for the view; mode starts at NONE and is public, so any code can switch it.
     */
    public enum MODE {
        NONE, DRAG, ZOOM
    };
    public String DID;
    public int mchannel;
    public MODE mode = MODE.NONE;
    public String password;
    public Context mContext;

    public String getDID() {
        return DID;
    }

    public void setDID(String dID) {
        DID = dID;
    }

    public int getMchannel() {
        return mchannel;
    }

    public void setMchannel(int mchannel) {
        this.mchannel = mchannel;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public BaseMonitor(Context context) {
        super(context);
        mContext = context;
    }

    public BaseMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
}
