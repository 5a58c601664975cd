/*
 * Runs one purchase flow end to end under Robolectric. It starts the local verify server, seeds
 * the billing catalogue with one in-app and one subscription product, builds both singletons, and
 * points SdkInfo.verifyUrl at the server. It then feeds two purchases to verifyPurchase as if Play
 * Billing had reported them. Each listener answer counts down a latch of two. The test fails only
 * if both answers have not come within ten seconds, and otherwise just prints them.
 */
package com.ralvodex.sdk.purchase;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ralvodex.sdk.purchase.crypto.CryptoUtil;
import com.ralvodex.sdk.purchase.info.SdkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.VerifyServer;

// The app's part: run with `mvn -B test -Dtest=Example`.
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port; start returns the port it actually bound.
        int port = VerifyServer.start(0);
        // Filled before build, because build connects and queries straight away; products added
        // later would stay out of the cache.
        BillingClient.CATALOGUE.add(new SkuDetails("{'productId':'coins_100','type':'inapp','price':'$0.99'}"));
        BillingClient.CATALOGUE.add(new SkuDetails("{'productId':'vip_month','type':'subs','price':'$4.99'}"));

        Application app = RuntimeEnvironment.getApplication();
        final CountDownLatch done = new CountDownLatch(2);
        GoogleBillingUtil.getInstance().setSkus(new String[]{"coins_100"}, new String[]{"vip_month"}).build(app);
        VerifyPurchaseUtil.getInstance().build(app).setOnVerifyPurchaseListener(new VerifyPurchaseUtil.OnVerifyPurchaseListener() {
            @Override
            public void onVerifyFinish(GooglePurchase order) {
                print("onVerifyFinish", order);
                done.countDown();
            }

            @Override
            public void onVerifyError(int state, GooglePurchase order) {
                print("onVerifyError", order);
                done.countDown();
            }
        }).setMaxVerifyTime(10);
        // Set before verifyPurchase, which posts to this address; the other test changes it
        // between orders and gets different results.
        SdkInfo.verifyUrl = CryptoUtil.encrypt("http://127.0.0.1:" + port + "/verify");

        // Response code 0 is the OK code. With the server's default purchaseState of 1, the other
        // test expects such orders to end in onVerifyError with state 200.
        VerifyPurchaseUtil.getInstance().verifyPurchase(0, Arrays.asList(
                new Purchase("{'orderId':'GPA.1','purchaseToken':'token-1','productId':'coins_100'}", ""),
                new Purchase("{'orderId':'GPA.2','purchaseToken':'token-2','productId':'vip_month'}", "")));
        // await returns false when the ten seconds pass with the count not yet at zero.
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("no answer");
    }

    private static void print(String callback, GooglePurchase order) {
        System.out.println(callback + ": state " + order.state + ", orderId " + order.orderId + ", productId " + order.productId
                + ", purchaseState " + order.purchaseState + ", consumptionState " + order.consumptionState);
    }
}
