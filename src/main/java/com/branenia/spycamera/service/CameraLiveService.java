package com.branenia.spycamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Live camera service. FullCameraActivity obeys isWorking, which is set while the service runs.
 */
public class CameraLiveService extends Service
{
    public static boolean isWorking = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        isWorking = true;
    }

    @Override
    public void onDestroy()
    {
        isWorking = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
