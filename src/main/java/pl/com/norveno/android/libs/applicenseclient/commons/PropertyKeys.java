/*
 * Holds string constants used as names of stored values for license registration: last check and
 * online times, version id, expiration date, license and unlocking keys, and the accepted
 * agreement version.
 */
package pl.com.norveno.android.libs.applicenseclient.commons;

public class PropertyKeys {
	
	public static final String APP_REGISTRATION_LAST_TEST_TIME="APP_REGISTRATION_LAST_TEST_TIME";
	public static final String APP_REGISTRATION_LAST_TIME_ONLINE="APP_REGISTRATION_LAST_TIME_ONLINE";
	public static final String APP_REGISTRATION_LAST_TIME_ONLINE_TRY="APP_REGISTRATION_LAST_TIME_ONLINE_TRY";
	
	public static final String APP_REGISTRATION_VERSION_ID="APP_REGISTRATION_VERSION_ID";
	public static final String APP_LICENSE_EXPIRATION_DATE="APP_LICENSE_EXPIRATION_DATE";
	
	public static final String APP_LICENSE_KEY="APP_LICENSE_KEY";
	public static final String APP_LICENSE_UNLOCKING_KEY="APP_LICENSE_UNLOCKING_KEY";
	
	/**
	 * The stored name is EULA_VERSION_CODE, which differs from the constant's own name.
	 */
	public static final String EULA_ACCEPTED_VERSION_CODE="EULA_VERSION_CODE";
	
}
