/*
 * Runnable that animates the connection orb back to full scale on both axes over 90 ms.
 */
package actions;

import su.welnenix.vpn.ConnectionOrbView;

/**
 * End action of the orb's press-scale animation: scales the orb back to 1.
 */
public final class ViewAction implements Runnable {
    public final int mode;
    public final ConnectionOrbView view;

    public ViewAction(int mode, ConnectionOrbView view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        view.animate().scaleX(1f).scaleY(1f).setDuration(90).start();
    }
}
