/*
 * Unit checks of the rules the screens rest on, each calling one class directly with fixed input:
 * device type parsing in NodeState, choosing the high quality stream in NodeSite, sorting cameras
 * by IP, event record and playback time strings, multipart JPEG part reading, mu-law audio
 * decoding, and the zoom, pan and fit math of ContentTransformUtils. state builds a NodeState from
 * a settings table holding CameraType and, optionally, VideoNum.
 */
package com.obnonor.iProSecu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.Transformation;

import com.obnonor.android.decoder.MuLawDecoder;
import com.obnonor.iProSecu2.LiveView.TransformableContent;
import com.obnonor.iProSecu2.LogBrowser.DvrEventLog;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.iProSecu2.NodeManager.NodeState;
import com.obnonor.iProSecu2.utils.ContentTransformUtils;
import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.TimeZone;

import org.junit.Test;

/** The rules the jobs rest on: device types, sorting, event records, playback time, stream parts, audio, zoom. */
public class RulesTest extends AppTestCase {

	private static NodeState state(String cameraType, String videoNum) {
		Hashtable<String, String> setting = new Hashtable<>();
		setting.put("CameraType", cameraType);
		// VideoNum is left out when null, so in the 8 and 2 cases the channel count has to come
		// from CameraType alone.
		if (videoNum != null) setting.put("VideoNum", videoNum);
		NodeState state = new NodeState();
		state.setIPCamOrDvr(setting);
		state.setVideoNum(setting);
		return state;
	}

	@Test
	public void cameraTypeTellsCamerasVideoServersAndChannelCounts() {
		assertTrue(state(Integer.toString(0x0200AA), "1").isIPCam);
		assertEquals(8, state(Integer.toString(0x0300AA), null).getVideoNumber());
		NodeState server = state(Integer.toString(0x0200BA), null);
		assertTrue(server.isVideoServer);
		assertEquals(2, server.getVideoNumber());
		NodeState dvr = state(Integer.toString(0x020010), "4");
		assertFalse(dvr.isIPCam || dvr.isVideoServer);
		assertEquals(4, dvr.getVideoNumber());
	}

	@Test
	public void theWiderStreamIsTheHighQualityOne() {
		Hashtable<String, String> cif = new Hashtable<>(), d1 = new Hashtable<>();
		cif.put("Resolution", "cif");
		d1.put("Resolution", "d1");
		NodeSite site = new NodeSite("", "localhost", "80", "a", "b");
		// Of the two settings tables, the second, with d1 resolution, must count as the higher
		// one, so the high quality stream is index 1.
		site.setStreamHigher(cif, d1);
		assertEquals(1, site.getStream(true));
	}

	@Test
	public void sortByIpComparesTheNumbers() {
		for (String ip : new String[] { "192.168.1.10", "192.168.1.9", "10.0.0.1" }) {
			NodeSite site = new NodeSite(ip, ip, "80", "a", "b");
			site.setIpcam(1);
			pool.addIPCam(site);
		}
		pool.sortIPCam(false, 0);
		assertEquals("10.0.0.1", pool.getIPCam(0).getSite().getIp());
		assertEquals("192.168.1.9", pool.getIPCam(1).getSite().getIp());
		assertEquals("192.168.1.10", pool.getIPCam(2).getSite().getIp());
	}

