/*
 * Part of the stand-in devices (see StandIn): an IP camera with PTZ, an alarm output and, when it
 * has one, an SD card on which it records stills, motion frame folders and clips.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the camera's CGI requests from its own fields: pan, tilt and zoom with presets, the
 * alarm output and, when sdCard is set, an in-memory card. record() draws JPEG frames captioned
 * with the name and time and stores a still, a ten-frame AVI or a five-frame motion folder under
 * sd/date/HHmmss plus the type letter, moving the second forward until the name is free; it then
 * lists the entry by date for GetPlayBack.cgi. GetStream.cgi writes Hunt packets without end, each
 * H.264 or QCIF JPEG video packet followed by a tone, and pause() keeps them in real time. A
 * request this class does not know returns false, so the shared Device handling takes over.
 */
public class Camera extends Device {
	public final boolean sdCard;
	public volatile int pan, tilt, zoom = 1;
	public volatile boolean alarmOut;
	/** Off, GetStream.cgi answers 404 and GetData.cgi a text reply, as firmware without them. */
	public volatile boolean huntStream = true, motionJpeg = true;
	private final Map<Integer, int[]> mPresets = new ConcurrentHashMap<Integer, int[]>();
	/** Date (yyyyMMdd) -> the paths recorded that day, oldest first. */
	private final TreeMap<String, List<String>> mSd = new TreeMap<String, List<String>>();
	/** "date_name" of a motion folder -> its frame paths. */
	private final Map<String, List<String>> mMotion = new ConcurrentHashMap<String, List<String>>();

	Camera(String name, String mac, String account, String password, int port, PushStandIn push, boolean sdCard) throws IOException {
		super(name, mac, account, password, port, push);
		this.sdCard = sdCard;
		if (sdCard) {
			// What the card holds when the camera starts: yesterday's noon still, then a still,
			// a motion folder and a clip of now.
			long now = localSeconds();
			record((now / 86400 - 1) * 86400 + 12 * 3600, 's', "jpg");
			record(now, 's', "jpg");
			record(now, 'a', null);
			record(now, 'n', "avi");
		}
	}

	@Override
	String cameraType() {
		return xml("CameraType", "170", "VideoNum", "1");
	}

	@Override
	String nameReply() {
		return "name=" + name + "<br>";
	}

	@Override
	String macReply() {
		return "LMAC_address=" + mac + "<br>";
	}

	@Override
	Color color(int channel) {
		return new Color(0x1E5A8C);
	}

	@Override
	String[] caption(int channel, long localSeconds) {
		return new String[] { name, format("yyyy-MM-dd HH:mm:ss", localSeconds),
				"PAN " + pan + " TILT " + tilt + " ZOOM " + zoom, alarmOut ? "ALARM OUT ON" : "" };
	}

