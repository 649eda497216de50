/*
 * Click handler for one payment-provider choice. It captures the activity, the sheet, a period
 * code and a provider name, closes the sheet and hands the period and provider to startPurchase.
 */
package app.billing;

import android.view.View;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class ProviderClickListener implements View.OnClickListener {
    public final String provider;
    public final BottomSheetDialog dialog;
    public final MainActivity activity;
    public final String period;

    /**
     * The constructor takes period before provider, so callers must keep that argument order.
     */
    public ProviderClickListener(final MainActivity activity, final BottomSheetDialog dialog, final String period, final String provider) {
        this.activity = activity;
        this.dialog = dialog;
        this.period = period;
        this.provider = provider;
    }

    @Override
    public final void onClick(final View view) {
        // The dialog is dismissed before the purchase starts. This listener always passes true as
        // the last argument.
        this.dialog.dismiss();
        activity.startPurchase(this.period, this.provider, true);
    }
}
