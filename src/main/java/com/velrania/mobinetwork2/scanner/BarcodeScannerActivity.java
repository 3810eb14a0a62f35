/*
 * Full-screen camera scanner that decodes a barcode with ZXing, plays the notification sound and
 * hands the decoded text back in one of two ways. In single-scan mode the text goes into the
 * activity result and the activity finishes. In continuous mode the text is broadcast locally, and
 * the camera pauses for two seconds and then resumes. Any pause except the one caused by the
 * camera-permission dialog finishes the activity, and a local broadcast on the stop action
 * finishes it from outside.
 */
package com.velrania.mobinetwork2.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.velrania.mobinetwork2.R;
import com.velrania.mobinetwork2.managers.ToastManager;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

    /**
     * Serves both as the action of the result intent and as the extra key holding the decoded
     * text, so receivers read the text under this same string.
     */
    public static final String BarcodeContentNotification = "com.velrania.mobinetwork.BarcodeContentNotification";

    private ZXingScannerView mScannerView;
    private boolean isContinuousScan;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private static final int RestartCameraDelay = 2000;
    /**
     * True only while the permission dialog is showing, so onPause keeps the activity alive for
     * the dialog.
     */
    private boolean isRequestingPermission;

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Registered here and unregistered in onDestroy, so the stop broadcast can close the
        // scanner at any point in its lifetime.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, new IntentFilter("com.velrania.mobinetwork.StopScanner"));
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);    // Set the scanner view as the content view
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume from the launching intent, which must therefore carry extras. A
        // missing flag reads as false, which selects single-scan mode.
        isContinuousScan = getIntent().getExtras().getBoolean("isContinuousScan");
        mScannerView.setResultHandler(this);
        // On Android 6.0 and later the camera starts here only if permission is already granted;
        // otherwise permission is requested instead, and the camera starts on the next resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            isRequestingPermission = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            mScannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
        // Leaving the foreground ends the scan session, so the activity is never resumed with a
        // stopped camera. The permission dialog alone does not end it.
        if (!isRequestingPermission) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first so that a later pause finishes the activity again. A grant needs no action
        // here.
        isRequestingPermission = false;
        // Without the camera there is nothing to scan
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
    }

    @Override
    public void handleResult(Result rawResult) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            // No sound is played
        }
        // For example, a code reading ABC123 yields an intent whose extra under
        // BarcodeContentNotification is ABC123, either broadcast or returned with RESULT_OK.
        Intent intent = new Intent(BarcodeContentNotification);
        intent.putExtra(BarcodeContentNotification, rawResult.getText());
        if (isContinuousScan) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            // The camera stays stopped for RestartCameraDelay, 2000 ms, so no further codes are
            // read until the delayed restart.
            mScannerView.stopCamera();
            this.restartCameraAfterDelay(RestartCameraDelay);
            ToastManager.toastInfo(getResources().getString(R.string.contact_scanned));
        } else {
            // When the activity is embedded in a parent, the result is set on the parent so that
            // it reaches the caller.
            if (this.getParent() == null) {
                this.setResult(Activity.RESULT_OK, intent);
            } else {
                this.getParent().setResult(Activity.RESULT_OK, intent);
            }
            this.finish();
        }
    }

    private void restartCameraAfterDelay(int milliseconds) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The scanner may have been left meanwhile
                if (!isFinishing()) {
                    mScannerView.startCamera();
                }
            }
        }, milliseconds);
    }
}
