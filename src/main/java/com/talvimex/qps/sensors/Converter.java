package com.talvimex.qps.sensors;

/**
 *
 *
 * Conversion helpers for cell IDs, hex strings, MAC addresses and signal
 * levels.
 *
 * {@link #toShortCID(int)} is a helper for chopping the top 16 bits off the
 * top, and allow us to work with the basic 16-bit value.
 *
 */
public class Converter {

    /**
     * This is a helper for chopping the top 16 bits off the string
     *
     * @param cid in the full format, eg. 196613
     * @return the cid with short format, eg. 5
     */
    public static int toShortCID(int cid) {
        // This keeps the low 16 bits, e.g. 196613 (0x30005) gives 5. A cid of -1 gives 65535.
        return (cid & 0xffff);
    }

    /**
     * This is a helper for chopping the top 16 bits off the string
     *
     * @param cid in the full format, eg. "196613"
     * @return the cid with short format, eg. "5", or "-1" if not a number
     */
    public static String toShortCID(String cid) {
        // Null or non-numeric input also ends up as "-1", because parseInt throws
        // NumberFormatException for both.
        String tmp = "-1";
        try {
            int iCid = Integer.parseInt(cid);
            tmp = Integer.toString(toShortCID(iCid));
        } catch (java.lang.NumberFormatException e) {
            // this can legitimately be thrown, but we don't care
        }
        return tmp;
    }

    /**
     * Just a utilty method to get a decimal value from a hexadecimal string.
     *
     * @param s String in hexadecimal mode to convert to decimal.
     * @return the number in decimal mode.
     */
    public static int hex2decimal(String s) {
        // Input is not checked: a character outside 0-9 and A-F adds -1 as a digit, and more than
        // eight digits overflow int. For example, "1f" gives 31.
        String digits = "0123456789ABCDEF";
        s = s.toUpperCase();
        int val = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int d = digits.indexOf(c);
            val = 16 * val + d;
        }
        return val;
    }

    /**
     * This method calculates the numerical value of a mac address which is a
     * string.
     *
     * @param mac Mac address in String to convert to long.
     * @return the value of the mac address in long.
     */
    public static long macAdressTolong(String mac) {
        long num = 0;
        String[] split = mac.split(":");
        int mac_size = split.length;

        for (int i = 0; i < mac_size; i++) {
            // on shift de 8 car, le code hex est compris entre 00 et ff...        
            num = 256 * num + Integer.parseInt(split[i], 16);
        }
        return num;
    }

    public static float asuToDbm(int asu) {
        // For example, asu 15 gives -83 dBm, and asu 0 to 31 covers -113 to -51.
        return -113 + 2 * asu;
    }

    public static float asuToPositiveDbm(int asu) {
        // 2·asu equals dBm + 113, so this is asuToDbm shifted to be positive: asu 15 gives 30.
        return 2 * asu;
    }

    public static float dbmToPositiveDbm(int dbm) {
        // This is on the same scale as asuToPositiveDbm: -83 dBm gives 30.
        return 113 + dbm;
    }

    public static double dBmToAsu(int dBm) {
        // This is the inverse of asuToDbm: -83 dBm gives 15.0.
        return (113 + dBm) / 2.0;
    }

    public static String getPaddedHex(int nr, int minLen) {
        // Zeros are added on the left up to minLen, and longer strings are left as they are. For
        // example, (10, 4) gives "000a", and negative numbers give eight hex digits.
        String str = Integer.toHexString(nr);
        if (str != null) {
            while (str.length() < minLen) {
                str = "0" + str;
            }
        }

        return str;
    }
}
