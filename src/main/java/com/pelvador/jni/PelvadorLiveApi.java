/*
 * Java entry point to a native live-streaming library, with lazily created singletons for a
 * publisher and a player, each wrapping one native live object. The static block loads two native
 * libraries when PelvadorLiveConfig allows it. The constructor then calls CreateVinnyLive with the
 * type value, and finalize calls DestoryVinnyLive when the collector reclaims the object. Instance
 * methods pass URLs, parameters and media buffers to that native object, and most return an int
 * status. The static methods convert pixel formats, rotate images and report the version, and need
 * no instance.
 */
package com.pelvador.jni;

/**
 * 
 * @brief PelvaDor 直播SDK 
 *
 */
public class PelvadorLiveApi extends JniObject {
	public static final int FRAME_TYPE_HEAD = 0; //头
	public static final int FRAME_TYPE_I = 3;   //关键帧
	public static final int FRAME_TYPE_P = 4;
	public static final int FRAME_TYPE_B = 5;
	/**
	 * Each holder stays null until its getter first runs, and its static reference then keeps that
	 * instance reachable for as long as the class is loaded.
	 */
	private static PelvadorLiveApi mNativeLivePush = null;
	private static PelvadorLiveApi mNativeLivePlayer = null;
	public static PelvadorLiveApi getPushInstance()
	{
		// Double-checked creation: the outer test skips the lock once the instance exists, and the
		// inner test under the class lock stops two threads that both saw null from creating two
		// native objects.
		if(null == mNativeLivePush)
		{
			synchronized (PelvadorLiveApi.class) {
				if(null == mNativeLivePush)
				{
					// Passes 0, so this singleton is the publisher side.
					mNativeLivePush = new PelvadorLiveApi(LiveCreateType.kLivePublish.getValue());
				}
			}
		}
		return mNativeLivePush;
	}
	public static PelvadorLiveApi getPlayInstance()
	{
		if(null == mNativeLivePlayer)
		{
			synchronized (PelvadorLiveApi.class) {
				if(null == mNativeLivePlayer)
				{
					// Passes 1, so this singleton is the player side.
					mNativeLivePlayer = new PelvadorLiveApi(LiveCreateType.kLivePlayer.getValue());
				}
			}
		}
		return mNativeLivePlayer;
	}
	/**
	 * The values match the livetype codes CreateVinnyLive expects: 0 for the publisher and 1 for
	 * the player.
	 */
	public enum LiveCreateType
	{
		kLivePublish(0),kLivePlayer(1),;
		private int _value;
		LiveCreateType(int value)
		{
			_value = value;
		}
		public int getValue()
		{
			return _value;
		}
	}	

	/**
	 * Runs once when the class loads, before any native method here can be called. If
	 * setSOInApkOutLoad cleared the flag earlier, nothing is loaded here, so the libraries must
	 * already be loaded or the first native call throws UnsatisfiedLinkError.
	 */
	static
	{
		// 如果配置文件说明能够加载动态so库文件，则进行动态加载
		if (PelvadorLiveConfig.canLoadNativeSo) {
			System.loadLibrary("vhffmpeg");
			System.loadLibrary("PelvadorLiveApi");
		}
	}
	/**
	 * Public, so callers can create native live objects beyond the two singletons, each with its
	 * own CreateVinnyLive call.
	 */
	public PelvadorLiveApi(int livetype){
		CreateVinnyLive(livetype);
	}
	/**
	 * Creates no native object, because CreateVinnyLive is never called.
	 */
	private PelvadorLiveApi(){}
	/**
	 * Native release depends on when the collector runs, and the singletons stay reachable through
	 * static fields, so those two are not finalized while the class is loaded.
	 */
	@Override
	protected void finalize() throws Throwable {
		DestoryVinnyLive();
		super.finalize();
	}
	/**
	 * @brief 创建相应的直播器，注意只能保留推流器或者播放器中一个，以保证稳定性
	 * @param livetype 创建的直播器类型,,1表示的是播放器，0表示推流器
	 * @return 无
	 */
	private native void CreateVinnyLive(int livetype);
	/**
	 * @brief 只能对推流器添加obs，所有的直播事件（包括错误通知，连接通知，可获得的参数统计信息）都会被回调
	 * @param obs PelvadorLiveObs对象的实例
	 * @return 返回0添加成功，其他为失败
	 */
	public  native int AddPushObs(Object obs);
	/**
	 * @brief 只能对播放器添加obs，所有的播放事件（包括错误通知，连接通知，可获得的参数统计信息）都会被回调
	 * @param obs PelvadorLiveObs对象的实例
	 * @return 返回0添加成功，其他为失败
	 */
	public  native int AddPlayerObs(Object obs);
	public  native int SetParam(String key,int value);
	public  native int SetMonitorLogParam(String value);
	public  native int StartPublish(String url);
	public  native int StopPublish();
	public  native int StartRecv(String url);
	public  native int StopRecv();
	public  native int PushVideoData(byte[] data,int time);
	public  native int PushAudioData(byte[] data,int time);
	public  native int PushVideoDataMs(byte[] data,int size,long time);
	public  native int PushAudioDataMs(byte[] data,int size,long time);
	public  native int PushH264Data(byte[] data,int size,int type,long dts);
	public  native int PushAACData(byte[] data, int size, long time);
	public  native int PushH264DataTs(byte[] data,int size,int type,long ts);
	public  native int PushAACDataTs(byte[] data, int size, int flag, long ts);
	public  native void DestoryVinnyLive();
	
	public  native int GetRealityBufferTime();
	
	public native int SetVolumeAmplificateSize(float amplificate);
	
	//开启或者关闭噪声消除
	public native int OpenNoiseCancelling(boolean open);
		
	/**
	 * 设置日志输出WARN以上级别，仅用开发过程
	 * @param enable 是否启用
	 */
	public static native void EnableDebug(boolean enable);
	public static native String TokenTransition(String token);
	/**
	 * @brief 获取当前libPelvadorLiveApi.so 的版本信息，也是SDK的版本信息
	 * */
	public static native String GetMCSDKVersion();
	
	/**
	 * These static helpers work only on arrays the caller passes in, source first and destination
	 * second, and they touch no live object.
	 */
	public static  native void  SwapYV122YuvPlanar(byte[] i420, byte[] yuv420, int width, int height);//SDK格式转换工具
	public static  native void  SwapYV122SemiPlanar(byte[] i420, byte[] yuv420, int width, int height);
	public static  native void  SwapNV212YuvPlanar(byte[] yuv420, byte[] i420, int width, int height);
	public static  native void  SwapNV212SemiPlanar(byte[] yuv420, byte[] nv12, int width, int height);
	
	public static native void  ConvertARGB8888ToYUV420SP(byte[] argb,byte[] yuv420sp,int width,int height);
	public static native void  ConvertRGBA8888ToYUV420SP(byte[] argb,byte[] yuv420sp,int width,int height);
	public static native void  ConvertABGR8888ToYUV420SP(byte[] abgr,byte[] yuv420sp,int width,int height);
	public static native void  RGBARotate(byte []src,byte []dst, int srcWidth,int srcHeight,int degree);
	public static native void  ConvertABGRPlaneToData(byte[] src, byte[] dst, int w, int h, int rowStride, int pixelStride);
	public static native void  YUV420spRotate90(byte[] src, byte[] dst,  int w, int h,int degree);
	public static native void  YUV420spToRBGA(byte[] yuv420sp, byte[] rgba,  int w, int h);
	public static native void GLReadPixels(int x, int y, int width, int height,int type,int format);
	
}
