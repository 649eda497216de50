/*
 * Task whose run may throw either of two checked exceptions.
 */
package app.billing;

public interface ThrowingRunnable {
  void run() throws SessionMismatchException, SecureStoreException;
}
