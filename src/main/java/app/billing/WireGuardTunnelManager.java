/*
 * Tracks one WireGuard backend tunnel alongside the Xray core service and keeps the connection
 * state the activity reads. Each transition is tagged with a stamp from sessionGuard, and
 * onTunnelStateChanged and the delayed tasks drop any result whose stamp is no longer current.
 * applyTunnelState calls the backend and posts the outcome back to the main thread. A queued
 * pendingAction runs once a stop completes, and pendingUiUpdate records updates missed while no
 * activity is attached.
 */
package app.billing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.Key;

import androidx.core.app.NotificationCompat;

import common.PendingAction;
import common.TunnelTask;

import java.util.concurrent.ExecutorService;

import su.welnenix.vpn.WelnenixVpnApp;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.XrayVpnService;
import su.welnenix.vpn.R;

public final class WireGuardTunnelManager {
  public final ExecutorService executor;

  public final Context context;

  public final NotificationManager notifications;

  public final GoBackend backend;

  /**
   * Handshake watch: reset on each disconnect and on any state other than UP, and armed with a
   * deadline when UP arrives.
   */
  public final ConnectionState handshakeWatch;

  public final TunnelStateRelay tunnelCallback;

  public volatile Tunnel.State state;

  public volatile MainActivity activity;

  public volatile long connectedSince;

  public volatile boolean connected;

  public volatile boolean wantsUp;

  public volatile boolean connecting;

  /**
   * Holds the current stamp only while applyTunnelState is inside setState; TunnelStateRelay
   * ignores callbacks in that window.
   */
  public volatile long transitionStamp;

  public boolean pendingUiUpdate;

  public boolean autoReconnect;

  public final PendingAction pendingAction;

  public String lastError;

  public Key privateKey;

  public final Handler mainHandler;

  public final SequenceCounter sessionGuard;

  public final void postAction(Runnable action) {
    // Always runs on the main thread, inline when already there.
    runOnMainThread(new TunnelTask(this,4,action));
  }

  public final void disconnect() {
    handshakeWatch.reset();
    // Xray core is starting or running: stop the service instead of the WireGuard backend
    if (wantsUp && (XrayVpnService.startInProgress || XrayVpnService.coreReady)) {
      handshakeWatch.reset();
      connected = false;
      connectedSince = 0;
      connecting = true;
      // autoReconnect makes the later DOWN handling in DelayedTunnelTask try the next endpoint
      // instead of only reporting the state.
      autoReconnect = true;
      // A fresh stamp makes tasks tagged with older stamps stale, and the service stop carries it.
      long stamp = this.sessionGuard.next();
      XrayVpnService.stopVpn(context,stamp);
      return;
    }
    // mustStop is computed before wantsUp is cleared, so a tunnel still wanted up is marked DOWN
    // directly rather than stopped through the backend.
    boolean mustStop = state == Tunnel.State.UP && !wantsUp && !XrayVpnService.startInProgress && !XrayVpnService.coreReady;
    wantsUp = false;
    connected = false;
    connectedSince = 0;
    // While connecting is already set, no second stop is queued and state is left to the running
    // transition.
    if (mustStop && !connecting) {
      connecting = true;
      long stamp = this.sessionGuard.next();
      executor.execute(new TunnelStateRunnable(this,stamp,4));
    } else if (!mustStop) {
      connecting = false;
      state = Tunnel.State.DOWN;
    }
    // The queued action is discarded here, not run.
    pendingAction.value = null;
    MainActivity current = activity;
    if(current != null) {
      current.tryNextEndpoint();
    } else {
      pendingUiUpdate = true;
    }
    return;
  }

