/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.json;

import java.io.IOException;
import java.io.StringReader;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.knime.core.data.DataCell;

public final class JSONCellFactory {

    private static final Gson GSON = new Gson();

    private JSONCellFactory() {
    }

    /**
     * Creates a JSON cell from the text after parsing it with Gson: strictly (one JSON value, nothing
     * after it), or with allowComments leniently (Gson's LENIENT, which also takes comments). Invalid
     * JSON throws an IOException.
     */
    public static DataCell create(final String json, final boolean allowComments) throws IOException {
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            // LENIENT also takes single quotes and unquoted names, not only comments.
            reader.setStrictness(allowComments ? Strictness.LENIENT : Strictness.STRICT);
            GSON.getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Invalid JSON: more than one value");
            }
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Invalid JSON: " + e.getMessage(), e);
        }
        return new JSONCell(json);
    }
}
