/*
 * An unchecked exception that carries the Fragment involved alongside its message.
 */
package fragment.error;

import androidx.fragment.app.Fragment;

public final class InvalidFragmentException extends RuntimeException {
    public final Fragment fragment;

    public InvalidFragmentException(Fragment fragment, String message) {
        super(message);
        this.fragment = fragment;
    }
}
