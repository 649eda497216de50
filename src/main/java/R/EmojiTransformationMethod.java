/*
 * Wraps another transformation method, which may be null, and then converts its result with
 * EmojiCompat once EmojiCompat has loaded successfully; focus changes are forwarded only to the
 * wrapped method.
 */
package R;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * emoji2 keeps its EmojiTransformationMethod package-private. Wraps the view's own method
 * (original, may be null) and runs its result through EmojiCompat.process once EmojiCompat has
 * loaded.
 */
public final class EmojiTransformationMethod implements TransformationMethod {
    public final TransformationMethod original;

    public EmojiTransformationMethod(TransformationMethod original) {
        this.original = original;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // In edit mode even the wrapped method is skipped, so previews show the raw source text.
        if (view.isInEditMode()) {
            return source;
        }
        if (this.original != null) {
            source = this.original.getTransformation(source, view);
        }
        // A null result from the wrapped method, or an EmojiCompat that is not configured or not
        // yet loaded, returns the text exactly as the wrapped method left it.
        if (source == null || !EmojiCompat.isConfigured()
                || EmojiCompat.get().getLoadState() != EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return source;
        }
        return EmojiCompat.get().process(source);
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        if (this.original != null) {
            this.original.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }
}
