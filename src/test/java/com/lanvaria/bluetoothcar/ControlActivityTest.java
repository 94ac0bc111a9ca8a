package com.lanvaria.bluetoothcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jieli.jl_bt_ota.util.PreferencesHelper;
import com.lanvaria.widget.MicroTrimView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The car job: search, pick the car, connect, stream packets, battery report, reconnect on link loss.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ControlActivityTest {

    /** Opens the car screen, searches, picks the car in the dialog and lets the car accept the link. */
    static ControlActivity connect(SimulatedCar car) throws InterruptedException {
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        search(activity).getChildAt(0).performClick();
        car.acceptLink();
        idle(Duration.ofMillis(100));
        return activity;
    }

    /**
     * Taps the Bluetooth icon and returns the device dialog's list, laid out. It waits over 1 s of
     * wall time (AppUtils.isFastDoubleClick reads the real clock), so that the pick is not taken for
     * a double click on an earlier one.
     */
    static RecyclerView search(ControlActivity activity) throws InterruptedException {
        activity.findViewById(R.id.con_bluetoothcar).performClick();
        idle(Duration.ofMillis(100));
        Thread.sleep(1001);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_devices_list);
        list.measure(0, 0);
        list.layout(0, 0, 600, 400);
        return list;
    }

    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void findsConnectsDrivesAndReconnectsTheCar() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedCar car = new SimulatedCar(app, "11:22:33:44:55:66", "RC-CAR", BluetoothDevice.DEVICE_TYPE_LE, -48);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();

        RecyclerView list = search(activity);
        assertEquals(1, list.getChildCount());
        assertEquals("RC-CAR", ((TextView) list.getChildAt(0).findViewById(R.id.tv_bluetooth_name)).getText().toString());
        assertEquals("11:22:33:44:55:66", ((TextView) list.getChildAt(0).findViewById(R.id.tv_bluetooth_address)).getText().toString());
        assertEquals("-48", ((TextView) list.getChildAt(0).findViewById(R.id.tv_bluetooth_rssi)).getText().toString());

        list.getChildAt(0).performClick();
        assertNotNull(car.gatt());
        car.acceptLink();
        idle(Duration.ofMillis(100));
        ImageView icon = activity.findViewById(R.id.con_bluetoothcar);
        assertEquals(R.mipmap.bluetooth_press, shadowOf(icon.getDrawable()).getCreatedFromResId());
        byte[] packet = car.lastPacket();
        assertEquals(8, packet.length);
        assertEquals(0x66, packet[0]);

        car.send((byte) 0x66, (byte) 0x3C);
        assertEquals("60%", ((TextView) activity.findViewById(R.id.con_bat_tv)).getText().toString());
        ImageView bat = activity.findViewById(R.id.con_bat_iv);
        assertEquals(R.mipmap.bat_green_3, shadowOf(bat.getDrawable()).getCreatedFromResId());

        // a headset's link going down is not the car's
        BluetoothGatt linked = car.gatt();
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle(Duration.ofMillis(1500));
        assertEquals(R.mipmap.bluetooth_press, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertSame(linked, car.gatt());

        BluetoothGatt lost = car.gatt();
        shadowOf(car.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car.device));
        idle(Duration.ofMillis(100));
        assertEquals(app.getString(R.string.msg_disconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.bluetooth, shadowOf(icon.getDrawable()).getCreatedFromResId());
        idle(Duration.ofMillis(1000));
        assertNotSame(lost, car.gatt());
    }

    /**
     * Right hand with auto-save on, and trims saved as trim view 1 (key trim2) at 100 and trim
     * view 2 (key trim1) at 150.
     */
    static MainApplication rightHandWithSavedTrims() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.setRightMode(true);
        app.isAutoSaveParam = true;
        PreferencesHelper.getSharedPreferences(app).edit().putInt("trim2", 100).putInt("trim1", 150).commit();
        return app;
    }

    @Test
    public void rightHandTrimsComeBackWhereTheyWereSaved() {
        MainApplication app = rightHandWithSavedTrims();
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();

        assertEquals(100, ((MicroTrimView) activity.findViewById(R.id.trim_1)).getPosition());
        assertEquals(150, ((MicroTrimView) activity.findViewById(R.id.trim_2)).getPosition());
        assertEquals(100, PreferencesHelper.getSharedPreferences(app).getInt("trim2", 0));
        assertEquals(150, PreferencesHelper.getSharedPreferences(app).getInt("trim1", 0));
    }
}
