package app.billing;

import com.wireguard.android.backend.Tunnel;

import callbacks.ResultListener;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

/**
 * Mode 0 handles the notification-permission result and any other mode handles the VPN-permission
 * result. notifyIfBusy is used after exclusion changes.
 */
public final class ResultHandler implements androidx.activity.result.b, ResultListener {
    public final int mode;
    public final MainActivity activity;

    public ResultHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void a(Object result) {
        switch (this.mode) {
            case 0: {
                Boolean granted = (Boolean) result;
                int i = MainActivity.ZERO;
                MainActivity activity = this.activity;
                activity.getClass();
                // Shows the notification only if permission was granted and the tunnel is up and
                // connected.
                if (granted && activity.tunnelManager.state == Tunnel.State.UP && activity.tunnelManager.connected) {
                    activity.tunnelManager.showConnectedNotification();
                }
                return;
            }
            default: {
                androidx.activity.result.a_2 launchResult = (androidx.activity.result.a_2) result;
                MainActivity activity = this.activity;
                activity.getClass();
                String pendingCountry = activity.pendingServerCode;
                long pendingSession = activity.pendingTimestamp;
                // The pending fields are cleared before any check, so each result is consumed once
                // whatever its outcome.
                activity.pendingServerCode = null;
                activity.pendingTimestamp = 0;
                activity.awaitingVpnPermission = false;
                int resultCode = launchResult.a;
                // -1 is RESULT_OK. With a pending server code, the connection goes straight to
                // that server.
                if (resultCode == -1 && pendingCountry != null && activity.isCurrentSession(pendingSession)) {
                    activity.setStatusText(2131755293);
                    activity.orbView.setMode(VpnState.LOADING);
                    activity.activateServer(pendingSession, pendingCountry);
                    return;
                }

                boolean hasPermission = false;
                if (launchResult.a == -1) {
                    hasPermission = true;
                }
                // Granted without a server code: the connecting flag is released and auto-connect
                // runs.
                if (hasPermission && activity.isCurrentSession(pendingSession)) {
                    activity.connectingFlag.set(false);
                    activity.autoConnect();
                    return;
                }

                // Denied, but for the current session: the forced server is dropped and a message
                // is shown.
                if (activity.isCurrentSession(pendingSession)) {
                    activity.connectingFlag.set(false);
                    activity.forcedServer = null;
                    activity.showStatus(activity.getString(2131755339));
                    activity.refreshState();
                }
            }
        }
    }

    /**
     * Acts only when the tunnel is up or connectingFlag is set.
     */
    public void notifyIfBusy() {
        MainActivity activity = this.activity;
        int state = activity.tunnelManager.state == Tunnel.State.UP ? 1 : 0;
        boolean busy = activity.connectingFlag.get();
        if (state != 0 || busy) {
            PairedFlags registry = activity.stateRegistry;
            boolean connecting = activity.tunnelManager.connecting;
            // If already finished, only cancelled is set. Otherwise the disconnect starts when the
            // manager is not connecting or connectingFlag is set.
            if (registry.finished) {
                registry.cancelled = true;
            } else if (!connecting || busy) {
                registry.finished = true;
                registry.cancelled = true;
                ExclusionPanel flow = activity.connectionFlow;
                flow.generation++;
                flow.errorRes = R.string.proxy_stopping;
                flow.updateStatus();
                activity.disconnectTunnel(new ActivityTask(activity, 12));
            }
        }
    }
}
