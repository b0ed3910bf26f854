/*
 * Stores one Java-serialized object as a single zip entry with a fixed name in a port spec stream,
 * and reads it back.
 */
package me.privenix.knime.elasticsearch.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.ZipEntry;

import org.knime.core.node.port.PortObjectSpecZipInputStream;
import org.knime.core.node.port.PortObjectSpecZipOutputStream;

/**
 * Writes and reads a serializable object as one entry of a port spec's zip stream.
 */
public final class SerializationHelper {

	private static final String ENTRY_NAME = "object.ser";

	private SerializationHelper() {
	}

	public static void writeObject(final PortObjectSpecZipOutputStream out, final Serializable object) throws IOException {
		out.putNextEntry(new ZipEntry(ENTRY_NAME));
		final ObjectOutputStream objectOut = new ObjectOutputStream(out);
		objectOut.writeObject(object);
		// The stream is flushed but not closed, because closing the ObjectOutputStream would also
		// close the caller's zip stream.
		objectOut.flush();
	}

	public static Object readObject(final PortObjectSpecZipInputStream in) throws IOException {
		// Moves to the next entry, which must be the one that writeObject wrote.
		in.getNextEntry();
		try {
			return new ObjectInputStream(in).readObject();
		} catch (final ClassNotFoundException e) {
			// A class that cannot be found is reported as an IOException, so callers deal with one
			// kind of failure.
			throw new IOException(e);
		}
	}

}
