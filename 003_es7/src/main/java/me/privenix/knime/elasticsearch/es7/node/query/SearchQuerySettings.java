/*
 * Holds the query node's settings: from and size bounded to 0 through Integer.MAX_VALUE, and a
 * query string. The defaults are 0, 10 and a match_all query. The constructor registers all three
 * models with the base class, and validate checks only the query.
 */
package me.privenix.knime.elasticsearch.es7.node.query;

import me.privenix.knime.elasticsearch.node.AbstractSettings;
import me.privenix.knime.elasticsearch.util.StringUtils;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Node settings for Elasticsearch Search node.
 */
public class SearchQuerySettings extends AbstractSettings {

	private static final String FROM_CFG_KEY = "from";
	private static final String SIZE_CFG_KEY = "size";
	private static final String QUERY_CFG_KEY = "query";

	private static final int FROM_CFG_DEFAULT = 0;
	private static final int SIZE_CFG_DEFAULT = 10;
	/**
	 * The default match_all query passes validate, so a fresh node configures without any edits.
	 */
	private static final String QUERY_CFG_DEFAULT = "{\n  \"match_all\": {}\n}";

	/**
	 * The lower bound of 0 keeps from and size non-negative, and a size of 0 is shown in the
	 * dialog as no limit.
	 */
	private final SettingsModelIntegerBounded from = new SettingsModelIntegerBounded(FROM_CFG_KEY, FROM_CFG_DEFAULT, 0,
			Integer.MAX_VALUE);
	private final SettingsModelIntegerBounded size = new SettingsModelIntegerBounded(SIZE_CFG_KEY, SIZE_CFG_DEFAULT, 0,
			Integer.MAX_VALUE);
	private final SettingsModelString query = new SettingsModelString(QUERY_CFG_KEY, QUERY_CFG_DEFAULT);

	public SearchQuerySettings() {
		addSettingsModel(from);
		addSettingsModel(size);
		addSettingsModel(query);
	}

	public SettingsModelInteger getFrom() {
		return from;
	}

	public SettingsModelInteger getSize() {
		return size;
	}

	public SettingsModelString getQuery() {
		return query;
	}

	@Override
	public void validate(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		// The query is trimmed before the emptiness test, so a query of only spaces becomes "" and
		// is rejected without the JSON check.
		if (StringUtils.nullOrEmpty(getQuery().getStringValue().trim())
				|| !StringUtils.validJson(getQuery().getStringValue())) {
			throw new InvalidSettingsException("No query given or query invalid");
		}
	}

}
