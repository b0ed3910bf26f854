/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.util;

import javax.swing.Icon;

/** An entry of a selection list: its text and an icon to show with it (may be null). */
public interface StringIconOption {

    String getText();

    Icon getIcon();
}
