/*
 * Builds the writer node's configuration dialog as one "Options" tab holding a clickable HTML
 * notice, and clicking that notice asks the desktop to open a mail composer. The settings
 * overrides neither read nor write anything, so the dialog stores no configuration.
 */
package me.privenix.knime.elasticsearch.node.write;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public class WriterNodeDialogPane extends NodeDialogPane {

    public WriterNodeDialogPane() {
        addTab("Options", createOptionsPanel());
    }

    private JPanel createOptionsPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        // A 10-pixel empty border on every side keeps the notice off the dialog edges.
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 0, 2, 0);
        // With one cell at (0,0) and zero weights, GridBagLayout centers the label in the panel.
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        // The html wrapper makes Swing honor the line breaks and show link styling, but a JLabel
        // does not follow links, so the mouse listener below handles clicks.
        JLabel label = new JLabel("<html><br>Oops. This node is not yet publicly available. Please contact <br>us at <a href=#>contact@nodes.example</a> if you would like to use this <br>functionality as part of the Elasticsearch Nodes for KNIME.</html>");

        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Passes a mailto URI with a preset subject to the platform's default mail
                    // client.
                    Desktop.getDesktop().mail(new URI("mailto:contact@nodes.example?subject=Elasticsearch"));
                } catch (URISyntaxException | IOException ex) {

                }
            }
        });
        panel.add(label, c);
        return panel;
    }

    /**
     * Writes no keys, so nothing is saved for this node.
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

    }

    /**
     * Neither loading overload reads settings or inspects the input specs.
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {

    }

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {

    }
}
