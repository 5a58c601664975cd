// Stand-in for Play services' advertising id client (see README).
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    /**
     * Never throws here; Play services throws when this is called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) { return new Info(); }

    public static class Info {
        public String getId() { return ID; }
    }
}
