/*
 * Writes semicolon-separated text to a file in windows-1250 encoding through a buffered writer.
 * Callers open it on a file and add lines in one of three ways: from a database cursor, from
 * arrays, or field by field with the chaining append and addEmptyField methods followed by
 * println. Callers must call close to flush the buffer to the file. writeFromCursor sets the
 * column count that addNewLineFromCursor reads, so it must run before that method is used on its
 * own.
 */
package pl.com.jaldetra.dendroskop.util;

import android.database.Cursor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CsvWriter {
    private File file;
    private char separator = ';';
    private String newLine = "\n";
    private BufferedWriter out;
    private OutputStreamWriter outPrinter;
    private FileOutputStream fos;
    private int size;

    public CsvWriter(File outputFile) throws IOException {
        this.file = outputFile;
        // Passing false truncates any existing file contents instead of appending.
        this.fos = new FileOutputStream(file, false);
        this.outPrinter = new OutputStreamWriter(fos, "windows-1250");
        this.out = new BufferedWriter(outPrinter);
    }

    public void writeFromCursor(Cursor cursor) throws IOException {
        // Stored for addNewLineFromCursor, which writes exactly this many columns per line.
        this.size = cursor.getColumnCount();
        // Reading starts from the cursor's current position, so a fresh cursor yields every row;
        // the cursor is closed afterwards and cannot be reused.
        while (cursor.moveToNext()) {
            addNewLineFromCursor(cursor);
        }
        cursor.close();
    }

    public void addNewLineFromCursor(Cursor cursor) throws IOException {
        int i;
        // A separator is written only between columns, so three columns give "a;b;c".
        // A null value is written as an empty field.
        for (i = 0; i < size - 1; i++) {
            out.append(cursor.isNull(i) ? "" : cursor.getString(i)).append(separator);
        }
        out.append(cursor.isNull(size - 1) ? "" : cursor.getString(size - 1));
        println();
    }

    /**
     * Each empty line is a single separator followed by a newline, so times = 2 writes ";\n;\n".
     */
    public void addEmptyLine(int times) throws IOException {
        for (int i = 0; i < times; i++) {
            out.append(separator);
            println();
        }
    }

    public CsvWriter addEmptyField(int times) throws IOException {
        for (int i = 0; i < times; i++) {
            out.append(separator);
        }
        return this;
    }

    public void close() throws IOException {
        // Closing the buffered writer also closes the wrapped writer and file stream, even when
        // the flush fails.
        try {
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Every field, including the last, is followed by a separator, so {"a", "b"} writes "a;b;" and
     * then a newline.
     */
    public void addNewLineFromArray(String[] fields) throws IOException {
        for (String field : fields) {
            out.append(field).append(separator);
        }
        println();
    }

    /**
     * Like addNewLineFromArray, each string is followed by a separator, but no newline is written;
     * call println to end the line.
     */
    public CsvWriter append(String... strings) throws IOException {
        for (String s : strings) {
            out.append(s).append(separator);
        }
        return this;
    }

    public CsvWriter append(String string) throws IOException {
        out.append(string).append(separator);
        return this;
    }

    public void println() throws IOException {
        // The line ending is always "\n", whatever the platform.
        out.append(newLine);
    }

}
