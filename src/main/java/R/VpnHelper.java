/*
 * Provides the static helpers and abstract callbacks behind a VPN client's settings, connection
 * setup and list scrolling. Most of the code checks user input, such as activation codes, package
 * names, domains and trojan or vless share URIs, and builds a proxy configuration JSON string from
 * it; all three URI parsers end in applyDirectDomainRouting, which adds the inbound, fallback
 * outbounds and optional direct-domain routing. Other helpers read display preferences from one
 * private SharedPreferences file, map subscription and device state to small integer codes, order
 * server candidates and summarise traffic counters. Still others compute RecyclerView scrollbar
 * metrics and find an emoji font's metadata table. Static fields cache reflection results and
 * feature probes for every caller, so after the first failing call, later calls take the fallback
 * path.
 */
package R;

import base.Component;

import app.billing.AccessLimits;
import app.billing.ApiException;
import app.billing.Invoice;
import app.billing.ReadingOrder;
import app.billing.Reading;
import app.billing.ServerEntry;
import app.billing.Subscription;

import androidx.emoji2.text.DefaultEmojiCompatConfig;


import ui.compat.MetadataTable;

import androidx.core.provider.FontRequest;


import androidx.core.os.LocaleListCompat;
import androidx.appcompat.app.AppCompatDelegate;

import catalog.ServerCatalog;

import androidx.activity.result.contract.ActivityResultContract;


import transition.GroupLayoutApi29;
import transition.ViewAlphaApi29;

import androidx.core.util.Preconditions;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Trace;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and implementing Component: the static helpers need no instance, while the instance
 * methods, the no-op defaults and the abstract callbacks are filled in by subclasses.
 */
public abstract class VpnHelper implements Component {
    /**
     * Name of the private preferences file that both readThemePreference and resolveAppLanguage
     * open; changing it makes previously stored theme and language values unreachable.
     */
    private static final String PREFS =
            "welnenix_vpn_" + "display";
    /**
     * Keys inside that preferences file; the stored values are the theme and language constants
     * below.
     */
    private static final String KEY_THEME = "theme";
    private static final String KEY_LANGUAGE = "language";
    /**
     * THEME_SYSTEM is never read from storage; it is the fallback readThemePreference returns for
     * a missing or unknown stored value.
     */
    private static final String THEME_SYSTEM = "system";
    private static final String THEME_LIGHT = "light";
    private static final String THEME_DARK = "dark";
    /**
     * Only these two language codes are accepted anywhere in the class; every other locale
     * resolves to one of them.
     */
    private static final String LANGUAGE_RU = "ru";
    private static final String LANGUAGE_EN = "en";

    /**
     * Upper length bound used by isValidPackageToken.
     */
    private static final int MAX_CLIENT_PACKAGE_LENGTH = 64;

    /**
     * Filled lazily by isTraceEnabled on releases before Q; a null isTagEnabledMethod means the
     * reflective lookup has not yet succeeded.
     */
    public static long traceTagApp;
    public static Method isTagEnabledMethod;
    /**
     * Starts true and is set false after the first NoSuchMethodError in suppressLayout; nothing
     * sets it back, so the probe fails at most once per process.
     */
    public static boolean suppressLayoutAvailable = true;
    /**
     * Shared by setTransitionAlpha and getTransitionAlpha, so a NoSuchMethodError in either one
     * switches both to the plain alpha property.
     */
    public static boolean transitionAlphaAvailable = true;
    /**
     * Reflective handle for setTransitionVisibility; it stays null when the lookup fails, and
     * viewFlagsFieldFetched keeps the lookup from running again.
     */
    public static Field viewFlagsField;
    public static boolean viewFlagsFieldFetched;

    /**
     * Exact, case-sensitive match, so null, "EN" or "en-US" all give false.
     */
    public static boolean isSupportedLanguage(String value) {
        return LANGUAGE_RU.equals(value) || LANGUAGE_EN.equals(value);
    }

    /**
     * The stored value is returned only when it is exactly light or dark; a missing, empty or
     * unknown value yields the system theme. Using the application context means every caller
     * reads the same preferences file.
     */
    public static String readThemePreference(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(KEY_THEME, null);
        if (THEME_LIGHT.equals(value) || THEME_DARK.equals(value)) {
            return value;
        }
        return THEME_SYSTEM;
    }

    /**
     * Resolves in three steps, stopping at the first that answers: a supported stored value, then
     * the first AppCompat per-app locale, then the first configuration locale or the JVM default.
     * Any language other than English maps to Russian, so with nothing stored and an app locale of
     * de-DE the result is "ru".
     */
    public static String resolveAppLanguage(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_LANGUAGE, null);
        if (isSupportedLanguage(stored)) {
            return stored;
        }

        // The per-app locale list is empty when none has been set, so the first element is read
        // only when the list is non-empty.
        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
        Locale appLocale = appLocales.isEmpty() ? null : appLocales.get(0);
        if (appLocale != null) {
            return LANGUAGE_EN.equalsIgnoreCase(appLocale.getLanguage()) ? LANGUAGE_EN : LANGUAGE_RU;
        }

