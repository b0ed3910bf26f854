/*
 * Node with no inputs and one connection output. Both configure and execute build a new Connection
 * from the current settings. The spec lets downstream nodes configure before this node runs.
 */
package me.privenix.knime.elasticsearch.es7.node.connect;

import me.privenix.knime.elasticsearch.es7.port.Connection;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObjectSpec;
import me.privenix.knime.elasticsearch.node.AbstractNodeModel;
import me.privenix.knime.elasticsearch.util.LicenseChecker;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

public class ConnectorNodeModel extends AbstractNodeModel<ConnectorSettings> {

    protected ConnectorNodeModel() {
        super(new PortType[]{},
                new PortType[]{ConnectionPortObject.TYPE},
                new ConnectorSettings()
                );
    }

    /**
     * Validation runs first, so a blank protocol or host is reported as an
     * InvalidSettingsException before any Connection is built.
     */
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        getSettings().validate();
        return new PortObjectSpec[]{new ConnectionPortObjectSpec(getConnection())};
    }

    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
        // If the license check throws, execution fails and no port object is produced.
        LicenseChecker.getLicense();

        return new PortObject[]{new ConnectionPortObject(getConnection())};
    }

    private Connection getConnection() {
        return new Connection.Builder(getSettings()).build();
    }

}
