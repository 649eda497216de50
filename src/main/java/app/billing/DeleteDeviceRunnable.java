/*
 * Deletes a device in two stages. Mode 0 runs on the activity's executor: it gets an access token,
 * checks the device id format, and sends DELETE /v1/devices/{id}. It then posts either a mode 1
 * instance or an ErrorTextRunnable to the main handler. Mode 1 runs on the main thread and reloads
 * the device list only if isDialogValid accepts the dialog with the same ticket, session and
 * token.
 */
package app.billing;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DeleteDeviceRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * Holds the device id in mode 0 and the access token in mode 1.
     */
    public final String deviceId;
    public final BottomSheetDialog progressDialog;
    /**
     * Ticket from the activity's deviceListGate and session token from tokenGate, both taken at
     * click time and passed on to isDialogValid.
     */
    public final long ticket;
    public final long session;
    public final TextView statusText;
    public final LinearLayout container;
    public final MaterialButton actionButton;

    public DeleteDeviceRunnable(MainActivity activity, String deviceId, BottomSheetDialog progressDialog, long ticket, long session, TextView statusText, LinearLayout container, MaterialButton actionButton) {
        this.mode = 0;
        this.activity = activity;
        this.deviceId = deviceId;
        this.progressDialog = progressDialog;
        this.ticket = ticket;
        this.session = session;
        this.statusText = statusText;
        this.container = container;
        this.actionButton = actionButton;
    }

    public DeleteDeviceRunnable(MainActivity activity, BottomSheetDialog progressDialog, long ticket, long session, String token, TextView statusText, LinearLayout container, MaterialButton actionButton) {
        this.mode = 1;
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.ticket = ticket;
        this.session = session;
        this.deviceId = token;
        this.statusText = statusText;
        this.container = container;
        this.actionButton = actionButton;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                BottomSheetDialog progressDialog = this.progressDialog;
                long ticket = this.ticket;
                long session = this.session;
                TextView statusText = this.statusText;
                LinearLayout container = this.container;
                MaterialButton actionButton = this.actionButton;
                MainActivity activity = this.activity;
                Handler handler = activity.mainHandler;
                // Stays null if requireAccessToken throws, so the error runnable then gets a null
                // token.
                String token = null;
                try {
                    token = activity.requireAccessToken();
                    VpnApiClient api = activity.apiClient;
                    // If apiClient is null, this throws a NullPointerException, which the catch
                    // below turns into an error message.
                    api.getClass();
                    String deviceId = this.deviceId;
                    // Only well-formed device ids are sent to the server
                    if (!deviceId.matches("dev_[0-9a-f]{20}")) {
                        // A malformed id takes the same error path as a server failure, with code
                        // device_not_found, and no request is sent; for example, an id with
                        // uppercase hex digits or only 19 digits stops here.
                        throw new ApiException("device_not_found", 0);
                    }
                    // The format check above limits the appended path segment to "dev_" plus 20
                    // lowercase hex digits.
                    api.sendRequest("DELETE", "/v1/devices/".concat(deviceId), token, null, null);
                    // On success the mode 1 constructor is used, carrying the token in place of
                    // the device id so the main thread can validate the dialog.
                    handler.post(new DeleteDeviceRunnable(activity, progressDialog, ticket, session, token, statusText, container, actionButton));
                    return;
                } catch (Exception exception) {
                    // Any failure, including the token lookup, is handed to ErrorTextRunnable mode
                    // 0 on the main thread.
                    handler.post(new ErrorTextRunnable(activity, progressDialog, ticket, session, token, statusText, exception, 0));
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                BottomSheetDialog progressDialog = this.progressDialog;
                // The list is reloaded only when the dialog is still valid for the values captured
                // at click time.
                if (activity.isDialogValid(progressDialog, this.ticket, this.session, this.deviceId)) {
                    activity.loadDevices(progressDialog, this.statusText, this.container, this.actionButton);
                }
                return;
            }
        }
    }
}
