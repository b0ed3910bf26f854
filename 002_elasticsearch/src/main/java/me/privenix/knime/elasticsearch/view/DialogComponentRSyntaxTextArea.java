/*
 * Shows a SettingsModelString in a JSON-highlighting editor with a label above it. updateComponent
 * copies the model into the editor; it runs once when the component is built and again when the
 * framework refreshes it. The editor's text goes back into the model only in
 * validateSettingsBeforeSave, so typing alone leaves the model unchanged.
 */
package me.privenix.knime.elasticsearch.view;

import java.awt.BorderLayout;

import javax.swing.JLabel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.knime.core.node.defaultnodesettings.DialogComponent;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

/**
 * A JSON editor bound to a string model; the text goes into the model when the dialog is saved.
 */
public class DialogComponentRSyntaxTextArea extends DialogComponent {

	/**
	 * The editor is 12 rows high and 60 columns wide.
	 */
	private final RSyntaxTextArea textArea = new RSyntaxTextArea(12, 60);

	public DialogComponentRSyntaxTextArea(final SettingsModelString model, final String label) {
		super(model);
		textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JSON);
		getComponentPanel().setLayout(new BorderLayout());
		getComponentPanel().add(new JLabel(label), BorderLayout.NORTH);
		getComponentPanel().add(new RTextScrollPane(textArea), BorderLayout.CENTER);
		updateComponent();
	}

	@Override
	protected void updateComponent() {
		final String value = ((SettingsModelString) getModel()).getStringValue();
		// A null model value is shown as empty text.
		final String text = value == null ? "" : value;
		// The document is replaced only when the text really differs, so a refresh with the same
		// value does not disturb the editor's content or caret.
		if (!textArea.getText().equals(text)) {
			textArea.setText(text);
		}
		setEnabledComponents(getModel().isEnabled());
	}

	/**
	 * Copies the editor's text into the model without checking it, so invalid JSON is saved as it
	 * is.
	 */
	@Override
	protected void validateSettingsBeforeSave() {
		((SettingsModelString) getModel()).setStringValue(textArea.getText());
	}

	@Override
	protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
		// any specs will do
	}

	@Override
	protected void setEnabledComponents(final boolean enabled) {
		textArea.setEnabled(enabled);
	}

	/**
	 * The tooltip is placed on the text area itself rather than on the surrounding panel.
	 */
	@Override
	public void setToolTipText(final String text) {
		textArea.setToolTipText(text);
	}

}
