/*
 * Robolectric tests drive the singleton licence module mostly by writing its stored state straight
 * into a SecurePreferences store and then reading getRegistrationStatus back. Changing one
 * condition at a time shows which status wins when several conditions hold at once. Other tests
 * check that EULA acceptance is tied to the current version code and which licence key forms are
 * accepted. They also check how replies from a loopback HttpServer map to registration results,
 * and what the module reports when its device id file cannot be written.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.SecurePreferences;
import pl.com.norveno.android.libs.applicenseclient.commons.PropertyKeys;

/** Rules of the licence module: status from the stored state, EULA version, key form, answers of the server. */
@RunWith(RobolectricTestRunner.class)
public class AppLicenseRegistrationModuleTest {

    /**
     * One hour in milliseconds, 3600 × 1000 = 3 600 000; every stored time below is
     * currentTimeMillis shifted by multiples or halves of it.
     */
    private static final long HOUR = 3600L * 1000L;
    private Context context;
    private AppLicenseRegistrationModule module;
    private SecurePreferences preferences;

    @Before
    public void setUp() {
        // Gives the test an external storage directory; the last test creates its blocking folder
        // under this storage.
        ShadowEnvironment.addExternalDir("sdcard");
        context = RuntimeEnvironment.getApplication();
        module = AppLicenseRegistrationModule.getInstance();
        // The tests write stored state through this store and expect the module to read it back,
        // so this file name and key must be the ones the module itself uses.
        preferences = new SecurePreferences(context, "applicenseclient",
                context.getString(R.string.applicenseclient_client_public_key));
    }

    private AppRegistrationStatus status() {
        return module.getRegistrationStatus();
    }

