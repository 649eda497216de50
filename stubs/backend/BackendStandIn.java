// Stand-in for the app's backend API (the VPN service that app/billing/VpnApiClient talks to), which cannot
// be had here. A small working replacement, no canned answers: devices with their install ids, tokens and
// recovery codes, accounts (owner, members, subscription, device pack), sessions, the server catalog, config
// links, device invites, invoices, access keys, admin state and the diagnostics endpoints, all kept in memory.
// Billing answers unpaid and no access key exists; only the test-only calls under /test/ (never sent by the
// app) mark an invoice paid, end an invoice's lifetime early or add an access key. Contract: shared/backend.md.
//
// Usage: java stubs/backend/BackendStandIn.java <httpsPort> <linkHost> <linkPort> <certPemPath>
// Serves HTTPS on 127.0.0.1:<httpsPort> with a self-signed certificate (SAN IP:127.0.0.1, DNS:localhost) made
// at start-up with the JDK's keytool; the certificate is written as PEM to <certPemPath>. Prints "ready".

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request runs through serve. It reads at most 1048576 bytes of body, strips any IPv6 zone
 * suffix from the caller's address and calls route while holding the instance lock, so handlers
 * read and change the in-memory maps one request at a time. route picks a handler by method and
 * raw path, after first removing a /diag/<group> prefix whose group must match a server's group.
 * An ApiError thrown anywhere becomes its status with an error-code JSON body, and any other
 * runtime failure becomes 500. A device is reached through four maps keyed by token, install id,
 * recovery code and ref, which register fills and recover updates. An account's members list holds
 * the owner first, and a device's index in that list, compared against the current limit, decides
 * whether its slot is active. Times throughout are whole seconds from now().
 */
public class BackendStandIn {
    static final SecureRandom RNG = new SecureRandom();
    static final String PAIRING_ALPHABET = "23456789ABCDEFGHJKMNPQRSTVWXYZ";
    static final String RECOVERY_RE = "[0-9A-F]{6}(?:-[0-9A-F]{6}){3}";
    static final String PAIRING_RE = "[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}(?:-[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}){4}";
    static final long DAY = 86400L, INVOICE_TTL = 1800L, INVITE_TTL = 600L, KEY_FAILURE_WINDOW = 900L;
    static final int BASE_LIMIT = 5, PACK_DEVICES = 5, PACK_DAYS = 30, MAX_INVITES_PER_HOUR = 5, MAX_KEY_FAILURES = 5;
    static final List<String> PROVIDERS = List.of("yookassa", "crypto_bot");
    static final List<Offer> OFFERS = List.of(new Offer("month", "299.00", 30, 0),
            new Offer("quarter", "799.00", 90, 10), new Offer("year", "2990.00", 365, 17));

    record Offer(String code, String amountRub, int days, int discount) {}
    record Server(String id, String name, String location, String countryCode, String group) {}

    static final class Account {
        final List<Device> members = new ArrayList<>(); // the owner first, then members in joining order
        final Set<String> promotions = new HashSet<>();
        final List<Long> inviteTimes = new ArrayList<>();
        String networkAddress; // the account's own private IPv4 address, unique per account
        long subscriptionUntil, extraDevicesUntil;
        Device owner() { return members.get(0); }
    }

    static final class Device {
        String ref, installId, name, token, recoveryCode, vlessId, wsId, trojanPassword, shortId, lastConfigIp;
        Account account;
        long createdAt, lastActiveAt, observedAt;
        boolean revoked, admin;
        final List<Long> keyFailures = new ArrayList<>();
    }

    static final class Invoice {
        String id, productCode, offerCode, providerCode, amountRub;
        int durationDays;
        Account account;
        long expiresAt;
        boolean paid;
    }

    static final class Invite { Account account; long expiresAt; boolean used; }
    static final class AccessKey { String kind; int days; }

    static final class ApiError extends RuntimeException {
        final int status; final String code;
        ApiError(int status, String code) { super(code, null, false, false); this.status = status; this.code = code; }
    }

