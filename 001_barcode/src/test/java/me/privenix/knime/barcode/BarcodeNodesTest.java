/*
 * Exercises the ZXing decoder and encoder nodes end to end and checks that the settings of all
 * three barcode nodes persist. Each test builds a one-column table named "in" with the base class
 * helpers, loads a settings object into a new Node, executes it, and inspects the last output
 * column and the node's warning message. The test images are drawn by ZXing itself and wrapped as
 * PNG cells, so a decoded string can be compared with the exact text that was encoded. The
 * round-trip test feeds the encoder's whole output table into a decoder, so both nodes must agree
 * on the name of the appended column.
 */
package me.privenix.knime.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BarcodeFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import me.privenix.knime.barcode.decoder.zxing.ZXingDecoderNodeFactory;
import me.privenix.knime.barcode.decoder.zxing.ZXingDecoderSettings;
import me.privenix.knime.barcode.encoder.codemonkey.QRCodeMonkeyEncoderNodeFactory;
import me.privenix.knime.barcode.encoder.codemonkey.QRCodeMonkeyEncoderSettings;
import me.privenix.knime.barcode.encoder.zxing.ZXingEncoderNodeFactory;
import me.privenix.knime.barcode.encoder.zxing.ZXingEncoderSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.collection.ListCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.ImageContent;
import org.knime.core.data.image.ImageValue;
import org.knime.core.data.image.png.PNGImageContent;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;

/** Issue 2: the ZXing decoder and encoder nodes, and the settings of all three nodes. */
class BarcodeNodesTest extends BarcodeTestBase {

    /**
     * Builds a decoder reading column "in". With multiple set, each output cell is a list of every
     * code found in the image rather than a single string, as the multiple-codes test checks.
     */
    private static Node decoder(final boolean multiple) throws Exception {
        ZXingDecoderSettings s = new ZXingDecoderSettings();
        s.getInputColumn().setStringValue("in");
        s.getMultipleCodes().setBooleanValue(multiple);
        return node(new ZXingDecoderNodeFactory(), s);
    }

    @Test
    void decoderReadsQrCodeAndCode128AndKeepsMissingCells() throws Exception {
        // Three rows: a square QR code, a wide and short Code 128 (300 by 80, the shape a linear
        // code needs), and a null that the table helper turns into a missing cell.
        BufferedDataTable in = table(PNGImageContent.TYPE, png(code("hello QR", BarcodeFormat.QR_CODE, 200, 200)),
            png(code("CODE-128 42", BarcodeFormat.CODE_128, 300, 80)), null);
        Node node = decoder(false);

        List<DataCell> out = run(node, in);

        assertEquals(new StringCell("hello QR"), out.get(0));
        assertEquals(new StringCell("CODE-128 42"), out.get(1));
        // A missing input row gives a missing output without any warning, so the warning is kept
        // for real decode failures.
        assertTrue(out.get(2).isMissing());
        assertNull(node.getWarningMessage(), "a missing input is no decode failure");
    }

