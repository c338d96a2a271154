/*
 * Shows the filter-choice screen and sends both buttons to one ChooseFilterClickListener class,
 * told apart by the code passed with this activity: 0 for the paid filter button, 1 for the free
 * DNS filters button.
 */
package com.fennetix.androidapp.Activities;

import android.os.Bundle;

import com.fennetix.androidapp.R;

import app.base.BaseClickActivity;

import app.ui.listeners.ChooseFilterClickListener;

public class ChooseFilterActivity extends BaseClickActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_filter);

        findViewById(R.id.buttonPaidFilter).setOnClickListener(new ChooseFilterClickListener(this, 0));

        findViewById(R.id.buttonFreeDnsFilters).setOnClickListener(new ChooseFilterClickListener(this, 1));
    }
}
