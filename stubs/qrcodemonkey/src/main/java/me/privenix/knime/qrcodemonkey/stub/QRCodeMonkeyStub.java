/* Stand-in for the QR Code Monkey web service (POST /qr/custom, POST /qr/uploadImage), written for this project's
 * barcode plug-in; not the service's code. It draws real QR codes with ZXing and keeps uploaded logos in memory. */
package me.privenix.knime.qrcodemonkey.stub;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QR Code Monkey replacement on 127.0.0.1. Every request needs an accepted "x-rapidapi-key" header: the
 * configured key, or any non-empty key when none is configured. Shapes are always drawn square.
 */
public class QRCodeMonkeyStub {

	private static final int QUIET_ZONE = 4;

	private final HttpServer server;
	private final String key;
	private final Map<String, BufferedImage> logos = new ConcurrentHashMap<>();

	private QRCodeMonkeyStub(HttpServer server, String key) {
		this.server = server;
		this.key = key;
	}

	/** Starts the service on 127.0.0.1; port 0 takes a free port, a null key accepts any non-empty key. */
	public static QRCodeMonkeyStub start(int port, String key) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		QRCodeMonkeyStub stub = new QRCodeMonkeyStub(server, key);
		server.createContext("/qr/custom", stub.handler(stub::custom));
		server.createContext("/qr/uploadImage", stub.handler(stub::upload));
		server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base address, the value for the system property qrcodemonkey.url. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private interface Endpoint {
		void answer(HttpExchange ex) throws IOException, WriterException;
	}

	/** Checks method and key, then runs the endpoint; bad input of any kind answers 400. */
	private HttpHandler handler(Endpoint endpoint) {
		return ex -> {
			try {
				if (!"POST".equals(ex.getRequestMethod())) {
					error(ex, 405, "Method not allowed");
					return;
				}
				String given = ex.getRequestHeaders().getFirst("x-rapidapi-key");
				if (given == null || given.isEmpty() || (key != null && !key.equals(given))) {
					error(ex, 403, "Missing or invalid x-rapidapi-key");
					return;
				}
				endpoint.answer(ex);
			} catch (JSONException | IllegalArgumentException | WriterException e) {
				error(ex, 400, e.getMessage());
			}
		};
	}

	private void custom(HttpExchange ex) throws IOException, WriterException {
		JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String data = request.optString("data");
		int size = request.optInt("size", 300);
		JSONObject config = request.optJSONObject("config");
		if (config == null) {
			config = new JSONObject();
		}
		if (data.isEmpty()) {
			throw new IllegalArgumentException("data is missing");
		}
		if (size <= 0) {
			throw new IllegalArgumentException("size must be positive");
		}
		// "" is no logo; "#name" a built-in logo, which has no art here; anything else an uploaded id.
		String logo = config.optString("logo");
		BufferedImage logoImage = null;
		if (!logo.isEmpty() && !logo.startsWith("#")) {
			logoImage = logos.get(logo);
			if (logoImage == null) {
				throw new IllegalArgumentException("unknown logo " + logo);
			}
		}
		BufferedImage image = draw(data, size, config, logoImage);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The reply is always PNG, and the request's file format field is never read, though the
		// service can also answer in formats such as SVG.
		ImageIO.write(image, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private static BufferedImage draw(String data, int size, JSONObject config, BufferedImage logo) throws WriterException {
		ByteMatrix matrix = Encoder.encode(data, ErrorCorrectionLevel.H, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"))
				.getMatrix();
		int w = matrix.getWidth();
		int n = w + 2 * QUIET_ZONE;
		// Only the colours and the logo are read from config, so gradient settings such as
		// gradientColor1 change nothing here, unlike the service.
		int bg = color(config, "bgColor", "#ffffff");
		int body = color(config, "bodyColor", "#000000");
		// Finder patterns: 1 top left, 2 top right, 3 bottom left.
		int[] eye = { color(config, "eye1Color", "#000000"), color(config, "eye2Color", "#000000"),
				color(config, "eye3Color", "#000000") };
		int[] ball = { color(config, "eyeBall1Color", "#000000"), color(config, "eyeBall2Color", "#000000"),
				color(config, "eyeBall3Color", "#000000") };
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			int my = (int) ((long) y * n / size) - QUIET_ZONE;
			for (int x = 0; x < size; x++) {
				int mx = (int) ((long) x * n / size) - QUIET_ZONE;
				int rgb = bg;
				if (mx >= 0 && my >= 0 && mx < w && my < w && matrix.get(mx, my) == 1) {
					int finder = mx < 7 && my < 7 ? 0 : mx >= w - 7 && my < 7 ? 1 : mx < 7 && my >= w - 7 ? 2 : -1;
					if (finder < 0) {
						rgb = body;
					} else {
						int fx = finder == 1 ? mx - (w - 7) : mx;
						int fy = finder == 2 ? my - (w - 7) : my;
						rgb = fx >= 2 && fx <= 4 && fy >= 2 && fy <= 4 ? ball[finder] : eye[finder];
					}
				}
				image.setRGB(x, y, rgb);
			}
		}
		if (logo != null) {
			// The logo fits into a centred square of a fifth of the size, keeping its aspect ratio.
			double scale = Math.min(size / 5.0 / logo.getWidth(), size / 5.0 / logo.getHeight());
			int lw = (int) Math.round(logo.getWidth() * scale);
			int lh = (int) Math.round(logo.getHeight() * scale);
			Graphics2D g = image.createGraphics();
			g.drawImage(logo, (size - lw) / 2, (size - lh) / 2, lw, lh, null);
			g.dispose();
		}
		return image;
	}

	private static int color(JSONObject config, String name, String fallback) {
		return Color.decode(config.optString(name, fallback)).getRGB();
	}

	private void upload(HttpExchange ex) throws IOException {
		byte[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
		if (image == null) {
			throw new IllegalArgumentException("file is no image");
		}
		String id = UUID.randomUUID().toString();
		logos.put(id, image);
		send(ex, 200, "application/json", new JSONObject().put("file", id).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The content of the multipart/form-data part named "file". */
	private static byte[] filePart(String contentType, byte[] body) {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0 || !contentType.startsWith("multipart/form-data")) {
			throw new IllegalArgumentException("multipart/form-data expected");
		}
		String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
		// ISO-8859-1 maps every byte to one char and back, so the binary content survives the split.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd >= 0 && part.endsWith("\r\n")
					&& Pattern.compile(";\\s*name=\"file\"").matcher(part.substring(0, headersEnd)).find()) {
				return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		throw new IllegalArgumentException("file part is missing");
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		send(ex, status, "application/json",
				new JSONObject().put("message", String.valueOf(message)).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = -1;
		String key = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--key")) {
				key = args[i + 1];
			} else {
				port = -1;
				break;
			}
		}
		if (port < 0 || args.length % 2 != 0) {
			System.err.println("usage: QRCodeMonkeyStub --port N [--key KEY]");
			System.exit(2);
		}
		QRCodeMonkeyStub stub = start(port, key);
		System.out.println("QR Code Monkey stand-in listening on " + stub.getUrl()
				+ (key == null ? " (any non-empty key)" : " (key " + key + ")"));
	}
}
