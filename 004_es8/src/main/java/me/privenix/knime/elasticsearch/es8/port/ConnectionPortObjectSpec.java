package me.privenix.knime.elasticsearch.es8.port;

import javax.swing.JComponent;

import org.knime.core.node.port.PortObjectSpec;

/**
 * Special {@link PortObjectSpec} that represents connection information.
 */
public class ConnectionPortObjectSpec implements PortObjectSpec {

    private Connection connection;

    /**
     * Creates a new spec for a {@link ConnectionPortObject}.
     * @param connection the connection information
     */
    public ConnectionPortObjectSpec(Connection connection) {
        // Held by reference; the spec carries the connection that port objects are rebuilt from.
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public JComponent[] getViews() {
        // A new view is built on each call.
        return new JComponent[] { new ConnectionPortObjectView(connection) };
    }
}
