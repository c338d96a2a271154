/*
 * Shows the get-started screen. It hides the layout's main button, makes links in the support text
 * tappable, and sends the paid-feature button to the shared ViewClickListener with code 4.
 */
package com.fennetix.androidapp.Activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.fennetix.androidapp.R;

import handlers.ViewClickListener;

import app.base.BaseClickActivity;

public class GetStartedActivity extends BaseClickActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        findViewById(R.id.mainButton).setVisibility(View.GONE);

        // Make support URLs clickable
        TextView supportUrls = findViewById(R.id.supportUrls);
        // Without a movement method, links in this text are drawn but do not respond to taps.
        supportUrls.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.paidFeatureButton).setOnClickListener(new ViewClickListener(this, 4));
    }
}