    @Test
    public void statusFollowsTheStoredState() throws Exception {
        // A fresh run has no key stored, so NO_LICENSE_KEY comes first; a valid key alone then
        // gives APP_WAS_NOT_REGISTERED.
        assertEquals(AppRegistrationStatus.NO_LICENSE_KEY, status());
        assertTrue(module.setAppLicenseKey("ABCD-EFGH-IJKL-MNOP"));
        assertEquals(AppRegistrationStatus.APP_WAS_NOT_REGISTERED, status());

        long now = System.currentTimeMillis();
        // Fills in a whole registration: device id, unlocking key, an expiry 24 hours ahead and
        // the current version id; the unlocking key 00ff is refused, so the status stops at
        // UNLOCKING_KEY_IS_NOT_VALID.
        new AppLicenseSafeFileHelper(context).updateDeviceId(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        preferences.put(PropertyKeys.APP_LICENSE_UNLOCKING_KEY, "00ff");
        preferences.put(PropertyKeys.APP_LICENSE_EXPIRATION_DATE, String.valueOf(now + 24 * HOUR));
        preferences.put(PropertyKeys.APP_REGISTRATION_VERSION_ID, context.getString(R.string.applicenseclient_app_version));
        assertEquals(AppRegistrationStatus.UNLOCKING_KEY_IS_NOT_VALID, status());
        // Refreshing with a refused key returns the same status and records no last test time.
        assertEquals(AppRegistrationStatus.UNLOCKING_KEY_IS_NOT_VALID, module.refreshAppRegistrationStatus());
        assertFalse(preferences.containsKey(PropertyKeys.APP_REGISTRATION_LAST_TEST_TIME));

        // From here each step adds one condition and the asserted status shows which one wins: a
        // version id other than the current one outranks the refused key, an expiry one hour past
        // outranks the version change, a last-online time two hours ahead outranks expiry, and a
        // last test time two hours ahead outranks that.
        preferences.put(PropertyKeys.APP_REGISTRATION_VERSION_ID, "0");
        assertEquals(AppRegistrationStatus.LICENSE_WAS_UPGRADED, status());
        preferences.put(PropertyKeys.APP_LICENSE_EXPIRATION_DATE, String.valueOf(now - HOUR));
        assertEquals(AppRegistrationStatus.APP_LICENSE_WAS_EXPIRED, status());
        preferences.put(PropertyKeys.APP_REGISTRATION_LAST_TIME_ONLINE, String.valueOf(now + 2 * HOUR));
        assertEquals(AppRegistrationStatus.WRONG_DATETIME, status());
        preferences.put(PropertyKeys.APP_REGISTRATION_LAST_TEST_TIME, String.valueOf(now + 2 * HOUR));
        assertEquals(AppRegistrationStatus.DEVICE_TIME_WAS_SET_BACK, status());
        // With both times only half an hour ahead, neither clock check fires, so the status falls
        // back to the expiry set above.
        preferences.put(PropertyKeys.APP_REGISTRATION_LAST_TEST_TIME, String.valueOf(now + HOUR / 2));
        preferences.put(PropertyKeys.APP_REGISTRATION_LAST_TIME_ONLINE, String.valueOf(now + HOUR / 2));
        assertEquals(AppRegistrationStatus.APP_LICENSE_WAS_EXPIRED, status());
        // The expiry getter returns the stored millisecond value unchanged.
        assertEquals(now - HOUR, module.getAppLicenseExpirationDate().getTime());
    }

    @Test
    public void eulaCountsAsAcceptedOnlyForTheCurrentVersion() {
        // Nothing is accepted at first; accepting stores the current version code, so overwriting
        // that code with 0 makes the acceptance stale.
        assertFalse(module.wasCurrentEulaAccepted());
        module.setWasEulaAccepted(true);
        assertTrue(module.wasCurrentEulaAccepted());
        preferences.put(PropertyKeys.EULA_ACCEPTED_VERSION_CODE, "0");
        assertFalse(module.wasCurrentEulaAccepted());
        module.setWasEulaAccepted(true);
        // Withdrawing acceptance removes the stored version code rather than writing a value in
        // its place.
        module.setWasEulaAccepted(false);
        assertFalse(module.wasCurrentEulaAccepted());
        assertFalse(preferences.containsKey(PropertyKeys.EULA_ACCEPTED_VERSION_CODE));
    }

    @Test
    public void licenceKeyIsValidatedAndANewKeyDropsTheRegistration() {
        // Rejected forms: one group, three groups, no dashes, a character that is neither letter
        // nor digit, and a five-letter last group; no rejected key gets stored.
        for (String wrong : new String[] {"ABCD", "ABCD-EFGH-IJKL", "ABCDEFGHIJKLMNOP", "ABCD-EFGH-IJKL-MN!P", "ABCD-EFGH-IJKL-MNOPQ"}) {
            assertFalse(wrong, module.setAppLicenseKey(wrong));
        }
        assertNull(module.getAppLicenseKey());
        // Lower case and digits pass, and the key is read back exactly as given, not upper-cased.
        assertTrue(module.setAppLicenseKey("abcd-1234-efgh-5678"));
        assertEquals("abcd-1234-efgh-5678", module.getAppLicenseKey());

        // A stored registration whose expiry is 1 ms after the epoch, so it reads as expired.
        preferences.put(PropertyKeys.APP_LICENSE_UNLOCKING_KEY, "00ff");
        preferences.put(PropertyKeys.APP_LICENSE_EXPIRATION_DATE, "1");
        // A malformed key is refused without touching that registration, so the status is still
        // expired.
        assertFalse(module.setAppLicenseKey("WXYZ"));
        assertEquals(AppRegistrationStatus.APP_LICENSE_WAS_EXPIRED, status());
        // A valid new key clears the stored registration: the status drops to not registered and
        // the expiry date is gone.
        assertTrue(module.setAppLicenseKey("WXYZ-1234-EFGH-5678"));
        assertEquals(AppRegistrationStatus.APP_WAS_NOT_REGISTERED, status());
        assertNull(module.getAppLicenseExpirationDate());
        // An empty string is accepted and removes the key.
        assertTrue(module.setAppLicenseKey(""));
        assertEquals(AppRegistrationStatus.NO_LICENSE_KEY, status());
    }

    @Test
    public void registrationMapsTheServerAnswers() throws Exception {
        // Nothing listens on the service port before the server starts, so the call ends as a
        // connection error.
        assertEquals(AppRegisterLicenseResult.SERVICE_CONNECTION_ERROR, module.registerLicense(false).result);

        AtomicReference<Pair<Integer, String>> answer = new AtomicReference<>();
        AtomicReference<String> request = new AtomicReference<>();
        URL url = new URL(context.getString(R.string.applicenseclient_service_url));
        // The service URL points at loopback, so the HttpServer bound to its port and path
        // receives the module's requests.
        assertEquals("127.0.0.1", url.getHost());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            // Keeps the whole request body: with the \A delimiter, next() returns everything up to
            // the end of the stream.
            request.set(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            byte[] body = answer.get().second.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.get().first, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        try {
            // A non-200 reply is a connection error even though its body names a known result.
            answer.set(Pair.create(500, "result=LICENSE_WAS_CANCELLED"));
            assertEquals(AppRegisterLicenseResult.SERVICE_CONNECTION_ERROR, module.registerLicense(false).result);
            // This request was sent before any key was set; the check below expects its licenseKey
            // parameter to be empty.
            String first = request.get();
            // A result name the module does not know also maps to a connection error.
            answer.set(Pair.create(200, "result=NO_SUCH_RESULT"));
            assertEquals(AppRegisterLicenseResult.SERVICE_CONNECTION_ERROR, module.registerLicense(false).result);

            // A trailing newline after the result line is tolerated.
            answer.set(Pair.create(200, "result=LICENSE_WAS_LINKED_TO_OTHER_MACHINE\n"));
            module.setAppLicenseKey("ABCD-EFGH-IJKL-MNOP");
            AppRegisterLicenseOutput output = module.registerLicense(false);
            assertEquals(AppRegisterLicenseResult.LICENSE_WAS_LINKED_TO_OTHER_MACHINE, output.result);
            assertNull(output.exception);
            String sent = request.get();
            assertTrue(sent, sent.contains("licenseKey=ABCD-EFGH-IJKL-MNOP"));
            assertTrue(sent, sent.contains("appCode=" + context.getString(R.string.applicenseclient_app_code)));
            assertTrue(first, first.contains("licenseKey=&") || first.endsWith("licenseKey="));
            // Pulls out the 32 lowercase hex digits after deviceId=; if the pattern misses,
            // replaceAll returns the body unchanged and the length check fails. The later request
            // must carry the same id.
            String deviceId = first.replaceAll(".*deviceId=([0-9a-f]{32}).*", "$1");
            assertEquals(32, deviceId.length());
            assertTrue(sent.contains("deviceId=" + deviceId));
            // deviceTime is a millisecond clock reading, so it must lie within an hour of now.
            long deviceTime = Long.parseLong(sent.replaceAll(".*deviceTime=([0-9]+).*", "$1"));
            assertTrue(Math.abs(System.currentTimeMillis() - deviceTime) < HOUR);

            // A SUCCESS reply whose unlocking key does not match is reported as
            // UNLOCKING_KEY_DOES_NOT_MATCH and stores nothing: the app stays unregistered with no
            // expiry.
            answer.set(Pair.create(200, "result=SUCCESS\nunlockingKey=00ff\nexpirationDate=4102444800000\n"));
            assertEquals(AppRegisterLicenseResult.UNLOCKING_KEY_DOES_NOT_MATCH, module.registerLicense(false).result);
            assertEquals(AppRegistrationStatus.APP_WAS_NOT_REGISTERED, status());
            assertNull(module.getAppLicenseExpirationDate());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void unwritableDeviceIdIsASafeError() throws Exception {
        // A directory where AppLicenseSafeFileHelper keeps its file: the device id cannot be written.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), ".ring.data").mkdirs());

        // With the device id path taken by a folder, registration reports UNKNOWN_ERROR; the cast
        // fails the test if the exception has another type, and its message must be the text of
        // its resource id.
        AppRegisterLicenseOutput output = module.registerLicense(false);
        assertEquals(AppRegisterLicenseResult.UNKNOWN_ERROR, output.result);
        AppLicenseRegistrationSafeException exception = (AppLicenseRegistrationSafeException) output.exception;
        assertEquals(R.string.applicenseclient_exception_problem_with_machine_key_generation, exception.messageResId);
        assertEquals(context.getString(exception.messageResId), exception.getMessage());
    }
}
