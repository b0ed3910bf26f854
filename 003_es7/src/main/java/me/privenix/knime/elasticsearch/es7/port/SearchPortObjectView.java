/*
 * Builds a read-only Swing panel that shows the settings of a Search as an HTML summary. The
 * constructor assembles the markup in one pass, writing a bold heading and a monospaced value for
 * each setting. It then places the result in a label inside a scroll pane that fills the panel.
 */
package me.privenix.knime.elasticsearch.es7.port;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SearchPortObjectView extends JPanel {

	private static final long serialVersionUID = 1089288927726813566L;

	/**
     * Creates a new view.
     *
     * @param search to display details for
     */
    public SearchPortObjectView(Search search) {
        // BorderLayout lets the scroll pane added at the end take the whole panel area through
        // CENTER.
        super(new BorderLayout());
        // set name of panel
        super.setName("Elasticsearch Search (ES 7)");
        // The text must start with <html> for JLabel to render it as HTML instead of showing the
        // tags literally.
        StringBuilder buf = new StringBuilder("<html><body>");
        buf.append("<h2>Elasticsearch Search (ES 7)</h2>");
        // Each optional setting is written only when its getter returns non-null, so an unset
        // value leaves no empty heading; every block below follows this pattern.
        if (search.getProtocol() != null) {
        	buf.append("<br/>");
        	buf.append("<strong>Protocol:</strong><br/>");
        	buf.append("<tt>").append(search.getProtocol()).append("</tt>");
        }
        if (search.getHost() != null) {
        	buf.append("<br/>");
        	buf.append("<strong>Host:</strong><br/>");
        	buf.append("<tt>").append(search.getHost()).append("</tt>");
        }
        if (search.getPort() != null) {
        	buf.append("<br/>");
        	buf.append("<strong>Port:</strong><br/>");
        	buf.append("<tt>").append(search.getPort()).append("</tt>");
        }
        if (search.getAuthenticationType() != null) {
        	buf.append("<br/>");
        	buf.append("<strong>Authentication Type:</strong><br/>");
        	buf.append("<tt>").append(search.getAuthenticationType()).append("</tt>");
        }
        // The certificate flag has no null check, so its heading always appears, between
        // authentication type and index.
        buf.append("<br/>");
        buf.append("<strong>Accept all certificates:</strong><br/>");
        buf.append("<tt>").append(search.getAcceptAllCerts()).append("</tt>");
        if (search.getIndex() != null) {
            buf.append("<br/>");
            buf.append("<strong>Index:</strong><br/>");
            buf.append("<tt>").append(search.getIndex()).append("</tt>");
        }
        if (search.getRoute() != null) {
            buf.append("<br/>");
            buf.append("<strong>Routing:</strong><br/>");
            buf.append("<tt>").append(search.getRoute()).append("</tt>");
        }
        if (search.getFrom() != null) {
            buf.append("<br/>");
            buf.append("<strong>From:</strong><br/>");
            buf.append("<tt>").append(search.getFrom()).append("</tt>");
        }
        if (search.getSize() != null) {
            buf.append("<br/>");
            buf.append("<strong>Size:</strong><br/>");
            buf.append("<tt>").append(search.getSize()).append("</tt>");
        }
        if (search.getQuery() != null) {
            buf.append("<br/>");
            buf.append("<strong>Query:</strong><br/>");
            buf.append("<tt>").append(search.getQuery()).append("</tt>");
        }
        buf.append("</body></html>");

        // The scroll pane keeps long values such as the query reachable when the view is smaller
        // than the text.
        super.add(new JScrollPane(new JLabel(buf.toString())), BorderLayout.CENTER);
    }
}
