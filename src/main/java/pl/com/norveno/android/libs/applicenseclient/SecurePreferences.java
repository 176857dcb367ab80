/*
 * Stores string values in one private SharedPreferences file, each encrypted with AES in CBC mode
 * under a key that the constructor derives once. put encrypts a value and getString decrypts it.
 * Both wrap crypto and encoding failures in the unchecked SecurePreferencesException. Each stored
 * string is Base64, without line breaks, of a fresh random IV followed by the cipher text, so
 * decrypt reads its IV back from the first block. A null value removes the entry instead of
 * storing it.
 */
package pl.com.norveno.android.libs.applicenseclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.com.norveno.android.libs.security.generators.MessageDigestHashCalculator;
import pl.com.norveno.android.libs.security.utils.StringByteConverter;

/**
 * SharedPreferences whose values are kept AES/CBC encrypted (Base64 of IV followed by the cipher
 * text); the key is the SHA-256 hash of the given secure key. Key names stay plain.
 */
public class SecurePreferences {

    /**
     * Unchecked, so callers need no throws clause. It also wraps the IllegalArgumentException
     * thrown for bad Base64 or data shorter than one block.
     */
    public static class SecurePreferencesException extends RuntimeException {
        public SecurePreferencesException(Throwable e) {
            super(e);
        }
    }

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CHARSET = "UTF-8";

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;

    public SecurePreferences(Context context, String preferenceName, String secureKey) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // SHA-256 gives 32 bytes, so SecretKeySpec forms an AES-256 key. The same secureKey has to
        // be passed on every run, or earlier values fail to decrypt.
        byte[] keyBytes = new MessageDigestHashCalculator("SHA-256").calculateHash(StringByteConverter.toBytes(secureKey));
        this.secretKey = new SecretKeySpec(keyBytes, "AES");
    }

    public void put(String key, String value) {
        if (value == null) {
            removeValue(key);
        } else {
            // commit() writes synchronously, so the value is on disk when put returns.
            preferences.edit().putString(key, encrypt(value)).commit();
        }
    }

    public boolean containsKey(String key) {
        return preferences.contains(key);
    }

    public void removeValue(String key) {
        preferences.edit().remove(key).commit();
    }

    /**
     * Returns null when the key is absent; a value that does not decrypt throws
     * SecurePreferencesException.
     */
    public String getString(String key) {
        String stored = preferences.getString(key, null);
        return stored == null ? null : decrypt(stored);
    }

    private String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // AES has a 16-byte block. A new random IV on each call makes the same value encrypt
            // to a different string each time.
            byte[] iv = new byte[cipher.getBlockSize()];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(CHARSET));
            // For example, a 5-byte value pads to 16 bytes of cipher text, giving 16 + 16 = 32
            // bytes, which is 44 Base64 characters.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            int blockSize = cipher.getBlockSize();
            // If the decoded data is shorter than one block, IvParameterSpec throws
            // IllegalArgumentException. If the key is wrong, doFinal normally fails on padding.
            // Both end in SecurePreferencesException.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data, 0, blockSize));
            return new String(cipher.doFinal(data, blockSize, data.length - blockSize), CHARSET);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            throw new SecurePreferencesException(e);
        }
    }
}
