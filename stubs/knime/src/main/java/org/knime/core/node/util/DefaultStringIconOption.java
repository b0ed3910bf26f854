/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.util;

import javax.swing.Icon;

/** A text with an icon. */
public class DefaultStringIconOption implements StringIconOption {

    private final String m_text;

    private final Icon m_icon;

    public DefaultStringIconOption(final String text, final Icon icon) {
        m_text = text;
        m_icon = icon;
    }

    @Override
    public String getText() {
        return m_text;
    }

    @Override
    public Icon getIcon() {
        return m_icon;
    }
}
