/*
 * Holds an EditText weakly and, once EmojiCompat finishes initializing, reprocesses that field's
 * whole text so emoji spans appear.
 */
package R;

import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.WeakReference;

public final class EmojiInitCallback extends EmojiCompat.InitCallback {
    /**
     * The view may be collected before init completes; get() then yields null, and refreshSpans
     * returns early on a null view.
     */
    public final WeakReference textView;

    public EmojiInitCallback(EditText editText) {
        this.textView = new WeakReference(editText);
    }

    @Override
    public final void onInitialized() {
        // Passes LOAD_STATE_SUCCEEDED, the only state refreshSpans acts on.
        EmojiTextWatcher.refreshSpans((EditText) this.textView.get(), EmojiCompat.LOAD_STATE_SUCCEEDED);
    }
}
