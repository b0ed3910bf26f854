package me.privenix.knime.elasticsearch.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean nullOrEmpty(final String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Whether the text is one JSON value, read strictly (no unquoted names or values, no trailing text).
	 */
	public static boolean validJson(final String value) {
		// The reader is strict unless set lenient, so unquoted names or values fail the read.
		try (final JsonReader reader = new JsonReader(new StringReader(value))) {
			new Gson().getAdapter(JsonElement.class).read(reader);
			// Any text after the first value, as in "{} {}", makes the result false; empty text
			// throws EOFException and also gives false.
			return reader.peek() == JsonToken.END_DOCUMENT;
		} catch (final IOException e) {
			return false;
		}
	}

}
