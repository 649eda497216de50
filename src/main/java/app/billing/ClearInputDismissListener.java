package app.billing;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import su.welnenix.vpn.MainActivity;

// Clears the input field, advances the device-list gate and drops the cached pairing dialog when this dialog is dismissed.
public final class ClearInputDismissListener implements DialogInterface.OnDismissListener { public final MainActivity activity;
    public final TextInputEditText input; public final BottomSheetDialog dialog;
    public ClearInputDismissListener(MainActivity activity, TextInputEditText input, BottomSheetDialog dialog) { this.activity = activity; this.input = input; this.dialog = dialog; }
    /**
     * The cached pairing dialog is cleared only if it is still this dialog, leaving any
     * replacement cached. The device-list gate advances on every dismissal.
     */
    @Override public void onDismiss(DialogInterface ignored) { input.setText(""); activity.deviceListGate.release(); if (activity.pairingDialog == dialog) activity.pairingDialog = null; }
}
