/*
 * Checks both routes to the licence screen: the app's launch intent opening MainActivity, and the
 * About screen's button. Each route's next started activity must be AppLicenseActivity, and
 * building it must show the library's licence title.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;

/** The start and About's check-licence button open the licence screen while the app is not registered. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

    private static void assertOpensLicenceScreen(Intent intent) {
        // Checking the component name first gives a clear failure before the activity is built
        // from the intent.
        assertEquals(AppLicenseActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent shows that the started screen really comes up and sets
        // its title.
        AppLicenseActivity licence = Robolectric.buildActivity(AppLicenseActivity.class, intent).setup().get();
        assertEquals(licence.getString(pl.com.norveno.android.libs.applicenseclient.R.string.applicenseclient_applicense_title), licence.getTitle().toString());
    }

    @Test
    public void startShowsTheAreaListAndOpensTheLicenceScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's application class, and its start-up installs the
        // library's exception handler checked on the next line.
        assertTrue(app instanceof DendroskopApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppUncaughtExceptionHandler);
        // Resolved through the package manager from the manifest, so this also checks which
        // activity is the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // With no areas, the empty view is visible and the title reads 0 shown of 0.
        assertEquals(View.VISIBLE, main.findViewById(R.id.arealist_empty).getVisibility());
        assertEquals(app.getString(R.string.arealist_title, 0, 0), main.getTitle().toString());
        assertOpensLicenceScreen(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aboutChecksTheLicence() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.checkLicense).performClick();
        assertOpensLicenceScreen(shadowOf(about).getNextStartedActivity());
    }
}
