/*
 * Lets the user either send a file to another app or save a copy of it on the device. The
 * launching intent supplies the file path, the MIME type and whether a successful save or send
 * should report MainActivity.RESULT_DELETE to the caller. Row 0 of the list is a fixed save entry
 * that opens the system document creator, and onActivityResult then copies the file to the URI the
 * user picked. The other rows are shifted by one against the resolved list, and handleClick sends
 * the file straight to the chosen activity through a FileProvider content URI.
 */
package pl.com.jaldetra.dendroskop;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.libs.commons.dialogs.FilePickerDialog;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class IntentPicker extends ListActivity {
	
	public static final String TAG = IntentPicker.class.getSimpleName();

	ListView list;

	/**
	 * Activities that accept ACTION_SEND for the file's type, in list order. Entry i is shown at
	 * list row i + 1.
	 */
	private List<ResolveInfo> resolved;

	public static final String FILE_URI_KEY = "fileUriKey";

	public static final String FILE_MIME_TYPE = "fileMimePicker";

	public static final String DELETE_FILES = "deleteFiles";

	public static final int CREATE_FILE_REQUEST = 1000;

	/**
	 * onCreate overwrites this with the intent extra, which is null when that extra is absent.
	 */
	private String fileMimeType = "application/zip";

	private boolean delete = false;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.picker_activity);

		final String zipPath = getIntent().getStringExtra(FILE_URI_KEY);
		fileMimeType = getIntent().getStringExtra(FILE_MIME_TYPE);
		delete = getIntent().getBooleanExtra(DELETE_FILES, false);

		list = this.getListView();

		List<IntentItem> resolvedIntentItems = new ArrayList<>();
		// This fixed save entry always takes row 0, which is why click positions are shifted by
		// one when indexing resolved.
		resolvedIntentItems.add(new IntentItem(getResources().getDrawable(pl.com.norveno.android.libs.commons.R.drawable.btn_save_with_background),
				getString(pl.com.norveno.android.libs.commons.R.string.intent_picker_save_on_device)));

		resolved = prepareIntents(zipPath, fileMimeType);

		if (resolved != null && resolved.size() > 0) {
			for (ResolveInfo resolvedIntent : resolved) {
				resolvedIntentItems.add(new IntentItem(resolvedIntent.loadIcon(
						getPackageManager()), resolvedIntent
						.loadLabel(getPackageManager())));
			}
		}

		ItemsAdapter adapter = new ItemsAdapter(this, resolvedIntentItems);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The save path leaves the activity open to wait for the document result, while a
				// share finishes right after starting the target.
				if (position == 0) {
					openFilePicker(zipPath);
				} else {
					handleClick(position - 1, zipPath);
					finish();
				}
			}
		});
	}

	/**
	 * Prepare an intent list.
	 * 
	 * @param zipPath
	 *            uri of a file to be read.
	 * @param type
	 *            mime type.
	 * @return fully prepared intent list.
	 */
	private List<ResolveInfo> prepareIntents(String zipPath, String type) {
		// The file URI here only serves to match candidate activities. The send that actually
		// happens uses a content URI built in handleClick.
		final Uri uri = Uri.fromFile((new File(zipPath)));
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sharingIntent.setType(type);

		PackageManager pm = getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that also accept CATEGORY_DEFAULT, the same set
		// that an implicit startActivity could reach.
		return new ArrayList<>(pm.queryIntentActivities(sharingIntent,
				PackageManager.MATCH_DEFAULT_ONLY));
	}

	/**
	 * Given a path to the csv or zip file to save, open native file picker to
	 * let user choose where to save the file.
	 * 
	 * @param src
	 *            The path to the source zip file.
	 */
	private void openFilePicker(String src) {
		// A null path, or a path to a file that does not exist, opens nothing, and the list stays
		// on screen.
		if(src == null){
			return;
		}

		final File file = new File(src);
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			// The source file's name is suggested as the default name of the new document.
			intent.putExtra(Intent.EXTRA_TITLE, file.getName());

			startActivityForResult(intent, CREATE_FILE_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		// A cancel, or any other request code, skips the copy and only reaches super.
		if (requestCode == CREATE_FILE_REQUEST
				&& resultCode == RESULT_OK) {
			Uri dstUri = resultData.getData();

			if (dstUri == null) {
				Log.w(TAG, "No uri provided");
				return;
			}

			// The path is read again from the launching intent. requireNonNull throws
			// NullPointerException if the extra is missing.
			final String filePath = Objects.requireNonNull(getIntent().getStringExtra(FILE_URI_KEY));
			final File file = new File(filePath);


			// Try-with-resources closes both streams, whether the copy succeeds or throws.
			try(final InputStream src = new FileInputStream(file);
				final OutputStream dst = getContentResolver().openOutputStream(dstUri)) {

				final byte[] buffer = new byte[1024];
				int size;
				// The copy uses 1024-byte chunks and stops when read returns -1 at end of file.
				while ((size = src.read(buffer)) > 0) {
					dst.write(buffer, 0, size);
				}

				// RESULT_DELETE is set only after the whole file has been written, so the caller
				// is told to delete only on success.
				if(delete){
					setResult(MainActivity.RESULT_DELETE);
				}
				Toast.makeText(this, pl.com.norveno.android.libs.commons.R.string.intent_picker_save_on_device_success, Toast.LENGTH_SHORT).show();
				finish();

			} catch (IOException e) {
				Log.e(TAG, "Could not save "+ file.getName() +" to destination uri: "+ dstUri);
				e.printStackTrace();
				// On failure the activity stays open, so the user can choose another target.
				Toast.makeText(this, pl.com.norveno.android.libs.commons.R.string.intent_picker_save_on_device_failed, Toast.LENGTH_LONG).show();

			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Show FilePickerDialog to let user choose the location for file save.
	 * 
	 * @param zipFile
	 *            The source zip file that needs to be saved on the device.
	 */
	private void saveToFile(String zipFile) {

		// Lets the user pick a directory and moves the file there under its own name. If a file of
		// that name already exists, the method reports success and finishes without moving
		// anything. Otherwise it moves the file with FileHelper.move. An IOException shows the
		// failure toast and keeps the activity open.
		FilePickerDialog fileOrDirectoryChooserDialog = new FilePickerDialog();
		fileOrDirectoryChooserDialog.setTitleRes(pl.com.norveno.android.libs.commons.R.string.intent_picker_save_on_device_file_picker_title);
		fileOrDirectoryChooserDialog.setSearchFileTypes(new ArrayList<FilePickerDialog.FileType>());
		fileOrDirectoryChooserDialog
				.setOnFilePickedListener(new FilePickerDialog.OnFilePickedListener() {
					@Override
					public void onFilePicked(File file) {
						try {
							File destFile = new File(file, new File(zipFile)
									.getName());
							if (destFile.exists()) {
								if(delete)
									IntentPicker.this.setResult(MainActivity.RESULT_DELETE);
								Toast.makeText(getApplicationContext(), pl.com.norveno.android.libs.commons.R.string.intent_picker_save_on_device_success, Toast.LENGTH_SHORT).show();
								IntentPicker.this.finish();
							} else {
								FileHelper.move(new File(zipFile), destFile);
								if(delete)
									IntentPicker.this.setResult(MainActivity.RESULT_DELETE);
								Toast.makeText(getApplicationContext(), pl.com.norveno.android.libs.commons.R.string.intent_picker_save_on_device_success, Toast.LENGTH_SHORT).show();
								IntentPicker.this.finish();
							}
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), pl.com.norveno.android.libs.commons.R.string.intent_picker_save_on_device_failed, Toast.LENGTH_LONG).show();
						}
					}
				});

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Any picker already attached under the same tag is removed in the same transaction, so at
		// most one picker dialog is attached.
		Fragment prev = fm.findFragmentByTag(FilePickerDialog.TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.add(fileOrDirectoryChooserDialog, FilePickerDialog.TAG);
		ft.commit();
	}


	/**
	 * Show a dialog to handle the case when there is a file with the same name
	 * in the destination directory.
	 * 
	 * @param zipFile
	 *            Source zip file.
	 * @param newFile
	 *            Destination file that already exists.
	 */
	public void showFileDuplicateDialog(final File zipFile, final File newFile) {
		// Yes deletes the existing destination and moves the source into its place. No reopens the
		// directory picker for the same source.
		new AlertDialog.Builder(this)
				.setTitle(pl.com.norveno.android.libs.commons.R.string.warning)
				.setMessage(pl.com.norveno.android.libs.commons.R.string.intent_picker_save_on_device_failed_duplicate)
				.setPositiveButton(pl.com.norveno.android.libs.commons.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								newFile.delete();
								try {
									FileHelper.move(zipFile, newFile);
									Toast.makeText(IntentPicker.this.getApplicationContext(), pl.com.norveno.android.libs.commons.R.string.intent_picker_save_on_device_success, Toast.LENGTH_SHORT).show();
									finish();
								} catch (IOException e) {
									// A failed move only prints the trace, so the activity stays
									// open with no toast.
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(pl.com.norveno.android.libs.commons.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								saveToFile(zipFile.getAbsolutePath());
							}
						}).show();
	}

	private void handleClick(int which, String path) {
		// A content uri with a read grant, as other apps may not open a file uri.
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(path));
		Intent newIntent = new Intent();
		newIntent.setAction(Intent.ACTION_SEND);
		newIntent.putExtra(Intent.EXTRA_STREAM, uri);
		newIntent.setType(fileMimeType);
		newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// which is the list row minus one, so it indexes resolved directly.
		ResolveInfo info = resolved.get(which);

		// Naming the exact component sends the intent to the chosen app and skips the system
		// chooser.
		newIntent.setClassName(info.activityInfo.packageName,
				info.activityInfo.name);

		// The result is set before startActivity, and the click listener finishes the activity
		// right afterwards.
		if (delete)
			setResult(MainActivity.RESULT_DELETE);

		startActivity(newIntent);
	}

	private class ItemsAdapter extends ArrayAdapter<IntentItem> {
		public ItemsAdapter(Context context, List<IntentItem> items) {
			// Reuses the platform's dialog item layout, whose text1 view shows the label together
			// with the icon.
			super(context, android.R.layout.select_dialog_item, android.R.id.text1,
					items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView text = (TextView) view.findViewById(android.R.id.text1);

			IntentItem item = getItem(position);
			text.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null,
					null);
			text.setText(item.label);
			// Converts dp to pixels, rounding to the nearest pixel. For example, 8 dp at density
			// 2.0 gives 16.5, which is cast to 16 px.
			final float scale = getResources().getDisplayMetrics().density;
			int dps = (int) (COMPOUND_DRAWABLE_PADDING_DIP * scale + 0.5f);
			text.setCompoundDrawablePadding(dps);

			return view;
		}
	}

	/**
	 * Holds the label and icon for one list row. The rows are built once in onCreate.
	 */
	private class IntentItem {
		public final CharSequence label;
		public final Drawable icon;

		public IntentItem(Drawable icon, CharSequence label) {
			this.icon = icon;
			this.label = label;
		}
	}

	private static final float COMPOUND_DRAWABLE_PADDING_DIP = 8;
}
