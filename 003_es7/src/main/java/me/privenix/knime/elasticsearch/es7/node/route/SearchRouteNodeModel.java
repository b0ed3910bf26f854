/*
 * Node that takes a search description from its input port and passes on a copy with the
 * configured route set. configure and execute apply the same builder step, one to the spec and one
 * to the port object, so the spec seen downstream matches the object produced later. Both fail
 * when no input search is present.
 */
package me.privenix.knime.elasticsearch.es7.node.route;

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

public class SearchRouteNodeModel extends AbstractNodeModel<SearchRouteSettings> {

	protected SearchRouteNodeModel() {
		super(new PortType[] {SearchPortObject.TYPE}, new PortType[] {SearchPortObject.TYPE}, new SearchRouteSettings());
	}

	@Override
	protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		Search search = PortHelper.getSearch(inSpecs).orElseThrow(() -> new InvalidSettingsException("No input search given"));
		// Settings are validated only after an input search is found, so a missing input is
		// reported first.
		getSettings().validate(inSpecs);
		return new PortObjectSpec[] {new SearchPortObjectSpec(new Search.Builder(search).route(getSettings().getRoute().getStringValue()).build())};
	}
	
	@Override
	protected PortObject[] execute(PortObject[] inData, ExecutionContext exec) throws Exception {
		LicenseChecker.getLicense();
		// The license call comes first, so nothing is built if it throws.
		return new PortObject[] { new SearchPortObject(new Search.Builder(PortHelper.getSearch(inData).orElseThrow(() -> new InvalidSettingsException("No input search given"))).route(getSettings().getRoute().getStringValue()).build()) };
	}

}
