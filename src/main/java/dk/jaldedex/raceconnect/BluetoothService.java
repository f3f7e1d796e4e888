/*
 * Advertises this device over Bluetooth LE under the device id from a RaceConfig, for clients that
 * bind through BluetoothServiceBinder. onStartCommand must deliver the RaceConfig before
 * startAdvertising is called, because both advertising paths read the device id and the service
 * UUID from it. On Android O and later an advertising set is started, and its callbacks first
 * replace the advertising data and then add a scan response that carries the service UUID. Older
 * versions advertise connectably and, once advertising has started, open a GATT server whose
 * single characteristic returns the device id. stopAdvertising undoes whichever path the running
 * SDK version selects, and onDestroy calls it.
 */
package dk.jaldedex.raceconnect;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.UUID;

public class BluetoothService extends Service {
    private static String TAG = BluetoothService.class.getSimpleName();
    
    /**
     * Read once, when the class loads, from the FIRConfig value RC_CHARCS_UUID. It names the
     * legacy GATT characteristic and is compared case-insensitively when read requests arrive.
     */
    private static String characteristicUUID = FIRConfig.getStringValue("RC_CHARCS_UUID");
    /**
     * Set only on the pre-O path after advertising starts successfully; it stays null on O and
     * later, and also when openGattServer fails.
     */
    private BluetoothGattServer mBluetoothGattServer;

    /**
     * Every onBind returns this same binder, so all bound clients reach the same service instance.
     */
    private BluetoothServiceBinder mBinder = new BluetoothServiceBinder();

    public class BluetoothServiceBinder extends Binder {
        /**
         * Package-private, so only callers in this package can get the service object from the
         * binder.
         */
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Filled from the start intent in onStartCommand and null before that; it must be set before
     * startAdvertising runs, since both advertising paths read it.
     */
    private RaceConfig mRaceConfig;
    private BluetoothManager mBluetoothManager;

    /**
     * Kept so stopAdvertising can pass the same callback object back to the advertiser; each start
     * replaces the previous one.
     */
    private AdvertiseCallback mAdvertiseCallbackLegacy;
    /**
     * Same role as the legacy callback, for the advertising-set API; a null value means the O path
     * has never started.
     */
    private AdvertisingSetCallback	mAdvertisingSetCallback;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnBind");
        return super.onUnbind(intent);
    }

