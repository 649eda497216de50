/*
 * Runs the admin status check in two modes that hand off to each other. The working mode calls the
 * status endpoint and posts either a ProfileLoader continuation or a failure task in mode 0 to the
 * activity's main handler. The failure mode clears the stored admin marker on a 401 or 403. When
 * its ticket is still the current one, it also releases the admin lock, refreshes the button,
 * dismisses the dialog and shows a hint.
 */
package app.billing;

import android.os.Handler;

import java.io.Serializable;
import java.net.HttpURLConnection;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import su.welnenix.vpn.R;

/**
 * Mode 0 handles a failed check, any other mode performs it; payload holds the exception in mode 0
 * and the install id otherwise.
 */
public final class AdminStatusTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String accessToken;
    public final Serializable payload;
    /**
     * Identifies which admin request this task belongs to; it is compared against the lock's
     * counter so stale results do not touch the UI.
     */
    public final long ticket;

    public AdminStatusTask(MainActivity activity, String accessToken, Serializable payload, long ticket, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.accessToken = accessToken;
        this.payload = payload;
        this.ticket = ticket;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                // Handles a failed admin status check.
                if (activity.started && activity.isCurrentToken(accessToken)) {
                    Exception failure = (Exception) payload;
                    boolean denied = false;
                    if (failure instanceof ApiException) {
                        int code = ((ApiException) failure).code;
                        // Only HTTP 401 and 403 count as denial; the response_invalid error thrown
                        // below carries code 0 and so leaves the marker in place.
                        denied = code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN;
                    }
                    if (denied) {
                        // The marker is removed even when the ticket is stale, before the ticket
                        // check below.
                        activity.adminPrefs.edit().remove("admin_access_marker").apply();
                    }
                    TicketLock lock = activity.adminAccess;
                    long counter = lock.counter;
                    // A newer request bumps the counter, so for example ticket 3 against counter 4
                    // leaves the lock held and the UI untouched.
                    if (ticket == counter) {
                        lock.held = false;
                        activity.updateAdminButton();
                        BottomSheetDialog dialog = activity.adminDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (denied) {
                            activity.showHint(activity.getString(R.string.admin_access_denied));
                        }
                    }
                }
            }
            default -> {
                // Queries the admin status and posts the outcome to the main thread.
                String installId = (String) payload;
                Handler handler = activity.mainHandler;
                try {
                    VpnApiClient api = activity.apiClient;
                    // A response whose adminEnabled field is not true is treated as a failure,
                    // sending the flow into mode 0 like a network error.
                    if (!VpnApiClient.requireBoolean(api.sendRequest("GET", "/v1/admin/status", accessToken, null, VpnApiClient.normalizeInstallId(installId)), "adminEnabled")) {
                        throw new ApiException("response_invalid", 0);
                    }
                    handler.post(new ProfileLoader(activity, accessToken, ticket, 1));
                } catch (Exception e) {
                    // Every failure, including the one above, is posted back as mode 0 with the
                    // same admin ticket.
                    handler.post(new AdminStatusTask(activity, accessToken, e, ticket, 0));
                }
            }
        }
    }
}
