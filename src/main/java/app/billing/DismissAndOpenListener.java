package app.billing;

import android.view.View;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DismissAndOpenListener implements View.OnClickListener {
    public final String label;
    public final BottomSheetDialog dialog;
    public final MainActivity activity;
    public final String target;

    public DismissAndOpenListener(final MainActivity activity, final BottomSheetDialog dialog, final String target, final String label) {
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
        MainActivity.startPurchase(this.target, this.label, true);
    }
}
