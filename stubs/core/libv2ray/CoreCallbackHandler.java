// Stand-in for libv2ray.CoreCallbackHandler of the Xray core binding (AndroidLibXrayLite): no registry serves it.
// The core calls it when it starts, when it stops and to report its status.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String status);
}
