/*
 * Stores a project's EPSG code as decimal text in a file and reads it back from the file's first
 * line, turning I/O errors into IllegalStateException.
 */
package pl.com.norveno.android.libs.commons.epsg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class EPSGProjectHelper {

	public static final String PROJECT_CRS_FILE = "prj";

	public static int readProjectEpsg(File projectFile) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(projectFile));
			// A file holding "2180" gives 2180. A missing or non-numeric first line makes
			// Integer.valueOf throw NumberFormatException, which this catch does not cover.
			return Integer.valueOf(reader.readLine());
		} catch (IOException e) {
			throw new IllegalStateException("Invalid stored project EPSG");
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Invalid stored project EPSG");
			}
		}
	}

	public static void writeProjectEpsg(int epsg, File projectFile) {
		BufferedWriter writer = null;
		try {
			// FileWriter replaces any existing content, and no line break is written after the
			// number.
			writer = new BufferedWriter(new FileWriter(projectFile));
			writer.write(String.valueOf(epsg));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write project EPSG to file: " + e.getMessage());
		} finally {
			try {
				if (writer != null) {
				// Closing flushes the buffer, so a failed write can show up only here.
				writer.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot write project EPSG to file: " + e.getMessage());
			}
		}
	}

}
