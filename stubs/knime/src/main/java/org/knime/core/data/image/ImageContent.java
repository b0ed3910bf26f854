/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.image;

/** The content of an image cell (here only PNG). */
public interface ImageContent {
}
