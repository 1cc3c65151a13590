/*
 * Static helpers, called from a Unity game, that save images and videos to the device gallery and
 * trigger vibration. Every public method first resolves the current Activity through getActivity,
 * which caches it in a static field for later calls. The save methods take one of two paths by API
 * level. Below Android 10 they write straight into DCIM/SaveImage and ask the media scanner to
 * index the file. From Android 10 on they insert a MediaStore row and stream the bytes into it.
 * Results are reported with a toast that showToast posts to the UI thread.
 */
package com.fenrivex.saveimagelibrary;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class SaveImageActivity
{
    /**
     * Cache for getActivity. It is reused once it holds a non-null value, and a failed lookup
     * leaves it null so the next call tries again.
     */
    private static Activity _unityActivity;

    /**
     * Reads the static field currentActivity of UnityPlayer by reflection, with the class named
     * only as a string. Returns null when the class or field is missing, access fails, or the
     * field holds null.
     */
    private static Activity getActivity()
    {
        if (_unityActivity == null)
        {
            try
            {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Field activityField = classtype.getDeclaredField("currentActivity");
                // The argument to get is null because the field is static.
                _unityActivity = (Activity) activityField.get(null);
                if (_unityActivity == null)
                {
                    Log.e("Unity", "Failed to get UnityActivity");
                }
            }
            catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e)
            {
                Log.e("Unity", "Error getting activity: " + e.getMessage());
            }
        }
        return _unityActivity;
    }

    /**
     * The whole Base64 string is decoded in memory. The name always gets ".jpg" appended, so
     * "shot1" becomes DCIM/SaveImage/shot1.jpg. A non-null message replaces only the success
     * toast; the failure toast stays fixed.
     */
    public static void saveImageToGallery(String base64Data, String imageName, String message)
    {
        final Activity activity = getActivity();
        if (activity == null)
        {
            Log.e("Unity", "Activity is null");
            return;
        }

        // Any exception below, including IllegalArgumentException from malformed Base64, ends in
        // the outer catch, which logs it and shows the failure toast.
        try
        {
            // Decode Base64 string to byte array
            byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);

            // Save to MediaStore 兼容 Android 10+
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                // Android 9 及以下使用传统方式
                File picturesFolder = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        "SaveImage"
                );

                // The result of mkdirs is not checked. If the folder cannot be made,
                // FileOutputStream throws and the outer catch reports the failure.
                if (!picturesFolder.exists())
                {
                    picturesFolder.mkdirs();
                }

                // An existing file with the same name in this folder is overwritten.
                File imageFile = new File(picturesFolder, imageName + ".jpg");

                // The stream is closed by try-with-resources before the scanner is asked to read
                // the file.
                try (FileOutputStream fos = new FileOutputStream(imageFile))
                {
                    fos.write(imageBytes);
                }

                // Notify media scanner
                MediaScannerConnection.scanFile(
                        activity,
                        new String[]{imageFile.getAbsolutePath()},
                        new String[]{"image/jpeg"},
                        null
                );

                // scanFile returns at once and the scan runs later, so this toast can appear
                // before the gallery has indexed the image.
                showToast(activity, message != null ? message : "已保存到相册");
            }
            else
            {
                // Android 10+ 使用 MediaStore API
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName + ".jpg");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // RELATIVE_PATH exists only from API 29, which this branch guarantees. It targets
                // the same DCIM/SaveImage folder as the older path.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/SaveImage");

                Uri uri = activity.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values
                );

                // If the insert or openOutputStream returns null, nothing is written and no toast
                // is shown. A row that was inserted but not written is deleted again.
                if (uri != null)
                {
                    OutputStream outputStream = activity.getContentResolver().openOutputStream(uri);
                    if (outputStream != null)
                    {
                        try
                        {
                            outputStream.write(imageBytes);
                        }
                        catch (Exception e)
                        {
                            // The partly written row is removed before rethrowing, and the outer
                            // catch then shows the failure toast.
                            activity.getContentResolver().delete(uri, null, null);
                            throw e;
                        }
                        finally
                        {
                            outputStream.close();
                        }
                        Log.i("Unity", "图片保存成功: " + uri);
                        showToast(activity, message != null ? message : "已保存到相册");
                    }
                    else
                    {
                        activity.getContentResolver().delete(uri, null, null);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Unity", "保存图片失败: " + e.getMessage());
            showToast(activity, "保存失败");
        }
    }

    /**
     * Copies an existing file rather than decoding data. The source name is kept unchanged and the
     * MIME type is always video/mp4.
     */
    public static void saveVideoToGallery(String videoPath, String message)
    {
        final Activity activity = getActivity();
        if (activity == null)
        {
            Log.e("Unity", "Activity is null");
            return;
        }

        // 处理 file:// 前缀
        String actualPath = videoPath;
        if (actualPath.startsWith("file://"))
        {
            Uri videoUri = Uri.parse(actualPath);
            actualPath = videoUri.getPath();
        }

        File videoFile = new File(actualPath);
        // This check runs before the try block, so a missing source gets its own toast instead of
        // the generic failure toast.
        if (!videoFile.exists())
        {
            Log.e("Unity", "源视频不存在: " + actualPath);
            showToast(activity, "视频文件不存在");
            return;
        }

        try
        {
            // 获取文件名
            String fileName = videoFile.getName();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                // Android 9 及以下
                File videosFolder = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        "SaveImage"
                );

                if (!videosFolder.exists())
                {
                    videosFolder.mkdirs();
                }

                File destFile = new File(videosFolder, fileName);

                // 复制文件
                try (FileInputStream inStream = new FileInputStream(videoFile);
                     FileOutputStream outStream = new FileOutputStream(destFile))
                {
                    byte[] buffer = new byte[8192];
                    int length;
                    // read returns -1 at end of stream, which ends the loop. It would return 0
                    // only for an empty buffer, which never occurs here.
                    while ((length = inStream.read(buffer)) > 0)
                    {
                        outStream.write(buffer, 0, length);
                    }
                }

                // 通知媒体扫描
                MediaScannerConnection.scanFile(
                        activity,
                        new String[]{destFile.getAbsolutePath()},
                        new String[]{"video/mp4"},
                        null
                );

                showToast(activity, message != null ? message : "视频已保存到相册");
            }
            else
            {
                // Android 10+ 使用 MediaStore API
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/SaveImage");

                Uri uri = activity.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values
                );

                if (uri != null)
                {
                    // Both resources are closed before the catch block runs, so the row is deleted
                    // only after the output stream is released.
                    try (OutputStream outputStream = activity.getContentResolver().openOutputStream(uri);
                         FileInputStream inputStream = new FileInputStream(videoFile))
                    {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = inputStream.read(buffer)) > 0)
                        {
                            outputStream.write(buffer, 0, length);
                        }
                    }
                    catch (Exception e)
                    {
                        // A null stream fails here too, and the row that was inserted is deleted.
                        activity.getContentResolver().delete(uri, null, null);
                        throw e;
                    }

                    // Reached only when the copy finished without throwing. A null uri from the
                    // insert skips this step and shows no toast.
                    Log.i("Unity", "视频保存成功: " + uri);
                    showToast(activity, message != null ? message : "视频已保存到相册");
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Unity", "保存视频失败: " + e.getMessage());
            showToast(activity, "保存失败");
        }
    }

    /**
     * Toasts must be created on the UI thread, and the save methods may run on the engine's
     * thread, so creation is posted through runOnUiThread.
     */
    private static void showToast(final Activity activity, final String message)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * durationMillis is passed through unchanged, and only the amplitude is adjusted. The call
     * returns quietly, with only a log line, when no Activity or vibrator is available.
     */
    public static void vibrate(long durationMillis, int amplitude)
    {
        final Activity activity = getActivity();
        if (activity == null)
        {
            Log.e("Unity", "Activity is null, cannot vibrate");
            return;
        }

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // hasVibrator is false on devices without vibration hardware, so those devices are
        // rejected here before any vibrate call.
        if (vibrator == null || !vibrator.hasVibrator())
        {
            Log.e("Unity", "Vibrator not available");
            return;
        }

        // A non-positive amplitude uses the system default, and larger values are capped at 255.
        // For example, -5 gives DEFAULT_AMPLITUDE, 128 stays 128 and 300 becomes 255.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Android 8.0+ 使用 VibrationEffect
            int clampedAmplitude = amplitude <= 0 ? VibrationEffect.DEFAULT_AMPLITUDE : Math.min(amplitude, 255);
            VibrationEffect effect = VibrationEffect.createOneShot(durationMillis, clampedAmplitude);
            vibrator.vibrate(effect);
        }
        else
        {
            // Before API 26 the amplitude argument is ignored and only the duration applies.
            vibrator.vibrate(durationMillis);
        }
    }
}
