/*
 * Builds a Swing panel that shows a connection's settings as one HTML label. The protocol, host,
 * port and authentication type each appear only when their getter returns non-null, and the
 * accept-all-certificates row is added with no check. The markup is built in a single
 * StringBuilder and placed in a scroll pane that fills the panel's center.
 */
package me.privenix.knime.elasticsearch.es8.port;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ConnectionPortObjectView extends JPanel {

    private static final long serialVersionUID = -6904338326716335372L;

    public ConnectionPortObjectView(Connection connection) {
        super(new BorderLayout());
        super.setName("Elasticsearch Connection (ES 8)");
        StringBuilder buf = new StringBuilder("<html><body>");

        buf.append("<h2>Elasticsearch Connection (ES 8)</h2>");

        if (connection.getProtocol() != null) {
            buf.append("<br/>");
            buf.append("<strong>Protocol:</strong><br/>");
            buf.append("<tt>" + connection.getProtocol() + "</tt>");
        }

        if (connection.getHost() != null) {
            buf.append("<br/>");
            buf.append("<strong>Host:</strong><br/>");
            buf.append("<tt>" + connection.getHost() + "</tt>");
        }

        if (connection.getPort() != null) {
            buf.append("<br/>");
            buf.append("<strong>Port:</strong><br/>");
            buf.append("<tt>" + connection.getPort() + "</tt>");
        }

        if (connection.getAuthenticationType() != null) {
            buf.append("<br/>");
            buf.append("<strong>Authentication Type:</strong><br/>");
            buf.append("<tt>" + connection.getAuthenticationType() + "</tt>");
        }

        // Unlike the rows above, this row has no null check, so it appears for every connection.
        buf.append("<br/>");
        buf.append("<strong>Accept all certificates:</strong><br/>");
        buf.append("<tt>" + connection.getAcceptAllCerts() + "</tt>");

        buf.append("</body></html>");

        // The scroll pane keeps a long host or a small view readable by scrolling instead of
        // clipping the label.
        super.add(new JScrollPane(new JLabel(buf.toString())), BorderLayout.CENTER);
    }
}
