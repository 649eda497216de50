/*
 * Input filter for a TextView that runs only the newly typed or pasted range through EmojiCompat,
 * and returns null to accept the input unchanged in every other case.
 */
package R;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/**
 * emoji2 keeps its EmojiInputFilter package-private. Once EmojiCompat has loaded, typed or pasted
 * text goes through EmojiCompat.process; before that, and in edit mode, it is kept as is.
 */
public final class EmojiInputFilter implements InputFilter {
    public final TextView textView;

    public EmojiInputFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning null keeps source[start, end) as given; get() is reached only after
        // isConfigured() is true, because the || chain stops early.
        if (this.textView.isInEditMode() || source == null || !EmojiCompat.isConfigured()
                || EmojiCompat.get().getLoadState() != EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return null;
        }
        // When the range covers all of source, for example start 0 and end 5 on a 5-character
        // source, the source object itself is processed instead of a subsequence.
        CharSequence text = start == 0 && end == source.length() ? source : source.subSequence(start, end);
        return EmojiCompat.get().process(text, 0, text.length());
    }
}
