package app.billing;

/**
 * Checked exception carrying a message, optionally with its underlying cause.
 * SecureStore throws it when a stored value cannot be read or written.
 */
public final class PaymentException2 extends Exception {
    public PaymentException2(String message) {
        super(message);
    }

    public PaymentException2(String message, Throwable cause) {
        super(message, cause);
    }
}
