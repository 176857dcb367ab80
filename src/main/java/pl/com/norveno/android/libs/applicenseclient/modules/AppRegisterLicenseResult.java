package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * Outcome of a licence registration request. SERVICE_CONNECTION_ERROR,
 * SSL_CONNECTION_CANNOT_BE_ESTABLISHED and UNKNOWN_ERROR arise in the client; the others are
 * answered by the licence server under the same names.
 */
public enum AppRegisterLicenseResult {
    SUCCESS,
    UNKNOWN_ERROR,
    LICENSE_WAS_CANCELLED,
    LICENSE_WAS_LINKED_TO_OTHER_MACHINE,
    LICENSE_WAS_EXPIRED,
    SERVICE_CONNECTION_ERROR,
    UNKNOWN_APP_CODE_VERSION,
    LICENSE_WAS_UPGRADED,
    UNKNOWN_LICENSE_KEY,
    UNLOCKING_KEY_DOES_NOT_MATCH,
    WRONG_DATETIME,
    SSL_CONNECTION_CANNOT_BE_ESTABLISHED
}
