package pl.com.norveno.android.libs.security.generators;

/**
 * Gives always the salt it was created with.
 */
public class SimpleSaltGenerator implements SaltGenerator {

    private final byte[] salt;

    public SimpleSaltGenerator(byte[] salt) {
        this.salt = salt;
    }

    @Override
    public byte[] generateSalt() {
        return salt;
    }
}
