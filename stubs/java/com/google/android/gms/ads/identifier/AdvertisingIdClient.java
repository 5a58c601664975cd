// Stand-in for Google Play services' advertising id client, served here only as an AAR that needs Play services (see README).
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) { return new Info(); }

    public static class Info {
        public String getId() { return ID; }
    }
}
