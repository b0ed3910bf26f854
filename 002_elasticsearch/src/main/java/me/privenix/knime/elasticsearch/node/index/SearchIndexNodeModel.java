/*
 * Passes a Search through unchanged except for its index, which is replaced by the index setting.
 * Configure and execute build the output the same way, so the spec predicted at configure time
 * matches the object produced at execution. Only configure validates the settings, and both fail
 * with InvalidSettingsException when no Search arrives on the input port.
 */
package me.privenix.knime.elasticsearch.node.index;

import me.privenix.knime.elasticsearch.KnimeHelper;
import me.privenix.knime.elasticsearch.node.AbstractNodeModel;
import me.privenix.knime.elasticsearch.port.Search;
import me.privenix.knime.elasticsearch.port.SearchPortObject;
import me.privenix.knime.elasticsearch.port.SearchPortObjectSpec;
import me.privenix.knime.elasticsearch.util.LicenseChecker;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * Node model of the "SearchIndex" node.
 *
 */
public class SearchIndexNodeModel extends AbstractNodeModel<SearchIndexSettings> {

    /**
     * Constructor for the node model.
     */
    protected SearchIndexNodeModel() {
        super(new PortType[] { SearchPortObject.TYPE }, new PortType[] { SearchPortObject.TYPE }, new SearchIndexSettings());
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeModel#configure(org.knime.core.node.port.PortObjectSpec[])
     */
    @Override
    protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        Search search = KnimeHelper.getSearch(inSpecs).orElseThrow(() -> new InvalidSettingsException("No input search given"));
        getSettings().validate(inSpecs);
        // Example: an input Search with index "a" and the setting "logs" gives an output spec
        // whose index is "logs"; every other field comes from the builder seeded with the input
        // Search.
        return new PortObjectSpec[] { new SearchPortObjectSpec(new Search.Builder(search).index(getSettings().getIndex().getStringValue()).build()) };
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeModel#execute(org.knime.core.node.port.PortObject[], org.knime.core.node.ExecutionContext)
     */
    @Override
    protected PortObject[] execute(PortObject[] inData, ExecutionContext exec) throws Exception {
        // Its return value is discarded; if it throws, execution stops before any output is built.
        LicenseChecker.getLicense();
        return new PortObject[] { new SearchPortObject(new Search.Builder(KnimeHelper.getSearch(inData).orElseThrow(() -> new InvalidSettingsException("No input search given"))).index(getSettings().getIndex().getStringValue()).build()) };
    }

}
