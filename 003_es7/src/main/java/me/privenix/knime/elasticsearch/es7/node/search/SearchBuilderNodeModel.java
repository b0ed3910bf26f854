/*
 * Node that turns an input connection into a search description with only that connection set, so
 * later nodes such as the route node can refine it. It keeps no settings and no internal state,
 * which is why the settings and internals hooks are empty.
 */
package me.privenix.knime.elasticsearch.es7.node.search;

import java.io.File;
import java.io.IOException;

import me.privenix.knime.elasticsearch.es7.port.Connection;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.es7.port.Search;
import me.privenix.knime.elasticsearch.es7.port.SearchPortObject;
import me.privenix.knime.elasticsearch.es7.port.SearchPortObjectSpec;
import me.privenix.knime.elasticsearch.es7.util.PortHelper;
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

@SuppressWarnings("restriction")
public class SearchBuilderNodeModel extends NodeModel {

	protected SearchBuilderNodeModel() {
		super(new PortType[] {ConnectionPortObject.TYPE}, new PortType[] {SearchPortObject.TYPE});
	}

	@Override
	protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		// The spec is built the same way as the execute output, so downstream nodes see the same
		// search at configure time; without an input connection configure fails.
		return new PortObjectSpec[] {new SearchPortObjectSpec(new Search.Builder(PortHelper.getConnection(inSpecs).orElseThrow(() -> new InvalidSettingsException("no input connection"))).build())};
	}

	@Override
	protected PortObject[] execute(PortObject[] inData, ExecutionContext exec) throws Exception {
		// Called before the output is built, so an exception here stops execution with no output.
		LicenseChecker.getLicense();
		return new PortObject[] { new SearchPortObject(new Search.Builder(PortHelper.getConnection(inData).orElseThrow(() -> new InvalidSettingsException("no input connection"))).build()) };
	}

	@Override
	protected void reset() {
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
	}

	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
	}

	@Override
	protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
	}

	@Override
	protected void loadInternals(File internDir, ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

	@Override
	protected void saveInternals(File internDir, ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

}
