package com.umeng.socialize.bean;

/** Stand-in for UMeng social's platform enum (not served by Maven Central); the app names no platform. */
public enum SHARE_MEDIA {
}
