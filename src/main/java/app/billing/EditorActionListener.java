package app.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

// Handles the keyboard 'done' action: clicks the target button, or submits the exclusion panel's input.
public final class EditorActionListener implements TextView.OnEditorActionListener {
    /**
     * kind 0 and kind 1 behave identically. Any other value treats target as an ExclusionPanel.
     */
    public final int kind;
    public final Object target;

    public EditorActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    /**
     * Returns true only for IME_ACTION_DONE, consuming that action. Other actions return false so
     * the editor's default handling still runs.
     */
    @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (kind) {
        case 0:
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            ((MaterialButton) target).performClick();
            return true;
        case 1:
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            ((MaterialButton) target).performClick();
            return true;
        default:
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            ((ExclusionPanel) target).submitInput();
            return true;
        }
    }
}
