/*
 * Node model that copies an incoming search and sets its type from the configured text, then
 * passes the result on through a single search port. configure does this on the input spec, so
 * downstream nodes see the typed search before anything runs. execute repeats it on the actual
 * input object.
 */
package me.privenix.knime.elasticsearch.node.type;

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

public class SearchTypeNodeModel extends AbstractNodeModel<SearchTypeSettings> {

    protected SearchTypeNodeModel() {
        super(new PortType[] { SearchPortObject.TYPE }, new PortType[] { SearchPortObject.TYPE }, new SearchTypeSettings());
    }

    @Override
    protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // A missing input search fails configuration before the settings are checked.
        Search search = KnimeHelper.getSearch(inSpecs)
            .orElseThrow(() -> new InvalidSettingsException("No input search given"));
        getSettings().validate(inSpecs);
        return new PortObjectSpec[] { new SearchPortObjectSpec(new Search.Builder(search).type(getSettings().getType().getStringValue()).build()) };
    }

    @Override
    protected PortObject[] execute(PortObject[] inData, final ExecutionContext exec) throws Exception {
        // Called before any output is built, so if it throws, execution ends without output.
        LicenseChecker.getLicense();
        return new PortObject[] { new SearchPortObject(new Search.Builder(
            KnimeHelper.getSearch(inData).orElseThrow(() -> new InvalidSettingsException("No input search given"))
        ).type(getSettings().getType().getStringValue()).build()) };
    }

}
