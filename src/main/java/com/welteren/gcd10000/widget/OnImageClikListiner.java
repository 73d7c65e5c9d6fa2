package com.welteren.gcd10000.widget;

/**
 * Hears the picture pager: a tap on the picture, and the pager left with no picture.
 */
public interface OnImageClikListiner {

	void onPhotoClicked();

	void onPagerDestroy();
}
