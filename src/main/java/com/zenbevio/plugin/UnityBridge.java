/*
 * Static helpers let Unity scripts reach Android services: showing a toast, reporting model and
 * release, detecting a VPN, reading SIM state and fetching the advertising ID. Most helpers go
 * through the activity the Unity player currently holds, so that activity must be set first.
 */
package com.zenbevio.plugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class UnityBridge {

    private static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void showToast(String message) {
        // Toasts must be shown on the UI thread, so the work is posted there and the caller
        // returns at once.
        getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show());
    }

    public static String getDeviceInfo() {
        // Model and release are joined by " | ", e.g. "Pixel 7 | 14".
        return Build.MODEL + " | " + Build.VERSION.RELEASE;
    }

    public static boolean isVpnConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        Network[] networks = cm.getAllNetworks();
        // Any network with a VPN transport makes the result true; networks whose capabilities are
        // null are skipped.
        for (Network network : networks) {
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    public static int getSimState() {
        TelephonyManager telManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service reads as unknown.
        if (telManager == null)
            return TelephonyManager.SIM_STATE_UNKNOWN;
        return telManager.getSimState();
    }

    public static String getGoogleAdId() {
        try {
            // The library refuses calls from the main thread; any failure, including that one,
            // yields an empty string.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
            return adInfo.getId();
        } catch (Exception e) {
            return "";
        }
    }
}
