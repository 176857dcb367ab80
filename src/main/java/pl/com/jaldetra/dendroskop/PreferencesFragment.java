/*
 * Builds the settings screen from the preferences resource and handles four action entries by key.
 * About opens a screen, and calibration opens one only when PreferencesActivity reports no missing
 * permission. Export asks for an export type, then closes the host with RESULT_EXPORT. Import asks
 * for confirmation and opens the system document picker, and onActivityResult passes the chosen
 * document to importDatabase.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PreferencesFragment extends PreferenceFragment implements
		Preference.OnPreferenceClickListener
{
	public static final int REQUEST_IMPORT_DATABASE = 100;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		Preference preference;

		// Each key must exist in R.xml.preferences, since the lookup result is used without a null
		// check.
		preference = findPreference("about_activity");
		preference.setOnPreferenceClickListener(this);

		preference = findPreference("action_calibration");
		preference.setOnPreferenceClickListener(this);

		preference = findPreference("action_export");
		preference.setOnPreferenceClickListener(this);

		preference = findPreference("action_import_database");
		preference.setOnPreferenceClickListener(this);
    }

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		Intent intent;
		String key;

		// Returns true for the about and calibration entries, and false for export and import
		// after their dialogs are shown.
		key = preference.getKey();

		if (key.equals("about_activity"))
		{
			intent = new Intent(getActivity(), AboutActivity.class);
			startActivity(intent);
			return true;
		}
		if (key.equals("action_calibration"))
		{
			PreferencesActivity preferencesActivity;

			// The cast requires this fragment to be hosted by PreferencesActivity.
			preferencesActivity = (PreferencesActivity) getActivity();

			// If a permission request or warning was started, calibration is skipped and the entry
			// has to be tapped again.
			if (!preferencesActivity.requestPermissionsIfRequired())
			{
				intent = new Intent(getActivity(), CalibrationActivity.class);
				startActivity(intent);
			}
			return true;
		}
		if (key.equals("action_export"))
		{
			createListPreferenceDialog();
		}
		else if (key.equals("action_import_database"))
		{
			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.action_import_database);
			builder.setMessage(R.string.prefrences_import_database_message);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent;

						intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						// Any file type can be picked; whether it is a database is checked only
						// after it has been copied.
						intent.setType("*/*");

						// Started from the fragment, so the result returns to this fragment's
						// onActivityResult with REQUEST_IMPORT_DATABASE.
						startActivityForResult(intent, REQUEST_IMPORT_DATABASE);
					}
				});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		return false;
	}

	/**
	 * Copies the picked document beside the database file and, once the whole copy opens as a
	 * database, puts it in the database file's place, then reinitializes Engine so it uses the new
	 * file. Success is reported only when the copy, the replacement and the reinitialization all
	 * finish. Any failure shows the failure toast and leaves the database as it was.
	 */
	private void importDatabase(Uri uri)
	{
		if (uri == null)
			return;

		Context context;
		boolean importResult;

		context = getActivity();
		importResult = false;

		try
		{
			AppProperties appProperties;
			String databasePath;
			String databaseName;
			InputStream inputStream;

			// The database directory and file name are read from the bundled properties.xml asset.
			appProperties = AppProperties.load(context, context.getAssets(), "properties.xml");
			databasePath = appProperties.getDatabasePath(context);
			databaseName = appProperties.getPropertyValue(AppProperties.Property.DATABASE_NAME);
			inputStream = context.getContentResolver().openInputStream(uri);
			try
			{
				File out = new File(databasePath, databaseName);
				// The copy sits in the database's directory under the name with ".import"
				// appended, so the rename below stays within one directory.
				File copy = new File(databasePath, databaseName + ".import");
				try (OutputStream outputStream = new FileOutputStream(copy))
				{
					byte[] buf = new byte[4096];
					int len;

					// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
					while ((len = inputStream.read(buf)) != -1)
					{
						outputStream.write(buf, 0, len);
					}
					outputStream.flush();
					// Reading the header throws for a file that is not a database, before the live one is touched.
					SQLiteDatabase check = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
					check.getVersion();
					check.close();
					// renameTo reports failure by returning false, which is turned into an
					// exception so importResult stays false.
					if (!copy.renameTo(out))
						throw new IOException("Cannot replace " + out);
					Engine.reinitialize(context);
					importResult = true;
				}
			}
			finally
			{
				// try-with-resources closes the output stream; the input stream, opened outside
				// it, is closed here on every path.
				if (inputStream != null)
					inputStream.close();
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}

		if (importResult)
			Toast.makeText(context, R.string.prefrences_import_database_success_message, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(context, R.string.prefrences_import_database_failure_message, Toast.LENGTH_SHORT).show();
	}

	private void createListPreferenceDialog()
	{
		String[] data;
		String title;

		data = getActivity().getResources().getStringArray(R.array.export_type);
		title = getActivity().getResources().getString(R.string.export_type);

		Alert.customAlert(getActivity(), title,
				data, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Only a non-negative id, an index into the export_type array, sets the
						// mode; negative values do nothing.
						if (id >= 0)
						{
							Engine.setExportMode(id);
							// The result code is set before finishing, so the activity that opened
							// the settings receives RESULT_EXPORT.
							getActivity().setResult(MainActivity.RESULT_EXPORT);
							getActivity().finishActivity(MainActivity.REQUEST_SETTINGS);
							getActivity().finish();
						}
					}
				});
	}

	@Override
	public void onActivityResult(final int requestCode,
								 final int resultCode,
								 Intent data)
	{
		if (requestCode == REQUEST_IMPORT_DATABASE)
		{
			// A cancelled picker does nothing, and a null Uri makes importDatabase return without
			// any toast.
			if (resultCode == Activity.RESULT_OK)
			{
				Uri uri = data.getData();

				importDatabase(uri);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
