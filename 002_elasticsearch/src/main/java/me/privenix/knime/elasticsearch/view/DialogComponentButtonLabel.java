package me.privenix.knime.elasticsearch.view;

import javax.swing.JLabel;

import org.knime.core.node.defaultnodesettings.DialogComponentButton;

/**
 * A button with a label beside it (HTML allowed) that shows a result; it saves nothing.
 */
public class DialogComponentButtonLabel extends DialogComponentButton {

	private final JLabel label;

	public DialogComponentButtonLabel(final String buttonText, final String labelText) {
		super(buttonText);
		label = new JLabel(labelText);
		// Added after the button in the same panel, so the label is the panel's second component.
		getComponentPanel().add(label);
	}

	public void setLabelText(final String text) {
		label.setText(text);
	}

}
