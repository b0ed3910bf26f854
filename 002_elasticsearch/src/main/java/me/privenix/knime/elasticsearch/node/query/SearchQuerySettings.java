package me.privenix.knime.elasticsearch.node.query;

import me.privenix.knime.elasticsearch.node.AbstractSettings;
import me.privenix.knime.elasticsearch.util.StringUtils;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

public class SearchQuerySettings extends AbstractSettings {

    /**
     * The config key the from model is stored with.
     */
    private static final String FROM_CFG_KEY = "from";

    /**
     * The config key the size model is stored with.
     */
    private static final String SIZE_CFG_KEY = "size";

    /**
     * The config key the query model is stored with.
     */
    private static final String QUERY_CFG_KEY = "query";

    /**
     * The default for the from setting.
     */
    private static final int FROM_CFG_DEFAULT = 0;

    /**
     * The default for the size setting.
     */
    private static final int SIZE_CFG_DEFAULT = 10;

    /**
     * The default for the query setting.
     */
    private static final String QUERY_CFG_DEFAULT = "{\n  \"match_all\": {}\n}";

    /**
     * Both bounds start at 0, so negative offsets and sizes are rejected by the model.
     */
    private final SettingsModelIntegerBounded from = new SettingsModelIntegerBounded(FROM_CFG_KEY, FROM_CFG_DEFAULT, 0, Integer.MAX_VALUE);
    
    /**
     * Default 10 returns ten hits unless changed.
     */
    private final SettingsModelIntegerBounded size = new SettingsModelIntegerBounded(SIZE_CFG_KEY, SIZE_CFG_DEFAULT, 0, Integer.MAX_VALUE);
    
    /**
     * Default query matches every document.
     */
    private final SettingsModelString query = new SettingsModelString(QUERY_CFG_KEY, QUERY_CFG_DEFAULT);

    public SearchQuerySettings() {
        addSettingsModel(from);
        addSettingsModel(size);
        addSettingsModel(query);
    }

    /**
     * @return the from
     */
    public SettingsModelInteger getFrom() {
        return from;
    }

    /**
     * @return the size
     */
    public SettingsModelInteger getSize() {
        return size;
    }

    /**
     * @return the query
     */
    public SettingsModelString getQuery() {
        return query;
    }

	@Override
	public void validate(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // Trimming first treats whitespace-only text as empty; otherwise the untrimmed text must
        // parse as JSON.
        if (StringUtils.nullOrEmpty(getQuery().getStringValue().trim()) || !StringUtils.validJson(getQuery().getStringValue())) {
        	throw new InvalidSettingsException("No query given or query invalid");
        }
	}

}
