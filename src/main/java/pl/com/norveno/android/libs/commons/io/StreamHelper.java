/*
 * Copies every byte from one stream to another through a buffer of 64000 bytes by default; neither
 * stream is flushed or closed here.
 */
package pl.com.norveno.android.libs.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelper {

	public static final int BUFFER_LENGTH_DEFAULT = 64000;

	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		copyStream(inputStream, outputStream, BUFFER_LENGTH_DEFAULT);
	}

	public static void copyStream(InputStream inputStream, OutputStream outputStream, int bufferLength) throws IOException {
		if(bufferLength < 1) {
			throw new IllegalArgumentException("Buffer length cannot be less than one.");
		}
		int read = 0;
		byte[] bytes = new byte[bufferLength];
		// A short read does not mean end of stream, so read until read() reports none
		while (true) {
			read = inputStream.read(bytes);
			// read returns -1 at end of stream. With a buffer of at least one byte it never
			// returns 0, and only the bytes actually read are written.
			if (read > 0) {
				outputStream.write(bytes, 0, read);
			} else {
				break;
			}
		}
	}

}
