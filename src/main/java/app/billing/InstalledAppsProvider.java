package app.billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import su.welnenix.vpn.MainActivity;
import core.SubscriptionSnapshot;

import R.VpnHelper;

/** Either lists launchable apps with a short-lived cache, or publishes connection states to listeners;
 * the constructor used decides which. */
public final class InstalledAppsProvider {
    /**
     * Holds the application Context in listing mode or the listener set in publishing mode. Casts
     * elsewhere depend on which constructor was used.
     */
    public final Object listeners;
    /**
     * PackageManager in listing mode, or the AtomicLong state counter in publishing mode.
     */
    public final Object packageManager;
    /**
     * volatile so the unlocked fast paths see the latest value written.
     */
    public volatile Object cachedState;

    /** Sets up state publishing. */
    public InstalledAppsProvider() {
        this.listeners = new CopyOnWriteArraySet();
        this.packageManager = new AtomicLong();
        this.cachedState = new SubscriptionSnapshot(null, false, false, 0L);
    }

    /** Returns the launchable apps, reusing the last query for up to a minute. */
    public List getInstalledApps() {
        // Fast path without locking. An entry counts while expiresAt is after now.
        LongBitSet cached = (LongBitSet) this.cachedState;
        long now = SystemClock.elapsedRealtime();
        if (cached != null && cached.bits > now) {
            return (List) cached.next;
        }
        // Rechecked under the lock, so callers that arrive together after expiry run only one
        // query.
        synchronized (this) {
            LongBitSet current = (LongBitSet) this.cachedState;
            long lockedNow = SystemClock.elapsedRealtime();
            if (current == null || current.bits <= lockedNow) {
                List apps = queryLaunchableApps();
                // Kept for 60000 ms from the time read under the lock.
                this.cachedState = new LongBitSet(apps, lockedNow + 60000L, 1);
                return apps;
            }
            return (List) current.next;
        }
    }

    /** Lists installed packages that have a launcher entry, except this app, sorted by label. */
    public List queryLaunchableApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // API 33 and later takes the flags as ResolveInfoFlags, and older versions use the int
        // overload.
        List<ResolveInfo> activities = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ((PackageManager) this.packageManager).queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL)) : ((PackageManager) this.packageManager).queryIntentActivities(intent, PackageManager.MATCH_ALL);
        // Keyed by package, so an app with several launcher activities appears once, with the
        // first activity's label and icon.
        LinkedHashMap<String, AppEntry> applications = new LinkedHashMap<>();
        for (ResolveInfo resolveInfo : activities) {
            ActivityInfo info = resolveInfo.activityInfo;
            if (info != null && info.packageName != null) {
                // Skip package names that fail validation.
                String packageName;
                try {
                    packageName = VpnHelper.validatePackageName(info.packageName);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                if (!((Context) this.listeners).getPackageName().equals(packageName) && !applications.containsKey(packageName)) {
                    CharSequence rawLabel = resolveInfo.loadLabel((PackageManager) this.packageManager);
                    // A missing or blank label falls back to the package name.
                    String label = rawLabel != null && !rawLabel.toString().trim().isEmpty() ? rawLabel.toString().trim() : packageName;
                    applications.put(packageName, new AppEntry(packageName, label, resolveInfo.loadIcon((PackageManager) this.packageManager)));
                }
            }
        }
        ArrayList<AppEntry> result = new ArrayList<>(applications.values());
        // Sort by label with the locale collator, then by package name.
        result.sort(Comparator.comparing((AppEntry entry) -> entry.label, Collator.getInstance()).thenComparing(entry -> entry.packageName));
        // Read-only, because the cached list is handed to every caller until it expires.
        return Collections.unmodifiableList(result);
    }

    /** Stores a new numbered state and hands it to every registered activity. */
    public void publishState(Subscription subscription, boolean pending, boolean refresh) {
        // A null subscription is accepted only when no purchase is pending.
        if (subscription != null || !pending) {
            // The initial state is numbered 0, and each publish takes the next number: 1, 2, and
            // so on.
            SubscriptionSnapshot state = new SubscriptionSnapshot(subscription, pending, refresh, ((AtomicLong) this.packageManager).incrementAndGet());
            this.cachedState = state;
            // The copy-on-write set lets listeners join or leave during this loop without a
            // ConcurrentModificationException.
            for (SubscriptionListener holder : (CopyOnWriteArraySet<SubscriptionListener>) this.listeners) {
                MainActivity activity = holder.activity;
                activity.onSubscriptionChanged(state, state.refresh);
            }
            return;
        }
        throw new IllegalArgumentException("missing_provisional_session");
    }

    /** Sets up app listing with the application's PackageManager. */
    public InstalledAppsProvider(MainActivity activity) {
        this.listeners = activity.getApplicationContext();
        // cachedState starts null in this mode, so the first getInstalledApps call always queries.
        this.packageManager = ((Context) this.listeners).getPackageManager();
    }
}
