package com.bralazo.vpn.happy_vpn_desk;

import android.util.Log;

import app.latency.EmptyLibboxHandler;

import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.SystemProxyStatus;

import kotlin.text.StringsKt;

/**
 * The VPN command server's handler: a stop request stops the VPN and the service, debug messages
 * go to the log, and the system proxy is reported as unavailable and disabled.
 */
public final class CommandHandler implements CommandServerHandler {
    public final int kind;
    public final HappyVpnService service;

    public CommandHandler(int kind, HappyVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        return EmptyLibboxHandler.EMPTY_HANDLER.getSystemProxyStatus();
    }

    @Override
    public void serviceReload() {
    }

    @Override
    public void serviceStop() {
        service.stopVpn(true);
    }

    @Override
    public void setSystemProxyEnabled(boolean isEnabled) {
    }

    @Override
    public void writeDebugMessage(String message) {
        if (message != null && !StringsKt.isBlank(message)) {
            Log.i("HappyVPN", "libbox: " + StringsKt.trim((CharSequence) message));
        }
    }
}
