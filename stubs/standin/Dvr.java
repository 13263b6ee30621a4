/*
 * Part of the stand-in devices (see StandIn): a DVR whose channels stream H.264 to a limited
 * number of sessions, live or played back from a past time, with an event log.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the DVR's CGI requests for a set of named channels, each with its own pan/tilt/zoom
 * triple and alarm output. GetStream.cgi opens a session, refusing with FULL once four exist,
 * sends its ten-digit id, then loops without end, writing an H.264 packet for each channel whose
 * bit is set in the session mask, plus audio when that is on. SetCHEnable.cgi and SetTimePlay.cgi
 * look up a live session by id and change its mask, audio and playback start. During playback the
 * time shown is the start time plus the seconds since the request. Events are appended as 8-byte
 * little-endian records, which GetMobileEvent.cgi returns all at once, and event clips are
 * ten-frame AVIs stored under rec/.
 */
public class Dvr extends Device {
	public static final int MAX_SESSIONS = 4;
	public final String[] channelNames;
	public final int[][] ptz;
	public final boolean[] alarmOut;
	public final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final long mRecordStart = localSeconds();
	/** GetMobileEvent.cgi records: LE time, type, 1-based channel (0 = none), two reserved bytes. */
	private final ByteArrayOutputStream mEvents = new ByteArrayOutputStream();
	private int mSessionCount;

	public static final class Session {
		public volatile int channels;
		public volatile boolean audio;
		/** The local time the playback started from, or -1 for live video. */
		public volatile long playbackFrom = -1;
		private volatile long mPlaybackSince;
		private final Map<Integer, Media.H264> mEncoders = new ConcurrentHashMap<Integer, Media.H264>();
	}

	Dvr(String name, String mac, String account, String password, int port, PushStandIn push, String... channelNames) throws IOException {
		super(name, mac, account, password, port, push);
		this.channelNames = channelNames;
		ptz = new int[channelNames.length][3];
		alarmOut = new boolean[channelNames.length];
		log(mRecordStart, 9, 0);
	}

	@Override
	String cameraType() {
		return xml("CameraType", Integer.toString(0x020010), "VideoNum", Integer.toString(channelNames.length));
	}

	@Override
	String nameReply() {
		StringBuilder reply = new StringBuilder("dvr=" + name + "<br>");
		for (int i = 0; i < channelNames.length; i++) reply.append(i + 1).append('=').append(channelNames[i]).append("<br>");
		return reply.toString();
	}

	@Override
	String macReply() {
		return "{\"mac\":\"" + mac + "\"}";
	}

	@Override
	Color color(int channel) {
		return Color.getHSBColor(channel / (float) channelNames.length, 0.6f, 0.5f);
	}

	@Override
	String[] caption(int channel, long localSeconds) {
		boolean playback = Math.abs(localSeconds() - localSeconds) > 2;
		return new String[] { name + " CH" + (channel + 1) + " " + channelNames[channel], format("yyyy-MM-dd HH:mm:ss", localSeconds),
				"PAN " + ptz[channel][0] + " TILT " + ptz[channel][1] + " ZOOM " + ptz[channel][2], playback ? "PLAYBACK" : "LIVE" };
	}

	private synchronized void log(long localSeconds, int type, int channel) {
		byte[] record = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt((int) localSeconds)
				.put((byte) type).put((byte) channel).array();
		mEvents.write(record, 0, record.length);
	}

	@Override
	void logEvent(int channel, long localSeconds, boolean alarm) {
		log(localSeconds, alarm ? 3 : 0, channel + 1);
	}

