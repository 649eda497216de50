/*
 * Runs the list refresher again after each text change in the search field, but not while the
 * application list is still empty, so the loading placeholder stays until applications arrive.
 */
package app.billing;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;

public final class FilterTextWatcher implements TextWatcher {
    public final ArrayList items;
    public final AppListRefresher refresher;
    public FilterTextWatcher(ArrayList items, AppListRefresher refresher) {
        this.items = items;
        this.refresher = refresher;
    }

    @Override
    public void afterTextChanged(Editable ignored) {
    }

    @Override
    public void beforeTextChanged(CharSequence ignored, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence ignored, int start, int before, int count) {
        if (!items.isEmpty()) {
            refresher.run();
        }
    }
}
