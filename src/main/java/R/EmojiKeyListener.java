/*
 * Decorates another KeyListener so that backspace and forward-delete key presses first get a
 * chance to remove a whole emoji. Every other key event and every query is delegated unchanged to
 * the wrapped listener.
 */
package R;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import common.DeleteHelper;
import support.EmojiKeyHandler;

public final class EmojiKeyListener implements KeyListener {
    public final KeyListener listener;
    public final DeleteHelper deleteHelper;

    public EmojiKeyListener(KeyListener keyListener) {
        this.deleteHelper = new DeleteHelper(9);
        this.listener = keyListener;
    }

    @Override
    public final void clearMetaKeyState(View view, Editable editable, int states) {
        this.listener.clearMetaKeyState(view, editable, states);
    }

    @Override
    public final int getInputType() {
        return this.listener.getInputType();
    }

    @Override
    public final boolean onKeyDown(View view, Editable editable, int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        // Only KEYCODE_DEL (backspace, forward flag false) and KEYCODE_FORWARD_DEL (forward flag
        // true) reach the emoji handler; any other key leaves handled false.
        if (keyCode != KeyEvent.KEYCODE_DEL) {
            if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                handled = EmojiKeyHandler.handleDelete(editable, keyEvent, true);
            }
        } else {
            handled = EmojiKeyHandler.handleDelete(editable, keyEvent, false);
        }
        // When the handler consumed the key, non-locked meta states such as a one-shot Shift are
        // reset as a normal key press would, and the wrapped listener is not called.
        if (handled) {
            MetaKeyKeyListener.adjustMetaAfterKeypress(editable);
            return true;
        }
        return this.listener.onKeyDown(view, editable, keyCode, keyEvent);
    }

    @Override
    public final boolean onKeyOther(View view, Editable editable, KeyEvent keyEvent) {
        return this.listener.onKeyOther(view, editable, keyEvent);
    }

    @Override
    public final boolean onKeyUp(View view, Editable editable, int keyCode, KeyEvent keyEvent) {
        return this.listener.onKeyUp(view, editable, keyCode, keyEvent);
    }
}
