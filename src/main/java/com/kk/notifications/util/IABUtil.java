/*
 * Reads and writes two billing flags, premium status and in-app billing support, in the
 * SP_KK_NOTIFY preference file, and holds constants for the billing flow. Both flags read false
 * until set.
 */
package com.kk.notifications.util;

import android.content.Context;
import android.content.SharedPreferences;

public class IABUtil {
    /**
     * These keys share SP_KK_NOTIFY with AppUtil's data, so their values must stay distinct from
     * other keys stored there.
     */
    public static final String KEY_SUPPORT_IAB = "key_support_iab";
    public static final boolean BILLING_DEBUG = false;
    public static final int RC_REQUEST = 65586;
    public static final String SKU_PREMIUM = "kk_notify_prime_key";
    public static final String KEY_PURCHASED = "key_ispremium";

    public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static void setIsPremiumUser(Context context, boolean isPremium) {
        SharedPreferences sp = context.getSharedPreferences(AppUtil.SP_KK_NOTIFY,
                context.MODE_MULTI_PROCESS | context.MODE_PRIVATE);
        // commit writes synchronously before returning, so a getIsPremiumUser call made right
        // after reads the new value.
        sp.edit().putBoolean(KEY_PURCHASED, isPremium).commit();
    }

    public static boolean getIsPremiumUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppUtil.SP_KK_NOTIFY,
                context.MODE_MULTI_PROCESS | context.MODE_PRIVATE);

        return sp.getBoolean(KEY_PURCHASED, false);
    }

    public static void setSupportIAB(Context context, boolean isSupport) {
        SharedPreferences sp = context.getSharedPreferences(AppUtil.SP_KK_NOTIFY,
                context.MODE_MULTI_PROCESS | context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_SUPPORT_IAB, isSupport).commit();
    }

    public static boolean getSupportIAB(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppUtil.SP_KK_NOTIFY,
                context.MODE_MULTI_PROCESS | context.MODE_PRIVATE);

        return sp.getBoolean(KEY_SUPPORT_IAB, false);
    }
}
