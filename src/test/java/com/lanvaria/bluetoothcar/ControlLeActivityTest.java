package com.lanvaria.bluetoothcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.service.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The car screen over BleService (ControlLeActivity): a repeated connect frees the earlier GATT
 * client, and another device's link events leave the car's link alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ControlLeActivityTest {

    @Test
    public void repeatedPickFreesTheEarlierClientAndOtherDevicesLeaveTheCarLinked() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedCar car = new SimulatedCar(app, "11:22:33:44:55:66", "RC-CAR", BluetoothDevice.DEVICE_TYPE_LE, -48);
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        ControlLeActivity activity = Robolectric.buildActivity(ControlLeActivity.class).setup().get();

        // the car answers no attempt: the user picks it again
        pick(activity, car.device);
        BluetoothGatt first = car.gatt();
        pick(activity, car.device);
        assertNotSame(first, car.gatt());
        assertTrue(shadowOf(first).isClosed());

        car.acceptLink();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car.device));
        ControlActivityTest.idle(Duration.ofMillis(100));
        BluetoothGatt linked = car.gatt();
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        ControlActivityTest.idle(Duration.ofMillis(3000));

        ImageView icon = activity.findViewById(R.id.con_bluetoothcar);
        assertEquals(R.mipmap.bluetooth_press, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertSame(linked, car.gatt());
    }

    /** The user taps the icon, the new scan reports the car, and the user picks it in the dialog. */
    private static void pick(ControlLeActivity activity, BluetoothDevice device) throws InterruptedException {
        activity.findViewById(R.id.con_bluetoothcar).performClick();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -48, null);
        }
        ControlActivityTest.idle(Duration.ofMillis(100));
        // over 1 s of wall time, so the pick is not taken for a double click
        Thread.sleep(1001);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_devices_list);
        list.measure(0, 0);
        list.layout(0, 0, 600, 400);
        list.getChildAt(0).performClick();
        ControlActivityTest.idle(Duration.ofMillis(100));
    }
}
