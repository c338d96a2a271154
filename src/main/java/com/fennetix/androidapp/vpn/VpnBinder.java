package com.fennetix.androidapp.vpn;

import android.os.Binder;

// Binder MainVpnService.onBind returns
public final class VpnBinder extends Binder {
}
