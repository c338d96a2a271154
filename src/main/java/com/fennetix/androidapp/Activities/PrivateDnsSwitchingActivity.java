/*
 * Shows a switching status text, then runs SwitchRunnable with code 13 on the main thread after
 * 1200 ms, posted through handler. onDestroy removes every pending callback and message on
 * handler, so the delayed step does not run after the activity is destroyed.
 */
package com.fennetix.androidapp.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.fennetix.androidapp.R;

import app.ui.layout.SwitchRunnable;

import androidx.appcompat.app.AppCompatActivity;

public class PrivateDnsSwitchingActivity extends AppCompatActivity {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView statusText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_dns_switching);

        statusText = findViewById(R.id.switchingText);

        // Run the next step after a short delay
        handler.postDelayed(new SwitchRunnable(this, 13), 1200L);
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
