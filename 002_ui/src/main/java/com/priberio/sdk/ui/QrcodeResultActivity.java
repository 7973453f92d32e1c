package com.priberio.sdk.ui;

import android.os.Bundle;

import com.priberio.camera2.R;

/**
 * Shows the text of a QR code or barcode that is not an address (the "result" extra), on the help
 * screen's layout with its back button.
 */
public class QrcodeResultActivity extends HelpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(getString(R.string.string_qrcode));
        textView.setText(getIntent().getStringExtra("result"));
    }
}
