/*
 * Lets the user pair a Bluetooth LE heart-rate sensor and shows its live readings. The fragment
 * starts and binds HeartRateService and drives it with scan, connect and disconnect calls, while a
 * broadcast receiver turns the service's events into a four-value state (idle, scanning,
 * connecting, connected) that HRMViewHolder renders. The button moves through that state, found
 * devices are offered one at a time from a queue, and the last connected sensor's address and name
 * are kept in shared preferences so the fragment reconnects to it on resume, after binding and
 * after a disconnect. Work asked for before the service is bound is picked up in
 * onServiceConnected.
 */
package dk.jaldedex.raceconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class HRMFragment extends BaseFragment implements View.OnClickListener
{
  private static final String TAG = "HRMFragment";

  private HRMViewHolder mHrmView = null;

  /**
   * Request code for the system dialog that asks the user to turn Bluetooth on.
   */
  public static final int HRM_REQUEST_ENABLE_BLE = 999;
  public static final int HRM_STATE_IDLE = 0;
  public static final int HRM_STATE_SCANNING = 1;
  public static final int HRM_STATE_CONNECTING = 2;
  public static final int HRM_STATE_CONNECTED = 3;

  /**
   * Written only by updateViewState; each broadcast handler compares it with the state its event
   * expects and drops events that arrive in any other state.
   */
  private int mHrmState = HRM_STATE_IDLE;

  private RaceConfig mRaceConfig;

  private BluetoothGatt mBluetoothGatt;
  private boolean mDidRequestBatteryLevel;
  private HeartRateService mHeartRateService;

  /**
   * Queue of scanned sensors waiting to be offered; its head is the one in the open prompt.
   * Devices the user declines move to mIgnoredDevices, which only a new scan clears.
   */
  private List<BluetoothDevice> mFoundDevices = new ArrayList<>();
  private List<BluetoothDevice> mIgnoredDevices = new ArrayList<>();

  /**
   * True while a device prompt is open, so further scan results queue up instead of stacking
   * dialogs.
   */
  private boolean mPresenting;

  /**
   * True once startHeartRateService has registered the receiver, which it does only once.
   */
  private boolean mReceiverRegistered;

  /**
   * Both values must be non-empty for attemptAutoConnect to reconnect.
   */
  private static final String PREFS_HRM_ADDRESS = "dk.jaldedex.pref_hrm_address";
  private static final String PREFS_HRM_NAME = "dk.jaldedex.pref_hrm_name";


  public static HRMFragment newInstance(RaceConfig raceConfig)
  {
    HRMFragment hrmFragment = new HRMFragment();
    Bundle args = new Bundle();
    args.putParcelable("arg_race_config", raceConfig);
    hrmFragment.setArguments(args);
    return hrmFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (getArguments() != null)
    {
      mRaceConfig = getArguments().getParcelable("arg_race_config");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_hrm, container, false);
    mHrmView = new HRMViewHolder(view.findViewById(R.id.view_container));
    mHrmView.update(getBaseActivity(), mHrmState);
    Button button = view.findViewById(R.id.hrm_button);
    button.setOnClickListener(this);
    return view;
  }

  /**
   * Unregistering a receiver that was never registered throws IllegalArgumentException, hence the
   * flag check.
   */
  @Override
  public void onDestroy()
  {
    stopHeartRateService(true);
    if (mReceiverRegistered)
    {
      getActivity().unregisterReceiver(mGattUpdateReceiver);
    }
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Only an idle fragment reconnects on resume. A scan or connection already in progress is left
    // alone, and with Bluetooth off nothing is asked here: the button asks to enable it.
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mHrmState == HRM_STATE_IDLE && bluetoothAdapter != null && bluetoothAdapter.isEnabled())
    {
      attemptAutoConnect();
    }
  }

  /// UI callbacks

  @Override
  public void onClick(View view)
  {
    // Either check may show system UI (a permission or enable-Bluetooth request) and return false,
    // in which case this tap does nothing more and the user taps again afterwards.
    if (!checkLocationPermission(true))
    {
      return;
    }

    if (!isBluetoothEnabled())
    {
      return;
    }

    switch (mHrmState)
    {
      case HRM_STATE_IDLE:
      {
        startLeScan();
        break;
      }

      case HRM_STATE_SCANNING:
      {
        cancelLeScan();
        break;
      }

      // In these states the tap only opens a confirmation dialog; the state changes only if the
      // user confirms.
      case HRM_STATE_CONNECTING:
      case HRM_STATE_CONNECTED:
      {
        showDisconnectDialog();
        break;
      }

      default:
      {
        throw new IllegalStateException("Unexpected state: " + mHrmState);
      }
    }

    // Redraws even when the state did not change, for example when startLeScan only started the
    // service and the scan begins later from onServiceConnected.
    mHrmView.update(getBaseActivity(), mHrmState);

  }

  /// Private methods

  private void updateViewState(int hrmState)
  {
    mHrmState = hrmState;
    mHrmView.update(getBaseActivity(), mHrmState);
  }

  /**
   * A null device clears both keys, so a forgotten sensor is not reconnected; commit writes
   * synchronously so the next read sees the change at once.
   */
  private void storeDeviceInfo(BluetoothDevice device)
  {
    SharedPreferences.Editor e = App.getAppSharedPreferences().edit();
    if (device != null)
    {
      e.putString(PREFS_HRM_ADDRESS, device.getAddress());
      e.putString(PREFS_HRM_NAME, device.getName());
    }
    else
    {
      e.remove(PREFS_HRM_ADDRESS);
      e.remove(PREFS_HRM_NAME);
    }
    e.commit();
  }

  private String getStoredDeviceAddress()
  {
    return App.getAppSharedPreferences().getString(PREFS_HRM_ADDRESS, null);
  }

  private String getStoredDeviceName()
  {
    return App.getAppSharedPreferences().getString(PREFS_HRM_NAME, null);
  }

  /**
   * Returns true only for an enabled adapter. If the adapter is missing or off it also launches
   * the enable request yet still returns false, so callers stop rather than wait for the result.
   */
  private boolean isBluetoothEnabled()
  {
    BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
    if (bluetoothManager == null)
    {
      return false;
    }

    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
    {
      return true;
    }
    else
    {
      Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBluetoothIntent, HRM_REQUEST_ENABLE_BLE);
    }

    return false;
  }

  private static IntentFilter makeGattUpdateIntentFilter()
  {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("dk.jaldedex.ACTION_SCAN_RESULT");
    intentFilter.addAction("dk.jaldedex.ACTION_GATT_CONNECTED");
    intentFilter.addAction("dk.jaldedex.ACTION_GATT_DISCONNECTED");
    intentFilter.addAction("dk.jaldedex.ACTION_HEART_RATE_READ");
    intentFilter.addAction("dk.jaldedex.ACTION_BATTERY_lEVEL_READ");
    return intentFilter;
  }

  /**
   * Once the service is bound and initialized, a stored sensor is reconnected and a scan starts
   * only when none is stored, so a first tap on Add Sensor reconnects the stored sensor if there
   * is one.
   */
  private ServiceConnection mServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      if (componentName.getClassName().endsWith("HeartRateService"))
      {
        mHeartRateService = ((HeartRateService.LocalBinder) iBinder).getService();
        if (!mHeartRateService.initialize())
        {
          mHeartRateService = null;
          Log.e(TAG, "Unable to initialize Bluetooth");
        }
        else
        {
          if (!attemptAutoConnect())
          {
            startLeScan();
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
      mHeartRateService = null;
    }
  };

  /**
   * Starting as well as binding keeps the service from being destroyed just because the binding
   * goes away; the receiver is registered on the first successful call only.
   */
  private void startHeartRateService()
  {
    if (isBluetoothEnabled())
    {
      Intent intent = new Intent(getActivity(), HeartRateService.class);
      getActivity().startService(intent);
      getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
      if (!mReceiverRegistered)
      {
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        mReceiverRegistered = true;
      }
    }
    else
    {
      // Show error dialog
      getBaseActivity().showDialog("Bluetooth not Enabled!", "Unable to scan for sensors because Bluetooth is not enabled. Please make sure Bluetooth is enabled before you connect a sensor.");
    }
  }

  /**
   * Does nothing unless forceStop is true and the service has connected; then it unbinds, stops
   * the service and drops the reference.
   */
  private void stopHeartRateService(boolean forceStop)
  {
    if (mHeartRateService != null)
    {
      if (forceStop)
      {
        getActivity().unbindService(mServiceConnection);
        Intent intent = new Intent(getActivity(), HeartRateService.class);
        getActivity().stopService(intent);
        mHeartRateService = null;
      }
    }
  }

  private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("dk.jaldedex.ACTION_SCAN_RESULT".equals(action))
      {
        if (mHrmState == HRM_STATE_SCANNING)
        {
          BluetoothDevice device = intent.getParcelableExtra("dk.jaldedex.EXTRA_DEVICE");
          checkScanResult(device);
        }
      }
      else if ("dk.jaldedex.ACTION_GATT_CONNECTED".equals(action))
      {
        if (mHrmState == HRM_STATE_CONNECTING)
        {
          getBaseActivity().dismissProgressDialog(0);
          BluetoothDevice device = intent.getParcelableExtra("dk.jaldedex.EXTRA_DEVICE");
          storeDeviceInfo(device);
          updateViewState(HRM_STATE_CONNECTED);
        }
      }
      else if ("dk.jaldedex.ACTION_GATT_DISCONNECTED".equals(action))
      {
        // A disconnect first tries the stored sensor again. disconnectLeDevice clears the stored
        // sensor before this broadcast is handled on the main thread, so a user-requested
        // disconnect ends in idle; the failure dialog appears only if the link dropped while still
        // connecting.
        getBaseActivity().dismissProgressDialog(0);
        if (!attemptAutoConnect())
        {
          if (mHrmState == HRM_STATE_CONNECTING)
          {
            getBaseActivity().showDialog("Conection Failed!", "Please make sure your sensor is close to your device, and that your sensor is ready to connect");
          }
          updateViewState(HRM_STATE_IDLE);
        }
      }
      else if ("dk.jaldedex.ACTION_HEART_RATE_READ".equals(action))
      {
        if (mHrmState == HRM_STATE_CONNECTED)
        {
          // A missing extra gives 0, which HRMViewHolder shows as the placeholder.
          int heartRate = intent.getIntExtra("dk.jaldedex.EXTRA_HEART_RATE", 0);
          mHrmView.setHeartRate(heartRate);
        }
      }
      else if ("dk.jaldedex.ACTION_BATTERY_lEVEL_READ".equals(action))
      {
        if (mHrmState == HRM_STATE_CONNECTED)
        {
          int batteryLevel = intent.getIntExtra("dk.jaldedex.EXTRA_BATTERY_LEVEL", 0);
          mHrmView.setBatteryLevel(batteryLevel);
        }
      }
    }
  };

  /**
   * Without a bound service this only starts it, and the scan begins from onServiceConnected. A
   * new scan clears both lists, so sensors declined earlier are offered again.
   */
  private void startLeScan()
  {
    if (mHeartRateService == null)
    {
      startHeartRateService();
    }
    else
    {
      mFoundDevices = new ArrayList<>();
      mIgnoredDevices = new ArrayList<>();
      mHeartRateService.scanLeDevice(true);
      updateViewState(HRM_STATE_SCANNING);
    }
  }

  /**
   * Keeps the ignored list and changes state only while scanning, because connectLeDevice calls
   * this on its way to connecting.
   */
  private void cancelLeScan()
  {
    if (mHeartRateService == null)
    {
      return;
    }

    mHeartRateService.scanLeDevice(false);
    mFoundDevices = new ArrayList<>();

    if (mHrmState == HRM_STATE_SCANNING)
    {
      updateViewState(HRM_STATE_IDLE);
    }
  }

  /**
   * Returns false only when no sensor is stored; true means a connection was started, or the
   * service is being started and onServiceConnected will connect.
   */
  private boolean attemptAutoConnect()
  {
    String address = getStoredDeviceAddress();
    String deviceName = getStoredDeviceName();

    if (StringUtils.isNullOrEmpty(address) || StringUtils.isNullOrEmpty(deviceName))
    {
      return false;
    }

    if (mHeartRateService != null)
    {
      connectLeDevice(address, deviceName, false);
    }
    else
    {
      startHeartRateService();
    }

    return true;
  }

  /**
   * Stops any scan and resets mPresenting before connecting; with no bound service nothing happens
   * and the state stays as it was.
   */
  private void connectLeDevice(String address, String deviceName, boolean showProgress)
  {
    cancelLeScan();

    mPresenting = false;

    if (mHeartRateService != null)
    {
      if (showProgress)
      {
        getBaseActivity().showProgressDialog("Connecting sensor: " + deviceName);
      }
      mHeartRateService.connectLeDevice(address);
      mHrmView.setSensorName(deviceName);
      updateViewState(HRM_STATE_CONNECTING);
    }
  }

  private void disconnectLeDevice()
  {
    if (mHeartRateService != null)
    {
      mHeartRateService.disconnectLeDevice();
    }
    storeDeviceInfo(null);
    updateViewState(HRM_STATE_IDLE);
  }

  private void showDisconnectDialog()
  {
    new AlertDialog.Builder(getActivity())
      .setTitle("Disconnect Sensor?")
      .setMessage("Are you sure you want to disconnect the sensor?")
      .setNegativeButton("Cancel",null)
      .setPositiveButton("Disconnect", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton) {
          disconnectLeDevice();
        }
      })
      .show();
  }

  /**
   * Devices already in either list are dropped by address. Example: A arrives and is prompted; B
   * arrives and queues behind A with no new dialog; declining A moves it to the ignored list and
   * prompts B.
   */
  private void checkScanResult(BluetoothDevice device)
  {
    if (device == null)
    {
      return;
    }

    for (BluetoothDevice d : mFoundDevices)
    {
      if (d.getAddress().equals(device.getAddress()))
      {
        return;
      }
    }

    for (BluetoothDevice d : mIgnoredDevices)
    {
      if (d.getAddress().equals(device.getAddress()))
      {
        return;
      }
    }

    mFoundDevices.add(device);

    showDevicePrompt(mFoundDevices.get(0));
  }

  private void showDevicePrompt(final BluetoothDevice device)
  {
    if (mPresenting)
    {
      return;
    }

    mPresenting = true;

    new AlertDialog.Builder(getActivity())
      .setTitle(device.getName())
      .setMessage("Found Sensor: " + device.getName() + ". Do you want to connect to this senson?")
      .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton) {
          // The head is the device shown, since showDevicePrompt is only called with
          // mFoundDevices.get(0); back or an outside tap leaves it at the head, so it is prompted
          // again.
          mIgnoredDevices.add(mFoundDevices.get(0));
          mFoundDevices.remove(0);
          mPresenting = false;
          if (mFoundDevices.size() > 0)
          {
            showDevicePrompt(mFoundDevices.get(0));
          }
        }
      })
      .setPositiveButton("Connect", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton) {
          connectLeDevice(device.getAddress(), device.getName(), true);
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog) {
          // Back or a tap outside closes the prompt, and later scan results may prompt again.
          mPresenting = false;
        }
      })
      .show();
  }
}
