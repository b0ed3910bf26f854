/*
 * Builds a styled QR code by posting its settings as JSON to a remote REST service and reading
 * back the image bytes. A caller creates an instance with an API key and the text to encode, then
 * chains with* setters, each of which overwrites one field and returns the same object. It then
 * calls fetchAsInputStream or fetchAsBufferedImage. The four nested enums map each style choice to
 * the id string the service expects and to a label and icon for dialog option lists. A custom logo
 * is first uploaded through a second endpoint, and the returned file name goes into the request.
 */
package me.privenix.knime.barcode.encoder.codemonkey;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.json.JSONObject;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.util.DefaultStringIconOption;
import org.knime.core.node.util.StringIconOption;

public class QRCodeMonkeyCode {

	/**
	 * Logo choices: NO_LOGO has an empty id, which the request turns into an empty logo value, and
	 * CUSTOM_LOGO triggers an upload instead of a built-in reference.
	 */
	public static enum LogoType {
		NO_LOGO("", "No Logo"), CUSTOM_LOGO("custom-logo", "Custom Logo"), QR_CODE_MONKEY("qrcodemonkey", "QR Code Monkey"), FACEBOOK(
				"facebook", "Facebook"), FACEBOOK_CIRCLE("facebook-circle", "Facebook II"), TWITTER_CIRCLE(
						"twitter-circle", "Twitter"), YOUTUBE("youtube", "Youtube"), YOUTUBE_CIRCLE("youtube-circle",
								"Youtube II"), GOOGLEPLUS_CIRCLE(
										"googleplus-circle", "Google+"), INSTAGRAM_CIRCLE("instagram-circle",
												"Instagram"), LINKEDIN_CIRCLE("linkedin-circle",
														"LinkedIn"), XING_CIRCLE("xing-circle",
																"Xing"), PINTEREST_CIRCLE("pinterest-circle",
																		"Pinterest"), VIMEO_CIRCLE("vimeo-circle",
																				"Vimeo"), SOUNDCLOUD_CIRCLE(
																						"soundcloud-circle",
																						"SoundCloud"), VK_CIRCLE(
																								"vk-circle",
																								"VKontakte"), WHATSAPP_CIRCLE(
																										"whatsapp-circle",
																										"WhatsApp"), APPSTORE(
																												"appstore",
																												"Appstore"), GOOGLE_PLAY(
																														"google-play",
																														"Google Play"), GMAIL(
																																"gmail",
																																"GMail"), CALENDAR(
																																		"calendar",
																																		"Calendar"), CALENDAR_CIRCLE(
																																				"calendar-circle",
																																				"Calendar (II)"), DOCUMENT_CIRCLE(
																																						"document-circle",
																																						"Documents"), PHONE_CIRCLE(
																																								"phone-circle",
																																								"Phone"), SHARE_CIRCLE(
																																										"share-circle",
																																										"Share"), WIFI_CIRCLE(
																																												"wifi-circle",
																																												"Wifi");

		private String id;
		private String label;
		private Icon icon;

		LogoType(String id, String label) {
			this.id = id;
			this.label = label;
			// Runs while the enum class initializes, so each constant's icon is resolved once; the
			// result can be null when neither the specific resource nor the default one is found.
			this.icon = QRCodeMonkeyCode.getIcon(id);
		}

		public String getLabel() {
			return label;
		}

		public Icon getIcon() {
			return icon;
		}

		/**
		 * Builds one option per constant in declaration order, with the label as the option
		 * string, so a value picked from these options is a label, which asEnumValue also accepts.
		 */
		public static StringIconOption[] getOptions() {
			return Arrays
					.stream(LogoType.values())
					.map(type -> new DefaultStringIconOption(type.label, type.icon))
					.toArray(StringIconOption[]::new);
		}