	@Override
	String recordEvent(int channel, long localSeconds) {
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int i = 0; i < 10; i++) {
			frames.add(Media.jpeg(Media.draw(352, 288, color(channel), caption(channel, localSeconds + i * FRAME_MS / 1000))));
		}
		String path = "rec/" + localSeconds + "_" + channel + ".avi";
		files.put(path, Media.avi(frames, 352, 288, 1000 / FRAME_MS));
		return path;
	}

	@Override
	boolean serve(String cgi, Map<String, String> q, HttpExchange ex) throws IOException {
		int channel = q.containsKey("CH") ? Integer.parseInt(q.get("CH")) : q.containsKey("ch") ? Integer.parseInt(q.get("ch")) : 0;
		switch (cgi) {
		case "GetMultimedia.cgi":
			text(ex, xml("Mode", "h264"));
			return true;
		case "GetPTZ.cgi":
			text(ex, xml("PTZ_Enable", channel < 2 ? "1" : "0"));
			return true;
		case "GetRecordTime.cgi":
			text(ex, xml("record_start", Long.toString(mRecordStart), "record_end", Long.toString(localSeconds()), "record_hdd", "1"));
			return true;
		case "GetJPG.cgi":
			send(ex, "image/jpeg", picture(channel - 1, 352, 288));
			return true;
		case "GetMobileEvent.cgi":
			synchronized (this) {
				send(ex, "application/octet-stream", mEvents.toByteArray());
			}
			return true;
		case "GetStream.cgi":
			stream(ex, Integer.parseInt(q.get("Video")));
			return true;
		case "SetCHEnable.cgi":
		case "SetTimePlay.cgi":
			Session session = sessions.get(q.get("session"));
			if (session != null) configure(session, q);
			text(ex, session != null ? "OK" : "ERROR");
			return true;
		case "SetPTZ.cgi":
			ptz(channel, q.get("CMD"), q.get("POINTER"));
			text(ex, "OK");
			return true;
		case "SetIPCamRecord.cgi":
			boolean has = channel >= 0 && channel < channelNames.length;
			if (has) recordEvent(channel, localSeconds());
			text(ex, "record_status=" + (has ? 1 : 0));
			return true;
		case "GetIPCamGPIO.cgi":
			text(ex, "Output1=" + (alarmOut[channel] ? 1 : 0));
			return true;
		case "SetIPCamGPIO.cgi":
			alarmOut[channel] = "1".equals(q.get("Out1STA"));
			text(ex, "output=1");
			return true;
		default:
			return false;
		}
	}

	private final Map<String, int[]> mPresets = new ConcurrentHashMap<String, int[]>();

	private void ptz(int channel, String command, String pointer) {
		int[] p = ptz[channel];
		String preset = channel + "_" + pointer;
		if ("UP".equals(command)) p[1]++;
		else if ("DOWN".equals(command)) p[1]--;
		else if ("LEFT".equals(command)) p[0]--;
		else if ("RIGHT".equals(command)) p[0]++;
		else if ("ZOOMIN".equals(command)) p[2]++;
		else if ("ZOOMOUT".equals(command)) p[2]--;
		else if ("HOME".equals(command)) { p[0] = 0; p[1] = 0; p[2] = 0; }
		else if ("SETPRESET".equals(command)) mPresets.put(preset, p.clone());
		else if ("GOPRESET".equals(command) && mPresets.containsKey(preset)) System.arraycopy(mPresets.get(preset), 0, p, 0, 3);
	}

	private static void configure(Session session, Map<String, String> q) {
		String enable = q.get("CH_ENABLE");
		if (enable != null) {
			int channels = 0;
			for (int i = 0; i < enable.length(); i++) if (enable.charAt(i) == '1') channels |= 1 << i;
			session.channels = channels;
		}
		session.audio = "1".equals(q.get("AUDIO_ENABLE"));
		String event = q.get("EVENT");
		if (event != null && event.length() == 12) {
			// yyMMddHHmmss with the month one lower, January as 12.
			int month = Integer.parseInt(event.substring(2, 4)) % 12 + 1;
			String date = "20" + event.substring(0, 2) + String.format("%02d", month) + event.substring(4);
			try {
				java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
				format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
				session.playbackFrom = format.parse(date).getTime() / 1000;
				session.mPlaybackSince = localSeconds();
				session.mEncoders.clear();
			} catch (java.text.ParseException e) {
				session.playbackFrom = -1;
			}
		}
	}

	/** A 10-byte session id (or FULL), then DVR packets of the session's channels. */
	private void stream(HttpExchange ex, int channel) throws IOException {
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		String id;
		Session session = new Session();
		synchronized (sessions) {
			if (sessions.size() >= MAX_SESSIONS) {
				out.write("FULL      ".getBytes());
				return;
			}
			id = String.format("%010d", ++mSessionCount);
			session.channels = 1 << channel;
			sessions.put(id, session);
		}
		try {
			out.write(id.getBytes());
			long samples = 0;
			int audioPerFrame = Media.SAMPLE_RATE * FRAME_MS / 1000;
			long due = System.currentTimeMillis() + FRAME_MS;
			while (true) {
				long time = session.playbackFrom < 0 ? localSeconds() : session.playbackFrom + localSeconds() - session.mPlaybackSince;
				for (int ch = 0; ch < channelNames.length; ch++) {
					if ((session.channels & (1 << ch)) == 0) continue;
					Media.H264 encoder = session.mEncoders.get(ch);
					if (encoder == null) session.mEncoders.put(ch, encoder = new Media.H264());
					byte[] video = encoder.encode(Media.draw(320, 240, color(ch), caption(ch, time)));
					packet(out, ch, encoder.lastKey ? 0x05 : 0x01, video);
					if (session.audio) packet(out, ch, 0x02, Media.tone(samples, audioPerFrame));
				}
				samples += audioPerFrame;
				out.flush();
				due = pause(due);
			}
		} finally {
			sessions.remove(id);
		}
	}

	/** Main header (type 14), a 9-byte sub-header and a 28-byte image header, then the payload. */
	private static void packet(OutputStream out, int channel, int frameType, byte[] payload) throws IOException {
		out.write(huntHeader(false, 14, 0));
		out.write(new byte[9]);
		ByteBuffer image = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		image.putInt(12, payload.length).put(24, (byte) channel).put(25, (byte) frameType);
		out.write(image.array());
		out.write(payload);
	}
}