    @Test
    void decoderReadsMultipleCodesIntoOneList() throws Exception {
        // Two 200-pixel QR codes are placed at x 0 and x 300 on a 500 by 200 canvas, which leaves
        // a 100-pixel gap so that each code is found on its own.
        BufferedImage two = new BufferedImage(500, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = two.createGraphics();
        // A new TYPE_INT_RGB image starts all black, so it is filled white first to give the codes
        // a light surround.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 500, 200);
        g.drawImage(code("left code", BarcodeFormat.QR_CODE, 200, 200), 0, 0, null);
        g.drawImage(code("right code", BarcodeFormat.QR_CODE, 200, 200), 300, 0, null);
        g.dispose();

        ListCell list = (ListCell) run(decoder(true), table(PNGImageContent.TYPE, png(two))).get(0);

        assertEquals(2, list.size());
        // The two texts are compared as sets because the test does not fix the order in which the
        // decoder lists the codes.
        assertEquals(Set.of(new StringCell("left code"), new StringCell("right code")), Set.of(list.get(0), list.get(1)));
    }

    /** An image cell that is no PNG, such as an SVG image. */
    private static final class SvgCell extends DataCell implements ImageValue {

        /**
         * Returns a bare ImageContent that is no PNGImageContent, which the decoder must report as
         * undecodable.
         */
        @Override
        public ImageContent getImageContent() {
            return new ImageContent() {
            };
        }

        @Override
        public String toString() {
            return "SVG image";
        }
    }

    @Test
    void decoderWarnsOnImageWithoutCodeOrNotPngAndRejectsStringColumn() throws Exception {
        // This image is never drawn on and stays all black, so it holds no code.
        BufferedImage blank = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Both decoding modes are run against both failing inputs, which makes four runs. Each run
        // uses a new node so that a warning cannot carry over from the previous one.
        for (boolean multiple : new boolean[] { false, true }) {
            for (BufferedDataTable in : List.of(table(PNGImageContent.TYPE, png(blank)),
                table(DataType.getType(SvgCell.class), new SvgCell()))) {
                Node node = decoder(multiple);
                List<DataCell> out = run(node, in);
                assertTrue(out.get(0).isMissing(), "multiple=" + multiple);
                assertEquals("Some barcodes could not be decoded. The output contains missing values.",
                    node.getWarningMessage(), "multiple=" + multiple);
            }
        }

        // Configuring with a String input column must fail, because the decoder accepts only image
        // columns.
        InvalidSettingsException e =
            assertThrows(InvalidSettingsException.class, () -> decoder(false).configure(spec(StringCell.TYPE)));
        assertEquals("Input column type must be Image.", e.getMessage());
    }

    @Test
    void encoderOutputReadsBackThroughDecoder() throws Exception {
        ZXingEncoderSettings s = new ZXingEncoderSettings();
        s.getInputColumn().setStringValue("in");
        // Dark blue on light yellow differ from plain black and white, so the pixel checks below
        // show that the colour settings were applied.
        Color fg = new Color(0, 0, 139);
        Color bg = new Color(255, 255, 200);
        s.getForgroundColor().setColorValue(fg);
        s.getBackgroundColor().setColorValue(bg);
        Node encoder = node(new ZXingEncoderNodeFactory(), s);
        BufferedDataTable in =
            table(StringCell.TYPE, new StringCell("alpha"), new StringCell("https://example.org/?q=1"), null);

        // The node is executed directly instead of through run, because the whole output table is
        // needed: its appended column is the decoder's input.
        BufferedDataTable encoded = (BufferedDataTable) encoder.execute(in)[0];
        List<DataCell> images = lastColumn(encoded);
        ZXingDecoderSettings d = new ZXingDecoderSettings();
        // The encoder names its output column after the input column followed by " (encoded)".
        d.getInputColumn().setStringValue("in (encoded)");
        List<DataCell> out = run(node(new ZXingDecoderNodeFactory(), d), encoded);

        assertEquals(List.of(new StringCell("alpha"), new StringCell("https://example.org/?q=1")), out.subList(0, 2));
        // A missing text gives a missing image, and the decoder passes that on as missing.
        assertTrue(images.get(2).isMissing() && out.get(2).isMissing());
        assertNull(encoder.getWarningMessage());
        BufferedImage image = image(images.get(0));
        // Pixel (0,0) lies in the margin around the code, so it must have the background colour.
        assertEquals(bg.getRGB(), image.getRGB(0, 0), "quiet zone has the background colour");
        assertTrue(hasPixel(image, fg), "modules have the foreground colour");
    }

    /**
     * Scans the pixels row by row and stops at the first exact RGB match, which costs up to width
     * times height reads. The QR Code Monkey test uses it too.
     */
    static boolean hasPixel(final BufferedImage image, final Color color) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) == color.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void encoderGivesMissingCellForDataTheFormatCannotHoldAndRejectsUnsetColumn() throws Exception {
        ZXingEncoderSettings s = new ZXingEncoderSettings();
        s.getInputColumn().setStringValue("in");
        // EAN-13 holds only 13 digits that end in a valid check digit. The first value is such a
        // number, while "letters" cannot be encoded.
        s.getFormat().setStringValue(BarcodeFormat.EAN_13.name());
        Node node = node(new ZXingEncoderNodeFactory(), s);

        List<DataCell> out = run(node, table(StringCell.TYPE, new StringCell("5901234123457"), new StringCell("letters")));

        assertEquals("5901234123457", decode(out.get(0)));
        assertTrue(out.get(1).isMissing());
        // A row that cannot be encoded gives a missing cell and this general warning instead of
        // failing the node.
        assertEquals("Whoops. An error has occurred. The output contains missing cells.", node.getWarningMessage());

        // A node left with its default settings has no input column, and configure refuses it.
        InvalidSettingsException e = assertThrows(InvalidSettingsException.class,
            () -> new Node(new ZXingEncoderNodeFactory()).configure(spec(StringCell.TYPE)));
        assertEquals("Input column is not specified.", e.getMessage());
    }

