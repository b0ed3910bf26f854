/*
 * Node model that takes a search from its one input port and passes on a copy with from, size and
 * query taken from the settings. configure needs a connected search spec and a query that passes
 * validation before it emits the changed spec. execute runs the license check and then applies the
 * same three builder calls to the input port object. The rest of the search is copied unchanged
 * through Search.Builder.
 */
package me.privenix.knime.elasticsearch.es7.node.query;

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
public class SearchQueryNodeModel extends AbstractNodeModel<SearchQuerySettings> {

	protected SearchQueryNodeModel() {
		super(new PortType[] { SearchPortObject.TYPE }, new PortType[] { SearchPortObject.TYPE },
				new SearchQuerySettings());
	}

	@Override
	protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		Search search = PortHelper.getSearch(inSpecs)
				.orElseThrow(() -> new InvalidSettingsException("No input search given"));
		// An empty or non-JSON query is rejected here at configure time, before any output spec is
		// built.
		getSettings().validate(inSpecs);
		return new PortObjectSpec[] {
				new SearchPortObjectSpec(new Search.Builder(search)
						.from(getSettings().getFrom().getIntValue())
						.size(getSettings().getSize().getIntValue())
						.query(getSettings().getQuery().getStringValue())
						.build()) };
	}

	@Override
	protected PortObject[] execute(PortObject[] inData, ExecutionContext exec) throws Exception {
		// Its result is not used; any exception it throws stops execute before the output is
		// built.
		LicenseChecker.getLicense();

		return new PortObject[] {
				new SearchPortObject(new Search.Builder(PortHelper.getSearch(inData)
						.orElseThrow(() -> new InvalidSettingsException("No input search given")))
						.from(getSettings().getFrom().getIntValue())
						.size(getSettings().getSize().getIntValue())
						.query(getSettings().getQuery().getStringValue())
						.build()) };
	}
}
