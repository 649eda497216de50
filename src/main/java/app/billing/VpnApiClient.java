/*
 * Wraps a JSON-over-HTTPS service API for a VPN client. It covers device registration, recovery
 * and pairing, session and subscription state, the server catalog, payment bodies and responses,
 * proxy config, and diagnostic and speed probes. Every network method except timedProbe and
 * runSpeedTest, which builds on it, goes through sendRequest. sendRequest sets common headers,
 * caps the body at 1 MiB via readBodyLimited, parses it with parseJson and turns non-2xx statuses
 * into ApiException codes. Callers then check the JSON strictly with the static require and opt
 * helpers, throwing ApiException("response_invalid", 0) on the first mismatch. Instances hold only
 * the base URL and user agent.
 */
package app.billing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.UserPage;
import R.VpnHelper;
import app.payment.ProviderChoice;
import app.util.DeviceList;
import app.xray.XrayConfig;
import catalog.ServerCatalog;

public final class VpnApiClient {

    /**
     * Prefix that sendRequest concatenates directly with paths such as "/v1/session", so it must
     * not end with a slash.
     */
    public final String baseUrl;
    /**
     * Sent verbatim as the User-Agent header by both sendRequest and timedProbe.
     */
    public final String userAgent;

    public VpnApiClient() {
        // The agent goes into an HTTP header, so an empty value, one over 128 characters, or one
        // holding CR or LF is rejected before any request can use it.
        if (!"ExampleVPN/1.3.16 (36)".isEmpty() && "ExampleVPN/1.3.16 (36)".length() <= 128 && "ExampleVPN/1.3.16 (36)".indexOf('\r') < 0 && "ExampleVPN/1.3.16 (36)".indexOf('\n') < 0) {
            this.baseUrl = "https://api.examplevpn.example/vpn-api";
            this.userAgent = "ExampleVPN/1.3.16 (36)";
        } else {
            throw new IllegalArgumentException("invalid_user_agent");
        }
    }

    // Also used to carry the access token and recovery code returned by device registration.
    public VpnApiClient(String baseUrl, String userAgent) {
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
    }

    // Rejects control characters and bidirectional formatting marks.
    public static void validateDisplayText(String text) throws ApiException {
        // The 80-character cap counts UTF-16 chars, so an emoji built from a surrogate pair uses
        // two of them; an empty string passes this method.
        if (text.length() > 80) {
            throw new ApiException("response_invalid", 0);
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The listed code points are the Arabic letter mark, the left-to-right and
            // right-to-left marks, and the embedding/override and isolate ranges, any of which can
            // reorder how surrounding text is displayed.
            if (Character.isISOControl(c) || c == '\u061C' || c == '\u200E' || c == '\u200F' || (c >= '\u202A' && c <= '\u202E') || (c >= '\u2066' && c <= '\u2069')) {
                throw new ApiException("response_invalid", 0);
            }
        }
    }

    public static String normalizeBaseUrl(String url) throws ApiException {
        try {
            URL parsed = new URL(url);
            // Only plain https URLs with a host are accepted: user info, a query or a fragment
            // each cause rejection, because callers append API paths straight onto the result.
            if (!"https".equalsIgnoreCase(parsed.getProtocol()) || parsed.getHost() == null || parsed.getHost().isEmpty() || parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getRef() != null) {
                throw new ApiException("response_invalid", 0);
            }
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        } catch (MalformedURLException e) {
            throw new ApiException(e, "response_invalid");
        }
    }

    public static String normalizeInstallId(String installId) throws ApiException {
        try {
            // Null becomes an empty string so that UUID.fromString fails and the failure maps to
            // request_invalid like any other bad id.
            String normalized = UUID.fromString(installId == null ? "" : installId.trim()).toString();
            // Round-tripping through UUID yields the lowercase canonical text; requiring it to
            // equal the trimmed, lowercased input rejects any spelling that parses but is not
            // canonical, while uppercase input is accepted and returned lowercased.
            if (normalized.equals((installId == null ? "" : installId.trim()).toLowerCase(java.util.Locale.ROOT))) {
                return normalized;
            }
            throw new IllegalArgumentException("non_canonical_install_id");
        } catch (IllegalArgumentException e) {
            throw new ApiException(e, "request_invalid");
        }
    }

    public static JSONObject buildPaymentBody(String productCode, String offerCode, String providerCode) throws ApiException {
        JSONObject body = new JSONObject();
        // Validation runs before anything is written, so a bad product never produces a partial
        // body.
        if (!"subscription".equals(productCode) && !"device_pack_5".equals(productCode)) {
            throw new ApiException("payment_product_invalid", 0);
        }
        // An offer only applies to subscriptions; for a subscription a null offer simply leaves
        // offerCode out of the body.
        if ("device_pack_5".equals(productCode) && offerCode != null) {
            throw new ApiException("offer_invalid", 0);
        }
        if (offerCode != null && "subscription".equals(productCode)) {
            if (!offerCode.matches("month|quarter|year")) {
                throw new ApiException("offer_invalid", 0);
            }
            try {
                body.put("offerCode", offerCode);
            } catch (JSONException e) {
                throw new ApiException(e, "request_invalid");
            }
        }
        try {
            body.put("productCode", productCode);
            // The provider is optional and, when given, must pass PaymentUrls.isKnownProvider; the
            // ApiException thrown here is not a JSONException, so it passes through the catch
            // below unchanged.
            if (providerCode != null) {
                if (!PaymentUrls.isKnownProvider(providerCode)) {
                    throw new ApiException("payment_provider_invalid", 0);
                }
                body.put("providerCode", providerCode);
            }
            return body;
        } catch (JSONException e) {
            throw new ApiException(e, "request_invalid");
        }
    }