		/**
		 * Accepts either form: 'gmail' and 'GMail' both give GMAIL, while unknown text and null
		 * match nothing and fall back to NO_LOGO rather than throwing.
		 */
		public static LogoType asEnumValue(String s) {
			return Arrays.stream(values()).filter(v -> v.id.equals(s) || v.label.equals(s)).findFirst().orElse(NO_LOGO);
		}
	}

	public static enum EyeFrameType {
		FRAME_0("frame0", "Frame 0"), FRAME_1("frame1", "Frame 1"), FRAME_2("frame2", "Frame 2"), FRAME_3("frame3", "Frame 3"), FRAME_4(
				"frame4", "Frame 4"), FRAME_5("frame5", "Frame 5"), FRAME_6("frame6", "Frame 6"), FRAME_7("frame7", "Frame 7"), FRAME_8(
						"frame8", "Frame 8"), FRAME_9("frame9", "Frame 9"), FRAME_10("frame10", "Frame 10"), FRAME_11(
								"frame11", "Frame 11"), FRAME_12("frame12", "Frame 12"), FRAME_13("frame13",
										"Frame 13"), FRAME_14("frame14", "Frame 14"), FRAME_15("frame15",
												"Frame 15"), FRAME_16("frame16", "Frame 16");

		private String id;
		private String label;
		private Icon icon;

		EyeFrameType(String id, String label) {
			this.id = id;
			this.label = label;
			this.icon = QRCodeMonkeyCode.getIcon(id);
		}

		public String getLabel() {
			return label;
		}

		public Icon getIcon() {
			return icon;
		}

		public static StringIconOption[] getOptions() {
			return Arrays
					.stream(EyeFrameType.values())
					.map(type -> new DefaultStringIconOption(type.label, type.icon))
					.toArray(StringIconOption[]::new);
		}

		/**
		 * Same lookup as the other enums: 'frame3' or 'Frame 3' gives FRAME_3, and anything else
		 * gives FRAME_0.
		 */
		public static EyeFrameType asEnumValue(String s) {
			return Arrays.stream(values()).filter(v -> v.id.equals(s) || v.label.equals(s)).findFirst()
					.orElse(FRAME_0);
		}
	}

	public static enum EyeBallType {
		BALL_0("ball0", "Ball 0"), BALL_1("ball1", "Ball 1"), BALL_2("ball2", "Ball 2"), BALL_3("ball3", "Ball 3"), BALL_4(
				"ball4", "Ball 4"), BALL_5("ball5", "Ball 5"), BALL_6("ball6", "Ball 6"), BALL_7("ball7", "Ball 7"), BALL_8(
						"ball8", "Ball 8"), BALL_9("ball9", "Ball 9"), BALL_10("ball10", "Ball 10"), BALL_11("ball11",
								"Ball 11"), BALL_12("ball12", "Ball 12"), BALL_13("ball13", "Ball 13"), BALL_14(
										"ball14", "Ball 14"), BALL_15("ball15", "Ball 15"), BALL_16("ball16",
												"Ball 16"), BALL_17("ball17", "Ball 17"), BALL_18("ball18",
														"Ball 18"), BALL_19("ball19", "Ball 19");

		private String id;
		private String label;
		private Icon icon;

		EyeBallType(String id, String label) {
			this.id = id;
			this.label = label;
			this.icon = QRCodeMonkeyCode.getIcon(id);
		}

		public String getLabel() {
			return label;
		}

		public Icon getIcon() {
			return icon;
		}

		public static StringIconOption[] getOptions() {
			return Arrays
					.stream(EyeBallType.values())
					.map(type -> new DefaultStringIconOption(type.label, type.icon))
					.toArray(StringIconOption[]::new);
		}

		/**
		 * Unmatched input, including null, yields BALL_0.
		 */
		public static EyeBallType asEnumValue(String s) {
			return Arrays.stream(values()).filter(v -> v.id.equals(s) || v.label.equals(s)).findFirst()
					.orElse(BALL_0);
		}
	}

