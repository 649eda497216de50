/*
 * Gates an EmojiTextViewHelper on EmojiCompat being configured. Without configuration it only
 * records the enabled flag, so a later isEnabled still reports the requested value. The three
 * VpnHelper callbacks below are empty or return null.
 */
package R;

import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/**
 * Forwards to the helper only when EmojiCompat.isConfigured holds; otherwise filters pass through
 * unchanged.
 */
public final class EmojiTextViewDelegate extends VpnHelper {
    public final EmojiTextViewHelper helper;

    public EmojiTextViewDelegate(TextView textView) {
        this.helper = new EmojiTextViewHelper(textView);
    }

    @Override
    public final void setAllCaps(boolean allCaps) {
        // When EmojiCompat is not configured, an all-caps change is dropped rather than recorded.
        if (EmojiCompat.isConfigured()) {
            this.helper.setAllCaps(allCaps);
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        if (EmojiCompat.isConfigured()) {
            this.helper.setEnabled(enabled);
        } else {
            // Only the flag is stored, skipping the helper's transformation and filter updates
            // that would touch the view.
            this.helper.enabled = enabled;
        }
    }

    @Override
    public final InputFilter[] getFilters(InputFilter[] filters) {
        return EmojiCompat.isConfigured() ? this.helper.getFilters(filters) : filters;
    }

    @Override
    public final boolean isEnabled() {
        return this.helper.isEnabled();
    }

    @Override
    public final void onFailed(Throwable error) {
    }

    @Override
    public final View onFindViewById(int id) {
        return null;
    }

    @Override
    public final Object parseResult(int resultCode, Intent data) {
        return null;
    }
}
