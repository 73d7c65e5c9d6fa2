/*
 * Picks apart a raw HTTP response held as one string: the status code from its first line and the
 * body between the first blank line and the last newline, plus helpers that default null strings
 * and negative ints.
 */
package com.welteren.c365.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HttpUtils {
    public static final int HTTP_200 = 200;
    public static final int HTTP_401 = 401;
    public static final int HTTP_404 = 404;

    public HttpUtils() {
    }

    public static InputStream str2Is(String cnnt) {
        return new ByteArrayInputStream(cnnt.getBytes());
    }

    public static int getResponseCode(String response) {
        int responseCode = -1;

        String headLine = getHeadLine(response);
        if (headLine == null || headLine.length() == 0) {
            return responseCode;
        }

        headLine = headLine.trim();

        // The code is the three characters after the first space, cut short if the line ends; e.g.
        // "HTTP/1.1 200 OK" gives "200". No space gives -1, and non-digits make parseInt throw
        // NumberFormatException.
        int firstIndex = headLine.indexOf(" ") + 1;
        if (firstIndex != 0)
            responseCode = Integer.parseInt(headLine.substring(firstIndex, (firstIndex + 3) > headLine.length() ? headLine.length() : (firstIndex + 3)));

        return responseCode;
    }

    public static String getHeadLine(String response) {
        int firstIndex = response.indexOf("\n");
        if (firstIndex <= 0) {
            return "";
        }
        return response.substring(0, firstIndex);
    }

    /**
     * For example "H\r\n\r\n<x/>\n" gives "<x/>"; any text after the last newline is dropped.
     */
    public static String getResponseXML(String response) {
        int startIndex = response.indexOf("\r\n\r\n");
        int endIndex = response.lastIndexOf("\n");
        if (startIndex > 0 && endIndex > 0 && startIndex + 4 <= endIndex) {
            return response.substring(startIndex + 4, endIndex);
        }
        return "";
    }

    public static String defaultValue(String value) {
        if (null == value) {
            return "";
        }
        return value;
    }

    public static int defaultValue(int value) {
        if (value < 0) {
            return 0;
        }
        return value;
    }
}
