package app.billing;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import su.welnenix.vpn.MainActivity;

// When the account dialog closes: bumps the dialog session, advances the device-list gate, dismisses any open pairing dialog and drops the cached account dialog.
public final class DismissCleanupListener implements DialogInterface.OnDismissListener { public final MainActivity activity; public final BottomSheetDialog dialog;
    public DismissCleanupListener(MainActivity activity, BottomSheetDialog dialog) { this.activity = activity; this.dialog = dialog; }
    @Override public void onDismiss(DialogInterface ignored) {
        // The session counter is bumped on every dismissal, so work started under the old value
        // sees a different session afterwards.
        activity.accountDialogSession.incrementAndGet();
        activity.deviceListGate.release();
        BottomSheetDialog pairingDialog = activity.pairingDialog;
        if (pairingDialog != null) pairingDialog.dismiss();
        // Clears the cached reference only while it still points at this dialog, so a newer
        // account dialog stays cached.
        if (activity.accountDialog == dialog) activity.accountDialog = null;
    }
}