    /**
     * Only the BluetoothManager is fetched here; advertising waits for an explicit
     * startAdvertising call.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stopAdvertising();
    }

    /**
     * Reads the RaceConfig passed under arg_race_config. START_NOT_STICKY means the system will
     * not recreate the service after killing it until it is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.d(TAG, "onStartCommand");
        mRaceConfig = intent.getParcelableExtra("arg_race_config");

        return START_NOT_STICKY;
    }

    /**
     * Chooses the advertising API by SDK version, because the AdvertisingSet API exists only from
     * Android O.
     */
    public void startAdvertising() {
        Log.d(TAG, "startAdvertising");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            advertise_LE_1M_PHY();
        } else {
            advertise_legacy();
        }
    }

    public void stopAdvertising() {
        Log.d(TAG, "stopAdvertising");

        BluetoothLeAdvertiser leAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // Uses the same version test as startAdvertising to pick which callback to stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAdvertisingSetCallback != null) {
                leAdvertiser.stopAdvertisingSet(mAdvertisingSetCallback);
            }
        } else {
            // The GATT server is closed before advertising stops; stopServer_legacy returns early
            // when no server was ever opened.
            stopServer_legacy();
            if (mAdvertiseCallbackLegacy != null)
                leAdvertiser.stopAdvertising(mAdvertiseCallbackLegacy);
        }
    }

    private void advertise_LE_1M_PHY() {
        Log.d(TAG, "advertise_LE_1M_PHY");

        // Renames the Bluetooth adapter to the device id, which becomes the advertised name
        // through setIncludeDeviceName.
        mBluetoothManager.getAdapter().setName(mRaceConfig.getDeviceId());

        // A legacy-mode set that is scannable but not connectable: scanners can request the scan
        // response that later carries the service UUID, but they cannot connect, so this path
        // opens no GATT server.
        AdvertisingSetParameters mAdvParams = new AdvertisingSetParameters.Builder()
                .setLegacyMode(true)
                .setConnectable(false)
                .setScannable(true)
                .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                .build();

        AdvertiseData mAdvData = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .build();

        // These callbacks run in sequence: a successful start replaces the advertising data, the
        // resulting onAdvertisingDataSet installs the scan response, and onScanResponseDataSet
        // only logs.
        mAdvertisingSetCallback = new AdvertisingSetCallback() {
            @Override
            public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
                Log.i(TAG, "onAdvertisingSetStarted(): txPower:" + txPower + " , status: "+ status);
                // The data is replaced only on success, adding the transmit power level to the
                // name; on any other status the chain stops here.
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    AdvertiseData mAdvData = new AdvertiseData.Builder()
                            .setIncludeDeviceName(true)
                            .setIncludeTxPowerLevel(true)
                            .build();

                    advertisingSet.setAdvertisingData(mAdvData);
                }
            }

            @Override
            public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
                Log.i(TAG, "onAdvertisingDataSet() :status:" + status);

                // UUID.fromString throws IllegalArgumentException if the configured service UUID
                // is not in standard hyphenated form.
                ParcelUuid pUuid = new ParcelUuid(UUID.fromString(mRaceConfig.getServiceUUID()));
                AdvertiseData data = new AdvertiseData.Builder()
                        .addServiceUuid(pUuid)
                        .build();
                advertisingSet.setScanResponseData(data);
            }

            @Override
            public void onScanResponseDataSet(AdvertisingSet advertisingSet, int status) {
                Log.i(TAG, "onScanResponseDataSet(): status:" + status);
            }

            @Override
            public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
                Log.i(TAG, "onAdvertisingSetStopped():");
            }
        };

        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // The null periodic parameters and null scan response start a plain set; the scan response
        // is added later from the callbacks.
        advertiser.startAdvertisingSet(mAdvParams, mAdvData, null, null, null, mAdvertisingSetCallback);
    }

    // for SDK Version < Build.VERSION_CODES.O
    private void advertise_legacy() {
        // Same renaming as on the O path: the device id becomes the advertised name.
        mBluetoothManager.getAdapter().setName(mRaceConfig.getDeviceId());

        // Connectable, unlike the O path, because clients read the device id from the GATT server
        // that is started on success.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode( AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY )
                .setTxPowerLevel( AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .build();

        ParcelUuid pUuid = new ParcelUuid(UUID.fromString(mRaceConfig.getServiceUUID()));

        // The name and the service UUID both go into the main advertising packet, since this path
        // sets no scan response.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .addServiceUuid(pUuid)
                .build();

        // The GATT server starts only after advertising succeeds; on failure only the error code
        // is logged.
        mAdvertiseCallbackLegacy = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.d(TAG, "Advertising onStartSuccess");
                super.onStartSuccess(settingsInEffect);
                startServer_legacy();
            }

            @Override
            public void onStartFailure(int errorCode) {
                Log.e(TAG, "Advertising onStartFailure: " + errorCode );
                super.onStartFailure(errorCode);
            }
        };

        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        advertiser.startAdvertising(settings, data, mAdvertiseCallbackLegacy);
    }

    // for SDK Version < Build.VERSION_CODES.O
    private void startServer_legacy() {
        Log.d(TAG, "startServer_legacy()");

        // The only characteristic is read-only; its value is not stored here but produced for each
        // request in mGattServerCallback.
        BluetoothGattCharacteristic mCharacteristic =
        new BluetoothGattCharacteristic(UUID.fromString(characteristicUUID),
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(mRaceConfig.getServiceUUID()),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        service.addCharacteristic(mCharacteristic);

        // mGattServerCallback is passed here so that read requests reach the handler below.
        mBluetoothGattServer = mBluetoothManager.openGattServer(this, mGattServerCallback);
        if (mBluetoothGattServer == null) {
            Log.w(TAG, "Unable to create GATT server");
            return;
        }

        mBluetoothGattServer.addService(service);
    }

    // for SDK Version < Build.VERSION_CODES.O
    private void stopServer_legacy() {
        Log.d(TAG, "stopServer()");
        // The server only exists once advertising has started successfully
        if (mBluetoothGattServer == null) {
            return;
        }
        mBluetoothGattServer.clearServices();
        mBluetoothGattServer.close();
    }

    /**
     * One callback serves every connected device; connection changes are only logged.
     */
    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.i(TAG, "BluetoothDevice CONNECTED: " + device);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i(TAG, "BluetoothDevice DISCONNECTED: " + device);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {

            // UUID.toString gives lower-case hex, so the case-insensitive compare still matches a
            // configured UUID written in upper case.
            if (characteristicUUID.equalsIgnoreCase(characteristic.getUuid().toString())) {
                Log.i(TAG, "Read characteristic");
                // Answers with offset 0 and the whole device id as UTF-8 bytes, whatever offset
                // the client asked for.
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, mRaceConfig.getDeviceId().getBytes(Charset.forName("UTF-8")));
            } else {
                // Invalid characteristic
                Log.w(TAG, "Invalid Characteristic Read: " + characteristic.getUuid());
                // A read of any other characteristic gets GATT_FAILURE and no value.
                mBluetoothGattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_FAILURE, 0, null);
            }

        }

    };

}
