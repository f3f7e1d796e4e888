/*
 * Robolectric tests of the heart-rate monitor tab, driven through shadowed Bluetooth: scans get
 * fake results, GATT callbacks are called by hand, and the tab's labels are read back after each
 * step. Before each test Bluetooth is on, location is granted and onboarding is skipped. A sensor
 * picked from the found prompts is connected, its readings shown and kept in App, then forgotten.
 * A sensor saved in preferences reconnects when the tab opens. Measurement decoding and the
 * staleness of a stored heart rate are checked directly.
 */
package dk.jaldedex.raceconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HrmTest extends TestSupport {
    /**
     * One shadowed adapter serves every helper, so devices from sensor() and scanners in found()
     * belong to the same radio.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void phone() {
        shadowOf(adapter).setEnabled(true);
        grantLocation();
        skipOnboarding();
    }

    private static MainActivity openHrm() {
        // Logs in a tracker whose event has an HRM tab; settle lets the tab's fragment come up
        // before its views are read.
        MainActivity main = TestSupport.login("B234567");
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_hrm);
        TestSupport.settle();
        return main;
    }

    private BluetoothDevice sensor(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The radio reports a sensor to every running scan. */
    private void found(BluetoothDevice device) {
        // Each scan callback registered on the scanner gets the result, so a scan started by the
        // tab sees the device; with no scan running nothing is delivered.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(device, null, -50, 0));
        }
        TestSupport.settle();
    }

    private interface ScanSettingsCallbackType {
        int ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }

    private static BluetoothGattCharacteristic characteristic(java.util.UUID uuid, byte... value) {
        // Notify and read properties with no permissions; setValue gives the callback the raw
        // bytes to decode.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, 0);
        characteristic.setValue(value);
        return characteristic;
    }

    /** A text in the HRM tab, whose ids the status tab shares. */
    private static String text(MainActivity main, int id) {
        // requireView throws if the fragment tagged "4" has no view yet, so the HRM tab must have
        // been shown first.
        View tab = main.getSupportFragmentManager().findFragmentByTag("4").requireView();
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity main, int button) {
        // Presses a button on the newest alert, such as DialogInterface.BUTTON_POSITIVE, then lets
        // the resulting work run.
        TestSupport.latestAlert().getButton(button).performClick();
        TestSupport.settle();
    }

    @Test
    public void sensorIsFoundConnectedReadAndForgotten() {
        MainActivity main = openHrm();
        assertEquals("No sensor connected", text(main, R.id.status_label));
        main.findViewById(R.id.hrm_button).performClick();
        TestSupport.settle();
        assertEquals("Searching", text(main, R.id.sensor_status));
        assertEquals("Cancel Search", text(main, R.id.hrm_button));

        BluetoothDevice first = sensor("AA:BB:CC:DD:EE:01", "Strap One");
        BluetoothDevice second = sensor("AA:BB:CC:DD:EE:02", "Strap Two");
        found(first);
        // Back closes the prompt; the next sensor found brings the prompts back.
        TestSupport.latestAlert().cancel();
        found(second);
        // Prompts come back in the order found: Strap One first, and only after declining it,
        // Strap Two.
        assertTrue(TestSupport.alertText().startsWith("Strap One / Found Sensor: Strap One."));
        click(main, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(TestSupport.alertText().startsWith("Strap Two / Found Sensor: Strap Two."));
        click(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Connecting", text(main, R.id.sensor_status));

        // The first GATT opened on the chosen device; its callback is the one the test drives
        // below.
        BluetoothGatt gatt = shadowOf(second).getBluetoothGatts().get(0);
        shadowOf(second).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        TestSupport.settle();
        assertEquals("Sensor connected", text(main, R.id.status_label));
        assertEquals("Strap Two", text(main, R.id.sensor_name));

        // The sensor's notifications: an 8-bit and a 16-bit reading, then the battery level.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic(HeartRateService.HEART_RATE_MEASUREMENT, (byte) 0x00, (byte) 72));
        TestSupport.settle();
        assertEquals("72", text(main, R.id.heart_rate));
        // Flags 0x01 selects a 16-bit value read little-endian: 0x2C + 0x01 × 256 = 300.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic(HeartRateService.HEART_RATE_MEASUREMENT, (byte) 0x01, (byte) 0x2C, (byte) 0x01));
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, characteristic(HeartRateService.BATTERY_LEVEL, (byte) 85), BluetoothGatt.GATT_SUCCESS);
        TestSupport.settle();
        assertEquals("300", text(main, R.id.heart_rate));
        assertEquals("85 %", text(main, R.id.sensor_battery));
        // The latest reading is expected in App's static state as well as on screen.
        assertEquals(300, App.getheartRate());

        main.findViewById(R.id.hrm_button).performClick();
        // Forgetting asks for confirmation; confirming closes the GATT and returns the tab to its
        // idle state.
        click(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals("No sensor connected", text(main, R.id.status_label));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void rememberedSensorReconnectsAndBluetoothOffAsksToEnable() {
        sensor("AA:BB:CC:DD:EE:03", "Strap Three");
        // The address and name kept for a chosen sensor; with both present, opening the tab
        // connects without a scan.
        App.getAppSharedPreferences().edit().putString("dk.jaldedex.pref_hrm_address", "AA:BB:CC:DD:EE:03")
                .putString("dk.jaldedex.pref_hrm_name", "Strap Three").commit();
        MainActivity main = openHrm();
        assertEquals("Connecting", text(main, R.id.sensor_status));
        assertEquals("Strap Three", text(main, R.id.sensor_name));

        // With Bluetooth off the remembered sensor waits: only the button asks to enable it.
        shadowOf(adapter).setEnabled(false);
        // A second login with Bluetooth off: no enable request is started at launch.
        MainActivity off = TestSupport.login("C345678");
        assertNull(shadowOf(off).getNextStartedActivity());
        ((BottomNavigationView) off.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_hrm);
        off.findViewById(R.id.hrm_button).performClick();
        // Only the button starts the system enable request, and its label stays Add Sensor since
        // no search began.
        Intent request = shadowOf(off).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals("Add Sensor", text(off, R.id.hrm_button));
    }

    @Test
    public void measurementsDecodeByTheirFlagsAndGoStale() throws Exception {
        assertEquals(72, HeartRateService.decodeHeartRate(new byte[] {0x00, 72}));
        // 0xFF reads as 255, so the 8-bit value is unsigned.
        assertEquals(255, HeartRateService.decodeHeartRate(new byte[] {0x00, (byte) 0xFF}));
        assertEquals(300, HeartRateService.decodeHeartRate(new byte[] {0x01, 0x2C, 0x01}));
        // A flags byte with no value byte yields 0.
        assertEquals(0, HeartRateService.decodeHeartRate(new byte[] {0x00}));

        App.setHeartRate(150);
        assertEquals(150, App.getheartRate());
        Field date = App.class.getDeclaredField("mHeartRateDate");
        date.setAccessible(true);
        // Back-dates the stored reading by 12 seconds through reflection; getheartRate is then
        // expected to give 0 instead of the stale 150.
        date.set(null, new Date(java.time.Instant.now().toEpochMilli() - 12000));
        assertEquals(0, App.getheartRate());
    }
}
