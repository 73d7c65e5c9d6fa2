/*
 * Abstract SurfaceView that turns touch events into one-finger drag steps and two-finger pinch
 * ratios, passing them to subclasses through movePicture and scaleAction. The public mode field
 * tracks the gesture: ACTION_DOWN starts DRAG, a second pointer switches to ZOOM, and any lifted
 * pointer returns it to NONE. startPointF and startDistance hold the previous sample, so each
 * callback gets the change since the last event. DID is a string stored for subclasses and
 * callers.
 */
package com.welteren.c365.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

public abstract class BaseP2PView extends SurfaceView {

    private float startDistance = 0;
    private PointF startPointF = new PointF();
    /**
     * Set to 1 when a pointer lifts. The next zero-movement drag sample then returns false once
     * and resets it to 0.
     */
    private int iTouchUp = 0;
    public MODE mode = MODE.NONE;
    protected String DID;

    public BaseP2PView(Context context) {
        super(context);
    }

    public BaseP2PView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getDID() {
        return DID;
    }

    public void setDID(String DID) {
        this.DID = DID;
    }


    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            // Masking strips the pointer index so POINTER_DOWN and POINTER_UP match for any
            // finger. Any exception is printed and the event reported as unhandled.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(motionEvent);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    onPointerDown(motionEvent);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mode = MODE.NONE;
                    iTouchUp = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    return onTouchMove(motionEvent);
                case MotionEvent.ACTION_UP:
                    mode = MODE.NONE;
                    iTouchUp = 1;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private void onTouchDown(MotionEvent motionEvent) {
        mode = MODE.DRAG;
        // Raw screen coordinates are used for dragging, so the deltas do not depend on where the
        // view sits on screen.
        startPointF.set(motionEvent.getRawX(), motionEvent.getRawY());
    }

    private boolean onTouchMove(MotionEvent motionEvent) {
        if (mode == MODE.DRAG) {
            PointF currentPonitF = new PointF();
            currentPonitF.set(motionEvent.getRawX(), motionEvent.getRawY());
            // Both coordinates are truncated before subtracting, so moving from 10.7 to 11.2 gives
            // dx 1, and motion within one pixel gives 0.
            int dx = (int) currentPonitF.x - (int) startPointF.x;
            int dy = (int) currentPonitF.y - (int) startPointF.y;
            // The baseline advances on every move, so each dx and dy is a step since the previous
            // event, not since the touch began.
            startPointF = currentPonitF;
            if (dx == 0 && dy == 0) {
                if (iTouchUp == 1) {
                    iTouchUp = 0;
                    return false;
                }
            } else {
                return movePicture(dx, dy);
            }
        } else if (mode == MODE.ZOOM) {
            float newDistance = getPointerDistance(motionEvent);
            float xxDistance = newDistance - startDistance;

            // Pinch changes of 5 pixels or less are ignored. Larger ones pass the ratio of
            // distances on and become the new baseline, so spreading from 100 to 110 gives scale
            // 1.1, and later steps compound.
            if (Math.abs(xxDistance) > 5) {
                float scale = newDistance / startDistance;
                startDistance = newDistance;

                scaleAction(getCenterX(motionEvent), getCenterY(motionEvent), scale);
            }
        }
        return true;
    }

    private void onPointerDown(MotionEvent motionEvent) {
        // Only exactly two pointers enter ZOOM. A third finger leaves the mode unchanged.
        if (motionEvent.getPointerCount() == 2) {
            mode = MODE.ZOOM;
            startDistance = getPointerDistance(motionEvent);
        }
    }

    /**
     * The zoom focus uses view-local coordinates of pointers 0 and 1, unlike the raw screen
     * coordinates used for dragging.
     */
    private int getCenterX(MotionEvent e) {
        return (int) ((e.getX(0) + e.getX(1)) / (2.0f));
    }

    private int getCenterY(MotionEvent e) {
        return (int) ((e.getY(0) + e.getY(1)) / (2.0f));
    }

    private float getPointerDistance(MotionEvent motionEvent) {
        float fPointDistance = 0;
        // Returns 0 unless exactly two pointers are down.
        if (motionEvent.getPointerCount() == 2) {
            float x = motionEvent.getX(0) - motionEvent.getX(1);
            float y = motionEvent.getY(0) - motionEvent.getY(1);
            fPointDistance = (float) Math.sqrt(x * x + y * y);
        }
        return fPointDistance;
    }

    /**
     * Its return value becomes onTouchEvent's result for that move.
     */
    protected abstract boolean movePicture(int dx, int dy);

    protected abstract void scaleAction(int focusX, int focusY, float scale);

    public static enum MODE {
        NONE, DRAG, ZOOM
    }

}
