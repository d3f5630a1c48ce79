/*
 * Checks a server-hosted version file and asks the user to update. checkForUpdate fetches baseUrl
 * + "/version.json" with Volley, parses the body as JSON and passes it to compareVersion.
 * compareVersion shows a dialog that cannot be dismissed when the number listed for this build's
 * channel is higher than currentVersion. The dialog's button opens the store page through
 * AppExeMain, while network errors are only logged and parse errors printed, so a failed check
 * shows nothing.
 */
package com.beldevio.android.appexe.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.beldevio.android.appexe.core.AppExeMain;
import com.tsl.tfpdev.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckAppVersion {

    /**
     * The constructor always overwrites this default with its channel argument.
     */
    String channel = "alpha";
    String baseUrl;

    /**
     * Held as a double, so a version such as 2.5 compares correctly, but a dotted form such as
     * 2.5.1 cannot be expressed.
     */
    double currentVersion;

    public CheckAppVersion(String baseUrl, double currentVersion, String channel) {
        this.baseUrl = baseUrl;
        this.currentVersion = currentVersion;
        this.channel = channel;

    }

    /**
     * Each call creates a new Volley queue, and Volley runs the listeners on the main thread,
     * which lets compareVersion show a dialog directly.
     */
    public void checkForUpdate() {
        // A baseUrl ending in /app requests /app/version.json, and a baseUrl that ends with a
        // slash produces a double slash.
        String url = baseUrl + "/version.json";
        RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            compareVersion(jsonObject, currentVersion, channel);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log("Error.Response", error + "");
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Expects an object keyed by channel name, for example {"alpha": 3}. With version 2.5 this
     * shows the dialog. A missing key shows nothing, and getDouble reads 3.7 as 3.7.
     */
    void compareVersion(JSONObject jsonObject, double version, String channel) {
        try {
            if (jsonObject.has(channel)) {
                // The check is strictly greater, so an equal version shows nothing. getDouble also
                // accepts a numeric string such as "3" and throws on other text, which the catch
                // absorbs.
                if (jsonObject.getDouble(channel) > version) {
                    showUpdateDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The dialog is built on the current AppExeMain instance, so that activity must exist and be
     * showing. It has no title and a transparent window background, and neither back nor an
     * outside touch closes it.
     */
    public void showUpdateDialog() {
        try {
            final Dialog dialog = new Dialog(AppExeMain.getInstance(), R.style.DialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.update_alert_dialog);
            dialog.setCancelable(false);

            TextView txtTitle = (TextView) dialog.findViewById(R.id.txt_tit);
            TextView txtMsg = (TextView) dialog.findViewById(R.id.txt_msg);
            Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);

            txtTitle.setVisibility(View.GONE);
            btnYes.setText(AppExeMain.getInstance().getResources().getString(R.string.app_version_alert_btn));
            txtMsg.setText(AppExeMain.getInstance().getResources().getString(R.string.app_version_alert_msg));
            // The button only opens the market page and never dismisses the dialog, so the dialog
            // is still up when the user returns.
            btnYes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppExeMain.getInstance().openMarketPage();
                }
            });


            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
