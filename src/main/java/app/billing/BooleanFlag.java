/*
 * Mutable holder for one boolean, false until set, with no synchronization of its own.
 */
package app.billing;

public final class BooleanFlag {
  public boolean enabled;
}
