/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.json;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;

/** A cell holding a JSON document as its text; JSONCellFactory.create checks the text. */
public final class JSONCell extends DataCell implements JSONValue, StringValue {

    public static final DataType TYPE = DataType.getType(JSONCell.class);

    private final String m_json;

    JSONCell(final String json) {
        m_json = json;
    }

    @Override
    public String getStringValue() {
        return m_json;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof JSONCell && ((JSONCell) o).m_json.equals(m_json);
    }

    @Override
    public int hashCode() {
        return m_json.hashCode();
    }

    @Override
    public String toString() {
        return m_json;
    }
}
