/*
 * Keeps the app's licence state in an encrypted preferences store and registers the app at the
 * licence server. registerLicense builds a form from the stored licence key and device id, posts
 * it through send and parses the name=value answer. On SUCCESS, storeRegistration verifies the
 * returned RSA signature before saving it together with the expiry and timestamps. computeStatus
 * rereads that state and checks, in a fixed order: the unlocking key, a clock set back against the
 * last test and last online times, expiry, app version, and finally the signature. getInstance
 * returns null until registerInstance has run, and the state methods synchronize on the instance.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.SecurePreferences;
import pl.com.norveno.android.libs.applicenseclient.commons.PropertyKeys;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;
import pl.com.norveno.android.libs.security.utils.StringByteConverter;

/**
 * Licence state of the app (kept in SecurePreferences under the PropertyKeys names) and its
 * registration at the licence server named by R.string.applicenseclient_service_url.
 * <p>
 * The server answers a registration request (form fields licenseKey, deviceId, appCode,
 * appVersion, deviceTime) with lines "name=value": result (an AppRegisterLicenseResult name)
 * and, for SUCCESS, unlockingKey (hex RSA signature) and expirationDate (ms). The unlocking key
 * must verify against R.string.applicenseclient_client_public_key.
 */
public class AppLicenseRegistrationModule {

    /**
     * The name of the SharedPreferences file behind SecurePreferences. Changing it leaves earlier
     * licence state unread.
     */
    private static final String PREFERENCES_NAME = "applicenseclient";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Four groups of four letters or digits joined by hyphens, such as "AB12-CD34-EF56-GH78".
     * CASE_INSENSITIVE also admits lower case, which is then stored as typed.
     */
    private static final Pattern LICENSE_KEY_PATTERN =
            Pattern.compile("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}", Pattern.CASE_INSENSITIVE);
    /** Clock differences smaller than this do not count as a time set back. */
    private static final long TIME_TOLERANCE_MILLIS = 60L * 60L * 1000L;
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * 16 random bytes, which appear as 32 lower-case hex characters in the request and in the
     * signed text.
     */
    private static final int DEVICE_ID_LENGTH = 16;

    /**
     * Replaced on each registerInstance call; references taken earlier keep the old instance and
     * its own preferences object.
     */
    private static AppLicenseRegistrationModule instance = null;

    private final Context context;
    /**
     * Created lazily by getPreferences.
     */
    private SecurePreferences preferences = null;

    private AppLicenseRegistrationModule(Context context) {
        this.context = context;
    }

    public static synchronized AppLicenseRegistrationModule registerInstance(Context context) {
        instance = new AppLicenseRegistrationModule(context);
        return instance;
    }

    public static synchronized AppLicenseRegistrationModule getInstance() {
        return instance;
    }

    /**
     * Computed from the stored state; throws AppLicenseRegistrationSafeException when the device
     * id cannot be read.
     */
    public synchronized AppRegistrationStatus getRegistrationStatus() {
        // Reads only; unlike refreshAppRegistrationStatus it never moves the last test time.
        return computeStatus(System.currentTimeMillis());
    }

    /**
     * Checks the status again at the current time and, while the app is registered, records that
     * time as the last test time.
     */
    public synchronized AppRegistrationStatus refreshAppRegistrationStatus() {
        long now = System.currentTimeMillis();
        AppRegistrationStatus status = computeStatus(now);
        // Only a fully valid state advances the last test time, so the set-back check always
        // compares against the latest successful check.
        if (status == AppRegistrationStatus.APP_WAS_REGISTERED) {
            put(PropertyKeys.APP_REGISTRATION_LAST_TEST_TIME, String.valueOf(now));
        }
        return status;
    }

