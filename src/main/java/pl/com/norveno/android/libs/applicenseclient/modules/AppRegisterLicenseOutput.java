package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * Result of registerLicense with the exception that caused an UNKNOWN_ERROR, or null.
 */
public class AppRegisterLicenseOutput {
    public final AppRegisterLicenseResult result;
    public final Exception exception;

    public AppRegisterLicenseOutput(AppRegisterLicenseResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }
}
