package app.billing;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import su.welnenix.vpn.MainActivity;

import catalog.PlanListing;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Repopulates the server list whenever the search text changes. */
public final class SearchTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public final LinearLayout container;
    public final PlanListing results;
    public final BottomSheetDialog session;

    public SearchTextWatcher(MainActivity activity, LinearLayout container, PlanListing results, BottomSheetDialog session) {
        this.activity = activity;
        this.container = container;
        this.results = results;
        this.session = session;
    }

    /**
     * Only the final text is used, so the before and during callbacks do nothing.
     */
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Runs after every edit, clears included, so an empty query also repopulates the list.
        String query = editable.toString();
        int zero = MainActivity.ZERO;
        activity.fillServerList(container, results, session, query);
    }
}
