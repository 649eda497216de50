/*
 * Watches a search field and, after each edit, rebuilds the server rows in the given container
 * from the catalog using the new text. The before and on callbacks do nothing.
 */
package app.billing;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import su.welnenix.vpn.MainActivity;

import catalog.ServerCatalog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Repopulates the server list whenever the search text changes. */
public final class SearchTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public final LinearLayout container;
    public final ServerCatalog catalog;
    public final BottomSheetDialog dialog;

    public SearchTextWatcher(MainActivity activity, LinearLayout container, ServerCatalog catalog, BottomSheetDialog dialog) {
        this.activity = activity;
        this.container = container;
        this.catalog = catalog;
        this.dialog = dialog;
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Runs after every edit, including clears, so an empty query also repopulates the list.
        String query = editable.toString();
        // The raw text is passed untrimmed, so any trimming or case folding is up to
        // fillServerList. Example: typing five characters rebuilds the list five times.
        activity.fillServerList(container, catalog, dialog, query);
    }
}
