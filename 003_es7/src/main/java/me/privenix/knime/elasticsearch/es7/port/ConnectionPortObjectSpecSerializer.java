/*
 * Stores a connection port spec as the single Connection it wraps, writing it with
 * SerializationHelper and reading it back on load.
 */
package me.privenix.knime.elasticsearch.es7.port;

import java.io.IOException;

import me.privenix.knime.elasticsearch.util.SerializationHelper;

import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectSpecZipInputStream;
import org.knime.core.node.port.PortObjectSpecZipOutputStream;

/**
 * Serializer used to save and load connection port object specs.
 */
public class ConnectionPortObjectSpecSerializer extends PortObjectSpec.PortObjectSpecSerializer<ConnectionPortObjectSpec> {
	@Override
	public ConnectionPortObjectSpec loadPortObjectSpec(final PortObjectSpecZipInputStream in) throws IOException {
		// The read object is cast to Connection, so the stream must hold what savePortObjectSpec
		// wrote; anything else throws a ClassCastException.
		return new ConnectionPortObjectSpec((Connection) SerializationHelper.readObject(in));
	}

	@Override
	public void savePortObjectSpec(final ConnectionPortObjectSpec portObjectSpec, final PortObjectSpecZipOutputStream out)
			throws IOException {
		SerializationHelper.writeObject(out, portObjectSpec.getConnection());
	}
}
