package com.welteren.gcd10000.core.device;

/**
 * The device connection a DecodeVideoThread stream belongs to (DecodeVideoManage.openStream).
 */
public class P2PDev {
}
