package app.billing;

import android.view.View;

import su.welnenix.vpn.MainActivity;
import ui.ActionDialog;

public final class DismissAndOpenListener implements View.OnClickListener {
    public final String label;
    public final ActionDialog dialog;
    public final MainActivity activity;
    public final String target;

    public DismissAndOpenListener(final MainActivity activity, final ActionDialog dialog, final String target, final String label) {
        this.activity = activity;
        this.dialog = dialog;
        this.target = target;
        this.label = label;
    }

    @Override
    public final void onClick(final View v) {
        final int zero = MainActivity.ZERO;
        final MainActivity MainActivity = this.activity;
        // getClass() throws NullPointerException if the activity is null, before the dialog is
        // touched.
        MainActivity.getClass();
        // The dialog is dismissed before the tunnel starts. This listener always passes true as
        // the last argument.
        this.dialog.dismiss();
        MainActivity.startTunnelForServer(this.target, this.label, true);
    }
}
