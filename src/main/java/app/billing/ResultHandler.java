package app.billing;

import android.app.Activity;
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
 * result. restartForExclusions is used after exclusion changes.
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
                MainActivity activity = this.activity;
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
                String pendingConfig = activity.pendingConfig;
                long pendingSession = activity.pendingSession;
                // The pending fields are cleared before any check, so each result is consumed once
                // whatever its outcome.
                activity.pendingConfig = null;
                activity.pendingSession = 0;
                activity.awaitingVpnPermission = false;
                int resultCode = launchResult.getResultCode();
                // Granted with a pending config: the tunnel starts with it.
                if (resultCode == Activity.RESULT_OK && pendingConfig != null && activity.isConnectSession(pendingSession)) {
                    activity.setStatusText(R.string.status_connecting);
                    activity.orbView.setMode(VpnState.LOADING);
                    activity.startTunnel(pendingSession, pendingConfig);
                    return;
                }

                boolean hasPermission = false;
                if (launchResult.getResultCode() == Activity.RESULT_OK) {
                    hasPermission = true;
                }
                // Granted without a server id: the connecting flag is released and auto-connect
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
     * Acts only when the tunnel is up or the activity's connecting flag is set.
     */
    public void restartForExclusions() {
        MainActivity activity = this.activity;
        boolean tunnelUp = activity.tunnelManager.state == Tunnel.State.UP;
        boolean busy = activity.connecting.get();
        if (tunnelUp || busy) {
            RestartFlags flags = activity.restartFlags;
            boolean connecting = activity.tunnelManager.connecting;
            // If a restart is already under way, only exclusionsChanged is set. Otherwise the
            // disconnect starts when the manager is not connecting or the activity's flag is set.
            if (flags.restarting) {
                flags.exclusionsChanged = true;
            } else if (!connecting || busy) {
                flags.restarting = true;
                flags.exclusionsChanged = true;
                ExclusionPanel panel = activity.exclusionPanel;
                panel.generation++;
                panel.errorRes = R.string.proxy_stopping;
                panel.updateStatus();
                activity.stopTunnel(new MainRunnable(activity, 12));
            }
        }
    }
}
