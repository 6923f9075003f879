/*
 * Shows a full-screen camera preview with manual and automatic shooting, and starts a license
 * check when created. onCreate wires the buttons and registers the activity as the surface
 * callback. surfaceCreated then posts startCamera, which opens BananaCamera, sets the preview
 * display for the current rotation and starts the preview with shotHandler receiving shot results.
 * BananaCamera's static flags (isAutoShot, isShot) are shared with the camera code, and onPause
 * clears them and closes the camera unless CameraLiveService.isWorking is set. When that flag is
 * set, the screen is not built and onResume shows an alert that finishes the activity.
 */
package com.branenia.spycamera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.branenia.spycamera.R;
import com.branenia.spycamera.service.CameraLiveService;
import com.branenia.spycamera.util.BananaCamera;

public class FullCameraActivity extends Activity implements SurfaceHolder.Callback
{
    /**
     * Public key handed to LicenseChecker, which uses it to verify the signed license responses.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    
    // 원하는 랜덤의 문자열을 여기에 넣어서 만든다.
    private static final byte[] SALT = new byte[] 
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    private LicenseCheckerCallback mLicenseCheckerCallback;
    /**
     * Kept as a field so the checker outlives onCreate while its asynchronous check is still
     * running.
     */
    private LicenseChecker mChecker;
    
    SurfaceView surfaceView;
    Button btnShot;
    Button btnAutoShotStart;
    Button btnAutoShotEnd;
    Button btnSetting;
    Button btnMini;

    SharedPreferences preference;
    SharedPreferences.Editor prefEditor;
    
    /**
     * Replaced in onCreate by the stored preview size; 270 remains only when onCreate returns
     * early because the live service is running.
     */
    float size =270F;
    boolean isSurfaceLongClick = false;

    /**
     * Set true at the end of onCreate and false once the surface is destroyed.
     */
    boolean isCreateOnly = true;
    
    boolean isLicence = true;
    
    // 토스트 메시지 사용할 것인지
    private boolean isShowToast = true;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
	      // 라이센스 체크 시작
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        // Construct the LicenseChecker with a policy.

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        
        mChecker = new LicenseChecker(
          this, new ServerManagedPolicy(this,
                  new AESObfuscator(SALT, getPackageName(), deviceId)),
          BASE64_PUBLIC_KEY);
   
        // checkAccess returns at once and the answer arrives later through
        // MyLicenseCheckerCallback, so the layout and buttons below are set up before the license
        // result is known.
        mChecker.checkAccess(mLicenseCheckerCallback);
        
