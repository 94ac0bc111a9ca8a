/*
 * Stand-in for the BluetoothKit library's BluetoothClient, over android.bluetooth: LE search in
 * the passes of a SearchRequest (BluetoothLeScanner), one BluetoothGatt link per address with the
 * BleConnectOptions' retries and time-outs, a per-address queue that runs one GATT request at a
 * time, notify/indicate through the CCCD, and the Bluetooth state and bond broadcasts. Every
 * callback reaches the caller on the main looper.
 */
package com.inuker.bluetooth.library;

import static com.inuker.bluetooth.library.Constants.REQUEST_CANCELED;
import static com.inuker.bluetooth.library.Constants.REQUEST_FAILED;
import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.REQUEST_TIMEDOUT;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DISCONNECTED;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleReadRssiResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothClient {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A GATT request that gets no callback within this time is finished with REQUEST_TIMEDOUT, so
     * the queue of its address moves on.
     */
    private static final int REQUEST_TIMEOUT = 2000;

    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_DISCOVERING = 2;
    private static final int STATE_CONNECTED = 3;

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    /** All state is touched on the main looper only; GATT callbacks are posted here. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> mConnections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> mStatusListeners = new HashMap<>();
    private final List<BluetoothStateListener> mStateListeners = new ArrayList<>();
    private final List<BluetoothBondListener> mBondListeners = new ArrayList<>();
    private boolean isReceiverRegistered;

    private SearchResponse mSearchResponse;
    private List<Integer> mSearchDurations;
    private int mSearchPass;
    private BluetoothLeScanner mScanner;
    /** Addresses already reported in the running search. */
    private final Set<String> mFoundAddresses = new HashSet<>();

    public BluetoothClient(Context context) {
        mContext = context.getApplicationContext();
        mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isBluetoothOpened() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    // ---------------------------------------------------------------- search

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Scan results arrive on the main looper; each address once per search
            if (mSearchResponse == null || !mFoundAddresses.add(result.getDevice().getAddress())) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            mSearchResponse.onDeviceFounded(new SearchResult(result.getDevice(), result.getRssi(),
                    record != null ? record.getBytes() : new byte[0]));
        }
    };

    private final Runnable mNextPassRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanner();
            startPass();
        }
    };

    /**
     * Runs the request's scan passes one after another; a search already running is canceled
     * first.
     */
    public void search(SearchRequest request, final SearchResponse response) {
        stopSearch();
        mSearchResponse = response;
        mSearchDurations = request.getDurations();
        mSearchPass = 0;
        mFoundAddresses.clear();
        mHandler.post(() -> {
            if (mSearchResponse != response) {
                return;
            }
            response.onSearchStarted();
            startPass();
        });
    }

    /**
     * Each pass is an LE scan with no filters or settings in this stub, unlike BluetoothKit, whose
     * SearchRequest can also queue classic Bluetooth discovery passes.
     */
    private void startPass() {
        mScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (mSearchPass >= mSearchDurations.size() || mScanner == null) {
            // All passes done, or Bluetooth is off: the search ends
            SearchResponse response = mSearchResponse;
            mSearchResponse = null;
            mScanner = null;
            response.onSearchStopped();
            return;
        }
        mScanner.startScan(mScanCallback);
        mHandler.postDelayed(mNextPassRunnable, mSearchDurations.get(mSearchPass++));
    }

    private void stopScanner() {
        if (mScanner != null && isBluetoothOpened()) {
            mScanner.stopScan(mScanCallback);
        }
        mScanner = null;
    }

    public void stopSearch() {
        if (mSearchResponse == null) {
            return;
        }
        final SearchResponse response = mSearchResponse;
        mSearchResponse = null;
        mHandler.removeCallbacks(mNextPassRunnable);
        stopScanner();
        mHandler.post(response::onSearchCanceled);
    }

    // ---------------------------------------------------------------- connection

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = mStatusListeners.get(mac);
        if (list == null) {
            list = new ArrayList<>();
            mStatusListeners.put(mac, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = mStatusListeners.get(mac);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Connects and discovers the services; the response gets REQUEST_SUCCESS with the services,
     * or REQUEST_FAILED and null once the retries are used up. A connect while one is running
     * waits for the same result.
     */
    public void connect(String mac, BleConnectOptions options, final BleConnectResponse response) {
        Connection c = mConnections.get(mac);
        if (c == null) {
            c = new Connection(mBluetoothAdapter.getRemoteDevice(mac));
            mConnections.put(mac, c);
        }
        if (c.mState == STATE_CONNECTED) {
            final BleGattProfile profile = new BleGattProfile(c.mGatt.getServices());
            mHandler.post(() -> response.onResponse(REQUEST_SUCCESS, profile));
            return;
        }
        c.mConnectResponses.add(response);
        if (c.mState == STATE_IDLE) {
            c.mOptions = options;
            c.mConnectTries = 0;
            c.startConnect();
        }
    }

    public void disconnect(String mac) {
        Connection c = mConnections.get(mac);
        if (c != null) {
            c.disconnect();
        }
    }

    /**
     * Only connected or disconnected is reported in this stub, unlike BluetoothKit, which also
     * reports the connecting and disconnecting states of a link.
     */
    public int getConnectStatus(String mac) {
        Connection c = mConnections.get(mac);
        return c != null && c.mState == STATE_CONNECTED ? STATUS_CONNECTED : STATUS_DISCONNECTED;
    }

    /**
     * Tells the listeners of the address. The list is taken now, so a listener unregistered right
     * after a disconnect still hears of it.
     */
    private void dispatchStatus(final String mac, final int status, boolean later) {
        List<BleConnectStatusListener> list = mStatusListeners.get(mac);
        if (list == null) {
            return;
        }
        final List<BleConnectStatusListener> listeners = new ArrayList<>(list);
        Runnable r = () -> {
            for (BleConnectStatusListener l : listeners) {
                l.onConnectStatusChanged(mac, status);
            }
        };
        if (later) {
            mHandler.post(r);
        } else {
            r.run();
        }
    }

    /** Drops the device's GATT cache (BluetoothGatt's hidden refresh()), as apps do. */
    public void refreshCache(String mac) {
        Connection c = mConnections.get(mac);
        if (c == null || c.mGatt == null) {
            return;
        }
        try {
            BluetoothGatt.class.getMethod("refresh").invoke(c.mGatt);
        } catch (Exception e) {
            BluetoothLog.v("refreshCache: " + e);
        }
    }

    // ---------------------------------------------------------------- requests

    public void read(String mac, final UUID service, final UUID character, final BleReadResponse response) {
        addRequest(mac, Constants.TYPE_READ, gatt -> {
            BluetoothGattCharacteristic c = getCharacteristic(gatt, service, character);
            return c != null && gatt.readCharacteristic(c);
        }, (code, data) -> response.onResponse(code, (byte[]) data));
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, response);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, response);
    }

    private void write(String mac, final UUID service, final UUID character, final byte[] value,
                       final int writeType, final BleWriteResponse response) {
        addRequest(mac, Constants.TYPE_WRITE, gatt -> {
            BluetoothGattCharacteristic c = getCharacteristic(gatt, service, character);
            if (c == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeCharacteristic(c, value, writeType) == BluetoothStatusCodes.SUCCESS;
            }
            c.setWriteType(writeType);
            c.setValue(value);
            return gatt.writeCharacteristic(c);
        }, (code, data) -> response.onResponse(code));
    }

    public void readDescriptor(String mac, final UUID service, final UUID character, final UUID descriptor,
                               final BleReadResponse response) {
        addRequest(mac, Constants.TYPE_READ, gatt -> {
            BluetoothGattCharacteristic c = getCharacteristic(gatt, service, character);
            BluetoothGattDescriptor d = c != null ? c.getDescriptor(descriptor) : null;
            return d != null && gatt.readDescriptor(d);
        }, (code, data) -> response.onResponse(code, (byte[]) data));
    }

    public void writeDescriptor(String mac, final UUID service, final UUID character, final UUID descriptor,
                                final byte[] value, final BleWriteResponse response) {
        addRequest(mac, Constants.TYPE_WRITE, gatt -> {
            BluetoothGattCharacteristic c = getCharacteristic(gatt, service, character);
            BluetoothGattDescriptor d = c != null ? c.getDescriptor(descriptor) : null;
            return d != null && writeDescriptor(gatt, d, value);
        }, (code, data) -> response.onResponse(code));
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        enableNotify(mac, service, character, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, response);
    }

    public void indicate(String mac, UUID service, UUID character, BleNotifyResponse response) {
        enableNotify(mac, service, character, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, response);
    }

    /** Once the CCCD is written, the response gets every value the device sends (onNotify). */
    private void enableNotify(final String mac, final UUID service, final UUID character, final byte[] cccd,
                              final BleNotifyResponse response) {
        addRequest(mac, Constants.TYPE_NOTIFY, gatt -> setNotification(gatt, service, character, cccd),
                (code, data) -> {
                    Connection c = mConnections.get(mac);
                    if (code == REQUEST_SUCCESS && c != null) {
                        c.mNotifyResponses.put(service + "/" + character, response);
                    }
                    response.onResponse(code);
                });
    }

    public void unnotify(String mac, final UUID service, final UUID character, final BleUnnotifyResponse response) {
        Connection c = mConnections.get(mac);
        if (c != null) {
            c.mNotifyResponses.remove(service + "/" + character);
        }
        addRequest(mac, Constants.TYPE_NOTIFY,
                gatt -> setNotification(gatt, service, character, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE),
                (code, data) -> response.onResponse(code));
    }

    public void unindicate(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        unnotify(mac, service, character, response);
    }

    public void readRssi(String mac, final BleReadRssiResponse response) {
        addRequest(mac, Constants.TYPE_RSSI, BluetoothGatt::readRemoteRssi,
                (code, data) -> response.onResponse(code, (Integer) data));
    }

    /**
     * Drops the queued (not yet started) requests of the address with this type, TYPE_ALL for
     * every type; each gets REQUEST_CANCELED.
     */
    public void clearRequest(String mac, int type) {
        Connection c = mConnections.get(mac);
        if (c == null) {
            return;
        }
        Iterator<Request> it = c.mQueue.iterator();
        while (it.hasNext()) {
            final Request r = it.next();
            if (type == Constants.TYPE_ALL || r.mType == type) {
                it.remove();
                mHandler.post(() -> r.mFinisher.finish(REQUEST_CANCELED, null));
            }
        }
    }

    private void addRequest(String mac, int type, Starter starter, Finisher finisher) {
        final Request r = new Request(type, starter, finisher);
        Connection c = mConnections.get(mac);
        if (c == null || c.mState != STATE_CONNECTED) {
            mHandler.post(() -> r.mFinisher.finish(REQUEST_FAILED, null));
            return;
        }
        c.mQueue.add(r);
        c.nextRequest();
    }

    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID service, UUID character) {
        BluetoothGattService s = gatt.getService(service);
        return s != null ? s.getCharacteristic(character) : null;
    }

    private static boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor d, byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS;
        }
        d.setValue(value);
        return gatt.writeDescriptor(d);
    }

    /** Turns notifications on or off here and on the device (its CCCD). */
    private static boolean setNotification(BluetoothGatt gatt, UUID service, UUID character, byte[] cccd) {
        BluetoothGattCharacteristic c = getCharacteristic(gatt, service, character);
        if (c == null || !gatt.setCharacteristicNotification(c,
                cccd != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
        return d != null && writeDescriptor(gatt, d, cccd);
    }

    private interface Starter {
        /** Hands the request to the stack; false when it is refused. */
        boolean start(BluetoothGatt gatt);
    }

    private interface Finisher {
        void finish(int code, Object data);
    }

    private static class Request {
        final int mType;
        final Starter mStarter;
        final Finisher mFinisher;

        Request(int type, Starter starter, Finisher finisher) {
            mType = type;
            mStarter = starter;
            mFinisher = finisher;
        }
    }

    // ---------------------------------------------------------------- state and bond broadcasts

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    for (BluetoothStateListener l : new ArrayList<>(mStateListeners)) {
                        l.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                    }
                }
            } else {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                for (BluetoothBondListener l : new ArrayList<>(mBondListeners)) {
                    l.onBondStateChanged(device.getAddress(), bondState);
                }
            }
        }
    };

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        mStateListeners.add(listener);
        updateReceiver();
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        mStateListeners.remove(listener);
        updateReceiver();
    }

    public void registerBluetoothBondListener(BluetoothBondListener listener) {
        mBondListeners.add(listener);
        updateReceiver();
    }

    public void unregisterBluetoothBondListener(BluetoothBondListener listener) {
        mBondListeners.remove(listener);
        updateReceiver();
    }

    /** The receiver is registered while any state or bond listener is. */
    private void updateReceiver() {
        boolean needed = !mStateListeners.isEmpty() || !mBondListeners.isEmpty();
        if (needed && !isReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(mReceiver, filter);
        } else if (!needed && isReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
        }
        isReceiverRegistered = needed;
    }

    // ---------------------------------------------------------------- one address

    /**
     * The link to one address and its request queue. The GATT callbacks come on a binder thread
     * and are posted to the main looper; events of a gatt that is no longer the current one (an
     * earlier attempt) are ignored.
     */
    private class Connection extends BluetoothGattCallback {
        final BluetoothDevice mDevice;
        BluetoothGatt mGatt;
        int mState = STATE_IDLE;
        BleConnectOptions mOptions;
        int mConnectTries;
        int mDiscoverTries;
        final List<BleConnectResponse> mConnectResponses = new ArrayList<>();
        final LinkedList<Request> mQueue = new LinkedList<>();
        Request mCurrent;
        /** Notify/indicate responses by "service/characteristic". */
        final Map<String, BleNotifyResponse> mNotifyResponses = new HashMap<>();

        final Runnable mConnectTimeout = this::onAttemptFailed;
        final Runnable mDiscoverTimeout = this::onDiscoverFailed;
        final Runnable mRequestTimeout = () -> finishRequest(REQUEST_TIMEDOUT, null);

        Connection(BluetoothDevice device) {
            mDevice = device;
        }

        void startConnect() {
            mState = STATE_CONNECTING;
            mGatt = mDevice.connectGatt(mContext, false, this);
            if (mGatt == null) {
                onAttemptFailed();
                return;
            }
            mHandler.postDelayed(mConnectTimeout, mOptions.getConnectTimeout());
        }

        void discover() {
            if (mGatt.discoverServices()) {
                mHandler.postDelayed(mDiscoverTimeout, mOptions.getServiceDiscoverTimeout());
            } else {
                onDiscoverFailed();
            }
        }

        void onDiscoverFailed() {
            mHandler.removeCallbacks(mDiscoverTimeout);
            if (mDiscoverTries++ < mOptions.getServiceDiscoverRetry()) {
                discover();
            } else {
                onAttemptFailed();
            }
        }

        /** This attempt failed: try again while retries are left, else answer the responses. */
        void onAttemptFailed() {
            mHandler.removeCallbacks(mConnectTimeout);
            mHandler.removeCallbacks(mDiscoverTimeout);
            closeGatt();
            if (mConnectTries++ < mOptions.getConnectRetry()) {
                startConnect();
            } else {
                mState = STATE_IDLE;
                answerConnect(REQUEST_FAILED, null);
            }
        }

        void answerConnect(final int code, final BleGattProfile profile) {
            for (final BleConnectResponse response : mConnectResponses) {
                mHandler.post(() -> response.onResponse(code, profile));
            }
            mConnectResponses.clear();
        }

        /** Closes the link, fails what is pending and, if it was up, reports STATUS_DISCONNECTED. */
        void disconnect() {
            boolean wasConnected = mState == STATE_CONNECTED;
            mHandler.removeCallbacks(mConnectTimeout);
            mHandler.removeCallbacks(mDiscoverTimeout);
            mHandler.removeCallbacks(mRequestTimeout);
            if (mGatt != null) {
                mGatt.disconnect();
            }
            closeGatt();
            mState = STATE_IDLE;
            answerConnect(REQUEST_FAILED, null);
            if (mCurrent != null) {
                mQueue.addFirst(mCurrent);
                mCurrent = null;
            }
            for (final Request r : mQueue) {
                mHandler.post(() -> r.mFinisher.finish(REQUEST_FAILED, null));
            }
            mQueue.clear();
            mNotifyResponses.clear();
            if (wasConnected) {
                dispatchStatus(mDevice.getAddress(), STATUS_DISCONNECTED, true);
            }
        }

        void closeGatt() {
            if (mGatt != null) {
                mGatt.close();
                mGatt = null;
            }
        }

        /** Starts the next queued request when none is running. */
        void nextRequest() {
            while (mCurrent == null && !mQueue.isEmpty()) {
                final Request r = mQueue.poll();
                if (r.mStarter.start(mGatt)) {
                    mCurrent = r;
                    mHandler.postDelayed(mRequestTimeout, REQUEST_TIMEOUT);
                } else {
                    mHandler.post(() -> r.mFinisher.finish(REQUEST_FAILED, null));
                }
            }
        }

        void finishRequest(int code, Object data) {
            mHandler.removeCallbacks(mRequestTimeout);
            Request r = mCurrent;
            mCurrent = null;
            if (r != null) {
                r.mFinisher.finish(code, data);
            }
            if (mState == STATE_CONNECTED) {
                nextRequest();
            }
        }

        /** A GATT request's callback: finishes the running request. */
        void onResult(final BluetoothGatt gatt, final int status, final Object data) {
            mHandler.post(() -> {
                if (gatt == mGatt) {
                    finishRequest(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, data);
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (mState == STATE_CONNECTING) {
                        mHandler.removeCallbacks(mConnectTimeout);
                        mState = STATE_DISCOVERING;
                        mDiscoverTries = 0;
                        discover();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (mState == STATE_CONNECTED) {
                        disconnect();
                    } else if (mState != STATE_IDLE) {
                        onAttemptFailed();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(() -> {
                if (gatt != mGatt || mState != STATE_DISCOVERING) {
                    return;
                }
                mHandler.removeCallbacks(mDiscoverTimeout);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    onDiscoverFailed();
                    return;
                }
                mState = STATE_CONNECTED;
                // Told at once (already on the main looper), so a request a listener makes now
                // starts before any other and no clearRequest can drop it
                dispatchStatus(mDevice.getAddress(), STATUS_CONNECTED, false);
                answerConnect(REQUEST_SUCCESS, new BleGattProfile(gatt.getServices()));
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onResult(gatt, status, null);
        }

        // API 33+ delivers the value with the call; older ones in the characteristic
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            onResult(gatt, status, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            onResult(gatt, status, value != null ? value.clone() : null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onResult(gatt, status, null);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status,
                                     byte[] value) {
            onResult(gatt, status, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            onResult(gatt, status, value != null ? value.clone() : null);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            onResult(gatt, status, rssi);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            onChanged(gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null) {
                onChanged(gatt, characteristic, value.clone());
            }
        }

        /** A value the device sent: to the notify/indicate response of that characteristic. */
        void onChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] value) {
            final UUID service = characteristic.getService().getUuid();
            final UUID character = characteristic.getUuid();
            mHandler.post(() -> {
                BleNotifyResponse response = gatt == mGatt ? mNotifyResponses.get(service + "/" + character) : null;
                if (response != null) {
                    response.onNotify(service, character, value);
                }
            });
        }
    }
}
