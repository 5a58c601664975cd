/*
 * Keeps one shared Play Billing client and a growing cache of SkuDetails for the configured in-app
 * and subscription product ids. Call setSkus before build: build creates and connects the client,
 * and a successful setup queries both product types at once, using the arrays set at that moment.
 * Purchase updates from the client go straight to VerifyPurchaseUtil.verifyPurchase. Query answers
 * are added to skuDetailsList unless their id is already cached, and getSkuDetail looks ids up
 * there.
 */
package com.ralvodex.sdk.purchase;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleBillingUtil {

    /**
     * Created eagerly; the setters and build all return this same instance, so calls can be
     * chained.
     */
    private static final GoogleBillingUtil instance = new GoogleBillingUtil();
    public static GoogleBillingUtil getInstance() {
        return instance;
    }
    private GoogleBillingUtil () {
    }

    public boolean debug = false;
    /**
     * Query answers add entries and this class never removes any; the tests clear the list
     * directly to make details go missing.
     */
    public List<SkuDetails> skuDetailsList = new ArrayList<>();

    private BillingClient billingClient;
    private String[] inAppSkus = new String[0];
    private String[] subsSkus = new String[0];
    private boolean autoConsumeAsync = false;

    /**
     * Stores the arrays as given and queries nothing itself; a null array would make Arrays.asList
     * throw when the next query runs.
     */
    public GoogleBillingUtil setSkus(String[] inAppSkus, String[] subsSkus) {
        this.inAppSkus = inAppSkus;
        this.subsSkus = subsSkus;
        return instance;
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsumeAsync) {
        this.autoConsumeAsync = autoConsumeAsync;
        return instance;
    }

    public boolean isAutoConsumeAsync() {
        return autoConsumeAsync;
    }

    /**
     * Each call builds and connects a fresh client and replaces the field, so skus set afterwards
     * take effect only at later queries.
     */
    public GoogleBillingUtil build(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Every update is passed on whatever its response code, and the purchase list is
                // forwarded even when it is null.
                VerifyPurchaseUtil.getInstance().verifyPurchase(billingResult.getResponseCode(), purchases);
            }
        }).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup starts the queries; after a failure or a disconnect nothing
                // retries here, so the cache stays as it was until a query method is called again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryInventoryInApp();
                    queryInventorySubs();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return instance;
    }

    public boolean isReady() {
        // False before build has run, and also while the client is not connected.
        return billingClient != null && billingClient.isReady();
    }

    public void queryInventoryInApp() {
        queryInventory(BillingClient.SkuType.INAPP, inAppSkus);
    }

    public void queryInventorySubs() {
        queryInventory(BillingClient.SkuType.SUBS, subsSkus);
    }

    /**
     * Needs build first, because billingClient stays null until then.
     */
    private void queryInventory(String skuType, String[] skus) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(skus)).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetails : list) {
                        // Deduplicates by product id: if coins is queried twice, the first
                        // SkuDetails is kept and the list holds a single entry.
                        if (getSkuDetail(skuDetails.getSku()) == null) {
                            skuDetailsList.add(skuDetails);
                        }
                    }
                }
            }
        });
    }

    /**
     * Linear scan for an exact id match; returns null for any id that no query has answered yet.
     */
    public SkuDetails getSkuDetail(String sku) {
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }
}
