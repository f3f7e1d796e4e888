/*
 * Wraps the shared Firebase Remote Config instance: loadDefaults sets a one-hour minimum fetch
 * interval and installs defaults parsed from an XML resource, fetchRemoteConfig downloads values
 * and then activates them, and the typed getters read whatever is active when they are called.
 * Every method goes through FirebaseRemoteConfig.getInstance(), so all callers share one
 * configuration. getKeyValue adds a decoding step, turning a Base64 AES-encrypted value into plain
 * text with the key from generateKey.
 */
package dk.jaldedex.raceconnect;

import android.content.res.XmlResourceParser;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.xmlpull.v1.XmlPullParser;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FIRConfig
{
  public static final String TEST_CONFIG_KEY = "TEST";

  public static final String RC_DISTANCE_FILTER_KEY = "RC_DISTANCE_FILTER";
  public static final String RC_SPEED_FILTER_KEY = "RC_SPEED_FILTER";
  public static final String RC_UPLOAD_DISTANCE_KEY = "RC_UPLOAD_DISTANCE";
  public static final String RC_UPLOAD_INTERVAL_KEY = "RC_UPLOAD_INTERVAL";
  public static final String RC_POWER_SAVE_INTERVAL_KEY = "RC_POWER_SAVE_INTERVAL";
  public static final String RC_UPLOAD_STATUS_KEY = "RC_UPLOAD_STATUS";
  public static final String RC_UPLOAD_RESPONCE_KEY = "RC_UPLOAD_RESPONCE";
  public static final String RC_RETRY_INTERVAL_KEY = "RC_RETRY_INTERVAL";
  public static final String RC_RESULTS_INFO_URL_KEY = "RC_RESULTS_INFO_URL";
  public static final String RC_TRACKER_AUTH_URL_KEY =  "RC_TRACKER_AUTH_URL";
  public static final String RC_EVENTLIST_URL_KEY = "RC_EVENTLIST_URL";
  public static final String RC_UPLOAD_URL_KEY =  "RC_UPLOAD_URL";
  public static final String RC_CHARCS_UUID_KEY=  "RC_CHARCS_UUID";
  public static final String RC_MIN_UPD_INTERVAL_KEY = "RC_MIN_UPD_INTERVAL";
  public static final String RC_DEFAULT_UPD_INTERVAL_KEY = "RC_DEFAULT_UPD_INTERVAL";
  public static final String RC_DEFAULT_DEF_INTERVAL_KEY = "RC_DEFAULT_DEF_INTERVAL";
  public static final String RC_BEST_GPS_ACCURACY_KEY = "RC_BEST_GPS_ACCURACY";
  public static final String RC_GOOD_GPS_ACCURACY_KEY = "RC_GOOD_GPS_ACCURACY";
  public static final String RC_MIN_GPS_ACCURACY_KEY = "RC_MIN_GPS_ACCURACY";
  public static final String RC_MIN_PACE_KEY = "RC_MIN_PACE";
  public static final String RC_MAX_PACE_KEY = "RC_MAX_PACE";

  public static void loadDefaults(boolean testMode)
  {
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    // Both calls are asynchronous and their tasks are not awaited, so a getter called right after
    // loadDefaults may still see the library's built-in defaults (empty string, zero, false) until
    // they complete.
    remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
      .setMinimumFetchIntervalInSeconds(3600)
      .build());
    // The map holds String values parsed from entries such as <entry
    // key="RC_MIN_PACE">300</entry>; it comes back null when an entry has no key attribute or
    // parsing throws.
    remoteConfig.setDefaultsAsync(getHashMapResource(R.xml.remote_config_defaults));
  }

  public static void fetchRemoteConfig()
  {
    fetchRemoteConfig(3600);
  }

  public static void fetchRemoteConfig(long cacheExpiration)
  {
    // The stored CONFIG_STALE flag makes this one fetch bypass the cache. The flag is cleared
    // before the fetch starts, so it is used up even when the fetch fails.
    if (App.getAppSharedPreferences().getBoolean("CONFIG_STALE", false))
    {
      cacheExpiration = 0;
      App.getAppSharedPreferences().edit().putBoolean("CONFIG_STALE", false).apply();
    }

    FirebaseRemoteConfig.getInstance().fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>()
    {
      @Override
      public void onComplete(Task<Void> task)
      {
        if (task.isSuccessful())
        {
          // Once the config is successfully fetched it must be activated before newly fetched
          // values are returned.
          FirebaseRemoteConfig.getInstance().activate();
          Log.d("FIR", "Fetch Succeeded / " + TEST_CONFIG_KEY + " value: " + getStringValue(TEST_CONFIG_KEY));
        }
        else
        {
          Log.d("FIR", "Fetch Failed / " + TEST_CONFIG_KEY + " value: " + getStringValue(TEST_CONFIG_KEY));
        }
      }
    });
  }

  public static String getStringValue(String key)
  {
    return FirebaseRemoteConfig.getInstance().getString(key);
  }

  public static boolean getBooleanValue(String key)
  {
    return FirebaseRemoteConfig.getInstance().getBoolean(key);
  }

  public static long getLongValue(String key)
  {
    return FirebaseRemoteConfig.getInstance().getLong(key);
  }

  /**
   * Narrows the long with a plain cast, so values outside the int range wrap: 4294967297 (2^32 +
   * 1) becomes 1.
   */
  public static int getIntValue(String key)
  {
    return (int)getLongValue(key);
  }

  public static double getDoubleValue(String key)
  {
    return FirebaseRemoteConfig.getInstance().getDouble(key);
  }

  /**
   * Reads the raw string and passes it through decrypt. Any failure, such as text that is not
   * valid Base64 or a ciphertext that does not fit the key, is printed and turned into an empty
   * string, so callers cannot tell a failure from an empty value.
   */
  public static String getKeyValue(String key)
  {
    try
    {
      String value = FirebaseRemoteConfig.getInstance().getString(key);
      return decrypt(value);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Inverse of decrypt: UTF-8 bytes are encrypted with the same key and cipher name, then
   * Base64-encoded with DEFAULT flags, whose line breaks Base64.decode in decrypt accepts.
   */
  private static String encrypt(String value) throws Exception
  {
    Key key = generateKey();
    Cipher c = Cipher.getInstance("AES");
    c.init(Cipher.ENCRYPT_MODE, key);
    byte[] encryptedByteValue = c.doFinal(value.getBytes("utf-8"));
    String encryptedValue64 = Base64.encodeToString(encryptedByteValue, Base64.DEFAULT);
    return encryptedValue64;
  }

  private static String decrypt(String value) throws Exception
  {
    Key key = generateKey();
    Cipher c = Cipher.getInstance("AES");
    c.init(Cipher.DECRYPT_MODE, key);
    byte[] decryptedValue64 = Base64.decode(value, Base64.DEFAULT);
    byte[] decryptedByteValue = c.doFinal(decryptedValue64);
    String decryptedValue = new String(decryptedByteValue,"utf-8");
    return decryptedValue;
  }

  /**
   * The key bytes come from String.getBytes() in the platform default charset; Cipher.init throws
   * for a byte length AES does not support.
   */
  private static Key generateKey() throws Exception
  {
    String keyString = "YOUR_AES_KEY_16B";
    Key key = new SecretKeySpec(keyString.getBytes(), "AES");
    return key;
  }

  /**
   * Walks the parser's events once: a START_TAG entry records its key attribute, TEXT inside an
   * entry becomes the value, and the matching END_TAG stores the pair and resets both. An entry
   * without a key, or any exception, closes the parser and returns null rather than a partial map;
   * an entry with no text stores a null value, and a repeated key keeps its last value.
   */
  private static Map<String, Object> getHashMapResource(int hashMapResId)
  {
    Map<String, Object> map = new HashMap<String, Object>();

    XmlResourceParser parser = App.getXmlRessource(hashMapResId);

    String key = null;
    String value = null;

    try
    {
      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT)
      {
        if (eventType == XmlPullParser.START_TAG)
        {
          if (parser.getName().equals("entry"))
          {
            key = parser.getAttributeValue(null, "key");
            if (null == key)
            {
              parser.close();
              return null;
            }
          }
        }
        else if (eventType == XmlPullParser.END_TAG)
        {
          if (parser.getName().equals("entry"))
          {
            map.put(key, value);
            key = null;
            value = null;
          }
        }
        else if (eventType == XmlPullParser.TEXT)
        {
          // Text outside an entry is skipped; inside one, each TEXT event replaces the previous,
          // so only the last text chunk is kept.
          if (null != key)
          {
            value = parser.getText();
          }
        }
        eventType = parser.next();
      }
      parser.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      parser.close();
      return null;
    }
    return map;
  }
}
