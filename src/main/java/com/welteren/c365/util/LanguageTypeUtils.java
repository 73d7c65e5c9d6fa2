/*
 * Picks one of four language types from the country code of the current configuration locale,
 * stores it in a static field and returns it.
 */
package com.welteren.c365.util;

import android.content.Context;
import android.content.res.Configuration;

public class LanguageTypeUtils {
    //简体中文
    private static final String SIMPLIFIED_CHINESE = "CN";
    //繁体中文
    private static final String TRADITIONAL_CHINESE = "TW";
    //美国英语
    private static final String ENGLISH_S = "US";
    //英国英语
    private static final String ENGLISH_GB = "GB";
    //英国英语
    private static final String ENGLISH_K = "UK";
    /**
     * Keeps its SIMPLIFIED_CHINESE start value only until the first initLanguageActivity call,
     * which overwrites it each time.
     */
    private static LanguageType languageType = LanguageType.SIMPLIFIED_CHINESE;

    public static LanguageType initLanguageActivity(Context context) {
        Configuration config = context.getResources().getConfiguration();
        String country = config.locale.getCountry();
        // Goes by region, not language: zh with TW gives TRADITIONAL_CHINESE, while zh with HK, or
        // a locale without a region, falls to the default ENGLISH_K.
        switch (country) {
            // All three English regions share ENGLISH_K; no country here yields ENGLISH_S.
            case ENGLISH_K:
            case ENGLISH_GB:
            case ENGLISH_S:
                languageType = LanguageType.ENGLISH_K;
                break;
            case TRADITIONAL_CHINESE:
                languageType = LanguageType.TRADITIONAL_CHINESE;
                break;
            case SIMPLIFIED_CHINESE:
                languageType = LanguageType.SIMPLIFIED_CHINESE;
                break;
            default:
                languageType = LanguageType.ENGLISH_K;
                break;
        }
        return languageType;
    }

    public enum LanguageType {
        //美国英语
        ENGLISH_S,
        //英国英语
        ENGLISH_K,
        //繁体中文
        TRADITIONAL_CHINESE,
        //简体中文
        SIMPLIFIED_CHINESE,
    }
}
