/*
 * Saves and loads connection port objects through the spec: nothing is written to the object
 * stream, and loading rebuilds the object from the Connection inside the already loaded spec.
 */
package me.privenix.knime.elasticsearch.es7.port;

import java.io.IOException;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectZipInputStream;
import org.knime.core.node.port.PortObjectZipOutputStream;

/**
 * Serializer used to save and load connection port objects.
 */
public class ConnectionPortObjectSerializer extends PortObject.PortObjectSerializer<ConnectionPortObject> {

	@Override
	public ConnectionPortObject loadPortObject(final PortObjectZipInputStream in, final PortObjectSpec spec, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// The spec must be a ConnectionPortObjectSpec; any other spec type makes the cast fail.
		return new ConnectionPortObject(((ConnectionPortObjectSpec) spec).getConnection());
	}

	@Override
	public void savePortObject(final ConnectionPortObject portObject, final PortObjectZipOutputStream out, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
	}
}
