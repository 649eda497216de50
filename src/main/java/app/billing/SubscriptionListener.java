/*
 * Holds only a final MainActivity reference and defines no behaviour of its own.
 */
package app.billing;

import su.welnenix.vpn.MainActivity;

/**
 * Carries a MainActivity reference as a single object.
 */
public final class SubscriptionListener {
    public final MainActivity activity;

    public SubscriptionListener(MainActivity activity) {
        this.activity = activity;
    }
}
