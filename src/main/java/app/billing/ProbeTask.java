/*
 * Runs a network speed test on a worker thread and posts the result, as a TaskRunner, to the main
 * thread; any exception posts mode 1 instead.
 */
package app.billing;

import android.os.Handler;
import android.widget.TextView;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class ProbeTask implements Runnable{
    public final int mode;
    public final MainActivity activity;
    public final TextView statusView;

    public ProbeTask(MainActivity activity, TextView statusView, int mode){
        this.mode=mode;
        this.activity=activity;
        this.statusView=statusView;
    }

    @Override
    public void run(){
        switch(mode){
            case 0: {
                Handler handler = activity.mainHandler;
                try {
                    handler.post(new TaskRunner(activity, statusView, activity.apiClient.runSpeedTest(activity.requireAccessToken(), null), 1));
                } catch (Exception error) {
                    handler.post(new ProbeTask(activity, statusView, 1));
                }
                break;
            }
            // Mode 1 runs on the main thread and shows the timeout text.
            default: {
                if (!activity.isFinishing()) {
                    statusView.setText(R.string.service_probe_timeout);
                    statusView.setTextColor(activity.getColor(R.color.app_muted));
                }
                // This is cleared even when the activity is finishing, so a failed test always
                // releases the network-test busy flag.
                activity.networkTestRunning.set(false);
                break;
            }
        }
    }
}
