/*
 * Builds the shared services when the application process starts. It applies the saved theme and
 * language, then creates the worker executors, two secure stores, the API client, the tunnel
 * manager and the split-tunnel settings. Other components reach these through the public fields,
 * so every field except subscriptions and tokenGate stays null until onCreate has run. The
 * single-thread executor is handed to the tunnel manager, giving its work one ordered queue.
 */
package su.welnenix.vpn;

import settings.SplitTunnelSettings;

import androidx.core.os.LocaleListCompat;

import R.VpnHelper;

import app.billing.ApiException;
import app.billing.InstalledAppsProvider;
import app.billing.SecureStore;
import app.billing.TokenGate;
import app.billing.VpnApiClient;
import app.billing.VpnThreadFactory;
import app.billing.WireGuardTunnelManager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WelnenixVpnApp extends Application {
    public final InstalledAppsProvider subscriptions = new InstalledAppsProvider();
    public VpnApiClient apiClient;
    public ExecutorService executor;
    public ExecutorService serialExecutor;
    public SecureStore secureStore;
    public SecureStore deviceKeys;
    public WireGuardTunnelManager tunnelManager;
    public final TokenGate tokenGate;
    public SplitTunnelSettings splitTunnelSettings;

    public WelnenixVpnApp() {
        tokenGate = new TokenGate();
        // Set in the constructor, so the gate holds these values before onCreate and before any
        // service it creates.
        tokenGate.token = 1L;
        tokenGate.pendingToken = 0L;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("welnenix_vpn_display", Context.MODE_PRIVATE);
        String theme = VpnHelper.readThemePreference(this);
        // A stored "light" or "dark" forces that mode; any other value, null included, follows the
        // system setting.
        AppCompatDelegate.setDefaultNightMode("light".equals(theme) ? AppCompatDelegate.MODE_NIGHT_NO : "dark".equals(theme) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        String language = prefs.getString("language", null);
        // An unsupported stored language is removed so it is not tried again on the next start; no
        // stored language leaves the default locales.
        if (VpnHelper.isSupportedLanguage(language)) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language));
        } else if (language != null) {
            prefs.edit().remove("language").apply();
        }
        // Two general workers and one serial worker, each built with a VpnThreadFactory given a
        // different argument.
        executor = Executors.newFixedThreadPool(2, new VpnThreadFactory(0));
        serialExecutor = Executors.newSingleThreadExecutor(new VpnThreadFactory(1));
        secureStore = new SecureStore(this, 1);
        deviceKeys = new SecureStore(this, 0);
        apiClient = new VpnApiClient();
        // A host without the production service (tests, the launcher) names its own https base URL.
        String apiBaseUrl = System.getProperty("welnenix.apiBaseUrl");
        // The override is normalised before use and keeps the default client's user agent; a bad
        // value stops startup with an IllegalArgumentException that wraps the ApiException.
        if (apiBaseUrl != null) {
            try {
                apiClient = new VpnApiClient(VpnApiClient.normalizeBaseUrl(apiBaseUrl), apiClient.userAgent);
            } catch (ApiException e) {
                throw new IllegalArgumentException("invalid_api_base_url", e);
            }
        }
        // Takes serialExecutor, so it has to be created after it.
        tunnelManager = new WireGuardTunnelManager(this, serialExecutor);
        ConnectivityManager connectivityManager = getApplicationContext().getSystemService(ConnectivityManager.class);
        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), new VpnThreadFactory(2), new ThreadPoolExecutor.AbortPolicy());
        splitTunnelSettings = new SplitTunnelSettings(this);
    }
}