	    Log.i("1", "main_onCreate()");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fullcamera);
        super.onCreate(savedInstanceState);
        
        // Returning here leaves every view field null and never registers the surface callback, so
        // no camera start is posted; onResume then shows the alert that closes the screen.
        if( CameraLiveService.isWorking )
        {
            // 라이브 서비스가 작동중이라면 화면을 구성하지 않는다.
            return;
        }
        
        // Below API level 8, landscape is forced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) 
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        surfaceView = (SurfaceView) findViewById(R.id.fullcamera_surface);
        btnShot = (Button) findViewById(R.id.fullcamera_btn_camera_shot);
        btnSetting = (Button) findViewById(R.id.fullcamera_btn_camera_setting);
        btnMini = (Button) findViewById(R.id.fullcamera_btn_camera_mini);
        btnAutoShotStart = (Button) findViewById(R.id.fullcamera_btn_auto_shot_start);
        btnAutoShotEnd = (Button) findViewById(R.id.fullcamera_btn_auto_shot_end);
        
        
        // Registering this activity is what triggers surfaceCreated, which in turn starts the
        // camera.
        surfaceView.getHolder().addCallback(this);
        // Push buffers are the surface type older Android versions require for a camera preview;
        // without it the preview can fail to show there.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
        // 애플리케이션의 설정 정보를 읽기 위한 Preference 객체를 얻어온다. 
        preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefEditor = preference.edit();

        DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
        // The default is 95 density-independent pixels converted to pixels and truncated, e.g.
        // density 1.5 gives 142.5, stored as 142.
        int defSize = (int) (95F * outMetrics.density);

        // The saved "preview_size" value wins; defSize is used only when the key has never been
        // written.
        size = preference.getFloat("preview_size", defSize);
        
        btnShot.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) {
                // The button stays disabled until shotHandler handles a message, which blocks a
                // second shot while one is pending.
                btnShot.setEnabled(false);
                BananaCamera.shot();
            }
        });
        
        btnSetting.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                Intent preIntent = new Intent(getApplicationContext(), PrefActivity.class);
                startActivity(preIntent);
            }
        });     
      
        
        btnMini.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                FullCameraActivity.this.finish();
            }
        });   
              
        
        
        // Tapping anywhere on the preview takes a shot exactly like the shot button, including
        // disabling it until shotHandler answers.
        surfaceView.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) {
                btnShot.setEnabled(false);
                BananaCamera.shot();
                
            }
        });
        
        // 자동 촬영을 시작하기 위한 이벤트
        btnAutoShotStart.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                shotAutoStart();
            }
        });   
        
        
        // 자동 촬영을 종료하기 위한 이벤트
        btnAutoShotEnd.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                shotAutoEnd();
            }
        });   
                
        
        setSurfaceVisible();
        isSurfaceLongClick = false;
        isCreateOnly = true;
	}

	
	@Override
	protected void onRestart() 
	{
	    super.onRestart();
	    Log.i("1", "main_onRestart()");

	    setSurfaceVisible();
	}

	
	
	// 생성된 서피스 뷰를 보이도록 한다.
	private void setSurfaceVisible()
	{
	    Log.i("1", "main_setSurfaceVisible()");
	}
	
	
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{            
	    Log.i("1", "main_surfaceDestroyed()");
	    
	    // surfaceCreated runs again when the surface comes back, so the camera is restarted on
	    // that path.
	    isCreateOnly = false;
	}
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
	    Log.i("1", "main_surfaceCreated()");
	    
	    // Posting with a 1 ms delay runs startCamera on the main thread after surfaceCreated has
	    // returned. If startCamera throws (the camera is busy, for example), the camera is released,
	    // the user is told, and shots stay off until a later surfaceCreated starts it.
	    new Handler().postDelayed(new Runnable() 
        {
            @Override
            public void run() 
            {
                boolean started = false;
                try
                {
                    startCamera(
                    		FullCameraActivity.this, 
                    		surfaceView.getHolder());
                    started = true;
                }
                catch (Exception e) 
                {
                    Log.e("1", "main_startCamera()", e);
                    BananaCamera.close();
                    Toast.makeText(FullCameraActivity.this, R.string.camera_fail, Toast.LENGTH_SHORT).show();
                }
                // All three shot controls follow the start result, so none of them can call shot()
                // on a camera that failed to open.
                btnShot.setEnabled(started);
                btnAutoShotStart.setEnabled(started);
                surfaceView.setEnabled(started);
            }
        }, 1);

	}
	

	@Override
	protected void onResume() 
	{
		super.onResume();
        
        // The live service owns the camera while it works, so this screen refuses to run and only
        // offers a dialog whose button finishes it.
        if( CameraLiveService.isWorking )
        {
            // 라이브 서비스가 작동중이라면 알림창을 띄워주고 종료한다.
            new AlertDialog.Builder(this)
                    .setTitle("알림")
                    .setMessage(R.string.live_alert)
                    .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                            FullCameraActivity.this.finish();
                        }
                    }).create().show();
        }
        else
        {
            preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Read on every resume so a toast setting changed in PrefActivity applies as soon as
            // the user returns; it defaults to true.
            isShowToast = preference.getBoolean("pref_toast", true);
            Log.i("1", "main_onResume()");
        }
		
	}
	
	
	/**
	 * Must run after the surface exists, because the holder is given to BananaCamera as the
	 * preview target; the steps go open, set display, then start preview.
	 */
	private void startCamera(Context context, SurfaceHolder holder) 
	{
	    // Only rotation 0 counts as portrait; any other rotation, e.g. ROTATION_90 on a turned
	    // device, selects landscape.
	    BananaCamera.open();

        // 세로화면 모드라면
        if( getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0 )
        {
            BananaCamera.setPreviewDisplay(this, holder, Configuration.ORIENTATION_PORTRAIT);
        }
        else
        {
            BananaCamera.setPreviewDisplay(this, holder, Configuration.ORIENTATION_LANDSCAPE);
        }

        // Starting the preview last also registers shotHandler for the results of shots.
        previewStart();

	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
        Log.i("1", "main_surfaceChanged()");
	}

	
	@Override
	protected void onPause() 
	{
		super.onPause();
        
		// While the live service is working, the camera and flags are left alone because the
		// service is using them.
		if( !CameraLiveService.isWorking )
		{
			// 자동 촬영을 중지한다.
			BananaCamera.isAutoShot = false;
			// Both flags are cleared before close() so an automatic series does not continue into
			// the closed camera.
			BananaCamera.isShot = false;
			
			// 배경이 다른 창으로 바뀌었기 때문에 카메라를 닫아준다.
			BananaCamera.close();
			Log.i("1", "main_onPause()");
		}
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	    Log.i("1", "main_onStart()");
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	    Log.i("1", "main_onStop()");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	    Log.i("1", "main_onRestoreInstanceState()");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		Log.i("1", "main_onSaveInstanceState()");
	}

	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
	    super.onRetainNonConfigurationInstance();
        Log.i("1", "main_onSaveInstanceState()");
        return "Hello";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    Log.i("1", "main_onConfigurationChanged()");
	    // Only an open camera is rebuilt; the close, open and set-display sequence applies the new
	    // orientation from newConfig instead of reading the display rotation as startCamera does.
	    if( BananaCamera.camera != null && BananaCamera.isOpen )
	    {
            BananaCamera.close();
            BananaCamera.open();
            BananaCamera.setPreviewDisplay(this, surfaceView.getHolder(), newConfig.orientation);
            previewStart();
	    }
        
        super.onConfigurationChanged(newConfig);
		
	}
	
    /**
     * Created during field initialisation on the main thread, so shot results are handled on the
     * UI thread, where the button and toast can be touched.
     */
    Handler shotHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Re-enabled for any message, not only WHAT_SHOT, so every reply from the camera code
            // releases the shot button.
            btnShot.setEnabled(true);
            // The toast needs all three: a WHAT_SHOT message, the toast preference on, and no
            // automatic series running; msg.obj is expected to be a String and is shown quoted
            // between the prefix and suffix texts.
            if( msg.what == BananaCamera.WHAT_SHOT && FullCameraActivity.this.isShowToast && !BananaCamera.isAutoShot )
            {
                Toast.makeText(FullCameraActivity.this, 
                        getString(R.string.camera_shot_prefix) + " '" + ((String)msg.obj)
                        + "' " + getString(R.string.camera_shot_suffix), Toast.LENGTH_SHORT).show();
            }
        };
    };
    
    
    private void previewStart()
    {
        // Every preview start in this activity goes through here, with shotHandler receiving shot
        // results.
        BananaCamera.previewStart(this, -1, -1, shotHandler, false);
    }
    
    /**
     * Swaps the buttons back and clears both flags so automatic shooting stops; the user is then
     * told by a toast.
     */
    private void shotAutoEnd()
    {
        btnAutoShotEnd.setVisibility(View.GONE);
        btnAutoShotStart.setVisibility(View.VISIBLE);
        BananaCamera.isAutoShot = false;
        BananaCamera.isShot = false;
        Toast.makeText(getApplicationContext(), R.string.auto_end, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Swaps the start button for the end button so only the action that makes sense is visible
     * while a series runs.
     */
    private void shotAutoStart()
    {
        btnAutoShotEnd.setVisibility(View.VISIBLE);
        btnAutoShotStart.setVisibility(View.GONE);
        // isAutoShot is set before shot(), so the first shot already counts as automatic and
        // shotHandler shows no toast for it.
        BananaCamera.isAutoShot = true;
        BananaCamera.shot();
        Toast.makeText(getApplicationContext(), R.string.auto_start, Toast.LENGTH_SHORT).show();
    }
    
    
    /**
     * Receives the license result; allow and applicationError only log, so in those cases the
     * camera screen stays usable.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {
        public void allow() 
        {
            // A result can arrive after the user has left; showing a dialog on a finishing
            // activity is skipped.
            if (isFinishing()) 
            {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should allow user access.
            Log.i("1","lvl_MyLicenseCheckerCallback");
        }

        public void dontAllow() 
        {
            if (isFinishing()) 
            {
                // Don't update UI if Activity is finishing.
                return;
            }
            Log.i("1","lvl_dontAllow");
            // Should not allow access. In most cases, the app should assume
            // the user has access unless it encounters this. If it does,
            // the app should inform the user of their unlicensed ways
            // and then either shut down the app or limit the user to a
            // restricted set of features.
            // In this example, we show a dialog that takes the user to Market.
            
            new AlertDialog.Builder(FullCameraActivity.this)
            .setTitle("note")
            .setMessage(R.string.licence_alert)
            .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    // Opens this app's store details page, then closes the camera screen; the
                    // negative button closes it without opening the store.
                    startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.branenia.spycamera")));
                    FullCameraActivity.this.finish();
                }
            })
            .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    FullCameraActivity.this.finish();
                }
            })
            .create().show();
            
        }

        /**
         * Errors such as a wrong package or key are only logged, and access is not blocked.
         */
        public void applicationError(ApplicationErrorCode errorCode) 
        {
            Log.i("1","lvl_applicationError");
        }
    }
}
