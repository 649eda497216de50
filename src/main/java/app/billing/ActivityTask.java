/*
 * Runs one of two activity actions picked by mode. Mode 0 sends the text as a startup diagnostic
 * with the access token, and on failure logs only the exception's class name. Any other mode
 * treats the text as a token and, if it is still current, clears all pending connect and reconnect
 * state, then stops the tunnel.
 */
package app.billing;

import android.util.Log;

import su.welnenix.vpn.MainActivity;

public final class ActivityTask implements Runnable {
  public final int mode;

  public final MainActivity activity;

  public final String text;

  @Override
  public final void run() {
    final MainActivity activity = this.activity;
    final String text = this.text;
    switch(this.mode) {
      case 0: {
        activity.getClass();
        {
          try {
            activity.apiClient.sendDiagnostic(activity.requireAccessToken(), text);
          } catch (Exception e) {
            StringBuilder reason = new StringBuilder(64);
            reason.append("Xray startup diagnostic delivery failed: ").append(e.getClass().getSimpleName());
            Log.w("AcmeVpn",reason.toString());
          }
          return;
        }

      }
      default: {
        if (!activity.isCurrentToken(text)) {
          return;
        }
        activity.connectSession.incrementAndGet();
        activity.connecting.set(false);
        activity.pendingConfig = null;
        activity.pendingSession = 0;
        activity.awaitingVpnPermission = false;
        activity.reconnectPending = false;
        activity.reconnectSession = 0;
        // When the activity isn't started or is going away, a null action goes to the tunnel
        // manager instead of calling stopTunnel.
        if (!activity.started || activity.isFinishing() || activity.isDestroyed()) {
          activity.tunnelManager.postAction(null);
          return;
        }
        activity.stopTunnel(null);
      }
    }
  }
  public ActivityTask(MainActivity activity,String text, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.text = text;
  }
}
