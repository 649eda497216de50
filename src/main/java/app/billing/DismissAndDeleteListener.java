/*
 * Confirms a device deletion. It dismisses the confirmation sheet, takes a ticket from the
 * activity's deviceListGate and the current token from tokenGate, then hands the request to a
 * DeleteDeviceRunnable on the activity's executor. Meanwhile the devices sheet shows an
 * in-progress message.
 */
package app.billing;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DismissAndDeleteListener implements View.OnClickListener {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final BottomSheetDialog devicesDialog;
    public final TextView messageView;
    public final LinearLayout container;
    public final MaterialButton actionButton;
    public final DeviceEntry deviceInfo;

    public DismissAndDeleteListener(MainActivity activity, BottomSheetDialog dialog, BottomSheetDialog devicesDialog, TextView messageView, LinearLayout container, MaterialButton actionButton, DeviceEntry deviceInfo) {
        this.activity = activity;
        this.dialog = dialog;
        this.devicesDialog = devicesDialog;
        this.messageView = messageView;
        this.container = container;
        this.actionButton = actionButton;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        String deviceId = deviceInfo.id;
        TicketLock ticketLock = activity.deviceListGate;
        long ticket = ticketLock.acquire();
        // With a ticket of 0 nothing else happens; the confirmation sheet is already dismissed.
        if (ticket != 0) {
            long sessionToken = activity.welnenixApp.tokenGate.currentToken();
            if (sessionToken == 0) {
                // Without a current token the ticket just taken is released again, so the gate is
                // not left held by this click.
                ticketLock.releaseIf(ticket);
            } else {
                messageView.setText(R.string.accept_in_progress);
                // The devices dialog, not the dismissed confirmation sheet, is passed on; it is
                // the one later checked with isDialogValid.
                activity.executor.execute(new DeleteDeviceRunnable(activity, deviceId, devicesDialog, ticket, sessionToken, messageView, container, actionButton));
            }
        }
    }
}
