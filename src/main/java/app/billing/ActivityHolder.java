package app.billing;

import su.welnenix.vpn.MainActivity;

/**
 * Carries a MainActivity reference as a single object.
 */
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
