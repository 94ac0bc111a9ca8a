/*
 * A trim control showing a value on a seek bar that ignores touch. Two buttons and two extra views
 * move the value down or up by two per tap, play the notification sound unless the new value is
 * 128, and push it to the bar. Every progress change is reported to the registered ICallBack.
 * initValue must run before initView, because the orientation it reads picks the layout. pos
 * mirrors the bar, and the bar's change listener writes the clamped progress back into it.
 */
package com.lanvaria.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanvaria.bluetoothcar.R;

public class MicroTrimView extends LinearLayout {
	private static final String TAG = "MicroTrimView_TAG";
	private boolean isHorizontal;
	private SeekBar seekBar;
	private ImageButton subBtn,addBtn;
	private int mPos;
	private int pos;  
	private int position = 127; 	
	private int ctrlY = 127;       
    private int minRange=0;
    private int maxRange=255; 
    private Context mContext;
    private View vsub,vadd;
    private String title = "";
    private ImageView bg;
    /**
     * Gets every progress change, whether from a tap, setPosition or a clamp; while null, changes
     * go unreported.
     */
    private ICallBack iCallBack = null;
    
    public interface ICallBack {
        public void onClickButton(int mPos);
    }
	
	/**
	 * Skips initValue, so isHorizontal stays false and the vertical layout is used with max 255
	 * and progress 127.
	 */
	public MicroTrimView(Context context) {
		super(context);
		mContext = context;
		initView(mContext);
	}
	public MicroTrimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initValue(attrs);
		initView(mContext);
	}
	public MicroTrimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initValue(attrs);
		initView(mContext);
	}
	/**
	 * If the position attribute is absent the start value is 128, not the field's 127.
	 */
	private void initValue(AttributeSet attrs){
		TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.RxMicroTrim);
		// styleable indices: 0 = direction, 1 = max range, 2 = position
		maxRange = typedArray.getInteger(1, 255);
		position = typedArray.getInteger(2,128);
		isHorizontal = typedArray.getBoolean(0, true);
		typedArray.recycle();
	}
	
	Ringtone mRingtone;
	/**
	 * Restarts the sound if it is still playing; does nothing when initView found no default
	 * notification sound.
	 */
	private void startAlarm(Context context) {
		if (mRingtone != null) {
			if (mRingtone.isPlaying()) mRingtone.stop();
			mRingtone.play();
		}
	}
		
	private void startAlarm1(Context context) {

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);  
		  
		if (alarmSound == null) {
		  
		    return;  
		} else {
			Ringtone ringtone = RingtoneManager.getRingtone(context, alarmSound);  
		  
		      ringtone.play();  
		}
		
	}
	
	private void initView(Context context){
		if(isHorizontal){
			View.inflate(context, R.layout.widget_rx_microtrim_h, this);
			seekBar = findViewById(R.id.seekBar);
		} else {
			View.inflate(context, R.layout.widget_rx_microtrim, this);
			seekBar = (VerticalSeekBar)findViewById(R.id.seekBar);
		}
		// Max is set before progress so that a start value above the bar's default max of 100 is
		// not clamped.
		seekBar.setMax(maxRange);
		seekBar.setProgress(position);
		pos = seekBar.getProgress();
		subBtn = findViewById(R.id.subBtn);
		addBtn = findViewById(R.id.addBtn);
		vsub = findViewById(R.id.trim_vsub);
		vadd = findViewById(R.id.trim_vadd);
		
		vsub.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(pos>0){
					pos--;
					pos--;
					if (pos != 128) {
						startAlarm(mContext);
					}
					seekBar.setProgress(pos);
				}
			}
        });
		
		vadd.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// An overshoot is clamped by the bar and fixed in pos by the change listener: with
				// max 255 and pos 254, pos becomes 256, the bar shows 255 and pos is reset to 255.
				if(pos<seekBar.getMax()){
					pos++;
					pos++;
					if (pos != 128) {
						startAlarm(mContext);
					}					
					seekBar.setProgress(pos);
				}
			}
        });
		
		subBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(pos>0){
					pos--;
					pos--;
					if (pos != 128) {
						startAlarm(mContext);
					}					seekBar.setProgress(pos);
				}
			}
        });

        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				if(pos<seekBar.getMax()){
					pos++;
					pos++;
					if (pos != 128) {
						startAlarm(mContext);
					}					
					seekBar.setProgress(pos);
				}
			}
        });
        
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser is ignored, so button taps and setPosition reach the callback too; a
				// setProgress that leaves the value unchanged fires nothing.
				pos = progress;
				if(iCallBack!=null){
					iCallBack.onClickButton(pos);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		// the bar is moved only through the buttons, never by touch
		seekBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (uri != null) {
			mRingtone = RingtoneManager.getRingtone(mContext, uri);
		}
		
	}
	public int getPosition() {
		return pos;

	}
	/**
	 * pos takes the raw value first and is corrected only if the bar's clamped progress actually
	 * changes.
	 */
	public void setPosition(int position) { 
		this.pos = position;
		seekBar.setProgress(position);
	}
	public void onClickEvent(ICallBack listener) {
        this.iCallBack = listener;
    }
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus){
		super.onWindowFocusChanged(hasWindowFocus);
		if(hasWindowFocus){
			pos = seekBar.getProgress();
		}
	}
	
	
}