    static final class Reply {
        final int status; final byte[] body; final String type;
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
        static Reply json(int status, Object value) {
            return new Reply(status, Json.write(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    final int port, linkPort;
    final String linkHost, realityPublicKey;
    final List<Server> servers = new ArrayList<>();
    final List<Device> devices = new ArrayList<>();
    final Map<String, Device> byToken = new HashMap<>(), byInstallId = new HashMap<>(), byRecovery = new HashMap<>(), byRef = new HashMap<>();
    final Map<String, Invoice> invoices = new HashMap<>();
    final Map<String, Invite> invites = new HashMap<>();
    final Map<String, AccessKey> accessKeys = new HashMap<>();
    final byte[] downloadPayload = new byte[256 * 1024];

    BackendStandIn(int port, String linkHost, int linkPort) {
        this.port = port;
        this.linkHost = linkHost;
        this.linkPort = linkPort;
        byte[] key = new byte[32];
        RNG.nextBytes(key);
        this.realityPublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(key); // 43 characters
        RNG.nextBytes(downloadPayload);
        servers.add(new Server("nl-ams-1", "Amsterdam 1", "Amsterdam, Netherlands", "NL", "nl"));
        servers.add(new Server("nl-ams-2", "Amsterdam 2", "Amsterdam, Netherlands", "NL", "nl"));
        servers.add(new Server("nl-rtm-1", "Rotterdam 1", "Rotterdam, Netherlands", "NL", "nl"));
        servers.add(new Server("de-fra-1", "Frankfurt 1", "Frankfurt am Main, Germany", "DE", "de"));
        servers.add(new Server("de-fra-2", "Frankfurt 2", "Frankfurt am Main, Germany", "DE", "de"));
        servers.add(new Server("de-ber-1", "Berlin 1", "Berlin, Germany", "DE", "de"));
        servers.add(new Server("fi-hel-1", "Helsinki 1", "Helsinki, Finland", "FI", "fi"));
        servers.add(new Server("fi-hel-2", "Helsinki 2", "Helsinki, Finland", "FI", "fi"));
        servers.add(new Server("pl-waw-1", "Warsaw 1", "Warsaw, Poland", "PL", "pl"));
        servers.add(new Server("pl-waw-2", "Warsaw 2", "Warsaw, Poland", "PL", "pl"));
        servers.add(new Server("lv-rix-1", "Riga 1", "Riga, Latvia", "LV", "lv"));
        servers.add(new Server("lv-rix-2", "Riga 2", "Riga, Latvia", "LV", "lv"));
        servers.add(new Server("us-nyc-1", "New York 1", "New York, United States", "US", "us"));
        servers.add(new Server("us-nyc-2", "New York 2", "New York, United States", "US", "us"));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java stubs/backend/BackendStandIn.java <httpsPort> <linkHost> <linkPort> <certPemPath>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        int linkPort = Integer.parseInt(args[2]);
        if (port < 1 || port > 65535 || linkPort < 1 || linkPort > 65535 || !args[1].matches("[A-Za-z0-9.-]{1,253}")) {
            throw new IllegalArgumentException("bad port or link host");
        }
        SSLContext tls = makeTls(Paths.get(args[3]));
        BackendStandIn backend = new BackendStandIn(port, args[1], linkPort);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", backend::serve);
        server.start();
        System.out.println("ready");
        System.out.flush();
    }

    /** Makes a self-signed certificate with keytool into a temp PKCS12, writes it as PEM, returns the TLS context. */
    static SSLContext makeTls(Path pemPath) throws Exception {
        Path dir = Files.createTempDirectory("backend-standin");
        Path store = dir.resolve("server.p12");
        char[] password = hex(16).toCharArray();
        try {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-sigalg", "SHA256withRSA", "-dname", "CN=localhost", "-validity", "30",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", new String(password), "-keypass", new String(password), "-noprompt");
            pb.redirectErrorStream(true);
            Process process = pb.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) { keyStore.load(in, password); }
            byte[] der = keyStore.getCertificate("standin").getEncoded();
            String pem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der) + "\n-----END CERTIFICATE-----\n";
            Path parent = pemPath.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.write(pemPath, pem.getBytes(StandardCharsets.US_ASCII));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, RNG);
            return context;
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(dir);
        }
    }

    // ---------------------------------------------------------------- HTTP layer

