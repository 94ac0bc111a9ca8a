/*
 * Turns phone tilt, step rhythm, compass heading and on-screen rocker moves into two channel
 * values. These are sent, with the heading and a step flag, as a MOTION_VALUE Message through
 * MsgCallback. Sensor input starts when startSensor registers the accelerometer and magnetometer,
 * and stops at finishSensor. Rocker input arrives through the RudderListener set in initView.
 * Accelerometer readings pass through two 16-sample moving averages before drawBySensor maps them
 * to channels or to a rocker position, depending on twoRockers. All inputs share the channel,
 * degree and step fields, and each sendValue reports their current state.
 */
package com.lanvaria.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvaria.bluetoothcar.R;
import com.lanvaria.interfaces.MsgCallback;
import com.lanvaria.interfaces.RudderListener;
import com.lanvaria.utils.MathUtils;

public class MotionView extends RelativeLayout {
	private boolean manualmode;
	public static final int STOP_VIDEO = 0x00020001;
	public static final int MANUAL_VALUE = 0x00020006;
	public static final int MOTION_VALUE = 0x00020005;
	public static final int CTRL_SET_VALUE = 0x00020007;
	public static final String REC_PATH = "/SKY_OF/";
	public static final String TRANSINFO = "transInfo";
	public static final String CTRLSETTING = "ctrlSetting";

	private GestureDetector mGesture = null;
	/**
	 * Scales the smoothed tilt into rocker pixels in drawBySensor; startSensor replaces it from
	 * shared preferences, with 64 as the fallback there.
	 */
	private int sensitivity_value = 32;
	private int queueLen = 16;
	private float xQueue[] = new float[queueLen];
	private float yQueue[] = new float[queueLen];
	private RockerView rockerView;
	private MsgCallback msgCallback;

	private int rockerX = 128;
	private int rockerY = 128;
	private int height = 128;
	private int power = 128;
	private int channel1 = 128;
	private int channel2 = 128;
	private int channel3 = 128;
	private int channel4 = 128;
	private byte keep6 = 0;
	private byte keep7 = 0;
	private boolean followFlag = false;
	private boolean grayFlag = false;

	private int speed;

	private Sensor aSensor, mSensor;
	float[] accelerometerValues = new float[3];
	float[] magneticFieldValues = new float[3];
	private float[] gravity;
	private float[] geomagnetic;
	private float x;
	private float y;
	private float z;
	private int accelValue;
	private int degree;
	private int time = 0;
	private SharedPreferences sp;
	private Context mContext;
	private Thread thread = null;
	private SensorManager sensorMgr;

	/**
	 * _motiveState true means the acceleration magnitude is rising; _lstValue holds the running
	 * peak or trough and _curValue the latest magnitude.
	 */
	private boolean _motiveState = true;
	private double _oriValue, _lstValue, _curValue;
	/**
	 * Set by detectStep and cleared by sendValue after a delivery, so each detected step is
	 * reported once.
	 */
	private boolean step;
	private float x_min, x_max, y_min, y_max;

	private boolean twoRockers = true;

	public MotionView(Context context) {
		super(context);
		mContext = context;
		initView(mContext);
	}

