/*
 * Posted to the main thread by DeleteDeviceRunnable when a device request fails. It turns the
 * exception into text through deviceErrorMessage and writes it into the devices sheet's status
 * line.
 */
package app.billing;

import android.widget.TextView;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Shows an error message on the main thread only while the dialog is still valid for the ticket,
 * version and token. Both mode branches behave the same.
 */
public final class ErrorTextRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    /**
     * Ticket, session and token are the values captured when the request began; they are passed to
     * isDialogValid with the dialog, and the text is written only when it returns true.
     */
    public final long ticket;
    public final long session;
    /**
     * May be null when the token lookup itself failed.
     */
    public final String token;
    public final TextView statusText;
    public final Exception error;

    public ErrorTextRunnable(MainActivity activity, BottomSheetDialog dialog, long ticket, long session, String token, TextView statusText, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.ticket = ticket;
        this.session = session;
        this.token = token;
        this.statusText = statusText;
        this.error = error;
    }

    @Override
    public final void run() {
        TextView statusText = this.statusText;
        Exception error = this.error;
        if (this.mode != 0) {
            MainActivity activity = this.activity;
            if (activity.isDialogValid(this.dialog, this.ticket, this.session, this.token)) {
                statusText.setText(activity.deviceErrorMessage(error));
            }
            return;
        }
        MainActivity activity = this.activity;
        if (activity.isDialogValid(this.dialog, this.ticket, this.session, this.token)) {
            statusText.setText(activity.deviceErrorMessage(error));
        }
    }
}
