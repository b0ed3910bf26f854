/*
 * Wraps one Connection as a KNIME port object so it can move between node ports. Its spec, summary
 * and views are all derived from that connection. TYPE is the required port type registered for
 * this class and TYPE_OPTIONAL the optional one.
 */
package me.privenix.knime.elasticsearch.es8.port;

import javax.swing.JComponent;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;

public class ConnectionPortObject implements PortObject {

    public static final PortType TYPE = PortTypeRegistry.getInstance().getPortType(ConnectionPortObject.class);
    public static final PortType TYPE_OPTIONAL = PortTypeRegistry.getInstance().getPortType(ConnectionPortObject.class, true);

    private Connection connection;

    public ConnectionPortObject(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public PortObjectSpec getSpec() {
        // A new spec on every call, always wrapping the same connection.
        return new ConnectionPortObjectSpec(connection);
    }

    @Override
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        if (connection.getProtocol() != null && connection.getHost() != null && connection.getPort() != null) {
            sb.append(connection.getProtocol());
            sb.append("://");
            sb.append(connection.getHost());
            sb.append(":");
            sb.append(connection.getPort());
        }
        return sb.toString();
    }

    @Override
    public JComponent[] getViews() {
        // The views come from the spec, which shows the connection.
        return getSpec().getViews();
    }
}
