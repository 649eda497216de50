/*
 * Decides whether a payment URL may be opened for a given provider. Only two provider ids are
 * recognised. A URL passes only if it is short, untrimmed-free, hierarchical HTTPS on the default
 * port, and its host exactly equals one allowed for that provider.
 */
package app.billing;

import java.net.URI;
import java.util.Collections;
import java.util.List;

public abstract class PaymentUrls {
    /**
     * A one-element list, so add and remove calls on it throw.
     */
    public static final List DEFAULT_PROVIDERS = Collections.singletonList("crypto_bot");

    public static boolean isKnownProvider(String provider) {
        return "yookassa".equals(provider) || "crypto_bot".equals(provider);
    }

    public static boolean isTrustedPaymentUrl(String provider, String url) {
        if (!isKnownProvider(provider) || url == null || url.isEmpty() || url.length() > 2048 || !url.equals(url.trim())) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && !uri.isOpaque()
                    && host != null
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawPath() != null
                    && uri.getRawPath().startsWith("/")) {
                if ("yookassa".equals(provider)) {
                    return "yoomoney.ru".equalsIgnoreCase(host);
                }
                return "t.me".equalsIgnoreCase(host)
                    || "telegram.me".equalsIgnoreCase(host)
                    || "pay.crypt.bot".equalsIgnoreCase(host);
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }
}
