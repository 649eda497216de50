/*
 * Keeps a TextView's emoji handling in step with an enabled flag by adding or removing an emoji
 * transformation wrapper and an emoji input filter. setEnabled changes the flag, then rewraps the
 * transformation and rewrites the view's filter array using getFilters.
 */
package R;

import android.content.Intent;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public final class EmojiTextViewHelper extends VpnHelper {
    public final TextView textView;
    public final EmojiInputFilter emojiFilter;
    public boolean enabled;

    public EmojiTextViewHelper(TextView textView) {
        this.textView = textView;
        this.emojiFilter = new EmojiInputFilter(textView);
        this.enabled = true;
    }

    @Override
    public final void setAllCaps(boolean allCaps) {
        // Only turning all-caps on reapplies the transformation.
        if (allCaps) {
            updateTransformation();
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateTransformation();
        textView.setFilters(getFilters(textView.getFilters()));
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void updateTransformation() {
        TransformationMethod transformationMethod = textView.getTransformationMethod();
        if (this.enabled) {
            // Password transformations are left unwrapped, and an existing emoji wrapper is not
            // wrapped twice; a null method fails both checks and is wrapped too.
            if (!(transformationMethod instanceof EmojiTransformationMethod) && !(transformationMethod instanceof PasswordTransformationMethod)) {
                transformationMethod = new EmojiTransformationMethod(transformationMethod);
            }
        } else if (transformationMethod instanceof EmojiTransformationMethod) {
            // Disabling unwraps one level back to the method the wrapper held.
            transformationMethod = ((EmojiTransformationMethod) transformationMethod).original;
        }
        textView.setTransformationMethod(transformationMethod);
    }

    @Override
    public final InputFilter[] getFilters(InputFilter[] filters) {
        if (!this.enabled) {
            // When disabled, the indices of every EmojiInputFilter, not only this helper's own,
            // are collected; for [A, E, B] index 1 is recorded and [A, B] is returned.
            SparseArray emojiFilters = new SparseArray(1);
            for (int index = 0; index < filters.length; index++) {
                InputFilter inputFilter = filters[index];
                if (inputFilter instanceof EmojiInputFilter) {
                    emojiFilters.put(index, inputFilter);
                }
            }
            // With no emoji filter present, the input array itself is returned rather than a copy.
            if (emojiFilters.size() == 0) {
                return filters;
            }
            int length = filters.length;
            InputFilter[] kept = new InputFilter[filters.length - emojiFilters.size()];
            int next = 0;
            for (int source = 0; source < length; source++) {
                if (emojiFilters.indexOfKey(source) < 0) {
                    kept[next] = filters[source];
                    next++;
                }
            }
            return kept;
        }
        int length = filters.length;
        for (int index = 0; index < length; index++) {
            // Presence is tested by identity with this helper's own filter, so another
            // EmojiInputFilter instance does not stop the append.
            if (filters[index] == this.emojiFilter) {
                return filters;
            }
        }
        // For [A, B] this yields [A, B, emojiFilter]; the new filter always goes last.
        InputFilter[] extended = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, extended, 0, length);
        extended[length] = this.emojiFilter;
        return extended;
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