	public static enum BodyType {
		/**
		 * The ids are sent verbatim as the body style in the request, so editing one changes what
		 * the service receives.
		 */
		SQUARE("square", "Square"), MOSAIC("mosaic", "Mosaic"), DOT("dot", "Dots"), CIRCLE("circle",
				"Circles"), CIRCLE_ZEBRA("circle-zebra", "Zebra (Horizontal)"), CIRCLE_ZEBRA_VERTICAL("circle-zebra-vertical",
						"Zebra (Vertical)"), CIRCULAR("circular", "Circular"), EDGE_CUT("edge-cut",
								"Cutted Edges"), EDGE_CUT_SMOOTH("edge-cut-smooth", "Cutted Edge (Smooth)"), JAPANESE(
										"japnese", "Japanese"), LEAF("leaf", "Leafs"), POINTED("pointed",
												"Outwards Pointer"), POINTED_EDGE_CUT("pointed-edge-cut",
														"Outwards Pointer with Cutted Edges"), POINTED_IN("pointed-in",
																"Inwards Pointer"), POINTED_IN_SMOOTH("pointed-in-smooth",
																		"Inwards Pointer (Smooth)"), POINTED_SMOOTH(
																				"pointed-smooth",
																				"Outwards Pointer (Smooth)"), ROUND(
																						"round",
																						"Outwards Rounded"), ROUNDED_IN(
																								"rounded-in",
																								"Inwards Rounded"), ROUNDED_IN_SMOOTH(
																										"rounded-in-smooth",
																										"Inwards Rounded (Smooth)"), ROUNDED_POINTED(
																												"rounded-pointed",
																												"Spikes"), STAR(
																														"star",
																														"Stars"), DIAMOND(
																																"diamond",
																																"Diamonds");

		private String id;
		private String label;
		private Icon icon;

		BodyType(String id, String label) {
			this.id = id;
			this.label = label;
			this.icon = QRCodeMonkeyCode.getIcon(id);
		}

		public String getLabel() {
			return label;
		}

		public Icon getIcon() {
			return icon;
		}

		public static StringIconOption[] getOptions() {
			return Arrays
					.stream(BodyType.values())
					.map(type -> new DefaultStringIconOption(type.label, type.icon))
					.toArray(StringIconOption[]::new);
		}

		/**
		 * Falls back to SQUARE, which is also the field default for bodyType.
		 */
		public static BodyType asEnumValue(String s) {
			return Arrays.stream(values()).filter(v -> v.id.equals(s) || v.label.equals(s)).findFirst().orElse(SQUARE);
		}

	}

	private static final NodeLogger logger = NodeLogger.getLogger(QRCodeMonkeyCode.class);
	/**
	 * Read once when the class initializes, so setting the qrcodemonkey.url system property before
	 * then redirects both endpoints, for example to a local test server.
	 */
	private static final String API_BASE = System.getProperty("qrcodemonkey.url", "https://qrcode-monkey.p.rapidapi.com");
	private static final String API_URL = API_BASE + "/qr/custom";
	private static final String API_URL_UPLOAD = API_BASE + "/qr/uploadImage";

	private static final String API_HEADER_CONTENT_TYPE = "application/json";
	private static final String API_HEADER_ACCEPT = "application/json";

	/**
	 * Resolved through the class loader, so the path is relative to the class-path roots, not to
	 * the working directory.
	 */
	private static final String ICON_FOLDER = "src/resources/qrcodemonkey/";
	/**
	 * The fields below hold the request state. The defaults give a 200-pixel png with black square
	 * modules on white, no logo, and style 0 for the eye frames and eye balls.
	 */
	private String apiKey;
	private String data;
	private boolean download = false;
	private String file = "png";
	private int size = 200;
	private BodyType bodyType = BodyType.SQUARE;
	private Color backgroundColor = Color.WHITE;
	private Color foregroundColor = Color.BLACK;
	private EyeFrameType eyeFrameType = EyeFrameType.FRAME_0;
	private Color eyeFrame1Color = Color.BLACK;
	private Color eyeFrame2Color = Color.BLACK;
	private Color eyeFrame3Color = Color.BLACK;
	private EyeBallType eyeBallType = EyeBallType.BALL_0;
	private Color eyeBall1Color = Color.BLACK;
	private Color eyeBall2Color = Color.BLACK;
	private Color eyeBall3Color = Color.BLACK;
	private LogoType logoType = LogoType.NO_LOGO;
	private String logoPath = "";

