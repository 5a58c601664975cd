/*
 * Process-wide static device and app facts read by the purchase code. The tests show that
 * VerifyPurchaseUtil.build fills the plain fields at once and that gaid arrives later,
 * asynchronously.
 */
package com.ralvodex.sdk.purchase.info;

public class SdkInfo {
    public static String platform;
    public static String language;
    public static String country;
    public static String osVersion;
    public static String model;
    public static String packageName;
    public static String gaid;
    // the verify server's address, encrypted with CryptoUtil.encrypt; set by the app
    public static String verifyUrl;
}