	@Test
	public void eventRecordsAndPlaybackTimesReadAsTheDeviceWritesThem() {
		DvrEventLog log = new DvrEventLog(new byte[] { 0x30, (byte) 0xC2, 0x35, 0x51, 0x03, 0x02, 0, 0 });
		assertEquals(DvrEventLog.DvrEventType.ALARM, log.getType());
		assertEquals(2, log.getChannel());
		assertEquals("2013-03-05 10:00:16", log.getTimeString());
		// A type code that has no name is shown as UNKNOWN followed by its number.
		assertEquals("UNKNOWN 7", new DvrEventLog(new byte[] { 0, 0, 0, 0, 7, 0 }).getTypeString());

		TimeZone zone = TimeZone.getDefault();
		// The zone is set to UTC so the playback strings carry no offset, and the finally block
		// restores it even when an assertion fails.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			app.setDvrPlaybackTime(log.getTimeInSeconds());
			assertEquals("130205100016", app.getDvrPlaybackTimeString());
			app.setDvrPlaybackTime(1357034400);
			assertEquals("131201100000", app.getDvrPlaybackTimeString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void motionJpegPartsNeedALengthAndTheEndOfTheStreamThrows() throws Exception {
		// The first part has no Content-Length and must yield null; the second declares 3 bytes
		// and yields abc; reading past the last boundary must throw DecoderException.
		String body = "--frame\r\nContent-Type: image/jpeg\r\n\r\nxx\r\n--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 3\r\n\r\nabc\r\n--frame\r\n";
		MJStreamController controller = new MJStreamController(new ByteArrayInputStream(body.getBytes()), "--");
		assertNull(controller.getMJSequence());
		assertEquals("abc", new String(controller.getMJSequence()));
		try {
			controller.getMJSequence();
			// Reached only when no exception is thrown.
			throw new AssertionError("no end of stream");
		} catch (DecoderException expected) {
		}
	}

	@Test
	public void muLawDecodesToLinearPcm() {
		// G.711 mu-law stores bytes inverted, so 0xFF decodes to zero, 0x00 to the largest
		// negative sample and 0x80 to the largest positive one.
		assertEquals(0, MuLawDecoder.decode((byte) 0xFF));
		assertEquals(-32124, MuLawDecoder.decode((byte) 0x00));
		assertEquals(32124, MuLawDecoder.decode((byte) 0x80));
		assertEquals(-8, MuLawDecoder.decode((byte) 0x7E));
	}

	/** Content of 100 by 50 in a 200 by 200 view. */
	private static class Content implements TransformableContent {
		final Matrix matrix = new Matrix();

		public void getContentMatrix(Matrix m) { m.set(matrix); }
		public void setContentMatrix(Matrix m) { matrix.set(m); }
		public void getContentSize(RectF rect) { rect.set(0, 0, 100, 50); }
		public int getBoundaryWidth() { return 200; }
		public int getBoundaryHeight() { return 200; }
	}

	@Test
	public void zoomedContentPansWithinItsEdgesAndFitsBack() {
		Content content = new Content();
		ContentTransformUtils.scale(content, 3);
		RectF region = new RectF();
		ContentTransformUtils.getTransformedRegion(content, region);
		// The expected region is the content shown at twice its size, 200 by 100, with (200 - 100)
		// / 2 = 50 pixels left above and below.
		assertEquals(new RectF(0, 50, 200, 150), region);

		// Zooming by 2 around (0, 100) makes the content larger than the view, and the 500, 500
		// pan is then held back so that the left and top edges stop at 0.
		ContentTransformUtils.zoomBy(content, 2, 0, 100);
		ContentTransformUtils.panWithBoundary(content, 500, 500);
		ContentTransformUtils.getTransformedRegion(content, region);
		assertEquals(0, region.left, 0.01);
		assertEquals(0, region.top, 0.01);

		// Zooming out to a quarter leaves the content smaller than the view; the fit animation's
		// transformation at time 0 must restore the fitted 0, 50, 200, 150 region.
		ContentTransformUtils.zoomBy(content, 0.25f, 0, 0);
		android.view.animation.Animation fit = ContentTransformUtils.createFitBoundaryAnimation(content, 0);
		fit.start();
		Transformation t = new Transformation();
		fit.getTransformation(0, t);
		content.setContentMatrix(t.getMatrix());
		ContentTransformUtils.getTransformedRegion(content, region);
		assertEquals(new RectF(0, 50, 200, 150), region);
		// Once the content is fitted, no animation is created.
		assertNull(ContentTransformUtils.createFitBoundaryAnimation(content, 0));
	}
}