    /** Each node's non-default settings go through the node into a file and back into a new node unchanged. */
    @Test
    void settingsSurviveSaveAndLoad(@TempDir final Path dir) throws Exception {
        ZXingDecoderSettings d = new ZXingDecoderSettings();
        d.getInputColumn().setStringValue("image");
        d.getMultipleCodes().setBooleanValue(true);

        ZXingEncoderSettings e = new ZXingEncoderSettings();
        e.getInputColumn().setStringValue("text");
        e.getFormat().setStringValue(BarcodeFormat.CODE_128.name());
        e.getWidth().setIntValue(321);
        e.getHeight().setIntValue(77);
        e.getForgroundColor().setColorValue(Color.RED);
        e.getBackgroundColor().setColorValue(Color.YELLOW);

        // Sets every QR Code Monkey option, including each of the three eye frame and eye ball
        // colours and a logo path, so that none of them can be dropped on the way through the node
        // without the comparison failing.
        QRCodeMonkeyEncoderSettings q = new QRCodeMonkeyEncoderSettings();
        q.getInputColumn().setStringValue("url");
        q.getForgroundColor().setColorValue(Color.BLUE);
        q.getBackgroundColor().setColorValue(Color.PINK);
        q.getSize().setIntValue(345);
        q.getBodyType().setStringValue("Dots");
        q.getEyeFrameType().setStringValue("Frame 3");
        q.getEyeFrame1Color().setColorValue(Color.RED);
        q.getEyeFrame2Color().setColorValue(Color.GREEN);
        q.getEyeFrame3Color().setColorValue(Color.CYAN);
        q.getEyeBallType().setStringValue("Ball 5");
        q.getEyeBall1Color().setColorValue(Color.MAGENTA);
        q.getEyeBall2Color().setColorValue(Color.ORANGE);
        q.getEyeBall3Color().setColorValue(Color.GRAY);
        q.getLogoType().setStringValue("Custom Logo");
        q.getLogoPath().setStringValue("/some/logo.png");

        // All three checks write to the same "expected" and "saved" files in dir, and each call
        // overwrites them, so the checks must run one after another.
        check(new ZXingDecoderNodeFactory(), d, dir);
        check(new ZXingEncoderNodeFactory(), e, dir);
        check(new QRCodeMonkeyEncoderNodeFactory(), q, dir);
    }

    /**
     * The reference is what the settings object itself saves. The other file passes through a
     * node's load and save, the file, and a second new node's load and save. Because the two files
     * are compared as text, a lost, renamed, reordered or defaulted key makes them differ.
     */
    private static void check(final NodeFactory<?> factory, final BarcodeSettings settings, final Path dir)
        throws Exception {
        NodeSettings expected = new NodeSettings("model");
        settings.saveSettingsTo(expected);
        File expectedFile = dir.resolve("expected").toFile();
        expected.saveToFile(expectedFile);

        File saved = dir.resolve("saved").toFile();
        // This first copy of "saved" is read back into the second node and then overwritten by
        // that node's own save.
        node(factory, settings).saveSettings().saveToFile(saved);
        Node reloaded = new Node(factory);
        reloaded.loadSettings(NodeSettings.loadFromFile(saved));
        reloaded.saveSettings().saveToFile(saved);

        assertEquals(Files.readString(expectedFile.toPath()), Files.readString(saved.toPath()),
            factory.getClass().getSimpleName());
    }
}
