/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.port;

/** The kind of a port: the class of the objects it takes, and whether it may stay unconnected. */
public final class PortType {

    private final Class<? extends PortObject> m_objectClass;

    private final boolean m_optional;

    PortType(final Class<? extends PortObject> objectClass, final boolean optional) {
        m_objectClass = objectClass;
        m_optional = optional;
    }

    public boolean isOptional() {
        return m_optional;
    }

    /** A port takes objects of its class and of its subclasses. */
    public boolean acceptsPortObjectClass(final Class<? extends PortObject> c) {
        return m_objectClass.isAssignableFrom(c);
    }

    @Override
    public String toString() {
        return m_objectClass.getSimpleName() + (m_optional ? " (optional)" : "");
    }
}
