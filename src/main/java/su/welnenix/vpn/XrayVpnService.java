/*
 * Runs the VPN tunnel as an Android VpnService. Start and stop requests arrive as intents built by
 * startVpn and stopVpn, and onStartCommand builds a TUN interface from validated IPv4 routes and
 * app exclusions, passes its file descriptor to the core controller and starts a readiness thread.
 * Results reach the owner held in eventSink as tasks posted to its main handler. sessionState's
 * counter rises at each start and teardown, and the generation given to a readiness thread is the
 * counter value of its session. stopGuard limits stop reports to one per session, and
 * pendingOperation carries the id of a requested stop so the report uses it.
 */
package su.welnenix.vpn;

import launch.ServiceLauncher;

import routing.Exclusions;

import callbacks.CoreCallback;

import android.app.NotificationChannel;

import R.VpnHelper;

import androidx.core.app.NotificationCompat;

import app.billing.BooleanFlag;
import app.billing.DelayedTunnelTask;
import app.billing.ErrorRedactor;
import app.billing.Ipv4Route;
import app.billing.ReadinessTask;
import app.billing.TaskRunnable;
import app.billing.TicketLock;
import app.billing.TunnelOwner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import go.Seq;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import libv2ray.CoreController;
import libv2ray.Libv2ray;

public final class XrayVpnService extends VpnService {
    /**
     * Id of a stop requested through stopVpn, or 0; the stop command, onRevoke or onDestroy takes
     * it with getAndSet(0), whichever comes first.
     */
    public static final AtomicLong pendingOperation = new AtomicLong();
    /**
     * Volatile so writes from one thread are seen by threads that read these flags.
     */
    public static volatile boolean coreReady;
    public static volatile boolean startInProgress;
    public static volatile TunnelOwner eventSink;
    /**
     * counter numbers sessions and held marks whether one is active; both change only under this
     * lock.
     */
    public final TicketLock sessionState = new TicketLock(3);
    /**
     * Set once a stop has been reported and cleared at each new start.
     */
    public final BooleanFlag stopGuard = new BooleanFlag();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ParcelFileDescriptor tunInterface;
    public CoreController coreController;

    public static void startVpn(Context context, String config, List<String> ipv4Routes, long operation) {
        Intent intent = new Intent(context, XrayVpnService.class).setAction("su.welnenix.vpn.XRAY_START").putExtra("config", config).putStringArrayListExtra("ipv4_routes", new ArrayList<>(ipv4Routes)).putExtra("operation", operation);
        // From Android O a service started in the background must become a foreground service,
        // which is why onStartCommand calls startForeground before any other setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceLauncher.startInForeground(context, intent);
        else context.startService(intent);
    }

    public static void stopVpn(Context context, long operation) {
        // Recorded before sending, so the service reports this id rather than the one it was
        // started with.
        pendingOperation.set(operation);
        Intent intent = new Intent(context, XrayVpnService.class).setAction("su.welnenix.vpn.XRAY_STOP").putExtra("operation", operation);
        try {
            // A non-null ComponentName means the stop intent reached the service, whose stop
            // branch reports it.
            if (context.startService(intent) != null) return;
        } catch (RuntimeException e) {
            Log.w("ExampleXray", "Explicit stop command failed: " + e.getClass().getSimpleName());
        }
        // The service was not running: report the stop directly.
        if (!context.stopService(new Intent(context, XrayVpnService.class))) {
            // Clears the id only if no newer stop has replaced it, then reports the stop to the
            // owner directly.
            pendingOperation.compareAndSet(operation, 0L);
            final TunnelOwner target = eventSink;
            // eventSink is read once into a local, so a change to it between the null check and
            // the use cannot cause a null dereference.
            if (target != null) target.tunnel.mainHandler.post(new DelayedTunnelTask(target, operation, 1));
        }
    }

    // Reports the stop at most once per session.
    public final void notifyStopped(long operation) {
        // The check and the set happen together under the lock; the post is made outside it.
        synchronized (stopGuard) {
            if (stopGuard.enabled) return;
            stopGuard.enabled = true;
        }
        TunnelOwner target = eventSink;
        if (target != null) target.tunnel.mainHandler.post(new DelayedTunnelTask(target, operation, 1));
    }

    public static void notifyError(long operation, String message) {
        TunnelOwner target = eventSink;
        // Errors are posted to the owner's main thread like stops; with no owner registered they
        // are dropped.
        if (target != null) target.tunnel.mainHandler.post(new TaskRunnable(target, operation, message, 3));
    }