    /**
     * The first failing check decides the status, so reordering these checks changes which status
     * is reported when several apply.
     */
    private AppRegistrationStatus computeStatus(long now) {
        String unlockingKey = get(PropertyKeys.APP_LICENSE_UNLOCKING_KEY);
        if (StringUtils.isNullOrEmpty(unlockingKey)) {
            // Without an unlocking key, the status is NO_LICENSE_KEY if no licence key is stored
            // either, and APP_WAS_NOT_REGISTERED otherwise.
            return StringUtils.isNullOrEmpty(get(PropertyKeys.APP_LICENSE_KEY))
                    ? AppRegistrationStatus.NO_LICENSE_KEY : AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
        }
        Long lastTestTime = getTime(PropertyKeys.APP_REGISTRATION_LAST_TEST_TIME);
        // The tolerance is 60 * 60 * 1000 = 3,600,000 ms. With a last test at 10:00, a clock
        // reading 08:30 is below 09:00 and gives DEVICE_TIME_WAS_SET_BACK, while 09:30 passes. A
        // missing or non-numeric time skips the check.
        if (lastTestTime != null && now < lastTestTime - TIME_TOLERANCE_MILLIS) {
            return AppRegistrationStatus.DEVICE_TIME_WAS_SET_BACK;
        }
        Long lastTimeOnline = getTime(PropertyKeys.APP_REGISTRATION_LAST_TIME_ONLINE);
        if (lastTimeOnline != null && now < lastTimeOnline - TIME_TOLERANCE_MILLIS) {
            return AppRegistrationStatus.WRONG_DATETIME;
        }
        Long expiration = getTime(PropertyKeys.APP_LICENSE_EXPIRATION_DATE);
        // The comparison is strict, so a licence is still valid at exactly its expiration
        // millisecond.
        if (expiration != null && now > expiration) {
            return AppRegistrationStatus.APP_LICENSE_WAS_EXPIRED;
        }
        // The registration is tied to the version string saved at registration. Any change to the
        // version resource gives LICENSE_WAS_UPGRADED until the app registers again.
        if (!context.getString(R.string.applicenseclient_app_version).equals(get(PropertyKeys.APP_REGISTRATION_VERSION_ID))) {
            return AppRegistrationStatus.LICENSE_WAS_UPGRADED;
        }
        // Unlike obtainDeviceId, this only reads the id. A null id counts as an invalid key, and a
        // failure to build the helper throws AppLicenseRegistrationSafeException.
        byte[] deviceId = createSafeFileHelper().getDeviceId();
        // The signed text is rebuilt from the stored values, so a change to the stored licence
        // key, expiry or device id makes verification fail.
        if (deviceId == null || !verifyUnlockingKey(unlockingKey, get(PropertyKeys.APP_LICENSE_KEY),
                HexStringByteConverter.fromBytes(deviceId), get(PropertyKeys.APP_LICENSE_EXPIRATION_DATE))) {
            return AppRegistrationStatus.UNLOCKING_KEY_IS_NOT_VALID;
        }
        return AppRegistrationStatus.APP_WAS_REGISTERED;
    }

    public synchronized Date getAppLicenseExpirationDate() {
        // Null when the expiry is absent, unreadable or not a number.
        Long expiration = getTime(PropertyKeys.APP_LICENSE_EXPIRATION_DATE);
        return expiration == null ? null : new Date(expiration);
    }

    /**
     * The EULA counts as accepted while the accepted version equals the current
     * R.string.applicenseclient_eula_version_code.
     */
    public synchronized boolean wasCurrentEulaAccepted() {
        return context.getString(R.string.applicenseclient_eula_version_code)
                .equals(get(PropertyKeys.EULA_ACCEPTED_VERSION_CODE));
    }

    /**
     * false stores null, which removes the entry, so wasCurrentEulaAccepted then returns false.
     */
    public synchronized void setWasEulaAccepted(boolean accepted) {
        put(PropertyKeys.EULA_ACCEPTED_VERSION_CODE,
                accepted ? context.getString(R.string.applicenseclient_eula_version_code) : null);
    }

    public synchronized String getAppLicenseKey() {
        return get(PropertyKeys.APP_LICENSE_KEY);
    }

    /**
     * Stores a key of the form XXXX-XXXX-XXXX-XXXX (letters and digits); an empty key removes the
     * stored one. Either drops the previous registration, as the key has to be registered again.
     *
     * @return false when the key has another form; nothing is changed then.
     */
    public synchronized boolean setAppLicenseKey(String licenseKey) {
        // Null counts as empty, and surrounding whitespace is trimmed before the pattern check.
        String key = licenseKey == null ? "" : licenseKey.trim();
        if (key.length() != 0 && !LICENSE_KEY_PATTERN.matcher(key).matches()) {
            return false;
        }
        // Clearing these three values makes computeStatus report NO_LICENSE_KEY or
        // APP_WAS_NOT_REGISTERED until the next successful registration. The last test and online
        // times are kept.
        put(PropertyKeys.APP_LICENSE_UNLOCKING_KEY, null);
        put(PropertyKeys.APP_LICENSE_EXPIRATION_DATE, null);
        put(PropertyKeys.APP_REGISTRATION_VERSION_ID, null);
        put(PropertyKeys.APP_LICENSE_KEY, key.length() == 0 ? null : key);
        return true;
    }

