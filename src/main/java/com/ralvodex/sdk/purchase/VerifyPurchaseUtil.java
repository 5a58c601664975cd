/*
 * Verifies Google Play purchases against a remote server and reports each result to one static
 * listener. verifyPurchase copies every billing Purchase into a GooglePurchase held in a shared
 * static list, and sendVerifyRequest posts an encrypted JSON body built from order, price and
 * SdkInfo device data. The HTTP callback hands the server code to updateOrderState, which finds
 * stored orders by purchase token and fires onVerifyFinish or onVerifyError. Orders left in state
 * 100 are resent by a Handler timer every 3 seconds until maxVerifyTime runs out. build should run
 * first so SdkInfo holds device data when requests go out.
 */
package com.ralvodex.sdk.purchase;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ralvodex.sdk.purchase.adjust.AdjustHelper;
import com.ralvodex.sdk.purchase.crypto.CryptoUtil;
import com.ralvodex.sdk.purchase.gaid.AdvertisingIdHelper;
import com.ralvodex.sdk.purchase.http.HttpCallback;
import com.ralvodex.sdk.purchase.http.HttpRequest;
import com.ralvodex.sdk.purchase.http.HttpResponse;
import com.ralvodex.sdk.purchase.http.HttpUtil;
import com.ralvodex.sdk.purchase.info.SdkInfo;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class VerifyPurchaseUtil {

    private final String logTag = "SDK_YiFans_Verify";

    /**
     * Created eagerly, so the Handler field below is built on whichever thread first loads this
     * class and needs a Looper there.
     */
    private static final VerifyPurchaseUtil instance = new VerifyPurchaseUtil();
    public static VerifyPurchaseUtil getInstance() {
        return instance;
    }
    private VerifyPurchaseUtil () {
    }

    /**
     * The same instance stamps localTime in verifyPurchase and parses it back in
     * isWithinMaxVerifyTime, so both sides always agree on the pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
    /**
     * Milliseconds; the default gives a 10-second window for retrying orders stuck in state 100.
     */
    private int maxVerifyTime = 10000;
    private String signKey = "YOUR_SIGN_KEY";

    /**
     * Static and shared by every call; the CopyOnWriteArrayList lets updateOrderState and
     * checkOrders loop over a snapshot while verifyPurchase appends, without a
     * concurrent-modification error.
     */
    private static List<GooglePurchase> purchases = null;
    private static OnVerifyPurchaseListener listener = null;

    private boolean built = false;

    /**
     * Fills the static SdkInfo fields and returns the singleton so setters can be chained after
     * it.
     */
    public VerifyPurchaseUtil build(Context context){
        // 设置 sdkInfo
        this.initSdkInfo(context);
        this.built = true;
        return instance;
    }

    private void initSdkInfo(Context context){
        SdkInfo.platform = "1";
        SdkInfo.language = Locale.getDefault().getLanguage();
        SdkInfo.country = Locale.getDefault().getCountry();
        SdkInfo.osVersion = Build.VERSION.RELEASE;
        SdkInfo.model = Build.MODEL;
        SdkInfo.packageName = context.getPackageName();
        // SdkInfo.gaid is set only when this listener fires, so a request sent before then carries
        // whatever gaid already held.
        AdvertisingIdHelper.readPlayAdId(context, new AdvertisingIdHelper.OnPlayAdIdReadListener() {
            @Override
            public void onPlayAdIdRead(String playAdId) {
                SdkInfo.gaid = playAdId;
            }
        });
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener){
        VerifyPurchaseUtil.listener = listener;
        return instance;
    }

    /**
     * Takes seconds and stores milliseconds; negative input is ignored. With 0 no retry is ever
     * allowed, because the +3000 in isWithinMaxVerifyTime alone exceeds it.
     */
    public VerifyPurchaseUtil setMaxVerifyTime(int second){
        if (second>=0){
            maxVerifyTime = second * 1000;
        }
        return instance;
    }


    public void verifyPurchase(int responseCode, List<Purchase> purchases) {
        log("[verifyPurchase] purchaseCode: " + responseCode);

        if (purchases == null || purchases.isEmpty()) {
            log("[verifyPurchase] Purchase list is empty, return");
            return;
        }

        // An empty list is replaced as well, so the old list object is dropped only when it holds
        // no orders.
        if (VerifyPurchaseUtil.purchases == null || VerifyPurchaseUtil.purchases.size() == 0){
            VerifyPurchaseUtil.purchases = new CopyOnWriteArrayList<>();
        }

        for (Purchase purchase : purchases) {
            GooglePurchase googlePurchase = new GooglePurchase();
            googlePurchase.orderId = purchase.getOrderId();
            googlePurchase.packageName = !TextUtils.isEmpty(purchase.getPackageName()) ? purchase.getPackageName() : SdkInfo.packageName;
            googlePurchase.purchaseTime = purchase.getPurchaseTime();
            googlePurchase.purchaseToken = purchase.getPurchaseToken();
            googlePurchase.productId = purchase.getSku();
            googlePurchase.billingResponse = responseCode;
            googlePurchase.localTime = dateFormat.format(new Date());
            // Initial guess from the auto-consume setting; a 200 response can overwrite it with
            // the server's consumptionState.
            googlePurchase.consumptionState = GoogleBillingUtil.getInstance().isAutoConsumeAsync() ? 1 : 0;

            VerifyPurchaseUtil.purchases.add(googlePurchase);
            // Sent for every purchase, whatever the response code, but updateOrderState only acts
            // on orders whose billingResponse is OK.
            sendVerifyRequest(googlePurchase);
        }
    }

    private void sendVerifyRequest(final GooglePurchase order) {
        if (order == null){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("orderId", order.orderId);
            jsonObject.put("packageName", order.packageName);
            jsonObject.put("purchaseTime", order.purchaseTime);
            jsonObject.put("purchaseToken", order.purchaseToken);
            jsonObject.put("productId", order.productId);
            jsonObject.put("billingResponse", order.billingResponse);
            jsonObject.put("localTime", order.localTime);

            SkuDetails skuDetails = GoogleBillingUtil.getInstance().getSkuDetail(order.productId);
            if (skuDetails != null) {
                jsonObject.put("price", skuDetails.getPrice());
                jsonObject.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
            } else {
                // With no SKU details cached at all, the price cannot be added, so inventory is
                // queried (if the client is ready) and the order is parked in state 100 to be
                // resent by the timer. If details exist but not for this SKU, the request goes out
                // without a price.
                if (GoogleBillingUtil.getInstance().skuDetailsList == null || GoogleBillingUtil.getInstance().skuDetailsList.size() == 0) {
                    if (GoogleBillingUtil.getInstance().isReady()){
                        GoogleBillingUtil.getInstance().queryInventoryInApp();
                        GoogleBillingUtil.getInstance().queryInventorySubs();
                    }
                    log("[send] skuDetail is null, will try to get skuDetail of this order[" + order.purchaseToken + "] - sku[" + order.productId + "] again");
                    // purchaseState -1 keeps the order marked as unchecked, so the timeout and
                    // retry logic in updateOrderState still applies to it.
                    updateOrderState(order.purchaseToken, 100, -1);
                    return;
                } else {
                    log("[send] can not find the skuDetail of this order[" + order.purchaseToken + "] - sku[" + order.productId + "]");
                }
            }
            jsonObject.put("platform", SdkInfo.platform);
            jsonObject.put("gaid", SdkInfo.gaid);
            jsonObject.put("adjust_id", AdjustHelper.getAdjustId());
            jsonObject.put("fineboost_id", "");
            jsonObject.put("osv", SdkInfo.osVersion);
            jsonObject.put("model", SdkInfo.model);
            jsonObject.put("language", SdkInfo.language);
            jsonObject.put("country", SdkInfo.country);

            final String body = jsonObject.toString();
            log("send request: " + body);

            // The plain JSON body is encrypted whole and sent as the single "sign" field of the
            // outer object.
            String signBody = CryptoUtil.encrypt(body);

            JSONObject innerObject = new JSONObject();
            innerObject.put("sign", signBody);

            log("[send] orderId==>" + order.orderId);

            // The endpoint is kept encrypted in SdkInfo and decrypted on every send.
            String url = CryptoUtil.decrypt(SdkInfo.verifyUrl);

            HttpUtil.post(url, innerObject.toString(), new HttpCallback() {
                @Override
                public void onFailure(HttpRequest request,  IOException e) {
                    log("[onFailure]: " + e.getMessage());

                    if (listener != null){
                        // A network failure is reported as 204 and leaves the order's state
                        // unchanged, so the timer does not resend it.
                        listener.onVerifyError(204,order);
                    }
                }

                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        String respBody = new String(response.body, "utf-8");
                        String respContent = CryptoUtil.decrypt(respBody);

                        log("[send] respContent==>" + respContent);

                        JSONObject jsonObject = new JSONObject(respContent);
                        int code = jsonObject.optInt("code");

                        String orderId = order.orderId;
                        String purchaseToken = order.purchaseToken;
                        log("[onResponse] before orderId==>" + orderId + " , state==>" + code + ", purchaseToken==>" + purchaseToken);
                        int purchaseState = -1;

                        // Only a 200 response carries data; any other code goes straight to
                        // updateOrderState with purchaseState -1.
                        if (code == 200) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            if (dataObject != null) {
                                orderId = dataObject.optString("orderId", orderId);
                                purchaseToken = dataObject.optString("purchaseToken", purchaseToken);
                                // A missing purchaseState reads as 0, which updateOrderState
                                // treats as a finished purchase.
                                purchaseState = dataObject.optInt("purchaseState");

                                boolean autoConsumeAsync = GoogleBillingUtil.getInstance().isAutoConsumeAsync();
                                order.consumptionState = dataObject.optInt("consumptionState", autoConsumeAsync ? 1 : 0);
                            }
                        } else {
                            String msg = jsonObject.optString("msg");
                            log("[onResponse] code==>" + code + " , msg==>" + msg + ", next will check order again with google");
                        }

                        log("[onResponse] after orderId==>" + orderId + " , state==>" + code + ", purchaseToken==>" + purchaseToken);

                        // Orders are matched on this token, so when the server returns a different
                        // token only a stored order with that token is updated. For example, a 200
                        // with purchaseState 0 fires onVerifyFinish, while code 100 leads to a
                        // retry.
                        updateOrderState(purchaseToken, code, purchaseState);
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (listener != null){
                            // Any failure to decode, decrypt or parse the reply is reported as 203
                            // to the listener.
                            listener.onVerifyError(203,order);
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateOrderState(String purchaseToken, int responseState, int purchaseState) {
        log("[updateOrderState] purchaseToken: " + purchaseToken + "; responseState: " + responseState + "; purchaseState: " + purchaseState);
        if (purchases == null) {
            log("[updateOrderState] orders == null");
            return;
        }

        for (GooglePurchase googlePurchase : purchases) {
            // Every stored order with a matching token is updated, so duplicates of one purchase
            // each get the same state and callback.
            if (googlePurchase.billingResponse == BillingClient.BillingResponseCode.OK && purchaseToken.equals(googlePurchase.purchaseToken)) {
                googlePurchase.state = responseState;
                // -1 means no final purchaseState has been recorded yet; the first non-(-1) value
                // sticks. States 200 and 100 fire callbacks only on that first pass, while 500 and
                // other codes fire every time they arrive.
                boolean hasNotChecked = googlePurchase.purchaseState == -1;
                if (hasNotChecked) googlePurchase.purchaseState = purchaseState;
                googlePurchase.resultTime = System.currentTimeMillis();
                if (googlePurchase.state == 200) {
                    if (hasNotChecked && listener != null) {
                        if (purchaseState == 0){
                            log("[updateOrderState] onVerifyFinish - " + googlePurchase.orderId);
                            listener.onVerifyFinish(googlePurchase);
                        }else{
                            log("[updateOrderState] onVerifyError - " + googlePurchase.orderId);
                            listener.onVerifyError(googlePurchase.state,googlePurchase);
                        }
                    } else {
                        log("[updateOrderState] hasNotChecked: " + hasNotChecked + " or listener == null");
                    }
                } else if (googlePurchase.state == 100) {
                    // Example with the default 10000 ms: after 6 s, 6000+3000 is 9000, so another
                    // retry is scheduled; after 8 s, 11000 exceeds it, so the order is reported
                    // finished.
                    boolean isNotMax = isWithinMaxVerifyTime(googlePurchase);
                    log("[updateOrderState] hasNotChecked: " + hasNotChecked + "; maxVerifyTime= " + maxVerifyTime + "; isNotMax= " + isNotMax);
                    if (hasNotChecked) {
                        if (isNotMax) {
                            startCheckOrder();
                        } else if (listener != null) {
                            // On timeout the order is reported as finished with state 200 and
                            // purchaseState 2 instead of as an error.
                            googlePurchase.state = 200;
                            googlePurchase.purchaseState = 2;
                            if (GoogleBillingUtil.getInstance().isAutoConsumeAsync()) {
                                googlePurchase.consumptionState = 1;
                            }
                            listener.onVerifyFinish(googlePurchase);
                        }
                    }
                } else if (googlePurchase.state == 500) {
                    if (listener != null) {
                        listener.onVerifyFinish(googlePurchase);
                    }
                } else {
                    if (listener != null) {
                        listener.onVerifyError(googlePurchase.state,googlePurchase);
                    }
                }
            }
        }
    }

    private boolean isWithinMaxVerifyTime(GooglePurchase googlePurchase) {
        try {
            Date date = dateFormat.parse(googlePurchase.localTime);
            long localTimeMillis = date.getTime();
            // Adding 3000 allows for the 3-second timer delay, so a retry is scheduled only if it
            // would still land inside maxVerifyTime. localTime has whole-second precision, so the
            // elapsed time is rounded to the second.
            return System.currentTimeMillis() - localTimeMillis +3000 <= maxVerifyTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If localTime cannot be parsed, the order counts as within the window and keeps being
        // retried.
        return true;
    }



    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase order);
        void onVerifyError(int state, GooglePurchase order);
    }



    private boolean timerRunning = false;
    /**
     * The message content is ignored; any message triggers one pass of checkOrders.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            log("[handleMessage] to checkOrder -->");
            checkOrders();
        }
    };

    private void checkOrders() {
        log("[checkOrder] ");
        // Cleared before resending so that an order coming back as 100 again can schedule the next
        // round through startCheckOrder.
        timerRunning = false;
        if (purchases == null) {
            log("[checkOrder] orders == null");
            return;
        }

        for (GooglePurchase googlePurchase : purchases) {

            if (googlePurchase.billingResponse != BillingClient.BillingResponseCode.OK) {//购买失败的单，不需要去验证
                continue;
            }

            // Only orders parked in state 100 are resent; orders in other states are left as they
            // are.
            if (googlePurchase.state != 100) {
                continue;
            }

            log("[checkOrder] -> send - orderId: " + googlePurchase.orderId);
            sendVerifyRequest(googlePurchase);
        }
    }

    private void startCheckOrder() {
        // At most one delayed message is pending at a time, however many orders ask for a retry;
        // one checkOrders pass resends all of them.
        if (timerRunning) {
            log("[startCheckOrder] timerRunning is true, return");
            return;
        }
        log("[startCheckOrder]");
        timerRunning = true;
        handler.sendEmptyMessageDelayed(0, 3000);
    }

    private void log(String msg){
        // Output depends on the debug flag of GoogleBillingUtil and goes to Log.i under logTag.
        if (GoogleBillingUtil.getInstance().debug){
            Log.i(logTag,msg);
        }
    }
}
