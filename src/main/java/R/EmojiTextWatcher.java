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
     * Does nothing unless loadState is LOAD_STATE_SUCCEEDED and the view exists and is attached to
     * a window.
     */
    public static void refreshSpans(EditText editText, int loadState) {
        if (loadState != EmojiCompat.LOAD_STATE_SUCCEEDED || editText == null || !editText.isAttachedToWindow()) {
            return;
        }
        Editable editableText = editText.getEditableText();
        // Selection is read before processing the whole text and written back after it; with only
        // one end valid, a collapsed cursor is placed there.
        int selectionStart = Selection.getSelectionStart(editableText);
        int selectionEnd = Selection.getSelectionEnd(editableText);
        EmojiCompat emojiCompat = EmojiCompat.get();
        int length = 0;
        if (editableText != null) {
            length = editableText.length();
        }
        emojiCompat.process(editableText, 0, length);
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
        // Deletions (before greater than count), non-spannable text, edit mode, a disabled watcher
        // or a false EmojiCompat.isConfigured all skip processing.
        if (editText.isInEditMode() || !this.enabled || !EmojiCompat.isConfigured() || before > count || !(charSequence instanceof Spannable)) {
            return;
        }
        int loadState = EmojiCompat.get().getLoadState();
        if (loadState != EmojiCompat.LOAD_STATE_LOADING) {
            if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
                // Only the inserted range is processed, e.g. start 5 with count 3 covers 5 to 8.
                EmojiCompat.get().process(charSequence, start, count + start);
                return;
            } else if (loadState != EmojiCompat.LOAD_STATE_DEFAULT) {
                return;
            }
        }
        // Loading and default states register the callback; it is created once and reused later.
        // Other states are ignored.
        if (this.callback == null) {
            this.callback = new EmojiInitCallback(editText);
        }
        EmojiCompat.get().registerInitCallback(this.callback);
    }
}
