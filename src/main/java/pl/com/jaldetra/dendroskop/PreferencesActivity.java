/*
 * Hosts PreferencesFragment as the whole screen content and checks the camera permission on its
 * behalf; the fragment calls requestPermissionsIfRequired before opening calibration. When the
 * permission is missing, API 23 and later get a runtime request whose outcome is re-checked in
 * onRequestPermissionsResult. Older versions get a warning dialog and a log entry.
 */
package pl.com.jaldetra.dendroskop;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.PermissionDialog;

public class PreferencesActivity extends Activity
{
	public static final int REQUEST_PERMISSION = 100;
	public static final String TAG = "PreferencesActivity";
	/**
	 * Only the camera is checked here, unlike the MainActivity list used by the measurements
	 * screen.
	 */
	private static final String[] PERMISSIONS = new String[]
			{
					Manifest.permission.CAMERA,
			};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getFragmentManager().beginTransaction().
			replace(android.R.id.content, new PreferencesFragment()).commit();
	}

	/**
	 * Protected rather than private so PreferencesFragment, in the same package, can call it; true
	 * means calibration must not start yet.
	 */
	protected boolean requestPermissionsIfRequired()
	{
		boolean ret;
		String[] permissions;

		permissions = getRequiredPermissions();
		ret = permissions.length != 0;
		if (ret)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				requestPermissions(permissions, REQUEST_PERMISSION);
			}
			else
			{
				PermissionDialog.showInstance(getFragmentManager(),
						getString(R.string.measurement_insufficient_permissions_warning));
				Log.e(TAG, "Permissions: " + Arrays.toString(permissions) + " have not been granted or have been revoked by the user.");
			}
		}

		return ret;
	}

	private String[] getRequiredPermissions()
	{
		List<String> ret;

		ret = new ArrayList<>();

		for (String permission : PERMISSIONS)
		{
			if (ContextCompat.checkSelfPermission(this, permission) !=
					PackageManager.PERMISSION_GRANTED)
			{
				ret.add(permission);
			}
		}

		return ret.toArray(new String[0]);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// grantResults is ignored. The current state is read again, and a warning appears if the
		// camera is still not granted.
		if (requestCode == REQUEST_PERMISSION)
		{
			permissions = getRequiredPermissions();

			if (permissions.length != 0)
			{
				PermissionDialog.showInstance(getFragmentManager(),
						getString(R.string.measurement_insufficient_permissions_warning));
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
