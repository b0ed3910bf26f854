/*
 * Port object for a Search. It passes the Search up as the Connection and keeps its own typed
 * reference, so spec, summary and views show search details rather than only connection ones.
 */
package me.privenix.knime.elasticsearch.port;

import javax.swing.JComponent;

import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;

public class SearchPortObject extends ConnectionPortObject {

	public static final PortType TYPE = PortTypeRegistry.getInstance().getPortType(SearchPortObject.class);

	public static final PortType TYPE_OPTIONAL = PortTypeRegistry.getInstance().getPortType(SearchPortObject.class, true);
	
	private Search search;
	
	public SearchPortObject(Search search) {
		super(search);
		this.search = search;
	}

	public Search getSearch() {
		return search;
	}

	@Override
	public PortObjectSpec getSpec() {
		return new SearchPortObjectSpec(search);
	}
	
	/**
	 * The summary is the raw query text, or empty when no query is set; the connection address is
	 * not included.
	 */
	@Override
	public String getSummary() {
		StringBuilder sb = new StringBuilder();
		if (search.getQuery() != null) {
			sb.append(search.getQuery());
		}
		return sb.toString();
	}

	@Override
	public JComponent[] getViews() {
		return this.getSpec().getViews();
	}
}