    public static Long optPositiveLong(JSONObject body, String key) throws ApiException {
        // An absent key and an explicit JSON null both give null rather than an error, so callers
        // can treat the field as optional.
        if (!body.has(key) || body.isNull(key)) return null;
        Object value = body.opt(key);
        if (!(value instanceof Number)) throw new ApiException("response_invalid", 0);
        Number number = (Number) value;
        long result = number.longValue();
        // The doubleValue comparison rejects fractions (1.5 has longValue 1), and the upper bound
        // keeps value * 1000 inside the long range.
        if (result <= 0 || result > Long.MAX_VALUE / 1000 || number.doubleValue() != result) throw new ApiException("response_invalid", 0);
        return result;
    }

    public static JSONObject parseJson(byte[] body) throws JSONException {
        // An empty body, such as a 204 reply, becomes an empty object instead of a parse error;
        // non-object JSON still throws JSONException.
        return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    public static AccessLimits parseDevicePlan(JSONObject plan, boolean currentOwner, String currentAccess) throws ApiException {
        // baseLimit is read first because it is the lower bound for limit on the next line.
        int baseLimit = requireInt(plan, "baseLimit", 1, 10);
        int limit = requireInt(plan, "limit", baseLimit, 10);
        int used = requireInt(plan, "used", 1, 10);
        int extraDevices = requireInt(plan, "extraDevices", 0, 5);
        long extraDevicesUntil = requireNonNegativeLong(plan, "extraDevicesUntil");
        // Only two shapes pass: base 5 with no extra (limit 5), or base 5 with 5 extra (limit 10)
        // and a nonzero extraDevicesUntil. For example base 5, extra 5, limit 10, until 0 is
        // rejected.
        if (baseLimit != 5 || (extraDevices != 0 && extraDevices != 5) || limit != baseLimit + extraDevices || (extraDevices == 5 && extraDevicesUntil == 0)) {
            throw new ApiException("response_invalid", 0);
        }
        return new AccessLimits(limit, used, extraDevices, extraDevicesUntil, currentOwner, currentAccess, true);
    }

    public static Invoice parsePayment(JSONObject response) throws ApiException {
        String paymentId = requireString(response, "paymentId");
        String status = requireString(response, "status");
        String amountRub = requireString(response, "amountRub");
        // Absent fields fall back to defaults: subscription product, month offer (an empty offer
        // for other products), 30 days, and a fixed provider code.
        String productCode = response.optString("productCode", "subscription");
        String offerCode = response.optString("offerCode", "subscription".equals(productCode) ? "month" : "");
        int durationDays = response.optInt("durationDays", 30);
        String providerCode = response.has("providerCode") ? requireString(response, "providerCode") : "crypto_bot";
        String payUrl;
        // JSONObject.isNull is true for a missing key as well as for JSON null, so an absent
        // payUrl also becomes null here.
        if (response.isNull("payUrl")) {
            payUrl = null;
        } else {
            Object value = response.opt("payUrl");
            if (!(value instanceof String) || (payUrl = (String) value).trim().isEmpty()) {
                throw new ApiException("response_invalid", 0);
            }
        }
        long expiresAt = response.optLong("expiresAt", 0L);
        long subscriptionUntil = response.optLong("subscriptionUntil", 0L);
        long extraDevicesUntil = response.optLong("extraDevicesUntil", 0L);
        boolean subscription = "subscription".equals(productCode);
        boolean pack = "device_pack_5".equals(productCode);
        // Cross-checks the whole invoice. The id must be 32 lowercase hex chars. The amount needs
        // 1–6 digits without a leading zero and two decimals, so "199.00" passes and "0.50" fails.
        // A device pack must be 30 days at "100.00" with offerCode "device_pack_5", which the
        // default never supplies. An active invoice needs a future expiry and a trusted URL; any
        // other status must have no URL. A paid one needs the matching until field set.
        if (!paymentId.matches("[0-9a-f]{32}") || (!"active".equals(status) && !"paid".equals(status) && !"expired".equals(status)) || !amountRub.matches("[1-9][0-9]{0,5}\\.[0-9]{2}") || (!subscription && !pack) || (subscription && !offerCode.matches("month|quarter|year")) || (pack && !"device_pack_5".equals(offerCode)) || durationDays < 1 || durationDays > 366 || (pack && (durationDays != 30 || !"100.00".equals(amountRub))) || !PaymentUrls.isKnownProvider(providerCode) || ("active".equals(status) && (expiresAt <= 0 || !PaymentUrls.isTrustedPaymentUrl(providerCode, payUrl))) || (!"active".equals(status) && payUrl != null) || subscriptionUntil < 0 || extraDevicesUntil < 0 || (pack && subscriptionUntil <= 0) || ("paid".equals(status) && (subscription ? subscriptionUntil <= 0 : extraDevicesUntil <= 0))) {
            throw new ApiException("response_invalid", 0);
        }
        return new Invoice(paymentId, status, amountRub, payUrl, subscriptionUntil, offerCode, providerCode, productCode);
    }

    public static byte[] readBodyLimited(InputStream stream) throws IOException {
        // getErrorStream can return null when there is no body, which this maps to an empty array.
        if (stream == null) {
            return new byte[0];
        }
        byte[] byteArray;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int total = 0;
            while (true) {
                int read = stream.read(chunk);
                if (read != -1) {
                    total += read;
                    // The running total is checked before copying, so exactly 1,048,576 bytes is
                    // accepted and one more byte aborts the read.
                    if (total > 1048576) {
                        throw new IOException("response_too_large");
                    }
                    buffer.write(chunk, 0, read);
                } else {
                    byteArray = buffer.toByteArray();
                    break;
                }
            }
        } catch (Throwable readError) {
            // On any read failure the stream is still closed, and a close failure is attached as
            // suppressed so the original error is what propagates.
            try {
                stream.close();
            } catch (Throwable closeError) {
                readError.addSuppressed(closeError);
            }
            throw readError;
        }
        stream.close();
        return byteArray;
    }

