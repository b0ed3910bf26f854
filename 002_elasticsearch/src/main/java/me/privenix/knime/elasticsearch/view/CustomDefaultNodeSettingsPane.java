package me.privenix.knime.elasticsearch.view;

import javax.swing.JPanel;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;

/**
 * Settings pane whose groups can be hidden: {@link #createGroup(String)} returns the group's panel.
 */
public class CustomDefaultNodeSettingsPane extends DefaultNodeSettingsPane {

	/**
	 * Starts a group with a titled border; the following components go into it.
	 */
	public JPanel createGroup(final String title) {
		// Returns the group's panel so the caller can hide or show the whole group later.
		return createGroupPanel(title);
	}

}
