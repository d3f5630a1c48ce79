/*
 * Expands fixed double-underscore tokens inside a string from the CommSettings shared preferences,
 * device data and a static map of named variables, and lets an instance pass a value to a
 * StringCallback. resolve checks the tokens in a fixed order, each one seeing the output of the
 * steps before it. __NOW__ returns at once, and __OSVER__, __FILENAME__, __ERR_MSG__ and
 * __ERR_CODE__ replace the whole string, so their place in the sequence matters. Map lookups run
 * last: the trimmed result is looked up as a whole key, then at most one key is replaced inside
 * it.
 */
package com.beldevio.android.appexe.UIParts.variables;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.UIParts.format.DateFormatter;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.WifiMacHolder;
import com.beldevio.android.appexe.utils.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

public class TemplateResolver
{
	private String value;
	private String key;
	private StringCallback callback;
	public static String lastResult = "";
	/**
	 * Shared by all callers and instances; keys match by plain substring, and updateVariable only
	 * changes keys already present.
	 */
	public static HashMap<String, String> variables = new HashMap<String, String>();

	public TemplateResolver(String key, StringCallback vs)
	{
		this.key = key;
		this.callback = vs;
	}

	/**
	 * Stops at the first key found anywhere inside str, so an empty map gives false.
	 */
	public static boolean containsVariable(String str)
	{
		boolean nHas = false;
		for (Map.Entry<String, String> entry : variables.entrySet())
		{
			String key = entry.getKey();
			if (str.contains(key))
			{
				nHas = true;
				Logger.debug("appVariables", str + " contains ::" + key);
				break;
			}
		}
		return nHas;
	}

