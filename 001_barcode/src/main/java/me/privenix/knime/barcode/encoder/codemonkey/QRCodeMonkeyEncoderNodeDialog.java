/*
 * Builds the settings dialog for a node that turns a chosen string column into styled QR codes,
 * and shows a live preview fetched through QRCodeMonkeyCode. Every dialog component wraps a
 * settings model taken from m_settings, so createBarcode can read the current choices straight
 * from m_settings. Each of the fifteen components has a change listener that calls updatePreview.
 * That method starts a worker thread, which picks the text, fetches the image and hands it to
 * ImagePanel on the Swing thread. Both loadSettingsFrom variants set m_spec and m_dataTable before
 * loading the components, because the worker threads later read those fields. m_previewRequests
 * makes sure only the newest fetch reaches the panel.
 */
package me.privenix.knime.barcode.encoder.codemonkey;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import me.privenix.knime.barcode.Activator;
import me.privenix.knime.barcode.encoder.zxing.ZXingEncoderNodeDialog;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.DataAwareNodeDialogPane;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColorChooser;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentFileChooser;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.DefaultStringIconOption;
import org.knime.core.node.util.StringIconOption;

/**
 * <code>NodeDialog</code> for the "QRCodeMonkeyEncoder" Node.
 * 
 *
 * This node dialog derives from {@link DataAwareNodeDialogPane} so that the
 * preview can be generated from the contents of the connected table.
 *
 */
public class QRCodeMonkeyEncoderNodeDialog extends DataAwareNodeDialogPane {
	
	/** Path to preview image */
	private static final String PREVIEW_IMAGE = "src/resources/preview.png";
	
	/** Height of preview image */
	private static final int PREVIEW_HEIGHT = 200;
	
    /** Width of preview image */
	private static final int PREVIEW_WIDTH = 200;
	
	/** Settings of the node */
    private QRCodeMonkeyEncoderSettings m_settings = new QRCodeMonkeyEncoderSettings();
    
    /** Spec of table connected to the node */
    private DataTableSpec m_spec;
    
    /** Table connected to the node */
    private BufferedDataTable m_dataTable;
    
    /** Preview panel */
    private ImagePanel m_previewPanel;

    /** Counts the preview requests; a finished fetch shows its image only if it is the latest. */
    private final AtomicInteger m_previewRequests = new AtomicInteger();
    
    /** Selector for the column to encode */
    private DialogComponentColumnNameSelection m_inputColumn =
        	new DialogComponentColumnNameSelection(
        			m_settings.getInputColumn(), "Column with contents", 0, StringValue.class);
    
    /** Selector for size of the code */
    private DialogComponentNumber m_size =
    		new DialogComponentNumber(m_settings.getSize() , "Size in pixels", 1, 5);
    
    /** Selector for type of QR code body */
    private DialogComponentStringSelection m_bodyType =
    		new DialogComponentStringSelection(m_settings.getBodyType(), "QR code style", 
			Arrays.stream(QRCodeMonkeyCode.BodyType.values())
			.map(type -> new DefaultStringIconOption(type.getLabel(), type.getIcon()))
            .toArray(StringIconOption[]::new));
    
    /** Selector for color of On bits */
    private DialogComponentColorChooser m_onPixelColor =
    		new DialogComponentColorChooser(
    				m_settings.getForgroundColor(), "Foreground", true);
    
    /** Selector for color of Off bits */
    private DialogComponentColorChooser m_offPixelColor =
    		new DialogComponentColorChooser(
    				m_settings.getBackgroundColor(), "Background", true);
    
    /** Selector for type of position pattern main frame */
    private DialogComponentStringSelection m_eyeFrameType =
    		new DialogComponentStringSelection(m_settings.getEyeFrameType(), "Frame style", 
			Arrays.stream(QRCodeMonkeyCode.EyeFrameType.values())
			.map(type -> new DefaultStringIconOption(type.getLabel(), type.getIcon()))
            .toArray(StringIconOption[]::new));

    /** Selector for color of position pattern frame in first corner */
    private DialogComponentColorChooser m_eyeFrame1Color =
    		new DialogComponentColorChooser(
    				m_settings.getEyeFrame1Color(), "1st marker", true);
   
