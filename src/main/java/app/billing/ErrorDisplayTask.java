package app.billing;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import su.welnenix.vpn.R;

/**
 * Restores the submit form after a failed request. It re-enables the input and button, resets the
 * button label and shows the error under the field.
 */
public final class ErrorDisplayTask implements Runnable {
    public final BottomSheetDialog pendingDialog;

    public final long requestId;

    public final MainActivity activity;

    public final BottomSheetDialog currentDialog;

    public final TextInputEditText input;

    public final MaterialButton button;

    public final TextInputLayout inputLayout;

    public final Exception error;

    public final String paymentId;

    public final long sequence;

    public ErrorDisplayTask(MainActivity activity, BottomSheetDialog pendingDialog, long requestId, long sequence, String paymentId, BottomSheetDialog currentDialog, TextInputEditText input, MaterialButton button, TextInputLayout inputLayout, Exception error) {
        this.activity = activity;
        this.pendingDialog = pendingDialog;
        this.requestId = requestId;
        this.sequence = sequence;
        this.paymentId = paymentId;
        this.currentDialog = currentDialog;
        this.input = input;
        this.button = button;
        this.inputLayout = inputLayout;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        // If isDialogValid rejects the dialog, request, sequence and payment id, or the current
        // dialog is hidden, a late failure leaves the newer form untouched.
        if (mainActivity.isDialogValid(this.pendingDialog, this.requestId, this.sequence, this.paymentId) && this.currentDialog.isShowing()) {
            this.input.setEnabled(true);
            this.button.setEnabled(true);
            this.button.setText(R.string.device_pair_activate);
            this.inputLayout.setError(this.activity.deviceErrorMessage(this.error));
        }
    }
}
