/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.defaultnodesettings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * A dialog built from dialog components in an "Options" tab, optionally in titled groups and in
 * horizontal rows. It saves and loads every added component, then calls
 * {@link #saveAdditionalSettingsTo(NodeSettingsWO)} / {@link #loadAdditionalSettingsFrom(NodeSettingsRO, PortObjectSpec[])}.
 */
public class DefaultNodeSettingsPane extends NodeDialogPane {

    private final List<DialogComponent> m_components = new ArrayList<>();

    /** The tab's panel; groups and ungrouped components stack in it. */
    private final JPanel m_compositePanel;

    /** The open group, or the tab's panel when no group is open. */
    private JPanel m_currentGroup;

    /** Where the next component goes: the open group, or a row in it in horizontal placement. */
    private JPanel m_currentPanel;

    private boolean m_horizontal = false;

    public DefaultNodeSettingsPane() {
        m_compositePanel = new JPanel();
        m_compositePanel.setLayout(new BoxLayout(m_compositePanel, BoxLayout.Y_AXIS));
        m_currentGroup = m_compositePanel;
        m_currentPanel = m_compositePanel;
        // KNIME's pane can add further tabs with createNewTab; here every component goes into this
        // one Options tab.
        addTab("Options", m_compositePanel);
    }

    /** Adds the component to the current panel; it is saved and loaded with the dialog. */
    public final void addDialogComponent(final DialogComponent component) {
        m_components.add(component);
        addToCurrentPanel(component.getComponentPanel());
    }

    /**
     * Starts a group with a titled border; the following components go into it until the next
     * group or {@link #closeCurrentGroup()}.
     */
    public final void createNewGroup(final String title) {
        createGroupPanel(title);
    }

    /** Closes the open group; the following components go straight into the tab. */
    public final void closeCurrentGroup() {
        m_currentGroup = m_compositePanel;
        startPlacement();
    }

    /**
     * In horizontal placement the following components are put side by side in a new row of the
     * current group, otherwise below each other. Each call with true starts a new row.
     */
    public final void setHorizontalPlacement(final boolean horizontal) {
        m_horizontal = horizontal;
        startPlacement();
    }

    /**
     * For subclasses: starts a group with a titled border, like {@link #createNewGroup(String)}, and
     * returns its panel (hiding it hides the whole group).
     */
    protected final JPanel createGroupPanel(final String title) {
        final JPanel group = new JPanel();
        group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));
        group.setBorder(BorderFactory.createTitledBorder(title));
        m_compositePanel.add(group);
        m_currentGroup = group;
        startPlacement();
        return group;
    }

    /** For subclasses: adds a Swing component (not saved or loaded) to the current panel. */
    protected final void addToCurrentPanel(final Component component) {
        m_currentPanel.add(component);
    }

    /** For subclasses: the panel the next component goes into. */
    protected final JPanel getCurrentPanel() {
        return m_currentPanel;
    }

    private void startPlacement() {
        if (m_horizontal) {
            final JPanel row = new JPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            m_currentGroup.add(row);
            m_currentPanel = row;
        } else {
            m_currentPanel = m_currentGroup;
        }
    }

    @Override
    public final void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        for (final DialogComponent component : m_components) {
            component.saveSettingsTo(settings);
        }
        saveAdditionalSettingsTo(settings);
    }

    @Override
    public final void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        for (final DialogComponent component : m_components) {
            if (component instanceof DialogComponentAuthentication) {
                // its credentials choice lists the workflow's credentials
                ((DialogComponentAuthentication) component).loadSettingsFrom(settings, specs, getCredentialsProvider());
            } else {
                component.loadSettingsFrom(settings, specs);
            }
        }
        loadAdditionalSettingsFrom(settings, specs);
    }

    /** Hook: saves settings beyond the added components. */
    public void saveAdditionalSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // nothing beyond the components
    }

    /** Hook: loads settings beyond the added components; called after they are loaded. */
    public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        // nothing beyond the components
    }
}
