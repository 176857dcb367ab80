/*
 * Helpers for screenshot files kept in per-area folders under a screenshots directory. They name a
 * folder from an area address, rename that folder when the address changes, delete listed files,
 * and build a file name from the capture time and an optional location. Failures are logged under
 * TAG and never thrown.
 */
package pl.com.jaldetra.dendroskop.util;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class ScreenshotUtil {
	public static final String TAG = "ScreenshotUtil";

	public static void changeAreaFolderName(String oldAreaName, String newAreaName, String screenshotsPath) {
		File dir = new File(screenshotsPath, ScreenshotUtil.getFormattedScreenshotFolderName(oldAreaName));
		File newDir = new File(screenshotsPath,
				ScreenshotUtil.getFormattedScreenshotFolderName(newAreaName));
		// A failed rename is only logged; callers are not told.
		boolean renamed = dir.renameTo(newDir);
		if (!renamed) {
			Log.e(TAG, "Could not rename " + dir.getPath() + " directory");
		}
	}

	public static String getFormattedScreenshotFolderName(String address) {
		// Only spaces are replaced, so "Area 12 North" becomes "Area_12_North".
		return address.replace(" ", "_");
	}

	public static void deleteScreenshoots(String screenshotsDir, List<String> screenshotsPaths) {
		// A null or empty directory or list means nothing is done.
		if (StringUtils.isNullOrEmpty(screenshotsDir) || screenshotsPaths == null || screenshotsPaths.isEmpty()) {
			return;
		}

		for (String path : screenshotsPaths) {
			// Each path is resolved relative to the directory; missing files are skipped, and any
			// failure is logged while the loop continues with the next path.
			File file = new File(screenshotsDir, path);
			try {
				if (file.exists() && !file.delete()) {
					Log.e(TAG, "Could not delete screenshot file " + file.getPath());
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not delete screenshot file " + file.getPath(), e);
			}
		}
	}

	public static String getFormattedScreenshotName(Location location, Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.US);
		String coords = "";
		if (location != null) {
			// Locale.US keeps a dot as the decimal mark for the following replace; latitude
			// 52.22971 and longitude 21.01223 give "_52.2297_21.0122", which becomes
			// "_52_2297_21_0122".
			coords = String.format(Locale.US, "_%.4f_%.4f", location.getLatitude(), location.getLongitude());
			coords = coords.replace(".", "_");
		}
		// The name is the formatted time, then the coordinate suffix (empty without a location),
		// then ".jpg".
		return String.format("%s.jpg", simpleDateFormat.format(date) + coords);
	}
}
