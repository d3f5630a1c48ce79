package com.beldevio.android.appexe.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beldevio.android.appexe.MyApplication;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.crypto.CryptoUtils;
import com.beldevio.android.appexe.utils.CertTrustManager;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.Logger;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Mirrors a local update to the comm server. A table that also has a remote definition
 * (RemoteTableDefs) and is not read-only gets a "remoteupdate" request for the built-in service
 * with the same filter and the updated values of the columns the remote definition lists; the
 * primary key and the auto-increment column are left out. The request runs in the background and
 * its reply is only logged.
 */
public class RemoteSyncer {

    private static final String TAG = "remotesync";

    /** Service name of the built-in server database. */
    private static final String SERVICE_NAME = "beldevio";

    /** Shared queue for the TLS requests, created on first use. */
    private static RequestQueue secureQueue;

    public RemoteSyncer() {
    }

    /**
     * Sends the update of a local table to the server when the table is also a remote table.
     *
     * @param vars page data that placeholders in the values and the filter are resolved against
     * @param table name of the updated table
     * @param updates column/value pairs that were written
     * @param filter the update's WHERE condition, or null for every row
     * @return false when the update has to be mirrored but no request could be sent, otherwise true
     */
    public boolean syncUpdate(NSDictionary vars, String table, NSDictionary updates, String filter) {
        LocalDbManager db = LocalDbManager.getInstance();
        if (table == null || updates == null || !db.isRemoteTable(table) || db.isReadOnly(table)) {
            return true;
        }
        NSDictionary structure = db.getTableStructure(table);
        if (structure == null) {
            return true;
        }
        String primary = PageUtils.getStringValue(structure, "primary");
        String autoinc = PageUtils.getStringValue(structure, "autoinc");

        NSDictionary rec = new NSDictionary();
        for (String key : updates.allKeys()) {
            if (key.equals("primary") || key.equals("autoinc") || !structure.containsKey(key)
                    || key.equalsIgnoreCase(primary) || key.equalsIgnoreCase(autoinc)) {
                continue;
            }
            String value = resolve(vars, PageUtils.getStringValue(updates, key));
            if (value == null || value.length() == 0) {
                value = "TEXT".equalsIgnoreCase(PageUtils.getStringValue(structure, key)) ? "" : "Null";
            }
            rec.put(key, new NSString(value));
        }
        if (rec.count() == 0) {
            return true;
        }

        NSDictionary dataset = new NSDictionary();
        dataset.put("table", new NSString(table));
        dataset.put("servicename", new NSString(SERVICE_NAME));
        dataset.put("database", new NSString(CommMgrUtil.getInstance().getDbName()));
        String where = resolve(vars, filter);
        if (where != null && where.length() > 0) {
            dataset.put("where", new NSString(where));
        }
        dataset.put("rec", rec);
        return send(dataset);
    }

    private static String resolve(NSDictionary vars, String value) {
        if (value == null) {
            return null;
        }
        if (PageUtils.containsPlaceholder(value)) {
            value = PageUtils.resolveExpression(vars, value, null);
        }
        if (value != null && TemplateResolver.isDynamic(value)) {
            value = TemplateResolver.resolve(value, vars);
        }
        return value;
    }

    private boolean send(NSDictionary dataset) {
        Context context = AppMgr.getInstance().getContext();
        String url = CommMgr.getInstance().llcommUrl;
        if (context == null || url == null || url.length() == 0) {
            Logger.warn(TAG, "no server to mirror the update to");
            return false;
        }
        SharedPreferences settings = context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
        final Map<String, String> params = new HashMap<>();
        try {
            params.put("llcommand", "sndmsg");
            params.put("ak", settings.getString("ak", ""));
            params.put("command", "remoteupdate");
            params.put("version", settings.getString("versionApp", ""));
            params.put("os", "android");
            params.put("dataset", CommMgrUtil.getInstance().toJson(dataset).toString());
            params.put("project_id", settings.getString("projectid", ""));
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }

        Response.Listener<String> onReply = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.info(TAG, "remoteupdate reply: " + response);
            }
        };
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.warn(TAG, "remoteupdate failed: " + error);
            }
        };

        try {
            Request<String> request;
            RequestQueue queue;
            if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0) {
                request = new StringRequest(Request.Method.POST, url + "post", onReply, onError) {
                    @Override
                    public String getBodyContentType() {
                        return "application/x-www-form-urlencoded";
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        return CryptoUtils.getInstance().encryptParams(params);
                    }
                };
                synchronized (RemoteSyncer.class) {
                    if (secureQueue == null) {
                        SSLContext sc = SSLContext.getInstance("TLSv1.2");
                        sc.init(null, new TrustManager[] { new CertTrustManager(EncodedBlobs.encodedBlobs) }, null);
                        SSLSocketFactory sf = sc.getSocketFactory();
                        secureQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(null, sf));
                    }
                    queue = secureQueue;
                }
            } else {
                request = new StringRequest(Request.Method.GET, url + "?" + query(params), onReply, onError);
                queue = MyApplication.getInstance() != null ? MyApplication.getInstance().getRequestQueue()
                        : Volley.newRequestQueue(context.getApplicationContext());
            }
            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(request);
            return true;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    private static String query(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
