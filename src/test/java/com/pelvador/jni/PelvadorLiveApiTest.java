/*
 * Tests the native live API through its Java wrappers, after loading the native libraries once for
 * the class. A recording callback lets one test compare the exact sequence of events, frames and
 * audio that a player receives from a publisher on the same URL. Other tests check that
 * wrong-role, wrong-state and bad-URL calls return -1, that publishing sends a GET to a local HTTP
 * server, and that pixel conversions and rotations reorder tiny hand-built frames as expected.
 */
package com.pelvador.jni;

import static org.junit.Assert.*;
import static com.pelvador.jni.PelvadorLiveObs.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.pelvador.jni.PelvadorLiveApi.LiveCreateType;

public class PelvadorLiveApiTest {
	/**
	 * Turns each callback into one string in got, so a whole sequence is checked with one list
	 * comparison; the hard-decode hook always returns a 4-byte 4x4 VideoInfo, which the player
	 * reports as "video 4 4x4".
	 */
	static class Recorder implements PelvadorLiveObs.LiveCallback
	{
		final List<String> got = new ArrayList<String>();
		public void notifyEvent(int what, String msg) { got.add("event " + what + " " + msg); }
		public void notifyVideoData(byte[] data, int W, int H) { got.add("video " + data.length + " " + W + "x" + H); }
		public int notifyAudioData(byte[] data, int size) { got.add("audio " + Arrays.toString(data)); return 0; }
		public void onHardDecodeVideoData(byte[] src, int size, int W, int H, long pts) { got.add("h264 " + size + " " + W + "x" + H + " " + pts); }
		public VideoInfo insertHardDecodedData()
		{
			VideoInfo info = new VideoInfo();
			info.data = new byte[info.size = info.width = info.height = 4];
			return info;
		}
	}

	interface Conversion { void to(byte[] src, byte[] dst, int w, int h); }

	/**
	 * Narrows each int to a byte, so values above 127 wrap (235 becomes -21) and expectations can
	 * be written unsigned.
	 */
	static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/** bytes 4p to 4p+3 for each pixel p */
	static byte[] pixels(int... p)
	{
		byte[] b = new byte[p.length * 4];
		// Byte i gets pixel value times 4 plus i % 4, so pixels(0, 1) yields 0..7 and a moved
		// pixel is recognisable by its bytes.
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (p[i / 4] * 4 + i % 4);
		return b;
	}

	static byte[] convert(Conversion c, byte[] src, int size, int w, int h)
	{
		byte[] dst = new byte[size];
		c.to(src, dst, w, h);
		return dst;
	}

	/**
	 * Fills a 2x2 image of four-byte pixels with one pixel value and converts it into 6 bytes: 4
	 * luma bytes, then one chroma pair.
	 */
	static byte[] toNV21(Conversion c, int... pixel)
	{
		byte[] src = new byte[16];
		for (int i = 0; i < 16; i++)
			src[i] = (byte) pixel[i % 4];
		return convert(c, src, 6, 2, 2);
	}

	@BeforeClass
	public static void loadStandIn()
	{
		PelvadorLiveConfig.setSOInApkOutLoad();
		// The paths resolve against the working directory, so the tests must run from the
		// directory that holds the build output.
		System.load(new File("stubs/build/libvhffmpeg.so").getAbsolutePath());
		System.load(new File("stubs/build/libPelvadorLiveApi.so").getAbsolutePath());
	}

