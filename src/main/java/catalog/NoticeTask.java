/*
 * Delayed runnable that compares the panel's current generation with the one captured when it was
 * posted. Only on a match does it set errorRes to 0 and ask the panel to redraw its status.
 */
package catalog;

import app.billing.ExclusionPanel;

/**
 * Posted 1.6 s after the split-tunnel panel shows its "applied" notice (mode 2): clears the
 * notice, unless a newer status has replaced it since (the panel's generation moved on).
 */
public final class NoticeTask implements Runnable {
    public final ExclusionPanel panel;
    public final int version;
    public final int mode;

    public NoticeTask(ExclusionPanel panel, int version, int mode) {
        this.panel = panel;
        this.version = version;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (panel.generation == version) {
            panel.errorRes = 0;
            panel.updateStatus();
        }
    }
}
