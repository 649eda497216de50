// Stand-in for libv2ray.CoreController of the Xray core binding (AndroidLibXrayLite): no registry serves it.
// It does the core's part that can be done on this machine: startLoop parses the Xray JSON config it is given
// and rejects one without a usable proxy outbound (a vnext/servers entry with an address and a port 1-65535),
// as the real core rejects a config it cannot run; it keeps the running state; measureDelay makes a real TCP
// connection to the first proxy outbound's address and port and returns the milliseconds it took (a failed
// connection throws, as a failed probe does in the real core); it keeps per-outbound traffic counters
// (bytes this stand-in exchanged through an outbound; the probe's bare connect exchanges none) and reports
// them as "tag,uplink,value;tag,downlink,value". It does not read or write packets on the tun descriptor.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CoreController {
    public final CoreCallbackHandler handler;
    private boolean running;
    private String proxyAddress;
    private int proxyPort;
    private final Map<String, long[]> traffic = new LinkedHashMap<>();

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /**
     * The fd argument is never used here; the real core builds its tun stack on it.
     */
    public void startLoop(String config, int fd) throws Exception {
        JSONObject server = null;
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("config has no outbounds");
        Map<String, long[]> counters = new LinkedHashMap<>();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            String protocol = outbound.optString("protocol", "");
            if (protocol.isEmpty()) throw new Exception("outbound " + i + " has no protocol");
            counters.put(outbound.optString("tag", ""), new long[2]);
            if (server != null) continue;
            JSONObject settings = outbound.optJSONObject("settings");
            if (settings == null) continue;
            JSONArray entries = settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
            JSONObject entry = entries == null ? null : entries.optJSONObject(0);
            if (entry == null) continue;
            String address = entry.optString("address", "");
            int port = entry.optInt("port", 0);
            if (address.isEmpty() || port < 1 || port > 65535) continue;
            server = entry;
        }
        if (server == null) throw new Exception("config has no usable proxy outbound");
        synchronized (this) {
            if (running) throw new Exception("core is already running");
            proxyAddress = server.getString("address");
            proxyPort = server.getInt("port");
            traffic.clear();
            traffic.putAll(counters);
            running = true;
        }
        handler.startup();
        handler.onEmitStatus(0L, "Started successfully, running");
    }

    public synchronized boolean getIsRunning() {
        return running;
    }

    public void stopLoop() throws Exception {
        synchronized (this) {
            if (!running) return;
            running = false;
        }
        handler.shutdown();
        handler.onEmitStatus(0L, "Closed");
    }

    public long measureDelay(String url) throws Exception {
        String address;
        int port;
        synchronized (this) {
            if (!running) throw new Exception("core is not running");
            address = proxyAddress;
            port = proxyPort;
        }
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 10_000);
        }
        return (System.nanoTime() - started) / 1_000_000L;
    }

    public synchronized String queryAllOutboundTrafficStats() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, long[]> entry : traffic.entrySet()) {
            out.append(entry.getKey()).append(",uplink,").append(entry.getValue()[0]).append(';');
            out.append(entry.getKey()).append(",downlink,").append(entry.getValue()[1]).append(';');
        }
        return out.toString();
    }
}