	public static String resolve(String val, NSDictionary p1)
	{
		try
		{
			String temp = val;
			// Returns as soon as __NOW__ is replaced, so any other token in the same string stays
			// unexpanded; a DateFormatter failure returns null.
			if (temp.contains("__NOW__"))
			{
				try
				{
					String nowString = DateFormatter.getNowValue();
					return temp.replace("__NOW__", nowString);
				}
				catch (Exception e)
				{
					Logger.error(e);
					return null;
				}
			}
			if (temp.contains("__CLIENTID__"))
			{
				String clientId = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("pushnoti", "");
				temp = temp.replace("__CLIENTID__", clientId);
			}
			if (temp.contains("__LAT__"))
			{
				String lat = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__LAT__", "");
				temp = temp.replace("__LAT__", lat);
			}
			if (temp.contains("__LONG__"))
			{
				String longitude = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__LONG__", "");
				temp = temp.replace("__LONG__", longitude);
			}
			// Runs only when a latitude is stored. An empty stored longitude makes parseDouble
			// throw, and the outer catch then returns null.
			if (temp.contains("__ADDRESS__")
					&& !AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__LAT__", "")
					.equalsIgnoreCase(""))
			{
				String latitutde = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__LAT__", "");
				String longitude = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__LONG__", "");
				String address = MobMap2.reverseGeocode(Double.parseDouble(latitutde), Double.parseDouble(longitude));
				temp = temp.replace("__ADDRESS__", address);
			}
			if (temp.contains("__GPSSPD__")
					&& !AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__GPSSPD__", "")
					.equalsIgnoreCase(""))
			{
				String speed = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__GPSSPD__", "");
				temp = temp.replace("__GPSSPD__", speed);
			}
			// Matches only when the whole string is the token, compared ignoring case, unlike the
			// contains checks around it; __ALT__ below works the same way.
			if (temp.equalsIgnoreCase("__GPSDATE__")
					&& !AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__GPSDATE__", "")
					.equalsIgnoreCase(""))
			{
				String date = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__GPSDATE__", "");
				temp = temp.replace("__GPSDATE__", date);
			}
			// getString has an empty default, so a missing zoom level replaces the token with an
			// empty string.
			if ((AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__MAPZOOM__", "") != null)
					&& temp.contains("__MAPZOOM__"))
			{
				String mapzoom = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__MAPZOOM__", "");
				temp = temp.replace("__MAPZOOM__", mapzoom);
			}
			if (temp.equalsIgnoreCase("__ALT__"))
			{
				String alt = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__ALT__", "");
				temp = temp.replace("__ALT__", alt);
			}
			if (temp.contains("__BASEURL__"))
			{
				String baseURL = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("gBaseURL", "");
				temp = temp.replace("__BASEURL__", baseURL);
			}
			if (temp.contains("__APPVER__"))
			{
				String appVer = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("version", "");
				temp = temp.replace("__APPVER__", appVer);
			}
			if (temp.contains("__PROJECTID__"))
			{
				String projectid = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("projectid", "");
				temp = temp.replace("__PROJECTID__", projectid);
			}
			if (temp.contains("__PROJECTSTATE__"))
			{
				String projectstate = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("projectstate", "");
				temp = temp.replace("__PROJECTSTATE__", projectstate);
			}
			if (temp.contains("__DID__"))
			{
				String deviceId = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("androidid", "");
				temp = temp.replace("__DID__", deviceId);
			}
			if (temp.contains("__PATH__"))
			{
				String path = "";
				// Domain name massaging
				String gBaseURL = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0)
						.getString("gBaseURL", "");

				StringTokenizer stringTokenizer = new StringTokenizer(gBaseURL, "/");

				stringTokenizer.nextToken();
				stringTokenizer.nextToken();

				path = "/";
				while (stringTokenizer.hasMoreTokens())
				{
					path += stringTokenizer.nextToken() + "/";
				}
				path = path.substring(1, path.length() - 1);
				temp = temp.replace("__PATH__", path);
			}
			if (temp.contains("__INSTANCENAME__"))
			{
				// Domain name massaging
				String gBaseURL = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0)
						.getString("gBaseURL", "");

				StringTokenizer stringTokenizer = new StringTokenizer(gBaseURL, "/");

				stringTokenizer.nextToken();
				String instance = stringTokenizer.nextToken();
				temp = temp.replace("__INSTANCENAME__", instance);
			}
			if (temp.contains("__NUMREC__"))
			{
				try
				{
					int numRecs = AppMgr.getInstance().getContext()
							.getSharedPreferences("CommSettings", 0).getInt("numrecord", 0);
					temp = temp.replace("__NUMREC__", numRecs + "");
				}
				catch (Exception e)
				{
					// If numrecord is stored with another type, getInt throws and the whole string
					// becomes the bare token.
					temp = "__NUMREC__";
				}
			}
			if (temp.contains("__RANDOM__"))
			{
				int minRand = 0;
				int maxRand = 100000000;
				Random rand = new Random();
				// The range is 0 to 100000000 inclusive, so nextInt gets 100000001; every
				// occurrence of the token receives the same number.
				int randomRange = (maxRand - minRand) + 1;
				int randomNum = rand.nextInt(randomRange) + minRand;
				temp = temp.replace("__RANDOM__", randomNum + "");
			}
			if (temp.contains("__MACADDRESS__"))
			{
				temp = temp.replace("__MACADDRESS__", WifiMacHolder.getInstance().getMacAddress() + "");
			}
			if (temp.contains("__OS__"))
			{
				temp = temp.replace("__OS__", "ANDROID");
			}
			// Replaces the whole string, not just the token, with text such as "android :
			// <release> : <NAME> : sdk=<n>".
			if (temp.contains("__OSVER__"))
			{
				StringBuilder builder = new StringBuilder();
				builder.append("android : ").append(Build.VERSION.RELEASE);

				Field[] fields = Build.VERSION_CODES.class.getFields();
				for (Field field : fields)
				{
					String fieldName = field.getName();
					int fieldValue = -1;

					try
					{
						// Static fields ignore the object argument, and a field that cannot be
						// read keeps -1, which never equals SDK_INT.
						fieldValue = field.getInt(new Object());
					}
					catch (IllegalArgumentException e)
					{
						Logger.error(e);
					}
					catch (IllegalAccessException e)
					{
						Logger.error(e);
					}
					catch (NullPointerException e)
					{
						Logger.error(e);
					}

					// Every VERSION_CODES constant equal to the running SDK level is appended, so
					// several constants with the same value would each appear.
					if (fieldValue == Build.VERSION.SDK_INT)
					{
						builder.append(" : ").append(fieldName).append(" : ");
						builder.append("sdk=").append(fieldValue);
					}
				}
				temp = builder.toString();
			}
			if (temp.contains("__BLANK__"))
			{
				temp = temp.replace("__BLANK__", "");
			}
			if (temp.contains("__FILENAME__"))
			{
				String fileName = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("fileName", "");
				// This and the two error tokens below discard the rest of the string and keep only
				// the stored text.
				temp = fileName;
			}

			if (temp.contains("__ERR_MSG__"))
			{
				String errorMsg = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__ERR_MSG__", "");
				temp = errorMsg;
			}

			if (temp.contains("__ERR_CODE__"))
			{
				String errorCode = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).getString("__ERR_CODE__", "");
				temp = errorCode;
			}

