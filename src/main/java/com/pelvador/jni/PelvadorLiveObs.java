/*
 * Adapter to be registered through AddPushObs or AddPlayerObs, forwarding events, raw audio and
 * video, and hardware-decode data to an app-supplied LiveCallback. HTTPS_REQUEST_MSG events are
 * handled here with an asynchronous HTTP GET of the message text and never reach the callback.
 * Each forwarding method checks the callback for null, so after release() calls return fixed
 * defaults instead of throwing.
 */
package com.pelvador.jni;

/**
 * 
 * @brief PELVADOR_Live回调处理类
 *
 */
public class PelvadorLiveObs {
	
		private final static String TAG = "PelvadorLiveObs";
		/**
		* @brief 推流连接成功
		*/
		public static final int	OK_PublishConnect		=  0;
		/**
		* @brief 推流连接出错
		*/
		public static final int ERROR_PublishConnect		=  1;
		/**
		* @brief 拉流连接成功
		*/
		public static final int OK_WatchConnect				=  2;
		/**
		* @brief 拉流连接出错
		*/
		public static final int ERROR_WatchConnect			=  3;
		/**
		* @brief 开始缓冲 数据不足
		*/
		public static final int StartBuffering				=  4;
		/**
		* @brief 停止缓冲
		*/
		public static final int StopBuffering				=  5;
		/**
		* @brief 参数错误
		*/
		public static final int ERROR_Param					=  6;
		/**
		* @brief 接收错误
		*/
		public static final int ERROR_Recv					=  7;

		/**
		* @brief 发送数据错误
		*/
		public static final int ERROR_Send					=  8;


		/**
		* @brief 获得上传速度
		*/
		public static final int INFO_Speed_Upload			=  9;	
		/**
		* @brief 获得下载速度
		*/
		public static final int INFO_Speed_Download			=  10;
		/**
		* @brief 获取当前网络状态，0代表良好，1代表中等,2代表差
		*/
		public static final int INFO_NetWork_Status			=  11;
		
		/**
		* @brief 统计获得直播当前解码出的视频帧数
		*/
		public static final int INFO_Decoded_Video			=  12;
		
		/**
		* @brief 统计获得直播当前解码出的音频帧数
		*/
		public static final int INFO_Decoded_Audio			=  13;
		
		/**
		* @brief 网络异常,用于推流端检测网络质量
		*/
		public static final int Upload_Network_Exception	=  14;
		
		/**
		* @brief 网络质量回到正常状态
		*/
		public static final int Upload_Network_OK			=  15;
		
		/**
		* @brief CDN即将切换
		*/
		public static final int CDN_Start_Switch			=  16;
		
		/**
		* @brief 接收端获取当前直播使用的是音视频还是单音频
		*/
		public static final int Recv_Stream_Type			=  17;
		
		/**
		* @brief 推流时，视频队列满了，亦即视频采集速度快于编码速度
		*/
		public static final int VIDEO_QUEUE_FULL			=  18;
		
		/**
		* @brief 推流时，音频队列满了，亦即网络异常，音频发送速度大于网络发送速度
		*/
		public static final int AUDIO_QUEUE_FULL			=  19;
		
		/**
		* @brief 推流时，视频硬件编码忙状态，编码速率低于视频采集频率
		*/
		public static final int VIDEO_ENCODE_BUSY			=  20;

		/**
		* @brief 推流时，视频硬件编码状态恢复，视频正常编码
		*/
		public static final int VIDEO_ENCODE_OK			    =  21;
		
		/**
	 	* @brief 直播播放重连
	 	*/
		public static final int RECONNECTING                =  22;
		/**
	 	* @brief onCuePoint AMF
	 	*/
		public static final int ONCUEPOINT_AMF_MSG          =  23;
		
		
		
		
		/**
		* @brief 初始化音频记录时发生错误，该设备上没有此应用程序所需的音频硬件。
		*/
		public static final int AUDIO_RECORD_INIT_ERROR		=  101;

		/**
		* @brief 视频硬件解码器初始化成功
		*/
		public static final int HWDecoder_Video_Init			=  101;	
		
		/**
		* @brief 视频硬件解码器已释放
		*/
		public static final int HWDecoder_Video_Destory		=  102;
		/*
		 *Demux解包获取到Metadata数据
		 */
		public static final int DEMUX_METADATA_SUCCESS       =  201;
		/*
		 * 发送https请求
		 */
		public static final int HTTPS_REQUEST_MSG       =  202;
		

			
		/**
		 * Implemented by the app, which receives every forwarded call; the int returned by
		 * notifyAudioData is passed back unchanged through onRawAudio.
		 */
		public interface LiveCallback
		{
			
			/**
			 * @brief 通知信息
			 * @param what 消息id
			 * @param msg 通知消息
			 */
			void notifyEvent(int what,String msg);
		
			void notifyVideoData(byte[] data,int W,int H); 
			/**
			 * @brief 音频数据回调
			 * @param data 音频数据
			 * @param size 数据长度
			 */
			int 	notifyAudioData(byte[] data,int size); 	
			
			//硬件解码，返回填充好的obj
			void onHardDecodeVideoData(byte[] src,int size,int W,int H,long pts);
			//请填入可解码的信息
			VideoInfo insertHardDecodedData();
			
		}
		/**
		 * Set once by the constructor and cleared by release(); every on* method tests it before
		 * use.
		 */
		private LiveCallback mObserver = null;
		
		public PelvadorLiveObs(LiveCallback observer)
		{
			mObserver = observer;
		}
	 
		public void onEvent(int what,String msg)
		{
			// This test comes before the observer null check, so HTTPS requests are still sent
			// after release() or when no callback was given.
			if(what == HTTPS_REQUEST_MSG)
			{
				HttpRequest.httpGetAsyncRequest(msg);
				return;
			}
			if(mObserver != null)
			{
				mObserver.notifyEvent(what, msg);
			}
		}
		
		/**
		 * The size argument is dropped, because notifyVideoData receives only the buffer and its
		 * width and height.
		 */
		public void onRawVideo(byte[] data,int size,int W,int H)
		{
			if(mObserver != null)
			{
				mObserver.notifyVideoData(data, W, H); 
			}
		}
		
		public int onRawAudio(byte[] data,int size)
		{
			if(mObserver != null)
			{
				return mObserver.notifyAudioData(data, size); 
			}
			// Returns -1 when no callback is set, and a callback that itself returns -1 looks the
			// same to the caller.
			return -1;
		}
		
		public int onHWDecodeVideo(byte[] src,int size,int width,int height,long pts)
		{
			if(mObserver != null)
			{
				mObserver.onHardDecodeVideoData(src,size,width,height,pts);
			}
				// Returns 1 in every case, whether or not a callback was set.
				return 1;
		}
		
		public Object getHWDecodeVideo()
		{
			if(mObserver != null)
			{
				// Returns the callback's VideoInfo typed as Object, or null if the callback
				// returns null.
				return mObserver.insertHardDecodedData();
			}
			return null;
						
		}
		
		/**
		 * Only drops the reference; the object stays registered wherever it was added, so later
		 * callbacks take the null branches.
		 */
		public void release() {
			mObserver = null;	
		}
		
}
