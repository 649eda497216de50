/*
 * Immutable record for one row of the device list; lastActive is a boxed Long, so a missing value
 * is null rather than zero and must be checked before unboxing.
 */
package app.billing;

// One device of the account: its ref, name, whether it is this device or the owner, its access
// state (active, device_revoked, device_slot_inactive) and last activity (null when unknown).
public final class DeviceEntry {
    public final String id;
    public final String name;
    public final boolean current;
    public final boolean owner;
    public final String reason;
    public final Long lastActive;

    public DeviceEntry(String id, String name, boolean current, boolean owner, String reason, Long lastActive) {
        this.id = id;
        this.name = name;
        this.current = current;
        this.owner = owner;
        this.reason = reason;
        this.lastActive = lastActive;
    }
}
