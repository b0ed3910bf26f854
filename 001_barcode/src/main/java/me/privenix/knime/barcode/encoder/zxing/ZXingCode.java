/*
 * Wraps ZXing barcode encoding. It holds the text to encode together with size, format and colors,
 * which are set through chained with-methods that each return the same instance. It renders the
 * barcode either as a PNG byte stream or as an in-memory image.
 */
package me.privenix.knime.barcode.encoder.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZXingCode {

	private String data;

	/**
	 * Defaults are a 200 by 200 pixel QR code with black modules on white. Each with-method
	 * replaces one of these values.
	 */
	private int width = 200;
	private int height = 200;
	private BarcodeFormat format = BarcodeFormat.QR_CODE;
	private Color backgroundColor = Color.WHITE;
	private Color foregroundColor = Color.BLACK;

	public ZXingCode(String data) {
		this.data = data;
	}

	public ZXingCode withWidth(int width) {
		this.width = width;
		return this;
	}

	public ZXingCode withHeight(int height) {
		this.height = height;
		return this;
	}

	public ZXingCode withFormat(BarcodeFormat format) {
		this.format = format;
		return this;
	}

	public ZXingCode withBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
		return this;
	}

	public ZXingCode withForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
		return this;
	}

	public InputStream fetchAsInputStream() throws IOException, WriterException {
		// MultiFormatWriter picks the writer that matches the format. It throws WriterException
		// when the data cannot be encoded in that format, and callers turn this into a fallback
		// result.
		BitMatrix matrix = new MultiFormatWriter().encode(data, format, width, height);

		// MatrixToImageConfig takes the on-pixel color first, so set bits of the matrix get the
		// foreground color and clear bits get the background color.
		MatrixToImageConfig config = new MatrixToImageConfig(foregroundColor.getRGB(), backgroundColor.getRGB());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		MatrixToImageWriter.writeToStream(matrix, "png", baos, config);
		// The whole PNG is held in memory, so the returned stream owns no external resource.
		return new ByteArrayInputStream(baos.toByteArray());
	}

	public BufferedImage fetchAsBufferedImage() throws IOException, WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(data, format, width, height);

		MatrixToImageConfig config = new MatrixToImageConfig(foregroundColor.getRGB(), backgroundColor.getRGB());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		MatrixToImageWriter.writeToStream(matrix, "png", baos, config);
		// The image is built directly from the matrix with the same colors as the PNG variant.
		return MatrixToImageWriter.toBufferedImage(matrix, config);
	}

}
