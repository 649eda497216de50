/*
 * Puts the device-pairing form back after a failed request. When the captured dialog, ticket,
 * session and token still hold, it enables the input and button again, restores the button label
 * and shows the exception as an error message on the input layout.
 */
package app.billing;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import su.welnenix.vpn.R;

public final class ErrorDisplayTask implements Runnable {
    /**
     * Passed with `ticket`, `session` and `token` to `isDialogValid`; `currentDialog` is checked
     * separately for visibility.
     */
    public final BottomSheetDialog pendingDialog;

    public final long ticket;

    public final MainActivity activity;

    public final BottomSheetDialog currentDialog;

    public final TextInputEditText input;

    public final MaterialButton button;

    public final TextInputLayout inputLayout;

    public final Exception error;

    public final String token;

    public final long session;

    public ErrorDisplayTask(MainActivity activity, BottomSheetDialog pendingDialog, long ticket, long session, String token, BottomSheetDialog currentDialog, TextInputEditText input, MaterialButton button, TextInputLayout inputLayout, Exception error) {
        this.activity = activity;
        this.pendingDialog = pendingDialog;
        this.ticket = ticket;
        this.session = session;
        this.token = token;
        this.currentDialog = currentDialog;
        this.input = input;
        this.button = button;
        this.inputLayout = inputLayout;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        // If isDialogValid rejects the dialog, ticket, session and token, or the current
        // dialog is hidden, a late failure leaves the newer form untouched.
        if (activity.isDialogValid(this.pendingDialog, this.ticket, this.session, this.token) && this.currentDialog.isShowing()) {
            // Input and button are enabled together, so the user can edit the code and retry.
            this.input.setEnabled(true);
            this.button.setEnabled(true);
            this.button.setText(R.string.device_pair_activate);
            // The message shown is whatever `deviceErrorMessage` derives from the caught
            // exception.
            this.inputLayout.setError(this.activity.deviceErrorMessage(this.error));
        }
    }
}
