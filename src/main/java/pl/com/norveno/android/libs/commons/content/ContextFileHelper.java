package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.io.File;

/**
 * The application's data root directory.
 */
public final class ContextFileHelper {

    private ContextFileHelper() {
    }

    /**
     * Returns the app's data root: the external files directory when external is true and it is
     * available, the internal files directory otherwise. The directory is created when missing.
     */
    public static File getRootDir(Context context, boolean external) {
        File dir = external ? context.getExternalFilesDir(null) : null;
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }
}
