/*
 * Holds the styling options of the QR code node as KNIME settings models, on top of the input
 * column settings kept by BarcodeEncoderSettings. Each option is a model with its own config key
 * and default. saveSettingsTo, loadSettingsFrom and validateSettings first call the base class and
 * then every model. The node model calls checkSettings with the input spec before it builds its
 * output, and a change listener keeps the logo path enabled only while the custom logo type is
 * selected.
 */
package me.privenix.knime.barcode.encoder.codemonkey;

import java.awt.Color;
import java.io.File;

import javax.swing.event.ChangeEvent;

import me.privenix.knime.barcode.encoder.BarcodeEncoderSettings;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelColor;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class QRCodeMonkeyEncoderSettings extends BarcodeEncoderSettings {

    /**
     * These strings are the keys under which values are stored in saved workflows, so renaming one
     * makes older saved settings fail to load. Some keys differ from the constant names: the eye
     * frame type is stored as "barcodeEyeType" and the logo type as "barcodeLogo".
     */
    public final static String BARCODE_SIZE_CFG_KEY = "barcodeSize";
    public final static String BARCODE_BODY_TYPE_CFG_KEY = "barcodeBodyType";
    public final static String BARCODE_EYE_FRAME_TYPE_CFG_KEY = "barcodeEyeType";
    public final static String BARCODE_EYE_FRAME_1_COLOR_CFG_KEY = "barcodeEye1Color";
    public final static String BARCODE_EYE_FRAME_2_COLOR_CFG_KEY = "barcodeEye2Color";
    public final static String BARCODE_EYE_FRAME_3_COLOR_CFG_KEY = "barcodeEye3Color";
    public final static String BARCODE_EYE_BALL_TYPE_CFG_KEY = "barcodeEyeBallType";
    public final static String BARCODE_EYE_BALL_1_COLOR_CFG_KEY = "barcodeEyeBall1Color";
    public final static String BARCODE_EYE_BALL_2_COLOR_CFG_KEY = "barcodeEyeBall2Color";
    public final static String BARCODE_EYE_BALL_3_COLOR_CFG_KEY = "barcodeEyeBall3Color";
    public final static String BARCODE_LOGO_TYPE_CFG_KEY = "barcodeLogo";
    public final static String BARCODE_LOGO_PATH_CFG_KEY = "barcodeLogoPath";

    /**
     * Defaults are size 200, a square body, the first eye frame and eye ball types, black for all
     * six eye colors, and no logo. Type defaults are stored as enum labels, which the node model
     * maps back with asEnumValue.
     */
    private static final int BARCODE_SIZE_CFG_DEFAULT = 200;
    private static final String BARCODE_BODY_TYPE_CFG_DEFAULT = QRCodeMonkeyCode.BodyType.SQUARE.getLabel();
    private static final String BARCODE_EYE_FRAME_TYPE_CFG_DEFAULT = QRCodeMonkeyCode.EyeFrameType.FRAME_0.getLabel();
    private static final Color BARCODE_EYE_FRAME_1_COLOR_CFG_DEFAULT = Color.BLACK;
    private static final Color BARCODE_EYE_FRAME_2_COLOR_CFG_DEFAULT = Color.BLACK;
    private static final Color BARCODE_EYE_FRAME_3_COLOR_CFG_DEFAULT = Color.BLACK;
    private static final String BARCODE_EYE_BALL_TYPE_CFG_DEFAULT = QRCodeMonkeyCode.EyeBallType.BALL_0.getLabel();
    private static final Color BARCODE_EYE_BALL_1_COLOR_CFG_DEFAULT = Color.BLACK;
    private static final Color BARCODE_EYE_BALL_2_COLOR_CFG_DEFAULT = Color.BLACK;
    private static final Color BARCODE_EYE_BALL_3_COLOR_CFG_DEFAULT = Color.BLACK;
    private static final String BARCODE_LOGO_TYPE_CFG_DEFAULT = QRCodeMonkeyCode.LogoType.NO_LOGO.getLabel();
    /**
     * An empty default path is accepted, because the path is checked only when the custom logo
     * type is chosen.
     */
    private static final String BARCODE_LOGO_PATH_CFG_DEFAULT = "";

    private final SettingsModelInteger m_size =
            new SettingsModelInteger(BARCODE_SIZE_CFG_KEY, BARCODE_SIZE_CFG_DEFAULT);
    private final SettingsModelString m_bodyType =
            new SettingsModelString(BARCODE_BODY_TYPE_CFG_KEY, BARCODE_BODY_TYPE_CFG_DEFAULT);
    private final SettingsModelString m_eyeFrameType =
            new SettingsModelString(BARCODE_EYE_FRAME_TYPE_CFG_KEY, BARCODE_EYE_FRAME_TYPE_CFG_DEFAULT);
    private final SettingsModelColor m_eyeFrame1Color =
            new SettingsModelColor(BARCODE_EYE_FRAME_1_COLOR_CFG_KEY, BARCODE_EYE_FRAME_1_COLOR_CFG_DEFAULT);
    private final SettingsModelColor m_eyeFrame2Color =
            new SettingsModelColor(BARCODE_EYE_FRAME_2_COLOR_CFG_KEY, BARCODE_EYE_FRAME_2_COLOR_CFG_DEFAULT);
    private final SettingsModelColor m_eyeFrame3Color =
            new SettingsModelColor(BARCODE_EYE_FRAME_3_COLOR_CFG_KEY, BARCODE_EYE_FRAME_3_COLOR_CFG_DEFAULT);
    private final SettingsModelString m_eyeBallType =
            new SettingsModelString(BARCODE_EYE_BALL_TYPE_CFG_KEY, BARCODE_EYE_BALL_TYPE_CFG_DEFAULT);
    private final SettingsModelColor m_eyeBall1Color =
            new SettingsModelColor(BARCODE_EYE_BALL_1_COLOR_CFG_KEY, BARCODE_EYE_BALL_1_COLOR_CFG_DEFAULT);
    private final SettingsModelColor m_eyeBall2Color =
            new SettingsModelColor(BARCODE_EYE_BALL_2_COLOR_CFG_KEY, BARCODE_EYE_BALL_2_COLOR_CFG_DEFAULT);
    private final SettingsModelColor m_eyeBall3Color =
            new SettingsModelColor(BARCODE_EYE_BALL_3_COLOR_CFG_KEY, BARCODE_EYE_BALL_3_COLOR_CFG_DEFAULT);
    private final SettingsModelString m_logoType =
            new SettingsModelString(BARCODE_LOGO_TYPE_CFG_KEY, BARCODE_LOGO_TYPE_CFG_DEFAULT);
    private final SettingsModelString m_logoPath =
            new SettingsModelString(BARCODE_LOGO_PATH_CFG_KEY, BARCODE_LOGO_PATH_CFG_DEFAULT);

    public QRCodeMonkeyEncoderSettings() {
        super();
        // The path starts disabled to match the default no-logo type.
        m_logoPath.setEnabled(false);
        // The path is enabled when the logo type becomes the custom logo label and disabled for
        // any other value. The listener runs only on changes, so the disabled state set above
        // holds until the type first changes.
        m_logoType.addChangeListener((ChangeEvent e) -> {
            m_logoPath.setEnabled(m_logoType.getStringValue().equals(QRCodeMonkeyCode.LogoType.CUSTOM_LOGO.getLabel()));
            });
    }

    /**
     * Getters return the live models themselves, so a caller that changes them changes these
     * settings directly.
     */
    public SettingsModelInteger getSize() {
        return m_size;
    }

    public SettingsModelString getBodyType() {
        return m_bodyType;
    }

    public SettingsModelString getEyeFrameType() {
        return m_eyeFrameType;
    }

    public SettingsModelColor getEyeFrame1Color() {
        return m_eyeFrame1Color;
    }

    public SettingsModelColor getEyeFrame2Color() {
        return m_eyeFrame2Color;
    }

    public SettingsModelColor getEyeFrame3Color() {
        return m_eyeFrame3Color;
    }

    public SettingsModelString getEyeBallType() {
        return m_eyeBallType;
    }

    public SettingsModelColor getEyeBall1Color() {
        return m_eyeBall1Color;
    }

    public SettingsModelColor getEyeBall2Color() {
        return m_eyeBall2Color;
    }

    public SettingsModelColor getEyeBall3Color() {
        return m_eyeBall3Color;
    }

    public SettingsModelString getLogoType() {
        return m_logoType;
    }

    public SettingsModelString getLogoPath() {
        return m_logoPath;
    }

    @Override
    public void saveSettingsTo(NodeSettingsWO settings) {
        // The base class is saved first. Each model writes under its own key, so the order of
        // these calls does not change the stored result.
        super.saveSettingsTo(settings);
        m_size.saveSettingsTo(settings);
        m_bodyType.saveSettingsTo(settings);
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

    @Override
    public void loadSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
        // This assumes validateSettings has passed. A missing or ill-typed key throws here and
        // loading stops halfway: models above it are already updated, and later ones keep their
        // old values.
        super.loadSettingsFrom(settings);
        m_size.loadSettingsFrom(settings);
        m_bodyType.loadSettingsFrom(settings);
        m_eyeFrameType.loadSettingsFrom(settings);
        m_eyeFrame1Color.loadSettingsFrom(settings);
        m_eyeFrame2Color.loadSettingsFrom(settings);
        m_eyeFrame3Color.loadSettingsFrom(settings);
        m_eyeBallType.loadSettingsFrom(settings);
        m_eyeBall1Color.loadSettingsFrom(settings);
        m_eyeBall2Color.loadSettingsFrom(settings);
        m_eyeBall3Color.loadSettingsFrom(settings);
        m_logoType.loadSettingsFrom(settings);
        m_logoPath.loadSettingsFrom(settings);
    }

    @Override
    public void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
        // Checks that every key can be read, without changing the current values, so that loading
        // the same settings afterwards does not stop halfway.
        super.validateSettings(settings);
        m_size.validateSettings(settings);
        m_bodyType.validateSettings(settings);
        m_eyeFrameType.validateSettings(settings);
        m_eyeFrame1Color.validateSettings(settings);
        m_eyeFrame2Color.validateSettings(settings);
        m_eyeFrame3Color.validateSettings(settings);
        m_eyeBallType.validateSettings(settings);
        m_eyeBall1Color.validateSettings(settings);
        m_eyeBall2Color.validateSettings(settings);
        m_eyeBall3Color.validateSettings(settings);
        m_logoType.validateSettings(settings);
        m_logoPath.validateSettings(settings);
    }

    @Override
    public void checkSettings(DataTableSpec inSpec) throws InvalidSettingsException {
        super.checkSettings(inSpec);
        // The else-if chain reports only the first problem. With an empty body type and size 0,
        // for example, only "Body type is not specified." appears. Logo type is tested only for
        // null, so an empty label passes and is not treated as a custom logo.
        if (this.getBodyType().getStringValue() == null || this.getBodyType().getStringValue().length() == 0) {
            throw new InvalidSettingsException("Body type is not specified.");
        } else if (this.getEyeFrameType().getStringValue() == null || this.getEyeFrameType().getStringValue().length() == 0) {
            throw new InvalidSettingsException("Eye frame type is not specified.");
        } else if (this.getEyeBallType().getStringValue() == null || this.getEyeBallType().getStringValue().length() == 0) {
            throw new InvalidSettingsException("Eye ball type is not specified.");
        } else if (this.getLogoType().getStringValue() == null) {
            throw new InvalidSettingsException("Logo type is not specified.");
        } else if (this.getSize().getIntValue() <= 0) {
            throw new InvalidSettingsException("Size has to be greater 0.");
        } else if (getLogoType().getStringValue().equals(QRCodeMonkeyCode.LogoType.CUSTOM_LOGO.getLabel())) {
            if (getLogoPath().getStringValue() == null || getLogoPath().getStringValue().length() == 0) {
                throw new InvalidSettingsException("Logo file for custom logo is not specified.");
            }
            // A relative path is resolved against the working directory of the running process.
            // The check runs at configure and again at execute, because both build the rearranger
            // through this method.
            File f = new File(getLogoPath().getStringValue());
            // A directory passes exists(), so isDirectory() rules it out. The file content is not
            // checked to be an image.
            if (!f.exists() || f.isDirectory()) {
                throw new InvalidSettingsException("Logo file for custom logo does not exist or is a directory.");
            }
        }
    }

}
