/*
 * Part of the stand-in devices (see StandIn): what IP cameras and DVRs share. Each device is an
 * HTTP server on its own loopback port that answers the device protocol from its own state.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

abstract class Device implements HttpHandler {
	static final int FRAME_MS = 200;
	static final int MAX_PHONES = 4;
	public final String name, mac, account, password;
	final PushStandIn push;
	public final Set<String> phones = Collections.synchronizedSet(new LinkedHashSet<String>());
	/** Push code -> the clip recorded for that event. */
	final Map<String, String> clips = new ConcurrentHashMap<String, String>();
	/** Everything the device has recorded, by the path it is served under. */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer mServer;
	private int mEvents;

	Device(String name, String mac, String account, String password, int port, PushStandIn push) throws IOException {
		this.name = name;
		this.mac = mac;
		this.account = account;
		this.password = password;
		this.push = push;
		mServer = listen(port, this);
	}

	/** An HTTP server on the loopback port (0: a free one), a thread per request. */
	static HttpServer listen(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	void stop() {
		mServer.stop(0);
	}

	abstract String cameraType();

	abstract String nameReply();

	abstract String macReply();

	abstract Color color(int channel);

	/** The lines drawn on a picture of the channel at the given local time in seconds. */
	abstract String[] caption(int channel, long localSeconds);

	/** Records a clip for an event on the channel and returns its path. */
	abstract String recordEvent(int channel, long localSeconds);

	/** The device's own requests; false when it has none of that name. */
	abstract boolean serve(String cgi, Map<String, String> q, HttpExchange ex) throws IOException;

	/** The device clock: local wall time as seconds, daylight saving included, the way the app reads device times. */
	static long localSeconds() {
		long now = System.currentTimeMillis();
		return (now + java.util.TimeZone.getDefault().getOffset(now)) / 1000;
	}

	static String format(String pattern, long localSeconds) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(new Date(localSeconds * 1000));
	}

	byte[] picture(int channel, int width, int height) {
		return Media.jpeg(Media.draw(width, height, color(channel), caption(channel, localSeconds())));
	}

	static int[] size(String size) {
		if ("vga".equals(size)) return new int[] { 640, 480 };
		if ("qcif".equals(size)) return new int[] { 176, 144 };
		return new int[] { 352, 288 };
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String cgi = ex.getRequestURI().getPath().substring(1);
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			boolean open = cgi.equals("GetCameraType.cgi") || cgi.equals("GetCameraMode.cgi") || cgi.startsWith("standin/");
			if (!open && !authorized(ex)) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + name + "\"");
				ex.sendResponseHeaders(401, -1);
			} else if (!serve(cgi, q, ex) && !serveCommon(cgi, q, ex)) {
				byte[] file = files.get(cgi);
				if (file != null) send(ex, "application/octet-stream", file);
				else ex.sendResponseHeaders(404, -1);
			}
		} catch (IOException e) {
			// The client went away.
		} finally {
			ex.close();
		}
	}

	private boolean authorized(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes());
		return expected.equals(auth);
	}

	private boolean serveCommon(String cgi, Map<String, String> q, HttpExchange ex) throws IOException {
		switch (cgi) {
		case "GetCameraType.cgi":
			text(ex, cameraType());
			return true;
		case "GetMAC.cgi":
			text(ex, macReply());
			return true;
		case "GetName.cgi":
			text(ex, nameReply());
			return true;
		case "register_device.cgi":
			synchronized (phones) {
				boolean registered = phones.contains(q.get("device")) || phones.size() < MAX_PHONES;
				if (registered) phones.add(q.get("device"));
				text(ex, "{\"registered\":" + registered + ",\"message\":\"" + (registered ? "ok" : "device full") + "\"}");
			}
			return true;
		case "deregister_device.cgi":
			synchronized (phones) {
				phones.remove(q.get("device"));
			}
			text(ex, "{\"registered\":false,\"message\":\"deregistered\"}");
			return true;
		case "get_push.cgi":
			String clip = clips.get(q.get("push") + (q.containsKey("ch") ? "_" + q.get("ch") : ""));
			text(ex, "{<video>:<" + (clip == null ? "NONE" : clip) + ">}");
			return true;
		case "GetData.cgi":
			int[] size = size(q.get("Size"));
			mjpeg(ex, q.containsKey("CH") ? Integer.parseInt(q.get("CH")) - 1 : 0, size[0], size[1]);
			return true;
		case "standin/event.cgi":
			int channel = q.containsKey("ch") ? Integer.parseInt(q.get("ch")) : 0;
			text(ex, raiseEvent(channel, "alarm".equals(q.get("type"))));
			return true;
		default:
			return false;
		}
	}

	/**
	 * An event now on the channel: a clip is recorded, the device's logs get it, and each phone
	 * registered for push gets it from the push server. Returns the push code.
	 */
	public String raiseEvent(int channel, boolean alarm) {
		long now = localSeconds();
		String code;
		synchronized (this) {
			code = Integer.toString(++mEvents);
		}
		String clip = recordEvent(channel, now);
		boolean dvr = this instanceof Dvr;
		if (clip != null) clips.put(code + (dvr ? "_" + channel : ""), clip);
		logEvent(channel, now, alarm);
		String event = "{\"mac\":\"" + mac + "\",\"name\":\"" + name + "\",\"time\":\"" + format("yyyy-MM-dd HH:mm:ss", now)
				+ "\",\"push\":\"" + code + "\"" + (dvr ? ",\"ch\":\"" + channel + "\"" : "") + "}";
		synchronized (phones) {
			for (String phone : phones) push.report(phone, event);
		}
		return event;
	}

	void logEvent(int channel, long localSeconds, boolean alarm) {
	}

	/** multipart/x-mixed-replace JPEG parts until the client leaves. */
	private void mjpeg(HttpExchange ex, int channel, int width, int height) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		long due = System.currentTimeMillis() + FRAME_MS;
		while (true) {
			byte[] jpeg = picture(channel, width, height);
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
			out.write(jpeg);
			out.write("\r\n".getBytes());
			out.flush();
			due = pause(due);
		}
	}

	/** Sleeps until the clock reaches due and returns the next frame's due time, so a stream keeps real time. */
	static long pause(long due) {
		try {
			Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return due + FRAME_MS;
	}

	static String xml(String... keyValues) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<Setting>\n");
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			xml.append("  <").append(keyValues[i]).append('>').append(keyValues[i + 1]).append("</").append(keyValues[i]).append(">\n");
		}
		return xml.append("</Setting>\n").toString();
	}

	static void text(HttpExchange ex, String body) throws IOException {
		send(ex, "text/html", body.getBytes("UTF-8"));
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	/** A Hunt stream packet header: magic, type at byte 5, payload length << 1 at bytes 12-15. */
	static byte[] huntHeader(boolean ipcam, int type, int length) {
		byte[] h = new byte[20];
		byte[] magic = ipcam ? new byte[] { 0x33, 0x32, 0x39, 0x37 } : new byte[] { 0x03, 0x02, 0x09, 0x07 };
		System.arraycopy(magic, 0, h, 0, 4);
		h[5] = (byte) type;
		int packed = length << 1;
		for (int i = 0; i < 4; i++) h[12 + i] = (byte) (packed >> (8 * i));
		return h;
	}
}
