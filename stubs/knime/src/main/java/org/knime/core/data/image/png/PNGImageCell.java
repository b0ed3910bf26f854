/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.image.png;

import org.knime.core.data.DataCell;
import org.knime.core.data.image.ImageValue;

/** A cell holding a PNG image; get one with PNGImageContent.toImageCell(). */
public final class PNGImageCell extends DataCell implements ImageValue {

    private final PNGImageContent m_content;

    PNGImageCell(final PNGImageContent content) {
        m_content = content;
    }

    @Override
    public PNGImageContent getImageContent() {
        return m_content;
    }

    @Override
    public String toString() {
        return "PNG image (" + m_content.getByteArray().length + " bytes)";
    }
}
