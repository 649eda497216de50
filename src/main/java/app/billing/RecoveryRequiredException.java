package app.billing;

/**
 * A checked exception with no fields or message of its own.
 * Thrown when access must be recovered but no recovery code is stored.
 */
public final class RecoveryRequiredException extends Exception {
}
