/*
 * Robolectric tests for the drone control screen. One test checks that the manufacturer data
 * advertised under key 0x1502 follows the 8-byte control packet: first with default settings, then
 * with the stop flag set after a click, then with it cleared a second later. The expected bytes
 * come from a separate Protocol1 given the same settings, so the two packageOf8 results can be
 * compared byte for byte. The other test checks that saved right-hand trims are restored when the
 * screen opens.
 */
package com.lanvaria.bluetoothcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.lanvaria.utils.Protocol1;
import com.lanvaria.widget.MicroTrimView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.time.Duration;

/**
 * Drone control (job 5): the screen advertises the control packet as manufacturer data 0x1502,
 * and the stop button sets its flag there for about a second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ControlDronesActivityTest {

    @Test
    public void advertisesThePacketAndTheStopFlagForOneSecond() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is switched on before the activity is built.
        shadowOf(adapter).setEnabled(true);

        ControlDronesActivity activity = Robolectric.buildActivity(ControlDronesActivity.class).setup().get();
        // the send loop's first tick comes 500 ms after onResume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        // default settings: single channel, func off
        Protocol1 expected = new Protocol1();
        expected.setSendNoPer(false);
        // With this flag, channel 1 snaps to 0x00, 0x80 or 0xff, as Protocol1Test shows.
        expected.setSendNoPer1(true);
        assertArrayEquals(expected.packageOf8(), advertised(advertiser));

        activity.findViewById(R.id.drone_stop).performClick();
        // At 100 ms after the click, the roughly one-second hold has not yet ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        expected.stop();
        assertArrayEquals(expected.packageOf8(), advertised(advertiser));

        // This brings the time since the click to 1100 ms, past the hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        expected.clearFlag1();
        assertArrayEquals(expected.packageOf8(), advertised(advertiser));
    }

    @Test
    public void rightHandTrimsComeBackWhereTheyWereSaved() {
        // The expected 100 and 150 are the values this shared setup saves.
        ControlActivityTest.rightHandWithSavedTrims();
        ControlDronesActivity activity = Robolectric.buildActivity(ControlDronesActivity.class).setup().get();

        assertEquals(100, ((MicroTrimView) activity.findViewById(R.id.trim_1)).getPosition());
        assertEquals(150, ((MicroTrimView) activity.findViewById(R.id.trim_2)).getPosition());
    }

    private static byte[] advertised(ShadowBluetoothLeAdvertiser advertiser) {
        // Only the last advertisement counts, so each check sees the newest packet.
        return advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x1502);
    }
}
