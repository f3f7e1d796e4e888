/*
 * Drives a Bluetooth LE heart-rate sensor from discovery to live readings and reports each step as
 * a broadcast limited to this app. Callers must call initialize() first. Scan results then arrive
 * as ACTION_SCAN_RESULT with the device, and connectLeDevice(address) opens the single GATT
 * connection held in mBluetoothGatt. The GATT callback runs a fixed chain: connect, discover
 * services, enable measurement notifications, read the battery. Each step is started from the
 * callback of the step before. Heart-rate notifications are decoded, stored through App and
 * broadcast, and onDestroy stops the scan and closes the connection.
 */
package dk.jaldedex.raceconnect;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Collections;
import java.util.UUID;

/**
 * Bound and started service for a Bluetooth LE heart-rate sensor (the standard Heart Rate and
 * Battery services): it scans, connects, subscribes to measurements, reads the battery level and
 * broadcasts what it finds to HRMFragment.
 */
public class HeartRateService extends Service {
    private static final String TAG = HeartRateService.class.getSimpleName();

    /**
     * The broadcast() method sends these actions only to this package. EXTRA_DEVICE carries a
     * BluetoothDevice on the scan, connect and disconnect intents, EXTRA_HEART_RATE carries the
     * int from decodeHeartRate, and EXTRA_BATTERY_LEVEL carries one unsigned byte as an int.
     */
    public static final String ACTION_SCAN_RESULT = "dk.jaldedex.ACTION_SCAN_RESULT";
    public static final String ACTION_GATT_CONNECTED = "dk.jaldedex.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "dk.jaldedex.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_HEART_RATE_READ = "dk.jaldedex.ACTION_HEART_RATE_READ";
    public static final String ACTION_BATTERY_LEVEL_READ = "dk.jaldedex.ACTION_BATTERY_lEVEL_READ";
    public static final String EXTRA_DEVICE = "dk.jaldedex.EXTRA_DEVICE";
    public static final String EXTRA_HEART_RATE = "dk.jaldedex.EXTRA_HEART_RATE";
    public static final String EXTRA_BATTERY_LEVEL = "dk.jaldedex.EXTRA_BATTERY_LEVEL";

    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The same binder is handed out on every bind, and clients in this process call getService()
     * on it to reach the service directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * This stays null until initialize() finds an adapter, and until then scanLeDevice and
     * connectLeDevice return without doing anything.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * This is the one open GATT client, or null: connectLeDevice replaces it, and
     * disconnectLeDevice closes and clears it.
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        HeartRateService getService() {
            return HeartRateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        scanLeDevice(false);
        disconnectLeDevice();
        super.onDestroy();
    }

    /** False when the device has no Bluetooth adapter. */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
        return mBluetoothAdapter != null;
    }

    /**
     * The callback is kept in a field because stopScan must be given the same callback object that
     * startScan received.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Intent intent = new Intent(ACTION_SCAN_RESULT);
            intent.putExtra(EXTRA_DEVICE, result.getDevice());
            broadcast(intent);
        }
    };

    /** Starts or stops a scan for devices that offer the Heart Rate service. */
    public void scanLeDevice(boolean enable) {
        // getBluetoothLeScanner() returns null while Bluetooth is off, so both starting and
        // stopping a scan then return quietly.
        BluetoothLeScanner scanner = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        if (enable) {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(HEART_RATE_SERVICE)).build();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(Collections.singletonList(filter), settings, mScanCallback);
        } else {
            scanner.stopScan(mScanCallback);
        }
    }

    public void connectLeDevice(String address) {
        if (mBluetoothAdapter == null) {
            return;
        }
        // Closing any earlier connection first keeps a single GATT client, so readings never come
        // from two sensors at once.
        disconnectLeDevice();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false the connection is attempted directly now, instead of waiting for
        // the device to appear.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
    }

    public void disconnectLeDevice() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            // After close() the client cannot be used again, and setting it to null also makes a
            // second call do nothing.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Heart Rate Measurement: bit 0 of the flags byte says whether the value is a UINT8 or a
     * little-endian UINT16.
     */
    static int decodeHeartRate(byte[] value) {
        // The data needs the flags byte plus at least one value byte, and anything shorter reads
        // as 0.
        if (value == null || value.length < 2) {
            return 0;
        }
        // With bytes 01 48 01 the 16-bit flag is set, giving 0x48 | 0x0100 = 328, while bytes 00
        // 48 give 72. If the flag is set but only two bytes arrived, the single byte is used
        // instead.
        if ((value[0] & 0x01) != 0 && value.length >= 3) {
            return (value[1] & 0xff) | ((value[2] & 0xff) << 8);
        }
        return value[1] & 0xff;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Intent intent;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intent = new Intent(ACTION_GATT_CONNECTED);
                // Discovery runs after every connect, and its result continues the chain in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intent = new Intent(ACTION_GATT_DISCONNECTED);
            } else {
                // The connecting and disconnecting states send no broadcast.
                return;
            }
            intent.putExtra(EXTRA_DEVICE, gatt.getDevice());
            broadcast(intent);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic measurement = characteristic(gatt, HEART_RATE_SERVICE, HEART_RATE_MEASUREMENT);
            if (measurement != null) {
                // This only turns on delivery on the phone's side; the sensor starts sending once
                // the descriptor below is written.
                gatt.setCharacteristicNotification(measurement, true);
                BluetoothGattDescriptor config = measurement.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (config != null) {
                    // The battery is read once this write is done: one GATT operation at a time.
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                    return;
                }
            }
            // When the measurement or its descriptor is missing, no write is pending, so the
            // battery is read at once.
            readBatteryLevel(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // This runs after the notification write whatever its status, so the battery read is
            // tried even if enabling failed.
            readBatteryLevel(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                int heartRate = decodeHeartRate(characteristic.getValue());
                // The value is stored through App before the broadcast, so it is updated even when
                // no receiver is listening.
                App.setHeartRate(heartRate);
                broadcast(new Intent(ACTION_HEART_RATE_READ).putExtra(EXTRA_HEART_RATE, heartRate));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            // Only a successful, non-empty Battery Level read is broadcast; failed reads and any
            // other characteristic are dropped.
            if (status == BluetoothGatt.GATT_SUCCESS && BATTERY_LEVEL.equals(characteristic.getUuid()) && value != null && value.length > 0) {
                broadcast(new Intent(ACTION_BATTERY_LEVEL_READ).putExtra(EXTRA_BATTERY_LEVEL, value[0] & 0xff));
            }
        }
    };

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        // The result is null when the sensor lacks either the service or the characteristic, and
        // both callers check for that.
        return (gattService != null) ? gattService.getCharacteristic(characteristic) : null;
    }

    private void readBatteryLevel(BluetoothGatt gatt) {
        BluetoothGattCharacteristic battery = characteristic(gatt, BATTERY_SERVICE, BATTERY_LEVEL);
        if (battery != null) {
            gatt.readCharacteristic(battery);
        } else {
            Log.d(TAG, "No battery level on this sensor");
        }
    }

    private void broadcast(Intent intent) {
        // Setting the package delivers the intent only to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
