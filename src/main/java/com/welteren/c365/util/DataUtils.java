/*
 * Reads one string field from JSON text, getData under "data" and getCode under "code"; malformed
 * JSON or a missing key is printed and yields an empty string.
 */
package com.welteren.c365.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {
    public static String getData(String data) {
        String model = "";
        try {
            JSONObject js = new JSONObject(data);
            model = js.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    public static String getCode(String data) {
        String model = "";
        try {
            JSONObject js = new JSONObject(data);
            model = js.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }
}
