/*
 * Starts a QR scan with the ZXing integrator as soon as the screen opens. On return, it passes the
 * scanned text as the "url" extra to DownloadActivity. The screen then closes whether or not
 * anything was scanned.
 */
package com.ixvonia.hifimanremote.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixvonia.hifimanremote.R;

/**
 * Scans the QR code the PC tool shows and opens the download of its database file.
 */
public class ScanActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IntentIntegrator(this)
                .setPrompt(getString(R.string.msg_scan_qr))
                .setBeepEnabled(false)
                .initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that did not come from the scanner, and
        // getContents is null when the scan was cancelled; either case skips the download and only
        // finishes.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            Intent intent = new Intent(this, DownloadActivity.class);
            intent.putExtra("url", result.getContents());
            startActivity(intent);
        }
        finish();
    }
}
