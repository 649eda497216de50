package app.billing;

import android.os.Handler;

import java.io.Serializable;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import su.welnenix.vpn.R;

/**
 * Mode 0 handles a failed check, any other mode performs it; error holds the exception in mode 0
 * and the token otherwise.
 */
public final class AdminStatusTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String adminKey;
    public final Serializable error;
    public final long requestId;

    public AdminStatusTask(MainActivity activity, String adminKey, Serializable error, long requestId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.adminKey = adminKey;
        this.error = error;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                // Handles a failed admin status check.
                if (activity.started && activity.isCurrentToken(adminKey)) {
                    Exception failure = (Exception) error;
                    boolean denied = false;
                    if (failure instanceof ApiException) {
                        int code = ((ApiException) failure).code;
                        // Only 401 and 403 count as a denial, which clears the stored access
                        // marker.
                        denied = code == 401 || code == 403;
                    }
                    if (denied) {
                        // The marker is cleared even when a newer request has since started.
                        activity.adminPrefs.edit().remove("admin_access_marker").apply();
                    }
                    TicketLock lock = activity.adminAccess;
                    long ticket = lock.counter;
                    // Only the latest request may reset the busy flag and close the dialog, so a
                    // stale failure never affects a newer check.
                    if (requestId == ticket) {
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
                String token = (String) error;
                Handler handler = activity.mainHandler;
                try {
                    VpnApiClient api = activity.apiClient;
                    if (!VpnApiClient.requireBoolean(api.sendRequest("GET", "/v1/admin/status", adminKey, null, VpnApiClient.normalizeInstallId(token)), "adminEnabled")) {
                        // A false adminEnabled becomes a failure with code 0, so it is not treated
                        // as a denial.
                        throw new ApiException("response_invalid", 0);
                    }
                    handler.post(new ProfileLoader(activity, adminKey, requestId, 1));
                } catch (Exception e) {
                    // Every failure, including the one above, is posted back as mode 0 with the
                    // same request id.
                    handler.post(new AdminStatusTask(activity, adminKey, e, requestId, 0));
                }
            }
        }
    }
}
