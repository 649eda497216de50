/*
 * Background runnable with two kinds, chosen by constructor argument order. Kind 0 requests a
 * device invite and posts a PaymentTask carrying either the invite or the error. Kind 1 lists
 * devices and posts an ActivityTask2 with the list, or an ErrorTextRunnable on failure. Both kinds
 * first obtain an access token, and if that fails they post the error variant with a null token.
 * The same fields serve both kinds, and each branch reads only the views its posted runnables
 * need.
 */
package app.billing;

import android.os.Handler;

import com.google.android.material.button.MaterialButton;

import app.util.DeviceList;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import su.welnenix.vpn.MainActivity;

// Background loaders for the account dialog: fetch data with the access token and post the result or the error back to the UI thread.
public final class DeviceListTask implements Runnable { public final int kind; public final MainActivity activity; public final BottomSheetDialog dialog; public final long ticket, session;
    public final MaterialButton button; public final android.widget.LinearLayout container;
    public final android.widget.TextView statusView;
    /**
     * Argument order picks the kind: this constructor gives 0 (device invite), and the other gives
     * 1 (device list).
     */
    public DeviceListTask(MainActivity activity, BottomSheetDialog dialog, long ticket, long session, MaterialButton button, android.widget.LinearLayout container, android.widget.TextView statusView) {
        // Kind 0 keeps statusView for its error runnables, while container goes along with the
        // invite on success.
        this.kind = 0; this.activity = activity; this.dialog = dialog; this.ticket = ticket; this.session = session;
        this.button = button; this.container = container; this.statusView = statusView; }
    public DeviceListTask(MainActivity activity, BottomSheetDialog dialog, long ticket, long session, android.widget.TextView statusView, MaterialButton button, android.widget.LinearLayout container) {
        this.kind = 1; this.activity = activity; this.dialog = dialog; this.ticket = ticket; this.session = session;
        this.statusView = statusView; this.button = button; this.container = container; }
    @Override public void run() {
        // ticket and session pass through unchanged so the posted runnables can match them to
        // the request.
        int kind = this.kind; BottomSheetDialog dialog = this.dialog; long ticket = this.ticket, session = this.session;
        // Any kind other than 0 falls through to the device list branch.
        switch (kind) {
        case 0: {
            MaterialButton button = this.button; android.widget.LinearLayout container = this.container;
            Handler handler = activity.mainHandler;
            try {
                // The outer catch covers token failures and posts a null token. The inner catch
                // covers fetch failures and keeps the token.
                String token = activity.requireAccessToken();
                try {
                    LongBitSet invite = activity.apiClient.createDeviceInvite(token);
                    // The last argument is 1 on success and 2 on both error paths, and the payload
                    // slot holds either the invite or the exception.
                    handler.post(new PaymentTask(activity, dialog, ticket, session,
                            token, button, container, invite, 1));
                } catch (Exception error) {
                    // Error results receive statusView, while success receives container.
                    handler.post(new PaymentTask(activity, dialog, ticket, session,
                            token, button, statusView, error, 2));
                }
            } catch (Exception error) {
                // Here the token itself failed, so null is passed where the token would go, and
                // the posted runnable must handle a null token.
                handler.post(new PaymentTask(activity, dialog, ticket, session,
                        null, button, statusView, error, 2));
            } return; }
        // Nothing here touches views. They are only handed to runnables posted on mainHandler.
        default: {
            android.widget.TextView statusView = this.statusView; MaterialButton button = this.button; android.widget.LinearLayout container = this.container;
            Handler handler = activity.mainHandler;
            try {
                String token = activity.requireAccessToken();
                try {
                    // The whole DeviceList goes to ActivityTask2 together with the token used to
                    // fetch it.
                    DeviceList devices = activity.apiClient.listDevices(token);
                    handler.post(new ActivityTask2(activity, dialog, ticket, session, token, devices, statusView, button, container));
                } catch (Exception error) {
                    // Device list errors go to ErrorTextRunnable kind 1 for both token and fetch
                    // failures.
                    handler.post(new ErrorTextRunnable(activity, dialog, ticket, session,
                            token, statusView, error, 1));
                }
            } catch (Exception error) {
                // This post is identical to the fetch-failure post except that the token is null.
                handler.post(new ErrorTextRunnable(activity, dialog, ticket, session,
                        null, statusView, error, 1));
            } }
        }
    }
}
