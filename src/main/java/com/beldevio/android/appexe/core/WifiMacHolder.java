/*
 * Reads the Wi-Fi MAC address once through init from the WifiManager connection info and keeps it
 * for later reads through the shared instance.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class WifiMacHolder {
  private static final WifiMacHolder instance = new WifiMacHolder();

  private String macAddress;

  public static WifiMacHolder getInstance () {
    return instance;
  }

  public String getMacAddress () {
    return macAddress;
  }

  public void init (Context context) {
    WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    if (manager != null) {
      WifiInfo wifiInfo = manager.getConnectionInfo();
      macAddress = wifiInfo.getMacAddress();
    }
    // Locale.ENGLISH keeps the lowercasing independent of the device locale; the value stays null
    // until init finds a WifiManager.
    if (macAddress != null)
      macAddress = macAddress.toLowerCase (Locale.ENGLISH);
  }
}
