package fragment.error;

import androidx.fragment.app.r_2;

/**
 * Keeps the offending fragment so handlers can read it along with the message.
 */
public final class InvalidFragmentException extends RuntimeException {
    public final r_2 fragment;

    public InvalidFragmentException(r_2 fragment, String message) {
        super(message);
        this.fragment = fragment;
    }
}