    /**
     * Sends the stored licence key (none: a demo request) with the device id to the licence
     * server. Runs off the UI thread and throws nothing.
     *
     * @param refresh only false is passed in this tree; the request is the same either way.
     */
    public AppRegisterLicenseOutput registerLicense(boolean refresh) {
        // The method is not synchronized, so the network call holds no lock on the instance; only
        // the writes in storeRegistration take it.
        try {
            // obtainDeviceId may create and save a new id. Its AppLicenseRegistrationSafeException
            // is a RuntimeException, so the last catch reports it as UNKNOWN_ERROR.
            String deviceId = HexStringByteConverter.fromBytes(obtainDeviceId());
            String licenseKey = getAppLicenseKey();
            long now = System.currentTimeMillis();
            // The attempt time is stored before sending, so it is recorded even when the request
            // fails.
            put(PropertyKeys.APP_REGISTRATION_LAST_TIME_ONLINE_TRY, String.valueOf(now));

            Map<String, String> request = new HashMap<String, String>();
            request.put("licenseKey", licenseKey == null ? "" : licenseKey);
            request.put("deviceId", deviceId);
            request.put("appCode", context.getString(R.string.applicenseclient_app_code));
            request.put("appVersion", context.getString(R.string.applicenseclient_app_version));
            // The same now is used for the attempt time, for deviceTime and, on success, for the
            // last online and last test times.
            request.put("deviceTime", String.valueOf(now));
            Map<String, String> answer = send(request);

            AppRegisterLicenseResult result;
            try {
                // A missing result makes valueOf throw NullPointerException and an unknown name
                // makes it throw IllegalArgumentException. Both are reported as
                // SERVICE_CONNECTION_ERROR with their cause.
                result = AppRegisterLicenseResult.valueOf(answer.get("result"));
            } catch (RuntimeException e) {
                return new AppRegisterLicenseOutput(AppRegisterLicenseResult.SERVICE_CONNECTION_ERROR, e);
            }
            // Any result other than SUCCESS is returned as the server named it, and the stored
            // registration is left untouched.
            if (result == AppRegisterLicenseResult.SUCCESS) {
                // Verification uses the licence key and device id that were sent, not values
                // reread from the store.
                result = storeRegistration(answer.get("unlockingKey"), licenseKey, deviceId,
                        answer.get("expirationDate"), now);
            }
            return new AppRegisterLicenseOutput(result, null);
        } catch (SSLException e) {
            return new AppRegisterLicenseOutput(AppRegisterLicenseResult.SSL_CONNECTION_CANNOT_BE_ESTABLISHED, e);
        } catch (IOException e) {
            return new AppRegisterLicenseOutput(AppRegisterLicenseResult.SERVICE_CONNECTION_ERROR, e);
        } catch (Exception e) {
            return new AppRegisterLicenseOutput(AppRegisterLicenseResult.UNKNOWN_ERROR, e);
        }
    }

    /**
     * The signature is checked before any write, so a key that does not match leaves the previous
     * registration in place. The expiry is saved as the exact received string because
     * computeStatus signs that same text again.
     */
    private synchronized AppRegisterLicenseResult storeRegistration(String unlockingKey, String licenseKey,
                                                                    String deviceId, String expiration, long now) {
        if (!verifyUnlockingKey(unlockingKey, licenseKey, deviceId, expiration)) {
            return AppRegisterLicenseResult.UNLOCKING_KEY_DOES_NOT_MATCH;
        }
        put(PropertyKeys.APP_LICENSE_UNLOCKING_KEY, unlockingKey);
        put(PropertyKeys.APP_LICENSE_EXPIRATION_DATE, expiration);
        put(PropertyKeys.APP_REGISTRATION_VERSION_ID, context.getString(R.string.applicenseclient_app_version));
        put(PropertyKeys.APP_REGISTRATION_LAST_TIME_ONLINE, String.valueOf(now));
        // Both times are set to the request time. A clock later moved back by more than an hour
        // therefore hits DEVICE_TIME_WAS_SET_BACK before WRONG_DATETIME.
        put(PropertyKeys.APP_REGISTRATION_LAST_TEST_TIME, String.valueOf(now));
        return AppRegisterLicenseResult.SUCCESS;
    }

    private Map<String, String> send(Map<String, String> request) throws IOException {
        // Builds a body such as "deviceId=...&licenseKey=...", with fields in HashMap order.
        // Values are URL-encoded as UTF-8; the fixed field names are appended as they are.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : request.entrySet()) {
            if (body.length() != 0) {
                body.append('&');
            }
            body.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }

