/*
 * Offers a file, usually a zip, to the user in a list dialog. The first row saves it to a folder
 * on the device. The other rows are the activities that accept an ACTION_SEND of the file with its
 * MIME type. Picking an app row rebuilds that send intent, aims it at the chosen activity and
 * closes the dialog. Picking the save row opens a NewFilePickerDialog in folder mode and keeps
 * this dialog open; the chosen folder comes back through onFilePicked, which moves the file there
 * and asks before replacing a file of the same name.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class IntentPicker extends DialogFragment implements
		NewFilePickerDialog.NewOnFilePickedListener {

	public static final String TAG = "IntentPicker";
	/**
	 * Bundle key used both in the arguments and in the saved state for the toast text shown after
	 * a successful move.
	 */
	public static final String SUCCESS_MSG_KEY = "successMsgKey";
	/**
	 * Argument key for the file path string; the value is turned into a File, not parsed as a URI.
	 */
	public static final String FILE_URI_KEY = "fileUriKey";
	/**
	 * Argument key for the MIME type of the send intent; when absent the type falls back to
	 * application/zip.
	 */
	public static final String FILE_MIME_TYPE = "fileMimePicker";
	private static final String ZIP_FILE_PATH_KEY = "zipFilePath";

	/**
	 * Gap between a row icon and its label in density-independent pixels, converted to pixels for
	 * each row in ItemsAdapter.
	 */
	private static final float COMPOUND_DRAWABLE_PADDING_DIP = 8;

	/**
	 * Activities in the same order as list rows 1 to n, so the row position minus one indexes into
	 * this list.
	 */
	private List<ResolveInfo> resolved;
	/**
	 * Source path for the move; set only when the save row is picked or the state is restored, and
	 * read by onFilePicked.
	 */
	private String zipFilePath;
	private String successMsg;
	private String fileMimeType = "application/zip";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Local copy of the path captured by the click listener; it shadows the field, which stays
		// unset until saveToFile runs.
		final String zipFilePath = getArguments().getString(FILE_URI_KEY);
		fileMimeType = getArguments().getString(FILE_MIME_TYPE,
				"application/zip");

		List<IntentItem> intentItems = new ArrayList<IntentItem>();

		//for storage
		intentItems.add(new IntentItem(getResources().getDrawable(
				R.drawable.btn_save_with_background), getString(R.string.intent_picker_save_on_device)));
		
		//for other intent
		resolved = prepareIntents(zipFilePath, fileMimeType);
		if (resolved != null && resolved.size() > 0) {
			for (ResolveInfo r : resolved) {
				Drawable icon = r.loadIcon(getActivity().getPackageManager());
				CharSequence label = r.loadLabel(getActivity()
						.getPackageManager());
				intentItems.add(new IntentItem(icon, label));
			}
		}
		
		ItemsAdapter adapter = new ItemsAdapter(getActivity(), intentItems);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ListView listView = new ListView(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 is the save entry added first, and for example row 3 maps to
				// resolved.get(2). The save row leaves this dialog open, because it is dismissed
				// only after the file has been moved.
				if (position == 0) {
					saveToFile(zipFilePath);
				} else {
					handleClick(position - 1, zipFilePath);
					dismiss();
				}
			}
		});
		builder.setView(listView);

		// After recreation the remembered path and message come from the saved state; on first
		// creation only the message is read, from the arguments, with a default string.
		if (savedInstanceState != null) {
			this.zipFilePath = savedInstanceState.getString(ZIP_FILE_PATH_KEY,
					null);
			this.successMsg = savedInstanceState
					.getString(
							SUCCESS_MSG_KEY,
							getString(R.string.intent_picker_save_on_device_success));
		} else {
			this.successMsg = getArguments()
					.getString(
							SUCCESS_MSG_KEY,
							getString(R.string.intent_picker_save_on_device_success));
		}
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (this.zipFilePath != null) {
			outState.putString(ZIP_FILE_PATH_KEY, this.zipFilePath);
		}
		if (this.successMsg != null) {
			outState.putString(SUCCESS_MSG_KEY, this.successMsg);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Asks the package manager for activities that handle ACTION_SEND with the file as
	 * EXTRA_STREAM and the given type, limited to those matching the default category, and returns
	 * the result as a new ArrayList.
	 */
	private List<ResolveInfo> prepareIntents(String filePath,
			String fileMimeType) {
		// pobierz uri do zipa
		Uri zip = Uri.fromFile(new File(filePath));
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, zip);
		shareIntent.setType(fileMimeType);
		PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> resolved = pm.queryIntentActivities(shareIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return new ArrayList<ResolveInfo>(resolved);
	}

	private void saveToFile(String zipFilePath) {
		this.zipFilePath = zipFilePath;

		// The key string matches NewFilePickerDialog.PICKER_TYPE; in save-to-folder mode only
		// directories are listed, and a button returns the current folder.
		NewFilePickerDialog pickerDialog = new NewFilePickerDialog();
		Bundle args = new Bundle(1);
		args.putInt("pickerType", NewFilePickerDialog.PICKER_TYPE_SAVE_TO_FOLDER);
		pickerDialog.setArguments(args);
		pickerDialog.show(getActivity().getFragmentManager(), "pickerDialog");
	}

	/**
	 * Yes deletes the existing target and moves the file over it, then shows the success toast and
	 * closes this dialog; a failed move shows the failure toast and leaves it open. No reopens the
	 * folder picker for the same source so another folder can be chosen.
	 */
	public void showFileDuplicateDialog(final File zipFile, final File newFile) {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.warning)
				.setMessage(R.string.intent_picker_save_on_device_failed_duplicate)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								newFile.delete();
								try {
									FileHelper.move(zipFile, newFile);
									Toast.makeText(getActivity(), successMsg,
											Toast.LENGTH_SHORT).show();
									dismiss();
								} catch (IOException e) {
									e.printStackTrace();
									Toast.makeText(getActivity(),
											R.string.intent_picker_save_on_device_failed,
											Toast.LENGTH_LONG).show();
								}
							}

						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								saveToFile(zipFile.getAbsolutePath());
							}
						}).show();
	}

	private void handleClick(int index, String filePath) {

		// pobierz uri do zipa
		Uri zip = Uri.fromFile(new File(filePath));
		Intent shareIntent = new Intent();

		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, zip);

		shareIntent.setType(fileMimeType);

		// Builds the same intent as prepareIntents and makes it explicit with the chosen
		// activity's package and class name, so no system chooser appears.
		ResolveInfo r = resolved.get(index);
		shareIntent.setClassName(r.activityInfo.packageName, r.activityInfo.name);
		getActivity().startActivity(shareIntent);
	}

	@Override
	public void onFilePicked(File file) {
		try {
			// The target keeps the source name inside the picked folder: source
			// /sdcard/tmp/export.zip and folder /sdcard/Docs give /sdcard/Docs/export.zip. An
			// existing target goes through the confirm dialog instead of being moved over.
			File newFile = new File(file, new File(zipFilePath).getName());
			if (newFile.exists()) {
				showFileDuplicateDialog(new File(zipFilePath), newFile);
			} else {
				FileHelper.move(new File(zipFilePath), newFile);
				Toast.makeText(getActivity(), successMsg, Toast.LENGTH_SHORT)
						.show();
				dismiss();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(),
					R.string.intent_picker_save_on_device_failed,
					Toast.LENGTH_LONG).show();
		}
	}

	private class ItemsAdapter extends ArrayAdapter<IntentItem> {

		private final int drawableDimension;

		public ItemsAdapter(Context context, List<IntentItem> items) {
			super(context, android.R.layout.select_dialog_item,
					android.R.id.text1, items);
			this.drawableDimension = (int) context.getResources().getDimension(
					R.dimen.button_size_forced_small);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			TextView textView = (TextView) row.findViewById(android.R.id.text1);

			IntentItem item = getItem(position);
			// setCompoundDrawables draws the icon at its current bounds, so the bounds are first
			// set to a square of drawableDimension pixels.
			item.icon.setBounds(0, 0, drawableDimension, drawableDimension);
			textView.setCompoundDrawables(item.icon, null, null, null);
			textView.setText(item.label);
			// 0.5f for rounding to integer
			int pixelPadding = (int) (COMPOUND_DRAWABLE_PADDING_DIP
					* getResources().getDisplayMetrics().density + 0.5f);
			// For example, 8 dip at density 1.5 gives 12 + 0.5 = 12.5, truncated to 12 px; at
			// density 2.625 it gives 21.5, truncated to 21 px.
			textView.setCompoundDrawablePadding(pixelPadding);
			return row;
		}
	}

	/**
	 * Icon and label of one row; the save row uses a bundled drawable and string, and the other
	 * rows use each activity's own icon and label.
	 */
	private class IntentItem {
		public final Drawable icon;
		public final CharSequence label;

		public IntentItem(Drawable icon, CharSequence label) {
			this.icon = icon;
			this.label = label;
		}
	}
}
