package com.welteren.c365.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

/**
 * @desc:    处理微信、微信朋友圈分享回调
 */
public class WXEntryActivity extends WXCallbackActivity
{
	
}
