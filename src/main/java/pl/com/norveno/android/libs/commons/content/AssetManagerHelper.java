package pl.com.norveno.android.libs.commons.content;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.norveno.android.libs.commons.io.StreamHelper;

/**
 * Copies files and directories from APK assets into the file system.
 */
public final class AssetManagerHelper {

	/**
	 * Copy a file from assets to file storage.
	 */
	public static void copyAssetToFileStorage(Context context, String assetFile, String outputFilePath) throws IOException {
		AssetManager assets = context.getAssets();
		copyAssetToFileStorage(assets, assetFile, outputFilePath);
	}

	/**
	 * Copy a file from assets to file storage.
	 */
	public static void copyAssetToFileStorage(AssetManager assets, String assetFile, String outputFilePath) throws IOException {
		// Creates streams input/output
		InputStream input = assets.open(assetFile);
		// Nesting closes output before input. Input is still closed if the FileOutputStream cannot
		// be opened.
		try {
			// false truncates an existing file instead of appending to it.
			OutputStream output = new FileOutputStream(outputFilePath, false);
			try {
				StreamHelper.copyStream(input, output);
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
	}

	/**
	 * Copy every entry directly inside an asset directory to file storage as a file. Subdirectories are not descended into.
	 */
	public static void copyDirFromAsset(AssetManager assets, String assetFilePath, String outputFilePath) throws IOException {

		// list returns bare entry names, not paths, so the asset path is prefixed below.
		String[] list = assets.list(assetFilePath);

		File dir = new File(outputFilePath);
		// mkdirs also creates missing parent directories.
		if (!dir.exists()) dir.mkdirs();

		for (String file : list) {
			// An entry with children is a subdirectory and is skipped, as in copyDirWholePathFromAsset.
			if (assets.list(assetFilePath + "/" + file).length > 0) continue;
			copyAssetToFileStorage(assets, assetFilePath + "/" + file, new File(dir, file).getAbsolutePath());
		}
	}

	/**
	 * Copy an asset directory to file storage with its whole path (the subdirectory tree is rebuilt).
	 */
	public static void copyDirWholePathFromAsset(AssetManager assets, String assetFilePath, String outputFilePath) throws IOException {

		String[] list = assets.list(assetFilePath);

		File dir = new File(outputFilePath);
		if (!dir.exists()) dir.mkdirs();

		for (String file : list) {
			String[] subFileList = assets.list(assetFilePath + "/" + file);
			// An entry with children is treated as a directory and recursed into. Anything else is
			// opened as a file.
			if (subFileList.length > 0) {
				copyDirWholePathFromAsset(assets, assetFilePath + "/" + file, outputFilePath + "/" + file);
			} else {
				copyAssetToFileStorage(assets, assetFilePath + "/" + file, new File(dir, file).getAbsolutePath());
			}
		}
	}

}
