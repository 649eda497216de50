/*
 * A checked exception, so callers must catch or declare it. The two-argument constructor keeps the
 * underlying cause for stack traces.
 */
package app.billing;

/**
 * Checked exception carrying a message, optionally with its underlying cause.
 * SecureStore throws it when a stored value cannot be read or written.
 */
public final class SecureStoreException extends Exception {
    public SecureStoreException(String message) {
        super(message);
    }

    public SecureStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
