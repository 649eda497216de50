/*
 * Serves two unrelated roles that share the `first`/`second`/`attached` fields. In the owner form,
 * `performAttach`, `performRestore` and `performSave` drive an androidx saved-state registry.
 * `performAttach` must run while the lifecycle is INITIALIZED, and `performRestore` must run once,
 * before STARTED, attaching first if needed. In the payment form, static helpers parse and build
 * pending-payment strings bound to the SHA-256 hex of an access token. `resolvePaymentToken`
 * rebinds an old value to a new token.
 */
package app.billing;

import android.os.Bundle;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

// Holds either a saved-state owner and its registry, or a parsed pending payment (id, product, v2 flag).
public final class SavedStateController {
    /**
     * In the payment form this is true for a bare id and for v2, and false for v3. In the owner
     * form it turns true once performAttach has run.
     */
    public boolean attached;

    /**
     * In the payment form `first` is the payment id and `second` the product. In the owner form
     * they are the registry owner and its `RegistryState`.
     */
    public final Object first;
    public final Object second;

    public SavedStateController(String first, String second, boolean attached) {
        this.first = first;
        this.second = second;
        this.attached = attached;
    }

    /**
     * Rejects null or empty input, then emits two lowercase hex digits per digest byte, high
     * nibble first, always 64 characters. For byte -1, `b >>> 4` on the sign-extended int masked
     * with 15 gives 15, so the output is "ff".
     */
    public static String sha256Hex(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("access_token_missing");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >>> 4) & 15, 16));
                sb.append(Character.forDigit(b & 15, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("sha256_unavailable", e);
        }
    }

    /**
     * attached stays false here, so performRestore attaches on its first call.
     */
    public SavedStateController(SavedStateRegistryOwner owner) {
        this.first = owner;
        this.second = new RegistryState();
    }

    public void performAttach() {
        SavedStateRegistryOwner owner = (SavedStateRegistryOwner) this.first;
        Lifecycle lifecycle = owner.getLifecycle();
        // Observers may only be added before the owner leaves INITIALIZED; any later state throws.
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(owner));
        RegistryState registry = (RegistryState) this.second;
        if (registry.attached) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        }
        // The saving observer goes on only after the already-attached check. Both attached flags
        // are set only after it has been added.
        lifecycle.addObserver(new SavingStateObserver(registry));
        registry.attached = true;
        this.attached = true;
    }

    public void performSave(Bundle outBundle) {
        RegistryState registry = (RegistryState) this.second;
        // Starts from the restored bundle no provider has consumed, so unclaimed keys survive.
        // Each provider's `saveState` then overwrites its own key. `iteratorWithAdditions` also
        // visits providers registered during the loop.
        Bundle bundle = new Bundle();
        Bundle restored = registry.restoredState;
        if (restored != null) {
            bundle.putAll(restored);
        }
        SafeIterableMap map = registry.providers;
        Iterator iterator = map.iteratorWithAdditions();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            bundle.putBundle((String) entry.getKey(), ((SavedStateRegistry.SavedStateProvider) entry.getValue()).saveState());
        }
        // Nothing is written when there is no leftover state and no providers.
        if (!bundle.isEmpty()) {
            outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle);
        }
    }

    public void performRestore(Bundle bundle) {
        if (!this.attached) {
            performAttach();
        }
        Lifecycle lifecycle = ((SavedStateRegistryOwner) this.first).getLifecycle();
        // Throws for STARTED and RESUMED, because `compareTo` follows lifecycle order.
        if (lifecycle.getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
        }
        RegistryState registry = (RegistryState) this.second;
        if (!registry.attached) {
            throw new IllegalStateException("You must call performAttach() before calling performRestore(Bundle).");
        }
        if (registry.restored) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        // A null bundle or a bundle without the key leaves `restoredState` null, and the registry
        // still counts as restored.
        registry.restoredState = bundle != null ? bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key") : null;
        registry.restored = true;
    }

    // Accepts a bare payment id, "v2:<token hash>:<id>" or "v3:<token hash>:<product>:<id>".
    public static SavedStateController parsePendingPayment(String pending, String accessToken) {
        if (pending == null) {
            return null;
        }
        // A bare 32-character lowercase hex id needs no token check and defaults to the
        // subscription product.
        if (pending.matches("[0-9a-f]{32}")) {
            return new SavedStateController(pending, "subscription", true);
        }
        // The -1 limit keeps trailing empty parts. "v2:<hash>:" therefore splits into 3 parts and
        // then fails the id check, instead of splitting into 2 parts.
        String[] parts = pending.split(":", -1);
        boolean isV2 = parts.length == 3 && "v2".equals(parts[0]);
        boolean isV3 = parts.length == 4 && "v3".equals(parts[0]);
        // The hash must be 64 lowercase hex characters, a v3 product must be one of the two names,
        // and the id must be 32 lowercase hex characters. Any failure throws
        // `pending_payment_invalid`.
        if ((!isV2 && !isV3) || !parts[1].matches("[0-9a-f]{64}") || (isV3 && !parts[2].matches("(?:subscription|device_pack_5)"))
                || !(isV3 ? parts[3] : parts[2]).matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("pending_payment_invalid");
        }
        // `sha256Hex` throws `IllegalArgumentException` for a null or empty token, which callers
        // see like the format errors.
        String tokenHash = sha256Hex(accessToken);
        String storedHash = parts[1];
        Charset charset = StandardCharsets.US_ASCII;
        // The stored and computed hashes are compared as ASCII bytes with `MessageDigest.isEqual`.
        if (!MessageDigest.isEqual(storedHash.getBytes(charset), tokenHash.getBytes(charset))) {
            throw new IllegalArgumentException("pending_payment_credential_mismatch");
        }
        // For v2 the result holds `parts[2]`, "subscription" and `attached` true. For v3 it holds
        // `parts[3]`, `parts[2]` and `attached` false.
        return new SavedStateController(isV3 ? parts[3] : parts[2], isV3 ? parts[2] : "subscription", isV2);
    }

    /**
     * Validates the id and product before hashing. The output is "v3:" followed by 64 hex
     * characters, the product and the id, separated by colons.
     */
    public static String buildPaymentToken(String accessToken, String paymentId, String product) {
        if (paymentId == null || !paymentId.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("payment_id_invalid");
        }
        if (product == null || !product.matches("(?:subscription|device_pack_5)")) {
            throw new IllegalArgumentException("payment_product_invalid");
        }
        return "v3:" + sha256Hex(accessToken) + ":" + product + ":" + paymentId;
    }

    /**
     * Bare ids skip the stored token and are rebuilt directly as subscription v3. Exceptions from
     * that path propagate because it sits outside the try. Versioned values are checked against
     * `storedAccessToken` and rebuilt under `accessToken`. Any `IllegalArgumentException` on that
     * path, including a hash mismatch, yields null.
     */
    public static String resolvePaymentToken(String pending, String storedAccessToken, String accessToken) {
        if (pending == null) {
            return null;
        }
        if (pending.matches("[0-9a-f]{32}")) {
            return buildPaymentToken(accessToken, pending, "subscription");
        }
        if (storedAccessToken == null || storedAccessToken.isEmpty()) {
            return null;
        }
        try {
            SavedStateController parsed = parsePendingPayment(pending, storedAccessToken);
            if (parsed == null) {
                return null;
            }
            return buildPaymentToken(accessToken, (String) parsed.first, (String) parsed.second);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Both arguments are ignored: `first` becomes a plain object, `second` an empty list, and
     * `attached` stays false.
     */
    public SavedStateController(Object host, Object callback) {
        this.first = new Object();
        this.second = new ArrayList<>();
    }

    /**
     * The registry state the owner form keeps: whether it is attached and restored, the providers
     * by key and the restored bundle not yet consumed.
     */
    public static final class RegistryState {
        public boolean attached;
        public boolean restored;
        /**
         * Keyed by the same strings `performSave` uses as bundle keys.
         */
        public final SafeIterableMap<String, SavedStateRegistry.SavedStateProvider> providers = new SafeIterableMap<>();
        public Bundle restoredState;
        /**
         * Starts true, and `SavingStateObserver` updates it on ON_START and ON_STOP.
         */
        public boolean allowingSavingState = true;
    }

    /** Allows saving state from ON_START and stops it at ON_STOP. */
    public static final class SavingStateObserver implements LifecycleEventObserver {
        public final RegistryState registry;

        public SavingStateObserver(RegistryState registry) {
            this.registry = registry;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                registry.allowingSavingState = true;
            } else if (event == Lifecycle.Event.ON_STOP) {
                registry.allowingSavingState = false;
            }
        }
    }
}
