/*
 * Restores a ConnectionPortObject on load from its spec alone. Nothing is written for the port
 * object itself, since everything it holds lives in the spec's Connection.
 */
package me.privenix.knime.elasticsearch.port;

import java.io.IOException;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectZipInputStream;
import org.knime.core.node.port.PortObjectZipOutputStream;

public class ConnectionPortObjectSerializer extends PortObject.PortObjectSerializer<ConnectionPortObject> {

	@Override
	public ConnectionPortObject loadPortObject(PortObjectZipInputStream in, PortObjectSpec spec, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// The spec must be a ConnectionPortObjectSpec or the cast throws ClassCastException; the
		// new object shares the spec's Connection.
		return new ConnectionPortObject(((ConnectionPortObjectSpec)spec).getConnection());
	}

	/**
	 * Left empty to match loadPortObject, which reads nothing from the stream.
	 */
	@Override
	public void savePortObject(ConnectionPortObject portObject, PortObjectZipOutputStream out, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {		
	}
}