	/**
	 * Only the key and the data are required; every other setting keeps its default unless a with*
	 * call replaces it.
	 */
	public QRCodeMonkeyCode(String apiKey, String data) {
		this.apiKey = apiKey;
		this.data = data;
	}

	public QRCodeMonkeyCode withDownload(boolean download) {
		this.download = download;
		return this;
	}

	public QRCodeMonkeyCode withFile(String file) {
		this.file = file;
		return this;
	}

	public QRCodeMonkeyCode withSize(int size) {
		this.size = size;
		return this;
	}

	public QRCodeMonkeyCode withBodyType(BodyType bodyType) {
		this.bodyType = bodyType;
		return this;
	}

	public QRCodeMonkeyCode withEyeFrameType(EyeFrameType eyeFrameType) {
		this.eyeFrameType = eyeFrameType;
		return this;
	}

	public QRCodeMonkeyCode withEyeBallType(EyeBallType eyeBallType) {
		this.eyeBallType = eyeBallType;
		return this;
	}

	public QRCodeMonkeyCode withBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
		return this;
	}

	public QRCodeMonkeyCode withForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
		return this;
	}

	/**
	 * Sets the frame color of the first eye, sent as eye1Color; the eye-ball colors are set
	 * separately.
	 */
	public QRCodeMonkeyCode withEye1Color(Color eye1Color) {
		this.eyeFrame1Color = eye1Color;
		return this;
	}

	public QRCodeMonkeyCode withEye2Color(Color eye2Color) {
		this.eyeFrame2Color = eye2Color;
		return this;
	}

	public QRCodeMonkeyCode withEye3Color(Color eye3Color) {
		this.eyeFrame3Color = eye3Color;
		return this;
	}

	public QRCodeMonkeyCode withEyeBall1Color(Color eyeBall1Color) {
		this.eyeBall1Color = eyeBall1Color;
		return this;
	}

	public QRCodeMonkeyCode withEyeBall2Color(Color eyeBall2Color) {
		this.eyeBall2Color = eyeBall2Color;
		return this;
	}

	public QRCodeMonkeyCode withEyeBall3Color(Color eyeBall3Color) {
		this.eyeBall3Color = eyeBall3Color;
		return this;
	}

	public QRCodeMonkeyCode withLogoType(LogoType logoType) {
		this.logoType = logoType;
		return this;
	}

	/**
	 * Used only when logoType is CUSTOM_LOGO, and then it must name an existing local file at
	 * fetch time.
	 */
	public QRCodeMonkeyCode withLogoPath(String logoPath) {
		this.logoPath = logoPath;
		return this;
	}

	/**
	 * The JSON body is built before the POST is sent, so with a custom logo the upload runs first
	 * and any failure there stops the main request. The logo value is the upload result for
	 * CUSTOM_LOGO, an empty string for NO_LOGO, and '#' plus the id otherwise, for example
	 * '#wifi-circle'. A 2xx status returns the raw body stream.
	 */
	public InputStream fetchAsInputStream() throws IllegalStateException, UnirestException, IOException {
		HttpResponse<InputStream> response = Unirest
				.post(API_URL)
				.header("x-rapidapi-key", apiKey)
				.header("Content-Type", API_HEADER_CONTENT_TYPE)
				.header("Accept", API_HEADER_ACCEPT)
				.body(new JSONObject()
						.put("data", data)
						.put("size", this.size)
						.put("download", this.download)
						.put("file", this.file)
						.put("config",
								new JSONObject()
										.put("body", bodyType.id)
										.put("bodyColor", hex(foregroundColor))
										.put("bgColor", hex(backgroundColor))
										.put("eye", eyeFrameType.id)
										.put("eye1Color", hex(eyeFrame1Color))
										.put("eye2Color", hex(eyeFrame2Color))
										.put("eye3Color", hex(eyeFrame3Color))
										.put("eyeBall", eyeBallType.id)
										.put("eyeBall1Color", hex(eyeBall1Color))
										.put("eyeBall2Color", hex(eyeBall2Color))
										.put("eyeBall3Color", hex(eyeBall3Color))
										.put("logo",
												logoType == LogoType.CUSTOM_LOGO ? uploadCustomLogo(logoPath)
														: logoType.id.equals("") ? "" : "#" + logoType.id))
						.toString())
				.asBinary();
		logger.debug("qrcode monkey responded with http code: " + response.getStatus());
		// Integer division maps 200 to 299 onto 2, so 201 / 100 = 2 passes while 302 / 100 = 3
		// does not.
		if (response.getStatus() / 100 == 2) {
			return response.getBody();
		}
		// Checked only after the 2xx test. Any status other than 403 falls through to the generic
		// error, which carries the status code and text.
		if (response.getStatus() == 403) {
			throw new IllegalStateException(
					"QRCode Monkey API key is expired or invalid. "
							+ "Please check your preferences.");
		}
		throw new IllegalStateException("QRCode Monkey seems to be unavailable "
				+ "right now and responded with an error. "
				+ "Please try again later or contact the creator of Barcode Nodes. "
				+ "Error message is: " + response.getStatus() + ": " + response.getStatusText());
	}

	public BufferedImage fetchAsBufferedImage() throws UnirestException, IOException {
		// ImageIO.read returns null when no registered reader accepts the bytes, so callers can
		// receive null here. The stream from fetchAsInputStream is closed once it is read.
		try (InputStream in = fetchAsInputStream()) {
			return ImageIO.read(in);
		}
	}

	/**
	 * Posts the file as a multipart field to the upload endpoint and returns the 'file' string
	 * from the JSON reply. A missing local file fails before any network call, and a non-2xx reply
	 * throws with the status code and text.
	 */
	private String uploadCustomLogo(String logoFile) throws IllegalStateException, UnirestException {
		File f = new File(logoFile);
		if (!f.exists()) {
			throw new IllegalStateException("File " + logoFile + " does not exist");
		}

		HttpResponse<JsonNode> response = Unirest
				.post(API_URL_UPLOAD)
				.header("x-rapidapi-key", apiKey)
				.field("file", new File(logoFile)).asJson();
		logger.debug("qrcode monkey logo upload responded with http code: " + response.getStatus());
		if (response.getStatus() / 100 != 2) {
			throw new IllegalStateException(response.getStatus() + " - " + response.getStatusText());
		}
		// getString throws when the reply has no 'file' entry, so a success body of a different
		// shape surfaces as an exception.
		return response.getBody().getObject().getString("file");
	}

	/**
	 * Drops alpha and writes each channel as two lowercase hex digits, so Color(255, 128, 0)
	 * becomes '#ff8000'.
	 */
	private String hex(Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Looks up '<id>.png' under ICON_FOLDER on the class path, then default.png, and returns null
	 * with a debug log if neither exists. NO_LOGO's empty id therefore asks for a resource named
	 * just '.png'.
	 */
	public static ImageIcon getIcon(String fileId) {
		URL iconUrl = QRCodeMonkeyCode.class.getClassLoader().getResource(ICON_FOLDER + fileId + ".png");
		if (iconUrl != null) {
			return new ImageIcon(iconUrl);
		}
		iconUrl = QRCodeMonkeyCode.class.getClassLoader().getResource(ICON_FOLDER + "default.png");
		if (iconUrl != null) {
			return new ImageIcon(iconUrl);
		}
		logger.debug("predefined icon could not be loaded from hard drive. fileId: " + fileId);
		return null;
	}

}
