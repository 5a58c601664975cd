/*
 * Mutable record of one order as the verify flow fills it: store fields, timing, response codes,
 * and the purchase and consumption states.
 */
package com.ralvodex.sdk.purchase;

public class GooglePurchase {
    public String orderId;
    public String packageName;
    public String purchaseToken;
    public String productId;
    public String localTime;
    public long purchaseTime;
    public long resultTime;
    public int billingResponse;
    public int state;
    public int consumptionState;
    // -1 = not checked yet
    public int purchaseState = -1;
}
