package R;

import android.text.InputFilter;
import android.widget.TextView;

import androidx.emoji2.text.i_2;

/**
 * Forwards to the helper only when i_2.k is set; otherwise filters pass through unchanged.
 */
public final class EmojiTextViewDelegate extends VpnHelper {
    public final EmojiTextViewHelper helper;

    public EmojiTextViewDelegate(TextView textView) {
        this.helper = new EmojiTextViewHelper(textView);
    }

    @Override
    public final void setLoading(boolean loading) {
        if (i_2.k != null) {
            this.helper.setLoading(loading);
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        if (i_2.k != null) {
            this.helper.setEnabled(enabled);
        } else {
            // Record the flag anyway so a later call applies the chosen state.
            this.helper.enabled = enabled;
        }
    }

    @Override
    public final InputFilter[] applyFilters(InputFilter[] filters) {
        return i_2.k != null ? this.helper.applyFilters(filters) : filters;
    }
}