    public static String requireString(JSONObject response, String key) throws ApiException {
        // The value is trimmed before the empty check, so whitespace-only fails, and the trimmed
        // form is what callers get back.
        String value = response.optString(key, "").trim();
        if (value.isEmpty()) {
            throw new ApiException("response_invalid", 0);
        }
        return value;
    }

    public static boolean requireBoolean(JSONObject response, String key) throws ApiException {
        Object value = response.opt(key);
        // Only a real JSON boolean counts; a string such as "true" is rejected.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        throw new ApiException("response_invalid", 0);
    }

    public static int requireInt(JSONObject response, String key, int minimum, int maximum) throws ApiException {
        Object value = response.opt(key);
        if (!(value instanceof Number)) {
            throw new ApiException("response_invalid", 0);
        }
        Number number = (Number) value;
        // Range checks run on the long value before the int cast, so a huge number cannot wrap
        // into range; the double comparison rejects fractional values.
        long wide = number.longValue();
        if (number.doubleValue() != wide || wide < minimum || wide > maximum) {
            throw new ApiException("response_invalid", 0);
        }
        return (int) wide;
    }

    public static String requireAccessState(JSONObject response, String key) throws ApiException {
        String value = requireString(response, key);
        // These three strings are the only access states any parser here accepts, whether for
        // devices or for the current-device field of a plan.
        if ("active".equals(value) || "device_revoked".equals(value) || "device_slot_inactive".equals(value)) {
            return value;
        }
        throw new ApiException("response_invalid", 0);
    }

    public static long requireNonNegativeLong(JSONObject response, String key) throws ApiException {
        Object value = response.opt(key);
        if (!(value instanceof Number)) {
            throw new ApiException("response_invalid", 0);
        }
        long result = ((Number) value).longValue();
        if (result < 0) {
            throw new ApiException("response_invalid", 0);
        }
        return result;
    }

    public static long requirePositiveLong(JSONObject response, String key) throws ApiException {
        long result = requireNonNegativeLong(response, key);
        // Zero is rejected in addition to negatives, with the same value * 1000 ceiling as
        // optPositiveLong.
        if (result == 0 || result > Long.MAX_VALUE / 1000) {
            throw new ApiException("response_invalid", 0);
        }
        return result;
    }

