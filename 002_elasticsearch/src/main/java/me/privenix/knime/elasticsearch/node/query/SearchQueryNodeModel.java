/*
 * Passes a Search through with its from, size and query replaced by this node's settings.
 * Configure checks that a Search arrives and that the settings validate, which requires a query
 * that is non-blank and valid JSON. It then predicts the output spec. Execute builds the same
 * Search from the incoming port object without validating again, so the output object matches the
 * spec.
 */
package me.privenix.knime.elasticsearch.node.query;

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
 * Node model of the "SearchQuery" node.
 *
 */
public class SearchQueryNodeModel extends AbstractNodeModel<SearchQuerySettings> {

    /**
     * Constructor for the node model.
     */
    protected SearchQueryNodeModel() {
        super(new PortType[] { SearchPortObject.TYPE }, new PortType[] { SearchPortObject.TYPE }, new SearchQuerySettings());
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
        // Example: with from 20, size 50 and query {"match_all": {}}, the output spec carries
        // those three values and everything else from the builder seeded with the input Search.
        return new PortObjectSpec[] { new SearchPortObjectSpec(new Search.Builder(search).from(getSettings().getFrom().getIntValue()).size(getSettings().getSize().getIntValue()).query(getSettings().getQuery().getStringValue()).build()) };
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
        return new PortObject[] { new SearchPortObject(new Search.Builder(KnimeHelper.getSearch(inData).orElseThrow(() -> new InvalidSettingsException("No input search given"))).from(getSettings().getFrom().getIntValue()).size(getSettings().getSize().getIntValue()).query(getSettings().getQuery().getStringValue()).build()) };
    }

}
