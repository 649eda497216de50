/*
 * Clears the error on the panel's input field at every text change, so a message such as a failed
 * save disappears as soon as the user edits the field.
 */
package app.billing;

import android.text.Editable;
import android.text.TextWatcher;

public final class ErrorClearingWatcher implements TextWatcher {
    public final ExclusionPanel screen;
    public ErrorClearingWatcher(ExclusionPanel screen) {
        this.screen = screen;
    }

    @Override
    public void afterTextChanged(Editable ignored) {
    }

    @Override
    public void beforeTextChanged(CharSequence ignored, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence ignored, int start, int before, int count) {
        screen.inputField.setError(null);
    }
}
