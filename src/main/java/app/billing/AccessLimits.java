/*
 * Immutable value object: the constructor copies every argument in order with no checks, so a null
 * status or negative counts are stored as given.
 */
package app.billing;

// The device plan: device limit, devices in use, extra devices and their expiry, whether this
// device is the owner, this device's access state, and whether the plan came from the backend.
public final class AccessLimits {
    public final int maxDevices;
    public final int usedDevices;
    public final int packCount;
    public final long packExpiresAt;
    public final boolean owner;
    public final String status;
    public final boolean multiDevice;

    public AccessLimits(int maxDevices, int usedDevices, int packCount, long packExpiresAt, boolean owner, String status, boolean multiDevice) {
        this.maxDevices = maxDevices;
        this.usedDevices = usedDevices;
        this.packCount = packCount;
        this.packExpiresAt = packExpiresAt;
        this.owner = owner;
        this.status = status;
        this.multiDevice = multiDevice;
    }
}
