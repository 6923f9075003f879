/*
 * Drives FullCameraActivity under Robolectric, with the main looper paused, and checks what the
 * screen does with the camera: licence refusal, buttons, preview size and turning, busy camera,
 * single shots, failed shots, auto-shot, pause and the live-service case. It checks through
 * BananaCamera's static fields and Robolectric's shadows. Helpers idle the looper so posted work
 * runs, call the surface's creation callbacks by hand, and feed a zeroed frame to the armed
 * preview callback. start, surfaceCreated and answerLicence are package-visible, and
 * PrefActivityTest and StartExample reuse them.
 */
package com.branenia.spycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import com.branenia.spycamera.activity.FullCameraActivity;
import com.branenia.spycamera.activity.PrefActivity;
import com.branenia.spycamera.service.CameraLiveService;
import com.branenia.spycamera.util.BananaCamera;

@RunWith(RobolectricTestRunner.class)
public class FullCameraActivityTest
{
    /**
     * BananaCamera and CameraLiveService keep their state in static fields, not in the activity.
     * This resets them after each test so the next one never starts with an open camera, a shot
     * pending, auto-shot on or isWorking set.
     */
    @After
    public void closeCamera()
    {
        BananaCamera.isAutoShot = false;
        BananaCamera.isShot = false;
        BananaCamera.close();
        CameraLiveService.isWorking = false;
    }

