/*
 * Renders a Search as an HTML label in a scroll pane, listing the connection fields first and the
 * search fields after them.
 */
package me.privenix.knime.elasticsearch.port;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SearchPortObjectView extends JPanel {
	 
	private static final long serialVersionUID = 1089288927726813566L;

	/**
	 * Uses the same layout as the connection view: a field appears only when non-null, as a line
	 * break, a bold heading and a monospaced value. The certificate flag always appears and login
	 * data never does. The search sections follow in the order index, type, routing, from, size,
	 * query. For example, a Search with host es1, from 0 and query match_all shows Host, Accept
	 * all certificates, From 0 and Query, in that order.
	 */
	public SearchPortObjectView(Search search) {
		super(new BorderLayout());
		super.setName("Elasticsearch Search (ES 6)");
		StringBuilder buf = new StringBuilder("<html><body>");
		buf.append("<h2>Elasticsearch Search (ES 6)</h2>");
		if (search.getProtocol() != null) {
			buf.append("<br/>"); 
			buf.append("<strong>Protocol:</strong><br/>");
			buf.append("<tt>" + search.getProtocol() + "</tt>");
		}
		if (search.getHost() != null) {
			buf.append("<br/>"); 
			buf.append("<strong>Host:</strong><br/>");
			buf.append("<tt>" + search.getHost() + "</tt>");
		}
		if (search.getPort() != null) {
			buf.append("<br/>"); 
			buf.append("<strong>Port:</strong><br/>");
			buf.append("<tt>" + search.getPort() + "</tt>");
		}
		if (search.getAuthenticationType() != null) {
			buf.append("<br/>"); 
			buf.append("<strong>Authentication Type:</strong><br/>");
			buf.append("<tt>" + search.getAuthenticationType() + "</tt>");
		}
		buf.append("<br/>"); 
		buf.append("<strong>Accept all certificates:</strong><br/>");
		buf.append("<tt>" + search.getAcceptAllCerts() + "</tt>");
		if (search.getIndex() != null) {
			buf.append("<br/>"); 
			buf.append("<strong>Index:</strong><br/>");
			buf.append("<tt>" + search.getIndex() + "</tt>");
		}
		if (search.getType() != null) {
			buf.append("<br/>"); 
			buf.append("<strong>Type:</strong><br/>");
			buf.append("<tt>" + search.getType() + "</tt>");
		}
		if (search.getRoute() != null) {
			buf.append("<br/>"); 
			buf.append("<strong>Routing:</strong><br/>");
			buf.append("<tt>" + search.getRoute() + "</tt>");
		}
		// From and size are checked for null rather than zero, so a from of 0 is still shown.
		if (search.getFrom() != null) {
			buf.append("<br/>"); 
			buf.append("<strong>From:</strong><br/>");
			buf.append("<tt>" + search.getFrom() + "</tt>");
		}
		if (search.getSize() != null) {
			buf.append("<br/>"); 
			buf.append("<strong>Size:</strong><br/>");
			buf.append("<tt>" + search.getSize() + "</tt>");
		}
		if (search.getQuery() != null) {
			buf.append("<br/>"); 
			buf.append("<strong>Query:</strong><br/>");
			buf.append("<tt>" + search.getQuery() + "</tt>");
		}		
		buf.append("</body></html>");
		super.add(new JScrollPane(new JLabel(buf.toString())), BorderLayout.CENTER);
	}
}
