/*
 * Keeps string values in SharedPreferences, encrypted with AES-GCM under one Android Keystore key
 * named by KEY_ALIAS. encrypt writes each value as Base64 of version byte 1, the IV length, the IV
 * and the ciphertext, and get checks that layout before decrypting. The constructor decides which
 * preferences file is used. Every public instance method is synchronized on the instance. remove
 * and the install id work on plain preference entries without encryption.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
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

public final class SecureStore {
    /**
     * The alias is static, so all instances share one Keystore key whatever preferences file they
     * use.
     */
    private static final String KEY_ALIAS;
    private static final String CONSENT_PREFERENCES;
    public final SharedPreferences prefs;

    /**
     * Uses the application context with the consent preferences file.
     */
    public SecureStore(final AppCompatActivity activity) {
        this.prefs = activity.getApplicationContext().getSharedPreferences(SecureStore.CONSENT_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns null only for an absent name. A value that is malformed, has the wrong version or
     * fails decryption throws SecureStoreException instead.
     */
    public synchronized String get(final String name) throws SecureStoreException {
        final String stored = this.prefs.getString(name, null);
        if (stored == null) {
            return null;
        }
        try {
            // Stored layout: version byte, IV length, IV, ciphertext.
            final byte[] decoded = Base64.decode(stored, Base64.NO_WRAP);
            final ByteBuffer buffer = ByteBuffer.wrap(decoded);
            // The shortest accepted value is 15 bytes: version 1, length 12, a 12-byte IV and at
            // least one ciphertext byte. A value that fails any of these checks falls through to
            // secure_store_format_invalid.
            if (buffer.remaining() >= 3) {
                if (buffer.get() == 1) {
                    final int ivLength = buffer.get() & 0xFF;
                    if (ivLength == 12) {
                        if (buffer.remaining() > ivLength) {
                            final byte[] iv = new byte[ivLength];
                            buffer.get(iv);
                            final byte[] ciphertext = new byte[buffer.remaining()];
                            buffer.get(ciphertext);
                            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            // Decrypt mode with the 128-bit tag that encrypt produces. A tampered or
                            // foreign value fails here and surfaces as secure_store_read_failed.
                            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
                            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
                        }
                    }
                }
            }
            throw new SecureStoreException("secure_store_format_invalid");
        }
        catch (final SecureStoreException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new SecureStoreException("secure_store_read_failed", e);
        }
    }

    /**
     * Every value is encrypted into a new map before the editor opens. A null or empty name, or an
     * encryption error, therefore writes nothing. A null value removes that name. commit is
     * synchronous, and a false result becomes secure_store_write_failed.
     */
    public synchronized void putAll(LinkedHashMap<String, String> values) throws SecureStoreException {
        try {
            final LinkedHashMap<String, String> encrypted = new LinkedHashMap<>(values.size());
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    if (!key.isEmpty()) {
                        encrypted.put(key, (entry.getValue() == null) ? null : encrypt(entry.getValue()));
                        continue;
                    }
                }
                throw new SecureStoreException("secure_store_name_invalid");
            }
            final SharedPreferences.Editor editor = this.prefs.edit();
            for (Map.Entry<String, String> entry : encrypted.entrySet()) {
                if (entry.getValue() == null) {
                    editor.remove(entry.getKey());
                } else {
                    editor.putString(entry.getKey(), entry.getValue());
                }
            }
            if (editor.commit()) {
                return;
            }
            throw new SecureStoreException("secure_store_write_failed");
        }
        catch (final SecureStoreException e) {
            throw e;
        }
        catch (final Exception e) {
            throw new SecureStoreException("secure_store_write_failed", e);
        }
    }

    /**
     * Delegates a single entry to putAll, so a null value removes the name.
     */
    public synchronized void put(final String name, final String value) throws SecureStoreException {
        final LinkedHashMap<String, String> values = new LinkedHashMap<>(1);
        values.put(name, value);
        this.putAll(values);
    }

    /**
     * Removes the entry with an asynchronous apply and reports no failure.
     */
    public synchronized void remove(final String name) {
        this.prefs.edit().remove(name).apply();
    }

    /**
     * The install id is stored as plain text under install_id. A stored value that parses as a
     * UUID is returned in canonical form. A malformed or missing one is replaced by a new random
     * UUID, saved with apply.
     */
    public synchronized String getOrCreateInstallId() {
        final String stored = this.prefs.getString("install_id", null);
        if (stored != null) {
            try {
                return UUID.fromString(stored).toString();
            }
            catch (final IllegalArgumentException e) {
                // A malformed id is replaced below.
            }
        }
        final String installId = UUID.randomUUID().toString();
        this.prefs.edit().putString("install_id", installId).apply();
        return installId;
    }

    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore is loaded with no input stream.
        keyStore.load(null);
        final Key key = keyStore.getKey(SecureStore.KEY_ALIAS, null);
        // An existing secret key under the alias is reused. Otherwise a new key is generated, and
        // values written under an earlier key will then fail in get as secure_store_read_failed.
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        final KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key is 256-bit AES for both encrypt and decrypt, GCM with no padding. Randomized
        // encryption means the Keystore picks each IV, which encrypt stores next to the ciphertext.
        generator.init(new KeyGenParameterSpec.Builder(SecureStore.KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[] { "GCM" }).setEncryptionPaddings(new String[] { "NoPadding" }).setKeySize(256).setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    public static String encrypt(final String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates one. It is read only after doFinal and stored
        // beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        final byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        final byte[] iv = cipher.getIV();
        // The buffer is the IV length plus 2 header bytes plus the ciphertext, which includes the
        // 16-byte tag. For example, a 5-byte value with a 12-byte IV gives 12 + 2 + 21 = 35 bytes.
        final ByteBuffer buffer = ByteBuffer.allocate(iv.length + 2 + ciphertext.length);
        buffer.put((byte) 1);
        buffer.put((byte) iv.length);
        buffer.put(iv);
        buffer.put(ciphertext);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    /**
     * kind 1 selects the welnenix_vpn_secure file, and any other kind selects
     * welnenix_vpn_identity.
     */
    public SecureStore(final WelnenixVpnApp app, final int kind) {
        switch (kind) {
            case 1:
                this.prefs = app.getSharedPreferences("welnenix_vpn_secure", Context.MODE_PRIVATE);
                return;
            default:
                this.prefs = app.getSharedPreferences("welnenix_vpn_identity", Context.MODE_PRIVATE);
                return;
        }
    }

    public SecureStore(final SharedPreferences prefs) {
        this.prefs = prefs;
    }

    static {
        CONSENT_PREFERENCES = "welnenix_vpn_site_bypass_consent";
        KEY_ALIAS = "welnenix_vpn_secure_store_v1";
    }
}
