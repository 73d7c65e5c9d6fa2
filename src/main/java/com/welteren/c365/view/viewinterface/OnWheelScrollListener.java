package com.welteren.c365.view.viewinterface;

import com.welteren.c365.view.WheelView;

/**
 * Wheel scrolled listener interface.
 */
public interface OnWheelScrollListener 
{
    /**
     * Callback method to be invoked when scrolling started.
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling finished.
     */
    void onScrollingFinished(WheelView wheel);
}