    /** Selector for color of position pattern frame in second corner */
    private DialogComponentColorChooser m_eyeFrame2Color =
    		new DialogComponentColorChooser(
    				m_settings.getEyeFrame2Color(), "2nd marker", true);
    
    /** Selector for color of position pattern frame in third corner */
    private DialogComponentColorChooser m_eyeFrame3Color =
    		new DialogComponentColorChooser(
    				m_settings.getEyeFrame3Color(), "3rd marker", true);
    
    /** Selector for type of position pattern ball */
    private DialogComponentStringSelection m_eyeBallType =
    		new DialogComponentStringSelection(m_settings.getEyeBallType(), "Ball style", 
			Arrays.stream(QRCodeMonkeyCode.EyeBallType.values())
			.map(type -> new DefaultStringIconOption(type.getLabel(), type.getIcon()))
            .toArray(StringIconOption[]::new));
    
    /** Selector for color of position pattern ball in first corner */
    private DialogComponentColorChooser m_eyeBall1Color =
    		new DialogComponentColorChooser(
    				m_settings.getEyeBall1Color(), "1st marker", true);
    
    /** Selector for color of position pattern ball in second corner */
    private DialogComponentColorChooser m_eyeBall2Color =
    		new DialogComponentColorChooser(
    				m_settings.getEyeBall2Color(), "2nd marker", true);
    
    /** Selector for color of position pattern ball in third corner */
    private DialogComponentColorChooser m_eyeBall3Color =
    		new DialogComponentColorChooser(
    				m_settings.getEyeBall3Color(), "3rd marker", true);
    
    /** Selector for type of body logo */
    private DialogComponentStringSelection m_logoType =
    		new DialogComponentStringSelection(m_settings.getLogoType(), "Logo style", 
			Arrays.stream(QRCodeMonkeyCode.LogoType.values())
			.map(type -> new DefaultStringIconOption(type.getLabel(), type.getIcon()))
            .toArray(StringIconOption[]::new));
    
    /** Selector for path of custom logo */
    private DialogComponentFileChooser m_logoPath = 
    		new DialogComponentFileChooser(
    				m_settings.getLogoPath(), "", ".png|.jpg|.jpeg");


