/*
 * Bundles an account's device entries with its AccessLimits so both travel together; the fields
 * are final and set only in the constructor.
 */
package app.util;

import java.util.List;

import app.billing.AccessLimits;
import app.billing.DeviceEntry;

/** The device list of an account: its devices and the device plan's limits. */
public final class DeviceList {
    public final List<DeviceEntry> devices;
    public final AccessLimits limits;

    public DeviceList(List<DeviceEntry> devices, AccessLimits limits) {
        this.devices = devices;
        this.limits = limits;
    }
}
