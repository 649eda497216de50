/*
 * Maps the forward-delete flag onto the matching key code and passes the editable and the event to
 * EmojiCompat.handleOnKeyDown.
 */
package support;

import android.text.Editable;
import android.view.KeyEvent;

import androidx.emoji2.text.EmojiCompat;

/**
 * emoji2 keeps its delete-key handling (EmojiProcessor.delete) private; EmojiCompat.handleOnKeyDown
 * is its public entry. A delete (or forward delete) next to or inside an emoji removes the whole
 * emoji and reports true.
 */
public final class EmojiKeyHandler {
    private EmojiKeyHandler() {
    }

    public static boolean handleDelete(Editable editable, KeyEvent keyEvent, boolean forwardDelete) {
        // false means EmojiCompat left the key alone and the normal key handling should run.
        return EmojiCompat.handleOnKeyDown(editable,
                forwardDelete ? KeyEvent.KEYCODE_FORWARD_DEL : KeyEvent.KEYCODE_DEL, keyEvent);
    }
}
