/*
 * Acts as a Unity host that calls every plug-in method once, in order, against one Robolectric
 * activity, and prints each call with its result and any toast it raised. It asserts nothing, so
 * it shows behaviour rather than checking it.
 */
package com.zenbevio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;

import com.fenrivex.saveimagelibrary.SaveImageActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part: sets the game's activity and calls each plug-in method once, as a game's
 * scripts would through AndroidJavaClass.CallStatic. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // Robolectric has no media store: the host gives each inserted row a stream to write to.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The ids 1 and 2 follow from the image insert coming before the video insert, so the two
        // save calls must stay in this order.
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), image);
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/video/media/2"), video);

        // NO_WRAP keeps the encoding on one line, so the printed call stays on a single line.
        String base64 = Base64.encodeToString("a tiny jpeg".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        SaveImageActivity.saveImageToGallery(base64, "screenshot", "Screenshot saved");
        // Decoding the captured bytes as text shows the round trip: "a tiny jpeg written".
        print("saveImageToGallery(\"" + base64 + "\", \"screenshot\", ...)", image.toString(StandardCharsets.UTF_8) + " written");

        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), "a short video".getBytes(StandardCharsets.UTF_8));
        // A null message leads to the default video toast text.
        SaveImageActivity.saveVideoToGallery("file://" + clip.getAbsolutePath(), null);
        print("saveVideoToGallery(\"file://" + clip.getAbsolutePath() + "\", null)", video.toString(StandardCharsets.UTF_8) + " written");

        // 300 is above the amplitude range and so exercises the clamping.
        SaveImageActivity.vibrate(200, 300);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        print("vibrate(200, 300)", "vibrating " + shadowOf(vibrator).isVibrating() + " for " + shadowOf(vibrator).getMilliseconds() + " ms");

        UnityBridge.showToast("Hello from Unity");
        // showToast returns nothing, so only the toast line is printed.
        print("showToast(\"Hello from Unity\")", null);
        print("getDeviceInfo()", UnityBridge.getDeviceInfo());
        print("isVpnConnected()", String.valueOf(UnityBridge.isVpnConnected()));
        print("getSimState()", String.valueOf(UnityBridge.getSimState()));
        print("getGoogleAdId() off the main thread", CompletableFuture.supplyAsync(UnityBridge::getGoogleAdId).get());
        // On the main thread the ad id comes back as an empty string, shown in quotes so the
        // emptiness is visible.
        print("getGoogleAdId() on the main thread", "\"" + UnityBridge.getGoogleAdId() + "\"");
    }

    /**
     * Idles the looper so that toasts appear, then prints the call with " -> result" when the
     * result is not null, and the latest toast if there is one. It resets toasts afterwards, so
     * the next call never reprints an older one.
     */
    private static void print(String call, String result) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(call + (result == null ? "" : " -> " + result));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("    toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
    }
}
