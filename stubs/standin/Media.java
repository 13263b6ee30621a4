/*
 * Part of the stand-in devices (see StandIn): the pictures, video, audio and clips they make.
 */
package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.imageio.ImageIO;

final class Media {
	static final int SAMPLE_RATE = 8000;

	private Media() {
	}

	/** A picture of what a device's camera sees: its colour, title and the given lines. */
	static BufferedImage draw(int width, int height, Color background, String... lines) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		int size = Math.max(10, height / 12);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], size / 2, (i + 1) * size * 3 / 2);
		}
		g.dispose();
		return image;
	}

	static byte[] jpeg(BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** One H.264 stream: Annex-B access units, parameter sets with every key frame. */
	static final class H264 {
		private final H264Encoder mEncoder = H264Encoder.createH264Encoder();
		boolean lastKey;

		H264() {
			mEncoder.setKeyInterval(10);
		}

		byte[] encode(BufferedImage image) {
			int width = image.getWidth(), height = image.getHeight();
			Picture rgb = Picture.create(width, height, ColorSpace.RGB);
			byte[] data = rgb.getPlaneData(0);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int p = image.getRGB(x, y), i = 3 * (y * width + x);
					data[i] = (byte) (((p >> 16) & 0xff) - 128);
					data[i + 1] = (byte) (((p >> 8) & 0xff) - 128);
					data[i + 2] = (byte) ((p & 0xff) - 128);
				}
			}
			Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
			ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
			VideoEncoder.EncodedFrame frame = mEncoder.encodeFrame(yuv, ByteBuffer.allocate(width * height * 3));
			lastKey = frame.isKeyFrame();
			ByteBuffer out = frame.getData();
			byte[] bytes = new byte[out.remaining()];
			out.get(bytes);
			return bytes;
		}
	}

	/** G.711 u-law of a tone, count samples starting at sample number start. */
	static byte[] tone(long start, int count) {
		byte[] ulaw = new byte[count];
		for (int i = 0; i < count; i++) {
			int pcm = (int) (8000 * Math.sin(2 * Math.PI * 440 * (start + i) / SAMPLE_RATE));
			ulaw[i] = ulaw(pcm);
		}
		return ulaw;
	}

	static byte ulaw(int pcm) {
		int sign = pcm < 0 ? 0x80 : 0;
		pcm = Math.min(Math.abs(pcm), 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		return (byte) ~(sign | (exponent << 4) | ((pcm >> (exponent + 3)) & 0x0f));
	}

	/** An AVI file of Motion JPEG frames. */
	static byte[] avi(List<byte[]> frames, int width, int height, int fps) {
		ByteArrayOutputStream movi = new ByteArrayOutputStream();
		ByteBuffer index = le(16 * frames.size());
		int offset = 4;
		for (byte[] frame : frames) {
			index.put("00dc".getBytes()).putInt(0x10).putInt(offset).putInt(frame.length);
			write(movi, chunk("00dc", frame));
			offset += 8 + frame.length + (frame.length & 1);
		}
		ByteBuffer avih = le(56).putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(frames.size())
				.putInt(0).putInt(1).putInt(0).putInt(width).putInt(height);
		ByteBuffer strh = le(56).put("vidsMJPG".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1).putInt(fps)
				.putInt(0).putInt(frames.size()).putInt(0).putInt(-1).putInt(0);
		ByteBuffer strf = le(40).putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
				.put("MJPG".getBytes()).putInt(width * height * 3);
		byte[] strl = list("strl", chunk("strh", strh.array()), chunk("strf", strf.array()));
		byte[] hdrl = list("hdrl", chunk("avih", avih.array()), strl);
		byte[] body = concat("AVI ".getBytes(), hdrl, list("movi", movi.toByteArray()), chunk("idx1", index.array()));
		return chunk("RIFF", body);
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] list(String type, byte[]... parts) {
		byte[][] all = new byte[parts.length + 1][];
		all[0] = type.getBytes();
		System.arraycopy(parts, 0, all, 1, parts.length);
		return chunk("LIST", concat(all));
	}

	private static byte[] chunk(String id, byte[] data) {
		ByteBuffer b = le(8 + data.length + (data.length & 1));
		return b.put(id.getBytes()).putInt(data.length).put(data).array();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) write(out, part);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, byte[] data) {
		out.write(data, 0, data.length);
	}
}
