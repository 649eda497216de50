package app.billing;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import su.welnenix.vpn.MainActivity;

// Clears the input field, advances the refresh gate and drops the cached payment dialog when this dialog is dismissed.
public final class ClearInputDismissListener implements DialogInterface.OnDismissListener { public final MainActivity activity;
    public final TextInputEditText input; public final BottomSheetDialog dialog;
    public ClearInputDismissListener(MainActivity activity, TextInputEditText input, BottomSheetDialog dialog) { this.activity = activity; this.input = input; this.dialog = dialog; }
    /**
     * The cached payment dialog is cleared only if it is still this dialog, leaving any
     * replacement cached. The refresh gate advances on every dismissal.
     */
    @Override public void onDismiss(DialogInterface d) { MainActivity m = activity; TextInputEditText input = this.input; BottomSheetDialog dialog = this.dialog; input.setText(""); m.deviceListGate.release(); if (m.serverDialog == dialog) m.serverDialog = null; }
}