    private static void idle()
    {
        // Runs only the tasks already due on the paused main looper and leaves the clock alone, so
        // a delayed task such as the 2000 ms autoShot stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen as Android does; the licence stand-in's refusal comes when the looper idles. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen)
    {
        // setup() runs the lifecycle through resume, but the refusal is posted rather than called,
        // so the licence dialog is only shown after the idle below.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    /** Fires the preview surface's surfaceCreated, the host's part, then runs the posted startCamera. */
    static void surfaceCreated(Activity activity)
    {
        SurfaceView view = activity.findViewById(R.id.fullcamera_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
        }
        // idleFor also moves the clock by 1 ms, so a startCamera posted with little or no delay
        // runs, while the 2000 ms autoShot pause does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private static void frame()
    {
        Camera.Size size = BananaCamera.camera.getParameters().getPreviewSize();
        // 1.5 bytes per pixel is the size of a YUV 4:2:0 frame; at 320x240 that is 76800 luma
        // bytes plus 38400 chroma bytes, 115200 in all. All zero bytes make a black frame, and the
        // idle delivers the message that shotCallback sends to the screen's handler.
        shadowOf(BananaCamera.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        idle();
    }

    private static File pictures()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private static int pictureCount()
    {
        String[] names = pictures().list();
        // list() gives null while the folder does not exist yet, because save only creates it on
        // the first shot, so a missing folder counts as no pictures.
        return names == null ? 0 : names.length;
    }

    private static Dialog dialogSaying(int message)
    {
        String text = RuntimeEnvironment.getApplication().getString(message);
        Dialog latest = null;
        // getShownDialogs keeps every dialog shown in the test in order, and the loop keeps the
        // last match. A test that starts a screen twice therefore gets the second screen's dialog,
        // and null when nothing matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (text.contentEquals(shadowOf((AlertDialog) dialog).getMessage()))
            {
                latest = dialog;
            }
        }
        return latest;
    }

    /** Presses a button of the licence dialog, checks that the screen finished, and returns what it started. */
    static Intent answerLicence(Activity activity, int button)
    {
        AlertDialog dialog = (AlertDialog) dialogSaying(R.string.licence_alert);
        dialog.getButton(button).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // getNextStartedActivity removes and returns the next started intent, or null if the
        // answer started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void refusedLicenceOffersTheStorePageThenFinishes()
    {
        Intent store = answerLicence(start(FullCameraActivity.class).get(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.branenia.spycamera", store.getDataString());

        // A second screen in the same test; this relies on dialogSaying picking the newest licence
        // dialog.
        assertNull(answerLicence(start(FullCameraActivity.class).get(), AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void settingsButtonOpensPrefActivity()
    {
        FullCameraActivity activity = start(FullCameraActivity.class).get();
        activity.findViewById(R.id.fullcamera_btn_camera_setting).performClick();
        assertEquals(PrefActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void miniButtonFinishesTheScreen()
    {
        FullCameraActivity activity = start(FullCameraActivity.class).get();
        activity.findViewById(R.id.fullcamera_btn_camera_mini).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewRunsAtTheChosenSizeTurnsWithTheScreenAndClosesOnPause()
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("pref_resolution", "320x240").commit();
        ActivityController<FullCameraActivity> controller = start(FullCameraActivity.class);
        surfaceCreated(controller.get());

        Camera camera = BananaCamera.camera;
        assertTrue(BananaCamera.isOpen);
        assertTrue(shadowOf(camera).isPreviewing());
        // Robolectric's default configuration is portrait, so setPreviewDisplay turns the preview
        // by 90.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(320, camera.getParameters().getPreviewSize().width);

        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Calling onConfigurationChanged directly keeps the same activity instance. The assertions
        // expect the old camera released and a new one opened with orientation 0 and a running
        // preview.
        controller.get().onConfigurationChanged(landscape);
        assertTrue(shadowOf(camera).isReleased());
        assertNotSame(camera, BananaCamera.camera);
        assertEquals(0, shadowOf(BananaCamera.camera).getDisplayOrientation());
        assertTrue(shadowOf(BananaCamera.camera).isPreviewing());

        // The new camera is kept before pausing, because close sets BananaCamera.camera to null.
        camera = BananaCamera.camera;
        controller.pause();
        assertFalse(BananaCamera.isOpen);
        assertTrue(shadowOf(camera).isReleased());
    }

    /** A camera that another app holds while busy is set. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera
    {
        static boolean busy;

        @Implementation
        protected static Camera open()
        {
            if (busy)
            {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // With no camera info registered the camera count is 0, so BananaCamera.open skips its
            // loop and falls back to this no-argument open, the only one this shadow replaces.
            return ShadowCamera.open(0);
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraIsReportedAndShotsWaitUntilItOpens()
    {
        BusyCamera.busy = true;
        ActivityController<FullCameraActivity> controller = start(FullCameraActivity.class);
        surfaceCreated(controller.get());
        assertEquals("The camera could not be started.", ShadowToast.getTextOfLatestToast());
        // The surface is listed because clicking it takes a shot too, as
        // shotThatFailsToSaveStillFreesTheButton shows.
        int[] shooting = { R.id.fullcamera_btn_camera_shot, R.id.fullcamera_btn_auto_shot_start, R.id.fullcamera_surface };
        for (int id : shooting)
        {
            assertFalse(controller.get().findViewById(id).isEnabled());
        }

        controller.pause().stop();
        BusyCamera.busy = false;
        // Going back through restart and resume, then a fresh surfaceCreated, retries the open now
        // that busy is false.
        controller.restart().start().resume();
        surfaceCreated(controller.get());
        assertTrue(shadowOf(BananaCamera.camera).isPreviewing());
        for (int id : shooting)
        {
            assertTrue(controller.get().findViewById(id).isEnabled());
        }
    }

    @Test
    @Config(shadows = JpegYuvImage.class)
    public void shotSavesTheNextFrameAndNamesItInAToast() throws IOException
    {
        FullCameraActivity activity = start(FullCameraActivity.class).get();
        surfaceCreated(activity);
        View shot = activity.findViewById(R.id.fullcamera_btn_camera_shot);

        shot.performClick();
        // The button stays disabled from the click until the frame's result comes back.
        assertFalse(shot.isEnabled());
        frame();

        assertTrue(shot.isEnabled());
        String[] names = pictures().list();
        assertEquals(1, names.length);
        byte[] jpeg = Files.readAllBytes(new File(pictures(), names[0]).toPath());
        // 0xFFD8 is the JPEG start-of-image marker, so the file holds real JPEG data.
        assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);
        assertEquals("Saved '" + names[0] + "' to Pictures.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = JpegYuvImage.class)
    public void noToastWhenTurnedOffInSettings()
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_toast", false).commit();
        FullCameraActivity activity = start(FullCameraActivity.class).get();
        surfaceCreated(activity);
        activity.findViewById(R.id.fullcamera_btn_camera_shot).performClick();
        frame();
        assertEquals(1, pictureCount());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shotThatFailsToSaveStillFreesTheButton()
    {
        // Without the test's JPEG stand-in, the host's compressToJpeg writes nothing.
        FullCameraActivity activity = start(FullCameraActivity.class).get();
        surfaceCreated(activity);
        // A click on the surface shoots like the button. The empty file is deleted and the failure
        // message still re-enables the shot button.
        activity.findViewById(R.id.fullcamera_surface).performClick();
        frame();
        assertTrue(activity.findViewById(R.id.fullcamera_btn_camera_shot).isEnabled());
        assertEquals(0, pictureCount());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    @Config(shadows = JpegYuvImage.class)
    public void autoShotKeepsShootingUntilEnded()
    {
        FullCameraActivity activity = start(FullCameraActivity.class).get();
        surfaceCreated(activity);
        View autoStart = activity.findViewById(R.id.fullcamera_btn_auto_shot_start);
        View autoEnd = activity.findViewById(R.id.fullcamera_btn_auto_shot_end);

        autoStart.performClick();
        assertEquals(View.GONE, autoStart.getVisibility());
        assertEquals(View.VISIBLE, autoEnd.getVisibility());
        assertEquals("Auto shot started.", ShadowToast.getTextOfLatestToast());
        frame();
        // The first frame posts autoShot for 2000 ms later; 3 s runs it, which arms the next shot
        // for the second frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        frame();
        assertEquals(2, pictureCount());
        // Two pictures but one toast: shots taken by auto-shot show no toast of their own.
        assertEquals(1, ShadowToast.shownToastCount());

        autoEnd.performClick();
        assertEquals(View.VISIBLE, autoStart.getVisibility());
        assertEquals("Auto shot ended.", ShadowToast.getTextOfLatestToast());
        // The autoShot posted by the second frame still runs, but isAutoShot is now false, so no
        // shot is armed and the frame below saves nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        frame();
        assertEquals(2, pictureCount());
    }

    @Test
    public void pauseStopsAutoShot()
    {
        ActivityController<FullCameraActivity> controller = start(FullCameraActivity.class);
        surfaceCreated(controller.get());
        controller.get().findViewById(R.id.fullcamera_btn_auto_shot_start).performClick();
        controller.pause();
        assertFalse(BananaCamera.isAutoShot);
        assertFalse(BananaCamera.isShot);
        assertNull(BananaCamera.camera);
    }

    @Test
    public void liveServiceKeepsTheScreenEmptyAndTheCameraOpen()
    {
        // create() sets isWorking. The camera opened and isAutoShot set beforehand act as a live
        // session that the screen must leave running.
        Robolectric.buildService(CameraLiveService.class).create();
        BananaCamera.open();
        BananaCamera.isAutoShot = true;

        ActivityController<FullCameraActivity> controller = start(FullCameraActivity.class);
        // With the service working the screen gives its shot button no listener and shows the live
        // alert instead.
        assertFalse(controller.get().findViewById(R.id.fullcamera_btn_camera_shot).hasOnClickListeners());
        ((AlertDialog) dialogSaying(R.string.live_alert)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(controller.get().isFinishing());
        controller.pause();
        // Pausing this screen leaves the camera open and auto-shot on, unlike pauseStopsAutoShot.
        assertTrue(BananaCamera.isOpen);
        assertTrue(BananaCamera.isAutoShot);
    }
}
