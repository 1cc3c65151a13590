// A plain stand-in for Google Play services' AdvertisingIdClient, an ad service that is not rebuilt
// here. It holds only the members that UnityBridge calls, and stays out of the jar.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String ID = UUID.randomUUID().toString();

    /**
     * The context is ignored and no Play services lookup is made, so unlike the real method this
     * stub never throws IOException or the Play-services-unavailable exceptions. Only the
     * main-thread refusal is kept.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        // The real lookup blocks, so it refuses the main thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        return new Info();
    }

    public static class Info {

        public String getId() {
            // A random UUID made once per class load, unlike the real Info, which returns the
            // device's advertising ID.
            return ID;
        }
    }
}
