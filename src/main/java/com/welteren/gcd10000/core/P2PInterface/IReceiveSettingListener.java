/*
 * Adds to the setting callbacks one that receives a device's HTTP CGI result.
 */
package com.welteren.gcd10000.core.P2PInterface;

public interface IReceiveSettingListener extends ISettingListener {
    public void getSetConfigByHttp(String did, String cgiName,
                                   String result);
}
