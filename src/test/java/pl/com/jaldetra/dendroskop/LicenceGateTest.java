package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;

/** L1 and L10: the start and About's check-licence button open the licence screen while the app is not registered. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

    private static void assertOpensLicenceScreen(Intent intent) {
        assertEquals(AppLicenseActivity.class.getName(), intent.getComponent().getClassName());
        AppLicenseActivity licence = Robolectric.buildActivity(AppLicenseActivity.class, intent).setup().get();
        assertEquals(licence.getString(pl.com.norveno.android.libs.applicenseclient.R.string.applicenseclient_applicense_title), licence.getTitle().toString());
    }

    @Test
    public void startOpensTheLicenceScreen() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppUncaughtExceptionHandler);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertOpensLicenceScreen(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aboutChecksTheLicence() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.checkLicense).performClick();
        assertOpensLicenceScreen(shadowOf(about).getNextStartedActivity());
    }
}
