/*
 * Saves and loads a ConnectionPortObjectSpec by passing its Connection through
 * SerializationHelper. Because the port object serializer stores nothing, this is where the
 * connection is persisted.
 */
package me.privenix.knime.elasticsearch.port;

import java.io.IOException;

import me.privenix.knime.elasticsearch.util.SerializationHelper;

import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectSpecZipInputStream;
import org.knime.core.node.port.PortObjectSpecZipOutputStream;

public class ConnectionPortObjectSpecSerializer extends PortObjectSpec.PortObjectSpecSerializer<ConnectionPortObjectSpec>{

	@Override
	public ConnectionPortObjectSpec loadPortObjectSpec(PortObjectSpecZipInputStream in) throws IOException {
		// Whatever readObject returns must be a Connection, or the cast throws ClassCastException.
		return new ConnectionPortObjectSpec((Connection) SerializationHelper.readObject(in));
	}

	@Override
	public void savePortObjectSpec(ConnectionPortObjectSpec portObjectSpec, PortObjectSpecZipOutputStream out)
			throws IOException {
		SerializationHelper.writeObject(out, portObjectSpec.getConnection());
	}

}
