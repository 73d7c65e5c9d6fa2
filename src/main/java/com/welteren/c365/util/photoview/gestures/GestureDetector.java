/*
 * Contract for a touch consumer that reports whether scaling is underway and notifies an
 * OnGestureListener.
 */
package com.welteren.c365.util.photoview.gestures;

import android.view.MotionEvent;

@SuppressWarnings("UnusedDeclaration")
public interface GestureDetector {
    boolean isScaling();

    boolean onTouchEvent(MotionEvent event);

    void setOnGestureListener(OnGestureListener listener);
}
