package me.privenix.knime.elasticsearch.es7.port;

import javax.swing.JComponent;

/**
 * Special {@link ConnectionPortObjectSpec} that represents search information.
 */
public class SearchPortObjectSpec extends ConnectionPortObjectSpec {
	/**
	 * Typed reference to the same object the superclass holds as its Connection.
	 */
	private Search search;

	/**
	 * Creates a new spec for a {@link SearchPortObject}.
	 * 
	 * @param search the search information
	 */
	public SearchPortObjectSpec(Search search) {
		super(search);
		this.search = search;
	}

	public Search getSearch() {
		return search;
	}

	@Override
	public JComponent[] getViews() {
		return new JComponent[] { new SearchPortObjectView(search) };
	}
}
