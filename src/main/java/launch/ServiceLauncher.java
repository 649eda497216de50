/*
 * Thin static wrapper that passes the intent straight to Context.startForegroundService, an API 26
 * method.
 */
package launch;

import android.content.Context;
import android.content.Intent;

/**
 * Starts a service that must call startForeground soon after it starts (API 26+).
 */
public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    public static void startInForeground(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
