/*
 * Persists a device identifier to a hidden file under the public ringtones directory, encrypting
 * it with AES in CBC mode and storing beside it an encrypted SHA-256 hash of the identifier so
 * that tampering can be detected on read. The constructor derives a key from a public-key string
 * resource salted with a hash of the file name, and initialises one encrypting and one decrypting
 * cipher once. Every later call reuses those two ciphers. updateDeviceId hex-encodes, encrypts and
 * Base64-encodes both values and overwrites the file as two lines. getDeviceId reads the two lines
 * back, decrypts them and returns the identifier only when its recomputed hash matches the stored
 * one.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.SecurePreferences;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.security.generators.MessageDigestHashCalculator;
import pl.com.norveno.android.libs.security.generators.SaltGenerator;
import pl.com.norveno.android.libs.security.generators.SimpleSaltGenerator;
import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;
import pl.com.norveno.android.libs.security.utils.StringByteConverter;

public class AppLicenseSafeFileHelper {
    /**
     * The name serves both as the on-disk file name and as the salt source in
     * prepareUnlockingKeyModelSaltGenerator, so changing it also changes the derived key and
     * leaves existing files undecryptable.
     */
    private static final String safeFile = ".ring.data";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";
    private static final String CHARSET = "UTF-8";
    /**
     * Both ciphers are initialised once with the same key and IV; doFinal returns a cipher to that
     * initialised state, so every encrypt or decrypt call starts from identical parameters.
     */
    private final Cipher writer;
    private final Cipher reader;

    public AppLicenseSafeFileHelper(Context mContext) throws GeneralSecurityException, IOException {
        this.writer = Cipher.getInstance(TRANSFORMATION);
        this.reader = Cipher.getInstance(TRANSFORMATION);
        // The ciphers must be created before initCiphers runs, because getIv reads
        // writer.getBlockSize().
        this.initCiphers(this.prepareSecureKey(mContext));
    }

    private File getFile() {
        // The path is rebuilt on every call, and reading, writing and deleting all go through it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), safeFile);
    }

    public void updateDeviceId(byte[] devideID) throws IOException {
        // For a 16-byte id, the hex text is 32 chars, which PKCS5 padding turns into 48 cipher
        // bytes and Base64 into 64 chars; the 32-byte hash gives 64 hex chars, 80 cipher bytes and
        // 108 Base64 chars.
        String _devideID = this.encrypt(HexStringByteConverter.fromBytes(devideID), writer);
        String _hash = this.encrypt(HexStringByteConverter.fromBytes(calcHash(devideID)), writer);
        this.writeToFile(_devideID, _hash);
    }

    private byte[] calcHash(byte[] devideID) {
        byte[] hash;
        MessageDigestHashCalculator _hashCalculator = new MessageDigestHashCalculator(SECRET_KEY_HASH_TRANSFORMATION);
        hash = _hashCalculator.calculateHash(devideID);
        return hash;
    }

    /**
     * The salt is SHA-256 of the file name's bytes, so it is the same on every device and depends
     * on nothing from the context.
     */
    private SaltGenerator prepareUnlockingKeyModelSaltGenerator(final Context context) {
        SaltGenerator saltGenerator = null;
        byte[] id = StringByteConverter.toBytes(safeFile);
        MessageDigestHashCalculator _creator = new MessageDigestHashCalculator(SECRET_KEY_HASH_TRANSFORMATION);
        byte[] _idHash = _creator.calculateHash(id);
        saltGenerator = new SimpleSaltGenerator(_idHash);
        return saltGenerator;
    }

    /**
     * The key material is a salted SHA-256 of the hex-decoded public-key resource; createKeyBytes
     * later hashes this once more.
     */
    private byte[] prepareSecureKey(final Context context) {
        SaltGenerator saltGenerator = this.prepareUnlockingKeyModelSaltGenerator(context);
        byte[] rsaPublicKeyBytes = HexStringByteConverter.toBytes(context.getString(R.string.applicenseclient_client_public_key));
        final MessageDigestHashCalculator _calculator =
                new MessageDigestHashCalculator(SECRET_KEY_HASH_TRANSFORMATION, saltGenerator);
        return _calculator.calculateHash(rsaPublicKeyBytes);
    }

    private void writeToFile(String devideIDEncrypt, String hashCylcDeviceIDencrypt) {
        try {
            File file = this.getFile();
            // Any existing file is removed first, and the FileWriter opens with append false, so
            // the file always holds exactly the two new lines.
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            StringWriter writer = new StringWriter();
            // Creates the ringtones directory when it is absent, so that FileWriter can create the
            // file inside it.
            if (file.getParentFile().exists() == false) {
                file.getParentFile().mkdirs();
            }

            FileWriter fWriter = new FileWriter(file, false);
            try {
                fWriter.write(devideIDEncrypt);
                fWriter.write("\n");
                fWriter.write(hashCylcDeviceIDencrypt);
            } finally {
                fWriter.close();
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two nulls count as equal and a single null as unequal; otherwise bytes are compared pairwise
     * for the length of the first array.
     */
    private boolean compareKeys(byte[] devideID, byte[] hash) {
        if (devideID == null && hash == null) {
            return true;
        }

        if (devideID == null || hash == null) {
            return false;
        }

        for (int i = 0; i < devideID.length; i++) {
            if (devideID[i] != hash[i]) {
                return false;
            }
        }

        return true;
    }

    public byte[] getDeviceId() {
        File file = this.getFile();
        if (file.exists() && file.isFile()) {
            try {
                Pair<String, String> deviceIDHash = getLine();
                String devide = decrypt(deviceIDHash.first);
                byte[] devideBytes = HexStringByteConverter.toBytes(devide);
                String hash = decrypt(deviceIDHash.second);
                byte[] hashBytes = HexStringByteConverter.toBytes(hash);
                // the second line stores the hash of the device id; a mismatch means the file was altered
                byte[] hashReadFromFile = calcHash(devideBytes);
                // On a hash mismatch the file is deleted and the method falls through to return
                // null, so the next update starts from scratch.
                if (compareKeys(hashBytes, hashReadFromFile)) {
                    return devideBytes;
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private Pair<String, String> getLine() throws IOException {
        String one = null;
        String two = null;

        File file = this.getFile();
        if (file.exists() && file.isFile()) {
            Pair<String, String> result = null;
            InputStream inputStream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);

            one = buffreader.readLine();
            two = buffreader.readLine();

            // A pair is produced only when both lines are present and non-empty; any further lines
            // are ignored.
            if (!StringUtils.isNullOrEmpty(one) && !(StringUtils.isNullOrEmpty(two))) {
                result = new Pair<String, String>(one, two);
            }

            inputStream.close();
            return result;
        } else {
            return null;
        }
    }

    private void initCiphers(byte[] secureKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec ivParameterSpec = this.getIv();
        SecretKeySpec secretKey = this.getSecretKey(secureKey);

        writer.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        reader.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
    }

    private IvParameterSpec getIv() {
        // With AES the block size is 16, so the IV is the first 16 bytes of the literal's
        // default-charset encoding.
        byte[] iv = new byte[writer.getBlockSize()];
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, writer.getBlockSize());
        return new IvParameterSpec(iv);
    }

    private SecretKeySpec getSecretKey(byte[] secureKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        byte[] keyBytes = this.createKeyBytes(secureKey);
        return new SecretKeySpec(keyBytes, TRANSFORMATION);
    }

    private byte[] createKeyBytes(byte[] secureKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // Hashing the salted hash again yields 32 bytes, which makes the key an AES-256 key.
        MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        md.reset();
        byte[] keyBytes = md.digest(secureKey);
        return keyBytes;
    }

    private String encrypt(String cleartext, final Cipher cipher) throws SecurePreferences.SecurePreferencesException {
        byte[] _cleartext;
        try {
            _cleartext = cleartext.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferences.SecurePreferencesException(e);
        }
        byte[] result = convert(cipher, _cleartext);
        // NO_WRAP keeps the Base64 text on a single line, which the two-line file layout and
        // readLine in getLine depend on.
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    private String decrypt(String ciphertext) {
        byte[] res = Base64.decode(ciphertext, Base64.NO_WRAP);
        byte[] result = convert(reader, res);
        try {
            return new String(result, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferences.SecurePreferencesException(e);
        }
    }

    private static byte[] convert(final Cipher cipher, byte[] bs)
            throws SecurePreferences.SecurePreferencesException {
        try {
            // Every cipher error, such as a padding failure from a wrong key or altered data, is
            // rethrown as SecurePreferencesException, which getDeviceId catches.
            return cipher.doFinal(bs);
        } catch (Exception e) {
            throw new SecurePreferences.SecurePreferencesException(e);
        }
    }


}
