/*
 * Provides a do-nothing implementation of two libbox callback interfaces. As a string iterator it
 * is always empty. As a command-server handler it ignores reload, stop and proxy requests and
 * reports the system proxy as unavailable and disabled. writeDebugMessage is the only method with
 * an effect: it logs trimmed, non-blank messages as warnings.
 */
package app.latency;

import android.util.Log;

import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;

import kotlin.text.StringsKt;

public final class EmptyLibboxHandler implements StringIterator, CommandServerHandler {
    public static final EmptyLibboxHandler EMPTY_ITERATOR = new EmptyLibboxHandler(0);
    public static final EmptyLibboxHandler EMPTY_HANDLER = new EmptyLibboxHandler(1);
    /**
     * kind only labels which shared instance this is; no method here reads it.
     */
    public final int kind;

    public EmptyLibboxHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        SystemProxyStatus status = new SystemProxyStatus();
        status.setAvailable(false);
        status.setEnabled(false);
        return status;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public int len() {
        return 0;
    }

    @Override
    public String next() {
        return "";
    }

    @Override
    public void serviceReload() {
    }

    @Override
    public void serviceStop() {
    }

    @Override
    public void setSystemProxyEnabled(boolean isEnabled) {
    }

    @Override
    public void writeDebugMessage(String message) {
        String normalized;
        // Trimming first drops whitespace-only messages; for example, "  ready \n" is logged as
        // "ready".
        if (message != null && (normalized = StringsKt.trim((CharSequence) message).toString()) != null && !StringsKt.isBlank(normalized)) {
            Log.w("HappyVPN", "Android latency libbox: " + normalized);
        }
    }
}
