/*
 * Carries a Connection as the port spec and supplies its single view, built from that Connection.
 */
package me.privenix.knime.elasticsearch.port;

import javax.swing.JComponent;

import org.knime.core.node.port.PortObjectSpec;

public class ConnectionPortObjectSpec implements PortObjectSpec {

	private Connection connection;

	public ConnectionPortObjectSpec(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

    public JComponent[] getViews(){
        return new JComponent[]{new ConnectionPortObjectView(connection)};
    }
}