    void serve(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                byte[] in = readBody(exchange.getRequestBody());
                String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
                if (ip.indexOf('%') >= 0) ip = ip.substring(0, ip.indexOf('%'));
                synchronized (this) {
                    reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                            exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), in, ip, now());
                }
            } catch (ApiError e) {
                reply = Reply.json(e.status, obj("error", obj("code", e.code)));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.json(500, obj("error", obj("code", "service_unavailable")));
            }
            Headers out = exchange.getResponseHeaders();
            out.set("Cache-Control", "no-store");
            if (reply.body.length == 0) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                out.set("Content-Type", reply.type);
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream os = exchange.getResponseBody()) { os.write(reply.body); }
            }
        } finally {
            exchange.close();
        }
    }

    static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            if (buffer.size() + n > 1048576) throw new ApiError(413, "request_invalid");
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    Reply route(String method, String path, String query, Headers headers, byte[] in, String ip, long now) {
        String diagPath = path;
        if (path.startsWith("/diag/")) {
            int slash = path.indexOf('/', 6);
            String group = slash < 0 ? "" : path.substring(6, slash);
            if (servers.stream().noneMatch(s -> s.group().equals(group))) throw new ApiError(404, "not_found");
            diagPath = path.substring(slash);
        }
        if (diagPath.equals("/v1/diagnostics/ping") || diagPath.equals("/v1/diagnostics/download")) {
            need(method, "GET");
            auth(headers, now);
            return diagPath.endsWith("/ping") ? new Reply(200, new byte[0], "")
                    : new Reply(200, downloadPayload, "application/octet-stream");
        }
        if (path.startsWith("/diag/")) throw new ApiError(404, "not_found");
        switch (path) {
            case "/v1/devices":
                if ("POST".equals(method)) return register(body(in), now);
                need(method, "GET");
                return listDevices(auth(headers, now), now);
            case "/v1/devices/recover": need(method, "POST"); return recover(body(in), now);
            case "/v1/session": need(method, "GET"); return session(auth(headers, now), now);
            case "/v1/servers": need(method, "GET"); return serverList();
            case "/v1/config": need(method, "POST"); return config(auth(headers, now), body(in), ip, now);
            case "/v1/device-invites": need(method, "POST"); return createInvite(auth(headers, now), now);
            case "/v1/device-invites/redeem": need(method, "POST"); return redeemInvite(auth(headers, now), body(in), now);
            case "/v1/access-keys/redeem": need(method, "POST"); return redeemAccessKey(auth(headers, now), body(in), now);
            case "/v1/admin/status":
                need(method, "GET");
                requireAdmin(auth(headers, now), headers);
                return Reply.json(200, obj("adminEnabled", true));
            case "/v1/admin/users": need(method, "GET"); return adminUsers(auth(headers, now), headers, query, now);
            case "/v1/diagnostics/xray-startup":
                need(method, "POST");
                auth(headers, now);
                body(in);
                return Reply.json(200, obj());
            case "/v1/invoices": need(method, "POST"); return createInvoice(auth(headers, now), body(in), now);
            case "/test/access-keys": need(method, "POST"); return testAddAccessKey(body(in));
            default: break;
        }
        if (path.startsWith("/v1/devices/")) {
            need(method, "DELETE");
            return removeDevice(auth(headers, now), path.substring("/v1/devices/".length()));
        }
        if (path.startsWith("/v1/invoices/")) {
            need(method, "GET");
            Device device = auth(headers, now);
            Invoice invoice = invoices.get(path.substring("/v1/invoices/".length()));
            if (invoice == null || invoice.account != device.account) throw new ApiError(404, "invoice_not_found");
            return Reply.json(200, invoiceJson(invoice, now));
        }
        if (path.startsWith("/test/invoices/") && path.endsWith("/pay")) {
            need(method, "POST");
            return testPayInvoice(path.substring("/test/invoices/".length(), path.length() - "/pay".length()), now);
        }
        if (path.startsWith("/test/invoices/") && path.endsWith("/expire")) {
            need(method, "POST");
            return testExpireInvoice(path.substring("/test/invoices/".length(), path.length() - "/expire".length()), now);
        }
        throw new ApiError(404, "not_found");
    }

    static void need(String method, String wanted) {
        if (!wanted.equals(method)) throw new ApiError(405, "method_not_allowed");
    }

    static Map<String, Object> body(byte[] in) {
        if (in.length == 0) return new LinkedHashMap<>();
        try {
            Object value = Json.parse(new String(in, StandardCharsets.UTF_8));
            if (value instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
                return map;
            }
        } catch (IllegalArgumentException e) {
            // falls through
        }
        throw new ApiError(400, "request_invalid");
    }

    Device auth(Headers headers, long now) {
        String header = headers.getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new ApiError(401, "unauthorized");
        Device device = byToken.get(header.substring(7).trim());
        if (device == null) throw new ApiError(401, "unauthorized");
        if (device.revoked) throw new ApiError(401, "device_revoked");
        device.lastActiveAt = now;
        return device;
    }

    // ---------------------------------------------------------------- endpoints

    Reply register(Map<String, Object> body, long now) {
        String installId = canonicalInstallId(str(body, "installId"));
        String name = displayName(str(body, "deviceName"));
        if (installId == null || name == null) throw new ApiError(400, "request_invalid");
        if (byInstallId.containsKey(installId)) throw new ApiError(409, "device_already_registered");
        Device device = new Device();
        do { device.ref = "dev_" + hex(10); } while (byRef.containsKey(device.ref));
        do {
            device.recoveryCode = (hex(3) + "-" + hex(3) + "-" + hex(3) + "-" + hex(3)).toUpperCase(Locale.ROOT);
        } while (byRecovery.containsKey(device.recoveryCode));
        device.installId = installId;
        device.name = name;
        device.createdAt = device.lastActiveAt = now;
        device.token = newToken();
        device.account = new Account();
        device.account.networkAddress = "10.66." + devices.size() / 254 + "." + (devices.size() % 254 + 1);
        device.account.members.add(device);
        devices.add(device);
        byRef.put(device.ref, device);
        byRecovery.put(device.recoveryCode, device);
        byInstallId.put(installId, device);
        byToken.put(device.token, device);
        return Reply.json(201, obj("accessToken", device.token, "recoveryCode", device.recoveryCode));
    }

    Reply recover(Map<String, Object> body, long now) {
        String code = str(body, "recoveryCode");
        code = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        String installId = canonicalInstallId(str(body, "installId"));
        String name = displayName(str(body, "deviceName"));
        if (installId == null || name == null) throw new ApiError(400, "request_invalid");
        Device device = byRecovery.get(code);
        if (!code.matches(RECOVERY_RE) || device == null) throw new ApiError(400, "recovery_code_invalid");
        byToken.remove(device.token);
        device.token = newToken();
        byToken.put(device.token, device);
        if (!installId.equals(device.installId)) {
            if (byInstallId.get(device.installId) == device) byInstallId.remove(device.installId);
            device.installId = installId;
            device.admin = false; // admin mode belongs to the install that redeemed the admin key
        }
        byInstallId.put(installId, device);
        device.name = name;
        device.lastActiveAt = now;
        return Reply.json(200, obj("accessToken", device.token));
    }

    Reply session(Device device, long now) {
        Account account = device.account;
        boolean active = account.subscriptionUntil > now;
        List<Object> offers = new ArrayList<>();
        for (Offer o : OFFERS) {
            offers.add(obj("code", o.code(), "amountRub", o.amountRub(), "durationDays", o.days(), "discountPercent", o.discount()));
        }
        return Reply.json(200, obj("subscriptionActive", active, "subscriptionUntil", account.subscriptionUntil,
                "plan", obj("tier", active ? "plus" : "free"), "paymentProviders", new ArrayList<Object>(PROVIDERS),
                "peerConfigured", device.vlessId != null, "networkAddress", device.vlessId != null ? account.networkAddress : "",
                "offers", offers, "devicePlan", devicePlan(device, now)));
    }

    Reply serverList() {
        List<Object> list = new ArrayList<>();
        for (Server s : servers) {
            list.add(obj("id", s.id(), "name", s.name(), "location", s.location(), "countryCode", s.countryCode(),
                    "diagnosticsUrl", "https://127.0.0.1:" + port + "/diag/" + s.group()));
        }
        return Reply.json(200, obj("automaticServerId", servers.get(0).id(), "servers", list));
    }

    Reply config(Device device, Map<String, Object> body, String ip, long now) {
        String serverId = str(body, "serverId");
        if (!"xray".equals(str(body, "transport")) || serverId == null) throw new ApiError(400, "request_invalid");
        if (!"auto".equals(serverId) && servers.stream().noneMatch(s -> s.id().equals(serverId))) {
            throw new ApiError(404, "server_unavailable");
        }
        if (!"active".equals(access(device, now))) throw new ApiError(403, "device_slot_inactive");
        if (device.account.subscriptionUntil <= now) throw new ApiError(403, "subscription_required");
        if (device.vlessId == null) {
            device.vlessId = UUID.randomUUID().toString();
            device.wsId = UUID.randomUUID().toString();
            device.trojanPassword = hex(24);
            device.shortId = hex(8);
        }
        device.lastConfigIp = ip;
        device.observedAt = now;
        String at = linkHost + ":" + linkPort;
        String websocket = "vless://" + device.wsId + "@vpn.service.example:443?security=tls&type=ws&encryption=none"
                + "&fp=edge&sni=vpn.service.example&host=vpn.service.example&path=/edge-v1";
        String vless = "vless://" + device.vlessId + "@" + at + "?security=reality&type=tcp&encryption=none&fp=edge"
                + "&sni=" + linkHost + "&pbk=" + realityPublicKey + "&sid=" + device.shortId
                + "&flow=xtls-rprx-vision&headerType=none";
        String trojan = "trojan://" + device.trojanPassword + "@" + at + "?security=tls&type=tcp&fp=edge&sni=" + linkHost
                + "&alpn=http/1.1&headerType=none";
        return Reply.json(200, obj("transport", "xray", "websocketLink", websocket, "vlessLink", vless,
                "trojanLink", trojan, "subscriptionUntil", device.account.subscriptionUntil));
    }

    Reply createInvite(Device device, long now) {
        Account account = device.account;
        if (account.owner() != device) throw new ApiError(403, "device_owner_required");
        if (account.subscriptionUntil <= now) throw new ApiError(403, "subscription_required");
        if (account.members.size() >= limit(account, now)) throw new ApiError(409, "device_limit_reached");
        account.inviteTimes.removeIf(t -> t <= now - 3600);
        if (account.inviteTimes.size() >= MAX_INVITES_PER_HOUR) throw new ApiError(429, "device_invite_rate_limited");
        account.inviteTimes.add(now);
        invites.values().removeIf(i -> i.used || i.expiresAt <= now);
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                if (i > 0 && i % 4 == 0) sb.append('-');
                sb.append(PAIRING_ALPHABET.charAt(RNG.nextInt(PAIRING_ALPHABET.length())));
            }
            code = sb.toString();
        } while (invites.containsKey(code));
        Invite invite = new Invite();
        invite.account = account;
        invite.expiresAt = now + INVITE_TTL;
        invites.put(code, invite);
        return Reply.json(201, obj("pairingCode", code, "expiresAt", invite.expiresAt));
    }

    Reply redeemInvite(Device device, Map<String, Object> body, long now) {
        String code = str(body, "pairingCode");
        code = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        Invite invite = code.matches(PAIRING_RE) ? invites.get(code) : null;
        if (invite == null || invite.used || invite.expiresAt <= now || invite.account.members.isEmpty()
                || invite.account == device.account) {
            throw new ApiError(400, "pairing_code_invalid");
        }
        Account own = device.account, target = invite.account;
        if (own.subscriptionUntil > now || own.extraDevicesUntil > now || own.members.size() > 1) {
            throw new ApiError(409, "device_account_has_entitlement");
        }
        if (target.subscriptionUntil <= now) throw new ApiError(403, "subscription_required");
        if (target.members.size() >= limit(target, now)) throw new ApiError(409, "device_limit_reached");
        invite.used = true;
        own.members.remove(device);
        target.members.add(device);
        device.account = target;
        return Reply.json(200, obj("joined", true, "subscriptionUntil", target.subscriptionUntil,
                "devicePlan", devicePlan(device, now)));
    }

    Reply listDevices(Device device, long now) {
        Account account = device.account;
        if (account.owner() != device) throw new ApiError(403, "device_owner_required");
        List<Object> list = new ArrayList<>();
        for (Device d : account.members) {
            list.add(obj("deviceRef", d.ref, "current", d == device, "owner", d == account.owner(), "deviceName", d.name,
                    "access", access(d, now), "createdAt", d.createdAt, "lastActiveAt", d.lastActiveAt));
        }
        Map<String, Object> reply = obj("devices", list);
        reply.putAll(planFields(account, now));
        return Reply.json(200, reply);
    }

    Reply removeDevice(Device device, String ref) {
        Account account = device.account;
        if (account.owner() != device) throw new ApiError(403, "device_owner_required");
        Device target = byRef.get(ref);
        if (target == null || target.account != account || target.revoked) throw new ApiError(404, "device_not_found");
        if (target == device) throw new ApiError(400, "request_invalid"); // the owner cannot remove itself
        target.revoked = true;
        account.members.remove(target);
        return new Reply(204, new byte[0], "");
    }

    Reply redeemAccessKey(Device device, Map<String, Object> body, long now) {
        String key = str(body, "key");
        String installId = canonicalInstallId(str(body, "installId"));
        if (key == null || key.trim().isEmpty() || installId == null || !installId.equals(device.installId)) {
            throw new ApiError(400, "request_invalid");
        }
        device.keyFailures.removeIf(t -> t <= now - KEY_FAILURE_WINDOW);
        if (device.keyFailures.size() >= MAX_KEY_FAILURES) throw new ApiError(429, "access_key_rate_limited");
        AccessKey accessKey = accessKeys.get(key.trim());
        if (accessKey == null) {
            device.keyFailures.add(now);
            throw new ApiError(400, "access_key_invalid");
        }
        if ("admin".equals(accessKey.kind)) {
            device.admin = true;
            return Reply.json(200, obj("kind", "admin", "adminEnabled", true));
        }
        Account account = device.account;
        if (!account.promotions.add(key.trim())) throw new ApiError(409, "promotion_already_redeemed");
        account.subscriptionUntil = Math.max(account.subscriptionUntil, now) + accessKey.days * DAY;
        return Reply.json(200, obj("kind", "promotion", "activated", true, "subscriptionUntil", account.subscriptionUntil));
    }

    void requireAdmin(Device device, Headers headers) {
        String installId = canonicalInstallId(headers.getFirst("X-Welnenix-Install-Id"));
        if (!device.admin || installId == null || !installId.equals(device.installId)) {
            throw new ApiError(403, "admin_required");
        }
    }

    Reply adminUsers(Device device, Headers headers, String query, long now) {
        requireAdmin(device, headers);
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) params.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        int limit = intParam(params.get("limit"), 50, 1, 50), offset = intParam(params.get("offset"), 0, 0, 10000);
        List<Device> live = new ArrayList<>();
        for (Device d : devices) if (!d.revoked) live.add(d);
        List<Object> users = new ArrayList<>();
        for (int i = offset; i < live.size() && i < offset + limit; i++) {
            Device d = live.get(i);
            Map<String, Object> user = obj("userRef", "usr_" + d.ref.substring(4), "deviceName", d.name);
            if (d.lastConfigIp != null) {
                user.put("lastConfigRequestIp", d.lastConfigIp);
                user.put("observedAt", d.observedAt);
            }
            user.put("subscriptionActive", d.account.subscriptionUntil > now);
            user.put("subscriptionUntil", d.account.subscriptionUntil);
            users.add(user);
        }
        return Reply.json(200, obj("users", users, "total", live.size()));
    }

    static int intParam(String value, int fallback, int min, int max) {
        if (value == null) return fallback;
        if (!value.matches("[0-9]{1,6}") || Integer.parseInt(value) < min || Integer.parseInt(value) > max) {
            throw new ApiError(400, "request_invalid");
        }
        return Integer.parseInt(value);
    }

    Reply createInvoice(Device device, Map<String, Object> body, long now) {
        Account account = device.account;
        String product = str(body, "productCode");
        if (!"subscription".equals(product) && !"device_pack_5".equals(product)) throw new ApiError(400, "payment_product_invalid");
        String provider = body.containsKey("providerCode") ? str(body, "providerCode") : "crypto_bot";
        if (provider == null || !PROVIDERS.contains(provider)) throw new ApiError(400, "payment_provider_invalid");
        Invoice invoice = new Invoice();
        if ("device_pack_5".equals(product)) {
            if (body.containsKey("offerCode")) throw new ApiError(400, "offer_invalid");
            if (account.owner() != device) throw new ApiError(403, "device_owner_required");
            if (account.subscriptionUntil <= now) throw new ApiError(403, "subscription_required");
            invoice.offerCode = "device_pack_5";
            invoice.amountRub = "100.00";
            invoice.durationDays = PACK_DAYS;
        } else {
            String offerCode = body.containsKey("offerCode") ? str(body, "offerCode") : "month";
            Offer offer = OFFERS.stream().filter(o -> o.code().equals(offerCode)).findFirst()
                    .orElseThrow(() -> new ApiError(400, "offer_invalid"));
            invoice.offerCode = offer.code();
            invoice.amountRub = offer.amountRub();
            invoice.durationDays = offer.days();
        }
        do { invoice.id = hex(16); } while (invoices.containsKey(invoice.id));
        invoice.productCode = product;
        invoice.providerCode = provider;
        invoice.account = account;
        invoice.expiresAt = now + INVOICE_TTL;
        invoices.put(invoice.id, invoice);
        return Reply.json(201, invoiceJson(invoice, now));
    }

    Map<String, Object> invoiceJson(Invoice invoice, long now) {
        String status = invoice.paid ? "paid" : invoice.expiresAt <= now ? "expired" : "active";
        Map<String, Object> m = obj("paymentId", invoice.id, "status", status, "amountRub", invoice.amountRub,
                "productCode", invoice.productCode, "offerCode", invoice.offerCode, "durationDays", invoice.durationDays,
                "providerCode", invoice.providerCode);
        if ("active".equals(status)) {
            // Pay URLs on the provider's host; never followed by anything here.
            m.put("payUrl", "yookassa".equals(invoice.providerCode)
                    ? "https://yoomoney.ru/checkout/payments/v2/contract?orderId=" + invoice.id
                    : "https://t.me/CryptoBot?start=" + invoice.id);
        }
        m.put("expiresAt", invoice.expiresAt);
        m.put("subscriptionUntil", invoice.account.subscriptionUntil);
        m.put("extraDevicesUntil", invoice.account.extraDevicesUntil);
        return m;
    }

    // ---------------------------------------------------------------- test-only calls (never sent by the app)

    Reply testPayInvoice(String paymentId, long now) {
        Invoice invoice = invoices.get(paymentId);
        if (invoice == null) throw new ApiError(404, "invoice_not_found");
        if (!invoice.paid) {
            if (invoice.expiresAt <= now) throw new ApiError(409, "invoice_expired");
            invoice.paid = true;
            Account account = invoice.account;
            if ("device_pack_5".equals(invoice.productCode)) {
                account.extraDevicesUntil = Math.max(account.extraDevicesUntil, now) + PACK_DAYS * DAY;
            } else {
                account.subscriptionUntil = Math.max(account.subscriptionUntil, now) + invoice.durationDays * DAY;
            }
        }
        return Reply.json(200, invoiceJson(invoice, now));
    }

    /** Ends an unpaid invoice's lifetime now, as its 30 minutes running out would. */
    Reply testExpireInvoice(String paymentId, long now) {
        Invoice invoice = invoices.get(paymentId);
        if (invoice == null) throw new ApiError(404, "invoice_not_found");
        if (invoice.paid) throw new ApiError(409, "invoice_paid");
        invoice.expiresAt = Math.min(invoice.expiresAt, now);
        return Reply.json(200, invoiceJson(invoice, now));
    }

    Reply testAddAccessKey(Map<String, Object> body) {
        String key = str(body, "key");
        String kind = str(body, "kind");
        Object days = body.get("days");
        boolean promotion = "promotion".equals(kind);
        if (key == null || key.trim().isEmpty() || key.trim().length() > 128 || !(promotion || "admin".equals(kind))
                || (promotion && !(days instanceof Long && (Long) days >= 1 && (Long) days <= 3660))) {
            throw new ApiError(400, "request_invalid");
        }
        AccessKey accessKey = new AccessKey();
        accessKey.kind = kind;
        accessKey.days = promotion ? ((Long) days).intValue() : 0;
        accessKeys.put(key.trim(), accessKey);
        return Reply.json(201, obj("key", key.trim(), "kind", kind, "days", accessKey.days));
    }

    // ---------------------------------------------------------------- plan and helpers

    static int limit(Account account, long now) {
        return BASE_LIMIT + (account.extraDevicesUntil > now ? PACK_DEVICES : 0);
    }

    /** Devices past the account's limit (extras ran out) lose their slot, latest joined first; the owner never does. */
    static String access(Device device, long now) {
        return device.account.members.indexOf(device) < limit(device.account, now) ? "active" : "device_slot_inactive";
    }

    static Map<String, Object> planFields(Account account, long now) {
        int limit = limit(account, now);
        return obj("baseLimit", BASE_LIMIT, "limit", limit, "used", account.members.size(),
                "extraDevices", limit - BASE_LIMIT, "extraDevicesUntil", account.extraDevicesUntil);
    }

    static Map<String, Object> devicePlan(Device device, long now) {
        Map<String, Object> plan = planFields(device.account, now);
        plan.put("currentDeviceOwner", device.account.owner() == device);
        plan.put("currentDeviceAccess", access(device, now));
        return plan;
    }

    static String canonicalInstallId(String value) {
        if (value == null) return null;
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        try {
            return UUID.fromString(trimmed).toString().equals(trimmed) ? trimmed : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The contract's display-name rule: non-blank, at most 80 UTF-16 units, no control or bidi marks. */
    static String displayName(String value) {
        if (value == null || value.trim().isEmpty() || value.trim().length() > 80) return null;
        String name = value.trim();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isISOControl(c) || c == 0x061C || c == 0x200E || c == 0x200F
                    || (c >= 0x202A && c <= 0x202E) || (c >= 0x2066 && c <= 0x2069)) return null;
        }
        return name;
    }

    static String str(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value instanceof String ? (String) value : null;
    }

    static String newToken() {
        byte[] bytes = new byte[32];
        RNG.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RNG.nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    static long now() { return System.currentTimeMillis() / 1000L; }

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    // ---------------------------------------------------------------- minimal JSON

    static final class Json {
        static final Object NULL = new Object();
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing data");
            return value;
        }

        void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

        char next() {
            if (i >= s.length()) throw new IllegalArgumentException("end of input");
            return s.charAt(i++);
        }

        void expect(char c) { if (next() != c) throw new IllegalArgumentException("expected " + c); }

        Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("end of input");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                ws();
                if (i < s.length() && s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    ws();
                    expect('"');
                    String key = string();
                    ws();
                    expect(':');
                    map.put(key, value());
                    ws();
                    char d = next();
                    if (d == '}') return map;
                    if (d != ',') throw new IllegalArgumentException("expected , or }");
                }
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                ws();
                if (i < s.length() && s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    ws();
                    char d = next();
                    if (d == ']') return list;
                    if (d != ',') throw new IllegalArgumentException("expected , or ]");
                }
            }
            if (c == '"') { i++; return string(); }
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return NULL; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (!number.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
                throw new IllegalArgumentException("bad value");
            }
            if (number.matches("-?[0-9]{1,18}")) return Long.parseLong(number);
            return Double.parseDouble(number);
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return sb.toString();
                if (c < 0x20) throw new IllegalArgumentException("control character in string");
                if (c != '\\') { sb.append(c); continue; }
                char e = next();
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw new IllegalArgumentException("bad escape");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw new IllegalArgumentException("bad escape");
                }
            }
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        static void write(StringBuilder sb, Object value) {
            if (value == null || value == NULL) {
                sb.append("null");
            } else if (value instanceof String) {
                String text = (String) value;
                sb.append('"');
                for (int k = 0; k < text.length(); k++) {
                    char c = text.charAt(k);
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, String.valueOf(entry.getKey()));
                    sb.append(':');
                    write(sb, entry.getValue());
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, item);
                }
                sb.append(']');
            } else {
                sb.append(value); // Boolean, Integer, Long
            }
        }
    }
}
