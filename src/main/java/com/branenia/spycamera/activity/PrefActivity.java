/*
 * Shows the app settings defined in the settings XML and starts the same license check as the
 * camera screen when created. The preview-resolution list takes its labels and values from the
 * public static previewEntries and previewEntriesValue arrays, so other code must fill them before
 * this screen opens. The camera-choice list is built here with two fixed options whose stored
 * values are the string forms of BananaCamera.BACK_CAMERA and FRONT_CAMERA. If the license server
 * refuses access, a dialog offers the store page and finishes the activity on either answer.
 */
package com.branenia.spycamera.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.branenia.spycamera.R;
import com.branenia.spycamera.util.BananaCamera;

public class PrefActivity extends PreferenceActivity 
{
    /**
     * Same key and salt scheme as FullCameraActivity, so both screens check against the same
     * license.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    
    // 원하는 랜덤의 문자열을 여기에 넣어서 만든다.
    private static final byte[] SALT = new byte[] 
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    
    
    private int MY_DATA_CHECK_CODE = 0;
    
    /**
     * Shared by index: entry i is the label shown for stored value i, so both arrays must have the
     * same length and order.
     */
    public static CharSequence[] previewEntries;
    public static CharSequence[] previewEntriesValue;
    
    ListPreference prefPreviewResolution;
    ListPreference pref_front_camera;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // 라이센스 체크 시작
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        // Construct the LicenseChecker with a policy.

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        
        mChecker = new LicenseChecker(
          this, new ServerManagedPolicy(this,
                  new AESObfuscator(SALT, getPackageName(), deviceId)),
          BASE64_PUBLIC_KEY);
        
        // Returns immediately; the preference screen below is built while the license server is
        // still being asked.
        mChecker.checkAccess(mLicenseCheckerCallback);
        
    	addPreferencesFromResource(R.xml.settings);
    	
    	// Writes each Build field to the debug log under tag "1", one line per field.
    	Log.d("1", "ModelNameBOARD: " + Build.BOARD);
        Log.d("1", "ModelNameBRAND: " + Build.BRAND);
        Log.d("1", "ModelNameCPU_ABI: " + Build.CPU_ABI);
        Log.d("1", "ModelNameDEVICE: " + Build.DEVICE);
        Log.d("1", "ModelNameDISPLAY: " + Build.DISPLAY);
        Log.d("1", "ModelNameFINGERPRINT: " + Build.FINGERPRINT);
        Log.d("1", "ModelNameHOST: " + Build.HOST);
        Log.d("1", "ModelNameID: " + Build.ID);
        Log.d("1", "ModelNameMANUFACTURER: " + Build.MANUFACTURER);
        Log.d("1", "ModelNameMODEL: " + Build.MODEL);
        Log.d("1", "ModelNamePRODUCT: " + Build.PRODUCT);
        Log.d("1", "ModelNameTAGS: " + Build.TAGS);
        Log.d("1", "ModelNameTIME: " + Build.TIME);
        Log.d("1", "ModelNameTYPE: " + Build.TYPE);
        Log.d("1", "ModelNameUSER: " + Build.USER);

        prefPreviewResolution = (ListPreference) findPreference("pref_resolution");
        
        // The lists are replaced on every onCreate, so whatever the static arrays hold at that
        // moment is what the user can choose from.
        prefPreviewResolution.setEntries(previewEntries);
        prefPreviewResolution.setEntryValues(previewEntriesValue);
        
        pref_front_camera = (ListPreference) findPreference("pref_front_camera");
        CharSequence[] charFrontEntries = {
                getText(R.string.text_back_camera),
                getText(R.string.text_front_camera)};

        // ListPreference stores strings, so the saved camera choice is the text of the constant
        // and must be parsed back into a number by whoever reads it.
        CharSequence[] charFrontValue = {
                String.valueOf(BananaCamera.BACK_CAMERA),
                String.valueOf(BananaCamera.FRONT_CAMERA)};
        pref_front_camera.setEntries(charFrontEntries);
        pref_front_camera.setEntryValues(charFrontValue);
    }
    
    
    /**
     * Same behaviour as the camera screen's callback: only dontAllow changes what the user sees.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {
        public void allow() 
        {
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
            // Skips the dialog when the result arrives after the screen is already closing.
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
            
            new AlertDialog.Builder(PrefActivity.this)
            .setTitle("note")
            .setMessage(R.string.licence_alert)
            .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    // Sends the user to the store page for this package and closes the settings;
                    // the negative button only closes them.
                    startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.branenia.spycamera")));
                    PrefActivity.this.finish();
                }
            })
            .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    PrefActivity.this.finish();
                }
            })
            .create().show();
        }

        /**
         * Only logs the error, leaving the settings screen open and usable.
         */
        public void applicationError(ApplicationErrorCode errorCode) 
        {
            Log.i("1","lvl_applicationError");
        }
    }
}
