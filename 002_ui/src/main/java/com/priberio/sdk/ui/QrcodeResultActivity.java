package com.priberio.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priberio.camera2.R;

/**
 * Shows the text of a QR code or barcode that is not an address (the "result" extra).
 */
public class QrcodeResultActivity extends Activity implements View.OnClickListener {
    private TextView titleView;
    private TextView resultView;
    private ToggleButton backButton;//退出按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_text_view);
        initViews();
        titleView.setText(getString(R.string.string_qrcode));
        resultView.setText(getIntent().getStringExtra("result"));
    }

    private void initViews() {
        backButton = (ToggleButton) findViewById(R.id.back_btn);
        titleView = (TextView) findViewById(R.id.tv_title);
        resultView = (TextView) findViewById(R.id.tv_text);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            finish();
        }
    }
}
