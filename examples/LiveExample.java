/*
 * Plays and publishes the same RTMP URL in one process and prints what the player's callback
 * receives. The callback reports events, video size and first byte, and audio size and first byte.
 * The player starts receiving before the publisher sets a 4x2 size and starts publishing. Three
 * frames and three PCM buffers are pushed at 0, 40 and 80 ms, the buffered time is printed, and
 * both sides are stopped and destroyed, publisher first.
 */
import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.jni.VideoInfo;

/**
 * A player receives rtmp://localhost/live/demo, a publisher publishes there and pushes a few raw
 * frames and PCM buffers; what the player's LiveCallback is given is printed.
 */
public class LiveExample {
	public static void main(String[] args)
	{
		String url = "rtmp://localhost/live/demo";
		System.out.println(PelvadorLiveApi.GetMCSDKVersion());
		PelvadorLiveApi player = PelvadorLiveApi.getPlayInstance(), publisher = PelvadorLiveApi.getPushInstance();
		player.AddPlayerObs(new PelvadorLiveObs(new PelvadorLiveObs.LiveCallback() {
			public void notifyEvent(int what, String msg) { System.out.println("event " + what + ": " + msg); }
			public void notifyVideoData(byte[] data, int W, int H) { System.out.println("video " + W + "x" + H + ", " + data.length + " bytes, first " + data[0]); }
			public int notifyAudioData(byte[] data, int size) { System.out.println("audio " + size + " bytes, first " + data[0]); return 0; }
			public void onHardDecodeVideoData(byte[] src, int size, int W, int H, long pts) {}
			public VideoInfo insertHardDecodedData() { return null; }
		}));
		player.StartRecv(url);
		publisher.SetParam("width", 4);
		publisher.SetParam("height", 2);
		publisher.StartPublish(url);
		for (int i = 0; i < 3; i++) {
			byte[] frame = new byte[12], pcm = new byte[882];
			// Marking byte 0 with the loop index lets the printed "first" value, 0, 1 or 2, show
			// which push each callback came from.
			frame[0] = pcm[0] = (byte) i;
			publisher.PushVideoDataMs(frame, frame.length, i * 40);
			publisher.PushAudioDataMs(pcm, pcm.length, i * 40);
		}
		System.out.println("buffered: " + player.GetRealityBufferTime() + " ms");
		publisher.StopPublish();
		player.StopRecv();
		publisher.DestoryVinnyLive();
		player.DestoryVinnyLive();
	}
}
