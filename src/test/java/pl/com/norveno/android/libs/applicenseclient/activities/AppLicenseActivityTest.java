/*
 * Runs AppLicenseActivity with AsyncTask work inlined and a local licence server on the default
 * port, then clicks its views and answers its dialogs. setUp builds a fresh activity per test. The
 * click, agree, message and assertStatus helpers read results after idling the main looper. Tests
 * cover the EULA screen and its acceptance, key editing and refused registrations, the status
 * panel built from stored secure preferences, back while unregistered, and the logo's web link.
 * Server replies are checked only through the messages they produce, such as an unknown key or an
 * expired demo licence.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.text.DateFormat;
import java.util.Date;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.SecurePreferences;
import pl.com.norveno.android.libs.applicenseclient.commons.PropertyKeys;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import pl.com.norveno.android.libs.applicenseclient.server.LicenceStandInServer;

/** The licence screen as the start opens it, with the licence server stand-in beside it. */
@RunWith(RobolectricTestRunner.class)
public class AppLicenseActivityTest {

    /**
     * Null when the port was already taken, so stopStandIn stops only a server this class started.
     */
    private static HttpServer standIn;
    private AppLicenseActivity activity;

    /** The stand-in listens on the port of applicenseclient_service_url; one already running there is used. */
    @BeforeClass
    public static void startStandIn() throws Exception {
        try {
            standIn = LicenceStandInServer.start(LicenceStandInServer.DEFAULT_PORT);
        } catch (BindException e) {
            standIn = null;
        }
    }

    @AfterClass
    public static void stopStandIn() {
        if (standIn != null) {
            standIn.stop(0);
        }
    }

    @Before
    public void setUp() {
        // Gives the environment an external storage directory named sdcard before the activity is
        // built.
        ShadowEnvironment.addExternalDir("sdcard");
        // AsyncTasks run on the calling thread, so a registration request has finished and its
        // reply dialog is showing when click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(AppLicenseActivity.class).setup().get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Idling after the click runs posted work, so dialogs, toasts and view changes are in
        // place for the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Each call returns the most recent alert only.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private void agree() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * text and colour are resource ids; the panel background must be a ColorDrawable or the cast
     * fails.
     */
    private void assertStatus(int text, int colour) {
        assertEquals(activity.getString(text), ((TextView) view(R.id.applicenseclient_applicense_status_info)).getText().toString());
        assertEquals(activity.getColor(colour), ((ColorDrawable) view(R.id.applicenseclient_applicense_status_panel).getBackground()).getColor());
    }

    private int background(int id) {
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    @Test
    public void eulaShowsItsHtmlTextAndCloses() {
        click(R.id.applicenseclient_applicense_show_eula_button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
        String text = ((TextView) eula.findViewById(R.id.applicenseclient_eula_content)).getText().toString();
        // The EULA content is HTML; no "<" left in the text shows the markup was rendered rather
        // than shown raw.
        assertTrue(text, text.startsWith("End user licence agreement"));
        assertFalse(text.contains("<"));
        eula.findViewById(R.id.close).performClick();
        assertTrue(eula.isFinishing());
    }

    @Test
    public void eulaAcceptanceIsStoredAndRecoloursTheChoices() {
        // Before the EULA is accepted, the register button only shows a toast asking for
        // acceptance and the key panel stays hidden.
        click(R.id.applicenseclient_applicense_register_license_button);
        assertEquals(activity.getString(R.string.applicenseclient_eula_accept), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.applicenseclient_applicense_key).getVisibility());

        click(R.id.applicenseclient_applicense_show_eula_check_box);
        assertTrue(AppLicenseRegistrationModule.getInstance().wasCurrentEulaAccepted());
        int enabled = activity.getColor(R.color.applicenseclient_registration_button);
        assertEquals(enabled, background(R.id.applicenseclient_applicense_register_license_button));
        assertEquals(enabled, background(R.id.applicenseclient_applicense_register_demo_license_button));
        // A second activity reads the stored acceptance and starts with the box ticked.
        AppLicenseActivity again = Robolectric.buildActivity(AppLicenseActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.applicenseclient_applicense_show_eula_check_box)).isChecked());

        // Unticking withdraws acceptance and gives the demo button its disabled colour again.
        click(R.id.applicenseclient_applicense_show_eula_check_box);
        assertFalse(AppLicenseRegistrationModule.getInstance().wasCurrentEulaAccepted());
        assertEquals(activity.getColor(R.color.applicenseclient_registration_button_disable),
                background(R.id.applicenseclient_applicense_register_demo_license_button));
    }

