/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.data.image.png;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.image.ImageContent;

/** PNG image data, kept as its bytes. */
public class PNGImageContent implements ImageContent {

    public static final DataType TYPE = DataType.getType(PNGImageCell.class);

    private final byte[] m_bytes;

    /** Reads the stream to its end (it is not closed). */
    public PNGImageContent(final InputStream in) throws IOException {
        m_bytes = in.readAllBytes();
    }

    /** A copy of the PNG bytes. */
    public byte[] getByteArray() {
        return m_bytes.clone();
    }

    /** The decoded image (a BufferedImage), or null if ImageIO cannot decode the bytes. */
    public Image getImage() {
        try {
            return ImageIO.read(new ByteArrayInputStream(m_bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public DataCell toImageCell() {
        return new PNGImageCell(this);
    }
}
