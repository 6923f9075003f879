/*
 * Checks that PrefActivity refuses an unlicensed start like the camera screen. It also checks that
 * its resolution and camera choices come from the camera and take effect the next time the camera
 * screen opens. The resolution choices exist only after a preview has run, because previewStart
 * fills PrefActivity's static entry arrays, so the camera screen is shown first.
 */
package com.branenia.spycamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import com.branenia.spycamera.activity.FullCameraActivity;
import com.branenia.spycamera.activity.PrefActivity;
import com.branenia.spycamera.util.BananaCamera;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest
{
    @After
    public void closeCamera()
    {
        BananaCamera.close();
        // Drops the camera infos the test registered so later tests see no cameras again.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void refusedLicenceOffersThisAppsStorePageThenFinishes()
    {
        Intent store = FullCameraActivityTest.answerLicence(
                FullCameraActivityTest.start(PrefActivity.class).get(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.branenia.spycamera", store.getDataString());

        assertNull(FullCameraActivityTest.answerLicence(
                FullCameraActivityTest.start(PrefActivity.class).get(), AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void choicesAreTheCameraSizesAndAreUsedAtTheNextStart()
    {
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT})
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The back and front facing constants are 0 and 1, so each camera's id equals its
            // facing and BananaCamera.open's loop finds the chosen one.
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ActivityController<FullCameraActivity> camera = FullCameraActivityTest.start(FullCameraActivity.class);
        FullCameraActivityTest.surfaceCreated(camera.get());
        // The default setting is the back camera, id 0.
        assertEquals(BananaCamera.BACK_CAMERA, ShadowCamera.getLastOpenedCameraId());
        camera.pause();

        PrefActivity settings = FullCameraActivityTest.start(PrefActivity.class).get();
        ListPreference resolution = (ListPreference) settings.findPreference("pref_resolution");
        // These are ShadowCamera's preview sizes, as handed over by the earlier previewStart.
        assertArrayEquals(new CharSequence[] {"320x240", "640x480"}, resolution.getEntries());
        resolution.setValue("320x240");
        ((ListPreference) settings.findPreference("pref_front_camera")).setValue(String.valueOf(BananaCamera.FRONT_CAMERA));

        // resume and a new surface reopen the camera with the changed settings: the front camera,
        // id 1, at 320 wide.
        camera.resume();
        FullCameraActivityTest.surfaceCreated(camera.get());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(320, BananaCamera.camera.getParameters().getPreviewSize().width);
    }
}
