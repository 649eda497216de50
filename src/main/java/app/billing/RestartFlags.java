/*
 * Holds two plain mutable booleans, both false on creation, that callers set and read directly.
 * Reset clears both together, and nothing here synchronizes access.
 */
package app.billing;

/**
 * Set when changed exclusions stop the tunnel so that it reconnects with them (see
 * ResultHandler.restartForExclusions); reset when the connection stops, fails, restarts or reconnects.
 */
public final class RestartFlags {

    public boolean restarting;

    public boolean exclusionsChanged;

    /**
     * Clears both flags at once, back to their initial false state.
     */
    public final void reset() {
        this.restarting = false;
        this.exclusionsChanged = false;
    }
}