    /**
     * Every CIDR is validated before any is added, so one bad entry throws without leaving a
     * partial route set on the builder.
     */
    public static void addIpv4Routes(VpnService.Builder builder, ArrayList<String> cidrs) {
        if (cidrs.isEmpty()) throw new IllegalArgumentException("invalid_ipv4_routes");
        List<Ipv4Route> parsed = new ArrayList<>(cidrs.size());
        for (String cidr : cidrs) {
            if (cidr == null) throw new IllegalArgumentException("invalid_ipv4_route");
            int slash = cidr.indexOf('/');
            if (slash <= 0 || slash != cidr.lastIndexOf('/') || slash == cidr.length() - 1) {
                throw new IllegalArgumentException("invalid_ipv4_route");
            }
            String address = cidr.substring(0, slash);
            // Limit -1 keeps trailing empty parts, so "10.0.0." yields four parts whose last is
            // empty and is rejected below.
            String[] octets = address.split("\\.", -1);
            if (octets.length != 4) throw new IllegalArgumentException("invalid_ipv4_route");
            long value = 0L;
            for (String octet : octets) {
                // Up to three ASCII digits per octet; leading zeros are accepted, so "010" reads
                // as 10.
                if (octet.isEmpty() || octet.length() > 3) throw new IllegalArgumentException("invalid_ipv4_route");
                int part = 0;
                for (int i = 0; i < octet.length(); i++) {
                    char digit = octet.charAt(i);
                    if (digit < '0' || digit > '9') throw new IllegalArgumentException("invalid_ipv4_route");
                    part = part * 10 + (digit - '0');
                }
                if (part > 255) throw new IllegalArgumentException("invalid_ipv4_route");
                value = (value << 8) | part;
            }
            String prefixText = cidr.substring(slash + 1);
            // The prefix has one or two digits, since the slash is never last, and must be 0 to
            // 32.
            if (prefixText.length() > 2) throw new IllegalArgumentException("invalid_ipv4_route");
            int prefix = 0;
            for (int i = 0; i < prefixText.length(); i++) {
                char digit = prefixText.charAt(i);
                if (digit < '0' || digit > '9') throw new IllegalArgumentException("invalid_ipv4_route");
                prefix = prefix * 10 + (digit - '0');
            }
            if (prefix > 32) throw new IllegalArgumentException("invalid_ipv4_route");
            // Host bits outside the prefix must be zero.
            long mask = prefix == 0 ? 0L : (0xffff_ffffL << (32 - prefix)) & 0xffff_ffffL;
            if ((value & mask) != value) throw new IllegalArgumentException("invalid_ipv4_route");
            parsed.add(new Ipv4Route(address, prefix));
        }
        for (Ipv4Route route : Collections.unmodifiableList(parsed)) {
            builder.addRoute(route.address, route.prefixLength);
        }
    }

