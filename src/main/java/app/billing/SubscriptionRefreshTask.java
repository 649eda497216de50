/*
 * The work is a chain of blocking calls on activity.apiClient and activity.secureStore, each
 * followed by a staleness check. Every exit either calls scheduleCheck, posts a PaymentFlow with
 * the token, subscription, catalog and chosen server, or posts an ErrorRunnable. Token renewal
 * goes through tokenGate, so a concurrent token change wins over this task's renewed token.
 */
package app.billing;

import android.os.Handler;

import catalog.ServerCatalog;
import su.welnenix.vpn.MainActivity;

// Runs the subscription refresh off the UI thread: ensures a valid session token (renewing it with the stored recovery code if needed), then fetches the subscription and server list and posts the result to the UI thread.
public final class SubscriptionRefreshTask implements Runnable { public final MainActivity activity; public final long requestId, version;
    public SubscriptionRefreshTask(MainActivity activity, long requestId, long version) { this.activity = activity; this.requestId = requestId; this.version = version; }
    /**
     * The requestId and version are copied to locals and passed on to whichever result or error
     * runnable is finally posted.
     */
    @Override public void run() { long requestId = this.requestId, version = this.version; Handler handler = activity.mainHandler;
        try {
            // After each blocking step, a check of requestId drops this flow once a newer attempt
            // has replaced it. scheduleCheck runs instead of posting a result.
            if (!activity.isCurrentAttempt(requestId)) { activity.scheduleCheck(requestId); return; }
            // Any exception from here on, including one from requireAccessToken, ends in the outer
            // catch and is posted as an ErrorRunnable.
            String token = activity.requireAccessToken();
            if (!activity.isCurrentAttempt(requestId)) { activity.scheduleCheck(requestId); return; }
            Subscription subscription;
            try {
                subscription = activity.apiClient.fetchSession(token);
            } catch (ApiException authError) {
                // Only errors that isRetryableAuthError accepts go down the renewal path. All other errors reach
                // the outer catch and are posted as an error.
                if (!R.VpnHelper.isRetryableAuthError(authError)) throw authError;
                if (!activity.isCurrentAttempt(requestId)) { activity.scheduleCheck(requestId); return; }
                long tokenVersion = activity.welnenixApp.tokenGate.currentToken();
                // A zero token version gives nothing to guard the renewal with, so the attempt is
                // rescheduled.
                if (tokenVersion == 0) { activity.scheduleCheck(requestId); return; }
                String recoveryCode = activity.secureStore.get("recovery_code");
                // With no stored recovery code, the flow fails with RecoveryRequiredException,
                // which the outer catch posts as an error.
                if (recoveryCode == null) throw new RecoveryRequiredException();
                // Recovery sends the stored code, the install id and the device model, and the
                // returned string becomes the candidate new token.
                String renewedToken = activity.apiClient.recoverDevice(
                        recoveryCode, activity.deviceKeys.getOrCreateInstallId(), MainActivity.deviceModel()
                );
                if (!activity.isCurrentAttempt(requestId)) { activity.scheduleCheck(requestId); return; }
                // The renewed token is stored only if the gate still holds the version read before
                // the network call. If it changed, the flow reschedules instead of refetching.
                boolean tokenSaved = activity.welnenixApp.tokenGate.runIfMatches(
                        tokenVersion, new SessionTokenSaver(activity, token, renewedToken)
                );
                if (tokenSaved) {
                    // The UI thread is told about the renewed token through ActivityTask mode 1
                    // before the second fetch runs.
                    handler.post(new ActivityTask(activity, renewedToken, 1));
                }
                if (tokenSaved) {
                    token = renewedToken;
                    // This second fetch is outside the renewal catch, so another auth error here
                    // is posted as an error and does not renew again.
                    subscription = activity.apiClient.fetchSession(token);
                } else { activity.scheduleCheck(requestId); return; }
            }
            if (!activity.isCurrentAttempt(requestId)) { activity.scheduleCheck(requestId); return; }
            ServerCatalog catalog;
            try {
                catalog = activity.apiClient.listServers();
            } catch (ApiException ignored) {
                // A failed catalog load is not fatal. A null catalog skips the check for whether
                // the stored server still exists.
                catalog = null;
            }
            String server = activity.secureStore.get("selected_server");
            // Accepts "auto" or 1 to 32 lowercase letters, digits or hyphens, with no hyphen at
            // either end. For example, "de-1" passes and "-de" falls back to auto.
            if (server == null || !server.matches("(?:auto|[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?)")) {
                server = "auto";
            } else if (!"auto".equals(server) && catalog != null && catalog.findServer(server) == null) {
                server = "auto";
                activity.secureStore.remove("selected_server");
            }
            // On success, the UI thread receives the possibly renewed token and the sanitized
            // server choice, never the raw stored value.
            handler.post(new PaymentFlow(activity, requestId, version,
                    token, subscription, catalog, server)); return; } catch (Exception error) {
            // Catching Exception covers every checked or runtime failure from the steps above.
            // Staleness is not rechecked before the error is posted.
            handler.post(new ErrorRunnable(activity, error, requestId, version));
        }
    }
}
