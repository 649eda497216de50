package R;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

public final class EmojiTextWatcher implements TextWatcher {
    public EmojiInitCallback callback;
    public final EditText editText;
    public boolean enabled;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
        this.enabled = true;
    }

    /**
     * Does nothing unless loadState is 1 and the view exists and is attached to a window.
     */
    public static void refreshSpans(EditText editText, int loadState) {
        if (loadState != 1 || editText == null || !editText.isAttachedToWindow()) {
            return;
        }
        Editable editableText = editText.getEditableText();
        // Selection is read before e runs over the whole text and written back after it; with only
        // one end valid, a collapsed cursor is placed there.
        int selectionStart = Selection.getSelectionStart(editableText);
        int selectionEnd = Selection.getSelectionEnd(editableText);
        EmojiCompat companion = EmojiCompat.get();
        int length = 0;
        if (editableText != null) {
            companion.getClass();
            length = editableText.length();
        }
        companion.process(editableText, 0, length);
        if (selectionStart >= 0 && selectionEnd >= 0) {
            Selection.setSelection(editableText, selectionStart, selectionEnd);
        } else if (selectionStart >= 0) {
            Selection.setSelection(editableText, selectionStart);
        } else if (selectionEnd >= 0) {
            Selection.setSelection(editableText, selectionEnd);
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        EditText editText = this.editText;
        // Deletions (before greater than count), non-spannable text, edit mode, a disabled watcher
        // or a null i_2.k all skip processing.
        if (editText.isInEditMode() || !this.enabled || !EmojiCompat.isConfigured() || before > count || !(charSequence instanceof Spannable)) {
            return;
        }
        int loadState = EmojiCompat.get().getLoadState();
        if (loadState != 0) {
            if (loadState == 1) {
                Spannable spannable = (Spannable) charSequence;
                // Only the inserted range is processed, e.g. start 5 with count 3 covers 5 to 8.
                EmojiCompat.get().process(spannable, start, count + start);
                return;
            } else if (loadState != 3) {
                return;
            }
        }
        EmojiCompat compat = EmojiCompat.get();
        // States 0 and 3 register the callback; it is created once and reused on later calls.
        // Other states are ignored.
        if (this.callback == null) {
            this.callback = new EmojiInitCallback(editText);
        }
        compat.registerInitCallback(this.callback);
    }
}
