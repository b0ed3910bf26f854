/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.port;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands out one PortType per port object class and optional flag. */
public final class PortTypeRegistry {

    private static final PortTypeRegistry INSTANCE = new PortTypeRegistry();

    private final Map<List<Object>, PortType> m_types = new HashMap<>();

    private PortTypeRegistry() {
    }

    public static PortTypeRegistry getInstance() {
        return INSTANCE;
    }

    public PortType getPortType(final Class<? extends PortObject> objectClass) {
        return getPortType(objectClass, false);
    }

    public synchronized PortType getPortType(final Class<? extends PortObject> objectClass, final boolean optional) {
        return m_types.computeIfAbsent(List.of(objectClass, optional), k -> new PortType(objectClass, optional));
    }
}
