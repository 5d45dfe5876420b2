/*
 * Shows the about screen with its title set, and appends a fixed version string to whatever text
 * the version view already holds.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.TextView;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        ApiHelper helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.about));
        TextView version = findViewById(R.id.about_version);
        version.append("5.1.231212");
    }
}
