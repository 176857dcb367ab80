/*
 * Offers a file either for saving on the device or for sending to another app. The dialog's
 * arguments supply a file path and a MIME type. Row 0 is a fixed "save on device" entry, and the
 * rows after it are the activities that accept ACTION_SEND with that type. Saving opens a folder
 * picker and moves the file into the chosen folder, asking before it replaces an existing file.
 * Any other row launches its activity directly with the file as the stream.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.dialogs.FilePickerDialog;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class IntentPicker extends DialogFragment
{
	public static final String	TAG						= "IntentPicker";
	public static final String	FILE_URI_KEY			= "fileUriKey";
	public static final String	FILE_MIME_TYPE			= "fileMimePicker";

	private static final float	COMPOUND_DRAWABLE_PADDING_DIP	= 8f;

	/**
	 * Entry i of this list matches row i + 1 of the dialog, because row 0 is the save entry.
	 */
	private List<ResolveInfo>	resolved;
	private String fileMimeType = "application/zip";
	private int resultCode = 0;

	public IntentPicker()
	{
		super();
	}

	/*
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		// Although the key is named for a URI, the value is used as a plain file path.
		final String zipPath = args.getString(FILE_URI_KEY);
		// When the arguments lack a type, "text/csv" is used, which replaces the field's initial
		// value.
		this.fileMimeType = args.getString(FILE_MIME_TYPE, "text/csv");

		List<IntentItem> items = new ArrayList<IntentItem>();
		items.add(new IntentItem(getResources().getDrawable(R.drawable.btn_save_with_background), getString(R.string.intent_picker_save_on_device)));

		resolved = prepareIntents(zipPath, fileMimeType);
		if (resolved != null && resolved.size() > 0) {
			for (ResolveInfo info : resolved)
			{
				items.add(new IntentItem(
						info.loadIcon(getActivity().getPackageManager()),
						info.loadLabel(getActivity().getPackageManager())));
			}
		}
		final ItemsAdapter adapter = new ItemsAdapter(getActivity(), items);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ListView listView = new ListView(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Save does not dismiss this dialog straight away; it closes only after a
				// successful move. Send rows shift the position down by one to index into
				// resolved, so position 3 uses resolved.get(2).
				if (position == 0) {
					saveToFile(zipPath);
				} else {
					handleClick(position - 1, zipPath);
					dismiss();
				}
			}
		});
		builder.setView(listView);

		return builder.create();
	}

	private List<ResolveInfo> prepareIntents (String zipPath, String mimeType)
	{
		Uri uri = Uri.fromFile(new File(zipPath));

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType(mimeType);

		PackageManager pm = getActivity().getPackageManager();
		// MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which
		// are the ones an implicit start could reach.
		return new ArrayList<ResolveInfo>(pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY));
	}

	private void saveToFile(final String zipPath) {
		FilePickerDialog filePickerDialog = new FilePickerDialog();
		filePickerDialog.setTitleRes(R.string.intent_picker_save_on_device_file_picker_title);
		filePickerDialog.setSearchFileTypes(new ArrayList<FilePickerDialog.FileType>());
		filePickerDialog.setOnFilePickedListener(new FilePickerDialog.OnFilePickedListener() {
			@Override
			public void onFilePicked(File path) {
				try {
					// The file keeps its own name inside the chosen folder, so picking
					// "/sdcard/Docs" for "/x/out.zip" targets "/sdcard/Docs/out.zip".
					File newFile = new File(path, new File(zipPath).getName());
					// An existing target is not overwritten at this point; the user is asked
					// first.
					if (newFile.exists()) {
						showFileDuplicateDialog(new File(zipPath), newFile);
					} else {
						FileHelper.move(new File(zipPath), newFile);
						Toast.makeText(getActivity(),
								R.string.intent_picker_save_on_device_success, Toast.LENGTH_SHORT).show();
						dismiss();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),
							R.string.intent_picker_save_on_device_failed,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		FragmentManager fragmentManager = getActivity().getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Any picker already showing under the same tag is removed in the same transaction, so
		// only one is shown.
		Fragment old = fragmentManager.findFragmentByTag(FilePickerDialog.TAG);
		if (old != null) {
			transaction.remove(old);
		}
		transaction.add(filePickerDialog, FilePickerDialog.TAG);
		transaction.commit();
	}

	public void showFileDuplicateDialog(final File zipFile, final File newFile) {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.warning)
				.setMessage(R.string.intent_picker_save_on_device_failed_duplicate)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The existing file is deleted before the move. If the move fails, the
						// failure is shown and the dialog stays open.
						newFile.delete();
						try {
							FileHelper.move(zipFile, newFile);
							Toast.makeText(getActivity(),
									R.string.intent_picker_save_on_device_success, Toast.LENGTH_SHORT).show();
							dismiss();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getActivity(),
									R.string.intent_picker_save_on_device_failed,
									Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining the overwrite reopens the folder picker so a different folder
						// can be chosen.
						saveToFile(zipFile.getAbsolutePath());
					}
				}).show();
	}

	private void handleClick(final int which, final String zipPath) {
		Uri uri = Uri.fromFile(new File(zipPath));

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		// The intent is built the same way as in prepareIntents, so the activity chosen from that
		// query accepts it.
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType(fileMimeType);

		ResolveInfo info = resolved.get(which);
		// Setting the class name targets exactly the chosen activity, so no system chooser
		// appears.
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

		resultCode = 200;
		getActivity().startActivity(intent);
	}

	private class IntentItem {
		public final Drawable	icon;
		public final CharSequence	label;

		public IntentItem(Drawable icon, CharSequence label)
		{
			this.icon = icon;
			this.label = label;
		}
	}

	private class ItemsAdapter extends ArrayAdapter<IntentItem>
	{
		public ItemsAdapter(Context context, List<IntentItem> items)
		{
			super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The base adapter fills text1 using the item's toString, and the lines below then
			// replace that with the label and the icon.
			View row = super.getView(position, convertView, parent);
			TextView textView = (TextView) row.findViewById(android.R.id.text1);
			IntentItem item = getItem(position);
			textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			textView.setText(item.label);
			// Converts 8 dp to pixels, rounded to the nearest pixel: a density of 2.0 gives 16.5,
			// which truncates to 16, and 1.5 gives 12.5, which truncates to 12.
			textView.setCompoundDrawablePadding((int) ((COMPOUND_DRAWABLE_PADDING_DIP * getResources().getDisplayMetrics().density) + 0.5f));
			return row;
		}
	}
}