        // The configuration list can be empty, in which case Locale.getDefault supplies the
        // language.
        LocaleListCompat systemLocales =
                LocaleListCompat.wrap(context.getResources().getConfiguration().getLocales());
        Locale systemLocale = systemLocales.isEmpty()
                ? null
                : systemLocales.get(0);
        if (systemLocale == null) {
            systemLocale = Locale.getDefault();
        }
        return LANGUAGE_EN.equalsIgnoreCase(systemLocale.getLanguage())
                ? LANGUAGE_EN
                : LANGUAGE_RU;
    }

    /**
     * Null gives an empty string. The input is trimmed and upper-cased with Locale.ROOT, so the
     * result does not depend on the device locale; dashes and whitespace are then dropped to count
     * the real characters.
     */
    public static String formatActivationCode(CharSequence value) {
        if (value == null) {
            return "";
        }

        String input = value.toString().trim().toUpperCase(Locale.ROOT);
        StringBuilder compact = new StringBuilder(20);
        for (int i = 0; i < input.length(); i++) {
            char character = input.charAt(i);
            if (character != '-' && !Character.isWhitespace(character)) {
                compact.append(character);
            }
        }

        // Anything other than exactly 20 characters is returned trimmed and upper-cased, with its
        // separators kept; for example "ab-c" gives "AB-C".
        if (compact.length() != 20) {
            return input;
        }

        // Capacity is 20 characters plus 4 dashes. A dash goes before indexes 4, 8, 12 and 16, so
        // "abcd efgh-ijkl mnop qrst" becomes "ABCD-EFGH-IJKL-MNOP-QRST".
        StringBuilder formatted = new StringBuilder(24);
        for (int i = 0; i < compact.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                formatted.append('-');
            }
            formatted.append(compact.charAt(i));
        }
        return formatted.toString();
    }

    /**
     * Accepts 6 to MAX_CLIENT_PACKAGE_LENGTH characters, all in the printable ASCII range from '!'
     * to '~'. Spaces, control characters and any non-ASCII character fail, and so does null.
     */
    public static boolean isValidPackageToken(String value) {
        if (value == null || value.length() < 6 || value.length() > MAX_CLIENT_PACKAGE_LENGTH) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < '!' || character > '~') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the trimmed name when it is 1 to 255 characters long and every dot-separated segment
     * is a Java identifier. Digits may follow the first character but may not start a segment, so
     * "com.app2" passes and "com.2app" fails. Failures throw IllegalArgumentException with a short
     * code as the message.
     */
    public static String validatePackageName(String value) {
        if (value == null) {
            throw new IllegalArgumentException("package_name_missing");
        }

        String normalized = value.trim();
        if (normalized.isEmpty() || normalized.length() > 255) {
            throw new IllegalArgumentException("package_name_invalid");
        }

        // The -1 limit keeps empty segments, so "a..b", ".a" and "a." all produce an empty segment
        // and are rejected.
        String[] segments = normalized.split("\\.", -1);
        for (String segment : segments) {
            if (segment.isEmpty()
                    || !Character.isJavaIdentifierStart(segment.charAt(0))) {
                throw new IllegalArgumentException("package_name_invalid");
            }
            for (int i = 1; i < segment.length(); i++) {
                if (!Character.isJavaIdentifierPart(segment.charAt(i))) {
                    throw new IllegalArgumentException("package_name_invalid");
                }
            }
        }
        return normalized;
    }

    /**
     * Turns user input into a lower-case ASCII host name or throws IllegalArgumentException with
     * domain_missing or domain_invalid. The steps run in order: trim, drop one trailing dot,
     * reject URL, port, wildcard and user-info characters, convert internationalised names to
     * ASCII, then check length, labels and the IPv4 form. For example " Example.COM. " gives
     * "example.com", and "localhost" fails because it has no dot.
     */
    public static String normalizeDomain(String value) {
        if (value == null) {
            throw new IllegalArgumentException("domain_missing");
        }

        String normalized = value.trim();
        // Only one trailing dot is removed, so "a.com.." keeps a dot and later fails on its empty
        // last label.
        if (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.isEmpty()
                || normalized.indexOf('/') >= 0
                || normalized.indexOf(':') >= 0
                || normalized.indexOf('*') >= 0
                || normalized.indexOf('@') >= 0) {
            throw new IllegalArgumentException("domain_invalid");
        }

        String ascii;
        try {
            // IDN.toASCII converts non-ASCII labels to their ACE form, and the STD3 flag makes it
            // reject characters outside letters, digits and hyphen, such as underscore. Its
            // IllegalArgumentException is rethrown with the uniform code and the cause kept.
            ascii = IDN.toASCII(
                    normalized,
                    IDN.USE_STD3_ASCII_RULES
            ).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("domain_invalid", error);
        }
        // The 253 limit applies to the ASCII form, since that is the form returned. indexOf('.')
        // <= 0 rejects both names without a dot (-1) and names starting with one (0).
        if (ascii.isEmpty() || ascii.length() > 253 || ascii.indexOf('.') <= 0) {
            throw new IllegalArgumentException("domain_invalid");
        }

        // Label rules: 1 to 63 characters, with no hyphen at either end. The empty-label check
        // catches inner double dots that survived the earlier trim.
        for (String label : ascii.split("\\.", -1)) {
            if (label.isEmpty()
                    || label.length() > 63
                    || label.charAt(0) == '-'
                    || label.charAt(label.length() - 1) == '-') {
                throw new IllegalArgumentException("domain_invalid");
            }
        }

        // Plain IPv4 addresses are rejected.
        String[] ipv4Labels = ascii.split("\\.", -1);
        if (ipv4Labels.length == 4) {
            boolean mayBeIpv4 = true;
            for (String label : ipv4Labels) {
                if (label.isEmpty() || label.length() > 3) {
                    mayBeIpv4 = false;
                    break;
                }
                int octet = 0;
                for (int i = 0; i < label.length(); i++) {
                    char character = label.charAt(i);
                    if (character < '0' || character > '9') {
                        mayBeIpv4 = false;
                        break;
                    }
                    // The value is built one digit at a time and checked after each digit; with at
                    // most three digits it cannot overflow.
                    octet = octet * 10 + character - '0';
                    if (octet > 255) {
                        mayBeIpv4 = false;
                        break;
                    }
                }
                if (!mayBeIpv4) {
                    break;
                }
            }
            if (mayBeIpv4) {
                throw new IllegalArgumentException("domain_invalid");
            }
        }
        return ascii;
    }

    public static String extractHost(String value) {
        if (value == null) {
            throw new IllegalArgumentException("domain_missing");
        }

        String normalized = value.trim();
        if (!normalized.contains("://")) {
            return normalizeDomain(normalized);
        }

        final URI uri;
        try {
            uri = new URI(normalized);
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("domain_invalid", error);
        }
        String scheme = uri.getScheme();
        if (scheme == null
                || (!"http".equalsIgnoreCase(scheme)
                        && !"https".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("domain_invalid");
        }

        // The raw authority is checked for '@' so that user info is refused even when the URI
        // parser would have split it off.
        String authority = uri.getRawAuthority();
        if (authority == null
                || authority.isEmpty()
                || authority.indexOf('@') >= 0) {
            throw new IllegalArgumentException("domain_invalid");
        }

        // getHost is non-null only when the URI parsed a server-based authority. getPort then
        // returns -1 when no port is present, which passes, while an authority ending in ':' with
        // an empty port is rejected explicitly.
        String host = uri.getHost();
        if (host != null) {
            if (authority.endsWith(":")) {
                throw new IllegalArgumentException("domain_invalid");
            }
            int port = uri.getPort();
            if (port == 0 || port > 0xffff) {
                throw new IllegalArgumentException("domain_invalid");
            }
            return normalizeDomain(host);
        }

        // Fallback for authorities the URI parser could not treat as host and port; the host is
        // split off by hand. Bracketed IPv6 literals are refused, and at most one colon is
        // allowed, so any other colon fails.
        if (authority.charAt(0) == '[') {
            throw new IllegalArgumentException("domain_invalid");
        }
        int separator = authority.lastIndexOf(':');
        if (separator >= 0) {
            if (authority.indexOf(':') != separator) {
                throw new IllegalArgumentException("domain_invalid");
            }
            String portText = authority.substring(separator + 1);
            if (portText.isEmpty()) {
                throw new IllegalArgumentException("domain_invalid");
            }
            int port = 0;
            for (int i = 0; i < portText.length(); i++) {
                char character = portText.charAt(i);
                if (character < '0' || character > '9') {
                    throw new IllegalArgumentException("domain_invalid");
                }
                // The port is built digit by digit and rejected as soon as it exceeds 65535, so a
                // long digit string cannot overflow the int. The later check also rejects port 0.
                port = port * 10 + character - '0';
                if (port > 0xffff) {
                    throw new IllegalArgumentException("domain_invalid");
                }
            }
            if (port == 0 || port > 0xffff) {
                throw new IllegalArgumentException("domain_invalid");
            }
            authority = authority.substring(0, separator);
        }
        return normalizeDomain(authority);
    }

    /**
     * Splits on '&' and then on the first '=', URL-decodes both sides (so '+' becomes a space) and
     * trims them. A part without '=' gets an empty value. Null or empty input gives an empty map,
     * and insertion order is kept. "a=1&b" gives {a=1, b=""}, while "a=1&a=2" or an empty key, as
     * in "&&", throws. Malformed percent escapes make URLDecoder throw IllegalArgumentException.
     */
    public static LinkedHashMap<String, String> parseQueryParams(String query) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }

        for (String part : query.split("&")) {
            String[] pair = part.split("=", 2);
            final String key;
            try {
                key = URLDecoder.decode(pair[0], "UTF-8").trim();
            } catch (UnsupportedEncodingException error) {
                throw new IllegalStateException("utf8_unavailable", error);
            }
            final String value;
            if (pair.length == 2) {
                try {
                    value = URLDecoder.decode(pair[1], "UTF-8").trim();
                } catch (UnsupportedEncodingException error) {
                    throw new IllegalStateException("utf8_unavailable", error);
                }
            } else {
                value = "";
            }
            // put returns the earlier value, which is never null because values are always
            // non-null strings, so a non-null return means a duplicate key. Keys are compared
            // after decoding and trimming, so "a" and "%61" collide.
            if (key.isEmpty() || result.put(key, value) != null) {
                throw new IllegalArgumentException("xray_profile_query_invalid");
            }
        }
        return result;
    }

    /**
     * Walks an OpenType font's table directory to the meta table, then finds the emoji data map in
     * it and returns a view positioned on its FlatBuffers-style root table. The work runs on a
     * duplicate, so the caller's buffer position and byte order stay unchanged. Failure at any
     * step throws IOException.
     */
    public static MetadataTable readMetadata(MappedByteBuffer mappedBuffer) throws IOException {
        ByteBuffer buffer = mappedBuffer.duplicate();
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(buffer.position() + 4);
        // The table count is an unsigned 16-bit value, and more than 100 tables is treated as
        // unreadable.
        int tableCount = buffer.getShort() & 0xffff;
        if (tableCount > 100) {
            throw new IOException("Cannot read metadata.");
        }
        ((Buffer) buffer).position(buffer.position() + 6);

        long metaOffset = -1L;
        for (int i = 0; i < tableCount; i++) {
            // Each 16-byte table record holds a tag, a checksum, an offset and a length; only the
            // tag and offset are kept, and the others are skipped.
            int tag = buffer.getInt();
            ((Buffer) buffer).position(buffer.position() + 4);
            // Masked to a long so that offsets above 2^31 stay positive.
            long offset = buffer.getInt() & 0xffffffffL;
            ((Buffer) buffer).position(buffer.position() + 4);
            // 'meta' table
            if (1835365473 == tag) {
                metaOffset = offset;
                break;
            }
        }

        if (metaOffset != -1L) {
            // The distance from the current position to the meta table, so the position lands on
            // the meta table's start.
            int skip = (int) (metaOffset - buffer.position());
            ((Buffer) buffer).position(buffer.position() + skip);
            ((Buffer) buffer).position(buffer.position() + 12);
            // The data-map count is read after the 12-byte meta header prefix. Each 12-byte record
            // holds a tag, an offset relative to the meta table, and a length that is read and
            // discarded.
            long dataMapCount = buffer.getInt() & 0xffffffffL;
            for (int i = 0; i < dataMapCount; i++) {
                int tag = buffer.getInt();
                long dataOffset = buffer.getInt() & 0xffffffffL;
                buffer.getInt();
                // 'Emji' or 'emji' data map
                if (1164798569 != tag && 1701669481 != tag) {
                    continue;
                }
                ((Buffer) buffer).position((int) (dataOffset + metaOffset));
                MetadataTable table = new MetadataTable();
                // The data map body is little-endian while the font directory is big-endian. The
                // switch must come after the jump and before the root offset is read.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // The absolute getInt leaves the position unchanged. The root table sits at the
                // current position plus the stored offset, and its vtable sits at the root minus
                // the signed offset stored at the root.
                int rootOffset = buffer.position() + buffer.getInt(buffer.position());
                table.buffer = buffer;
                table.position = rootOffset;
                int vtableStart = table.vtableStart = rootOffset - buffer.getInt(rootOffset);
                table.vtableSize = table.buffer.getShort(vtableStart);
                return table;
            }
        }
        // Reached when there is no meta table or none of its data maps has an emoji tag.
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Returns the trimmed value; null or whitespace-only input throws with the caller's error
     * code, so each required field reports its own code.
     */
    public static String requireNonBlank(String value, String error) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(error);
        }
        return value.trim();
    }

    /**
     * True only for HTTP 401 whose message is none of the three listed codes; any other status, or
     * a 401 carrying one of those codes, is not retryable.
     */
    public static boolean isRetryableAuthError(ApiException error) {
        return error.code == HttpURLConnection.HTTP_UNAUTHORIZED
                && !"client_update_required".equals(error.message)
                && !"device_revoked".equals(error.message)
                && !"device_slot_inactive".equals(error.message);
    }

    /**
     * On Q and later the call is made directly. Below Q it is tried until a NoSuchMethodError
     * clears suppressLayoutAvailable, after which the method does nothing.
     */
    public static void suppressLayout(ViewGroup group, boolean suppress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GroupLayoutApi29.suppressLayout(group, suppress);
        } else if (suppressLayoutAvailable) {
            try {
                GroupLayoutApi29.suppressLayout(group, suppress);
            } catch (NoSuchMethodError error) {
                suppressLayoutAvailable = false;
            }
        }
    }

    /**
     * Reads one attribute from the platform activity animation style and returns -1 when it is not
     * set. The TypedArray is recycled only after the id has been read, since it cannot be used
     * afterwards.
     */
    public static int getAnimationResource(Context context, int attribute) {
        TypedArray array = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{attribute});
        int resourceId = array.getResourceId(0, -1);
        array.recycle();
        return resourceId;
    }

    /**
     * Wraps a single proxy outbound into a complete Xray configuration with a tun inbound, the
     * proxy, a freedom "direct" outbound and a blackhole "block" outbound. With no direct domains,
     * there is no sniffing and no routing section, so all tun traffic goes to the proxy. A null
     * set throws, and any invalid domain throws from normalizeDomain.
     */
    public static JSONObject applyDirectDomainRouting(
            JSONObject onlyOutbound,
            SortedSet<String> directDomains
    ) throws JSONException {
        if (directDomains == null) {
            throw new IllegalArgumentException("direct_domains_missing");
        }

        // A TreeSet holds the normalised forms, so "A.com" and "a.com." count once and the output
        // order is sorted, not the caller's order.
        TreeSet<String> normalizedDomains = new TreeSet<>();
        for (String domain : directDomains) {
            normalizedDomains.add(normalizeDomain(domain));
            // The size is checked after each insert, so up to 64 distinct normalised domains pass
            // and the 65th throws.
            if (normalizedDomains.size() > 64) {
                throw new IllegalArgumentException("too_many_direct_domains");
            }
        }

        JSONObject inbound = new JSONObject()
                .put("tag", "tun")
                .put("protocol", "tun")
                .put("settings", new JSONObject()
                        .put("name", "xray0")
                        .put("mtu", 1500)
                        .put("userLevel", 0));
        // Sniffing is enabled only together with domain rules. routeOnly makes the sniffed domain
        // used for routing decisions without replacing the connection's destination.
        if (!normalizedDomains.isEmpty()) {
            inbound.put("sniffing", new JSONObject()
                    .put("enabled", true)
                    .put("destOverride", new JSONArray()
                            .put("http")
                            .put("tls")
                            .put("quic"))
                    .put("routeOnly", true));
        }

        JSONObject document = new JSONObject()
                .put("log", new JSONObject().put("loglevel", "warning"))
                .put("policy", new JSONObject().put("system", new JSONObject()
                        .put("statsOutboundUplink", true)
                        .put("statsOutboundDownlink", true)))
                .put("inbounds", new JSONArray().put(inbound))
                .put("outbounds", new JSONArray()
                        .put(onlyOutbound)
                        .put(new JSONObject()
                                .put("tag", "direct")
                                .put("protocol", "freedom"))
                        .put(new JSONObject()
                                .put("tag", "block")
                                .put("protocol", "blackhole")));

        if (!normalizedDomains.isEmpty()) {
            JSONArray domains = new JSONArray();
            // The "domain:" prefix makes an Xray rule match the domain and all its subdomains. The
            // single rule applies only to traffic from the tun inbound.
            for (String domain : normalizedDomains) {
                domains.put("domain:" + domain);
            }
            document.put("routing", new JSONObject()
                    .put("domainStrategy", "AsIs")
                    .put("rules", new JSONArray().put(new JSONObject()
                            .put("type", "field")
                            .put("inboundTag", new JSONArray().put("tun"))
                            .put("domain", domains)
                            .put("outboundTag", "direct"))));
        }
        return document;
    }

    /**
     * Null or empty input gives an empty array. The value is split on commas with empty entries
     * kept, limited to 8 entries, and each trimmed entry must be 1 to 64 of the listed characters.
     * "h2, http/1.1" gives ["h2","http/1.1"], while "h2," fails on its empty last entry.
     */
    public static JSONArray parseAlpnList(String value) {
        JSONArray result = new JSONArray();
        if (value == null || value.isEmpty()) {
            return result;
        }

        String[] parts = value.split(",", -1);
        if (parts.length > 8) {
            throw new IllegalArgumentException("xray_profile_alpn_invalid");
        }
        for (String part : parts) {
            String normalized = part.trim();
            if (!normalized.matches("[A-Za-z0-9._/-]{1,64}")) {
                throw new IllegalArgumentException("xray_profile_alpn_invalid");
            }
            result.put(normalized);
        }
        return result;
    }

    /**
     * Must be matched by Trace.endSection on the same thread; a null name throws
     * NullPointerException at the length check.
     */
    public static void beginTraceSection(String name) {
        // Section names longer than 127 characters are cut.
        Trace.beginSection(name.length() > 127 ? name.substring(0, 127) : name);
    }

    /**
     * Builds a trojan outbound over plain TCP with no header, wrapped in TLS, and passes it to
     * applyDirectDomainRouting. alpn must be non-null, and it is written only when it has entries,
     * so an empty list leaves ALPN to the client default.
     */
    public static JSONObject buildTrojanOutbound(
            String host,
            int port,
            String password,
            String serverName,
            String fingerprint,
            JSONArray alpn,
            SortedSet<String> directDomains
    ) throws JSONException {
        JSONObject tls = new JSONObject()
                .put("serverName", serverName)
                .put("fingerprint", fingerprint);
        if (alpn.length() > 0) {
            tls.put("alpn", alpn);
        }

        return applyDirectDomainRouting(
                new JSONObject()
                        .put("tag", "welnenix-proxy")
                        .put("protocol", "trojan")
                        .put("settings", new JSONObject().put("servers", new JSONArray().put(
                                new JSONObject()
                                        .put("address", host)
                                        .put("port", port)
                                        .put("password", password)
                        )))
                        .put("streamSettings", new JSONObject()
                                .put("network", "tcp")
                                .put("tcpSettings", new JSONObject().put(
                                        "header", new JSONObject().put("type", "none")))
                                .put("security", "tls")
                                .put("tlsSettings", tls)),
                directDomains);
    }

    /**
     * Parses a trojan share URI into a configuration string. It needs a password in the user info,
     * a host, an explicit port, and the security, type, fp and sni query parameters; only the
     * fixed values checked below are accepted. Every failure surfaces as IllegalArgumentException
     * with a short code.
     */
    public static String trojanUriToConfig(
            String shareUri,
            SortedSet<String> directDomains
    ) {
        try {
            URI uri = new URI(shareUri);
            if (!"trojan".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException("xray_profile_scheme_invalid");
            }

            // getUserInfo returns the percent-decoded user info, so an encoded password reaches
            // the configuration in plain form.
            String password = requireNonBlank(uri.getUserInfo(), "xray_profile_password_invalid");
            String host = requireNonBlank(uri.getHost(), "xray_profile_host_invalid");
            // getPort returns -1 when the URI has no port, so an omitted port fails here too.
            int port = uri.getPort();
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("xray_profile_port_invalid");
            }

            LinkedHashMap<String, String> query = parseQueryParams(uri.getRawQuery());
            String security = requireNonBlank(
                    query.get("security"),
                    "xray_profile_security_invalid"
            );
            String network = requireNonBlank(
                    query.get("type"),
                    "xray_profile_network_invalid"
            );
            String fingerprint = requireNonBlank(
                    query.get("fp"),
                    "xray_profile_fingerprint_invalid"
            );
            String serverName = requireNonBlank(
                    query.get("sni"),
                    "xray_profile_sni_invalid"
            );

            String header = query.get("headerType");
            // Only TLS over TCP with the "edge" fingerprint is accepted. Host and sni are limited
            // to 1 to 253 letters, digits, dots and hyphens, and the password to 512 characters;
            // one shared code covers all of these.
            if (!"tls".equals(security)
                    || !"tcp".equals(network)
                    || !"edge".equals(fingerprint)
                    || password.length() > 512
                    || !host.matches("[A-Za-z0-9.-]{1,253}")
                    || !serverName.matches("[A-Za-z0-9.-]{1,253}")) {
                throw new IllegalArgumentException("xray_profile_invalid");
            }
            // headerType is optional, but when present it must be "none", matching the fixed TCP
            // header the builder writes.
            if (header != null && !"none".equals(header)) {
                throw new IllegalArgumentException("xray_profile_header_invalid");
            }

            return buildTrojanOutbound(
                    host,
                    port,
                    password,
                    serverName,
                    fingerprint,
                    parseAlpnList(query.get("alpn")),
                    directDomains
            ).toString();
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (JSONException error) {
            throw new IllegalArgumentException("xray_configuration_invalid", error);
        } catch (Exception error) {
            throw new IllegalArgumentException("xray_profile_invalid", error);
        }
    }

    /**
     * Builds a VLESS outbound over TCP secured with REALITY and passes it to
     * applyDirectDomainRouting. flow must be non-null, and an empty string leaves the user's flow
     * field out. The show flag is always written as false.
     */
    public static JSONObject buildVlessRealityOutbound(
            String host,
            int port,
            String uuid,
            String flow,
            String serverName,
            String publicKey,
            String shortId,
            String fingerprint,
            String spiderX,
            SortedSet<String> directDomains
    ) throws JSONException {
        JSONObject user = new JSONObject()
                .put("id", uuid)
                .put("encryption", "none");
        if (!flow.isEmpty()) {
            user.put("flow", flow);
        }

        return applyDirectDomainRouting(
                new JSONObject()
                        .put("tag", "welnenix-proxy")
                        .put("protocol", "vless")
                        .put("settings", new JSONObject().put("vnext", new JSONArray().put(
                                new JSONObject()
                                        .put("address", host)
                                        .put("port", port)
                                        .put("users", new JSONArray().put(user))
                        )))
                        .put("streamSettings", new JSONObject()
                                .put("network", "tcp")
                                .put("tcpSettings", new JSONObject().put(
                                        "header", new JSONObject().put("type", "none")))
                                .put("security", "reality")
                                .put("realitySettings", new JSONObject()
                                        .put("show", false)
                                        .put("serverName", serverName)
                                        .put("fingerprint", fingerprint)
                                        .put("publicKey", publicKey)
                                        .put("shortId", shortId)
                                        .put("spiderX", spiderX))),
                directDomains);
    }

    /**
     * Parses a vless REALITY share URI. Seven query parameters are required, and flow, spx and
     * headerType are optional. Errors follow the same code scheme as trojanUriToConfig.
     */
    public static String vlessRealityUriToConfig(
            String shareUri,
            SortedSet<String> directDomains
    ) {
        try {
            URI uri = new URI(shareUri);
            if (!"vless".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException("xray_profile_scheme_invalid");
            }

            String uuid = requireNonBlank(uri.getUserInfo(), "xray_profile_id_invalid");
            String host = requireNonBlank(uri.getHost(), "xray_profile_host_invalid");
            int port = uri.getPort();
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("xray_profile_port_invalid");
            }

            LinkedHashMap<String, String> query = parseQueryParams(uri.getRawQuery());
            String security = requireNonBlank(
                    query.get("security"),
                    "xray_profile_security_invalid"
            );
            String network = requireNonBlank(
                    query.get("type"),
                    "xray_profile_network_invalid"
            );
            String encryption = requireNonBlank(
                    query.get("encryption"),
                    "xray_profile_encryption_invalid"
            );
            String fingerprint = requireNonBlank(
                    query.get("fp"),
                    "xray_profile_fingerprint_invalid"
            );
            String serverName = requireNonBlank(
                    query.get("sni"),
                    "xray_profile_sni_invalid"
            );
            String publicKey = requireNonBlank(
                    query.get("pbk"),
                    "xray_profile_public_key_invalid"
            );
            String shortId = requireNonBlank(
                    query.get("sid"),
                    "xray_profile_short_id_invalid"
            );

            String header = query.get("headerType");
            String flow = query.get("flow");
            String spiderX = query.get("spx");
            // The id is checked only as 36 hex digits and hyphens in any arrangement, the public
            // key as 43 base64url characters, and the short id as 1 to 16 hex digits. security,
            // type, encryption and fp must match exact values.
            if (!"reality".equals(security)
                    || !"tcp".equals(network)
                    || !"none".equals(encryption)
                    || !"edge".equals(fingerprint)
                    || !uuid.matches("[0-9a-fA-F-]{36}")
                    || !publicKey.matches("[A-Za-z0-9_-]{43}")
                    || !shortId.matches("[0-9a-fA-F]{1,16}")
                    || !serverName.matches("[A-Za-z0-9.-]{1,253}")) {
                throw new IllegalArgumentException("xray_profile_invalid");
            }
            // Absent flow is allowed, but a present one must be exactly xtls-rprx-vision.
            if (flow != null && !"xtls-rprx-vision".equals(flow)) {
                throw new IllegalArgumentException("xray_profile_flow_invalid");
            }
            if (header != null && !"none".equals(header)) {
                throw new IllegalArgumentException("xray_profile_header_invalid");
            }

            return buildVlessRealityOutbound(
                    host,
                    port,
                    uuid,
                    flow == null ? "" : flow,
                    serverName,
                    publicKey,
                    shortId,
                    fingerprint,
                    spiderX == null ? "/" : spiderX,
                    directDomains
            ).toString();
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (JSONException error) {
            throw new IllegalArgumentException("xray_configuration_invalid", error);
        } catch (Exception error) {
            throw new IllegalArgumentException("xray_profile_invalid", error);
        }
    }

    /**
     * Parses a vless WebSocket share URI, but accepts only one fixed endpoint: port 443 and a
     * single hard-coded host name that also must be the sni and the Host header, plus a fixed
     * path. The outbound is built inline, with WebSocket over TLS, no flow and no header setting.
     */
    public static String vlessWsUriToConfig(
            String shareUri,
            SortedSet<String> directDomains
    ) {
        try {
            URI uri = new URI(shareUri);
            if (!"vless".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException("xray_profile_scheme_invalid");
            }

            String uuid = requireNonBlank(uri.getUserInfo(), "xray_profile_id_invalid");
            String host = requireNonBlank(uri.getHost(), "xray_profile_host_invalid");
            int port = uri.getPort();

            LinkedHashMap<String, String> query = parseQueryParams(uri.getRawQuery());
            String security = requireNonBlank(
                    query.get("security"),
                    "xray_profile_security_invalid"
            );
            String network = requireNonBlank(
                    query.get("type"),
                    "xray_profile_network_invalid"
            );
            String encryption = requireNonBlank(
                    query.get("encryption"),
                    "xray_profile_encryption_invalid"
            );
            String fingerprint = requireNonBlank(
                    query.get("fp"),
                    "xray_profile_fingerprint_invalid"
            );
            String serverName = requireNonBlank(
                    query.get("sni"),
                    "xray_profile_sni_invalid"
            );
            String hostHeader = requireNonBlank(
                    query.get("host"),
                    "xray_profile_host_header_invalid"
            );
            String path = requireNonBlank(
                    query.get("path"),
                    "xray_profile_path_invalid"
            );

            // Because the port must equal 443, the general 1 to 65535 range check used by the
            // other parsers is not needed here.
            if (port != 443
                    || !"vpn.service.example".equals(host)
                    || !"tls".equals(security)
                    || !"ws".equals(network)
                    || !"none".equals(encryption)
                    || !"edge".equals(fingerprint)
                    || !uuid.matches("[0-9a-fA-F-]{36}")
                    || !"vpn.service.example".equals(serverName)
                    || !"vpn.service.example".equals(hostHeader)
                    || !"/edge-v1".equals(path)) {
                throw new IllegalArgumentException("xray_profile_invalid");
            }

            JSONObject user = new JSONObject()
                    .put("id", uuid)
                    .put("encryption", "none");
            return applyDirectDomainRouting(
                    new JSONObject()
                            .put("tag", "welnenix-proxy")
                            .put("protocol", "vless")
                            .put("settings", new JSONObject().put("vnext", new JSONArray().put(
                                    new JSONObject()
                                            .put("address", host)
                                            .put("port", port)
                                            .put("users", new JSONArray().put(user))
                            )))
                            .put("streamSettings", new JSONObject()
                                    .put("network", "ws")
                                    .put("security", "tls")
                                    .put("wsSettings", new JSONObject()
                                            .put("path", path)
                                            .put("headers", new JSONObject().put("Host", hostHeader)))
                                    .put("tlsSettings", new JSONObject()
                                            .put("serverName", serverName)
                                            .put("fingerprint", fingerprint))),
                    directDomains).toString();
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (JSONException error) {
            throw new IllegalArgumentException("xray_configuration_invalid", error);
        } catch (Exception error) {
            throw new IllegalArgumentException("xray_profile_invalid", error);
        }
    }

    /**
     * A null offerCode matches any record's offer code. productCode and providerCode must not be
     * null.
     */
    public static boolean matchesInvoice(
            String productCode,
            String offerCode,
            String providerCode,
            Invoice record
    ) {
        // The record's fields are compared as arguments to equals, so a null field in the record
        // just fails to match instead of throwing.
        boolean sameOffer = offerCode == null || offerCode.equals(record.period);
        return productCode.equals(record.productId)
                && sameOffer
                && providerCode.equals(record.provider);
    }

    /**
     * An explicit id is returned alone. "auto" expands to the recommended id followed by the other
     * catalog ids in catalog order, then sorted with ReadingOrder using the cooldown map and the
     * current time. List.sort is stable, so entries that compare equal keep the recommended-first
     * order. A null or empty catalog yields just "auto", and the list returned cannot be modified.
     */
    public static List<String> buildServerCandidates(
            String requestedId,
            ServerCatalog listing,
            HashMap<String, Reading> failedEndpointCooldownUntilMs,
            long nowMs
    ) {
        if (!"auto".equals(requestedId)) {
            return Collections.singletonList(requestedId);
        }
        if (listing != null) {
            List<ServerEntry> servers = listing.servers;
            if (!servers.isEmpty()) {
                List<String> candidates = new ArrayList<>(servers.size());
                String recommendedId = listing.recommendedId;
                // The recommended id is added without checking that any entry has it; the loop
                // skips entries with that id so it never appears twice.
                candidates.add(recommendedId);
                for (ServerEntry server : servers) {
                    if (!server.id.equals(recommendedId)) {
                        candidates.add(server.id);
                    }
                }
                candidates.sort(
                        new ReadingOrder(failedEndpointCooldownUntilMs, nowMs));
                return Collections.unmodifiableList(candidates);
            }
        }
        return Collections.singletonList("auto");
    }

    /**
     * Scrollbar thumb size. It is 0 when nothing is laid out or either child is null. Otherwise it
     * is the inclusive count of adapter positions between the two children, so positions 3 and 7
     * give 5, or in smooth mode their pixel span capped at the total space.
     */
    public static int computeScrollExtent(
            RecyclerView.State state,
            OrientationHelper orientationHelper,
            View startChild,
            View endChild,
            RecyclerView.LayoutManager layoutManager,
            boolean smoothScrollbarEnabled
    ) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0
                || startChild == null || endChild == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        }

        int laidOutArea = orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild);
        int totalSpace = orientationHelper.getTotalSpace();
        return Math.min(totalSpace, laidOutArea);
    }

    /**
     * Scrollbar thumb position, with the same zero cases as the extent. It counts the items before
     * the first visible one: in reverse layout these come after the highest position, so 100 items
     * with max position 14 give 85, and in normal layout they are the lowest position. Non-smooth
     * mode returns that count.
     */
    public static int computeScrollOffset(
            RecyclerView.State state,
            OrientationHelper orientationHelper,
            View startChild,
            View endChild,
            RecyclerView.LayoutManager layoutManager,
            boolean smoothScrollbarEnabled,
            boolean reverseLayout
    ) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0
                || startChild == null || endChild == null) {
            return 0;
        }

        // The min and max make the result independent of which child comes first in layout order.
        int minPosition = Math.min(
                layoutManager.getPosition(startChild),
                layoutManager.getPosition(endChild)
        );
        int maxPosition = Math.max(
                layoutManager.getPosition(startChild),
                layoutManager.getPosition(endChild)
        );
        int itemsBeforeFirstItem = reverseLayout
                ? Math.max(0, state.getItemCount() - maxPosition - 1)
                : Math.max(0, minPosition);
        if (!smoothScrollbarEnabled) {
            return itemsBeforeFirstItem;
        }

        int laidOutArea = Math.abs(orientationHelper.getDecoratedEnd(endChild)
                - orientationHelper.getDecoratedStart(startChild));
        int laidOutRange = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        // Average pixels per laid-out item. Example: items 10 to 14 over 500 px give 100, so the
        // offset is 1000 plus how far the first endChild starts before the padding edge.
        float average = laidOutArea / (float) laidOutRange;
        return Math.round(
                itemsBeforeFirstItem * average
                        + (orientationHelper.getStartAfterPadding() - orientationHelper.getDecoratedStart(startChild))
        );
    }

    /**
     * Scrollbar track length. Non-smooth mode returns the item count. Smooth mode estimates the
     * pixels of all items from the visible average, so 500 px over 5 visible items with 100 items
     * gives 10000; the float result is truncated to int.
     */
    public static int computeScrollRange(
            RecyclerView.State state,
            OrientationHelper orientationHelper,
            View startChild,
            View endChild,
            RecyclerView.LayoutManager layoutManager,
            boolean smoothScrollbarEnabled
    ) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0
                || startChild == null || endChild == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            return state.getItemCount();
        }
        int laidOutArea = orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild);
        int laidOutRange = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        return (int) ((float) laidOutArea / laidOutRange * state.getItemCount());
    }

    /**
     * Returns a two-letter code of uppercase A to Z, or "" when there is none. The stored code
     * must be non-null. A lowercase or three-letter value such as "de" or "DEU" gives "", since no
     * case conversion is applied to the code.
     */
    public static String countryCode(ServerEntry server) {
        String code = server.countryCode;
        if (code.isEmpty()) {
            // Servers without a code are recognised as German by their name or location.
            String text = (server.name + " " + server.location).toLowerCase(Locale.ROOT);
            if (!text.contains("\u0433\u0435\u0440\u043c\u0430\u043d\u0438") && !text.contains("germany")
                    && !text.contains("deutschland") && !text.contains("frankfurt")) {
                code = "";
            } else {
                code = "DE";
            }
        }
        if (code.length() != 2) {
            return "";
        }
        // Subtracting 'A' maps A to Z onto 0 to 25, so a single range check per character rejects
        // digits, lowercase and non-ASCII letters.
        int first = code.charAt(0) - 'A';
        int second = code.charAt(1) - 'A';
        if (first >= 0 && first <= 25 && second >= 0 && second <= 25) {
            return code;
        }
        return "";
    }

    /**
     * Finds an emoji font provider for the LOAD_EMOJI_FONT action, keeps the first one whose app
     * has the system flag, and builds a font request signed by that package's certificates. It
     * returns null when no system provider exists or its package cannot be found, so callers must
     * handle null. On P and later the API 28 helper reads the signing signatures.
     */
    public static FontRequestEmojiCompatConfig createEmojiConfig(Context context) {
        DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper signatureHelper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28() : new DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper();
        PackageManager packageManager = context.getPackageManager();
        Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider");
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");

        // The first provider that belongs to a system app is used.
        ProviderInfo providerInfo = null;
        for (ResolveInfo resolveInfo : packageManager.queryIntentContentProviders(intent, 0)) {
            ProviderInfo candidate = resolveInfo.providerInfo;
            if (candidate == null) {
                continue;
            }
            ApplicationInfo applicationInfo = candidate.applicationInfo;
            if (applicationInfo != null
                    && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                providerInfo = candidate;
                break;
            }
        }

        FontRequest fontRequest;
        if (providerInfo != null) {
            try {
                String authority = providerInfo.authority;
                String packageName = providerInfo.packageName;
                Signature[] signatures = signatureHelper.getSigningSignatures(packageManager, packageName);
                ArrayList<byte[]> certificates = new ArrayList<>();
                for (Signature signature : signatures) {
                    certificates.add(signature.toByteArray());
                }
                // All the package's certificates form a single set, so the font request is tied to
                // that provider's signing identity.
                List<List<byte[]>> certificateSets = Collections.singletonList(certificates);
                fontRequest = new FontRequest(authority, packageName, "emojicompat-emoji-font", certificateSets);
            } catch (PackageManager.NameNotFoundException error) {
                // Log.wtf records the missing package, but the method still returns null instead
                // of throwing.
                Log.wtf("emoji2.text.DefaultEmojiConfig", error);
                fontRequest = null;
            }
        } else {
            fontRequest = null;
        }
        return fontRequest != null ? new FontRequestEmojiCompatConfig(context, fontRequest) : null;
    }

    /**
     * 1 means no subscription, 2 active and 3 present but inactive.
     */
    public static int toAccessState(Subscription subscription) {
        if (subscription == null) {
            return 1;
        }
        return subscription.active ? 2 : 3;
    }

    /**
     * Checks in a fixed order: device auth error codes override everything, then a missing
     * subscription gives 1, then the limits status. Revoked gives 4, inactive slot 3, "active" 2,
     * and any other status 1. limits must be non-null whenever a subscription is given.
     */
    public static int resolveDeviceState(
            Subscription subscription,
            String deviceAuthError
    ) {
        if ("device_revoked".equals(deviceAuthError)) {
            return 4;
        }
        if ("device_slot_inactive".equals(deviceAuthError)) {
            return 3;
        }
        if (subscription == null) {
            return 1;
        }
        AccessLimits limits = subscription.limits;
        if ("device_revoked".equals(limits.status)) {
            return 4;
        }
        if ("device_slot_inactive".equals(limits.status)) {
            return 3;
        }
        return "active".equals(limits.status) ? 2 : 1;
    }

    /**
     * Reads records of the form "tag,direction,value" separated by ";". Only the welnenix-proxy tag
     * counts. The largest value per direction is kept, so repeated records are not summed.
     * Example: "welnenix-proxy,uplink,120;welnenix-proxy,uplink,80" gives
     * "outbound_tx=120,outbound_rx=0".
     */
    public static String buildTrafficStats(String outboundStats) {
        long maxUplink = 0L;
        long maxDownlink = 0L;
        if (outboundStats != null) {
            for (String record : outboundStats.split(";")) {
                // The -1 limit keeps a trailing empty field, so "tag,uplink," still has three
                // fields; its empty value fails to parse and contributes zero.
                String[] fields = record.split(",", -1);
                if (fields.length != 3 || !"welnenix-proxy".equals(fields[0])) {
                    continue;
                }
                long value = 0L;
                try {
                    // Negative counters are clamped to zero, so they can never lower a maximum.
                    value = Math.max(0L, Long.parseLong(fields[2]));
                } catch (NumberFormatException error) {
                    // malformed counters count as zero
                }
                // Records with any direction other than uplink or downlink are skipped.
                if ("uplink".equals(fields[1])) {
                    maxUplink = Math.max(maxUplink, value);
                } else if ("downlink".equals(fields[1])) {
                    maxDownlink = Math.max(maxDownlink, value);
                }
            }
        }
        return "outbound_tx=" + maxUplink + ",outbound_rx=" + maxDownlink;
    }

    /**
     * Calls the platform's static emoji consistency method by reflection and returns its set. Any
     * failure, including a missing class on older releases, a null result, or any element that is
     * not an int array, gives an empty set, so callers get either the whole platform set or
     * nothing.
     */
    public static Set emojiConsistencySet() {
        try {
            Object result = Class.forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet")
                    .invoke(null);
            if (result == null) {
                return Collections.emptySet();
            }
            Set set = (Set) result;
            for (Object entry : set) {
                if (!(entry instanceof int[])) {
                    return Collections.emptySet();
                }
            }
            return set;
        } catch (Throwable error) {
            return Collections.emptySet();
        }
    }

    /**
     * On Q and later the public Trace API answers directly. Earlier releases use reflection on the
     * hidden tag check, caching the tag value and method in static fields after the first
     * successful lookup. An exception thrown inside the invoked method is unwrapped and rethrown,
     * while a failed lookup is logged and reported as false and is retried on the next call.
     */
    public static boolean isTraceEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Trace.isEnabled();
        }
        boolean enabled;
        try {
            // The method is assigned after the tag is read, so a non-null method also means
            // traceTagApp holds its value.
            if (isTagEnabledMethod == null) {
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", long.class);
            }
            enabled = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception error) {
            if (error instanceof InvocationTargetException) {
                // Runtime exceptions from the invoked method are rethrown as they are; checked
                // ones are wrapped in a RuntimeException.
                Throwable cause = error.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", error);
            enabled = false;
        }
        return enabled;
    }

    /**
     * Uses the API 29 transition alpha call until a NoSuchMethodError clears the shared flag.
     * After that, and from then on, it sets the view's ordinary alpha.
     */
    public void setTransitionAlpha(View view, float alpha) {
        if (transitionAlphaAvailable) {
            try {
                ViewAlphaApi29.setTransitionAlpha(view, alpha);
                return;
            } catch (NoSuchMethodError error) {
                transitionAlphaAvailable = false;
            }
        }
        view.setAlpha(alpha);
    }

    /**
     * Writes visibility bits straight into the view's flags field without calling setVisibility.
     * The field lookup runs once; the fetched flag is set even when it fails, and in that case
     * every call does nothing.
     */
    public void setTransitionVisibility(View view, int visibility) {
        if (!viewFlagsFieldFetched) {
            try {
                viewFlagsField = View.class.getDeclaredField("mViewFlags");
                viewFlagsField.setAccessible(true);
            } catch (NoSuchFieldException error) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ");
            }
            viewFlagsFieldFetched = true;
        }
        if (viewFlagsField != null) {
            try {
                int flags = viewFlagsField.getInt(view);
                // & binds before |, so this keeps the existing flags outside the mask and ORs in
                // the new visibility bits.
                viewFlagsField.setInt(view, visibility | flags & ~0xc);
            } catch (IllegalAccessException error) {
                // flags stay unchanged
            }
        }
    }

    /**
     * The default null means there is no synchronous result, so the contract's intent is launched
     * as usual.
     */
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
        return null;
    }

    /**
     * Returns the API 29 transition alpha while available; once the shared flag is cleared it
     * returns the plain view alpha.
     */
    public float getTransitionAlpha(View view) {
        if (transitionAlphaAvailable) {
            try {
                return ViewAlphaApi29.getTransitionAlpha(view);
            } catch (NoSuchMethodError error) {
                transitionAlphaAvailable = false;
            }
        }
        return view.getAlpha();
    }

    public abstract void onFailed(Throwable error);

    public abstract View onFindViewById(int id);

    public abstract boolean isEnabled();

    /**
     * No-op by default, so subclasses that do not need the loaded metadata repository can ignore
     * it.
     */
    public void onLoaded(MetadataRepo repository) {
    }

    public abstract Object parseResult(int resultCode, Intent data);

    public abstract void setAllCaps(boolean allCaps);

    public abstract void setEnabled(boolean enabled);

    /**
     * The default gives no intent; subclasses that act as a launch contract must override it.
     */
    public Intent createIntent(Context context, Object input) {
        return null;
    }

    public abstract InputFilter[] getFilters(InputFilter[] filters);
}
