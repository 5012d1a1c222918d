/*
 * Seals and opens byte arrays with one 256-bit AES key, generated on first use under a fixed
 * keystore alias. seal and open share the framing and key(), so a change to one must match the
 * other. GCM's 128-bit tag makes open throw when any byte was altered.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals bytes with an AES-GCM key that never leaves the Android keystore. Sealed data is
 * VERSION, the 12-byte IV, then the ciphertext with its tag.
 */
public final class KeystoreCipher {
    public static final KeystoreCipher INSTANCE = new KeystoreCipher();

    public static final byte VERSION = 1;

    private static final String ALIAS = "talrarix_seal";

    private static final int IV_LENGTH = 12;

    private KeystoreCipher() {
    }

    /**
     * Synchronized so that two first calls cannot each generate a key under the same alias; later
     * calls find the stored key. The keystore must be loaded, here with null, before any lookup.
     */
    private synchronized SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
        if (key != null) {
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    public final byte[] seal(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore chooses the IV itself.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(plain);
        // Example with a 12-byte IV: 10 plain bytes give 1 + 12 + 26 = 39 bytes, since doFinal
        // appends the 16-byte tag to the 10 ciphertext bytes.
        byte[] sealed = new byte[1 + iv.length + body.length];
        sealed[0] = VERSION;
        System.arraycopy(iv, 0, sealed, 1, iv.length);
        System.arraycopy(body, 0, sealed, 1 + iv.length, body.length);
        return sealed;
    }

    public final byte[] open(byte[] sealed) throws Exception {
        // Anything no longer than the version byte plus the IV, or with another first byte, is
        // refused before the keystore is touched.
        if (sealed.length <= 1 + IV_LENGTH || sealed[0] != VERSION) {
            throw new GeneralSecurityException("Not sealed data");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Arrays.copyOfRange(sealed, 1, 1 + IV_LENGTH)));
        // The body starts after the version byte and the IV; a tag that does not match makes
        // doFinal throw AEADBadTagException.
        return cipher.doFinal(sealed, 1 + IV_LENGTH, sealed.length - 1 - IV_LENGTH);
    }
}
