/*
 * Node model that takes a search from its one input port and passes on a copy with the configured
 * index set. configure needs a connected search spec and validated settings before it emits the
 * changed spec, so a bad setup is caught before execution. execute runs the license check and then
 * repeats the same builder step on the port object. Both paths copy the input through
 * Search.Builder and replace only the index.
 */
package me.privenix.knime.elasticsearch.es7.node.index;

import me.privenix.knime.elasticsearch.es7.port.Search;
import me.privenix.knime.elasticsearch.es7.port.SearchPortObject;
import me.privenix.knime.elasticsearch.es7.port.SearchPortObjectSpec;
import me.privenix.knime.elasticsearch.es7.util.PortHelper;
import me.privenix.knime.elasticsearch.node.AbstractNodeModel;
import me.privenix.knime.elasticsearch.util.LicenseChecker;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This is the model implementation of Elasticsearch Search.
 *
 */
public class SearchIndexNodeModel extends AbstractNodeModel<SearchIndexSettings> {

	protected SearchIndexNodeModel() {
		// One Search port in and one out; the settings object supplies the index model that both
		// configure and execute read.
		super(new PortType[] { SearchPortObject.TYPE }, new PortType[] { SearchPortObject.TYPE },
				new SearchIndexSettings());
	}

	@Override
	protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		Search search = PortHelper.getSearch(inSpecs)
				.orElseThrow(() -> new InvalidSettingsException("No input search given"));
		getSettings().validate(inSpecs);
		return new PortObjectSpec[] {
				new SearchPortObjectSpec(new Search.Builder(search)
						.index(getSettings().getIndex().getStringValue())
						.build()) };
	}

	@Override
	protected PortObject[] execute(PortObject[] inData, ExecutionContext exec) throws Exception {
		// Its result is not used here; any exception it throws ends execute before an output port
		// object is built.
		LicenseChecker.getLicense();
		return new PortObject[] {
				new SearchPortObject(new Search.Builder(PortHelper.getSearch(inData)
						.orElseThrow(() -> new InvalidSettingsException("No input search given")))
						.index(getSettings().getIndex().getStringValue())
						.build()) };
	}
}
