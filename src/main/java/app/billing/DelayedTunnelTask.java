/*
 * Finishes a tunnel transition for the manager reached through the owner, but only while the
 * generation is still current in the manager's session guard, so tasks from an older session do
 * nothing. Mode 0 marks the tunnel up, records when it connected, shows the connected notification
 * and informs the activity. Any other mode marks it down and then either resumes with the next
 * endpoint or runs a queued action.
 */
package app.billing;

import android.os.SystemClock;

import com.wireguard.android.backend.Tunnel;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.XrayVpnService;

public final class DelayedTunnelTask implements Runnable {
  public final int mode;

  public final TunnelOwner owner;

  public final long generation;

  @Override
  public final void run() {
    switch(this.mode) {
      case 0: {
        WireGuardTunnelManager manager = owner.tunnel;
        // Mode 0 also needs the core to report ready; otherwise no state changes.
        if (!manager.sessionGuard.isCurrent(generation) || !XrayVpnService.coreReady) {
          return;
        }
        manager.state = Tunnel.State.UP;
        manager.connected = true;
        // elapsedRealtime counts from boot and ignores wall-clock changes.
        manager.connectedSince = SystemClock.elapsedRealtime();
        manager.showConnectedNotification();
        MainActivity current = manager.activity;
        if (current != null) {
          current.onTunnelStateChanged(manager.state);
        }
      }
      break;
      default: {
        WireGuardTunnelManager manager = owner.tunnel;
        if (!manager.sessionGuard.isCurrent(generation)) {
          return;
        }
        manager.connecting = false;
        manager.wantsUp = false;
        manager.state = Tunnel.State.DOWN;
        manager.connected = false;
        manager.connectedSince = 0;
        // 1701 is the id showConnectedNotification posts under, so this removes that notification.
        manager.notifications.cancel(1701);
        // The reconnect flag and the pending action are each read and then cleared, so each is
        // consumed once.
        boolean shouldResume = manager.autoReconnect;
        manager.autoReconnect = false;
        Runnable action = manager.pendingAction.value;
        manager.pendingAction.value = null;
        MainActivity current = manager.activity;
        // The tunnel resumes with the next endpoint only when no action was queued. If no activity
        // is attached, pendingUiUpdate defers the update. Otherwise the activity just receives the
        // DOWN state.
        if (shouldResume && action == null) {
          MainActivity activity = manager.activity;
          if(activity != null)
          {
            activity.tryNextEndpoint();
          } else {
            manager.pendingUiUpdate = true;
          }
        } else if (current != null) {
          current.onTunnelStateChanged(manager.state);
        }
        // The queued action runs last, after every field has been reset to DOWN.
        if (action != null) {
          action.run();
        }
      }
    }
  }
  public DelayedTunnelTask(TunnelOwner owner, long generation, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.generation = generation;
  }
}
