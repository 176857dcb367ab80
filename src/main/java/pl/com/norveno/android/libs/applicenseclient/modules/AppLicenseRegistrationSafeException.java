package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * A licence failure that can be shown to the user: messageResId is the string resource of the
 * message, getMessage() its text.
 */
public class AppLicenseRegistrationSafeException extends RuntimeException {
    public final int messageResId;

    public AppLicenseRegistrationSafeException(int messageResId, String message, Throwable cause) {
        super(message, cause);
        this.messageResId = messageResId;
    }
}
