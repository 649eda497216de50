/*
 * Wraps an EditText's InputConnection so that surrounding-text deletions can be handled by a
 * shared emoji-aware delete routine before the wrapped connection sees them. The constructor also
 * prepares the EditorInfo so EmojiCompat can publish its metadata to the keyboard.
 */
package R;

import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import common.DeleteHelper;

public final class EmojiInputConnection extends InputConnectionWrapper {
    public final EditText editText;
    public final DeleteHelper deleteHelper;

    public EmojiInputConnection(EditText editText, InputConnection inputConnection, EditorInfo editorInfo) {
        // Passing false makes the wrapper non-mutable, so the target connection given here cannot
        // later be replaced through setTarget.
        super(inputConnection, false);
        this.deleteHelper = new DeleteHelper(8);
        this.editText = editText;
        // Extras are only written when EmojiCompat.isConfigured holds, getLoadState() is
        // LOAD_STATE_SUCCEEDED and editorInfo is non-null;
        // otherwise editorInfo is left untouched.
        if (EmojiCompat.isConfigured()) {
            EmojiCompat emojiCompat = EmojiCompat.get();
            if (emojiCompat.getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED && editorInfo != null) {
                // A Bundle is ensured before updateEditorInfo so that call has a non-null extras
                // map to write into.
                if (editorInfo.extras == null) {
                    editorInfo.extras = new Bundle();
                }
                emojiCompat.updateEditorInfo(editorInfo);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        Editable editableText = this.editText.getEditableText();
        // The final flag selects the length unit: false here counts UTF-16 chars, while the
        // code-point variant below passes true; a true result means the deletion was already
        // applied and the wrapped connection is skipped.
        if (DeleteHelper.handleDeleteSurroundingText(this, editableText, beforeLength, afterLength, false)) {
            return true;
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        Editable editableText = this.editText.getEditableText();
        // Same flow as deleteSurroundingText, but lengths are in code points, so a surrogate pair
        // counts as one.
        if (DeleteHelper.handleDeleteSurroundingText(this, editableText, beforeLength, afterLength, true)) {
            return true;
        }
        return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }
}
