/*
 * Runs one of three steps chosen by kind, and each step reports back to the activity by posting a
 * runnable. Kind 0 exchanges a recovery code for an access token. It saves the token under the
 * token gate's lock and posts an ActivityTaskRunnable with flag 0 on success or 1 on any
 * exception. Kind 1 marks the admin gate held, but only for the current ticket. Other kinds fetch
 * the server's Xray links and convert each one with the split-tunnel domain exclusions. They then
 * post a ServerSelectTask, or a TaskRunnable on failure.
 */
package app.billing;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedSet;

import su.welnenix.vpn.MainActivity;

import app.xray.XrayConfig;
import routing.Exclusions;
import R.VpnHelper;

/** Device recovery, the admin access gate and loading the connection profiles; the kind selects the step. */
public final class ProfileLoader implements Runnable {
    /**
     * 0 recovers the device, 1 applies an admin access ticket on the main thread, and other kinds
     * load the profiles in the background.
     */
    public final int kind;
    public final MainActivity activity;
    public final String code;
    public final long requestId;

    /**
     * The code field means something different per kind: the recovery code for kind 0, the token
     * checked by isCurrentToken for kind 1, and the server id otherwise.
     */
    public ProfileLoader(MainActivity activity, String code, long requestId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.code = code;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                String code = this.code;
                long requestId = this.requestId;
                try {
                    // Any exception from this call or from the store write below falls to the
                    // catch, which posts the failure runnable.
                    String recovered = activity.apiClient.recoverDevice(code, activity.deviceKeys.getOrCreateInstallId(), MainActivity.deviceModel());
                    TokenGate gate = activity.welnenixApp.tokenGate;
                    synchronized (gate) {
                        // Save only if this request still owns the open gate.
                        if (!gate.closed || requestId == 0 || requestId != gate.token) {
                            // A stale request returns without posting anything, so the activity
                            // gets neither a success nor a failure for it.
                            return;
                        }
                        LinkedHashMap updates = new LinkedHashMap(4);
                        updates.put("recovery_code", code);
                        updates.put("access_token", recovered);
                        // Pending payments belong to the old session.
                        updates.put("pending_payment", null);
                        updates.put("pending_device_payment", null);
                        activity.secureStore.putAll(updates);
                        // The gate is reopened and this request id recorded as pendingToken before
                        // the lock is released.
                        gate.closed = false;
                        gate.pendingToken = requestId;
                    }
                    activity.mainHandler.post(new ActivityTaskRunnable(activity, requestId, 0));
                    return;
                } catch (Exception error) {
                    activity.mainHandler.post(new ActivityTaskRunnable(activity, requestId, 1));
                    return;
                }
            }
            case 1: {
                MainActivity activity = this.activity;
                // The ticket is ignored if the activity is not started or the code no longer
                // matches the current token.
                if (activity.started && activity.isCurrentToken(code)) {
                    TicketLock gate = activity.adminAccess;
                    // Example: if counter reads 2, a ticket carrying requestId 1 returns without
                    // setting held or updating the button.
                    long counter = gate.counter;
                    // Only the latest ticket may mark the gate as held.
                    if (requestId == counter) {
                        gate.held = true;
                        activity.updateAdminButton();
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                String serverId = this.code;
                long requestId = this.requestId;
                MainActivity activity = this.activity;
                Handler handler = activity.mainHandler;
                try {
                    // Any exception from here on, whether from fetching, store access or the parse
                    // checks below, ends in the catch.
                    String accessToken = activity.requireAccessToken();
                    VpnApiClient apiClient = activity.apiClient;
                    XrayConfig xrayConfig = apiClient.fetchXrayConfig(accessToken, serverId);
                    // The snapshot is taken once, so all three profiles use the same excluded
                    // domains.
                    Exclusions exclusions = activity.splitTunnelSettings.snapshot();
                    String vlessWs = xrayConfig.vlessWsUri;
                    String reality = xrayConfig.vlessRealityUri;
                    String trojan = xrayConfig.trojanUri;
                    SortedSet excludedDomains = exclusions.domains;
                    // Keep every profile that parses; fail only if none does.
                    ArrayList configs = new ArrayList(3);
                    try {
                        configs.add(VpnHelper.vlessWsUriToConfig(vlessWs, excludedDomains));
                    } catch (IllegalArgumentException ignored) {
                    }
                    try {
                        configs.add(VpnHelper.vlessRealityUriToConfig(reality, excludedDomains));
                    } catch (IllegalArgumentException ignored) {
                    }
                    try {
                        configs.add(VpnHelper.trojanUriToConfig(trojan, excludedDomains));
                    } catch (IllegalArgumentException ignored) {
                    }
                    if (configs.isEmpty()) {
                        throw new IllegalArgumentException("xray_profile_invalid");
                    }
                    // A read-only view is handed to the main thread, so the posted list cannot be
                    // changed afterwards.
                    List profiles = Collections.unmodifiableList(configs);
                    handler.post(new ServerSelectTask(activity, requestId, serverId, profiles));
                    return;
                } catch (Exception error) {
                    boolean revoked = false;
                    if (error instanceof ApiException) {
                        String errorCode = ((ApiException) error).message;
                        // Only these two ApiException codes count as revoked; every other error,
                        // including other API codes, is treated as an ordinary failure.
                        revoked = "device_revoked".equals(errorCode) || "device_slot_inactive".equals(errorCode);
                    }
                    if (!revoked) {
                        // Report connection setup diagnostics except for a revoked device.
                        String detail = ErrorRedactor.describeWithDetail(error, "connection_stage=profile_setup");
                        // An empty description means nothing is sent; otherwise ActivityTask kind
                        // 0 runs on the executor, off the main thread.
                        if (!detail.isEmpty()) {
                            activity.executor.execute(new ActivityTask(activity, detail, 0));
                        }
                    }
                    // The failure is posted in every error case, revoked or not, so diagnostics
                    // never replace the normal failure path.
                    handler.post(new TaskRunnable(activity, requestId, error, 1));
                    return;
                }
            }
        }
    }
}
