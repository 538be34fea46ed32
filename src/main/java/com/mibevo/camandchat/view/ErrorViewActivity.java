package com.mibevo.camandchat.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mibevo.camandchat.R;

/**
 * Shows the report util.ExceptionHandler hands over in the extra "error": the cause with its
 * stack trace, then the device and firmware blocks.
 */
public class ErrorViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_view);

        TextView error_text = (TextView) findViewById(R.id.error_text);
        error_text.setText(getIntent().getStringExtra("error"));
    }
}
