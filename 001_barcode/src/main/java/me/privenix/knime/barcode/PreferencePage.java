package me.privenix.knime.barcode;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that
 * is contributed to the Preferences dialog. By 
 * subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows
 * us to create a page that is small and knowledgeable
 * about the field editors. It is responsible for managing
 * the field editors and setting the preferences accordingly.
 *
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 * </p>
 */
public class PreferencePage 
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage 
{
	public static final String QRCODE_MONKEY_API_KEY_CFG_KEY = "qrcodeMonkeyApiKey";
	public static final String QRCODE_MONKEY_API_KEY_CFG_DEFAULT = "";

	/**
	 * Uses the preference store of the plug-in activator.
	 */
	@Override
	public void init(IWorkbench workbench) {
		// Backs the field editors with the plug-in's preference store, so the key is saved there
		// and not per node.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}
	
	/**
	 * This is a convenience method that we can call to construct our UI. We're
	 * using the built in features of <samp>FieldEditorPreferencePage</samp> to provide
	 * us with a way to construct our page. The <samp>FieldEditorPreferencePage</samp> will
	 * create, layout, store and apply the changes. We just have to create the fields
	 * and add them to this page.
	 */
	@Override
	protected void createFieldEditors() {
		// The link text only shows the label; the click handler opens the separate URL argument.
		addField(new LinkFieldEditor("For using the QRCode Monkey API, an API key is required. Please enter your key below.\nIn case you do not have an API key yet, follow <a href=\"https://www.qrcode-monkey.com/qr-code-api-with-logo\">these instructions</a> to request one from \n"
				+ "the developers of QRCode Monkey.", getFieldEditorParent(), "https://www.qrcode-monkey.com/qr-code-api-with-logo"));
		this.addField(new StringFieldEditor(QRCODE_MONKEY_API_KEY_CFG_KEY, "QRCode Monkey API Key", getFieldEditorParent()) {
			@Override
			protected void doFillIntoGrid(Composite parent, int numColumns) {
			    super.doFillIntoGrid(parent, numColumns);
			    // Masks the API key as it is typed.
			    getTextControl().setEchoChar('*');
			}
		});
	}

	/**
	 * Field editor showing a text with a hyperlink that opens the given URL.
	 */
	protected class LinkFieldEditor extends FieldEditor {

		private Link m_link;

		/**
		 * The super constructor builds the controls through createControl, so m_link is already
		 * set when the lines below run.
		 */
		protected LinkFieldEditor(final String text, Composite parent, final String url) {
			super("linkFieldEditor", "", parent);
			m_link.setText(text);
			m_link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Program.launch(url);
				}
			});
		}

		@Override
		protected void adjustForNumColumns(int numColumns) {
			((GridData) m_link.getLayoutData()).horizontalSpan = numColumns;
		}

		@Override
		protected void createControl(Composite parent) {
			// Must be created before super.createControl, which goes on to call doFillIntoGrid on
			// m_link.
			m_link = new Link(parent, SWT.NONE);
			super.createControl(parent);
		}

		@Override
		protected void doFillIntoGrid(Composite parent, int numColumns) {
			// Left and top aligned; the link spans every grid column in one row.
			m_link.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, numColumns, 1));
		}

		@Override
		public int getNumberOfControls() {
			// Only the link is a control; there is no label or text field.
			return 1;
		}

		/**
		 * Loading, defaults and storing are empty, so nothing is written to the preference store
		 * under the "linkFieldEditor" name.
		 */
		@Override
		protected void doLoad() {
		}

		@Override
		protected void doLoadDefault() {
		}

		@Override
		protected void doStore() {
		}
	}
}
