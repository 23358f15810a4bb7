/*
 * Records microphone audio to numbered AMR files on external storage and plays them back,
 * downloading missing files from a server first. beginRecord builds the file path through
 * sanitizePath and starts MediaRecorder and a single timer thread. While the static RECORD_STATE
 * is RECORD_ING, that thread adds 0.2 s to recordTime every 200 ms and posts message 0 to
 * handler once MAX_TIME is reached. The handler then ends the recording as stopRecord does and
 * also fires the timeout callback. playRecord plays a local file, or downloads it on a worker
 * thread and posts message 2 so handler starts playback.
 */
package com.fenlenor.RecordLib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("HandlerLeak")
public class RecordLib {
	private static RecordLib instance = null;
	public static RecordLib getInstance() {
		if(instance == null)
			instance = new RecordLib();
		return instance;
	}
	// 当前录音时间
	private static volatile float recordTime = 0.0f;
	/**
	 * Runs forever on recordThread; each recording tick sleeps 200 ms and adds 0.2, so a MAX_TIME
	 * of 20 takes about 100 ticks. Once the limit is hit, it posts message 0 on every pass until
	 * the handler changes RECORD_STATE. A MAX_TIME of 0 disables the limit.
	 */
	private Runnable timerLoop = new Runnable() {
		public void run() {
			while (true) {
				if (RecordLib.RECORD_STATE == RecordLib.RECORD_ING) {
					if (recordTime >= RecordLib.MAX_TIME && RecordLib.MAX_TIME != 0) {
						handler.sendEmptyMessage(0);
					} else {
						try {
							Thread.sleep(200);
							recordTime += 0.2;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};
	/**
	 * new Handler() binds to the Looper of the thread that constructs this instance, so timeout
	 * handling and playback of downloaded files run there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(RecordLib.RECORD_STATE == RecordLib.RECORD_ING){
					printLog("----------------- 录音超时");
					// Setting RECORD_ED stops the timer counting. Below MIN_TIME the state becomes
					// RECORD_NO and neither callback runs; for example, maxTime 0.5 times out near
					// 0.6 s, which is under the 1 s minimum, so nothing is uploaded.
					RecordLib.RECORD_STATE = RecordLib.RECORD_ED;
					if(recorder != null){
						printLog("recodeTime = " + recordTime);
							try {
								recorder.setOnErrorListener(null);
								recorder.stop();
						        recorder.release();
							    recorder = null;
							}catch (Exception e) {  
								printLog(e.getMessage());
							}
						if(recordTime < RecordLib.MIN_TIME)
							RecordLib.RECORD_STATE = RecordLib.RECORD_NO;
						else{
							_recordCallBack.UploadRecord(recorderPath, recorderName, recordTime);
							_recordTimeoutCallBack.RecordTimeout();
						}
						recordTime = 0.0f;
					}
				}
				break;
			case 2:
				play((String)msg.obj);
				break;
			}
		};
	};
	public interface RecordTimeoutCallBack{
		public void RecordTimeout();
	}
	
	private RecordTimeoutCallBack _recordTimeoutCallBack;
	public void setRecordTimeoutCallBack(RecordTimeoutCallBack callBack){
		_recordTimeoutCallBack = callBack;
	}
	public interface RecordCallBack{
		public void UploadRecord(String recorderPath, String recorderName, float time);
	}
	private RecordCallBack _recordCallBack;
	public void setRecordFinishedCallBack(RecordCallBack callBack){
		_recordCallBack = callBack;
	}
	public interface PlayCallBack{
		public void PlayRecordFinished(String fileName);
	}
	private PlayCallBack _playCallBack;
	public void setPlayRecordFinishedCallBack(PlayCallBack callBack){
		_playCallBack = callBack;
	}
	/**
	 * Created by the first beginRecord call and reused for every later recording.
	 */
	Thread recordThread = null;

	// 设置最大录音时间，单位秒
	private static volatile float MAX_TIME = 20.f;
	/**
	 * Minimum length in seconds that a recording needs before it is reported through
	 * RecordCallBack.
	 */
	private static float MIN_TIME = 1.f;
	/**
	 * Shared by the timer thread, the handler and the public methods; holds RECORD_NO, RECORD_ING
	 * or RECORD_ED.
	 */
	private static volatile int RECORD_STATE = 0;

	// 正在录音
	private static int RECORD_ING = 1;
	// 没有开始录音
	private static int RECORD_NO = 0;
	// 完成录音
	private static int RECORD_ED = 2;

	// 采样率
	private static int SAMPLE_RATE_IN_HZ = 8000;

	private MediaRecorder recorder;
	private String recorderPath;
	/**
	 * Name without directory or extension, e.g. "abc-3". It is passed to UploadRecord and has the
	 * same form that playRecord expects.
	 */
	private String recorderName;
	/**
	 * maxTime is in seconds, and 0 means no limit. A recording that is still running is stopped
	 * and released without any callback, and the new one counts from 0.
	 */
	public void beginRecord(String account, String serverUrl, float maxTime) {
		printLog("-------------- BeginRecord");
		if (recorder != null && RECORD_STATE == RECORD_ING) {
			recorder.setOnErrorListener(null);
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		MAX_TIME = maxTime;
		recordTime = 0.0f;
		RECORD_STATE = RECORD_ING;
		recorder = new MediaRecorder();
		String state = android.os.Environment.getExternalStorageState();
		
		// Unmounted storage and a directory that cannot be created are only logged; setup
		// continues regardless.
		if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			try {
				throw new IOException("SD Card is not mounted,It is  " + state + ".");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// 获取文件所在的目录和文件名，如果目录不存在则创建目录
		recorderPath = sanitizePath(account);
		File directory = new File(recorderPath).getParentFile();
		
		if (!directory.exists() && !directory.mkdirs()) {
			try {
				throw new IOException("Path to file could not be created");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// 设置录音源
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 设置输出格式
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		// 设置音频编码
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// 设置采样率
		recorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
		// 设置输出文件
		recorder.setOutputFile(recorderPath);
		// If prepare or start throws, the error is printed and the state becomes RECORD_NO, so
		// nothing is counted or reported.
		try {
			// 录音前准备
			recorder.prepare();
			// 清除错误事件监听器
			recorder.setOnErrorListener(null);
			// 开始录音
			recorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			RECORD_STATE = RECORD_NO;
		} catch (IOException e) {
			e.printStackTrace();
			RECORD_STATE = RECORD_NO;
		}
		// 创建计时线程
		if (recordThread == null) {
			recordThread = new Thread(timerLoop);
			recordThread.start();
		}
	}
	/**
	 * Reports the recording through UploadRecord only if at least MIN_TIME seconds were counted.
	 * Whatever happens, the state ends as RECORD_ED, even when nothing was recording, which stops
	 * the timer counting.
	 */
	public void stopRecord() {
		if (recorder != null && RECORD_STATE == RECORD_ING) {
			try {
				recorder.setOnErrorListener(null);
				recorder.stop();
				recorder.release();
				recorder = null;
				if(recordTime < MIN_TIME)
					RECORD_STATE = RECORD_NO;
				else{
					_recordCallBack.UploadRecord(recorderPath, recorderName, recordTime);
				}
				recordTime = 0.0f;
			} catch (Exception e) {
				printLog(e.getMessage());
			}
		}
		RECORD_STATE = RECORD_ED;
	}
	
	private MediaPlayer mediaPlayer;
	private static boolean playState = false;
	private String playRecordName;
	/**
	 * fileName is a record name such as "abc-3", looked up as "abc-3.amr" in the "my" directory of
	 * external storage. Setting RECORD_NO first stops the timer counting.
	 */
	public void playRecord(final String fileName,final String serverUrl){
		printLog("----------- playRecord");
		playRecordName = fileName;
		RECORD_STATE = RECORD_NO;

		final File baseDir = new File(Environment.getExternalStorageDirectory(), "my");
		final File file = new File(baseDir, fileName + ".amr");
		
		// Rejects names whose canonical path leaves baseDir, such as "../x".
		if (!isInsideDirectory(baseDir, file)) {
			printLog(fileName + " is not a valid record name");
			return;
		}
		
		// A local file starts playing at once, on the calling thread.
		if(file.exists()){
			printLog(fileName + "amr exists");
			play(file.getAbsolutePath());
		}
		
		else{
			printLog(fileName + "amr not exists");
			
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The text before the first '-' names the remote folder, so fileName "abc-3"
					// requests serverUrl/abc/abc-3.amr.
					String urlString = serverUrl + File.separator + fileName.split("-")[0] + File.separator +fileName + ".amr";
					printLog("urlString = " + urlString);
					URL url;
					try {
						url = new URL(urlString);
						URLConnection con = url.openConnection();
						InputStream is = con.getInputStream();
						byte[] bs = new byte[1024];
						int len;
						if(!file.getParentFile().exists())
							file.getParentFile().mkdir();
						file.createNewFile();
						OutputStream os = new FileOutputStream(file);
						
						while((len=is.read(bs))!=-1){
							os.write(bs,0,len);
						}
						
						os.close();
						is.close();
						Message msg = new Message();
						msg.what = 2;
						msg.obj = file.getAbsolutePath();
						// Playback is handed to handler as message 2 rather than started on this
						// worker thread. Any failure above is printed, the partial file is deleted,
						// and no message is posted.
						handler.sendMessage(msg);
					
					} catch (Exception e) {
						e.printStackTrace();
						file.delete();
					}
				}
			});
			
			thread.start();
		}
	}

	/**
	 * Toggles on playState. When nothing is playing, it starts filePath, and on completion the
	 * listener reports playRecordName. When something is playing, it stops that playback and
	 * returns without starting filePath. playState becomes true only after start succeeds.
	 */
	private void play(String filePath){
		if (!playState) {
			mediaPlayer = new MediaPlayer();
			try { 
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				mediaPlayer.start();
				playState = true;
				
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (playState) {
							mediaPlayer.stop();
							mediaPlayer.release();
							playState = false;
							_playCallBack.PlayRecordFinished(playRecordName);
						}
					}
				});
					
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!playState)
				mediaPlayer.release();
		} else {
			// Stopping playback here does not call PlayRecordFinished.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				playState = false;
			} else
				playState = false;
			mediaPlayer.release();
		}
	}
	
	
	/**
	 * Builds the next recording path and stores its name in recorderName. The persisted
	 * record_index in the "record" preferences grows by one per call: account "abc" with a stored
	 * 3 gives "abc-3", returns <external>/my/abc-3.amr and stores 4.
	 */
	@SuppressLint("CommitPrefEdits")
	private String sanitizePath(String path) {
        // 获取文件夹和文件名。
        SharedPreferences mySharedPreferences= UnityPlayer.currentActivity.getSharedPreferences("record",
        	Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        int record_index = mySharedPreferences.getInt("record_index", 0); 
        recorderName = path + "-" + record_index;
        String fileName = recorderName;
        
        record_index++;
        editor.putInt("record_index", record_index); 
        editor.commit();
                
        if (!fileName.startsWith("/")) fileName = "/" + fileName;
        // The name ends with the index, so the extension is always added: account "a.b" produces
        // "a.b-0.amr".
        fileName += ".amr";
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/my" + fileName;
    }
	
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			// The trailing separator stops a sibling such as "my2" from matching "my", and
			// canonical paths resolve "..". A path that cannot be resolved counts as outside.
			String base = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * All output goes under the log tag "Unity".
	 */
	private void printLog(String log){
		Log.i("Unity", log);
	}
}
