package app.billing;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import androidx.appcompat.app.AppCompatActivity;
import su.welnenix.vpn.WelnenixVpnApp;

/**
 * Values are kept Base64-encoded and AES-GCM encrypted under one Android Keystore key, whichever
 * preferences file an instance uses. Access is synchronized per instance.
 */
public final class SecureStore {
    private static final String KEY_ALIAS;
    private static final String PREFERENCES;
    public final SharedPreferences prefs;

    public SecureStore(final AppCompatActivity activity) {
        this.prefs = activity.getApplicationContext().getSharedPreferences(SecureStore.PREFERENCES, 0);
    }

    /**
     * Returns null only for an absent name. A value that is malformed, has the wrong version or
     * fails decryption throws PaymentException2 instead.
     */
    public synchronized String get(final String s) throws PaymentException2 {
        final String string = this.prefs.getString(s, (String) null);
        if (string == null) {
            return null;
        }
        try {
            // Stored layout: version byte, IV length, IV, ciphertext.
            final byte[] array = Base64.decode(string, 2);
            final ByteBuffer wrap = ByteBuffer.wrap(array);
            // Only version 1 with a 12-byte IV is accepted, and at least one byte must follow the
            // IV.
            if (wrap.remaining() >= 3) {
                if (wrap.get() == 1) {
                    final int n = wrap.get() & 0xFF;
                    if (n == 12) {
                        if (wrap.remaining() > n) {
                            final byte[] array2 = new byte[n];
                            wrap.get(array2);
                            final byte[] array3 = new byte[wrap.remaining()];
                            wrap.get(array3);
                            final Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                            // Decrypt mode with the 128-bit tag that taste produces. A tampered or
                            // foreign value fails here and surfaces as secure_store_read_failed.
                            instance.init(2, getOrCreateKey(), new GCMParameterSpec(128, array2));
                            return new String(instance.doFinal(array3), StandardCharsets.UTF_8);
                        }
                    }
                }
            }
            throw new PaymentException2("secure_store_format_invalid");
        }
        catch (final PaymentException2 paymentException2) {
            // Rethrown as is, so a format error is not re-wrapped as a read failure.
            throw paymentException2;
        }
        catch (final Exception ex) {
            throw new PaymentException2("secure_store_read_failed", ex);
        }
    }

    /**
     * Every entry is encrypted before anything is written, so an empty or null name or an
     * encryption failure leaves the preferences unchanged. A null value removes the name.
     */
    public synchronized void putAll(LinkedHashMap<String, String> linkedHashMap) throws PaymentException2 {
        try {
            final LinkedHashMap<String, String> linkedHashMap2 = new LinkedHashMap<>(linkedHashMap.size());
            for (Map.Entry<String, String> entry : linkedHashMap.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    if (!key.isEmpty()) {
                        linkedHashMap2.put(key, (entry.getValue() == null) ? null : taste(entry.getValue()));
                        continue;
                    }
                }
                throw new PaymentException2("secure_store_name_invalid");
            }
            final SharedPreferences.Editor edit = this.prefs.edit();
            for (Map.Entry<String, String> entry2 : linkedHashMap2.entrySet()) {
                if (entry2.getValue() == null) {
                    edit.remove(entry2.getKey());
                } else {
                    edit.putString(entry2.getKey(), entry2.getValue());
                }
            }
            // commit() is synchronous. A false result is turned into secure_store_write_failed
            // rather than ignored.
            if (edit.commit()) {
                return;
            }
            throw new PaymentException2("secure_store_write_failed");
        }
        catch (final PaymentException2 paymentException2) {
            throw paymentException2;
        }
        catch (final Exception ex) {
            throw new PaymentException2("secure_store_write_failed", ex);
        }
    }

    public synchronized void put(final String s, final String s2) throws PaymentException2 {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>(1);
        linkedHashMap.put(s, s2);
        this.putAll(linkedHashMap);
    }

    public synchronized void remove2(final String s) {
        // Unlike putAll, this removal uses apply(), which is asynchronous and reports no failure.
        this.prefs.edit().remove(s).apply();
    }

    /**
     * The install id is stored as plain text. A stored id is normalised by parsing it as a UUID,
     * and a malformed one is replaced with a new random UUID.
     */
    public synchronized String getOrCreateInstallId() {
        final String string = this.prefs.getString("install_id", (String) null);
        if (string != null) {
            try {
                return UUID.fromString(string).toString();
            }
            catch (final IllegalArgumentException ex) {
                // A malformed id is replaced below.
            }
        }
        final String s = UUID.randomUUID().toString();
        this.prefs.edit().putString("install_id", s).apply();
        return s;
    }

    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        final KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before use, and null is the only valid
        // argument for it.
        instance.load(null);
        final Key key = instance.getKey(SecureStore.KEY_ALIAS, (char[]) null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        final KeyGenerator instance2 = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key is 256-bit AES for both encrypt and decrypt, GCM with no padding. Randomized
        // encryption means the Keystore picks each IV, which taste stores next to the ciphertext.
        instance2.init(new KeyGenParameterSpec.Builder(SecureStore.KEY_ALIAS, 3).setBlockModes(new String[] { "GCM" }).setEncryptionPaddings(new String[] { "NoPadding" }).setKeySize(256).setRandomizedEncryptionRequired(true).build());
        return instance2.generateKey();
    }

    /**
     * Output is version 1, one IV-length byte, the IV, then ciphertext with tag, Base64 without
     * line breaks. For example, 5 UTF-8 bytes with a 12-byte IV and 16-byte tag give 2 + 12 + 21 =
     * 35 bytes.
     */
    public static String taste(final String s) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
        instance.init(1, getOrCreateKey());
        final byte[] doFinal = instance.doFinal(s.getBytes(StandardCharsets.UTF_8));
        final byte[] iv = instance.getIV();
        final ByteBuffer allocate = ByteBuffer.allocate(iv.length + 2 + doFinal.length);
        allocate.put((byte) 1);
        allocate.put((byte) iv.length);
        allocate.put(iv);
        allocate.put(doFinal);
        return Base64.encodeToString(allocate.array(), 2);
    }

    public SecureStore(final WelnenixVpnApp app, final int kind) {
        // kind 1 selects the secure file, and any other kind selects the identity file.
        switch (kind) {
            case 1:
                this.prefs = app.getSharedPreferences("welnenix_vpn_secure", 0);
                return;
            default:
                this.prefs = app.getSharedPreferences("welnenix_vpn_identity", 0);
                return;
        }
    }

    public SecureStore(final SharedPreferences prefs) {
        this.prefs = prefs;
    }

    static {
        PREFERENCES = "welnenix_vpn_site_bypass_consent";
        KEY_ALIAS = "welnenix_vpn_secure_store_v1";
    }
}
