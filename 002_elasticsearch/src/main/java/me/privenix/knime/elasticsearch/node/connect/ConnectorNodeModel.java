/*
 * Source node with no inputs and one connection output. configure validates the settings and
 * publishes a spec from a freshly built Connection, and execute emits a port object built the same
 * way.
 */
package me.privenix.knime.elasticsearch.node.connect;

import me.privenix.knime.elasticsearch.node.AbstractNodeModel;
import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.port.ConnectionPortObjectSpec;
import me.privenix.knime.elasticsearch.util.LicenseChecker;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

public class ConnectorNodeModel extends AbstractNodeModel<ConnectorSettings> {

	protected ConnectorNodeModel() {
		super(new PortType[0], new PortType[]{ ConnectionPortObject.TYPE }, new ConnectorSettings());
	}

	@Override
	protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		getSettings().validate();
		return new PortObjectSpec[]{ new ConnectionPortObjectSpec(getConnection()) };
	}

	@Override
	protected PortObject[] execute(PortObject[] inObjects, ExecutionContext exec) throws Exception {
		// An exception from this call ends execution before any port object is created.
		LicenseChecker.getLicense();
		return new PortObject[]{ new ConnectionPortObject(getConnection()) };
	}

	/**
	 * A new Connection is built on every call, so the spec and the port object reflect the
	 * settings at that moment.
	 */
	private Connection getConnection() {
		return new Connection.Builder(getSettings()).build();
	}

}
