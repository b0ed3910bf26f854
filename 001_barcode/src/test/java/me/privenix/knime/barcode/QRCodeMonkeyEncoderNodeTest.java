/*
 * Runs the QR Code Monkey encoder node against the in-process service that BarcodeTestBase starts,
 * whose address is passed on through the "qrcodemonkey.url" property. The node reads the API key
 * from the plug-in's preference store, so every test first stores the key the service accepts, and
 * single tests then replace it to cover the empty and refused cases. Each output is a PNG cell,
 * checked by decoding it with ZXing and by sampling its pixels. The last test stops and restarts
 * the shared service, which is why the method order is fixed.
 */
package me.privenix.knime.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import me.privenix.knime.barcode.encoder.codemonkey.QRCodeMonkeyCode;
import me.privenix.knime.barcode.encoder.codemonkey.QRCodeMonkeyEncoderNodeFactory;
import me.privenix.knime.barcode.encoder.codemonkey.QRCodeMonkeyEncoderSettings;
import me.privenix.knime.qrcodemonkey.stub.QRCodeMonkeyStub;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;

/** Issue 6: the QR Code Monkey encoder node against the in-process stand-in of the service. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QRCodeMonkeyEncoderNodeTest extends BarcodeTestBase {

    /**
     * Runs before each test so that an empty or wrong key set by one test does not reach the next.
     */
    @BeforeEach
    void storeApiKey() {
        setApiKey(API_KEY);
    }

    private static void setApiKey(final String key) {
        // getDefault is not null here only because the static block of BarcodeTestBase started an
        // Activator.
        Activator.getDefault().getPreferenceStore().setValue(PreferencePage.QRCODE_MONKEY_API_KEY_CFG_KEY, key);
    }

    private static QRCodeMonkeyEncoderSettings settings() {
        QRCodeMonkeyEncoderSettings s = new QRCodeMonkeyEncoderSettings();
        s.getInputColumn().setStringValue("in");
        return s;
    }

    private static Node node(final QRCodeMonkeyEncoderSettings s) throws Exception {
        return node(new QRCodeMonkeyEncoderNodeFactory(), s);
    }

    @Test
    void encodesStringsInTheColoursSet() throws Exception {
        QRCodeMonkeyEncoderSettings s = settings();
        Color fg = new Color(0, 0, 139);
        Color bg = new Color(255, 255, 200);
        s.getForgroundColor().setColorValue(fg);
        s.getBackgroundColor().setColorValue(bg);
        // The size setting becomes the image width, which is checked as 300 below.
        s.getSize().setIntValue(300);
        Node node = node(s);

        List<DataCell> out = run(node, table(StringCell.TYPE, new StringCell("hello monkey"), null));

        assertEquals("hello monkey", decode(out.get(0)));
        assertTrue(out.get(1).isMissing());
        assertNull(node.getWarningMessage());
        BufferedImage image = image(out.get(0));
        assertEquals(300, image.getWidth());
        // The corner pixel lies in the margin, so it has to carry the background colour.
        assertEquals(bg.getRGB(), image.getRGB(0, 0));
        assertTrue(BarcodeNodesTest.hasPixel(image, fg));
    }

    @Test
    void executeFailsWithoutApiKey() throws Exception {
        // An empty key is caught by execute as a whole, with an InvalidSettingsException, before
        // any row would be encoded.
        setApiKey("");
        Node node = node(settings());

        InvalidSettingsException e = assertThrows(InvalidSettingsException.class,
            () -> node.execute(table(StringCell.TYPE, new StringCell("x"))));
        assertEquals("No API key specified. Please obtain an API key and enter it on the Barcode Nodes preference page.",
            e.getMessage());
    }

    @Test
    void customLogoIsUploadedAndDrawn(@TempDir final Path dir) throws Exception {
        File logo = redLogo(dir);
        QRCodeMonkeyEncoderSettings s = settings();
        s.getSize().setIntValue(300);
        // The settings store the label of the LogoType constant, not its name.
        s.getLogoType().setStringValue(QRCodeMonkeyCode.LogoType.CUSTOM_LOGO.getLabel());
        s.getLogoPath().setStringValue(logo.getPath());
        Node node = node(s);

        DataCell cell = run(node, table(StringCell.TYPE, new StringCell("with logo"))).get(0);

        assertNull(node.getWarningMessage());
        // The 40 by 40 red logo covers the centre of the 300-pixel code, so pixel (150,150) must
        // be pure red. The code must still decode even though its middle is hidden.
        assertEquals(Color.RED.getRGB(), image(cell).getRGB(150, 150), "logo drawn in the centre");
        assertEquals("with logo", decode(cell));
    }

    @Test
    void logoFileThatDoesNotExistIsRejectedOrGivesMissingCell(@TempDir final Path dir) throws Exception {
        File logo = redLogo(dir);
        QRCodeMonkeyEncoderSettings s = settings();
        s.getLogoType().setStringValue(QRCodeMonkeyCode.LogoType.CUSTOM_LOGO.getLabel());
        // Points at a file that was never created, which configure rejects up front.
        s.getLogoPath().setStringValue(dir.resolve("none.png").toString());
        InvalidSettingsException e = assertThrows(InvalidSettingsException.class, () -> node(s).configure(spec(StringCell.TYPE)));
        assertEquals("Logo file for custom logo does not exist or is a directory.", e.getMessage());

        // The file passes the check at the start of execute and is gone when the row is encoded.
        s.getLogoPath().setStringValue(logo.getPath());
        Node node = node(s);
        DataRow row = table(StringCell.TYPE, new StringCell("logo gone")).iterator().next();
        DataRow deletingRow = new DataRow() {
            @Override
            public RowKey getKey() {
                return row.getKey();
            }

            @Override
            public int getNumCells() {
                return row.getNumCells();
            }

            @Override
            public DataCell getCell(final int index) {
                // The file is deleted on every cell read. Calls after the first do nothing,
                // because File.delete just returns false when the file is already gone.
                logo.delete();
                return row.getCell(index);
            }
        };

        List<DataCell> out = run(node, Node.createTable(spec(StringCell.TYPE), List.of(deletingRow)));

        assertTrue(out.get(0).isMissing());
        // The per-row failure carries the service's error text, including the logo path, inside
        // the warning.
        assertEquals("QRCode Monkey responded with an error: File " + logo.getPath() + " does not exist",
            node.getWarningMessage());
    }

    /**
     * Writes a 40 by 40 PNG that is entirely red. Each pixel is set, because a new image starts
     * black.
     */
    private static File redLogo(final Path dir) throws Exception {
        BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                red.setRGB(x, y, Color.RED.getRGB());
            }
        }
        File logo = dir.resolve("logo.png").toFile();
        ImageIO.write(red, "png", logo);
        return logo;
    }

    /** Last, since it stops the service (and starts it again on the same port). */
    @Test
    @Order(Integer.MAX_VALUE)
    void refusedKeyAndUnreachableServiceGiveMissingCellsAndWarnings() throws Exception {
        Node node = node(settings());
        // The key is changed after the node is built, and the run still fails, which shows the key
        // is read at execute time.
        setApiKey("wrong-key");

        assertTrue(run(node, table(StringCell.TYPE, new StringCell("x"))).get(0).isMissing());
        assertEquals("QRCode Monkey responded with an error: QRCode Monkey API key is expired or invalid. "
            + "Please check your preferences.", node.getWarningMessage());

        setApiKey(API_KEY);
        // The port is kept because QRCodeMonkeyCode reads the service address only once. A restart
        // on a new port would leave the later code pointing at the old address.
        int port = service.getPort();
        service.stop();
        try {
            assertTrue(run(node, table(StringCell.TYPE, new StringCell("x"))).get(0).isMissing());
            assertEquals("QRCode Monkey doesn't seem to be reachable at the moment. Please try again later.",
                node.getWarningMessage());
        } finally {
            // The restart sits in finally so that the shared service comes back even if an
            // assertion above fails.
            service = QRCodeMonkeyStub.start(port, API_KEY);
        }
    }
}
