/*
 * Represents one Elasticsearch document as a map from field names to values, converted with Gson
 * between JSON text, KNIME JSON cells and this map; the client's search and index requests use it
 * as their document type.
 */
package me.privenix.knime.elasticsearch.es8;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

import org.knime.core.data.DataCell;
import org.knime.core.data.json.JSONCell;
import org.knime.core.data.json.JSONCellFactory;

public class ElasticsearchDocument extends HashMap<String, Object> {

    private static final long serialVersionUID = -2973847790186595514L;

    /**
     * Used only by toDataCell; the static factories create their own Gson.
     */
    private final Gson gson = new Gson();

    public DataCell toDataCell() throws IOException {
        return JSONCellFactory.create(gson.toJson(this), false);
    }

    public static ElasticsearchDocument create(String document) {
        return new Gson().fromJson(document, ElasticsearchDocument.class);
    }

    public static ElasticsearchDocument create(JSONCell cell) {
        return new Gson().fromJson(cell.getStringValue(), ElasticsearchDocument.class);
    }
}
