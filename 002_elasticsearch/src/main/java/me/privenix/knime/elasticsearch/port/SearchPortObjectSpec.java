/*
 * Spec that carries a Search, passing it up as the Connection and replacing the connection view
 * with a search view.
 */
package me.privenix.knime.elasticsearch.port;

import javax.swing.JComponent;

public class SearchPortObjectSpec extends ConnectionPortObjectSpec {

	private Search search;

	public SearchPortObjectSpec(Search search) {
		super(search);
		this.search = search;
	}

	public Search getSearch() {
		return search;
	}
	
	@Override
	public JComponent[] getViews(){
        return new JComponent[]{new SearchPortObjectView(search)};
    }
}
