/*
 * Dialog fragment that browses the file system from the last visited directory and hands a chosen
 * file or folder to a NewOnFilePickedListener. The picker type and extension filter come from the
 * arguments or the saved state. They decide the title, whether plain files are listed and whether
 * a button to return the current folder appears. Each directory change refreshes the adapter and
 * stores the path in shared preferences, and the next picker starts from that path. The listener
 * is found in onAttach, so it is already set when the user clicks a row or button.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;

public class NewFilePickerDialog extends DialogFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "NewFilePickerDialog";
	public static final String FILE_PICKER_DIALOG_FRAGMENT = "filePickerDialogFragment";
	/**
	 * At this path the parent-folder row is hidden and moving up stops.
	 */
	private static final String ROOT_DIR = "/";
	private static final String PKG_NAME = "pl.com.norveno.android.libs.commons.filepicker";
	/**
	 * Preference key for the last shown directory; the preference file name is fixed, so every
	 * picker instance shares this value.
	 */
	private static final String LAST_DIR_KEY = "lastDirectory";
	private static final String START_PATH = Environment
			.getExternalStorageDirectory().getPath();
	public static final String PICKER_TYPE = "pickerType";
	/**
	 * Modes are compared by equality, so only one applies at a time; an unknown value behaves like
	 * file mode, with no extra button.
	 */
	public static final int PICKER_TYPE_FILE = 1;
	public static final int PICKER_TYPE_PROJECT = 2;
	public static final int PICKER_TYPE_SAVE_TO_FOLDER = 4;
	public static final int PICKER_TYPE_GET_FROM_FOLDER = 8;
	public static final String FILTER_EXTENSION = "filterExtensions";

	private TextView parentFolder;
	private View parentContainer;
	private String[] filterExtensions;

	private NewFilePickerAdapter adapter;
	private NewOnFilePickedListener listener;
	private int pickerType;
	private File currentDir;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.choose_file_label);
		View layout = inflater.inflate(R.layout.dialog_new_file_picker,
				container, false);
		layout.findViewById(R.id.close).setOnClickListener(this);
		parentFolder = (TextView) layout.findViewById(R.id.parent_folder);
		parentContainer = layout.findViewById(R.id.parent_folder_container);
		parentContainer.setOnClickListener(this);
		Bundle bundle = null;
		// Saved state takes precedence, so a recreated dialog keeps its mode and filter; with
		// neither bundle it falls back to file mode with no filter.
		if (savedInstanceState == null) {
			bundle = getArguments();
		} else {
			bundle = savedInstanceState;
		}
		if (bundle != null) {
			filterExtensions = bundle.getStringArray(FILTER_EXTENSION);
			pickerType = bundle.getInt(PICKER_TYPE, PICKER_TYPE_FILE);
		} else {
			pickerType = PICKER_TYPE_FILE;
		}
		// In save-to-folder mode plain files are left out, so only directories are listed.
		adapter = new NewFilePickerAdapter(getActivity(), filterExtensions,
				pickerType == PICKER_TYPE_SAVE_TO_FOLDER ? false : true);
		ListView filesListView = (ListView) layout.findViewById(R.id.files);
		filesListView.setAdapter(adapter);
		filesListView.setOnItemClickListener(this);

		if (pickerType == PICKER_TYPE_PROJECT) {
			getDialog().setTitle(R.string.choose_project_label);
		} else if (pickerType == PICKER_TYPE_SAVE_TO_FOLDER) {
			getDialog().setTitle(R.string.choose_folder_label);
			Button pickThisFolderButton = (Button) layout
					.findViewById(R.id.other);
			pickThisFolderButton.setVisibility(View.VISIBLE);
			pickThisFolderButton.setText(R.string.pick_this_folder);
			pickThisFolderButton.setOnClickListener(this);
		} else if (pickerType == PICKER_TYPE_GET_FROM_FOLDER) {
			getDialog().setTitle(R.string.choose_file_label);
			Button pickThisFolderButton = (Button) layout
					.findViewById(R.id.other);
			pickThisFolderButton.setVisibility(View.VISIBLE);
			pickThisFolderButton.setText(R.string.choose_folder_label);
			pickThisFolderButton.setOnClickListener(this);
		}
		// Must run after the adapter and the parent-folder views are set above, because
		// showDirectory fills them.
		prepareInitialView();

		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (filterExtensions != null) {
			outState.putStringArray(FILTER_EXTENSION, filterExtensions);
		}
		// currentDir is not saved here; a recreated dialog reopens at the path that showDirectory
		// kept in preferences.
		outState.putInt(PICKER_TYPE, pickerType);
		super.onSaveInstanceState(outState);
	}

	private void showDirectory(File dir) {
		if (ROOT_DIR.equals(dir.getAbsolutePath())) {
			parentContainer.setVisibility(View.GONE);
		} else {
			parentContainer.setVisibility(View.VISIBLE);
			parentFolder.setText(dir.getName());
		}
		saveCurrentLocation(dir.getAbsolutePath());
		currentDir = dir;
		adapter.clear();

		// listFiles returns null for a directory that cannot be read, and the list then stays
		// empty.
		if (dir.listFiles() != null) {
			adapter.addAll(dir.listFiles());
		}
	}

	private void saveCurrentLocation(String absolutePath) {
		SharedPreferences prefs = getActivity().getSharedPreferences(PKG_NAME,
				Context.MODE_PRIVATE);
		prefs.edit().putString(LAST_DIR_KEY, absolutePath).apply();
	}

	private void prepareInitialView() {
		SharedPreferences prefs = getActivity().getSharedPreferences(PKG_NAME,
				Context.MODE_PRIVATE);
		String lastDirPath = prefs.getString(LAST_DIR_KEY, null);
		File initialDirectory;
		if (lastDirPath == null) {
			initialDirectory = new File(START_PATH);
		} else {
			File last = new File(lastDirPath);
			// A stored directory that no longer exists falls back to the external storage root.
			initialDirectory = last.exists() ? last : new File(START_PATH);
		}
		showDirectory(initialDirectory);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Fragment targetFragment = activity.getFragmentManager()
				.findFragmentByTag(FILE_PICKER_DIALOG_FRAGMENT);
		// A fragment under the FILE_PICKER_DIALOG_FRAGMENT tag takes priority over the activity;
		// if neither implements the interface, attaching fails with IllegalStateException.
		if (targetFragment instanceof NewOnFilePickedListener) {
			this.listener = (NewOnFilePickedListener) targetFragment;

		} else {

			try {
				this.listener = (NewOnFilePickedListener) activity;
			} catch (ClassCastException e) {
				throw new IllegalStateException(
						TAG
								+ " must be attached to "
								+ NewOnFilePickedListener.class.getSimpleName()
								+ " or have another fragment attached implementing this interface");
			}
		}
	}

	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		File file = adapter.getItem(position);
		// Directories open in place; a file goes to the listener and the dialog closes.
		if (file.isDirectory()) {
			showDirectory(file);
		} else {
			listener.onFilePicked(file);
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.parent_folder_container) {
			// At the root nothing happens; anywhere else the parent of the current directory is
			// shown.
			if (!ROOT_DIR.equals(currentDir.getAbsolutePath())) {
				showDirectory(currentDir.getParentFile());
			}
		} else if (v.getId() == R.id.close) {
			dismiss();
		} else if (v.getId() == R.id.other
				&& pickerType == PICKER_TYPE_SAVE_TO_FOLDER) {
			// In both folder modes the button returns the directory being shown, not a listed
			// entry.
			listener.onFilePicked(currentDir);
			dismiss();
		} else if (v.getId() == R.id.other
				&& pickerType == PICKER_TYPE_GET_FROM_FOLDER) {
			listener.onFilePicked(currentDir);
			dismiss();
		}
	}

	public interface NewOnFilePickedListener {
		public void onFilePicked(File file);
	}

}
