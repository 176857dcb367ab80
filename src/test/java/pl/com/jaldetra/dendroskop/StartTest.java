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

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshStartShowsTheAreaListAndOpensTheLicenceScreen() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof DendroskopApplication);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppUncaughtExceptionHandler);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertEquals(View.VISIBLE, main.findViewById(R.id.arealist_empty).getVisibility());
		assertEquals(app.getString(R.string.arealist_title, 0, 0), main.getTitle().toString());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AppLicenseActivity.class.getName(), next.getComponent().getClassName());
	}
}
