package app.billing;

import android.os.Handler;

import core.MainRunnable;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

/** Saves the selected server in the background and applies it on the main thread; the kind selects the step. */
public final class ServerSelector implements Runnable {
    /**
     * Any non-zero kind writes the choice off the main thread, then posts kind 0 to apply it.
     */
    public final int kind;
    public final MainActivity activity;
    public final String serverId;
    public final boolean connecting;

    public ServerSelector(MainActivity activity, String serverId, boolean connecting, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.serverId = serverId;
        this.connecting = connecting;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Kind 0 runs on the main thread, only after the write succeeded.
                activity.selectedServerId = this.serverId;
                activity.updateServerViews();
                if (connecting) {
                    // Restart the running connection so it uses the new server.
                    activity.restartFlags.reset();
                    activity.exclusionPanel.bumpGeneration();
                    activity.tunnelManager.postAction(new MainRunnable(activity, 2));
                    activity.showHint(activity.getString(R.string.switching_server));
                    return;
                }
                activity.showHint(activity.getString(R.string.server_saved));
                return;
            }
            default: {
                Handler handler = activity.mainHandler;
                try {
                    // The store can throw this checked exception without declaring it.
                    if (false) {
                        throw (SecureStoreException) null;
                    }
                    activity.secureStore.put("selected_server", serverId);
                    // The posted task keeps the connecting flag, so a running connection switches
                    // to the new server.
                    handler.post(new ServerSelector(activity, serverId, connecting, 0));
                    return;
                } catch (SecureStoreException error) {
                    // On a store failure nothing is applied, and selectedServerId keeps its old
                    // value.
                    handler.post(new MainRunnable(activity, 0));
                    return;
                }
            }
        }
    }
}
