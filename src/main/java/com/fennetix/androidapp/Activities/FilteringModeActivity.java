/*
 * Lets the user pick between two filtering modes, whose current value is read from a
 * DnsFallbackManager. The mode is read on create and read again on every resume, so a change made
 * elsewhere shows when the user comes back. setSelectedMode paints both option rows and their
 * indicator glyphs from that string. The DNS row gets listener code 1 when
 * DnsGuidanceUtils.isIpaFlagSet is true. Otherwise it gets code 0 and is dimmed and labelled as
 * paid. The VPN row gets code 2 in either case.
 */
package com.fennetix.androidapp.Activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennetix.androidapp.R;

import app.ui.listeners.FilteringModeClickListener;

import app.base.BaseClickActivity;

import app.solvinix.DnsFallbackManager;
import app.solvinix.DnsGuidanceUtils;

public class FilteringModeActivity extends BaseClickActivity {

    public DnsFallbackManager modeStore;
    public String selectedMode;
    public LinearLayout vpnOptionLayout;
    public LinearLayout dnsOptionLayout;
    public TextView vpnIndicator;
    public TextView paidModeIndicator;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtering_mode);

        modeStore = new DnsFallbackManager(this);
        selectedMode = modeStore.getFilteringMode();

        vpnOptionLayout = findViewById(R.id.vpn_option_layout);
        dnsOptionLayout = findViewById(R.id.dns_option_layout);
        vpnIndicator = findViewById(R.id.vpn_indicator);
        paidModeIndicator = findViewById(R.id.paid_mode_indicator);

        // This call must follow the findViewById calls above, because setSelectedMode dereferences
        // all four views.
        setSelectedMode(selectedMode);

        if (!DnsGuidanceUtils.isIpaFlagSet(this)) {
            // At half opacity the row still receives clicks, and listener code 0 handles them
            // while the flag is unset.
            dnsOptionLayout.setAlpha(0.5f);
            TextView paidLabel = findViewById(R.id.paid_mode_label);
            // The null check lets a layout without this label load without a NullPointerException.
            if (paidLabel != null) {
                paidLabel.setText("Paid feature");
            }
            dnsOptionLayout.setOnClickListener(new FilteringModeClickListener(this, 0));
        } else {
            dnsOptionLayout.setOnClickListener(new FilteringModeClickListener(this, 1));
        }

        vpnOptionLayout.setOnClickListener(new FilteringModeClickListener(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        selectedMode = modeStore.getFilteringMode();
        setSelectedMode(selectedMode);
    }

    /**
     * Any value other than "vpn", including null, takes the else branch. The two branches mirror
     * each other exactly, swapping the backgrounds, the filled and hollow circle glyphs, and the
     * colorSuccess and grey_300 colours between the two rows.
     */
    public final void setSelectedMode(String mode) {
        if ("vpn".equals(mode)) {
            vpnOptionLayout.setBackgroundResource(R.drawable.rounded_bg);
            dnsOptionLayout.setBackgroundResource(R.drawable.rounded_selector_bg);
            vpnIndicator.setText("\u25CB");
            vpnIndicator.setTextColor(getResources().getColor(R.color.grey_300, null));
            paidModeIndicator.setText("\u25CF");
            paidModeIndicator.setTextColor(getResources().getColor(R.color.colorSuccess, null));
        } else {
            vpnOptionLayout.setBackgroundResource(R.drawable.rounded_selector_bg);
            dnsOptionLayout.setBackgroundResource(R.drawable.rounded_bg);
            vpnIndicator.setText("\u25CF");
            vpnIndicator.setTextColor(getResources().getColor(R.color.colorSuccess, null));
            paidModeIndicator.setText("\u25CB");
            paidModeIndicator.setTextColor(getResources().getColor(R.color.grey_300, null));
        }
    }
}
