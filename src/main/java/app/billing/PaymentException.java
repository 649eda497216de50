package app.billing;

/**
 * A checked exception with no fields or message of its own.
 */
public final class PaymentException extends Exception {
}
