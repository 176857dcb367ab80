/*
 * Extracts a zip archive into an output directory on a background thread and reports progress and
 * a final result to an optional callback. The outer object holds the paths, the overwrite setting
 * and the outcome (result, error text, created paths). The inner AsyncTask fills these in as it
 * runs. execute() starts one run, which checks the input file, prepares the output directory, then
 * walks every entry in order. It stops at the first entry that does not succeed. Progress and the
 * finish callback arrive through onProgressUpdate, onPostExecute or onCancelled, which AsyncTask
 * runs on the main thread.
 */
package pl.com.norveno.android.libs.commons.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Manage extracting zip file to output directory. Implements {@link AsyncTask} with support of:
 * <li> progress
 * <li> canceling
 * <li> errors at any point of extracting
 * 
 * <p> To execute this task it shouldn't be used like simple {@link AsyncTask} because you can execute only once one 
 * instance of this class.
 * 
 * <p> It provide option of overwriting existing files. 
 * 
 */
public final class ZipFileExtractTask {
	
	/**
	 * Every FAILED_ value is returned only after errorDetails has been set to a text describing
	 * the cause, so getErrorDetails is non-null for each of them.
	 */
	public enum ExtractResult {
		
		SUCCESS,
		CANCELLED,
		FAILED_ON_ZIP_FILE,
		FAILED_ON_OUTPUT,
		FAILED_ON_IO_EXCEPTION,
		FAILED_ON_ZIP_EXCEPTION,
		FAILED_ON_OVERWRITE_SETTING
	
	}
	
	/**
	 * Non-static so the background work can write the outer fields errorDetails,
	 * extractedDirsAndFiles and extractResult directly.
	 */
	private class ExtractTask extends AsyncTask<String, Integer, ExtractResult> {
	
		private static final int BUFFER_SIZE_DEFAULT = 64000;
		
		private final ExtractFeedback extractFeedback;
		
		public ExtractTask(ExtractFeedback extractFeedback) {
			this.extractFeedback = extractFeedback;
		}
		
		@Override
		protected ExtractResult doInBackground(String... paramsList) {
			// execute() always passes exactly one path, so this only fires if the task is started
			// some other way.
			if (paramsList.length != 1) {
				throw new IllegalArgumentException("Task need one parameters to run: zipInputFilePath.");
			}
			File zipInputFile = new File(paramsList[0]);
			if (!zipInputFile.exists()) {
				errorDetails = "Zip input file doesn't exist.";
				return ExtractResult.FAILED_ON_ZIP_FILE;
			}
			File outputDir = new File(outputDirPath);
			if (outputDir.exists()) {
				if (!outputDir.isDirectory()) {
					errorDetails = "Output path reference a file, not directory.";
					return ExtractResult.FAILED_ON_OUTPUT;
				}
			} else {
				if (!outputDir.mkdirs()) {
					errorDetails = "Output directory cannot be created.";
					return ExtractResult.FAILED_ON_OUTPUT;
				} else {
					// Only a directory created here is recorded; an output directory that already
					// existed is never listed.
					extractedDirsAndFiles.add(outputDir.getAbsolutePath());
				}
			}

			return extractZipEntries(zipInputFile, outputDir);
		}

