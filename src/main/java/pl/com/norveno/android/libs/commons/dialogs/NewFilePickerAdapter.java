/*
 * Array adapter for a file browser list. It takes the entries of a directory, drops the files that
 * should not be shown, sorts what remains and draws each row. Directories are always kept. Plain
 * files are kept only when listFiles is true and, if an extension list was given, only when their
 * extension is in it. Folder rows show a name and a folder icon; file rows also show a size, a
 * modification time and an icon chosen by extension.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.com.norveno.android.libs.commons.R;

public class NewFilePickerAdapter extends ArrayAdapter<File> {

	private static final int RESOURCE_ID = R.layout.list_item_file_picker;
	private static final int DEFAULT_FILE_ICON = R.drawable.file_icon_default;
	private static final int FOLDER_ICON = R.drawable.file_icon_folder;

	private static final String DATE_FORMAT = "dd.MM.yyyy  HH:mm";
	private static final String BYTES_SUFFIX = "B";
	private static final String KBYTES_SUFFIX = "KB";
	private static final String MBYTES_SUFFIX = "MB";
	private static final long BYTES_IN_KB = 1024;

	private final LayoutInflater inflater;
	private final List<String> extensions;
	private final DateFormat dateFormat;
	private final boolean listFiles;

	/**
	 * Maps a lowercase extension to an icon resource; extensions not in the map get
	 * DEFAULT_FILE_ICON.
	 */
	private static final Map<String, Integer> FILE_ICON_MAP;

	static {
		FILE_ICON_MAP = new HashMap<String, Integer>(6);
		FILE_ICON_MAP.put("zip", R.drawable.file_icon_zip);
		FILE_ICON_MAP.put("shp", R.drawable.file_icon_shp);
		FILE_ICON_MAP.put("tif", R.drawable.file_icon_tif);
		FILE_ICON_MAP.put("tiff", R.drawable.file_icon_tif);
		FILE_ICON_MAP.put("mlas", R.drawable.file_icon_mlas);
		FILE_ICON_MAP.put("dxf", R.drawable.file_icon_dxf);
	}

	/**
	 * @param listFiles
	 *            true - lista folderów i plików / false - tylko lista folderów
	 **/
	public NewFilePickerAdapter(Context context, String[] extensions,
			boolean listFiles) {
		super(context, RESOURCE_ID);
		this.listFiles = listFiles;
		inflater = LayoutInflater.from(context);

		// A null array means no filter, stored as an empty list so the later checks need no null
		// test.
		this.extensions = extensions == null ? new ArrayList<String>()
				: Arrays.asList(extensions);
		// Built once and reused for every row; the pattern puts two spaces between day.month.year
		// and hours:minutes.
		dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
	}

	private String toFloatString(double d) {
		// Always one decimal place, formatted in the default locale, so the separator may be a
		// comma.
		return String.format(Locale.getDefault(), "%.1f", d);
	}

	/**
	 * Steps by 1024: 500 gives 500.0B, 1536 gives 1.5KB, and 3145728 is 3072 KB, which is shown as
	 * 3.0MB. MB is the largest unit, so bigger files show as many MB.
	 */
	private String getSizeInHumanReadableSize(long fileSizeInBytes) {
		if (fileSizeInBytes < BYTES_IN_KB) {
			return toFloatString(fileSizeInBytes) + BYTES_SUFFIX;
		}

		double fileSizeInKB = ((double) fileSizeInBytes) / ((double) BYTES_IN_KB);

		if (fileSizeInKB < BYTES_IN_KB) {
			return toFloatString(fileSizeInKB) + KBYTES_SUFFIX;
		}

		double fileSizeInMB = fileSizeInKB / ((double) BYTES_IN_KB);
		return toFloatString(fileSizeInMB) + MBYTES_SUFFIX;
	}

	/**
	 * Only this varargs overload filters and sorts; items added through other add methods are
	 * shown as given.
	 */
	@Override
	public void addAll(File... items) {
		List<File> filteredItems = filterFilesByExtension(new ArrayList<File>(
				Arrays.asList(items)));
		Collections.sort(filteredItems, new FileTypeComparator());
		super.addAll(filteredItems);
	}

	/**
	 * Wywalamy z listy plików, te które mają niewłaściwe rozszerzenia.
	 * 
	 * @param files
	 *            wszystkie pliki
	 * 
	 * @return lista folderów i właściwych plików
	 */
	private List<File> filterFilesByExtension(List<File> files) {
		List<File> validFiles = new ArrayList<File>(files.size());
		for (File file : files) {
			// Directories pass whatever listFiles is, so navigation always works; when listFiles
			// is false every plain file is dropped.
			if (file.isDirectory()) {
				validFiles.add(file);
			} else if (extensions.isEmpty() && listFiles) {
				validFiles.add(file);
			} else if (listFiles) {
				// The extension is the text after the last dot, compared ignoring case, so map.TIF
				// passes a tif filter; a name with no dot never passes a non-empty filter.
				int dotPosition = file.getName().lastIndexOf(".");
				String fileExtension = dotPosition > -1 ? file.getName()
						.substring(dotPosition + 1) : null;
				if (fileExtension != null) {
					for (String validExtensions : this.extensions) {
						if (validExtensions.equalsIgnoreCase(fileExtension)) {
							validFiles.add(file);
							break;
						}
					}
				}
			}
		}
		return validFiles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Recycled rows reuse the ViewHolder kept in the tag, so the child views are looked up
		// only when a row is inflated.
		if (convertView == null) {
			convertView = inflater.inflate(RESOURCE_ID, parent, false);
			holder = new ViewHolder();
			holder.itemName = (TextView) convertView
					.findViewById(R.id.item_name);
			holder.itemSize = (TextView) convertView
					.findViewById(R.id.item_size);
			holder.itemDate = (TextView) convertView
					.findViewById(R.id.item_date);
			holder.itemIcon = (ImageView) convertView
					.findViewById(R.id.item_icon);
			holder.fileAttrs = convertView.findViewById(R.id.item_file_attrs);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		File file = getItem(position);
		holder.itemName.setText(file.getName());
		// fileAttrs visibility is set in both branches because a recycled row may have shown the
		// other kind of entry.
		if (file.isDirectory()) {
			holder.fileAttrs.setVisibility(View.GONE);
			holder.itemIcon.setImageResource(FOLDER_ICON);
		} else {
			holder.fileAttrs.setVisibility(View.VISIBLE);
			holder.itemIcon.setImageResource(getFileIcon(file));
			holder.itemSize.setText(getSizeInHumanReadableSize(file.length()));
			holder.itemDate.setText(dateFormat.format(file.lastModified()));
		}
		return convertView;
	}

	/**
	 * Uses the same extension rule as the filter: the text after the last dot, or the default icon
	 * when there is no dot.
	 */
	private int getFileIcon(File file) {
		int dotPosition = file.getName().lastIndexOf(".");
		String fileExtension = dotPosition > -1 ? file.getName().substring(
				dotPosition + 1) : null;
		if (fileExtension != null) {
			// The extension is lowercased, so "ZIP" and "zip" get the same icon. A fixed locale
			// keeps "TIF" from lowering to a dotless i under a Turkish default locale.
			Integer iconId = FILE_ICON_MAP.get(fileExtension.toLowerCase(Locale
					.ENGLISH));
			return iconId == null ? DEFAULT_FILE_ICON : iconId;
		} else {
			return DEFAULT_FILE_ICON;
		}
	}

	/**
	 * Puts directories before files and otherwise orders by name ignoring case, so folder b comes
	 * before a.txt, which comes before B.zip.
	 */
	private class FileTypeComparator implements Comparator<File> {

		@Override
		public int compare(File lhs, File rhs) {
			if (lhs.isDirectory() && rhs.isFile()) {
				return -1;
			} else if (lhs.isFile() && rhs.isDirectory()) {
				return +1;
			}
			return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(),
					rhs.getName());
		}

	}

	private class ViewHolder {
		TextView itemName;
		TextView itemSize;
		TextView itemDate;
		ImageView itemIcon;
		View fileAttrs;
	}

}
