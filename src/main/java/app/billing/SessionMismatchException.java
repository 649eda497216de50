package app.billing;

/** Thrown when the stored access token no longer matches the expected session. */
public final class SessionMismatchException extends Exception {
}
