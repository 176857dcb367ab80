/*
 * Stores and reads one folder path under a fixed key in a private preferences file;
 * getLastLocation returns null before anything is saved.
 */
package pl.com.norveno.android.libs.commons.util;

import android.content.Context;

/**
 * Remembers the last folder FilePickerDialog opened, in private preferences.
 */
public final class FilePickerLocationPersister {
    private static final String PREFERENCES_NAME = "pl.com.norveno.android.libs.commons.filepickerdialog";
    private static final String LAST_LOCATION_KEY = "lastLocation";

    private FilePickerLocationPersister() {
    }

    public static String getLastLocation(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(LAST_LOCATION_KEY, null);
    }

    public static void setLastLocation(Context context, String location) {
        // apply() writes asynchronously. Passing a null location removes the stored key.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(LAST_LOCATION_KEY, location).apply();
    }
}
