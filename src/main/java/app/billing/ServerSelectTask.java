package app.billing;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import catalog.ServerCatalog;
import su.welnenix.vpn.MainActivity;

// Applies a server choice for the current session, or measures one server of each group and posts the readings.
public final class ServerSelectTask implements Runnable {
    public final int kind;
    public final MainActivity activity; public final long timestamp; public final String serverName;
    public final List servers;
    /**
     * Argument order picks the kind: (activity, session, serverId, endpoints) gives 0; (activity,
     * groups, accessToken, session) gives 1. timestamp holds the connect or ping session, and
     * serverName the server id in kind 0 and the access token in kind 1.
     */
    public ServerSelectTask(MainActivity activity, long session, String serverId, List endpoints) {
        this.kind = 0;
        this.activity = activity;
        this.timestamp = session;
        this.serverName = serverId;
        this.servers = endpoints;
    }
    public ServerSelectTask(MainActivity activity, List groups, String accessToken, long session) {
        this.kind = 1;
        this.activity = activity;
        this.servers = groups;
        this.serverName = accessToken;
        this.timestamp = session;
    }
    @Override
    public void run() {
        String token = serverName;
        switch (kind) {
        case 0: {
            // A choice made for an earlier session is dropped.
            if (!activity.isConnectSession(timestamp)) return;
            ServerCatalog catalog = activity.serverCatalog;
            // Null when there is no catalog or the name is not found.
            activity.forcedServer = catalog == null ? null : catalog.findServer(token);
            activity.endpoints = servers;
            activity.ipv4Routes = RouteDefaults.defaultRoutes;
            activity.endpointIndex = 0;
            // servers must be non-empty; its first element is passed on and endpointIndex starts
            // at 0.
            activity.prepareVpn(timestamp, (String) servers.get(0)); return;
        }
        default: {
            HashMap<String, Reading> results = new HashMap<>();
            // For kind 1, servers holds group entries. Only the first server of each group is
            // measured, and its reading is shared by every member, so an empty group would throw.
            for (Map.Entry<String, List<ServerEntry>> entry : (List<Map.Entry<String, List<ServerEntry>>>) servers) {
                ServerEntry representative = entry.getValue().get(0);
                try {
                    SpeedTestResult usage = activity.apiClient.runSpeedTest(
                            token, representative.diagnosticsUrl);
                    // elapsedRealtime is monotonic, so the reading's timestamp ignores wall-clock
                    // changes.
                    Reading reading = new Reading(usage.pingMs, usage.downloadMbps, SystemClock.elapsedRealtime());
                    // A failed measurement leaves that group's servers out of the results.
                    for (ServerEntry server : entry.getValue())
                        results.put(server.id, reading);
                } catch (ApiException ignored) {
                }
            }
            // Results are posted even when empty.
            activity.mainHandler.post(new TaskRunnable(
                    activity, this.timestamp, results, 0)); return;
        }
        }
    }
}
