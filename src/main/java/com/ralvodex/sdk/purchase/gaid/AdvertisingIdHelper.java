/*
 * Reads the Play advertising id on a new background thread and passes it to the listener. The
 * listener runs on that background thread, not the caller's. It is called once per read, with null
 * if the lookup threw.
 */
package com.ralvodex.sdk.purchase.gaid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdHelper {

    public interface OnPlayAdIdReadListener {
        void onPlayAdIdRead(String playAdId);
    }

    // getAdvertisingIdInfo may not run on the main thread
    public static void readPlayAdId(final Context context, final OnPlayAdIdReadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String playAdId = null;
                try {
                    playAdId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onPlayAdIdRead(playAdId);
            }
        }).start();
    }
}