    /**
     * New pane for configuring QRCodeMonkeyEncoder node dialog.
     */
    protected QRCodeMonkeyEncoderNodeDialog() {
    	
    	// The outer grid has two columns. Column 0 stacks the input, body, marker and logo
    	// sections in rows 0 to 3, and column 1 holds the preview. gbc is reused for every
    	// section, and its weights of 1 let all sections share any extra space.
    	JPanel panel = new JPanel(new GridBagLayout());
    	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		
		// Add panel for input column selection
		JPanel panelInput = new JPanel(new GridBagLayout());
		panelInput.setBorder(BorderFactory.createTitledBorder("Input:"));
		GridBagConstraints gbcInput = new GridBagConstraints();
		gbcInput.fill = GridBagConstraints.BOTH;
		gbcInput.gridx = 0;
		gbcInput.gridy = 0;
		gbcInput.anchor = GridBagConstraints.CENTER;
		panelInput.add(m_inputColumn.getComponentPanel(), gbcInput);
		
		// gbc still points at cell (0,0) here, so the input section becomes the top-left cell.
		panel.add(panelInput, gbc);
		
		// Add body settings panel
		JPanel panelBody = new JPanel(new GridBagLayout());
		panelBody.setBorder(BorderFactory.createTitledBorder("Body:"));
		GridBagConstraints gbcBody = new GridBagConstraints();
		// panelType is nested inside the body section so that the style selector and the size
		// spinner sit side by side in one row, above the color row.
		JPanel panelType = new JPanel(new GridBagLayout());
		GridBagConstraints gbcType = new GridBagConstraints();
		
		gbcType.fill = GridBagConstraints.BOTH;
		gbcType.gridx = 0;
		gbcType.gridy = 0;
		panelType.add(m_bodyType.getComponentPanel(), gbcType);
		
		gbcType.gridx = 1;
		gbcType.gridy = 0;
		panelType.add(m_size.getComponentPanel(), gbcType);
		
		gbcBody.fill = GridBagConstraints.BOTH;
		gbcBody.gridx = 0;
		gbcBody.gridy = 0;
		
		panelBody.add(panelType, gbcBody);
		
		// gbcColor uses gridy 1 only inside panelColor, which has a single row. The body-level
		// placement comes from gbcBody.gridy = 1 below.
		JPanel panelColor = new JPanel(new GridBagLayout());
		GridBagConstraints gbcColor = new GridBagConstraints();
		
		gbcColor.gridx = 0;
		gbcColor.gridy = 1;
		panelColor.add(m_onPixelColor.getComponentPanel(), gbcColor);
		
		gbcColor.gridx = 1;
		gbcColor.gridy = 1;
		panelColor.add(m_offPixelColor.getComponentPanel(), gbcColor);
		
		gbcBody.fill = GridBagConstraints.BOTH;
		gbcBody.gridx = 0;
		gbcBody.gridy = 1;
		
		panelBody.add(panelColor, gbcBody);
		
		gbc.gridx = 0;
		gbc.gridy = 1;
		panel.add(panelBody, gbc);
		
		// Add settings panel for position markers
		JPanel panelMarker = new JPanel(new GridBagLayout());
		panelMarker.setBorder(BorderFactory.createTitledBorder("Position Marker:"));
		GridBagConstraints gbcMarker = new GridBagConstraints();
		
		gbcMarker.fill = GridBagConstraints.BOTH;
		gbcMarker.gridx = 0;
		gbcMarker.gridy = 0;
		// A width of 3 lets the frame style selector span the three per-corner color choosers in
		// the next row.
		gbcMarker.gridwidth = 3;
		panelMarker.add(m_eyeFrameType.getComponentPanel(), gbcMarker);
		
		gbcMarker.gridx = 0;
		gbcMarker.gridy = 1;
		// The width must be reset to 1 here, or each color chooser would also claim three columns
		// and the row would not line up.
		gbcMarker.gridwidth = 1;
		panelMarker.add(m_eyeFrame1Color.getComponentPanel(), gbcMarker);
		
		gbcMarker.gridx = 1;
		gbcMarker.gridy = 1;
		panelMarker.add(m_eyeFrame2Color.getComponentPanel(), gbcMarker);
		
		gbcMarker.gridx = 2;
		gbcMarker.gridy = 1;
		panelMarker.add(m_eyeFrame3Color.getComponentPanel(), gbcMarker);
		
		gbcMarker.gridx = 0;
		gbcMarker.gridy = 2;
		// The ball style selector spans all three columns again, mirroring the frame style row.
		gbcMarker.gridwidth = 3;
		panelMarker.add(m_eyeBallType.getComponentPanel(), gbcMarker);
		
		gbcMarker.gridx = 0;
		gbcMarker.gridy = 3;
		gbcMarker.gridwidth = 1;
		panelMarker.add(m_eyeBall1Color.getComponentPanel(), gbcMarker);
		
		gbcMarker.gridx = 1;
		gbcMarker.gridy = 3;
		panelMarker.add(m_eyeBall2Color.getComponentPanel(), gbcMarker);
		
		gbcMarker.gridx = 2;
		gbcMarker.gridy = 3;
		panelMarker.add(m_eyeBall3Color.getComponentPanel(), gbcMarker);
		
		gbc.gridx = 0;
		gbc.gridy = 2;
		panel.add(panelMarker, gbc);
		
		// Add settings for logo
		JPanel panelLogo = new JPanel(new GridBagLayout());
		panelLogo.setBorder(BorderFactory.createTitledBorder("Logo:"));
		GridBagConstraints gbcLogo = new GridBagConstraints();
		
		gbcLogo.fill = GridBagConstraints.BOTH;
		gbcLogo.gridx = 0;
		gbcLogo.gridy = 0;
		
		// The border title is set on the file chooser before its panel is added to the logo
		// section.
		m_logoPath.setBorderTitle("Path to custom logo:");
		
		panelLogo.add(m_logoType.getComponentPanel(), gbcLogo);
		
		gbcLogo.gridx = 0;
		gbcLogo.gridy = 1;
		// The first logo cell kept the default weight of 0. Giving the path chooser weight 2 means
		// it takes all the extra width in the logo panel.
		gbcLogo.weightx = 2;
		panelLogo.add(m_logoPath.getComponentPanel(), gbcLogo);
		
		gbc.gridx = 0;
		gbc.gridy = 3;
		panel.add(panelLogo, gbc);
		
		
		// Add panel to display a preview of the code
		JPanel panelPreview = new JPanel(new GridBagLayout());
		panelPreview.setBorder(BorderFactory.createTitledBorder("Preview:"));
		GridBagConstraints gbcPreview = new GridBagConstraints();
		
		gbcPreview.fill = GridBagConstraints.BOTH;
		gbcPreview.gridx = 0;
		gbcPreview.gridy = 0;
		
		/* Panel which draws the preview image itself */
		m_previewPanel = new ImagePanel();
		// The preferred size matches the 200x200 size that ImagePanel.setImage scales every image
		// to, so the preview fills the panel exactly.
		m_previewPanel.setPreferredSize(new Dimension(PREVIEW_WIDTH, PREVIEW_HEIGHT));
		panelPreview.add(m_previewPanel, gbcPreview);
		
		gbc.gridx = 1;
		gbc.gridy = 0;
		// A grid height of 4 lets the preview span the full height of the four stacked sections in
		// column 0.
		gbc.gridheight = 4;
		panel.add(panelPreview, gbc);	
		
		addTab("Options", panel);

        // Every listener passes the input column model, because each fetch, even one caused by a
        // color change, reads the column again to pick the preview text.
        m_inputColumn.getModel().addChangeListener(e ->
        	updatePreview(m_inputColumn.getModel()));
        
		m_bodyType.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_size.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_onPixelColor.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_offPixelColor.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_eyeFrameType.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));

		m_eyeFrame1Color.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_eyeFrame2Color.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_eyeFrame3Color.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_eyeBallType.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));

		m_eyeBall1Color.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_eyeBall2Color.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_eyeBall3Color.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_logoType.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
		
		m_logoPath.getModel().addChangeListener(e ->
			updatePreview(m_inputColumn.getModel()));
    }
    
    
    /**
     * Regenerates the preview on a new background thread, so that fetching the image does not
     * block the dialog. A thread is started for every change event, so rapid edits can start
     * several fetches at once; only the image of the latest one is shown.
     */
    private void updatePreview(SettingsModel inputColumnModel) {
    	// Each call takes the next request number. For example, three quick edits get numbers 1, 2
    	// and 3. If fetch 1 finishes last, its image is still dropped, because the counter already
    	// reads 3.
    	final int request = m_previewRequests.incrementAndGet();
    	/* Update preview image in a separate thread */
    	new Thread(new Runnable() {
			@Override
			public void run() {
				/* Default text if table is not yet available */
				String data = "exampleText";
		    	DataCell cell;
		    	
		    	/* Use the first non-missing value if table is available */
		    	if(m_dataTable != null) {
		       		// Rows are scanned in table order and the loop stops at the first non-missing
		       		// cell. On an empty table, or a column with only missing cells, data stays
		       		// "exampleText".
		       		for(DataRow row : m_dataTable) {
		       			cell = row.getCell(m_spec.findColumnIndex(((SettingsModelString) 
		       					inputColumnModel).getStringValue()));
		       			if(!cell.isMissing()) {
		       				// The cast depends on the column selector, which only offers
		       				// StringValue columns.
		       				data = ((StringValue) cell).getStringValue();
		       				break;
		       			}
		       		}
		    	}
				// The image is built on the worker thread, but the panel is updated through the
				// Swing event queue so the change happens on the UI thread.
				BufferedImage image = createBarcode(data);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// The counter is checked on the Swing thread, just before the panel
						// changes, so an older fetch that finishes late cannot overwrite a newer
						// image.
						if (request != m_previewRequests.get()) {
							return;
						}
						m_previewPanel.setImage(image);
						// setImage only stores the scaled image, so the parent must be repainted
						// to make the new image show up.
						m_previewPanel.getParent().repaint();
					}
				});
			}
    	}).start();
    }

    
	/**
	 * Builds the request from the current values of the settings models, with the API key read
	 * from the plugin preference store under "qrcodeMonkeyApiKey". Any exception during the build
	 * or fetch, such as a network error or a stored label that asEnumValue rejects, falls back to
	 * the bundled preview image. If reading that image throws an IOException, it returns a blank
	 * white image instead.
	 */
	private BufferedImage createBarcode(String data) {
		try {
			String apiKey = Activator.getDefault().getPreferenceStore().getString("qrcodeMonkeyApiKey");
			// Each stored style string is turned back into its enum constant through asEnumValue,
			// and each color and the size are passed on as they are.
			return  new QRCodeMonkeyCode(apiKey, data)
					.withBodyType(QRCodeMonkeyCode.BodyType.asEnumValue(
							m_settings.getBodyType().getStringValue()))
					.withForegroundColor(m_settings.getForgroundColor().getColorValue())
					.withBackgroundColor(m_settings.getBackgroundColor().getColorValue())
					.withEyeFrameType(QRCodeMonkeyCode.EyeFrameType.asEnumValue(m_settings.getEyeFrameType().getStringValue()))
					.withEye1Color(m_settings.getEyeFrame1Color().getColorValue())
					.withEye2Color(m_settings.getEyeFrame2Color().getColorValue())
					.withEye3Color(m_settings.getEyeFrame3Color().getColorValue())
					.withEyeBallType(QRCodeMonkeyCode.EyeBallType.asEnumValue(m_settings.getEyeBallType().getStringValue()))
					.withEyeBall1Color(m_settings.getEyeBall1Color().getColorValue())
					.withEyeBall2Color(m_settings.getEyeBall2Color().getColorValue())
					.withEyeBall3Color(m_settings.getEyeBall3Color().getColorValue())
					.withLogoType(QRCodeMonkeyCode.LogoType.asEnumValue(m_settings.getLogoType().getStringValue()))
					.withLogoPath(m_settings.getLogoPath().getStringValue())
					.withSize(m_settings.getSize().getIntValue())
					.fetchAsBufferedImage();
		} catch (Exception e) {
			try {
				// The fallback image is found through a class loader as the resource path
				// PREVIEW_IMAGE.
				return ImageIO.read(ZXingEncoderNodeDialog.class.getClassLoader()
						.getResource(PREVIEW_IMAGE));
			} catch (IOException e1) {
				// The last fallback has the same 200x200 size as the preview panel.
				BufferedImage image = new BufferedImage(PREVIEW_WIDTH, PREVIEW_HEIGHT, 
					BufferedImage.TYPE_INT_ARGB);
				// A TYPE_INT_ARGB image is backed by a DataBufferInt, so this cast gives direct
				// access to one int per pixel. That is 40,000 ints for 200x200.
				int[] content = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    			// Color.WHITE.getRGB() is 0xFFFFFFFF, which is fully opaque white, so the image
    			// shows as a plain white square rather than a transparent one.
    			Arrays.fill(content, Color.WHITE.getRGB());
    			return image;
			}
		}
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
    	// Each component writes the value of its own settings model. All fifteen components are
    	// saved, matching the fifteen that both load methods restore.
    	m_inputColumn.saveSettingsTo(settings);
    	m_bodyType.saveSettingsTo(settings);
    	m_size.saveSettingsTo(settings);
    	m_onPixelColor.saveSettingsTo(settings);
    	m_offPixelColor.saveSettingsTo(settings);
    	m_eyeFrameType.saveSettingsTo(settings);
    	m_eyeFrame1Color.saveSettingsTo(settings);
    	m_eyeFrame2Color.saveSettingsTo(settings);
    	m_eyeFrame3Color.saveSettingsTo(settings);
    	m_eyeBallType.saveSettingsTo(settings);
    	m_eyeBall1Color.saveSettingsTo(settings);
    	m_eyeBall2Color.saveSettingsTo(settings);
    	m_eyeBall3Color.saveSettingsTo(settings);
    	m_logoType.saveSettingsTo(settings);
    	m_logoPath.saveSettingsTo(settings);
    }
    

    /**
     * Used when only the input spec is known and no table data is available. The preview then
     * falls back to the default text.
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs) 
    	throws NotConfigurableException {
    	// Clearing the table stops a later preview thread from reading rows of a table left over
    	// from an earlier data-aware load.
    	m_dataTable = null;
    	// The column selector needs this spec to list the string columns, so the spec must be set
    	// before the components are loaded.
    	m_spec = (DataTableSpec) specs[0];
    	m_inputColumn.loadSettingsFrom(settings, specs);
    	m_bodyType.loadSettingsFrom(settings, specs);
    	m_size.loadSettingsFrom(settings, specs);
    	m_onPixelColor.loadSettingsFrom(settings, specs);
    	m_offPixelColor.loadSettingsFrom(settings, specs);
    	m_eyeFrameType.loadSettingsFrom(settings, specs);
    	m_eyeFrame1Color.loadSettingsFrom(settings, specs);
    	m_eyeFrame2Color.loadSettingsFrom(settings, specs);
    	m_eyeFrame3Color.loadSettingsFrom(settings, specs);
    	m_eyeBallType.loadSettingsFrom(settings, specs);
    	m_eyeBall1Color.loadSettingsFrom(settings, specs);
    	m_eyeBall2Color.loadSettingsFrom(settings, specs);
    	m_eyeBall3Color.loadSettingsFrom(settings, specs);
    	m_logoType.loadSettingsFrom(settings, specs);
    	m_logoPath.loadSettingsFrom(settings, specs);
    	// Called explicitly after all components are loaded, so the preview matches the restored
    	// settings even if loading started no listener.
    	updatePreview(m_inputColumn.getModel());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, PortObject[] input) 
    	throws NotConfigurableException  {
    	// In the data-aware load, the spec comes from the table itself and is wrapped in an array
    	// so the components load exactly as in the spec-only variant.
    	m_dataTable = (BufferedDataTable) input[0];
    	m_spec = m_dataTable.getDataTableSpec();
    	PortObjectSpec[] specs = new PortObjectSpec[] {m_spec};
    	m_inputColumn.loadSettingsFrom(settings, specs);
    	m_bodyType.loadSettingsFrom(settings, specs);
    	m_size.loadSettingsFrom(settings, specs);
    	m_onPixelColor.loadSettingsFrom(settings, specs);
    	m_offPixelColor.loadSettingsFrom(settings, specs);
    	m_eyeFrameType.loadSettingsFrom(settings, specs);
    	m_eyeFrame1Color.loadSettingsFrom(settings, specs);
    	m_eyeFrame2Color.loadSettingsFrom(settings, specs);
    	m_eyeFrame3Color.loadSettingsFrom(settings, specs);
    	m_eyeBallType.loadSettingsFrom(settings, specs);
    	m_eyeBall1Color.loadSettingsFrom(settings, specs);
    	m_eyeBall2Color.loadSettingsFrom(settings, specs);
    	m_eyeBall3Color.loadSettingsFrom(settings, specs);
    	m_logoType.loadSettingsFrom(settings, specs);
    	m_logoPath.loadSettingsFrom(settings, specs);
    	// The preview threads started here can use the real first non-missing value of the
    	// selected column.
    	updatePreview(m_inputColumn.getModel());
    }
    
    /** 
     * Panel for drawing the preview image
     */
    public class ImagePanel extends JPanel {
		/**
		 * Draws the latest preview image, scaled to the fixed preview size, at the top-left corner
		 * of the panel.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * Stays null until the first setImage call, so before that the panel paints only its
		 * background.
		 */
		private Image image;
		
		public void setImage(Image image) {
			// Every image is scaled to exactly 200x200, whatever its aspect ratio, so a non-square
			// logo or image will be stretched.
			this.image = image.getScaledInstance(PREVIEW_WIDTH, PREVIEW_HEIGHT, 
					Image.SCALE_FAST);
		}
				
		@Override
		protected void paintComponent(Graphics g) {
			// The super call paints the background first, so parts of a transparent image do not
			// show whatever was painted there before.
			super.paintComponent(g);
			if(image != null) {
				// Passing this as the image observer makes AWT repaint the panel once a scaled
				// image that is still loading becomes ready.
				g.drawImage(image, 0, 0, this);
			}
		}
	}
}
