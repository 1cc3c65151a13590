/*
 * Robolectric tests that call SaveImageActivity's static save and vibrate methods the way a Unity
 * game would. Each test builds a new activity, publishes it through UnityPlayer.currentActivity
 * and clears the class's cached activity, so every call looks the activity up again. Media store
 * writes are caught by registering output streams on the shadow content resolver for the URIs the
 * inserts will return. The older path is forced by setting SDK_INT to 28 and is checked by reading
 * files under DCIM/SaveImage. Toast text is read only after the main looper is idled, so anything
 * posted to it runs first.
 */
package com.fenrivex.saveimagelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveImageActivityTest
{
    /**
     * An arbitrary payload rather than a real JPEG; the assertions compare bytes exactly, so any
     * content works.
     */
    private static final byte[] BYTES = "jpeg bytes".getBytes(StandardCharsets.UTF_8);

    private Activity activity;

    @Before
    public void setUp()
    {
        // setup() takes the activity through create, start and resume, so it can serve as a live
        // Context for resolvers and system services.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The found activity is cached on purpose; each test starts from a new one.
        ReflectionHelpers.setStaticField(SaveImageActivity.class, "_unityActivity", null);
    }

    /**
     * Returns null if no toast was shown, which makes an assertEquals against expected text fail
     * instead of passing silently.
     */
    private static String toast()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The shadow resolver hands this stream to openOutputStream only for this exact URI, so the id
     * must match the one the insert returns: 1 for the first insert of a test.
     */
    private ByteArrayOutputStream registerStream(String uri)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(uri), stream);
        return stream;
    }

    /**
     * Reads the first recorded insert; each test makes at most one, so it is also the last.
     */
    private ContentValues lastInsert()
    {
        return shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    }

    /**
     * The temp name is random, so the tests compare against video.getName() rather than a fixed
     * name.
     */
    private File tempVideo() throws Exception
    {
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), BYTES);
        return video;
    }

    /**
     * The public DCIM/SaveImage folder where the pre-Android 10 paths are expected to write.
     */
    private static File dcimFile(String name)
    {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SaveImage"), name);
    }

    @Test
    public void saveImageWritesDecodedBytesToMediaStoreAndToastsMessage()
    {
        ByteArrayOutputStream stream = registerStream("content://media/external/images/media/1");

        // Base64.DEFAULT wraps lines, so the decoder under test has to accept line breaks.
        SaveImageActivity.saveImageToGallery(Base64.encodeToString(BYTES, Base64.DEFAULT), "shot", "Saved!");

        assertArrayEquals(BYTES, stream.toByteArray());
        // The ".jpg" suffix is added to the given name "shot".
        assertEquals("shot.jpg", lastInsert().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("DCIM/SaveImage", lastInsert().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("Saved!", toast());
    }

    @Test
    public void saveImageOnAndroid9WritesFileAndToastsDefaultForNullMessage() throws Exception
    {
        // API 28 is Android 9, below the level that has RELATIVE_PATH, so the code falls back to
        // writing a file directly.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);

        SaveImageActivity.saveImageToGallery(Base64.encodeToString(BYTES, Base64.DEFAULT), "old", null);

        assertArrayEquals(BYTES, Files.readAllBytes(dcimFile("old.jpg").toPath()));
        // A null message falls back to the built-in default text.
        assertEquals("已保存到相册", toast());
    }

    @Test
    public void saveImageWithBadBase64ToastsFailure()
    {
        // '!' and spaces are outside the Base64 alphabet, so decoding fails and only the failure
        // toast appears.
        SaveImageActivity.saveImageToGallery("!!not base64!!", "bad", "Saved!");

        assertEquals("保存失败", toast());
    }

    @Test
    public void saveVideoCopiesFileUriToMediaStoreAndToastsMessage() throws Exception
    {
        ByteArrayOutputStream stream = registerStream("content://media/external/video/media/1");
        File video = tempVideo();

        SaveImageActivity.saveVideoToGallery("file://" + video.getAbsolutePath(), "Video saved!");

        assertArrayEquals(BYTES, stream.toByteArray());
        assertEquals(video.getName(), lastInsert().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("Video saved!", toast());
    }

    @Test
    public void saveVideoOnAndroid9CopiesFileAndToastsDefaultForNullMessage() throws Exception
    {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        File video = tempVideo();

        SaveImageActivity.saveVideoToGallery(video.getAbsolutePath(), null);

        assertArrayEquals(BYTES, Files.readAllBytes(dcimFile(video.getName()).toPath()));
        assertEquals("视频已保存到相册", toast());
    }

    @Test
    public void saveVideoOfMissingFileToastsNotFound()
    {
        SaveImageActivity.saveVideoToGallery("/no/such/clip.mp4", "Video saved!");

        assertEquals("视频文件不存在", toast());
    }

    @Test
    public void withoutActivityCallsReturnQuietly()
    {
        // With no activity, none of the three calls may toast or throw.
        UnityPlayer.currentActivity = null;

        SaveImageActivity.saveImageToGallery(Base64.encodeToString(BYTES, Base64.DEFAULT), "shot", "Saved!");
        SaveImageActivity.saveVideoToGallery("/no/such/clip.mp4", "Video saved!");
        SaveImageActivity.vibrate(100, 128);

        // Idled first so that any posted toast would be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void vibrateRunsForTheGivenTime()
    {
        SaveImageActivity.vibrate(150, 128);

        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void vibrateClampsAmplitudeAboveRangeAndZero()
    {
        // VibrationEffect throws for an amplitude of 0 or above 255.
        SaveImageActivity.vibrate(100, 300);
        // Both calls must run without throwing; the test then only checks that the vibrator is
        // running.
        SaveImageActivity.vibrate(100, 0);

        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void vibrateWithoutVibratorDoesNothing()
    {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // Makes the device report no vibrator, so vibrate has to skip the call.
        shadowOf(vibrator).setHasVibrator(false);

        SaveImageActivity.vibrate(100, 128);

        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