		/**
		 * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the finish
		 * callback still fires exactly once, with CANCELLED, whatever doInBackground returned.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			onExtractFinish(ExtractResult.CANCELLED);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (extractFeedback != null) {
				extractFeedback.onExtractProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(ExtractResult result) {
			super.onPostExecute(result);
			onExtractFinish(result);
		}
		
		private void onExtractFinish(ExtractResult result) {
			// Set before the callback so isFinished() already returns true inside onExtractFinish.
			ZipFileExtractTask.this.extractResult = result;
			if (extractFeedback != null) {
				extractFeedback.onExtractFinish(ZipFileExtractTask.this, result);
			}		
		}

		private void copyStream(InputStream in, OutputStream out) throws IOException {
			byte[] buffer = new byte[BUFFER_SIZE_DEFAULT];
			int length;
			// read returns -1 at end of stream, so the loop ends there and copies the entry's
			// bytes in chunks of up to 64000.
			while((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		}
		
		private ExtractResult extractZipEntries(File zipInputFile, File outputDir) {
			String entryName = null;
			// Closed on every return, including cancel and a failed entry.
			try (ZipFile zipFile = new ZipFile(zipInputFile)) {
				// Used only for progress; with an empty archive the loop never runs, so there is
				// no division by zero and the result is SUCCESS with no progress published.
				int zipEntriesCount = zipFile.size();
				int fileIndex = 0;
				for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
					// Checked before each entry, so an entry already being copied is finished
					// before cancellation takes effect.
					if (isCancelled()) {
						return ExtractResult.CANCELLED;
					}
					++fileIndex;
					ZipEntry entry = entries.nextElement();
					entryName = entry.getName();
					ExtractResult entryResult = extractZipEntry(outputDir, zipFile, entry);
					if (entryResult != ExtractResult.SUCCESS) {
						return entryResult;
					} else {
						// Whole-percent progress after each entry: with 8 entries the third gives
						// 300 / 8 = 37 and the last gives 100.
						int currentProgress = (fileIndex * 100) / zipEntriesCount;
						publishProgress(currentProgress);
					}
				}
				return ExtractResult.SUCCESS;
			} catch (ZipException e) {
				errorDetails = "ZipException: Failed on entry: " + entryName + StringUtils.NEW_LINE + e.toString();
				e.printStackTrace();
				return ExtractResult.FAILED_ON_ZIP_EXCEPTION;
			} catch (IOException e) {
				errorDetails = "IOException: Failed on entry: " + entryName + StringUtils.NEW_LINE + e.toString();
				e.printStackTrace();
				return ExtractResult.FAILED_ON_IO_EXCEPTION;
			}
		}

		private ExtractResult extractZipEntry(File outputDir, ZipFile zipFile, ZipEntry entry) throws FileNotFoundException, IOException {
			if (entry.isDirectory()) {
				return extractZipDirectory(outputDir, entry);
			} else {
				return extractZipFile(outputDir, zipFile, entry);
			}
		}

		/** Checks that the target path stays within the output directory (rejects entries such as "../x"). */
		private boolean isInsideOutputDir(File outputDir, File target) throws IOException {
			String dirPath = outputDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(dirPath) || targetPath.startsWith(dirPath + File.separator);
		}

		private ExtractResult extractZipFile(File outputDir, ZipFile zipFile, ZipEntry entry) throws FileNotFoundException, IOException {
			File outputFile = new File(outputDir, entry.getName());
			if (!isInsideOutputDir(outputDir, outputFile)) {
				errorDetails = "Entry is outside of output directory: " + entry.getName();
				return ExtractResult.FAILED_ON_OUTPUT;
			}
			// mkdirs may create several levels, but only the immediate parent path is added to the
			// list.
			if (!outputFile.getParentFile().exists()) {
				if (!outputFile.getParentFile().mkdirs()) {
					errorDetails = "Cannot create output directory: " + outputFile.getParent();
					return ExtractResult.FAILED_ON_OUTPUT;
				} else {
					extractedDirsAndFiles.add(outputFile.getParent());
				}
			}
			// The writability test comes first, so an existing read-only file yields
			// FAILED_ON_OUTPUT even when overwriting is disabled.
			if (outputFile.exists()) {
				if (!outputFile.canWrite()) {
					errorDetails = "File cannot be written to: " + outputFile.getAbsolutePath();
					return ExtractResult.FAILED_ON_OUTPUT;
				}
				if (!canOverwriteExistingFilesFlag) {
					errorDetails = "Overwriting existing files was disabled. It cannot write existing file: " + outputFile.getAbsolutePath();
					return ExtractResult.FAILED_ON_OVERWRITE_SETTING;
				}
			}
			// append is false, so an existing file is truncated before the entry is written.
			FileOutputStream outputStream = new FileOutputStream(outputFile, false);
			try {
				// Recorded before copying, so a file whose copy throws part way still appears in
				// the list.
				extractedDirsAndFiles.add(outputFile.getAbsolutePath());
				InputStream input = zipFile.getInputStream(entry);
				try {
					copyStream(input, outputStream);
					return ExtractResult.SUCCESS;
				} finally {
					input.close();
				}
			} finally {
				outputStream.close();
			}
		}