			if (temp.contains("__IMEI__"))
			{
				TelephonyManager telephonyManager = (TelephonyManager) AppExeMain.getInstance().getSystemService(
						Context.TELEPHONY_SERVICE);
				String deviceId = telephonyManager.getDeviceId();
				temp = temp.replace("__IMEI__", deviceId);
			}
			if (temp.contains("__ROUTEDISTANCE__"))
			{
				String distance = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0)
						.getString("distance", "");
				temp = temp.replace("__ROUTEDISTANCE__", distance);
			}

			if (temp.contains("__ROUTETIME__"))
			{
				String duration = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0)
						.getString("duration", "");
				temp = temp.replace("__ROUTETIME__", duration);
			}

			// Tokens are expanded before variables, so a variable's value is never scanned for
			// tokens; the trimmed result is first matched as an exact key.
			String trimmedTemp = temp.trim();

			if (variables.containsKey(trimmedTemp))
			{
				temp = variables.get(trimmedTemp);
			}
			if (containsVariable(temp))
			{
				temp = replaceVariable(temp);
			}
			return temp;
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
		return null;
	}

	/**
	 * Replaces every occurrence of only the first key found, in HashMap iteration order, which is
	 * unspecified. With keys "$a" and "$b", the string "$a+$b" gets one of them replaced, not
	 * both.
	 */
	static String replaceVariable(String val)
	{

		String str = val;
		for (Map.Entry<String, String> entry : variables.entrySet())
		{
			String key = entry.getKey();
			if (str.contains(key))
			{

				Logger.debug("appVariables", key + "replaced :: " + variables.get(key));
				String str2 = variables.get(key);
				str = str.replace(key, variables.get(key));
				break;
			}
		}
		return str;
	}

	/**
	 * Null gives false. The bracketed checks compare the whole trimmed value ignoring case, while
	 * the contains checks are case-sensitive; the last two checks mirror the variable steps at the
	 * end of resolve.
	 */
	public static boolean isDynamic(String _val)
	{
		if (_val != null)
		{
			String val = _val.trim();
			return (val.equalsIgnoreCase("[__NOW__]") || val.contains("__NOW__")
					|| val.equalsIgnoreCase("[__LAT__]") || val.contains("__LAT__")
					|| val.equalsIgnoreCase("[__LONG__]") || val.contains("__LONG__")
					|| val.equalsIgnoreCase("[__GPSSPD__]") || val.contains("__GPSSPD__")
					|| val.equalsIgnoreCase("[__ADDRESS__]") || val.contains("__ADDRESS__")
					|| val.equalsIgnoreCase("[__GPSDATE__]") || val.contains("__GPSDATE__")
					|| val.equalsIgnoreCase("[__ALT__]") || val.contains("__ALT__")
					|| val.equalsIgnoreCase("[__BASEURL__]") || val.contains("__BASEURL__")
					|| val.equalsIgnoreCase("[__PROJECTID__]") || val.contains("__PROJECTID__")
					|| val.equalsIgnoreCase("[__PROJECTSTATE__]") || val.contains("__PROJECTSTATE__")
					|| val.equalsIgnoreCase("[__PATH__]") || val.contains("__PATH__")
					|| val.equalsIgnoreCase("[__INSTANCENAME__]") || val.contains("__INSTANCENAME__")
					|| val.equalsIgnoreCase("[__NUMREC__]") || val.contains("__NUMREC__")
					|| val.equalsIgnoreCase("[__OS__]") || val.contains("__OS__")
					|| val.equalsIgnoreCase("[__OSVER__]") || val.contains("__OSVER__")
					|| val.equalsIgnoreCase("[__CLIENTID__]") || val.contains("__CLIENTID__")
					|| val.equalsIgnoreCase("[__RANDOM__]") || val.contains("__RANDOM__")
					|| val.equalsIgnoreCase("[__DID__]") || val.contains("__DID__")
					|| val.equalsIgnoreCase("[__MACADDRESS__]") || val.contains("__MACADDRESS__")
					|| val.equalsIgnoreCase("[__BLANK__]") || val.contains("__BLANK__")
					|| val.equalsIgnoreCase("[__FILENAME__]") || val.contains("__FILENAME__")
					|| val.equalsIgnoreCase("[__ERR_MSG__]") || val.contains("__ERR_MSG__")
					|| val.equalsIgnoreCase("[__ERR_CODE__]") || val.contains("__ERR_CODE__")
					|| val.equalsIgnoreCase("[__IMEI__]") || val.contains("__IMEI__")
					|| val.equalsIgnoreCase("[__APPVER__]") || val.contains("__APPVER__")
					|| val.equalsIgnoreCase("[__ROUTETIME__]") || val.contains("__ROUTETIME__")
					|| val.equalsIgnoreCase("[__ROUTEDISTANCE__]") || val.contains("__ROUTEDISTANCE__")
					|| val.equalsIgnoreCase("[__MAPZOOM__]") || val.contains("__MAPZOOM__")
					|| variables.containsKey(val) || containsVariable(val));
		}
		return false;
	}

	/**
	 * Returns 1 after overwriting an existing key and -1 without any change otherwise, so new
	 * variables must be put into the map directly.
	 */
	public static int updateVariable(String key, String value)
	{
		if (variables.containsKey(key))
		{
			variables.put(key, value);
			return 1;
		}

		return -1;
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * Stores the value and passes it to the callback synchronously on the caller's thread; the
	 * callback given to the constructor must not be null.
	 */
	public void setValue(String value)
	{
		this.value = value;
		notifyCallback();
	}

	public void notifyCallback()
	{
		callback.onResult(value);
	}

}