    public UserPage listUsers(String token, int offset, String installId) throws ApiException {
        // Offsets step through pages of 50 up to 10,000; the install id is normalized and sent as
        // a header, so a malformed one fails before any network call.
        if (offset < 0 || offset > 10000) {
            throw new ApiException("request_invalid", 0);
        }
        JSONObject response = sendRequest("GET", "/v1/admin/users?limit=50&offset=" + offset, token, null, normalizeInstallId(installId));
        JSONArray users = response.optJSONArray("users");
        if (users == null || users.length() > 50) {
            throw new ApiException("response_invalid", 0);
        }
        long total = requireNonNegativeLong(response, "total");
        // Total must fit an int, which makes the cast in the return safe, and cannot be smaller
        // than the page just received.
        if (total > Integer.MAX_VALUE || total < users.length()) {
            throw new ApiException("response_invalid", 0);
        }
        ArrayList<UserEntry> result = new ArrayList<>();
        HashSet<String> refs = new HashSet<>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject entry = users.optJSONObject(i);
            if (entry == null) {
                throw new ApiException("response_invalid", 0);
            }
            String ref = requireString(entry, "userRef");
            // HashSet.add returning false flags a duplicate ref within the page.
            if (!ref.matches("usr_[A-Za-z0-9_-]{4,76}") || !refs.add(ref)) {
                throw new ApiException("response_invalid", 0);
            }
            String deviceName = requireString(entry, "deviceName");
            validateDisplayText(deviceName);
            String lastConfigRequestIp = null;
            if (entry.has("lastConfigRequestIp") && !entry.isNull("lastConfigRequestIp")) {
                Object value = entry.opt("lastConfigRequestIp");
                if (!(value instanceof String)) {
                    throw new ApiException("response_invalid", 0);
                }
                lastConfigRequestIp = ((String) value).trim();
                if (lastConfigRequestIp.length() > 45 || lastConfigRequestIp.isEmpty()) {
                    throw new ApiException("response_invalid", 0);
                }
                if (lastConfigRequestIp.indexOf(':') >= 0) {
                    if (!lastConfigRequestIp.matches("[0-9A-Fa-f:.]+")) {
                        throw new ApiException("response_invalid", 0);
                    }
                    try {
                        if (!(InetAddress.getByName(lastConfigRequestIp) instanceof Inet6Address)) {
                            throw new ApiException("response_invalid", 0);
                        }
                    } catch (UnknownHostException e) {
                        throw new ApiException(e, "response_invalid");
                    }
                } else {
                    // The -1 limit keeps empty trailing parts, so "1.2.3." splits into four parts
                    // with an empty last one and fails the octet pattern.
                    String[] octets = lastConfigRequestIp.split("\\.", -1);
                    if (octets.length != 4) {
                        throw new ApiException("response_invalid", 0);
                    }
                    for (String octet : octets) {
                        // The pattern bars leading zeros ("010" fails), and the numeric check
                        // catches values like "256" that the pattern allows.
                        if (!octet.matches("(?:0|[1-9][0-9]{0,2})") || Integer.parseInt(octet) > 255) {
                            throw new ApiException("response_invalid", 0);
                        }
                    }
                }
            }
            Long lastConfigRequestAt = optPositiveLong(entry, "observedAt");
            // The address and its timestamp must both be present or both be absent.
            if ((lastConfigRequestIp == null) != (lastConfigRequestAt == null)) {
                throw new ApiException("response_invalid", 0);
            }
            // The subscription fields are only checked for consistency and are not kept in the
            // entry.
            boolean active = requireBoolean(entry, "subscriptionActive");
            long until = requireNonNegativeLong(entry, "subscriptionUntil");
            if (active && until == 0) {
                throw new ApiException("response_invalid", 0);
            }
            result.add(new UserEntry(deviceName, lastConfigRequestIp, lastConfigRequestAt));
        }
        return new UserPage(Collections.unmodifiableList(result), (int) total);
    }

    public JSONObject sendRequest(String method, String path, String token, JSONObject body, String installId) throws ApiException {
        HttpURLConnection connection = null;
        try {
            try {
                connection = (HttpURLConnection) new URL(this.baseUrl + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(22000);
                // Redirects are not followed, so a 3xx reply reaches the status check below and
                // becomes an ApiException carrying that status.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-store");
                connection.setRequestProperty("User-Agent", this.userAgent);
                if (token != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                if (installId != null) {
                    connection.setRequestProperty("X-Welnenix-Install-Id", installId);
                }
                if (body != null) {
                    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    // Fixed-length mode sends an exact Content-Length instead of chunking, which
                    // requires the payload to be fully encoded first.
                    connection.setFixedLengthStreamingMode(payload.length);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream output = connection.getOutputStream();
                    try {
                        output.write(payload);
                    } catch (Throwable writeError) {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Throwable closeError) {
                                writeError.addSuppressed(closeError);
                            }
                        }
                        throw writeError;
                    }
                    output.close();
                }
                int status = connection.getResponseCode();
                // Error bodies are read too, so a 404 with {"error":{"code":"not_found"}} becomes
                // ApiException("not_found", 404); an unparsable error body surfaces as
                // network_unavailable instead.
                JSONObject response = parseJson(readBodyLimited(status >= 400 ? connection.getErrorStream() : connection.getInputStream()));
                if (status < 200 || status >= 300) {
                    JSONObject error = response.optJSONObject("error");
                    throw new ApiException(error == null ? "service_unavailable" : error.optString("code", "service_unavailable"), status);
                }
                connection.disconnect();
                return response;
            } catch (ApiException e) {
                throw e;
            } catch (IOException | JSONException e) {
                throw new ApiException(e, "network_unavailable");
            }
        } catch (Throwable failure) {
            if (connection != null) {
                connection.disconnect();
            }
            throw failure;
        }
    }

    public XrayConfig fetchXrayConfig(String token, String activeServerId) throws ApiException {
        // The server id is either "auto" or a lowercase slug of 1–32 characters that does not
        // start or end with a hyphen, checked before any request.
        if (activeServerId == null || !activeServerId.matches("(?:auto|[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?)")) {
            throw new ApiException("server_unavailable", 0);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("transport", "xray");
            body.put("serverId", activeServerId);
            JSONObject response = sendRequest("POST", "/v1/config", token, body, null);
            if (!"xray".equals(response.optString("transport", ""))) {
                throw new ApiException("response_invalid", 0);
            }
            String websocketLink = requireString(response, "websocketLink");
            String vlessLink = requireString(response, "vlessLink");
            String trojanLink = requireString(response, "trojanLink");
            // Each link must use the scheme expected for its slot: two VLESS links and one Trojan
            // link.
            if (!websocketLink.startsWith("vless://") || !vlessLink.startsWith("vless://") || !trojanLink.startsWith("trojan://")) {
                throw new ApiException("response_invalid", 0);
            }
            response.optLong("subscriptionUntil", 0L);
            return new XrayConfig(websocketLink, vlessLink, trojanLink, 2);
        } catch (JSONException e) {
            throw new ApiException(e, "request_invalid");
        }
    }

    public LongBitSet createDeviceInvite(String token) throws ApiException {
        // An empty JSON object is posted, so the request still carries a JSON content type and a
        // body.
        JSONObject response = sendRequest("POST", "/v1/device-invites", token, new JSONObject(), null);
        String pairingCode = requireString(response, "pairingCode");
        long expiresAt = requirePositiveLong(response, "expiresAt");
        // Five hyphen-separated groups of four characters drawn from digits 2–9 and letters
        // without I, L, O and U, e.g. "ABCD-EFGH-JKMN-PQRS-TVWX"; redeemDeviceInvite checks the
        // same pattern.
        if (!pairingCode.matches("[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}(?:-[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}){4}")) {
            throw new ApiException("response_invalid", 0);
        }
        return new LongBitSet(pairingCode, expiresAt, 0);
    }

    public DeviceList listDevices(String token) throws ApiException {
        JSONObject response = sendRequest("GET", "/v1/devices", token, null, null);
        JSONArray devicesArray = response.optJSONArray("devices");
        // At most 10 devices, matching the largest plan limit parseDevicePlan allows; an empty
        // array later fails the count check.
        if (devicesArray == null || devicesArray.length() > 10) {
            throw new ApiException("response_invalid", 0);
        }
        ArrayList<DeviceEntry> devices = new ArrayList<>();
        HashSet<String> seenRefs = new HashSet<>();
        int currentCount = 0;
        int ownerCount = 0;
        for (int i = 0; i < devicesArray.length(); i++) {
            JSONObject deviceJson = devicesArray.optJSONObject(i);
            if (deviceJson == null) {
                throw new ApiException("response_invalid", 0);
            }
            String deviceRef = requireString(deviceJson, "deviceRef");
            // Refs are "dev_" plus 20 lowercase hex characters and must be unique in the list.
            if (!deviceRef.matches("dev_[0-9a-f]{20}") || !seenRefs.add(deviceRef)) {
                throw new ApiException("response_invalid", 0);
            }
            boolean current = requireBoolean(deviceJson, "current");
            boolean owner = requireBoolean(deviceJson, "owner");
            if (current) {
                currentCount++;
            }
            if (owner) {
                ownerCount++;
            }
            String deviceName = requireString(deviceJson, "deviceName");
            validateDisplayText(deviceName);
            String access = requireAccessState(deviceJson, "access");
            // createdAt must be a valid positive time but is not stored.
            requirePositiveLong(deviceJson, "createdAt");
            devices.add(new DeviceEntry(deviceRef, deviceName, current, owner, access, optPositiveLong(deviceJson, "lastActiveAt")));
        }
        // Exactly one current device and exactly one owner are required; the loop below then
        // requires them to be the same device.
        if (currentCount != 1 || ownerCount != 1) {
            throw new ApiException("response_invalid", 0);
        }
        Iterator<DeviceEntry> it = devices.iterator();
        DeviceEntry currentDevice = null;
        while (it.hasNext()) {
            DeviceEntry candidate = it.next();
            if (candidate.current) {
                currentDevice = candidate;
            }
        }
        if (currentDevice == null || !currentDevice.owner) {
            throw new ApiException("response_invalid", 0);
        }
        // The plan is read from the top level of this response; currentOwner is passed as true
        // since it was just verified, and the access value comes from the current entry's reason
        // field.
        AccessLimits devicePlan = parseDevicePlan(response, true, currentDevice.reason);
        // The plan's used count must equal the number of listed devices, tying the two parts of
        // the response together.
        if (devicePlan.usedDevices != devicesArray.length()) {
            throw new ApiException("response_invalid", 0);
        }
        return new DeviceList(Collections.unmodifiableList(devices), devicePlan);
    }

    public StampedCode timedProbe(String serverBaseUrl, String path, String token, boolean drainBody) throws ApiException {
        HttpURLConnection connection = null;
        // Timing starts before the connection is opened, so the result includes connect, request,
        // status and, when draining, the full body read.
        long started = System.nanoTime();
        try {
            try {
                connection = (HttpURLConnection) new URL(serverBaseUrl + path).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                int total = 0;
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/octet-stream");
                connection.setRequestProperty("Cache-Control", "no-store");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("User-Agent", this.userAgent);
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    // The error body is not read for probes, so the failure carries only the
                    // status.
                    throw new ApiException("service_unavailable", status);
                }
                if (drainBody) {
                    InputStream stream = connection.getInputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int read = stream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            // Bytes are counted and then discarded; total stays 0 when drainBody
                            // is false.
                            total += read;
                            if (total > 1048576) {
                                throw new IOException("response_too_large");
                            }
                        }
                    } catch (Throwable readError) {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Throwable closeError) {
                                readError.addSuppressed(closeError);
                            }
                        }
                        throw readError;
                    }
                    stream.close();
                    // A successful download that carries no bytes counts as a failure and becomes
                    // network_unavailable through the IOException catch.
                    if (total == 0) {
                        throw new IOException("diagnostic_payload_empty");
                    }
                }
                // Clamped to at least 1 ms so the divisions in runSpeedTest never see zero.
                long durationMs = Math.max(1L, (System.nanoTime() - started) / 1000000L);
                return new StampedCode(durationMs, total);
            } catch (ApiException e) {
                throw e;
            } catch (IOException e) {
                throw new ApiException(e, "network_unavailable");
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public SpeedTestResult runSpeedTest(String token, String serverBaseUrl) throws ApiException {
        if (token == null || token.trim().isEmpty()) {
            throw new ApiException("unauthorized", 0);
        }
        // A blank server URL falls back to this client's base URL; any other value must pass
        // normalizeBaseUrl.
        String probeBaseUrl = (serverBaseUrl == null || serverBaseUrl.trim().isEmpty()) ? this.baseUrl : normalizeBaseUrl(serverBaseUrl.trim());
        // Three pings run one after another and then a single download; any failing probe aborts
        // the test with its exception.
        long ping1 = timedProbe(probeBaseUrl, "/v1/diagnostics/ping", token, false).stamp;
        long ping2 = timedProbe(probeBaseUrl, "/v1/diagnostics/ping", token, false).stamp;
        long ping3 = timedProbe(probeBaseUrl, "/v1/diagnostics/ping", token, false).stamp;
        StampedCode download = timedProbe(probeBaseUrl, "/v1/diagnostics/download", token, true);
        // Average ping is rounded and kept at least 1, e.g. 10, 11 and 13 ms give 34/3 ≈ 11.
        // Throughput is bytes * 8 / (ms * 1000), i.e. megabits per second: 1,048,576 bytes in 1000
        // ms gives about 8.39.
        return new SpeedTestResult(Math.max(1L, Math.round(((double) (ping1 + ping2 + ping3)) / 3.0d)), download.stamp == 0 ? 0.0d : (((double) download.code) * 8.0d) / (((double) download.stamp) * 1000.0d));
    }

    public String recoverDevice(String recoveryCode, String installId, String deviceName) throws ApiException {
        // Uppercasing first lets lowercase input match the pattern: four hyphen-separated groups
        // of six hex digits.
        String normalizedCode = recoveryCode.trim().toUpperCase(java.util.Locale.ROOT);
        if (!normalizedCode.matches("[0-9A-F]{6}(?:-[0-9A-F]{6}){3}")) {
            throw new ApiException("recovery_code_invalid", 0);
        }
        String safeDeviceName = deviceName == null ? "" : deviceName.trim();
        // The name is trimmed before the 1–80 length check, so surrounding spaces are not counted
        // and a blank name fails.
        if (safeDeviceName.isEmpty() || safeDeviceName.length() > 80) {
            throw new ApiException("request_invalid", 0);
        }
        try {
            validateDisplayText(safeDeviceName);
        } catch (ApiException e) {
            throw new ApiException(e, "request_invalid");
        }
        JSONObject body = new JSONObject();
        try {
            body.put("recoveryCode", normalizedCode);
            body.put("installId", normalizeInstallId(installId));
            body.put("deviceName", safeDeviceName);
        } catch (JSONException e) {
            throw new ApiException(e, "request_invalid");
        }
        // No bearer token is sent; the response must carry a nonempty accessToken.
        return requireString(sendRequest("POST", "/v1/devices/recover", null, body, null), "accessToken");
    }

    public StampedCode redeemAccessKey(String token, String installId, String accessKey) throws ApiException {
        String normalizedKey = accessKey == null ? "" : accessKey.trim();
        // VpnHelper.isValidPackageToken gates the key before the install id is normalized or
        // anything is sent.
        if (!VpnHelper.isValidPackageToken(normalizedKey)) {
            throw new ApiException("access_key_invalid", 0);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("key", normalizedKey);
            body.put("installId", normalizeInstallId(installId));
            JSONObject response = sendRequest("POST", "/v1/access-keys/redeem", token, body, null);
            String kind = requireString(response, "kind");
            // Promotion keys must report activation with a nonzero end time, returned as
            // StampedCode(1, end). Admin keys must report adminEnabled and return StampedCode(2,
            // 0). Any other kind is rejected.
            if ("promotion".equals(kind)) {
                boolean activated = requireBoolean(response, "activated");
                long subscriptionUntil = requireNonNegativeLong(response, "subscriptionUntil");
                if (!activated || subscriptionUntil == 0) {
                    throw new ApiException("response_invalid", 0);
                }
                return new StampedCode(1L, subscriptionUntil);
            } else if (!"admin".equals(kind) || !requireBoolean(response, "adminEnabled")) {
                throw new ApiException("response_invalid", 0);
            } else {
                return new StampedCode(2L, 0L);
            }
        } catch (JSONException e) {
            throw new ApiException(e, "request_invalid");
        }
    }

    public void redeemDeviceInvite(String token, String pairingCode) throws ApiException {
        // formatActivationCode may return null, which is treated like a pattern mismatch.
        String formattedCode = VpnHelper.formatActivationCode(pairingCode);
        if (formattedCode == null || !formattedCode.matches("[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}(?:-[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}){4}")) {
            throw new ApiException("pairing_code_invalid", 0);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("pairingCode", formattedCode);
            JSONObject response = sendRequest("POST", "/v1/device-invites/redeem", token, body, null);
            // The method returns nothing; it only checks that the join succeeded, that
            // subscriptionUntil is positive and that the nested devicePlan is valid, throwing
            // otherwise.
            if (!requireBoolean(response, "joined")) {
                throw new ApiException("response_invalid", 0);
            }
            requirePositiveLong(response, "subscriptionUntil");
            JSONObject plan = response.optJSONObject("devicePlan");
            if (plan == null) {
                throw new ApiException("response_invalid", 0);
            }
            // The owner flag and access state come from inside the plan object here, unlike
            // listDevices which takes them from the device list.
            parseDevicePlan(plan, requireBoolean(plan, "currentDeviceOwner"), requireAccessState(plan, "currentDeviceAccess"));
        } catch (JSONException e) {
            throw new ApiException(e, "request_invalid");
        }
    }

    public VpnApiClient registerDevice(String installId, String deviceName) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            // The id and name are sent as given, without the normalization or display checks
            // recoverDevice applies, and no token is sent.
            body.put("installId", installId);
            body.put("deviceName", deviceName);
            JSONObject response = sendRequest("POST", "/v1/devices", null, body, null);
            return new VpnApiClient(requireString(response, "accessToken"), requireString(response, "recoveryCode"));
        } catch (JSONException e) {
            throw new ApiException(e, "request_invalid");
        }
    }

    public void sendDiagnostic(String token, String value) throws ApiException {
        // The client version constant and the value are both checked against narrow patterns; the
        // value must be 1–240 characters from letters, digits, spaces and a fixed set of
        // punctuation.
        if (!"1.3.16".matches("[A-Za-z0-9._-]{1,32}") || value == null || !value.matches("[A-Za-z0-9 .,:;_()\\[\\]{}=\\-]{1,240}")) {
            throw new ApiException("diagnostic_invalid", 0);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("clientVersion", "1.3.16");
            body.put("diagnostic", value);
            // The reply body is not inspected; only a non-2xx status or transport failure raises
            // an error.
            sendRequest("POST", "/v1/diagnostics/xray-startup", token, body, null);
        } catch (JSONException e) {
            throw new ApiException(e, "request_invalid");
        }
    }

    public ServerCatalog listServers() throws ApiException {
        // The catalog is fetched without a token.
        JSONObject response = sendRequest("GET", "/v1/servers", null, null, null);
        String automaticServerId = requireString(response, "automaticServerId");
        JSONArray serversArray = response.optJSONArray("servers");
        // Between 1 and 64 servers are required, so an empty catalog is an error rather than an
        // empty result.
        if (serversArray == null || serversArray.length() == 0 || serversArray.length() > 64) {
            throw new ApiException("response_invalid", 0);
        }
        ArrayList<ServerEntry> servers = new ArrayList<>();
        HashSet<String> seenIds = new HashSet<>();
        for (int i = 0; i < serversArray.length(); i++) {
            JSONObject serverJson = serversArray.optJSONObject(i);
            if (serverJson == null) {
                throw new ApiException("response_invalid", 0);
            }
            String id = requireString(serverJson, "id");
            String name = requireString(serverJson, "name");
            String location = requireString(serverJson, "location");
            // Ids follow the same slug rule as fetchXrayConfig, so any listed id can be passed
            // there.
            if (id.matches("[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?") && name.length() <= 48 && location.length() <= 64) {
                String diagnosticsBaseUrl = serverJson.optString("diagnosticsUrl", "").trim();
                if (!diagnosticsBaseUrl.isEmpty()) {
                    // A nonblank diagnostics URL is validated here; the entry keeps the trimmed
                    // string.
                    normalizeBaseUrl(diagnosticsBaseUrl);
                }
                String country = serverJson.optString("countryCode", "").trim().toUpperCase(java.util.Locale.ROOT);
                // The country code is uppercased first, so "de" becomes "DE"; an empty code is
                // allowed.
                if (country.isEmpty() || country.matches("[A-Z]{2}")) {
                    serverJson.optBoolean("recommended", false);
                    ServerEntry server = new ServerEntry(id, name, location, country, diagnosticsBaseUrl);
                    if (seenIds.add(id)) {
                        servers.add(server);
                    } else {
                        throw new ApiException("response_invalid", 0);
                    }
                } else {
                    throw new ApiException("response_invalid", 0);
                }
            } else {
                throw new ApiException("response_invalid", 0);
            }
        }
        // The automatic server id must name one of the listed servers.
        if (seenIds.contains(automaticServerId)) {
            return new ServerCatalog(automaticServerId, Collections.unmodifiableList(servers));
        }
        throw new ApiException("response_invalid", 0);
    }

    public Subscription fetchSession(String token) throws ApiException {
        JSONObject response = sendRequest("GET", "/v1/session", token, null, null);
        boolean active = requireBoolean(response, "subscriptionActive");
        long expiresAt = requireNonNegativeLong(response, "subscriptionUntil");
        // Rejects an active subscription whose end time is 0; an inactive one may carry any end
        // time.
        if (!active || expiresAt != 0) {
            JSONObject plan = response.optJSONObject("plan");
            // With no plan object the tier comes from the active flag ("plus" or "free"); a plan
            // without a tier gives "" and is rejected below.
            String tier = plan == null ? active ? "plus" : "free" : plan.optString("tier", "");
            if ("free".equals(tier) || "trial".equals(tier) || "plus".equals(tier)) {
                ProviderChoice providerChoice;
                // An absent provider list yields the default providers marked as not explicit,
                // while a present list is marked explicit even if it filters down to nothing.
                if (!response.has("paymentProviders")) {
                    providerChoice = new ProviderChoice(PaymentUrls.DEFAULT_PROVIDERS, false);
                } else {
                    Object rawProviders = response.opt("paymentProviders");
                    if (rawProviders instanceof JSONArray) {
                        JSONArray providersArray = (JSONArray) rawProviders;
                        if (providersArray.length() > 8) {
                            throw new ApiException("response_invalid", 0);
                        }
                        ArrayList<String> normalized = new ArrayList<>();
                        HashSet<String> seen = new HashSet<>();
                        for (int i = 0; i < providersArray.length(); i++) {
                            Object value = providersArray.opt(i);
                            if (!(value instanceof String)) {
                                throw new ApiException("response_invalid", 0);
                            }
                            String provider = ((String) value).trim();
                            // Blank and duplicate entries are rejected before the known-provider
                            // filter, so ["x","x"] fails even though "x" would be dropped anyway.
                            if (provider.isEmpty() || !seen.add(provider)) {
                                throw new ApiException("response_invalid", 0);
                            }
                            if (PaymentUrls.isKnownProvider(provider)) {
                                normalized.add(provider);
                            }
                        }
                        boolean yookassa = false;
                        boolean cryptoBot = false;
                        Iterator<String> it = normalized.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            String provider = it.next();
                            if ("yookassa".equals(provider)) {
                                yookassa = true;
                            } else if ("crypto_bot".equals(provider)) {
                                cryptoBot = true;
                            }
                        }
                        // Only two specific codes are kept, always in the same order regardless of
                        // the order the server sent.
                        ArrayList<String> orderedProviders = new ArrayList<>(2);
                        if (yookassa) {
                            orderedProviders.add("yookassa");
                        }
                        if (cryptoBot) {
                            orderedProviders.add("crypto_bot");
                        }
                        providerChoice = new ProviderChoice(Collections.unmodifiableList(orderedProviders), true);
                    } else {
                        throw new ApiException("response_invalid", 0);
                    }
                }
                boolean peerConfigured = requireBoolean(response, "peerConfigured");
                String rawAddress = response.optString("networkAddress", "");
                String safeAddress = rawAddress == null ? "" : rawAddress.trim();
                // A blank address or the literal "unknown" becomes an empty string; anything else
                // only needs to fit 45 hex, colon and dot characters and is not parsed as an
                // address.
                if (safeAddress.isEmpty() || "unknown".equals(safeAddress)) {
                    safeAddress = "";
                } else if (safeAddress.length() > 45 || !safeAddress.matches("[0-9A-Fa-f:.]+")) {
                    throw new ApiException("response_invalid", 0);
                }
                JSONArray offersArray = response.optJSONArray("offers");
                List<Offer> parsedOffers;
                if (offersArray == null) {
                    parsedOffers = Collections.emptyList();
                } else {
                    // When present the offers list holds 1 to 3 entries with distinct codes.
                    if (offersArray.length() < 1 || offersArray.length() > 3) {
                        throw new ApiException("response_invalid", 0);
                    }
                    ArrayList<Offer> offers = new ArrayList<>();
                    HashSet<String> offerCodes = new HashSet<>();
                    for (int i = 0; i < offersArray.length(); i++) {
                        JSONObject offerObj = offersArray.optJSONObject(i);
                        if (offerObj == null) {
                            throw new ApiException("response_invalid", 0);
                        }
                        String code = requireString(offerObj, "code");
                        String amountRub = requireString(offerObj, "amountRub");
                        // A missing durationDays reads as 0 and a missing discountPercent as -1,
                        // so both fields are effectively required.
                        int days = offerObj.optInt("durationDays", 0);
                        int discount = offerObj.optInt("discountPercent", -1);
                        if (!code.matches("month|quarter|year") || !amountRub.matches("[1-9][0-9]{0,5}\\.[0-9]{2}") || days < 1 || days > 366 || discount < 0 || discount > 90 || !offerCodes.add(code)) {
                            throw new ApiException("response_invalid", 0);
                        }
                        offers.add(new Offer(code, discount, amountRub));
                    }
                    parsedOffers = Collections.unmodifiableList(offers);
                }
                JSONObject planJson = response.optJSONObject("devicePlan");
                // Without a devicePlan a fixed default plan of limit 5 with one used device and no
                // extras is returned, with the last flag false where parseDevicePlan sets it true.
                AccessLimits parsedDevicePlan = planJson == null ? new AccessLimits(5, 1, 0, 0L, true, "active", false) : parseDevicePlan(planJson, requireBoolean(planJson, "currentDeviceOwner"), requireAccessState(planJson, "currentDeviceAccess"));
                return new Subscription(active, expiresAt, peerConfigured, safeAddress, tier, parsedOffers, providerChoice.providers, providerChoice.explicit, parsedDevicePlan);
            }
            throw new ApiException("response_invalid", 0);
        }
        throw new ApiException("response_invalid", 0);
    }
}
