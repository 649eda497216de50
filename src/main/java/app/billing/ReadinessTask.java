/*
 * Confirms that a freshly started Xray core can carry traffic, and reports a failure to the VPN
 * service. Mode 0 runs off the main thread: it measures delay through the core, sets
 * XrayVpnService.coreReady, and notifies the tunnel owner, or on failure builds a diagnostic and
 * posts mode 1. Mode 1 runs on the service's main handler and tears the service down. Both modes
 * drop their result when the session generation is no longer current or the service has moved to
 * another CoreController. The default mode instead reads the stored recovery code for MainActivity
 * and posts a dialog task.
 */
package app.billing;

import android.content.ContextWrapper;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import libv2ray.CoreController;

import org.json.JSONObject;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.XrayVpnService;
import R.VpnHelper;

public final class ReadinessTask implements Runnable{
    public final int mode;
    public final long generation;
    public final long requestId;
    public final Object core;
    public final Object configJson;
    public final ContextWrapper context;

    /**
     * General constructor for modes 0 and 2; in mode 2, core holds the dialog and configJson holds
     * the container.
     */
    public ReadinessTask(ContextWrapper context, Object core, long generation, long requestId, Object configJson, int mode){
        this.mode=mode;
        this.context=context;
        this.core=core;
        this.generation=generation;
        this.requestId=requestId;
        this.configJson=configJson;
    }

    /**
     * Fixes mode 1, with configJson carrying the failure text instead of a config.
     */
    public ReadinessTask(XrayVpnService context, long generation, CoreController core, long requestId, String configJson){
        this.mode=1;
        this.context=context;
        this.generation=generation;
        this.core=core;
        this.requestId=requestId;
        this.configJson=configJson;
    }

    @Override
    public void run(){
        switch(mode){
            case 0: {
                XrayVpnService service = (XrayVpnService) context;
                CoreController controller = (CoreController) core;
                long sessionGeneration = generation;
                long operation = requestId;
                String config = (String) configJson;
                try {
                    long delay = controller.measureDelay("https://www.cloudflare.com/cdn-cgi/trace");
                    // A negative delay is treated as a failure and lands in the catch below with
                    // the same diagnostics.
                    if (delay < 0L) throw new IllegalStateException("xray_readiness_failed");
                    if (!service.sessionState.isCurrent(sessionGeneration) || service.coreController != controller) break;
                    // The static flag is set and the staleness check is then repeated; if the
                    // session changed in between, the flag is reverted so that an old core never
                    // leaves it true.
                    XrayVpnService.coreReady = true;
                    if (!service.sessionState.isCurrent(sessionGeneration) || service.coreController != controller) {
                        XrayVpnService.coreReady = false;
                        return;
                    }
                    // With no event sink registered, readiness only sets the flag.
                    TunnelOwner owner = XrayVpnService.eventSink;
                    if (owner != null) {
                        owner.tunnel.mainHandler.post(new DelayedTunnelTask(owner, operation, 0));
                        return;
                    }
                    return;
                } catch (Exception err) {
                    if (!service.sessionState.isCurrent(sessionGeneration) || service.coreController != controller) {
                        return;
                    }
                    // Probe raw TCP reachability of the first outbound server for the failure report.
                    String transportStatus = "transport_tcp=unavailable";
                    try {
                        // Only the first outbound is probed, and both vnext and servers layouts
                        // are read; any JSON problem ends in the catch as transport_tcp=error.
                        JSONObject outbound = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0);
                        JSONObject settings = outbound.getJSONObject("settings");
                        JSONObject server = settings.has("vnext") ? settings.getJSONArray("vnext").getJSONObject(0) : settings.getJSONArray("servers").getJSONObject(0);
                        String address = server.getString("address");
                        int port = server.getInt("port");
                        // An empty address or a port outside 1..65535 skips the connect and leaves
                        // the status as unavailable.
                        if (!address.isEmpty() && port >= 1 && port <= 65535) {
                            try (Socket socket = new Socket()) {
                                socket.connect(new InetSocketAddress(address, port), 5_000);
                                transportStatus = "transport_tcp=ok";
                            }
                        }
                    } catch (Exception tcpError) {
                        // UnknownHostException keeps the unavailable status. For example, a 5 s
                        // connect timeout with a failed stats query gives "transport_tcp=timeout;
                        // outbound_tx=0,outbound_rx=0".
                        if (tcpError instanceof SocketTimeoutException)
                            transportStatus = "transport_tcp=timeout";
                        else if (tcpError instanceof ConnectException)
                            transportStatus = "transport_tcp=refused";
                        else
                            transportStatus = tcpError instanceof UnknownHostException
                                    ? transportStatus
                                    : "transport_tcp=error";
                    }
                    // The zero counters stay in place when the controller is null or the stats
                    // query throws.
                    String trafficStats = "outbound_tx=0,outbound_rx=0";
                    if (controller != null) {
                        try {
                            trafficStats = VpnHelper.buildTrafficStats(controller.queryAllOutboundTrafficStats());
                        } catch (RuntimeException ignored) {
                        }
                    }
                    String status = transportStatus + "; " + trafficStats;
                    String failure = ErrorRedactor.describeWithDetail(err, status);
                    Log.w("SampleXray", "Xray readiness failed: " + failure);
                    // The five-argument constructor selects mode 1, so teardown happens on the
                    // main thread.
                    service.mainHandler.post(new ReadinessTask(service, sessionGeneration, controller, operation, failure));
                }
                break;
            }
            case 1: {
                XrayVpnService service = (XrayVpnService) context;
                // The same staleness check stops a report from an old core from tearing down a
                // newer session.
                if (!service.sessionState.isCurrent(generation) || service.coreController != core) break;
                service.teardown();
                XrayVpnService.notifyError(requestId, (String) configJson);
                service.stopSelf();
                break;
            }
            default: {
                MainActivity activity=(MainActivity)context;
                String recoveryCode=null;
                try{
                    recoveryCode=activity.secureStore.get("recovery_code");
                }catch(SecureStoreException err){
                    recoveryCode=null;
                }
                activity.mainHandler.post(new DialogTask(activity, (BottomSheetDialog)core, generation, requestId, (LinearLayout)configJson, recoveryCode));
                break;
            }
        }
    }
}
