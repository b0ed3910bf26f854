/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** A cell holding a list of cells; create it with CollectionCellFactory.createListCell. */
public final class ListCell extends DataCell {

    private final List<DataCell> m_cells;

    ListCell(final Collection<? extends DataCell> cells) {
        m_cells = new ArrayList<>(cells);
    }

    /** The type of a list column whose elements are of the given type. */
    public static DataType getCollectionType(final DataType elementType) {
        return DataType.getType(ListCell.class, elementType);
    }

    public int size() {
        return m_cells.size();
    }

    public DataCell get(final int index) {
        return m_cells.get(index);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ListCell && ((ListCell) o).m_cells.equals(m_cells);
    }

    @Override
    public int hashCode() {
        return m_cells.hashCode();
    }

    @Override
    public String toString() {
        return m_cells.toString();
    }
}
