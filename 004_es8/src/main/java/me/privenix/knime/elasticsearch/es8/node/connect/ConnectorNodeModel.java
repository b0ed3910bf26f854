/*
 * Node model of the connector node, with no input ports and one connection output port. Both
 * configure and execute build a Connection from the current settings. Configure validates the
 * settings first and emits a spec describing the connection; execute checks the license and emits
 * the port object that carries it.
 */
package me.privenix.knime.elasticsearch.es8.node.connect;

import me.privenix.knime.elasticsearch.es8.port.Connection;
import me.privenix.knime.elasticsearch.es8.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.es8.port.ConnectionPortObjectSpec;
import me.privenix.knime.elasticsearch.node.AbstractNodeModel;
import me.privenix.knime.elasticsearch.util.LicenseChecker;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

public class ConnectorNodeModel extends AbstractNodeModel<ConnectorSettings> {

    protected ConnectorNodeModel() {
        super(new PortType[]{}, new PortType[]{ConnectionPortObject.TYPE}, new ConnectorSettings());
    }

    @Override
    protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        getSettings().validate();
        return new PortObjectSpec[]{new ConnectionPortObjectSpec(getConnection())};
    }

    @Override
    protected PortObject[] execute(PortObject[] inObjects, ExecutionContext exec) throws Exception {
        // Runs before the output is built, so if it throws, no connection port object is produced.
        LicenseChecker.getLicense();
        return new PortObject[]{new ConnectionPortObject(getConnection())};
    }

    private Connection getConnection() {
        return new Connection.Builder(getSettings()).build();
    }
}
