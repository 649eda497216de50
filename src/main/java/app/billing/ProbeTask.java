package app.billing;

import android.os.Handler;
import android.widget.TextView;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

/**
 * Mode 0 runs the speed test and posts its outcome to the main handler. Any other mode shows the
 * timeout text.
 */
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
        MainActivity a=activity;
        TextView status=statusView;
        switch(mode){
            case 0: {
                Handler h = a.mainHandler;
                try {
                    h.post(new TaskRunner(a, status, a.apiClient.runSpeedTest(a.requireAccessToken(), null), 1));
                } catch (Exception err) {
                    h.post(new ProbeTask(a, status, 1));
                }
                break;
            }
            default: {
                if (!a.isFinishing()) {
                    status.setText(R.string.service_probe_timeout);
                    status.setTextColor(a.getColor(R.color.app_muted));
                }
                // This is cleared even when the activity is finishing, so a failed test always
                // releases probeBusy.
                a.busyFlag.set(false);
                break;
            }
        }
    }
}
