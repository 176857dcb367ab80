/*
 * Builds plain-text, multi-line reports for diagnostics, with each line indented by a tab.
 * prepareDeviceInfo reads Build fields, the os.version property and the per-app memory class.
 * prepareAppInfo reads the package's own PackageInfo and adds a build time from prepareBuildTime,
 * which takes the modification time of classes.dex inside the installed APK.
 */
package pl.com.norveno.android.libs.commons.content;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DeviceInfoHelper
{
    private static final String NEW_LINE = "\n";
    private static final String TAB_SIGN = "\t";

    public static String prepareDeviceInfo(Context context){
    	
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	// getMemoryClass gives the approximate per-app heap limit in megabytes.
    	int memoryClass = am.getMemoryClass();
    	
    	StringBuilder builder = new StringBuilder();
    	
    	builder.append(TAB_SIGN + "Device model: "+Build.MODEL+NEW_LINE);
    	builder.append(TAB_SIGN + "Device brand: "+Build.BRAND+NEW_LINE);
    	builder.append(TAB_SIGN + "Device product: "+Build.PRODUCT+NEW_LINE);
    	builder.append(TAB_SIGN + "SDK: "+String.valueOf(Build.VERSION.SDK_INT)+NEW_LINE);
    	builder.append(TAB_SIGN + "OS release version: "+Build.VERSION.RELEASE+NEW_LINE);
    	builder.append(TAB_SIGN + "OS version: "+System.getProperty("os.version")+NEW_LINE);
    	builder.append(TAB_SIGN + "Display version: "+Build.DISPLAY+NEW_LINE);
    	// The last line has no trailing newline, unlike every line in prepareAppInfo.
    	builder.append(TAB_SIGN + "Device Memory Class: "+memoryClass);
    	return builder.toString();
    }
    
    public static String prepareAppInfo(Context context){
    	StringBuilder builder = new StringBuilder();
		// getPackageInfo is the first call, so if it throws nothing has been appended and an empty
		// string is returned.
		try {

			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			builder.append(TAB_SIGN+"Name: "+packageInfo.packageName+NEW_LINE);
			builder.append(TAB_SIGN+"Version Code: "+packageInfo.versionCode+NEW_LINE);
			builder.append(TAB_SIGN+"Version Name: "+packageInfo.versionName+NEW_LINE);
			builder.append(TAB_SIGN+"Build time: "+prepareBuildTime(context)+NEW_LINE);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return builder.toString();
    }
    

    private static String prepareBuildTime(Context context)
    {
        // Returned unchanged when any step below throws, including a missing classes.dex entry,
        // where ze is null.
        String buildTime = "Exception ";

        try
        {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // ai.sourceDir is the path of the installed APK, which is opened as a zip archive.
            ZipFile zf = new ZipFile(ai.sourceDir);
            try
            {
                ZipEntry ze = zf.getEntry("classes.dex");
                long time = ze.getTime();
                // Formats with the default locale's short date and time style.
                buildTime = SimpleDateFormat.getInstance().format(new Date(time));
            }
            finally
            {
                // Closing in finally releases the zip file even when reading the entry fails.
                zf.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return buildTime;
    }

}
