/*
 * Holds the text views and button of the heart-rate screen and redraws them for one of
 * HRMFragment's four states, with setters for the live values; two dashes stand for any value that
 * is missing or not positive.
 */
package dk.jaldedex.raceconnect;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HRMViewHolder
{
  private TextView heartRate;
  private TextView sensorName;
  private TextView sensorStatus;
  private TextView sensorBattery;
  private TextView status;
  private Button connectButton;

  /**
   * The view must contain all six ids, including the same hrm_button the fragment attaches its
   * click listener to.
   */
  public HRMViewHolder(View v)
  {
    heartRate = v.findViewById(R.id.heart_rate);
    sensorName = v.findViewById(R.id.sensor_name);
    sensorStatus = v.findViewById(R.id.sensor_status);
    sensorBattery = v.findViewById(R.id.sensor_battery);
    status = v.findViewById(R.id.status_label);
    connectButton = v.findViewById(R.id.hrm_button);
  }

  /**
   * Zero or negative readings show the placeholder; zero is also what the fragment passes when a
   * broadcast lacks the heart-rate extra.
   */
  public void setHeartRate(int heartRate)
  {
    if (heartRate > 0)
    {
      this.heartRate.setText(String.valueOf(heartRate));
    }
    else
    {
      this.heartRate.setText("- -");
    }
  }

  public void setSensorName(String name)
  {
    if (name != null)
    {
      this.sensorName.setText(name);
    }
    else
    {
      this.sensorName.setText("- -");
    }
  }

  public void setBatteryLevel(int batteryLevel)
  {
    if (batteryLevel > 0)
    {
      // %% prints a literal percent sign, so 85 becomes "85 %".
      this.sensorBattery.setText(String.format("%d %%", batteryLevel));
    }
    else
    {
      this.sensorBattery.setText("- -");
    }
  }

  /**
   * Idle resets every value; connecting resets the readings but keeps the sensor name that
   * connectLeDevice sets just before; scanning and connected change only the labels and button, so
   * the setters keep filling the readings. Idle uses the primary button style and the other three
   * the destructive one; any other state throws.
   */
  public void update(Context context, int state)
  {
    switch (state)
    {
      case HRMFragment.HRM_STATE_IDLE:
      {
        heartRate.setText("- -");
        sensorName.setText("- -");
        sensorStatus.setText("- -");
        sensorBattery.setText("- -");
        status.setText("No sensor connected");
        connectButton.setText("Add Sensor");
        connectButton.setBackground(context.getResources().getDrawable(R.drawable.primary_button));
        connectButton.setTextColor(context.getResources().getColor(R.color.onPrimary));
        break;
      }

      case HRMFragment.HRM_STATE_SCANNING:
      {
        sensorStatus.setText("Searching");
        status.setText("Please hold your phone close to the sensor");
        connectButton.setText("Cancel Search");
        connectButton.setBackground(context.getResources().getDrawable(R.drawable.destructive_button));
        connectButton.setTextColor(context.getResources().getColor(R.color.onError));
        break;
      }

      case HRMFragment.HRM_STATE_CONNECTING:
      {
        heartRate.setText("- -");
        sensorBattery.setText("- -");
        sensorStatus.setText("Connecting");
        status.setText("Please hold your phone close to the sensor");
        connectButton.setText("Cancel Connection");
        connectButton.setBackground(context.getResources().getDrawable(R.drawable.destructive_button));
        connectButton.setTextColor(context.getResources().getColor(R.color.onError));
        break;
      }

      case HRMFragment.HRM_STATE_CONNECTED:
      {
        sensorStatus.setText("Connected");
        status.setText("Sensor connected");
        connectButton.setText("Forget Sensor");
        connectButton.setBackground(context.getResources().getDrawable(R.drawable.destructive_button));
        connectButton.setTextColor(context.getResources().getColor(R.color.onError));
        break;
      }

      default:
      {
        throw new IllegalStateException("Unexpected state: " + state);
      }
    }
  }
}
