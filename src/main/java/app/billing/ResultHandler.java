package app.billing;

import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.wireguard.android.backend.Tunnel;

import com.google.android.material.navigation.NavigationBarView;
import core.MainRunnable;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

/**
 * Mode 0 handles the notification-permission result and any other mode handles the VPN-permission
 * result. notifyIfBusy is used after exclusion changes.
 */
public final class ResultHandler implements ActivityResultCallback, NavigationBarView.OnItemSelectedListener {
    public final int mode;
    public final MainActivity activity;

    public ResultHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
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
                ActivityResult launchResult = (ActivityResult) result;
                MainActivity activity = this.activity;
                activity.getClass();
                String pendingCountry = activity.pendingServerId;
                long pendingSession = activity.pendingSession;
                // The pending fields are cleared before any check, so each result is consumed once
                // whatever its outcome.
                activity.pendingServerId = null;
                activity.pendingSession = 0;
                activity.awaitingVpnPermission = false;
                int resultCode = launchResult.getResultCode();
                // -1 is RESULT_OK. With a pending server code, the connection goes straight to
                // that server.
                if (resultCode == -1 && pendingCountry != null && activity.isConnectSession(pendingSession)) {
                    activity.setStatusText(R.string.status_connecting);
                    activity.orbView.setMode(VpnState.LOADING);
                    activity.startTunnel(pendingSession, pendingCountry);
                    return;
                }

                boolean hasPermission = false;
                if (launchResult.getResultCode() == -1) {
                    hasPermission = true;
                }
                // Granted without a server code: the connecting flag is released and auto-connect
                // runs.
                if (hasPermission && activity.isConnectSession(pendingSession)) {
                    activity.connecting.set(false);
                    activity.onOrbClicked();
                    return;
                }

                // Denied, but for the current session: the forced server is dropped and a message
                // is shown.
                if (activity.isConnectSession(pendingSession)) {
                    activity.connecting.set(false);
                    activity.forcedServer = null;
                    activity.showHint(activity.getString(R.string.vpn_permission_denied));
                    activity.refreshState();
                }
            }
        }
    }

    /**
     * Mode 3: the bottom navigation's item listener; the tapped tab is shown, animated.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        activity.selectTab(item.getItemId(), true);
        return true;
    }

    /**
     * Acts only when the tunnel is up or connectingFlag is set.
     */
    public void notifyIfBusy() {
        MainActivity activity = this.activity;
        int state = activity.tunnelManager.state == Tunnel.State.UP ? 1 : 0;
        boolean busy = activity.connecting.get();
        if (state != 0 || busy) {
            PairedFlags registry = activity.pendingFlags;
            boolean connecting = activity.tunnelManager.connecting;
            // If already finished, only cancelled is set. Otherwise the disconnect starts when the
            // manager is not connecting or connectingFlag is set.
            if (registry.action) {
                registry.cancellation = true;
            } else if (!connecting || busy) {
                registry.action = true;
                registry.cancellation = true;
                ExclusionPanel flow = activity.exclusionPanel;
                flow.generation++;
                flow.errorRes = R.string.proxy_stopping;
                flow.updateStatus();
                activity.stopTunnel(new MainRunnable(activity, 12));
            }
        }
    }
}
