package me.privenix.knime.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import me.privenix.knime.qrcodemonkey.stub.QRCodeMonkeyStub;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataType;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.image.ImageValue;
import org.knime.core.data.image.png.PNGImageContent;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.Node;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;

/**
 * Shared set-up of the 001 tests: the Activator started as the host does, the QR Code Monkey stand-in on a free
 * port, and small table, image and node helpers. The input column of every table is named "in".
 */
abstract class BarcodeTestBase {

    static final String API_KEY = "test-key";

    static QRCodeMonkeyStub service;

    static {
        try {
            // Started by hand with no bundle context, so Activator.getDefault is not null in the
            // tests.
            new Activator().start(null);
            // Port 0 lets the system pick a free port; getUrl then gives the address actually
            // bound.
            service = QRCodeMonkeyStub.start(0, API_KEY);
        } catch (Exception e) {
            // A failure here fails every test class built on this base.
            throw new ExceptionInInitializerError(e);
        }
        // QRCodeMonkeyCode reads the address once, when it is loaded; every test class runs this first.
        System.setProperty("qrcodemonkey.url", service.getUrl());
    }

    /** A one-column table "in" of the given type, one row per cell (null for a missing cell). */
    static BufferedDataTable table(final DataType type, final DataCell... cells) {
        List<DataRow> rows = new ArrayList<>();
        for (DataCell c : cells) {
            // Keys are Row0, Row1 and so on by position; a null cell becomes the missing cell.
            rows.add(new DefaultRow(new RowKey("Row" + rows.size()), c == null ? DataType.getMissingCell() : c));
        }
        return Node.createTable(spec(type), rows);
    }

    static DataTableSpec spec(final DataType type) {
        return new DataTableSpec(new DataColumnSpecCreator("in", type).createSpec());
    }

    /** A node of the factory, loaded with the given settings object (saved by its saveSettingsTo). */
    static Node node(final NodeFactory<?> factory, final BarcodeSettings settings) throws Exception {
        NodeSettings ns = new NodeSettings("model");
        settings.saveSettingsTo(ns);
        Node node = new Node(factory);
        node.loadSettings(ns);
        return node;
    }

    /** Executes the node on the table and returns the cells of the last output column. */
    static List<DataCell> run(final Node node, final BufferedDataTable in) throws Exception {
        // Only the first output port is read.
        return lastColumn((BufferedDataTable) node.execute(in)[0]);
    }

    static List<DataCell> lastColumn(final BufferedDataTable table) {
        List<DataCell> cells = new ArrayList<>();
        for (DataRow row : table) {
            // The nodes append their result column, so it is always the last cell of the row.
            cells.add(row.getCell(row.getNumCells() - 1));
        }
        return cells;
    }

    static BufferedImage code(final String text, final BarcodeFormat format, final int width, final int height)
        throws Exception {
        // ZXing's black-on-white rendering of the bit matrix at the requested size.
        return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(text, format, width, height));
    }

    static DataCell png(final BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return new PNGImageContent(new ByteArrayInputStream(bytes.toByteArray())).toImageCell();
    }

    static BufferedImage image(final DataCell pngCell) {
        // The cell must be a PNG image cell; any other cell throws ClassCastException.
        return (BufferedImage) ((PNGImageContent) ((ImageValue) pngCell).getImageContent()).getImage();
    }

    /** The text ZXing reads from a PNG cell. */
    static String decode(final DataCell pngCell) throws Exception {
        // Throws ZXing's NotFoundException when the image holds no readable code.
        return new MultiFormatReader()
            .decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image(pngCell))))).getText();
    }
}