	public MotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(mContext);
	}

	public MotionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView(mContext);
	}

	private void initView(Context context) {
		initQueue();
		View.inflate(context, R.layout.view_rx_motion, this);
		rockerView = findViewById(R.id.rockerView);
		rockerView.setRudderListener(listener);
		if (thread == null)
		{
			thread = new Thread(Refresh);
			thread.start();
		}

	}

	/**
	 * The same listener is registered for both sensors at game rate; onSensorChanged tells them
	 * apart by event type.
	 */
	private void initSensor() {

		sp = mContext.getSharedPreferences(CTRLSETTING, Context.MODE_PRIVATE);
		this.sensitivity_value = sp.getInt("sensitivity", 64);

		//初始化传感器管理器对象
		sensorMgr = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);// 得到系统的传感器service

		aSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		sensorMgr.registerListener(lsn, aSensor,
				SensorManager.SENSOR_DELAY_GAME);

		sensorMgr.registerListener(lsn, mSensor,
				SensorManager.SENSOR_DELAY_GAME);

	}

	public void setGrayFlagr(boolean f) {
		grayFlag = f;
	}

	/**
	 * Counts a step as one rise-and-fall cycle with a 1.6 threshold on the magnitude. For
	 * magnitudes 9.8, 11.5, 9.7, 11.4: the peak 11.5 is tracked. Then 9.7 is 1.8 below it, so the
	 * state flips to falling and 9.7 becomes the trough in the same call. Then 11.4 is 1.7 above
	 * that, so the state flips back and step is set.
	 */
	private void detectStep(float f[]) {
		_curValue = magnitude(f[0], f[1], f[2]);
		if (this._motiveState) {
			if (_curValue >= _lstValue)
				_lstValue = _curValue;
			else if (Math.abs(_curValue - _lstValue) > 1.6) {
				_oriValue = _curValue;
				_motiveState = false;
			}
		}
		if (!this._motiveState) {
			if (_curValue <= _lstValue)
				_lstValue = _curValue;
			else if (Math.abs(_curValue - _lstValue) > 1.6) {
				_oriValue = _curValue;
				_motiveState = true;
				step = true;
			}
		}
	}

	public double magnitude(float x, float y, float z) {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public void setFollowFlag(boolean f) {
		followFlag = f;
	}

	private void count(float f[]) {
		int a = (int) (Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]) * 10);
		channel1 = 128;
		channel2 = 128;
		if (a > 105 || a < 95) {
			int i = a;
			if (a < 95)
				i = 200 - a;

			channel2 = (200 - i) * 90 / 95;
			if (a > 200)
				channel2 = 0;
			if (f[0] > 1)

				channel2 = 255 - channel2;
		}
		sendValue();
	}

	private int last_a = 0;

	private void count1(float f[]) {
		int a = (int) (Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]) * 10);

		accelValue = a;
		int i = accelValue;
		int j = accelValue;
		if (last_a < accelValue && accelValue > 105) {
			if (f[0] < -3 || f[0] > 5) {
				channel2 = (200 - accelValue) * 90 / 95;
				if (accelValue > 200)
					channel2 = 0;
				if (f[0] > 5)
					channel2 = 255 - channel2;
			}
			if (f[1] < -5) {
				channel1 = (200 - accelValue) * 90 / 95;
				if (accelValue > 200)
					channel1 = 0;
			} else if (f[1] > 5) {
				channel1 = (200 - accelValue) * 90 / 95;
				if (accelValue > 200)
					channel1 = 0;
				channel1 = 255 - channel1;
			}
			sendValue();
			last_a = accelValue;
		} else if (last_a == 0) {
			channel2 = 128;
			channel1 = 128;
			sendValue();
		}
	}

	private void count2(float f[]) {
		int a = (int) (Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]) * 10);

		accelValue = a;
		int j = 128;
		if (last_a < accelValue && accelValue > 105) {
			if (accelValue > 150) {
				j = 152;
			} else if (accelValue > 110) {
				j = 136;
			}
			if (f[0] < 1) {
				j = j / accelValue * 100;
				if (j < 0)
					j = 0;
				channel2 = j;
			} else {
				j = j * accelValue / 100;
				if (j > 255)
					j = 255;
				channel2 = j;
			}
			sendValue();
			last_a = accelValue;
		} else if (last_a == 0) {
			channel2 = 128;
			sendValue();
		}
	}

	private void calculateOrientation() {
		float[] values = new float[3];
		float[] R = new float[9];
		SensorManager.getRotationMatrix(R, null, accelerometerValues,
				magneticFieldValues);
		SensorManager.getOrientation(R, values);
		// Only the azimuth is used; pitch and roll in values[1] and values[2] are ignored.
		values[0] = (float) Math.toDegrees(values[0]);
		// Azimuth comes back from -180 to 180. Negatives are shifted to 0..359, so -90 becomes
		// 270 and -180 becomes 180.
		degree = Math.round(values[0]);
		if (degree >= -180 && degree < 0) {
			degree = 360 + degree;

		}

		sendValue();
	}

	private void drawBySensor() {
		// Dead zone: when both smoothed axes are under 0.2, the channels take the last rocker
		// values and the rocker view is reset with setRockerBack.
		if (Math.abs(x) < 0.2 && Math.abs(y) < 0.2) {
			channel1 = rockerX;
			channel2 = rockerY;
			sendValue();
			rockerView.setRockerBack();
			rockerView.postInvalidate();
			return;
		}
		float xTemp = x * sensitivity_value + rockerView.getmWheelPoint().x;
		float yTemp = y * sensitivity_value + rockerView.getmWheelPoint().y;

		// Two-rocker mode clamps the tilt point to twice the wheel centre, then scales it by 280
		// and 128. With centre x 140, sensitivity 32 and x 0.5, xTemp is 156, 156 / 280 * 128 is
		// 71.3 and channel1 becomes 71; the clamp limit 279 gives 127.
		if (twoRockers == true) {
			if (xTemp >= rockerView.getmWheelPoint().x * 2)
				xTemp = rockerView.getmWheelPoint().x * 2 - 1;
			else if (xTemp < 0)
				xTemp = 0;

			if (yTemp >= rockerView.getmWheelPoint().y * 2)
				yTemp = rockerView.getmWheelPoint().y * 2 - 1;
			else if (yTemp < 0)
				yTemp = 0;

			float ry = yTemp / 280f;
			float rx = xTemp / 280f;

			channel1 = (byte) (rx * 128);
			channel2 = (byte) (ry * 128);
			sendValue();

		} else {
			// Single-rocker mode moves the drawn rocker only when the tilt point lies within the
			// attach radius. It is placed at that point inside the wheel, or else on the wheel's
			// border. The channels carry the last rocker values, not the tilt point.
			if (MathUtils.getLength(rockerView.getmWheelPoint(), new Point(
					(int) xTemp, (int) yTemp)) <= rockerView.getAttachRadius()) {
				if (rockerView.inCircle(xTemp, yTemp)) {
					int tempX = (int) xTemp;
					int tempY = (int) yTemp;
					channel1 = rockerX;
					channel2 = rockerY;
					sendValue();
					Point point = new Point(tempX, tempY);
					rockerView.setRockerPosition(point);
					rockerView.postInvalidate();
				} else {
					Point point = MathUtils.getBorderPoint(
							rockerView.getmWheelPoint(), new Point((int) xTemp,
									(int) yTemp), rockerView.getWheelRadius());
					channel1 = rockerX;
					channel2 = rockerY;
					sendValue();
					rockerView.setRockerPosition(point);
					rockerView.postInvalidate();
				}
			}
		}
	}

	public void startSensor() {
		initSensor();
	}

	public void finishSensor() {
		// sensorMgr is set only by startSensor, so this does nothing before that call.
		if (sensorMgr != null) {
			sensorMgr.unregisterListener(lsn);
		}
	}

	SensorEventListener lsn = new SensorEventListener() {

		public void onSensorChanged(SensorEvent e) {

			if (manualmode == true)
				return;
			if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				// Tilt drives the rocker only when exactly one of grayFlag and followFlag is set,
				// and step detection runs only in follow mode. The device Y axis feeds x and the X
				// axis feeds y.
				if (followFlag != true && grayFlag == true) {
					x = xAVG(e.values[SensorManager.DATA_Y]);
					y = yAVG(e.values[SensorManager.DATA_X]);
					drawBySensor();
				}

				if (followFlag == true && grayFlag != true) {
					detectStep(e.values);
					x = xAVG(e.values[SensorManager.DATA_Y]);
					y = yAVG(e.values[SensorManager.DATA_X]);
					drawBySensor();
				}
				// Kept for calculateOrientation, which runs on each magnetometer event with the
				// latest accelerometer reading.
				accelerometerValues = e.values;
			}
			if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magneticFieldValues = e.values;
				calculateOrientation();
			}

		}

		public void onAccuracyChanged(Sensor s, int accuracy) {
		}

	};

	public void setMsgCallback(MsgCallback msgCallback) {
		this.msgCallback = msgCallback;
	}

	private void sendValue() {
		if (msgCallback != null) {
			// Each message carries both channels, the heading and the step flag; Keep6 stays 0
			// because nothing in this class assigns it.
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("Channel1", channel1);
			bundle.putInt("Channel2", channel2);
			bundle.putByte("Keep6", keep6);
			bundle.putBoolean("step", step);
			bundle.putInt("degree", degree);
			msg.what = MOTION_VALUE;
			msg.setData(bundle);
			msgCallback.onCallback(msg);
			step = false;
		}

	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	private void initQueue() {
		for (int i = 0; i < queueLen; i++)
			xQueue[i] = 0;
		for (int j = 0; j < queueLen; j++)
			yQueue[j] = 0;
	}

	// moving average over the last queueLen samples
	private float xAVG(float value) {
		// Shifts the window left by one, puts the new value at the end and divides the sum by 16.
		// The queue starts at zeros, so the average warms up: a first reading of 1.6 returns 0.1.
		float total = 0;

		for (int i = 1; i < queueLen; i++) {
			xQueue[i - 1] = xQueue[i];
			total += xQueue[i - 1];
		}
		xQueue[queueLen - 1] = value;
		total += value;
		return total / queueLen;
	}

	/**
	 * Same window for the y axis, with its own queue.
	 */
	private float yAVG(float value) {
		float total = 0;

		for (int i = 1; i < queueLen; i++) {
			yQueue[i - 1] = yQueue[i];
			total += yQueue[i - 1];
		}
		yQueue[queueLen - 1] = value;
		total += value;
		return total / queueLen;
	}

	public boolean isTwoRockers() {
		return twoRockers;
	}

	public void setTwoRockers(boolean twoRockers) {
		this.twoRockers = twoRockers;
	}

	Runnable Refresh = new Runnable() {
		public void run() {
		}
	};

	private RudderListener listener = new RudderListener() {
		@Override
		public void onSteeringWheelChanged(int action, Point point) {
			rockerX = point.x;
			rockerY = point.y;

			// In two-rocker mode the rocker position is only stored, for the dead zone; the
			// message repeats the channels last set by tilt.
			if (twoRockers == false) {
				channel1 = rockerX;
				channel2 = rockerY;
			}

			sendValue();
		}
	};

}
