package app.billing;

/**
 * Checked exception carrying a message, optionally with its underlying cause.
 */
public final class PaymentException2 extends Exception {
    public PaymentException2(String message) {
        super(message);
    }

    public PaymentException2(String message, Throwable cause) {
        super(message, cause);
    }
}