  public final void runOnMainThread(Runnable action) {
    // Background callers post to keep state and UI changes on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      action.run();
    } else {
      mainHandler.post(action);
    }
  }

  public final void applyTunnelState(final long stamp, Tunnel.State state) {
    // The stamp is published before the blocking setState call and cleared in finally, even on
    // failure, so relayed callbacks resume afterwards.
    this.transitionStamp = stamp;
    try {
      Tunnel.State current = backend.setState(tunnelCallback,state,null);
      // A DOWN result drops the in-memory private key.
      if (current == Tunnel.State.DOWN) {
        privateKey = null;
      }
      mainHandler.post(new TaskRunnable(this,stamp,current,2));
    } catch (Exception e) {
      // Only the exception class is logged; the failure goes to the main thread as a mode-3 task
      // with the same stamp.
      Log.w("AcmeVpn","WireGuard state change failed: " + e.getClass().getSimpleName());
      mainHandler.post(new TunnelStateRunnable(this,stamp,3));
    } finally {
      this.transitionStamp = 0;
    }
  }

  public final void onTunnelStateChanged(long stamp, Tunnel.State newState) {
    // Results from an older stamp are ignored, so a slow transition cannot overwrite a newer one.
    if (!sessionGuard.isCurrent(stamp)) {
      return;
    }
    state = newState;
    connected = false;
    Runnable action = null;
    // Any state other than UP counts as stopped: flags, key and notification are cleared, and the
    // queued action is taken once.
    if (newState != Tunnel.State.UP) {
      connecting = false;
      wantsUp = false;
      autoReconnect = false;
      privateKey = null;
      connectedSince = 0;
      notifications.cancel(1701);
      action = pendingAction.value;
      pendingAction.value = null;
    }
    if (newState == Tunnel.State.UP) {
      ConnectionState watch = this.handshakeWatch;
      // The watch is armed only if started and not yet connected: UP at elapsed 50000 ms gives a
      // deadline of 70000 ms.
      if (watch.started && !watch.connected) {
        watch.handshakeDeadline = SystemClock.elapsedRealtime() + 20000;
        watch.connected = true;
        watch.scheduleCheck(watch.generation);
      }
    } else {
      this.handshakeWatch.reset();
    }
    MainActivity current = activity;
    if (current != null) {
      current.onTunnelStateChanged(newState);
    }
    // The action runs only after the activity has seen the new state.
    if (action != null) {
      action.run();
    }
  }

  public final void showConnectedNotification() {
    // SINGLE_TOP with CLEAR_TOP reuses an existing activity instead of stacking a new one, and
    // recent Android versions require a mutability flag such as FLAG_IMMUTABLE on PendingIntents.
    Intent launchIntent = new Intent(context,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(context,0,launchIntent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    String text = context.getString(R.string.notification_connected);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"welnenix_vpn_connection");
    builder.setSmallIcon(R.drawable.ic_stat_vpn);
    builder.setColor(-11908534);
    builder.setContentTitle(text);
    builder.setContentText(context.getString(R.string.notification_text));
    builder.setContentIntent(contentIntent);
    builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
    builder.setPriority(NotificationCompat.PRIORITY_LOW);
    builder.setOnlyAlertOnce(true);
    // Reposting under the same id 1701 replaces the notification, and alert-once keeps the
    // replacement silent.
    builder.setOngoing(true);
    builder.setShowWhen(false);
    Notification notification = builder.build();
    notifications.notify(1701,notification);
  }

  public WireGuardTunnelManager(WelnenixVpnApp app,ExecutorService executor) {
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.sessionGuard = new SequenceCounter();
    this.tunnelCallback = new TunnelStateRelay(this);
    this.state = Tunnel.State.DOWN;
    this.pendingAction = new PendingAction();
    this.executor = executor;
    this.context = app.getApplicationContext();
    this.notifications = this.context.getSystemService(NotificationManager.class);
    this.backend = new GoBackend(this.context);
    // The handshake watch and the service's static event sink both reach back to this manager
    // through holder objects.
    this.handshakeWatch = new ConnectionState(new TunnelHolder(this),new TunnelHolder(this),null,new TunnelOwner(this));
    XrayVpnService.eventSink = new TunnelOwner(this);
    // Channels exist only from Android O; on older versions NotificationCompat ignores the channel
    // id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("welnenix_vpn_connection",this.context.getString(R.string.notification_channel_name),NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(this.context.getString(R.string.notification_channel_description));
      this.notifications.createNotificationChannel(channel);
    }
  }
}
