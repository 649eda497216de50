/*
 * Backend tunnel callback with a fixed name that forwards state changes to the manager as a mode-5
 * TunnelTask.
 */
package app.billing;

import com.wireguard.android.backend.Tunnel;

import common.TunnelTask;

public final class TunnelStateRelay implements Tunnel {
  public final WireGuardTunnelManager manager;

  @Override public final String getName() {
    return "acme";
  }

  @Override
  public final void onStateChange(final Tunnel.State newState) {
    // Only relay changes that happen outside an explicit state transition
    if(manager.transitionStamp == 0)
    {
      // Posting hands the change to the main looper rather than handling it on the calling thread.
      manager.mainHandler.post(new TunnelTask(this,5,newState));
    }
  }

  public TunnelStateRelay(WireGuardTunnelManager manager) {
    this.manager = manager;
  }
}
