/*
 * Fetches text over HTTP and builds Google Directions request URLs. downloadText reads the whole
 * response body into one string. When that body contains "error_message", it also stores the
 * message and the "status" field in the "CommSettings" preferences. buildDirectionsUrl joins
 * origin, destination and fixed options into a Directions query and appends the key stored under
 * "googleAppKey".
 */
package com.beldevio.android.appexe.utils;

import com.google.android.gms.maps.model.LatLng;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpDownloader {

    /* ********************************************************************************************
     * Downloads a piece of text from a given URL.
     *******************************************************************************************/
    public static String downloadText(String strURL) throws IOException {
        InputStream iStream = null;
        // I/O failures (bad URL, network error, HTTP error status) are thrown as IOException;
        // other exceptions are swallowed.
        String data = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strURL);
            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting to url
            urlConnection.connect();
            // Reading data from url
            iStream = urlConnection.getInputStream();
            // Lines are joined without their line breaks, so a body of "a\nb" comes back as "ab".
            // The reader decodes with the platform's default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            // This is a plain substring check, so any body containing that text is parsed as JSON.
            // If the body is not an object or lacks "status", getString throws into the generic
            // catch and the downloaded text is still returned.
            if (data.contains("error_message")) {
                JSONObject responseError = new JSONObject(data);
                String errorMessage = responseError.getString("error_message");
                String errorCode = responseError.getString("status");
                // Code and message are saved in two separate commits, so a failure between them
                // can leave only the code stored.
                AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).edit()
                        .putString("__ERR_CODE__", errorCode).commit();
                AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).edit()
                        .putString("__ERR_MSG__", errorMessage).commit();
            }
            br.close();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String msg = "Exception while downloading url" + e.toString();
        } finally {
            // Runs on success and after both catches, so the stream is closed and the connection
            // dropped even when the IOException is rethrown.
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Holds the full body once reading finished, or "" if a non-I/O exception came before the
        // assignment.
        return data;
    }


    /**
     * Coordinates use Double's default text form, so an origin of (52.5, 13.4) gives
     * "origin=52.5,13.4". The key is read from AppExeMain's preferences, while downloadText writes
     * through AppMgr's context; both use the file "CommSettings".
     */
    public static String buildDirectionsUrl(LatLng origin, LatLng des) {
        String googleApiUrl = "https://maps.googleapis.com/maps/api/directions/json?";
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        String str_des = "destination=" + des.latitude + "," + des.longitude;
        String sensor = "sensor=false";
        String mode = "mode=driving";
        String param = str_origin + "&" + str_des + "&" + sensor + "&" + mode;
        String key =
                AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("googleAppKey", "");
        String url = googleApiUrl + param + "&key=" + key;
        return url;
    }
}
