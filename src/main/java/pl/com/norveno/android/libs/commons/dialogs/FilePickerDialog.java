/*
 * Lets the user browse the file system in a dialog that lists subdirectories plus files whose
 * names end with one of the configured extensions, each coloured by its type. Tapping a directory
 * opens it. Tapping a matching file picks it, notifies the listener and dismisses the dialog. A
 * long press offers deletion behind a confirmation. The start location is mFileUri's parent, else
 * the last persisted location, else external storage, and every opened directory is persisted.
 * Title, button text, file types and listener must be set before onCreateDialog runs, because it
 * reads them there.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.FilePickerLocationPersister;

public class FilePickerDialog extends DialogFragment {

	public static final String TAG = FilePickerDialog.class.getSimpleName();

	private static final boolean DEBUG = false;

	/**
	 * The default start directory; ROOT_DIR is separate and only decides when the up button is
	 * disabled.
	 */
	private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
	private static final File ROOT_DIR = new File("/"); //$NON-NLS-1$

	private FileDirDataAdapter mFileDirDataAdapter;
	private AlertDialog mDialog;
	private ListView mDirectoryFileList;
	private TextView mPickedFileView;
	private TextView mCurrentPath;
	private Button mDirectoryUpButton;

	private File mPickedDirectory;
	private File mPickedFile;

	/**
	 * Read in onCreateDialog, so the setters below take effect only if called before the dialog is
	 * created.
	 */
	private int titleRes = R.string.file_picker_dialog_title;
	private int positiveRes = R.string.save;

	public static class FileType {
		private final String mFileExtension;
		private final int mHighlightColor;

		public FileType(String fileExtension, int highlightColor) {
			this.mFileExtension = fileExtension;
			this.mHighlightColor = highlightColor;
		}

		public String getFileExtension() {
			return mFileExtension;
		}

		public int getHighlightColor() {
			return mHighlightColor;
		}

	}
	/**
	 * When null, no file matches, so only directories are listed and nothing can be picked.
	 */
	private List<FileType> mSearchFileTypes;

	/**
	 * When non-null, onCreateDialog opens its parent directory and tries to pick it.
	 */
	private String mFileUri;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View layoutRoot = getActivity().getLayoutInflater().inflate(R.layout.dialog_file_picker, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(titleRes);
		builder.setView(layoutRoot);

		builder.setNeutralButton(R.string.close, null);

		// Reports the picked file if there is one, otherwise the current directory, so the button
		// also works as "choose this folder".
		builder.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (mOnFilePickedListener != null) {
						if (mPickedFile == null) {
							mOnFilePickedListener.onFilePicked(mPickedDirectory);
						}
						else {
							mOnFilePickedListener.onFilePicked(mPickedFile);
						}
					}
				}
			}
		});

		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(true);

		mPickedFileView = (TextView) layoutRoot.findViewById(R.id.file_picker_choosen_file);
		mCurrentPath = (TextView) layoutRoot.findViewById(R.id.file_picker_current_path);

		mDirectoryUpButton = (Button) layoutRoot.findViewById(R.id.file_picker_dir_up);
		mDirectoryUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// getParentFile returns null at "/", so there is nothing above to open.
				if (mPickedDirectory.getParentFile() == null) {
					return;
				}
				openDirectory(mPickedDirectory.getParentFile());
			}
		});

		mFileDirDataAdapter = new FileDirDataAdapter(getActivity());

		mDirectoryFileList = (ListView) layoutRoot.findViewById(R.id.file_picker_directory_file_list);
		mDirectoryFileList.setAdapter(mFileDirDataAdapter);
		mDirectoryFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				File fileOrDir = mFileDirDataAdapter.getFile(position);

				// Unreadable directories are ignored, since their listing would come back empty.
				if (fileOrDir.isDirectory() && fileOrDir.canRead()) {
					openDirectory(fileOrDir);
				}
				else if (fileOrDir.isFile() && findSearchFile(fileOrDir) != null) {
					setPickedFile(fileOrDir);
				}

			}
		});

		mDirectoryFileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final File pickedFileOrDir = mFileDirDataAdapter.getFile(position);

				// A one-entry menu, so which == 0 means "remove".
				new AlertDialog.Builder(getActivity()).setItems(new String[] { getString(R.string.remove) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							if (pickedFileOrDir.isDirectory()) {
								removeDir(pickedFileOrDir);
							}
							else if (pickedFileOrDir.isFile()) {
								removeFile(pickedFileOrDir);
							}
						}
					}
				}).show();

				return true;
			}
		});

		// Open again last picked folder
		if (mFileUri != null) {
			selectFile(mFileUri);
		}
		else {
			String directoryPath = FilePickerLocationPersister.getLastLocation(getActivity());
			// Falls back to external storage when no location is stored or the stored one is no
			// longer an existing directory.
			if (StringUtils.isNullOrEmpty(directoryPath)) openDirectory(new File(ROOT_PATH)); // from root directory
			else {
				File chosedPriorDir = new File(directoryPath);
				if (chosedPriorDir.exists() && chosedPriorDir.isDirectory()) openDirectory(new File(directoryPath)); // from last picking
				else {
					openDirectory(new File(ROOT_PATH));
				}
			}
		}

		return mDialog;
	}

	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	public void setPositiveButtonRes(int positiveRes) {
		this.positiveRes = positiveRes;
	}

	private void removeDir(final File item) {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.warning)
				.setMessage(String.format(Locale.ENGLISH, getString(R.string.file_picker_remove_dir), item.getName()))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (FileHelper.deleteDirectoryWithContent(item)) {
							Toast.makeText(getActivity(), R.string.file_picker_remove_dir_success, Toast.LENGTH_SHORT).show();
							// getParentFile yields a new File object, which passes the reference
							// check in setDirectory, so the listing reloads without the deleted
							// directory.
							openDirectory(item.getParentFile());
						}
						else {
							Toast.makeText(getActivity(), R.string.file_picker_remove_dir_failed, Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	private void removeFile(final File item) {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.warning)
				.setMessage(String.format(Locale.ENGLISH, getString(R.string.file_picker_remove_file), item.getName()))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (item.delete()) {
							Toast.makeText(getActivity(), R.string.file_picker_remove_file_success, Toast.LENGTH_SHORT).show();
							// Reopening the parent reloads the list so the deleted file
							// disappears.
							openDirectory(item.getParentFile());
						}
						else {
							Toast.makeText(getActivity(), R.string.file_picker_remove_file_failed, Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	private void selectFile(String pickedFile) {
		File file = new File(pickedFile);

		// Called first because openDirectory clears any picked file.
		openDirectory(file.getParentFile());

		setPickedFile(file);
	}

	public List<FileType> getSearchFileTypes() {
		return mSearchFileTypes;
	}

	public void setSearchFileTypes(List<FileType> searchFileTypes) {
		this.mSearchFileTypes = searchFileTypes;
	}

	private OnFilePickedListener mOnFilePickedListener;

	public void setOnFilePickedListener(OnFilePickedListener onFilePickedListener) {
		this.mOnFilePickedListener = onFilePickedListener;
	}

	public interface OnFilePickedListener {
		public void onFilePicked(File file);
	}

	private void openDirectory(File file) {
		// The adapter is updated before the up button, because isRootDirectory reads the adapter's
		// current directory.
		mPickedDirectory = file;
		setPickedFile(null);
		mCurrentPath.setText(mPickedDirectory.getAbsolutePath());
		mFileDirDataAdapter.setDirectory(mPickedDirectory);
		mDirectoryUpButton.setEnabled(!mFileDirDataAdapter.isRootDirectory());
		FilePickerLocationPersister.setLastLocation(getActivity(), mPickedDirectory.getAbsolutePath());
	}

	/**
	 * A matching file is picked at once: the listener is called and the dialog is dismissed. A
	 * null or non-matching file clears the selection instead.
	 */
	private void setPickedFile(File file) {
		boolean closeDialog = false;

		if (findSearchFile(file) != null) {
			mPickedFile = file;
			mPickedFileView.setVisibility(View.VISIBLE);
			closeDialog = true;
			if (mOnFilePickedListener != null) {
				mOnFilePickedListener.onFilePicked(mPickedFile);
			}
		}
		else {
			mPickedFile = null;
			mPickedFileView.setVisibility(View.GONE);
		}

		if (closeDialog) this.dismiss();
	}

	private FileType findSearchFile(File file) {
		// Also covers openDirectory's setPickedFile(null) call.
		if (file == null || mSearchFileTypes == null) return null;

		for (FileType fileType : mSearchFileTypes) {
			// The first matching type in list order wins, so its colour is used when extensions
			// overlap.
			if (StringUtils.endsWith(file.getName(), fileType.getFileExtension(), true)) return fileType;
		}
		return null;
	}

	/**
	 * Keeps two lists in the same order: File objects in mFileDirList for lookup by position, and
	 * display names in the ArrayAdapter storage that super.getView binds.
	 */
	private class FileDirDataAdapter extends ArrayAdapter<String> {

		private File mCurrentDir;
		private ArrayList<File> mFileDirList = new ArrayList<File>();

		public FileDirDataAdapter(Context context) {
			super(context, R.layout.dialog_file_picker_list_row, new ArrayList<String>());
		}

		public File getFile(int position) {
			return mFileDirList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = super.getView(position, convertView, parent);
			TextView textView = (TextView) rowView.findViewById(R.id.rowtext);

			File file = mFileDirList.get(position);

			// Rows are recycled, so the default colour is restored before a matching file is
			// highlighted.
			textView.setTextColor(getResources().getColor(android.R.color.primary_text_light));

			if (file.isFile()) {
				FileType fileType = findSearchFile(file);
				if (fileType != null) textView.setTextColor(fileType.getHighlightColor());
			}

			return rowView;
		}

		public void setDirectory(File directory) {
			if (directory == null) throw new IllegalArgumentException("Current dir cannot be a null reference.");
			if (!directory.isDirectory()) throw new IllegalArgumentException("Current dir must be a directory");
			// A reference comparison, so a new File for the same path still triggers a reload.
			if (mCurrentDir == directory) return;

			mCurrentDir = directory;
			fillAdapterWithDirsAndFiles();
		}

		public boolean isRootDirectory() {
			return ROOT_DIR.equals(mCurrentDir);
		}

		// Fill the adapter with sorted focus 1) dirs 2) files
		private void fillAdapterWithDirsAndFiles() {
			mFileDirList.clear();

			// keep directories and files matching one of the searched file types
			File[] files = mCurrentDir.listFiles();
			// listFiles returns null when the directory cannot be listed, which leaves the list
			// empty.
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						mFileDirList.add(file); // add directory
					}
					else if (findSearchFile(file) != null) {
						mFileDirList.add(file); // add file to search
					}
				}
			}

			// sort directory and files in file dir list
			Collections.sort(mFileDirList, new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					// Directories sort before files, and names compare case-insensitively within
					// each group; e.g. dir "b", dir "a", file "A.txt" order as a, b, A.txt.
					if (lhs.isDirectory()) {
						if (rhs.isFile()) return -1;
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
					else {
						if (rhs.isDirectory()) return 1;
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
				}
			});
			clear();

			// fill adapter
			for (File filedir : mFileDirList) {
				// A trailing slash marks directories, and also entries that no longer exist when
				// listed.
				if (filedir.isDirectory() || !filedir.exists()) add(filedir.getName() + "/"); //$NON-NLS-1$
				else add(filedir.getName());
			}

			// clear and add already notify by default; this call makes sure the list view
			// refreshes.
			notifyDataSetChanged();
		}
	}
}
