/*
 * Returns the Adjust SDK's device id through its static getter.
 */
package com.ralvodex.sdk.purchase.adjust;

import com.adjust.sdk.Adjust;

public class AdjustHelper {

    public static String getAdjustId() {
        return Adjust.getAdid();
    }
}
