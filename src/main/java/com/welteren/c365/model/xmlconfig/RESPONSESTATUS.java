/*
 * Holds a request URL and a status code as strings, both empty by default.
 */
package com.welteren.c365.model.xmlconfig;

public class RESPONSESTATUS {
    public String requestURL = "";
    public String statusCode = "";
}
