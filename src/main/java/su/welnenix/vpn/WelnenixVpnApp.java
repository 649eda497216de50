package su.welnenix.vpn;

import pending.PendingSlot;

import locale.LocaleTags;

import R.VpnHelper;

import app.billing.InstalledAppsProvider;
import app.billing.SecureStore;
import app.billing.TokenGate;
import app.billing.VpnApiClient;
import app.billing.VpnThreadFactory;
import app.billing.WireGuardTunnelManager;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import theme.ThemeSettings;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WelnenixVpnApp extends Application {
    public static final int UNSET = 0;
    public final InstalledAppsProvider lifecycleHolder = new InstalledAppsProvider();
    public VpnApiClient appRegistry;
    public ExecutorService workerExecutor;
    public ExecutorService serialExecutor;
    public SecureStore connectionReceiver;
    public SecureStore statusReceiver;
    public WireGuardTunnelManager tunnelController;
    public final TokenGate defaultConfig;
    public PendingSlot vpnInitializer;

    public WelnenixVpnApp() {
        TokenGate gate = new TokenGate();
        gate.limit = 1L;
        gate.count = 0L;
        defaultConfig = gate;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Mode 0 (UNSET) is Context.MODE_PRIVATE.
        SharedPreferences p = getApplicationContext().getSharedPreferences("welnenix_vpn_display", UNSET);
        String mode = VpnHelper.readThemePreference(this);
        // 1 = light, 2 = dark, -1 = follow the system
        ThemeSettings.setNightMode("light".equals(mode) ? 1 : "dark".equals(mode) ? 2 : -1);
        String language = p.getString("language", null);
        // Only a supported tag is applied. An unsupported stored value is deleted so it is not
        // retried on every start. A missing value (null) leaves the preferences untouched.
        if (VpnHelper.isSupportedLanguage(language)) {
            ThemeSettings.setLocales(LocaleTags.parse(language));
        } else if (language != null) {
            p.edit().remove("language").apply();
        }
        // Two worker threads handle parallel work. The single-thread executor runs its tasks one
        // at a time, in submission order.
        workerExecutor = Executors.newFixedThreadPool(2, new VpnThreadFactory(0));
        serialExecutor = Executors.newSingleThreadExecutor(new VpnThreadFactory(1));
        connectionReceiver = new SecureStore(this, 1);
        statusReceiver = new SecureStore(this, UNSET);
        appRegistry = new VpnApiClient();
        // The tunnel manager shares the serial executor, so its tasks never overlap each other.
        tunnelController = new WireGuardTunnelManager(this, serialExecutor);
        ConnectivityManager connectivityManager = getApplicationContext().getSystemService(ConnectivityManager.class);
        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), new VpnThreadFactory(2), new ThreadPoolExecutor.AbortPolicy());
        vpnInitializer = new PendingSlot(this);
    }
}
