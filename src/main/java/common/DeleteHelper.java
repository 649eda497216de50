/*
 * Forwards a surrounding-text delete straight to EmojiCompat; the static method does not read
 * kind.
 */
package common;

import android.text.Editable;
import android.view.inputmethod.InputConnection;

import androidx.emoji2.text.EmojiCompat;

/**
 * emoji2's two view helpers, EmojiInputConnection.EmojiCompatDeleteHelper (kind 8) and
 * EmojiKeyListener.EmojiCompatHandleKeyDownHelper (kind 9), sit inside package-private classes;
 * this stands for both. A surrounding-text delete that touches an emoji removes the whole emoji.
 */
public final class DeleteHelper {
    public final int kind;

    public DeleteHelper(int kind) {
        this.kind = kind;
    }

    public static boolean handleDeleteSurroundingText(InputConnection inputConnection, Editable editable,
            int beforeLength, int afterLength, boolean inCodePoints) {
        // The result is EmojiCompat's: true when it handled the delete itself, false when the
        // caller should run the normal delete.
        return EmojiCompat.handleDeleteSurroundingText(inputConnection, editable, beforeLength, afterLength, inCodePoints);
    }
}
