/*
 * Applies a free filter hostname: kind 0 the family filter, any other kind the adult filter. Both
 * branches mark first-run done and set ipa false before reading filtering_mode; VPN mode hands the
 * hostname to the activity's VPN start, otherwise the hostname and the setDNS flag go into
 * MyAccessibilityService's static fields and its settings screen opens.
 */
package app.ui.listeners;

import android.view.View;

import com.fennetix.androidapp.Activities.FreeFiltersActivity;
import com.fennetix.androidapp.Services.MyAccessibilityService;

public final class FreeFiltersClickListener implements View.OnClickListener {

    public final int kind;
    public final FreeFiltersActivity activity;

    public FreeFiltersClickListener(FreeFiltersActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.getSharedPreferences("prefs", 0).edit().putInt("isFirstTime", 1).putBoolean("ipa", false).apply();
                // filtering_mode defaults to private_dns, so with the key unset the settings path
                // runs.
                if ("vpn"
                        .equals(activity.getApplicationContext().getSharedPreferences("prefs", 0)
                        .getString("filtering_mode", "private_dns"))) {
                    activity.startVpnWithHostname("family-filter-dns.filterly.example");
                } else {
                    MyAccessibilityService.dotValue.set("family-filter-dns.filterly.example");
                    MyAccessibilityService.setDNS.set(true);
                    MyAccessibilityService.openSettings(activity);
                }
                return;
            default:
                // Mirrors kind 0 step for step apart from the hostname, so any change to one
                // branch has to be repeated in the other to keep them alike.
                activity.getSharedPreferences("prefs", 0).edit().putInt("isFirstTime", 1).putBoolean("ipa", false).apply();
                if ("vpn"
                        .equals(activity.getApplicationContext().getSharedPreferences("prefs", 0)
                        .getString("filtering_mode", "private_dns"))) {
                    activity.startVpnWithHostname("adult-filter-dns.filterly.example");
                } else {
                    MyAccessibilityService.dotValue.set("adult-filter-dns.filterly.example");
                    MyAccessibilityService.setDNS.set(true);
                    MyAccessibilityService.openSettings(activity);
                }
                return;
        }
    }
}