	@Test
	public void pushedStreamIsPlayed()
	{
		String url = "rtmp://localhost/live/test";
		Recorder player = new Recorder();
		PelvadorLiveApi push = PelvadorLiveApi.getPushInstance(), play = PelvadorLiveApi.getPlayInstance();
		assertEquals(0, play.AddPlayerObs(new PelvadorLiveObs(player)));
		assertEquals(0, push.AddPushObs(new PelvadorLiveObs(new Recorder())));
		push.SetParam("width", 2);
		push.SetParam("height", 2);
		assertEquals(0, play.StartRecv(url));
		assertEquals(0, push.StartPublish(url));
		// A 2x2 frame at 1.5 bytes per pixel is 6 bytes; the next push passes an 8-byte array with
		// size 6, and the player still reports 8 bytes.
		assertEquals(0, push.PushVideoData(new byte[6], 0));
		assertEquals(0, push.PushVideoDataMs(new byte[8], 6, 1000));
		byte[] pcm = { 1, 0, 0, 64 };
		assertEquals(0, push.SetVolumeAmplificateSize(2f));
		// With volume x2, the little-endian samples 1 and 16384 become 2 and 32768, which clips to
		// 32767; the player gets 2, 0, -1, 127 while the caller's array stays unchanged.
		assertEquals(0, push.PushAudioData(pcm, 2000));
		assertArrayEquals(new byte[] { 1, 0, 0, 64 }, pcm);
		assertEquals(0, push.OpenNoiseCancelling(true));
		assertEquals(0, push.PushAudioDataMs(new byte[4], 4, 2000));
		assertEquals(0, push.PushH264Data(new byte[5], 5, PelvadorLiveApi.FRAME_TYPE_I, 3000));
		assertEquals(0, push.PushAACData(new byte[3], 3, 3000));
		int buffered = play.GetRealityBufferTime();
		assertTrue(buffered > 2000 && buffered <= 3000);
		assertEquals(0, push.StopPublish());
		assertEquals(-1, push.PushH264DataTs(new byte[5], 5, PelvadorLiveApi.FRAME_TYPE_P, 3040));
		assertEquals(0, play.StopRecv());
		// The AAC push adds no entry, and the H.264 push arrives through onHardDecodeVideoData
		// with pts 3000; the later push is refused because publishing has stopped.
		assertEquals(Arrays.asList("event " + OK_WatchConnect + " " + url, "video 6 2x2", "video 8 2x2", "audio [2, 0, -1, 127]", "audio [0, 0, 0, 0]",
			"h264 5 2x2 3000", "video 4 4x4"), player.got);
	}

	@Test
	public void mistakesAreRefused()
	{
		Recorder events = new Recorder();
		PelvadorLiveObs obs = new PelvadorLiveObs(events);
		// Each instance is built from a create-type value and has one role, so calls meant for the
		// other role are refused.
		PelvadorLiveApi push = new PelvadorLiveApi(LiveCreateType.kLivePublish.getValue()), play = new PelvadorLiveApi(LiveCreateType.kLivePlayer.getValue());
		assertEquals(-1, push.AddPlayerObs(obs));
		assertEquals(-1, play.AddPushObs(obs));
		assertEquals(-1, play.SetVolumeAmplificateSize(2f));
		assertEquals(-1, push.GetRealityBufferTime());
		assertEquals(0, push.AddPushObs(obs));
		// Pushing before StartPublish fails without an event; only the two bad URLs below raise
		// ERROR_Param, each carrying its URL.
		assertEquals(-1, push.PushVideoData(new byte[6], 0));
		assertEquals(-1, push.StartPublish("http://localhost/live/test"));
		assertEquals(-1, push.StartPublish("rtmp://"));
		assertEquals(Arrays.asList("event " + ERROR_Param + " http://localhost/live/test", "event " + ERROR_Param + " rtmp://"), events.got);
		// Destroying twice is tolerated, and a destroyed publisher refuses to start.
		push.DestoryVinnyLive();
		push.DestoryVinnyLive();
		play.DestoryVinnyLive();
		assertEquals(-1, push.StartPublish("rtmp://localhost/live/test"));
	}

