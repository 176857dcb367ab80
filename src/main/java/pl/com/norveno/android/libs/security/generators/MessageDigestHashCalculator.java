/*
 * calculateHash gets a new MessageDigest on each call, so no digest state carries over between
 * calls. With a salt generator the result is hash(salt followed by data); without one it is the
 * plain digest, for example 32 bytes for SHA-256.
 */
package pl.com.norveno.android.libs.security.generators;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes data with a MessageDigest algorithm, optionally salted (salt first, then the data).
 */
public class MessageDigestHashCalculator {

    private final String algorithm;
    private final SaltGenerator saltGenerator;

    public MessageDigestHashCalculator(String algorithm) {
        this(algorithm, null);
    }

    public MessageDigestHashCalculator(String algorithm, SaltGenerator saltGenerator) {
        this.algorithm = algorithm;
        this.saltGenerator = saltGenerator;
    }

    /**
     * An unknown algorithm throws IllegalStateException.
     */
    public byte[] calculateHash(byte[] data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (saltGenerator != null) {
            // The generator is asked for its salt on every call; SimpleSaltGenerator returns the
            // same bytes each time.
            digest.update(saltGenerator.generateSalt());
        }
        // digest(data) adds the data after any salt and completes the hash.
        return digest.digest(data);
    }
}