        HttpURLConnection connection =
                (HttpURLConnection) new URL(context.getString(R.string.applicenseclient_service_url)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is written and the stream closed before getResponseCode, which sends the
            // request.
            OutputStream output = connection.getOutputStream();
            try {
                output.write(StringByteConverter.toBytes(body.toString()));
            } finally {
                output.close();
            }
            // Any status other than 200 becomes an IOException and is reported as
            // SERVICE_CONNECTION_ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            Map<String, String> answer = new HashMap<String, String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int separator = line.indexOf('=');
                    // Lines without '=' or starting with '=' are skipped. The split is at the
                    // first '=', so a value may contain '='. A repeated name keeps its last value.
                    // For example, "result = SUCCESS" gives result to SUCCESS.
                    if (separator > 0) {
                        answer.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                    }
                }
            } finally {
                reader.close();
            }
            return answer;
        } finally {
            // Disconnects on every path, including exceptions thrown above.
            connection.disconnect();
        }
    }

    private boolean verifyUnlockingKey(String unlockingKey, String licenseKey, String deviceId, String expiration) {
        // A missing unlocking key or expiry fails at once, without any crypto.
        if (StringUtils.isNullOrEmpty(unlockingKey) || expiration == null) {
            return false;
        }
        // The text has the form licenseKey|deviceIdHex|appCode|appVersion|expiration, with a null
        // licence key written as empty. It has to match the server-signed text byte for byte in
        // UTF-8.
        String signed = (licenseKey == null ? "" : licenseKey) + "|" + deviceId + "|"
                + context.getString(R.string.applicenseclient_app_code) + "|"
                + context.getString(R.string.applicenseclient_app_version) + "|" + expiration;
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    HexStringByteConverter.toBytes(context.getString(R.string.applicenseclient_client_public_key)))));
            signature.update(StringByteConverter.toBytes(signed));
            return signature.verify(HexStringByteConverter.toBytes(unlockingKey));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The device id from the safe file; a new random one is written there when none is present.
     */
    private byte[] obtainDeviceId() {
        AppLicenseSafeFileHelper helper = createSafeFileHelper();
        byte[] deviceId = helper.getDeviceId();
        // Only a missing id is generated; an existing id is never replaced.
        if (deviceId == null) {
            byte[] newDeviceId = new byte[DEVICE_ID_LENGTH];
            new SecureRandom().nextBytes(newDeviceId);
            try {
                helper.updateDeviceId(newDeviceId);
            } catch (IOException e) {
                throw machineKeyException(e);
            }
            // The id is read back after writing, so the value returned is the one the file holds.
            deviceId = helper.getDeviceId();
        }
        // Still null after writing means the id could not be stored, so the method throws.
        if (deviceId == null) {
            throw machineKeyException(null);
        }
        return deviceId;
    }

    /**
     * Makes a new helper on each call. Both GeneralSecurityException and IOException become the
     * exception that carries a user-facing message.
     */
    private AppLicenseSafeFileHelper createSafeFileHelper() {
        try {
            return new AppLicenseSafeFileHelper(context);
        } catch (GeneralSecurityException | IOException e) {
            throw machineKeyException(e);
        }
    }

    private AppLicenseRegistrationSafeException machineKeyException(Throwable cause) {
        return new AppLicenseRegistrationSafeException(R.string.applicenseclient_exception_problem_with_machine_key_generation,
                context.getString(R.string.applicenseclient_exception_problem_with_machine_key_generation), cause);
    }

    /**
     * The encryption key derives from the public key resource string. Changing that resource makes
     * old values undecryptable, and get treats them as absent.
     */
    private synchronized SecurePreferences getPreferences() {
        if (preferences == null) {
            preferences = new SecurePreferences(context, PREFERENCES_NAME,
                    context.getString(R.string.applicenseclient_client_public_key));
        }
        return preferences;
    }

    /** A value that cannot be decrypted counts as absent. */
    private String get(String key) {
        // A value that fails to decrypt reads as null, so computeStatus treats it as never stored.
        try {
            return getPreferences().getString(key);
        } catch (SecurePreferences.SecurePreferencesException e) {
            return null;
        }
    }

    private void put(String key, String value) {
        getPreferences().put(key, value);
    }

    private Long getTime(String key) {
        try {
            String value = get(key);
            // A non-numeric value gives null through NumberFormatException rather than throwing.
            return value == null ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
