/*
 * When the process starts, registers the app with the license client module and installs a crash
 * handler that receives the previous default handler, before the base onCreate runs.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Application;

import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;

public class DendroskopApplication extends Application {

    @Override
    public void onCreate() {
        AppLicenseRegistrationModule.registerInstance(getApplicationContext());
        // Installs AppUncaughtExceptionHandler for exceptions tracking.
        Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler(this,
                Thread.getDefaultUncaughtExceptionHandler()));
        super.onCreate();
    }
}
