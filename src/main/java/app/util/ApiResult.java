package app.util;

import java.util.List;

import app.billing.AccessLimits;
import app.billing.DeviceEntry;

/** The device list of an account: its devices and the device plan's limits. */
public final class ApiResult {
    public final List<DeviceEntry> items;
    public final AccessLimits meta;

    public ApiResult(List<DeviceEntry> items, AccessLimits meta) {
        this.items = items;
        this.meta = meta;
    }
}
