/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.image;

import org.knime.core.data.DataValue;

public interface ImageValue extends DataValue {

    ImageContent getImageContent();
}