	/**
	 * Records on the SD card at the given time: a still (jpg), a clip (avi) or a motion folder of
	 * frames (no extension). Returns the path, or null without a card.
	 */
	synchronized String record(long localSeconds, char type, String extension) {
		if (!sdCard) return null;
		String date = format("yyyyMMdd", localSeconds);
		List<String> day = mSd.get(date);
		if (day == null) mSd.put(date, day = new ArrayList<String>());
		String name;
		do {
			name = format("HHmmss", localSeconds++) + type;
		} while (day.contains("sd/" + date + "/" + name + (extension == null ? "" : "." + extension)));
		String path = "sd/" + date + "/" + name + (extension == null ? "" : "." + extension);
		List<byte[]> frames = new ArrayList<byte[]>();
		int count = extension == null ? 5 : "avi".equals(extension) ? 10 : 1;
		for (int i = 0; i < count; i++) {
			long at = localSeconds - 1 + i * FRAME_MS / 1000;
			frames.add(Media.jpeg(Media.draw(352, 288, color(0), caption(0, at)[0], caption(0, at)[1], type + " #" + (i + 1))));
		}
		if (extension == null) {
			List<String> framePaths = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				String framePath = path + "/" + String.format("%04d.jpg", i + 1);
				files.put(framePath, frames.get(i));
				framePaths.add(framePath);
			}
			mMotion.put(date + "_" + name, framePaths);
		} else {
			files.put(path, "avi".equals(extension) ? Media.avi(frames, 352, 288, 1000 / FRAME_MS) : frames.get(0));
		}
		day.add(path);
		return path;
	}

	@Override
	String recordEvent(int channel, long localSeconds) {
		record(localSeconds, 'a', null);
		return record(localSeconds, 'a', "avi");
	}

	@Override
	boolean serve(String cgi, Map<String, String> q, HttpExchange ex) throws IOException {
		switch (cgi) {
		case "GetCameraMode.cgi":
			text(ex, xml("Brand", "StandIn", "CameraMode", "IPCAM-" + port()));
			return true;
		case "GetMultimedia.cgi":
			String ch = q.get("CH");
			text(ex, ch == null ? xml("Mode", "h264") : xml("Resolution", "0".equals(ch) ? "cif" : "qcif"));
			return true;
		case "GetPTZ.cgi":
			text(ex, xml("PTZModel", "1"));
			return true;
		case "GetImage.cgi":
			int[] size = size("1".equals(q.get("CH")) ? "qcif" : "cif");
			send(ex, "image/jpeg", picture(0, size[0], size[1]));
			return true;
		case "GetPlayBack.cgi":
			text(ex, playback(q));
			return true;
		case "GetStream.cgi":
			if (huntStream) stream(ex, "1".equals(q.get("Video")));
			else ex.sendResponseHeaders(404, -1);
			return true;
		case "GetData.cgi":
			if (motionJpeg) return false;
			text(ex, "Motion JPEG not supported");
			return true;
		case "SetPTZ.cgi":
			ptz(q.get("Dir"));
			text(ex, "OK");
			return true;
		case "record_to_sd.cgi":
			text(ex, "status=" + (record(localSeconds(), 'n', "avi") != null ? 1 : 0));
			return true;
		case "GetGPIO.cgi":
			text(ex, "status=" + (alarmOut ? 1 : 0));
			return true;
		case "SetGPIO.cgi":
			alarmOut = "1".equals(q.get("Out1STA"));
			text(ex, "status=1");
			return true;
		default:
			return false;
		}
	}

	private synchronized String playback(Map<String, String> q) {
		if (!sdCard) return "no sd card";
		StringBuilder reply = new StringBuilder();
		if (q.containsKey("Show")) {
			for (String date : mSd.keySet()) reply.append(date).append("<br>");
		} else if (q.containsKey("Time")) {
			List<String> day = mSd.get(q.get("Time"));
			if (day != null) for (String path : day) reply.append(path).append("<br>");
		} else {
			List<String> frames = mMotion.get(q.get("List"));
			if (frames == null) return "Format Error,Ex:List=20071212_221012m<br>";
			for (String path : frames) reply.append(path).append("<br>");
		}
		return reply.toString();
	}

	private void ptz(String dir) {
		if (dir == null) return;
		if (dir.equals("Up")) tilt++;
		else if (dir.equals("Down")) tilt--;
		else if (dir.equals("Left")) pan--;
		else if (dir.equals("Right")) pan++;
		else if (dir.equals("ZoomIn")) zoom++;
		else if (dir.equals("ZoomOut")) zoom = Math.max(1, zoom - 1);
		else if (dir.equals("Home")) { pan = 0; tilt = 0; zoom = 1; }
		else if (dir.startsWith("Preset")) mPresets.put(Integer.parseInt(dir.substring(6)), new int[] { pan, tilt, zoom });
		else if (dir.startsWith("Point") && mPresets.containsKey(Integer.parseInt(dir.substring(5)))) {
			int[] p = mPresets.get(Integer.parseInt(dir.substring(5)));
			pan = p[0]; tilt = p[1]; zoom = p[2];
		}
	}

	/** Stream 0 is H.264 (CIF), stream 1 JPEG packets (QCIF); both carry the audio. */
	private void stream(HttpExchange ex, boolean jpeg) throws IOException {
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		Media.H264 encoder = new Media.H264();
		long samples = 0;
		int audioPerFrame = Media.SAMPLE_RATE * FRAME_MS / 1000;
		long due = System.currentTimeMillis() + FRAME_MS;
		while (true) {
			if (jpeg) {
				byte[] picture = picture(0, 176, 144);
				out.write(huntHeader(true, 4, picture.length));
				out.write(picture);
			} else {
				byte[] video = encoder.encode(Media.draw(352, 288, color(0), caption(0, localSeconds())));
				out.write(huntHeader(true, encoder.lastKey ? 1 : 2, video.length));
				out.write(video);
			}
			out.write(huntHeader(true, 5, audioPerFrame));
			out.write(Media.tone(samples, audioPerFrame));
			samples += audioPerFrame;
			out.flush();
			due = pause(due);
		}
	}
}
