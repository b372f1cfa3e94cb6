/*
 * Activity that shows the about layout and fills its version text view with the application's
 * version name, taken from DeviceUtils.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.selravia.android.fuxin.babyonline.R;

public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_new);
        ((TextView) findViewById(R.id.tv_version)).setText(android.codec.DeviceUtils.getAppVersionName(this));
    }
}
