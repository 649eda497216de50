package app.billing;

import android.content.DialogInterface;

import su.welnenix.vpn.MainActivity;

// When the account dialog closes: bumps the dialog session, advances the refresh gate, dismisses any open payment dialog and drops the cached account dialog.
public final class DismissCleanupListener implements DialogInterface.OnDismissListener { public final MainActivity activity; public final n0.f dialog;
    public DismissCleanupListener(MainActivity activity, n0.f dialog) { this.activity = activity; this.dialog = dialog; }
    @Override public void onDismiss(DialogInterface d) { MainActivity m = activity; n0.f accountDialog = dialog;
        // The session counter is bumped on every dismissal, so work started under the old value
        // sees a different session afterwards.
        m.dialogSession.incrementAndGet();
        m.refreshGate.next();
        e.C_2 pd = m.paymentDialog;
        if (pd != null) pd.dismiss();
        // Clears the cached reference only while it still points at this dialog, so a newer
        // account dialog stays cached.
        if (m.accountDialog == accountDialog) m.accountDialog = null;
    }
}
