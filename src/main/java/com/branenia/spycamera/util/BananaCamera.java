package com.branenia.spycamera.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.branenia.spycamera.activity.PrefActivity;

/**
 * The one camera that both screens drive. A shot saves the next preview frame as a JPEG file in
 * the public pictures folder and reports it to the handler given to previewStart.
 */
public class BananaCamera
{
    public static final int BACK_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int FRONT_CAMERA = Camera.CameraInfo.CAMERA_FACING_FRONT;

    // msg.what for a saved shot, with the file name in msg.obj.
    public static final int WHAT_SHOT = 1;
    // msg.what for a shot that could not be saved.
    private static final int WHAT_SHOT_FAIL = 2;

    // Pause between two automatic shots, in milliseconds.
    private static final long AUTO_SHOT_PAUSE = 2000;

    public static Camera camera;
    public static boolean isOpen = false;
    // A shot is waiting for the next preview frame.
    public static boolean isShot = false;
    public static boolean isAutoShot = false;

    private static Handler shotHandler;

    /**
     * Opens the camera chosen in settings. No context is given, so the settings are read through
     * the running application, which exists on the first start after a relaunch too.
     */
    public static void open()
    {
        int facing = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ActivityThread.currentApplication())
                .getString("pref_front_camera", String.valueOf(BACK_CAMERA)));
        camera = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++)
        {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing)
            {
                camera = Camera.open(id);
            }
        }
        if (camera == null)
        {
            camera = Camera.open();
        }
        isOpen = true;
    }

    public static void close()
    {
        if (camera != null)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        isOpen = false;
    }

    /**
     * Binds the preview to the holder. orientation is Configuration's: in portrait the sensor's
     * landscape frames are turned a quarter.
     */
    public static void setPreviewDisplay(Context context, SurfaceHolder holder, int orientation)
    {
        try
        {
            camera.setPreviewDisplay(holder);
        }
        catch (IOException e)
        {
            Log.e("1", "setPreviewDisplay", e);
        }
        camera.setDisplayOrientation(orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
    }

    /**
     * Starts the preview at the resolution chosen in settings, and offers the camera's preview
     * sizes to the settings screen. width, height and option are not used: every caller gives
     * -1, -1 and false.
     */
    public static void previewStart(Context context, int width, int height, Handler handler, boolean option)
    {
        Camera.Parameters params = camera.getParameters();
        String chosen = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_resolution", null);
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        CharSequence[] entries = new CharSequence[sizes.size()];
        for (int i = 0; i < entries.length; i++)
        {
            Camera.Size size = sizes.get(i);
            entries[i] = size.width + "x" + size.height;
            if (entries[i].equals(chosen))
            {
                params.setPreviewSize(size.width, size.height);
            }
        }
        PrefActivity.previewEntries = entries;
        PrefActivity.previewEntriesValue = entries;
        camera.setParameters(params);
        shotHandler = handler;
        camera.startPreview();
    }

    /**
     * Asks for the next preview frame. Clearing isShot before it comes stops the shot.
     */
    public static void shot()
    {
        isShot = true;
        camera.setOneShotPreviewCallback(shotCallback);
    }

    private static final Camera.PreviewCallback shotCallback = new Camera.PreviewCallback()
    {
        public void onPreviewFrame(byte[] data, Camera frameCamera)
        {
            if (!isShot)
            {
                return;
            }
            isShot = false;
            String name = save(data, frameCamera.getParameters());
            shotHandler.obtainMessage(name != null ? WHAT_SHOT : WHAT_SHOT_FAIL, name).sendToTarget();
            if (isAutoShot)
            {
                shotHandler.postDelayed(autoShot, AUTO_SHOT_PAUSE);
            }
        }
    };

    private static final Runnable autoShot = new Runnable()
    {
        public void run()
        {
            if (isAutoShot)
            {
                shot();
            }
        }
    };

    /**
     * Saves a preview frame as a JPEG file named by the time, and returns its name, or null.
     */
    private static String save(byte[] data, Camera.Parameters params)
    {
        Camera.Size size = params.getPreviewSize();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            YuvImage image = new YuvImage(data, params.getPreviewFormat(), size.width, size.height, null);
            if (image.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out))
            {
                return file.getName();
            }
        }
        catch (IOException e)
        {
            Log.e("1", "save", e);
        }
        file.delete();
        return null;
    }
}