		private ExtractResult extractZipDirectory(File outputDir, ZipEntry entry) throws IOException {
			File outputSubDir = new File(outputDir, entry.getName());
			if (!isInsideOutputDir(outputDir, outputSubDir)) {
				errorDetails = "Entry is outside of output directory: " + entry.getName();
				return ExtractResult.FAILED_ON_OUTPUT;
			}
			if (!outputSubDir.exists()) {
				if (!outputSubDir.mkdirs()) {
					errorDetails = "Cannot create output directory: " + outputSubDir.getAbsolutePath();
					return ExtractResult.FAILED_ON_OUTPUT;
				} else {
					extractedDirsAndFiles.add(outputSubDir.getAbsolutePath());
				}
			}
			return ExtractResult.SUCCESS;
		}
	
	}

	/**
	 * Both callbacks run on the main thread. onExtractFinish is called once per run, with SUCCESS,
	 * CANCELLED or a FAILED_ value.
	 */
	public interface ExtractFeedback {
		
		public void onExtractProgress(int progress);
		
		public void onExtractFinish(ZipFileExtractTask thisExtractTask, ExtractResult result);
	
	}
	
	private final String inputFilePath;
	private final String outputDirPath;
	/**
	 * Read during extraction each time an existing file is met, so it should be set before
	 * execute().
	 */
	private boolean canOverwriteExistingFilesFlag = true;
	/**
	 * Non-null from the first execute() on; this is what isExecuted() tests.
	 */
	private ExtractTask extractTask = null;
	private String errorDetails = null;
	private ExtractResult extractResult = null;
	/**
	 * Filled by the background thread in creation order; getExtractedDirsAndFiles returns this
	 * same list.
	 */
	private ArrayList<String> extractedDirsAndFiles;
	
	public ZipFileExtractTask(String zipInputFilePath, String outputDirPath) {
		if (StringUtils.isNullOrEmpty(zipInputFilePath)) {
			throw new IllegalArgumentException("Zip input file path cannot be empty.");
		}
		if (StringUtils.isNullOrEmpty(outputDirPath)) {
			throw new IllegalArgumentException("Output dir path cannot be empty.");
		}
		this.extractedDirsAndFiles = new ArrayList<String>();
		this.inputFilePath = zipInputFilePath;
		this.outputDirPath = outputDirPath;
	}
	
	public boolean canOverwriteExistingFiles() {
		return canOverwriteExistingFilesFlag;
	}
	
	/** This instance can be executed only once.
	 * 
	 * @param extractFeedback not required parameter to monitor progress of task.
	 */
	public void execute(ExtractFeedback extractFeedback) {
		if (isExecuted()) {
			throw new IllegalStateException("This instance can be executed only once.");
		}
		extractTask = new ExtractTask(extractFeedback);
		// THREAD_POOL_EXECUTOR lets this extraction run in parallel with other AsyncTasks instead
		// of queuing behind them on the serial executor.
		extractTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputFilePath);
	}
	
	/** Dirs and files appears in order of creating. It doesn't include directories which already existed
	 * before extracting. 
	 */
	public Collection<String> getExtractedDirsAndFiles() {
		return extractedDirsAndFiles;
	}
	
	/** This parameter is set only if onExtractFinish feedback result was other than SUCCESS.
	 * 
	 * @return if extract task was finished with error status and details are available then it returns
	 * that details, otherwise return null. 
	 */
	public String getErrorDetails() {
		return errorDetails;
	}
	
	public String getInputFilePath() {
		return inputFilePath;
	}
	
	public String getOutputDirPath() {
		return outputDirPath;
	}
	
	/** Can be executed only once.
	 */
	public boolean isExecuted() {
		return extractTask != null;
	}
	
	public boolean isFinished() {
		return extractResult != null;
	}
	
	/** Default value is true.
	 * 
	 * @param canOverwriteExistingFilesFlag
	 */
	public void setCanOverwriteExistingFiles(boolean canOverwriteExistingFilesFlag) {
		this.canOverwriteExistingFilesFlag = canOverwriteExistingFilesFlag;
	}
	
}
