package com.lanvaria.bluetoothcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvaria.widget.ManualView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * The sticks and the tilt on the car screen (default settings: left hand, single channel): what
 * they put in the packets the car receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ControlActivitySticksTest {
    private SimulatedCar mCar;
    private ControlActivity mActivity;
    private byte[] mRest;

    @Before
    public void connect() throws InterruptedException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        mCar = new SimulatedCar(RuntimeEnvironment.getApplication(), "11:22:33:44:55:66", "RC-CAR", BluetoothDevice.DEVICE_TYPE_LE, -48);
        mActivity = ControlActivityTest.connect(mCar);
        mRest = mCar.lastPacket();
    }

    /** Sends one touch event at (x, y) in the stick's own coordinates and lets the send loop run. */
    private byte[] touch(View stick, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        stick.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ControlActivityTest.idle(Duration.ofMillis(40));
        return mCar.lastPacket();
    }

    @Test
    public void leftStickDrivesChannel3OnOneAxisAndSpringsBack() {
        View left = mActivity.findViewById(R.id.leftRudder);
        float cx = left.getWidth() / 2f, cy = left.getHeight() / 2f;
        assertEquals((byte) 0x80, mRest[3]);

        touch(left, MotionEvent.ACTION_DOWN, cx, cy);
        byte[] up = touch(left, MotionEvent.ACTION_MOVE, cx, 0);
        assertEquals(255, up[3] & 0xff, 2);
        assertEquals((byte) 0x80, up[4]);

        assertArrayEquals(mRest, touch(left, MotionEvent.ACTION_MOVE, left.getWidth(), cy));

        touch(left, MotionEvent.ACTION_MOVE, cx, 0);
        assertArrayEquals(mRest, touch(left, MotionEvent.ACTION_UP, cx, 0));
    }

    @Test
    public void rightStickSnapsChannel1ToItsEnds() {
        View right = mActivity.findViewById(R.id.rightRudder);
        float cy = right.getHeight() / 2f;
        touch(right, MotionEvent.ACTION_DOWN, right.getWidth() / 2f, cy);
        assertEquals((byte) 0xFF, touch(right, MotionEvent.ACTION_MOVE, right.getWidth(), cy)[1]);
        assertEquals((byte) 0x00, touch(right, MotionEvent.ACTION_MOVE, 0, cy)[1]);
    }

    @Test
    public void keyHeldThenCancelledCentresItsChannel() {
        View up = mActivity.findViewById(R.id.left_up_img);
        assertNotEquals(mRest[3], touch(up, MotionEvent.ACTION_DOWN, 1, 1)[3]);
        assertArrayEquals(mRest, touch(up, MotionEvent.ACTION_CANCEL, 1, 1));
    }

    @Test
    public void rightHandClassicKeysGiveWayToTheLeftDrawingStick() {
        ManualView manual = mActivity.findViewById(R.id.manualView);
        manual.setRight(true);
        manual.setClassicalMode(true);
        manual.setDrawLineEnable(true);
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.righthand_classic_left_layout).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.righthand_classic_right_layout).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.leftRudder).getVisibility());
    }

    @Test
    public void tiltMovesChannels1And3OnlyWhileGravityIsOn() {
        SensorManager sensors = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mActivity.findViewById(R.id.con_motion).performClick();
        for (int i = 0; i < 16; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{3f, 5f, 7f}).build());
        }
        ControlActivityTest.idle(Duration.ofMillis(40));
        byte[] tilted = mCar.lastPacket();
        assertNotEquals(mRest[1], tilted[1]);
        assertNotEquals(mRest[3], tilted[3]);

        mActivity.findViewById(R.id.con_motion).performClick();
        ControlActivityTest.idle(Duration.ofMillis(40));
        byte[] off = mCar.lastPacket();
        for (int i = 1; i <= 4; i++) {
            assertEquals((byte) 0x80, off[i]);
        }
    }
}
