/*
 * Implements the Xray core's callback interface with three methods that each return 0 at once and
 * touch no state, so the core's lifecycle calls never wait or fail here.
 */
package callbacks;

import libv2ray.CoreCallbackHandler;

/**
 * The app's handler for the Xray core's callbacks. The service watches readiness itself
 * (ReadinessTask), so the core's start, stop and status calls only need an answer: 0, no error.
 */
public final class CoreCallback implements CoreCallbackHandler {
    public final int mode;

    public CoreCallback(int mode) {
        this.mode = mode;
    }

    @Override
    public long startup() {
        return 0L;
    }

    @Override
    public long shutdown() {
        return 0L;
    }

    @Override
    public long onEmitStatus(long code, String status) {
        return 0L;
    }
}
