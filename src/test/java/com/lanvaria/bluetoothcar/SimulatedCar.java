package com.lanvaria.bluetoothcar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

/**
 * The far car for the tests, played by Robolectric's Bluetooth shadows: a phone with Bluetooth LE
 * switched on, and an LE device that advertises and answers a GATT link with the car's service
 * (write 0000ae03, notify 0000ae05 in 0000ae30).
 */
class SimulatedCar {
    static final UUID SERVICE = UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ae03-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ae05-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    private BluetoothGattCharacteristic mNotify;

    SimulatedCar(Application app, String address, String name, int type, int rssi) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    /** The newest GATT link the phone opened to this car. */
    BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Answers the newest link: the car's service is found and the link comes up. */
    void acceptLink() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mNotify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mNotify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mNotify);
        shadowOf(gatt()).addDiscoverableService(service);
        shadowOf(gatt()).allowCharacteristicNotification(mNotify);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The car sends a notification on 0000ae05. */
    void send(byte... value) {
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), mNotify, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last bytes the car received (the send loop writes every 20 ms). */
    byte[] lastPacket() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }
}