    /**
     * Reads the saved excluded apps, normalises them through Exclusions, drops names that fail
     * validation, removes this app's own package, and disallows the rest from the tunnel.
     */
    public final void applySplitTunnel(VpnService.Builder builder) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("welnenix_vpn_split_tunnel", Context.MODE_PRIVATE);
        Set<String> rawApps = prefs.getStringSet("excluded_applications", Collections.emptySet());
        // Copying leaves the set returned by SharedPreferences unchanged, since Android forbids
        // changing it; null becomes empty.
        Set<String> applications = rawApps == null ? Collections.emptySet() : new LinkedHashSet<>(rawApps);
        Set<String> rawDomains = prefs.getStringSet("excluded_domains", Collections.emptySet());
        Set<String> domains = rawDomains == null ? Collections.emptySet() : new LinkedHashSet<>(rawDomains);
        TreeSet<String> cleanApps = Exclusions.normalizeApplications(applications, false);
        TreeSet<String> cleanDomains = Exclusions.normalizeDomains(domains, false);
        Collection<String> exclusions = Collections.unmodifiableSortedSet(cleanApps);
        Collections.unmodifiableSortedSet(cleanDomains);
        String ownPackage = getPackageName();
        TreeSet<String> safeApplications = new TreeSet<>();
        if (exclusions != null) {
            for (String packageName : exclusions) {
                try {
                    safeApplications.add(VpnHelper.validatePackageName(packageName));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        try {
            // This app's package is dropped from the list because onStartCommand disallows it
            // separately, before this method runs.
            safeApplications.remove(VpnHelper.validatePackageName(ownPackage));
        } catch (IllegalArgumentException ignored) {
        }
        for (String packageName : Collections.unmodifiableSortedSet(safeApplications)) {
            try {
                // A package that is not installed is skipped, so a stale saved exclusion cannot
                // make the tunnel startup fail.
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no config, so the service shuts down.
        if (intent == null) {
            teardown();
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        if ("su.welnenix.vpn.XRAY_STOP".equals(intent.getAction())) {
            long intentOperation = intent.getLongExtra("operation", 0L);
            // A stop id recorded by stopVpn wins over the one in the intent; either way the record
            // is cleared.
            long currentOperation = pendingOperation.getAndSet(0L);
            teardown();
            notifyStopped(currentOperation != 0 ? currentOperation : intentOperation);
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        String config = intent.getStringExtra("config");
        ArrayList<String> routes = intent.getStringArrayListExtra("ipv4_routes");
        long operation = intent.getLongExtra("operation", 0L);
        // Both a config and at least one route are required; addIpv4Routes would reject an empty
        // list anyway.
        if (config == null || config.isEmpty() || routes == null || routes.isEmpty()) {
            teardown();
            notifyError(operation, "missing_config");
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // A new start discards any pending stop id and re-arms the single stop report for this
        // session.
        pendingOperation.set(0L);
        synchronized (stopGuard) {
            stopGuard.enabled = false;
        }
        long generation;
        synchronized (sessionState) {
            sessionState.held = true;
            // generation is this session's counter value; the next teardown increments the
            // counter, so it no longer matches.
            generation = ++sessionState.counter;
        }
        startInProgress = true;
        try {
            // Foreground is entered before the slow setup, so a service started as a foreground
            // service meets the platform's deadline.
            startForeground(1702, buildForegroundNotification());
            // Frees any tunnel and core left from an earlier session before building the new one.
            closeResources();
            coreReady = false;
            VpnService.Builder builder = new Builder().setSession(getString(R.string.app_name)).setMtu(1500).addAddress("10.127.0.2", 30).addDnsServer("1.1.1.1");
            addIpv4Routes(builder, routes);
            // This app's own traffic bypasses the tunnel.
            builder.addDisallowedApplication(getPackageName());
            applySplitTunnel(builder);
            tunInterface = builder.establish();
            // establish returns null when the app is not prepared as the VPN or its permission was
            // revoked; that becomes a startup error.
            if (tunInterface == null) throw new IllegalStateException("vpn_interface_unavailable");
            Seq.setContext(getApplicationContext());
            Libv2ray.initCoreEnv(getNoBackupFilesDir().getAbsolutePath(), "");
            coreController = Libv2ray.newCoreController(new CoreCallback(11));
            // The core reads and writes packets through the TUN descriptor; getIsRunning is
            // checked right after to catch a loop that did not start.
            coreController.startLoop(config, tunInterface.getFd());
            if (!coreController.getIsRunning()) throw new IllegalStateException("xray_not_running");
            CoreController controller = coreController;
            // Readiness is watched off this thread with the session's generation, so
            // onStartCommand returns without waiting; as a daemon thread it does not hold the JVM
            // open.
            Thread watcher = new Thread(new ReadinessTask(this, controller, generation, operation, config, 0), "example-xray-readiness");
            watcher.setDaemon(true);
            watcher.start();
            return START_NOT_STICKY;
        } catch (Exception e) {
            // The text sent to the log and to the owner comes from ErrorRedactor, not from the raw
            // exception message.
            String description = ErrorRedactor.describe(e);
            Log.w("ExampleXray", "Xray startup failed: " + description);
            teardown();
            notifyError(operation, description);
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
    }

    public final Notification buildForegroundNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; creating an existing channel again does not add
            // a second one.
            manager.createNotificationChannel(new NotificationChannel("welnenix_xray_connection", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens MainActivity; recent Android versions require a
        // mutability flag such as FLAG_IMMUTABLE on a PendingIntent.
        PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "welnenix_xray_connection");
        builder.setSmallIcon(R.drawable.ic_stat_vpn);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.status_secure_running));
        builder.setContentIntent(content);
        // Ongoing, so the user cannot swipe it away while the tunnel runs.
        builder.setOngoing(true);
        return builder.build();
    }

    @Override
    public final void onRevoke() {
        // Called when VPN permission is withdrawn, for example when another VPN takes over; the
        // stop is reported with any pending id, or 0.
        long operation = pendingOperation.getAndSet(0L);
        teardown();
        notifyStopped(operation);
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        // Captured before teardown clears these fields; a service that never started and has no
        // pending stop reports nothing.
        boolean wasRunning = startInProgress || coreReady || tunInterface != null || coreController != null;
        long operation = pendingOperation.getAndSet(0L);
        teardown();
        // After onRevoke or a stop command has already reported, stopGuard swallows this second
        // report.
        if (wasRunning || operation != 0) notifyStopped(operation);
        super.onDestroy();
    }

    public final void teardown() {
        synchronized (sessionState) {
            // Incrementing the counter makes the generation held by the ending session's readiness
            // thread differ from the current value.
            sessionState.held = false;
            ++sessionState.counter;
        }
        startInProgress = false;
        closeResources();
        coreReady = false;
        // Leaving the foreground also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    public final void closeResources() {
        // The fields are cleared before closing, so a second call, e.g. from onDestroy after
        // onRevoke, finds nothing to close.
        ParcelFileDescriptor descriptor = tunInterface;
        CoreController controller = coreController;
        tunInterface = null;
        coreController = null;
        boolean tunClosed = true;
        // The TUN descriptor is closed before the core loop is stopped; a failure in one step is
        // recorded and the other step still runs.
        if (descriptor != null) try {
            descriptor.close();
        } catch (Exception ignored) {
            tunClosed = false;
        }
        boolean coreStopped = true;
        if (controller != null) try {
            controller.stopLoop();
        } catch (Exception ignored) {
            coreStopped = false;
        }
        if (!tunClosed || !coreStopped) {
            // Only the outcome flags are logged, not the exception details.
            Log.w("ExampleXray", "Xray shutdown incomplete: tun=" + tunClosed + " core=" + coreStopped);
        }
    }
}
