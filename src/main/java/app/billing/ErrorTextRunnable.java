package app.billing;

import android.widget.TextView;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Shows an error message on the main thread only while the dialog is still valid for the ticket,
 * version and token. Both arg branches behave the same.
 */
public final class ErrorTextRunnable implements Runnable {
    public final int arg;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final long startedAt;
    public final long endedAt;
    public final String deviceId;
    public final TextView statusText;
    public final Exception error;

    public ErrorTextRunnable(MainActivity activity, BottomSheetDialog dialog, long startedAt, long endedAt, String deviceId, TextView statusText, Exception error, int arg) {
        this.arg = arg;
        this.activity = activity;
        this.dialog = dialog;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.deviceId = deviceId;
        this.statusText = statusText;
        this.error = error;
    }

    @Override
    public final void run() {
        TextView statusText = this.statusText;
        Exception error = this.error;
        if (this.arg != 0) {
            int i = MainActivity.ZERO;
            MainActivity activity = this.activity;
            if (activity.isDialogValid(this.dialog, this.startedAt, this.endedAt, this.deviceId)) {
                statusText.setText(activity.deviceErrorMessage(error));
            }
            return;
        }
        int i2 = MainActivity.ZERO;
        MainActivity activity2 = this.activity;
        if (activity2.isDialogValid(this.dialog, this.startedAt, this.endedAt, this.deviceId)) {
            statusText.setText(activity2.deviceErrorMessage(error));
        }
    }
}
