package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * Registration status of the app, computed from the stored licence state.
 */
public enum AppRegistrationStatus {
    APP_WAS_REGISTERED,
    NO_LICENSE_KEY,
    LICENSE_WAS_UPGRADED,
    APP_WAS_NOT_REGISTERED,
    UNLOCKING_KEY_IS_NOT_VALID,
    APP_LICENSE_WAS_EXPIRED,
    DEVICE_TIME_WAS_SET_BACK,
    WRONG_DATETIME,
    UNKNOWN
}
