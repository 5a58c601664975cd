/*
 * Robolectric tests of VerifyPurchaseUtil against the local verify server. They cover build
 * filling SdkInfo, the server's purchaseState choosing between onVerifyFinish and onVerifyError,
 * the error states for an unreadable or unreachable server, and orders waiting for their
 * SkuDetails. Every listener call becomes a string on a shared blocking queue, so each test can
 * wait for the next one with a timeout.
 */
package com.ralvodex.sdk.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ralvodex.sdk.purchase.crypto.CryptoUtil;
import com.ralvodex.sdk.purchase.info.SdkInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class VerifyPurchaseUtilTest {
    /**
     * Static because the listener is registered on singletons that outlive each test instance;
     * setUp clears the queue.
     */
    private static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    /**
     * Zero means the server has not been started yet, so it is started once for the whole run.
     */
    private static int port;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Start the server and add the catalogue entry only once; repeating this would leave
        // several servers running and duplicate coins entries in the catalogue.
        if (port == 0) {
            port = VerifyServer.start(0);
            BillingClient.CATALOGUE.add(new SkuDetails("{'productId':'coins','type':'inapp','price':'$1'}"));
        }
        // Reset to unpaid, since tests change this static field.
        VerifyServer.purchaseState = 1;
        // Points the url back at the shared server after a test has aimed it elsewhere.
        serveAt(port);
        // Rebuilding restores coins as the only in-app sku, and the immediate query puts its
        // SkuDetails back in the cache.
        GoogleBillingUtil.getInstance().setSkus(new String[]{"coins"}, new String[0]).build(app);
        VerifyPurchaseUtil.getInstance().build(app).setMaxVerifyTime(10).setOnVerifyPurchaseListener(new VerifyPurchaseUtil.OnVerifyPurchaseListener() {
            @Override
            public void onVerifyFinish(GooglePurchase order) {
                calls.add("finish " + order.purchaseToken + " " + order.purchaseState);
            }

            @Override
            public void onVerifyError(int state, GooglePurchase order) {
                calls.add("error " + state + " " + order.purchaseToken);
            }
        });
        // Cleared after the rebuild so the next poll sees only calls made by this test.
        calls.clear();
    }

    private static void serveAt(int port) throws Exception {
        SdkInfo.verifyUrl = CryptoUtil.encrypt("http://127.0.0.1:" + port + "/verify");
    }

    /**
     * The token doubles as the order id suffix and as the key in the expected callback strings.
     */
    private static void verify(String token) throws Exception {
        String json = "{'orderId':'GPA." + token + "','purchaseToken':'" + token + "','productId':'coins'}";
        VerifyPurchaseUtil.getInstance().verifyPurchase(0, Arrays.asList(new Purchase(json, "")));
    }

    private static String next() throws Exception {
        // Returns null if no callback arrives within five seconds.
        return calls.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void buildFillsSdkInfo() throws Exception {
        // Cleared first so the loop below can see the value arrive.
        SdkInfo.gaid = null;
        VerifyPurchaseUtil.getInstance().build(app);
        // The test expects platform "1", the app package, the device model, the OS release and the
        // default locale's language and country.
        assertEquals(Arrays.asList("1", app.getPackageName(), Build.MODEL, Build.VERSION.RELEASE, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()),
                Arrays.asList(SdkInfo.platform, SdkInfo.packageName, SdkInfo.model, SdkInfo.osVersion, SdkInfo.language, SdkInfo.country));
        // Polls up to 50 times 100 ms, which gives gaid five seconds to be set in the background.
        for (int i = 0; i < 50 && SdkInfo.gaid == null; i++) Thread.sleep(100);
        // 36 is the length of a UUID string with its hyphens.
        assertEquals(36, SdkInfo.gaid.length());
    }

    @Test
    public void serverVerdictGivesTheCallback() throws Exception {
        // A server purchaseState of 0 is expected to reach onVerifyFinish carrying 0; a state of 1
        // is expected to reach onVerifyError with state 200.
        VerifyServer.purchaseState = 0;
        verify("paid");
        assertEquals("finish paid 0", next());
        VerifyServer.purchaseState = 1;
        verify("unpaid");
        assertEquals("error 200 unpaid", next());
    }

    @Test
    public void unreadableOrUnreachableServerGivesError() throws Exception {
        // Answers 200 with plain text that cannot be decrypted, and the test expects error state
        // 203; once the server has stopped, the failed connection is expected to give 204.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("plain".getBytes());
            exchange.close();
        });
        plain.start();
        serveAt(plain.getAddress().getPort());
        verify("plain");
        assertEquals("error 203 plain", next());
        plain.stop(0);
        verify("unreachable");
        assertEquals("error 204 unreachable", next());
    }

    @Test
    public void orderWaitsForSkuDetailsAndEmptyListIsSkipped() throws Exception {
        // An empty list and a null list are expected to produce no callback; the assertNull below
        // would catch one.
        VerifyPurchaseUtil.getInstance().verifyPurchase(0, Arrays.<Purchase>asList());
        VerifyPurchaseUtil.getInstance().verifyPurchase(0, null);
        // Switching the skus to gems and clearing the cache leaves coins with no SkuDetails.
        GoogleBillingUtil.getInstance().setSkus(new String[]{"gems"}, new String[0]).skuDetailsList.clear();
        VerifyServer.purchaseState = 0;
        verify("waits");
        // Runs whatever is due on the main looper within three simulated seconds; without its
        // details the order must still give no callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(calls.poll(500, TimeUnit.MILLISECONDS));
        // The requery fills the cache with coins again, and the next idle lets the waiting order
        // finish with the server's 0.
        GoogleBillingUtil.getInstance().setSkus(new String[]{"coins"}, new String[0]).queryInventoryInApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("finish waits 0", next());

        GoogleBillingUtil.getInstance().skuDetailsList.clear();
        // With no details and a maxVerifyTime of 0, the order is expected to finish at once,
        // without idling, with purchaseState 2 instead of the server's 0.
        VerifyPurchaseUtil.getInstance().setMaxVerifyTime(0);
        verify("late");
        assertEquals("finish late 2", next());
    }
}
