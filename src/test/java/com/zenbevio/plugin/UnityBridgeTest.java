/*
 * Robolectric tests for UnityBridge's static helpers. Each test publishes a new activity through
 * UnityPlayer.currentActivity, sets device state through Robolectric shadows and checks what the
 * bridge reports.
 */
package com.zenbevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void showToastShowsMessage() {
        UnityBridge.showToast("hello");

        // The toast is posted to the main looper, so it shows up only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getDeviceInfoJoinsModelAndRelease() {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setVersionRelease("15");

        // Model and release are joined with " | ".
        assertEquals("Pixel 9 | 15", UnityBridge.getDeviceInfo());
    }

    @Test
    public void isVpnConnectedOnlyWithVpnTransport() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Removes the shadow's default networks, so only the networks added below count.
        shadowOf(cm).clearAllNetworks();
        Network wifi = ShadowNetwork.newInstance(1);
        shadowOf(cm).addNetwork(wifi, null);
        shadowOf(cm).setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        // Wi-Fi alone gives false; once a VPN network is added beside it the answer becomes true,
        // so one VPN transport on any network is enough.
        assertFalse(UnityBridge.isVpnConnected());

        Network vpn = ShadowNetwork.newInstance(2);
        shadowOf(cm).addNetwork(vpn, null);
        shadowOf(cm).setNetworkCapabilities(vpn, capabilities(NetworkCapabilities.TRANSPORT_VPN));
        assertTrue(UnityBridge.isVpnConnected());
    }

    /**
     * Builds capabilities that carry only the given transport type.
     */
    private static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        return capabilities;
    }

    @Test
    public void getSimStateReadsTelephonyManager() {
        TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telManager).setSimState(TelephonyManager.SIM_STATE_ABSENT);

        assertEquals(TelephonyManager.SIM_STATE_ABSENT, UnityBridge.getSimState());
    }

    @Test
    public void getGoogleAdIdAnswersOffMainThreadAndIsEmptyOnIt() throws Exception {
        // supplyAsync runs on the common pool, off the main looper, so the stub's main-thread
        // check passes and returns a UUID string. A second call gives the same id. On the test's
        // main thread the stub throws, and the bridge is expected to return "" instead.
        String id = CompletableFuture.supplyAsync(UnityBridge::getGoogleAdId).get();

        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, CompletableFuture.supplyAsync(UnityBridge::getGoogleAdId).get());
        assertEquals("", UnityBridge.getGoogleAdId());
    }
}
