package app.billing;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import su.welnenix.vpn.MainActivity;

// When the account dialog closes: bumps the dialog session, advances the refresh gate, dismisses any open payment dialog and drops the cached account dialog.
public final class DismissCleanupListener implements DialogInterface.OnDismissListener { public final MainActivity activity; public final BottomSheetDialog dialog;
    public DismissCleanupListener(MainActivity activity, BottomSheetDialog dialog) { this.activity = activity; this.dialog = dialog; }
    @Override public void onDismiss(DialogInterface d) { MainActivity m = activity; BottomSheetDialog accountDialog = dialog;
        // The session counter is bumped on every dismissal, so work started under the old value
        // sees a different session afterwards.
        m.accountDialogSession.incrementAndGet();
        m.deviceListGate.release();
        BottomSheetDialog pd = m.serverDialog;
        if (pd != null) pd.dismiss();
        // Clears the cached reference only while it still points at this dialog, so a newer
        // account dialog stays cached.
        if (m.accountDialog == accountDialog) m.accountDialog = null;
    }
}
