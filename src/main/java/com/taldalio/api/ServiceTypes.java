package com.taldalio.api;

import android.telephony.TelephonyManager;

/**
 * Small lookups used by the session and the login screens: the class of a mobile network type,
 * the outcome index of a passcode check and the notification service type.
 */
public final class ServiceTypes {
    /** Network classes returned by fromNetworkType. */
    public static final int NETWORK_UNKNOWN = 0;
    public static final int NETWORK_2G = 1;
    public static final int NETWORK_3G = 2;
    public static final int NETWORK_4G = 3;

    /** Passcode check codes that have an outcome; their position is the outcome index. */
    private static final int[] PASSCODE_CHECK_CODES = {1, 2, 3};

    private ServiceTypes() {
    }

    /**
     * Maps a TelephonyManager network type to its class: 0 unknown, 1 2G, 2 3G, 3 4G or newer.
     */
    public static int fromNetworkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // LTE carrier aggregation
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_4G;
            default:
                return NETWORK_UNKNOWN;
        }
    }

    /**
     * Outcome index of a passcode check code (1 accepted, 2 ascending digits, 3 too few distinct
     * digits), or -1 for any other code.
     */
    public static int ordinalOf(int code) {
        for (int i = 0; i < PASSCODE_CHECK_CODES.length; i++) {
            if (PASSCODE_CHECK_CODES[i] == code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the configured service type is the given one (notification service: 1 FCM, 2 NCM).
     */
    public static boolean supports(int serviceType, int type) {
        return serviceType == type;
    }
}
