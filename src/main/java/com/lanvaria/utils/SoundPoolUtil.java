/*
 * Keeps one process-wide SoundPool with three raw clips loaded at construction and plays them on
 * demand. init must run before getInstance, which returns the stored instance regardless of its
 * argument, or null if init has not run. play drops any call within 200 ms of the last clip it
 * actually played. The static enable switch silences both play and playSystemMusic.
 */
package com.lanvaria.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;

import com.lanvaria.bluetoothcar.R;

/**
 * 类说明：   声音和震动提示工具类
 */

public class SoundPoolUtil {
	
	private SoundPool soundPool;
	
	private static SoundPoolUtil soundPoolUtil;
	
	private Context mContext;
	
	/** 振动器 */
	private Vibrator mVibrator;
	
	/** 静音*/
	private int MUTE = 0;
	
	/** 震动*/
	private int VIBRATE = 1;
	
	/** 声音*/
	private int SOUND = 2;
	
	public static boolean enable=true;
	
	private long startTime=0;
	
	private  SoundPoolUtil(Context context){
		
		this.mContext = context;
		
		soundPool = new SoundPool.Builder().build();
		
		// The sound IDs returned by load are discarded; play takes its ID from the caller.
		soundPool.load(context, R.raw.button46, 1);
			
		soundPool.load(context, R.raw.photo_m, 1);

		soundPool.load(context, R.raw.button_gps, 1);
		
	}
	
	public static void init(Context context){
		
		// Later calls keep the first instance and ignore their context.
		if(soundPoolUtil==null){
			
			soundPoolUtil=new SoundPoolUtil(context);
			
		}
	}
	
	public static SoundPoolUtil getInstance(Context context){
		
		return soundPoolUtil;
		
	}
	
	/**
	 * 获取振动器并检查手机的铃声模式
     */
	public void playMusicS() {  
        
    	mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    	
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		
		int ringerMode = audioManager.getRingerMode();
		
		if (ringerMode != MUTE && ringerMode != VIBRATE) {
			
			int mode = SOUND;
			
		}
	}  
	
	/**
	 *  功能 ： 播放声音，两次播放间隔需大于200毫秒
	 *  参数 ： soundId 由SoundPool加载返回的声音ID
	 */
	public void play(int soundId){
		
		if(enable==false){
			
			return;
			
		}
		
		long time=System.currentTimeMillis();		
		
		// startTime starts at 0, so the first call always plays. It only moves when a clip plays,
		// so calls 100 ms apart play one in three, because a gap of exactly 200 ms is still
		// rejected.
		if(time-startTime>200){
			
			soundPool.play(soundId, 1, 1, 0, 0, 1);
			
			startTime=time;
			
		}			
		
	}
	
	public static void playSystemMusic(Context context){
		
		if(enable==false){
			
			return;
			
		}
		
		//获取默认提示音   
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);//TYPE_NOTIFICATION-通知提示音 TYPE_RINGTONE-铃声  
  
        // With no default notification sound set, the call does nothing.
        if(soundUri == null) {
        	
            return;
            
        }
        
        //获取Ringtone实体
        Ringtone rt = RingtoneManager.getRingtone(context, soundUri);
        
        rt.play();
        
	}
	
}
