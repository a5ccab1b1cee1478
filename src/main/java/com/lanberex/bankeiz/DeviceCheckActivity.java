/*
 * Opens the device check. On Android 12 and later it starts the probe activity and finishes this
 * one. On older versions it shows a padded column that stays clear of the system bars and display
 * cutout.
 */
package com.lanberex.bankeiz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opens the hardware probe on Android 12 and later; older devices get a notice and a button
 * that opens the ordinary launcher.
 */
public final class DeviceCheckActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The probe is addressed by its class name within this package rather than by a class
            // reference.
            Intent probe = new Intent().setClassName(
                    this, "com.lanberex.bankeiz.custodyprobe.ProbeActivity");
            startActivity(probe);
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 density-independent pixels; at a density of 2.0 this is 48 pixels on each side.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later the bar and cutout insets are added to the base padding.
            // Returning CONSUMED stops them being passed on to the child views.
            layout.setOnApplyWindowInsetsListener((base, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                base.setPadding(padding + bars.left, padding + bars.top,
                        padding + bars.right, padding + bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        TextView message = new TextView(this);
        message.setText(R.string.bankeiz_device_check_unavailable);
        layout.addView(message);
        Button open = new Button(this);
        open.setText(R.string.bankeiz_open_wallet);
        // Starts the ordinary launcher and finishes this screen, so going back does not return to
        // the notice.
        open.setOnClickListener(view -> {
            startActivity(new Intent(this, BankeizLauncherActivity.class));
            finish();
        });
        layout.addView(open);
        setContentView(layout);
    }
}
