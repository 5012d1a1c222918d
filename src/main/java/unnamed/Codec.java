/*
 * Decides by the first byte whether stored bytes were sealed by KeystoreCipher, and opens them if
 * so.
 */
package unnamed;

/** Tells sealed files from plain ones. */
public final class Codec {
    public static final Codec INSTANCE = new Codec();

    private Codec() {
    }

    /** Null when raw is not sealed data, else what it opens to. */
    public final byte[] decrypt(byte[] raw) throws Exception {
        // A matching first byte goes to open, which can still throw on altered data.
        if (raw.length == 0 || raw[0] != KeystoreCipher.VERSION) {
            return null;
        }
        return KeystoreCipher.INSTANCE.open(raw);
    }
}
