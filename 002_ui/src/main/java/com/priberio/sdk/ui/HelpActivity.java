package com.priberio.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priberio.camera2.R;

/**
 * The help screen; its layout and back button also serve QrcodeResultActivity.
 */
public class HelpActivity extends Activity implements View.OnClickListener {
    protected TextView titleView;
    protected TextView textView;
    private ToggleButton backButton;//退出按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_text_view);
        initViews();
        titleView.setText(getString(R.string.string_help));
        textView.setText(getString(R.string.help_text));
    }

    private void initViews() {
        backButton = (ToggleButton) findViewById(R.id.back_btn);
        titleView = (TextView) findViewById(R.id.tv_title);
        textView = (TextView) findViewById(R.id.tv_text);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            finish();
        }
    }
}
