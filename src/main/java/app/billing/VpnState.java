/*
 * Four fixed states, declared in the order OFF, LOADING, ON, LOCKED, which is also their ordinal
 * order.
 */
package app.billing;

public enum VpnState {
    OFF,
    LOADING,
    ON,
    LOCKED;

    private VpnState() {
    }
}
