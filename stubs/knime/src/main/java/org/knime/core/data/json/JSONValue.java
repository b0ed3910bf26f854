/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.json;

import org.knime.core.data.DataValue;

public interface JSONValue extends DataValue {
}