	@Test
	public void monitorReportReachesServer() throws Exception
	{
		final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(1);
		// Port 0 takes a free port; the handler answers 200 with no body and queues the method and
		// URI for the test to take within 10 seconds.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(200, -1);
			x.close();
			requests.add(x.getRequestMethod() + " " + x.getRequestURI());
		});
		server.start();
		PelvadorLiveApi push = new PelvadorLiveApi(LiveCreateType.kLivePublish.getValue());
		push.AddPushObs(new PelvadorLiveObs(null));
		// The monitor URL is set before publishing, and the test expects starting to publish to
		// send exactly that path and query as a GET.
		push.SetMonitorLogParam("http://127.0.0.1:" + server.getAddress().getPort() + "/log?id=1");
		push.StartPublish("rtmp://localhost/live/report");
		assertEquals("GET /log?id=1", requests.poll(10, TimeUnit.SECONDS));
		server.stop(0);
		push.DestoryVinnyLive();
	}

	@Test
	public void imagesAreConvertedAndRotated()
	{
		byte[] frame = pixels(0, 1, 2, 3, 4, 5), white = bytes(235, 235, 235, 235, 128, 128), red = bytes(82, 82, 82, 82, 240, 90);
		// frame holds bytes 0..23 (six pixels), and yuv its first 12 bytes: a 4x2 image with luma
		// 0..7 and chroma 8..11, so each swap shows only how the chroma is reordered; NV21 to
		// semi-planar, for example, swaps each pair to 9, 8, 11, 10.
		byte[] yuv = Arrays.copyOf(frame, 12);
		assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 8, 9), convert(PelvadorLiveApi::SwapYV122YuvPlanar, yuv, 12, 4, 2));
		assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 10, 8, 11, 9), convert(PelvadorLiveApi::SwapYV122SemiPlanar, yuv, 12, 4, 2));
		assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 9, 11, 8, 10), convert(PelvadorLiveApi::SwapNV212YuvPlanar, yuv, 12, 4, 2));
		assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 9, 8, 11, 10), convert(PelvadorLiveApi::SwapNV212SemiPlanar, yuv, 12, 4, 2));
		Conversion argb = PelvadorLiveApi::ConvertARGB8888ToYUV420SP, rgba = PelvadorLiveApi::ConvertRGBA8888ToYUV420SP,
			abgr = PelvadorLiveApi::ConvertABGR8888ToYUV420SP;
		for (Conversion c : new Conversion[] { argb, rgba, abgr })
			assertArrayEquals(white, toNV21(c, 255, 255, 255, 255));
		// transparent red: a wrong byte order reads another colour
		assertArrayEquals(red, toNV21(argb, 0, 255, 0, 0));
		assertArrayEquals(red, toNV21(rgba, 255, 0, 0, 0));
		assertArrayEquals(red, toNV21(abgr, 0, 0, 0, 255));
		// A 3x2 image with rows 0,1,2 and 3,4,5 becomes a 2x3 image with rows 3,0 / 4,1 / 5,2, a
		// clockwise turn.
		assertArrayEquals(pixels(3, 0, 4, 1, 5, 2), convert((s, d, w, h) -> PelvadorLiveApi.RGBARotate(s, d, w, h, 90), frame, 24, 3, 2));
		// The 2x4 luma rows 0,1 … 6,7 become rows 6,4,2,0 and 7,5,3,1, and the two chroma pairs
		// swap order.
		assertArrayEquals(bytes(6, 4, 2, 0, 7, 5, 3, 1, 10, 11, 8, 9), convert((s, d, w, h) -> PelvadorLiveApi.YUV420spRotate90(s, d, w, h, 90), yuv, 12, 2, 4));
		// Source rows are 12 bytes apart, but only 2 pixels per row are copied, so pixels 2 and 5
		// are dropped.
		assertArrayEquals(pixels(0, 1, 3, 4), convert((s, d, w, h) -> PelvadorLiveApi.ConvertABGRPlaneToData(s, d, w, h, 12, 4), frame, 16, 2, 2));
		assertArrayEquals(bytes(255, 1, 1, 255), Arrays.copyOf(convert(PelvadorLiveApi::YUV420spToRBGA, red, 16, 2, 2), 4));
	}
}
