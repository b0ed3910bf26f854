/*
 * Node model that turns an input connection into a fresh search object with nothing else set and
 * emits it on a search port. It keeps no settings or internal state, so the reset, save, load,
 * validate and internals hooks are all empty. configure builds the search from the connection in
 * the input specs, so later nodes can configure against it. execute builds it again from the
 * connection port object.
 */
package me.privenix.knime.elasticsearch.node.search;

import java.io.File;
import java.io.IOException;

import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.port.Search;
import me.privenix.knime.elasticsearch.port.SearchPortObject;
import me.privenix.knime.elasticsearch.port.SearchPortObjectSpec;
import me.privenix.knime.elasticsearch.util.LicenseChecker;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

public class SearchBuilderNodeModel extends NodeModel {

    protected SearchBuilderNodeModel() {
        super(new PortType[] { ConnectionPortObject.TYPE }, new PortType[] { SearchPortObject.TYPE });
    }

    @Override
    protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // If no connection is found in the specs, configuration fails with an
        // InvalidSettingsException and no spec is produced.
        return new PortObjectSpec[] { new SearchPortObjectSpec(new Search.Builder(KnimeHelper.getConnection(inSpecs).orElseThrow(() -> new InvalidSettingsException("no input connection"))).build()) };
    }

    @Override
    protected PortObject[] execute(final PortObject[] inData, final ExecutionContext exec) throws Exception {
        // Runs before the search is built, so an exception here stops execution without output.
        LicenseChecker.getLicense();
        // Builds the search anew from the connection in the executed input, not from the spec
        // created in configure.
        return new PortObject[] { new SearchPortObject(new Search.Builder(KnimeHelper.getConnection(inData).orElseThrow(() -> new InvalidSettingsException("no input connection"))).build()) };
    }

    @Override
    protected void reset() {
        // nothing to do here
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // nothing to do here
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // nothing to do here
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // nothing to do here
    }

    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        // nothing to do here
    }

    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        // nothing to do here
    }

}