    @Test
    public void fullLicenceKeyIsEditedSavedAndItsRegistrationRefused() {
        click(R.id.applicenseclient_applicense_show_eula_check_box);
        click(R.id.applicenseclient_applicense_register_license_button);
        assertEquals(View.VISIBLE, view(R.id.applicenseclient_applicense_key).getVisibility());
        assertEquals(View.GONE, view(R.id.applicenseclient_applicense_logo_image).getVisibility());
        assertStatus(R.string.applicenseclient_registrationstatus_no_license_key,
                R.color.applicenseclient_registrationstatus_no_license_key_bg);

        EditText key = view(R.id.applicenseclient_applicense_license_key);
        click(R.id.applicenseclient_applicense_license_key_change);
        assertTrue(key.isEnabled());
        // "12345" fails the key check: an error dialog appears and the field stays editable, then
        // Cancel empties and locks it.
        key.setText("12345");
        click(R.id.applicenseclient_applicense_license_key_save);
        assertEquals(activity.getString(R.string.applicenseclient_error_message_license_key_is_not_valid), message());
        assertTrue(key.isEnabled());
        click(R.id.applicenseclient_applicense_license_key_cancel);
        assertEquals("", key.getText().toString());
        assertFalse(key.isEnabled());

        click(R.id.applicenseclient_applicense_license_key_change);
        // A key in four groups of four letters is accepted and stored, and the status moves to not
        // registered.
        key.setText("ABCD-EFGH-IJKL-MNOP");
        click(R.id.applicenseclient_applicense_license_key_save);
        assertEquals("ABCD-EFGH-IJKL-MNOP", AppLicenseRegistrationModule.getInstance().getAppLicenseKey());
        assertStatus(R.string.applicenseclient_registrationstatus_app_was_not_registered,
                R.color.applicenseclient_registrationstatus_app_was_not_registered_bg);

        click(R.id.applicenseclient_applicense_register);
        assertEquals(activity.getString(R.string.applicenseclient_confirm_message_license_registration_request_format,
                activity.getString(R.string.app_name)), message());
        // The server refuses the key as unknown; the status and the register button's label stay
        // as they were.
        agree();
        assertEquals(activity.getString(R.string.applicenseclient_appregisterlicenseresult_unknown_license_key), message());
        assertStatus(R.string.applicenseclient_registrationstatus_app_was_not_registered,
                R.color.applicenseclient_registrationstatus_app_was_not_registered_bg);
        assertEquals(activity.getString(R.string.applicenseclient_applicense_register),
                ((TextView) view(R.id.applicenseclient_applicense_register)).getText().toString());
    }

    @Test
    public void demoRegistrationIsRefusedAndTheStatusStays() {
        click(R.id.applicenseclient_applicense_show_eula_check_box);
        click(R.id.applicenseclient_applicense_register_demo_license_button);
        // Agreeing to the demo request brings an expired-licence reply; the status stays at no
        // licence key and the progress indicator is hidden again.
        agree();
        assertEquals(activity.getString(R.string.applicenseclient_appregisterlicenseresult_license_was_expired), message());
        assertEquals(AppRegistrationStatus.NO_LICENSE_KEY, AppLicenseRegistrationModule.getInstance().getRegistrationStatus());
        assertEquals(View.VISIBLE, view(R.id.applicenseclient_applicense_status_panel).getVisibility());
        assertStatus(R.string.applicenseclient_registrationstatus_no_license_key,
                R.color.applicenseclient_registrationstatus_no_license_key_bg);
        assertEquals(View.GONE, view(R.id.applicenseclient_applicense_register_license_progress).getVisibility());
    }

    @Test
    public void statusPanelShowsStoredStateAndExpiry() {
        SecurePreferences preferences = new SecurePreferences(activity, "applicenseclient",
                activity.getString(R.string.applicenseclient_client_public_key));
        // Expiry is three days less one minute ahead, so the whole days left come to 2 and the
        // date is followed by "(2 " and the many_days text.
        Date expiry = new Date(System.currentTimeMillis() + 3L * 24 * 3600 * 1000 - 60000);
        preferences.put(PropertyKeys.APP_LICENSE_KEY, "ABCD-EFGH-IJKL-MNOP");
        // With this stored unlocking key, the status shows the unlocking-key-not-valid text and
        // colour.
        preferences.put(PropertyKeys.APP_LICENSE_UNLOCKING_KEY, "00ff");
        preferences.put(PropertyKeys.APP_LICENSE_EXPIRATION_DATE, String.valueOf(expiry.getTime()));
        preferences.put(PropertyKeys.APP_REGISTRATION_VERSION_ID, activity.getString(R.string.applicenseclient_app_version));
        // A new activity is built so it reads the preferences written above.
        activity = Robolectric.buildActivity(AppLicenseActivity.class).setup().get();
        click(R.id.applicenseclient_applicense_show_eula_check_box);
        click(R.id.applicenseclient_applicense_register_license_button);

        assertStatus(R.string.applicenseclient_registrationstatus_unlocking_key_is_not_valid,
                R.color.applicenseclient_registrationstatus_unlocking_key_is_not_valid_bg);
        assertEquals(View.VISIBLE, view(R.id.applicenseclient_applicense_expiration_info_panel).getVisibility());
        assertEquals(DateFormat.getDateInstance().format(expiry) + " (2 " + activity.getString(R.string.many_days) + ")",
                ((TextView) view(R.id.applicenseclient_applicense_expiration_date_value)).getText().toString());
        assertEquals("ABCD-EFGH-IJKL-MNOP", ((TextView) view(R.id.applicenseclient_applicense_license_key)).getText().toString());
    }

    @Test
    public void backWhileUnregisteredAsksThenMovesTheTaskBack() {
        // Back while unregistered asks first; only the positive answer moves the task to the back,
        // and the activity is not finished.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.applicenseclient_confirm_message_unregistrated_exit_request), message());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        agree();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoOpensTheProducerWebsite() {
        click(R.id.applicenseclient_applicense_logo_image);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.taxus_website), intent.getDataString());
        // The link is an implicit view intent with the website string as its data and no
        // component, left for the system to resolve.
        assertNull(intent.getComponent());
    }
}
