// Stand-in for the Play Billing 3 API (see README).
// It connects at once, answers SkuDetails queries from CATALOGUE and reports no purchase.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final List<SkuDetails> CATALOGUE = new ArrayList<>();

    private boolean ready;

    public static Builder newBuilder(Context context) { return new Builder(); }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        // Connects at once and calls back synchronously, whereas Play Billing reports setup
        // asynchronously.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() { return ready; }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : CATALOGUE) {
            if (skuDetails.getType().equals(params.skuType) && params.skusList.contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        // Answers synchronously from CATALOGUE; the real query calls back asynchronously.
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public static class Builder {
        /**
         * The listener is dropped here, so purchase updates never arrive, unlike Play Billing.
         */
        public Builder setListener(PurchasesUpdatedListener listener) { return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(); }
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
    }
}
