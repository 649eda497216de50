package R;

import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import androidx.emoji2.text.f;
import androidx.emoji2.text.i_2;

import common.DeleteHelper;
import support.BufferTable;
import ui.compat.ViewCompatBeta;

import java.nio.ByteBuffer;

/**
 * Routes surrounding-text deletes through DeleteHelper first and only falls back to the wrapped
 * connection when it declines.
 */
public final class EmojiInputConnection extends InputConnectionWrapper {
    public final EditText editText;
    public final DeleteHelper delegate;

    public EmojiInputConnection(EditText editText, InputConnection inputConnection, EditorInfo editorInfo) {
        super(inputConnection, false);
        this.delegate = new DeleteHelper(8);
        this.editText = editText;
        // Extras are only written when i_2.k is set, b() returns 1 and editorInfo is non-null;
        // otherwise editorInfo is left untouched.
        if (i_2.k != null) {
            i_2 companion = i_2.a();
            if (companion.b() == 1 && editorInfo != null) {
                // Create the bundle first so the putInt and putBoolean calls below never hit a
                // null extras.
                if (editorInfo.extras == null) {
                    editorInfo.extras = new Bundle();
                }
                f internal = companion.e;
                internal.getClass();
                // The metadata version is read straight from the loaded metadata table.
                BufferTable metadata = (ViewCompatBeta) internal.c.a;
                // An offset of 0 means the field is absent, so 0 is written as the version.
                int offset = metadata.fieldOffset(4);
                editorInfo.extras.putInt(
                    "android.support.text.emoji.emojiCompat_metadataVersion",
                    offset != 0 ? ((ByteBuffer) metadata.buffer).getInt(offset + metadata.position) : 0
                );
                Bundle bundle = editorInfo.extras;
                internal.a.getClass();
                // replaceAll is always reported as false here.
                bundle.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        Editable editableText = this.editText.getEditableText();
        this.delegate.getClass();
        // The final argument selects the variant: false counts UTF-16 chars, true (below) counts
        // code points.
        if (DeleteHelper.handleDeleteSurroundingText(this, editableText, beforeLength, afterLength, false)) {
            return true;
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        Editable editableText = this.editText.getEditableText();
        this.delegate.getClass();
        if (DeleteHelper.handleDeleteSurroundingText(this, editableText, beforeLength, afterLength, true)) {
            return true;
        }
        return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }
}
