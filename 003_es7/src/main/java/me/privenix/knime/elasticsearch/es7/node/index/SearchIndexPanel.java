/*
 * Builds the "Index" group of a node dialog: a text field bound to the index model, and beside it
 * a button that opens a modal SelectIndexDialog listing indices fetched through the supplied
 * client. Confirming in that dialog writes its selection into the same model, so typing and
 * picking edit one setting. Horizontal placement is on only for the field and button, and it is
 * switched off before any extra component is added below them.
 */
package me.privenix.knime.elasticsearch.es7.node.index;

import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JPanel;

import me.privenix.knime.elasticsearch.es7.ElasticsearchClient;
import me.privenix.knime.elasticsearch.view.CustomDefaultNodeSettingsPane;

import org.knime.core.node.defaultnodesettings.DialogComponent;
import org.knime.core.node.defaultnodesettings.DialogComponentButton;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SearchIndexPanel {

	private SearchIndexPanel() {
		/* Prevents instantiation */
	}

	/**
	 * Generating a pane 'Index' with a SelectIndexDialog for the index
	 */
	public static JPanel add(CustomDefaultNodeSettingsPane pane, SettingsModelString model,
			Supplier<ElasticsearchClient> clientSupplier) {
		// Passing null as the extra component makes the longer overload skip adding it.
		return add(pane, model, clientSupplier, null);
	}

	public static JPanel add(CustomDefaultNodeSettingsPane pane, SettingsModelString model,
			Supplier<ElasticsearchClient> clientSupplier, DialogComponent additionalComponent) {
		JPanel panel = pane.createGroup("Index");
		pane.setHorizontalPlacement(true);
		pane.addDialogComponent(new DialogComponentString(model, "Index", false, 30));

		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		SelectIndexDialog selectDialog = new SelectIndexDialog(frame, "Fetch Indices from Elasticsearch",
				clientSupplier);
		// The dialog's pack made it and the frame displayable; disposing the frame releases both
		// until the dialog is shown again.
		frame.dispose();
		// Only Select reaches this listener, because Cancel just hides the dialog and leaves the
		// model unchanged.
		selectDialog.addConfirmListener(_event -> {
			String text = selectDialog.getValue();
			model.setStringValue(text);
		});

		DialogComponentButton selectButton = new DialogComponentButton("Select an index…");
		pane.addDialogComponent(selectButton);
		selectButton.addActionListener(_event -> {
			// A click while the dialog is already showing does nothing. The dialog is modal, so
			// setVisible blocks until it is hidden, and the frame is disposed only after the user
			// closes it.
			if (!selectDialog.isVisible()) {
				selectDialog.setVisible(true);
				frame.dispose();
			}
		});
		pane.setHorizontalPlacement(false);

		// Added after horizontal placement is switched off, so it goes on its own row below the
		// field and button.
		if (additionalComponent != null) {
			pane.addDialogComponent(additionalComponent);
		}

		return panel;
	}
}
