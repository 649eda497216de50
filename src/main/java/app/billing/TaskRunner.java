package app.billing;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import catalog.ServerCatalog;
import R.VpnHelper;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.XrayVpnService;

// Small jobs selected by kind: applies the server list, shows a measured speed, starts the Xray VPN service, or loads the EmojiCompat font metadata.
public final class TaskRunner implements Runnable {
    /**
     * kind fixes the casts: 0 is MainActivity, String and ServerCatalog; 1 is MainActivity, TextView
     * and SpeedTestResult; 2 is WireGuardTunnelManager, String and List; anything else is Context,
     * EmojiCompat.MetadataRepoLoaderCallback and ThreadPoolExecutor.
     */
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    public TaskRunner(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0: {
            MainActivity activity = (MainActivity) owner;
            String token = (String) first;
            ServerCatalog plans = (ServerCatalog) second;
            activity.pingServers(token, plans); return;
        }
        case 1: {
        MainActivity activity = (MainActivity) owner;
            // networkTestRunning is cleared on both exits, so the flag never stays set after this task.
            if (activity.isFinishing()) {
                activity.networkTestRunning.set(false);
                return;
            }
            SpeedTestResult usage = (SpeedTestResult) second;
            TextView view = (TextView) first;
            view.setText(activity.getString(su.welnenix.vpn.R.string.speed_text,
                    usage.pingMs, usage.downloadMbps));
            view.setTextColor(activity.getColor(su.welnenix.vpn.R.color.ds_text_dim));
            // Adds 6 dp of extra spacing with a multiplier of 1.
            view.setLineSpacing(activity.dp(6), 1);
            activity.networkTestRunning.set(false); return;
        }
        case 2:
            WireGuardTunnelManager manager = (WireGuardTunnelManager) owner;
            String config = (String) first;
            List routes = (List) second;
            // All connection state is reset before the start, so a failed start leaves no earlier
            // connection details behind.
            manager.connecting = false;
            manager.wantsUp = true;
            manager.pendingUiUpdate = false;
            manager.pendingAction.value = null;
            manager.autoReconnect = false;
            manager.connected = false;
            manager.connectedSince = 0L;
            manager.lastError = null;
            manager.handshakeWatch.reset();
            // The same guard token goes to the service and to the delayed state check, tying both
            // to this start.
            long operation = manager.sessionGuard.next();
            try {
                XrayVpnService.startVpn(
                        manager.context, config, routes, operation);
            } catch (RuntimeException error) {
                // On a failed start, wantsUp is cleared and the redacted error is recorded before
                // disconnect runs.
                manager.wantsUp = false;
                manager.lastError = ErrorRedactor.describe(error);
                Log.w("WelnenixVpn", "Xray service start failed: "
                        + manager.lastError);
                manager.disconnect();
                return;
            }
            manager.mainHandler.postDelayed(
                    new TunnelStateRunnable(manager, operation, 2), 24000);
            return;
        default:
            Context context = (Context) owner;
            final EmojiCompat.MetadataRepoLoaderCallback callback = (EmojiCompat.MetadataRepoLoaderCallback) first;
            ThreadPoolExecutor executor = (ThreadPoolExecutor) second;
            try {
                FontRequestEmojiCompatConfig emojiConfig = VpnHelper.createEmojiConfig(context);
                // This throw is caught below. The callback receives the error and the executor is
                // shut down.
                if (emojiConfig == null)
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                // The config's loader (the library's FontRequestMetadataLoader) is behind a protected getter.
                Method getter = EmojiCompat.Config.class.getDeclaredMethod("getMetadataRepoLoader");
                getter.setAccessible(true);
                EmojiCompat.MetadataRepoLoader loader = (EmojiCompat.MetadataRepoLoader) getter.invoke(emojiConfig);
                // The executor is assigned under the FontRequestMetadataLoader's lock.
                emojiConfig.setLoadingExecutor(executor);
                // Either outcome reaches the callback, then the executor is shut down.
                loader.load(new EmojiCompat.MetadataRepoLoaderCallback() {
                    @Override
                    public void onLoaded(MetadataRepo repo) {
                        try {
                            callback.onLoaded(repo);
                        } finally {
                            executor.shutdown();
                        }
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        try {
                            callback.onFailed(error);
                        } finally {
                            executor.shutdown();
                        }
                    }
                }); } catch (Throwable error) {
                callback.onFailed(error);
                executor.shutdown(); }
        }
    }
}
