package com.code.youloft;

public class Constants {
    /** Set by SolneVikSdk.setDebug. */
    public static boolean isDebug;
    /** The ad revenue threshold, set by SolneVikSdk.initApi from the server's adrevenuekey. */
    public static double adrevenue;
}
