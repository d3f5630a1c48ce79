/*
 * Copies the rows of one table between the local database and a remote service, in one direction
 * per instance. The constructor works out the direction, resolves table names and the where clause
 * against the current page, and checks that the needed tables and schemas exist, leaving the
 * result in the ready flag. execute() then either asks the service for remote rows and writes them
 * locally through saveRecords, or loads local rows and posts them with their primary keys and a
 * type schema. For release 4.0 and later both directions use an encrypted form POST through a
 * Volley queue over TLSv1.2; older releases use a GET query string or a direct URL connection. The
 * outcome runs the success or error action arrays taken from the callbacks dictionary; fieldNames,
 * primaryKeys and records carry state from schema loading to record loading to sending.
 */
package com.beldevio.android.appexe.core.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import c.d.a.a_2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.crypto.CryptoUtils;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.CertTrustManager;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is meant to be built and then run once with execute(); the constructor fills the
 * schema state that loadRecords and runSync read later, and runSync clears records before each
 * load.
 */
public class DatabaseSynch
{
    /**
     * Stays true only if every constructor check passes; execute() returns -1 without doing
     * anything when it is false.
     */
    private boolean ready = Boolean.valueOf(true);
    /**
     * Holds either LOCAL_TO_REMOTE (0) or REMOTE_TO_LOCAL (1). It is left at its default of 0 when
     * the constructor returns early.
     */
    private int syncMode;
    /**
     * Has no initializer, so it keeps Java's default of 0, which keeps it distinct from
     * REMOTE_TO_LOCAL.
     */
    private static int LOCAL_TO_REMOTE;
    private static int REMOTE_TO_LOCAL = 1;
    /**
     * Static, so it is shared by every instance; the constructor sets it to true.
     */
    public static boolean running;
/**
 * Only the legacy request path sets this, to the full GET URL including the query string.
 */
private URL requestUrl;
    private String remoteTable;
    private String localTable;
    private String serviceName;
    /**
     * Comma-joined column lists built by buildFieldList, for example "id,name"; loadTableSchemas
     * treats a null here as a failed schema load.
     */
    private String remoteFields = null;
    private String localFields = null;
    /**
     * Passed to MobListUtils.readCursorRowTyped so that cursor columns are read with the types
     * from the table definitions.
     */
    private a_2 localSchema = new a_2();
    /**
     * Column names of the table handled by the most recent buildFieldList call; loadRecords uses
     * them as the projection of its query.
     */
    private ArrayList<String> fieldNames = new ArrayList<String>();
    /**
     * When several fields are flagged primary, the last one flagged in the definition is kept
     * here.
     */
    private String primaryKey = null;// pk for local table
    /**
     * Already resolved against page data; an empty string means no filter, both for the local
     * query and for the remote request.
     */
    private String whereClause;
    /**
     * Each of these is null when the callbacks dictionary has no matching key; postDatasetSync and
     * sendResults read them.
     */
    private NSArray successAction;
    private NSArray errorAction;
    /**
     * Every field flagged primary by the most recent buildFieldList call, in definition order;
     * runSync sends these to the server.
     */
    private ArrayList<String> primaryKeys;
    /**
     * Sent to the server as the string "true" or "false" under forceflag, whether or not the
     * option was given.
     */
    private boolean forceFlag = false;
    private boolean forceUpdateValue=false;
    /**
     * Records whether forceUpdate was present at all, so runSync adds that key to the payload only
     * when the caller supplied it.
     */
    private boolean hasForceUpdate=false;
    /**
     * Maps each row's primary key value, as a string, to its row dictionary; loadRecords fills it
     * only for tables that are not read-only.
     */
    private NSDictionary idMap;
    /**
     * The local and remote column types are kept apart here, chosen by the schemaType argument of
     * buildFieldList.
     */
    private a_2 localFieldDefs;
    private a_2 remoteFieldDefs;
/**
 * Fixed at false, so log() and logError() write nothing unless this is changed.
 */
private boolean debug = false;
/**
 * Holds the callbacks dictionary, not the sync parameters; sendRemote passes it on so that the
 * remote-select response can look up its success and error actions.
 */
private NSDictionary params;
/**
 * Rows read from the local table; runSync serialises each one into the records sent to the server.
 */
private ArrayList<NSDictionary> records;
    /**
     * Set by loadRecords from LocalDbManager; a read-only table builds no idMap entries and sends
     * an empty primary key list.
     */
    private boolean readOnly = false;
    /**
     * Written only inside the response callback of postDatasetSync, so it holds the latest
     * response that has arrived so far.
     */
    String lastResponse;
    /**
     * Validates the sync configuration and prepares everything execute() needs. Every early return
     * leaves ready false, except the last checks, which assign ready directly from their result.
     */
    public DatabaseSynch(NSDictionary param, final NSDictionary callbacks)
    {
        // The local variable named params below shadows this field, so from here on params means
        // the parsed sync parameters, not the callbacks.
        this.params = callbacks;
        this.running = true;
        log("DatabaseSynch", "START : -------------------------------------");
        this.primaryKeys = new ArrayList<>();
        a_2 params = new a_2(param);
        this.idMap = new NSDictionary();
        this.localFieldDefs = new a_2();
        this.remoteFieldDefs = new a_2();
        this.records = new ArrayList<NSDictionary>();
        String fromService = params.r("fromService");
        String toService = params.r("toService");

        // Direction comes from which service value is given: only fromService gives
        // remote-to-local, only toService gives local-to-remote. The chosen value becomes the
        // service name sent to the server.
        if ((fromService != null) && (toService == null))
        {
            this.syncMode = REMOTE_TO_LOCAL;
            this.serviceName = fromService;
        } else if ((fromService == null) && (toService != null))
        {
            this.syncMode = LOCAL_TO_REMOTE;
            this.serviceName = toService;
        } else
        {
            // Both or neither service given is treated as invalid configuration, so the instance
            // stays unready.
            this.ready = Boolean.valueOf(false);
            return;
        }
        log("DatabaseSynch", LOCAL_TO_REMOTE == syncMode ? "SYNCH : LOCALTOREMOTE" : "SYNCH : REMOTETOLOCAL");
        String from = params.r("fromTable");
        String to = params.r("toTable");
        // Table names may carry page placeholders and then template markers; both are resolved
        // against the current page's data, placeholders first.
        if (PageUtils.containsPlaceholder(from))
        {
            from = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), from, null);
        }
        if (TemplateResolver.isDynamic(from))
            from = TemplateResolver.resolve(from, PageUtils.getCurrentPage().getPageData());

        if (PageUtils.containsPlaceholder(to))
        {
            to = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), to, null);
        }
        if (TemplateResolver.isDynamic(to))
            to = TemplateResolver.resolve(to, PageUtils.getCurrentPage().getPageData());
        // Missing or empty table names after resolution, for example a placeholder that resolved
        // to "", make the instance unready.
        if ((from == null) || (to == null) || (from.length() <= 0) || (to.length() <= 0))
        {
            this.ready = false;
            return;
        }
        // from and to always name source and target, so their roles swap with the direction: in
        // local-to-remote from is the local table, and in remote-to-local to is.
        if (this.syncMode == LOCAL_TO_REMOTE)
        {
            this.localTable = from;
            this.remoteTable = to;
        } else
        {
            this.localTable = to;
            this.remoteTable = from;
        }
        log("DatabaseSynch", "localTable  " + this.localTable);
        log("DatabaseSynch", "remoteTable  " + this.remoteTable);
        this.whereClause = "";
        this.whereClause = params.r("fromWhere");
        log("DatabaseSynch", "where raw : " + this.whereClause);

        // A missing fromWhere becomes "", which both loadRecords and the request builders treat as
        // no filter.
        if (this.whereClause != null)
            this.whereClause = resolveWhere(this.whereClause);
        else {
            this.whereClause = "";
        }
        this.forceFlag = ViewAttributes.readBoolean(params, "forceFlag");
        // forceUpdate is read only when the key exists, so "absent" can be told apart from
        // "false".
        if(params.containsKey("forceUpdate"))
        {
            this.hasForceUpdate=true;
            this.forceUpdateValue=ViewAttributes.readBoolean(params,"forceUpdate");
        }
        else
        {
            this.hasForceUpdate=false;
        }


        log("DatabaseSynch", "where processed : " + this.whereClause);
        log("DatabaseSynch", "force update : " + this.forceFlag);
        log("DatabaseSynch", "new force update Flag: " + this.forceUpdateValue);
        // The casts expect NSArray values under success and error; a value of another type throws
        // ClassCastException here.
        this.successAction = (callbacks.containsKey("success") ? (NSArray)callbacks.objectForKey("success") : null);
        this.errorAction = (callbacks.containsKey("error") ? (NSArray)callbacks.objectForKey("error") : null);
        // Later checks run only if AppMgr reports ready, and each one overwrites ready with its
        // own result.
        this.ready = AppMgr.getInstance().isReady();
        if (!(this.ready)) {
            return;
        }
        // Uploading needs both tables and both schemas, because buildFieldList supplies the column
        // list and primary keys for the upload.
        if (LOCAL_TO_REMOTE == this.syncMode)
        {
            this.ready = tablesExist();
            if (!(this.ready)) {
                return;
            }
            this.ready = loadTableSchemas();
            log("DatabaseSynch", ((this.ready) ? "READY : " : "FAILED : ") + this.localTable + " and " + this.remoteTable + "---------------------------");
        } else {
            // Downloading only needs the local target table to exist; no schema is loaded, so
            // fieldNames and primaryKeys stay empty.
            this.ready = localTableExists();
        }
    }

    /**
     * Builds the remote and local field lists and returns true only when both table definitions
     * are present and both lists are built.
     */
    private boolean loadTableSchemas()
    {
        LocalDbManager localdb = LocalDbManager.getInstance();
        NSObject[] localTable = localdb.getTableDef(this.localTable).getArray();

        NSObject[] remoteTable = localdb.getCachedTable(this.remoteTable).getArray();
        // The null checks apply to the arrays returned by getArray(), after both lookups have run.
        if (localTable == null) {
            return false;
        }
        if (remoteTable == null) {
            return false;
        }
        // Order matters because each buildFieldList call clears and refills fieldNames and
        // primaryKeys; in local-to-remote the local table goes last, so those lists end up
        // describing the local table.
        if (this.syncMode == LOCAL_TO_REMOTE)
        {
            this.remoteFields = buildFieldList(remoteTable, 1);
            this.localFields = buildFieldList(localTable, 0);
        } else {
            this.localFields = buildFieldList(localTable, 0);
            this.remoteFields = buildFieldList(remoteTable, 1);
        }
        if (this.localFields == null) {
            return false;
        }
        // The remote list has to be non-null as well; a null from either call means an exception
        // occurred while building it.
        return this.remoteFields != null;
    }

    /**
     * Checks the local table through its column types and the remote table through its cached
     * structure; a null from either lookup means the table is missing.
     */
    private boolean tablesExist() {
        NSDictionary localRes = LocalDbManager.getInstance().getColumnTypes(this.localTable);
        NSDictionary remoteRes = LocalDbManager.getInstance().getTableStructure(this.remoteTable);

        return (null != localRes) && (null != remoteRes);
    }
    private boolean localTableExists() {
        NSDictionary localRes = LocalDbManager.getInstance().getColumnTypes(this.localTable);

        return (null != localRes);
    }

    /**
     * Joins the fieldname entries of a table definition into a comma-separated string, fills
     * fieldNames and primaryKeys, and stores the types under localFieldDefs for schemaType 0 or
     * remoteFieldDefs otherwise.
     */
    private String buildFieldList(NSObject[] table, int schemaType)
    {
        // Resetting here means only the table from the last call is reflected in fieldNames,
        // primaryKeys and primaryKey.
        this.fieldNames.clear();
        primaryKeys.clear();
        StringBuilder fields = new StringBuilder();
        try
        {
            NSObject[] fieldArray = table;
            int fieldCount = table.length;

            for (int index = 0; index < fieldCount; ++index)
            {
                NSObject field = fieldArray[index];
                a_2 fieldDef = new a_2((NSDictionary)field);
                // localSchema is never cleared, so it collects entries from every call, local and
                // remote alike.
                this.localSchema.t(fieldDef.r("fieldname"), fieldDef.r("dbType"));
                this.fieldNames.add(fieldDef.r("fieldname"));
                if (schemaType == 0)
                {
                    this.localFieldDefs.t(fieldDef.r("fieldname"), fieldDef.r("dbType"));
                } else {
                    this.remoteFieldDefs.t(fieldDef.r("fieldname"), fieldDef.r("dbType"));
                }
                fields.append(fieldDef.r("fieldname"));
                fields.append(",");
                // Each field definition is expected to carry a primary NSNumber; a field without
                // one throws here and the method returns null.
                NSNumber pk = (NSNumber)fieldDef.objectForKey("primary");

                if (pk.boolValue()) {
                    this.primaryKey = fieldDef.r("fieldname");// only one primary key
                    this.primaryKeys.add(fieldDef.r("fieldname"));// add pk to primaryKeys arrayList
                }
            }
            // Removes the trailing comma, so "id,name," becomes "id,name". An empty definition
            // throws at index -1, which makes the method return null.
            fields.deleteCharAt(fields.length() - 1);
        } catch (Exception e) {
            logError(e);
            return null;
        }
        return fields.toString();
    }

    /**
     * Falls back to the class name as the tag when none is given; nothing is written while debug
     * is false.
     */
    private void log(String tag, String msg)
    {
        if (this.debug)
            Logger.debug(tag == null ? "DatabaseSynch" : tag, msg);
    }
    /**
     * Remote-to-local request for release 4.0 and later: posts an encrypted remoteselect command
     * for the table, writes the returned rows through saveRecords, then runs the success or error
     * action array from callbacks.
     */
    private void sendSyncRequest(String sName, String table, String where, final NSDictionary callbacks) {
        NSDictionary message = new NSDictionary();
        message.put("command", new NSString("remoteselect"));
        CommMgrUtil commUtil = CommMgrUtil.getInstance();
        commUtil.setContext(AppExeMain.getInstance());
        NSDictionary dataset = new NSDictionary();
        dataset.put("servicename", new NSString(sName));
        dataset.put("database", new NSString(commUtil.getDbName()));
        dataset.put("table", new NSString(table));
        // The where clause is sent only when it is non-empty after trimming and is not the literal
        // NOT_USED.
        if ((where != null) && (!where.equalsIgnoreCase("NOT_USED")) && (!where.trim().equalsIgnoreCase(""))) {
            dataset.put("where", new NSString(where));
        }

        // If the TLSv1.2 context cannot be set up, sf stays null and is handed to HurlStack as it
        // is.
        SSLSocketFactory sf = null;
        try {
            TrustManager[] myTrustManagerArray = new TrustManager[1];
            TrustManager myTrustManager = new CertTrustManager(EncodedBlobs.encodedBlobs);

            myTrustManagerArray[0] = myTrustManager;
            try{
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, myTrustManagerArray, null);
                sf = sc.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                Logger.logException(e);
            } catch (KeyManagementException e) {
                Logger.logException(e);
            }
            // Each request gets its own queue, which both listeners stop once a result arrives.
            RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null, sf));
            // Method 1 is Volley's POST constant; the form fields come from getParams below.
            StringRequest stringRequest = new StringRequest(1, CommMgr.getInstance().llcommUrl + "post", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.info("Answer Of SynchDB", response);
                    queue.stop();
                    try
                    {
                        JSONObject jobj = new JSONObject(response);
                        String ret = jobj.getString("ret");
                        JSONObject retdic = jobj.getJSONObject("retdic");
                        JSONObject lastobject = null;
                        int recordscount = 0;
                        // This checks the raw response text, so any occurrence of "rows" leads to
                        // getJSONArray; if retdic then has no rows array, the exception goes to
                        // the catch and the error actions run.
                        if (response.contains("rows"))
                        {
                            JSONArray rows = retdic.getJSONArray("rows");
                            recordscount = rows.length();
                            if (recordscount > 0) {
                                // The first row of the array is the one checked for a data field
                                // below.
                                lastobject = (JSONObject)rows.get(0);
                                // Rows are stored before the callbacks are chosen, so even a
                                // response later treated as an error still has its rows passed to
                                // saveRecords.
                                saveRecords(rows);
                            }
                        }
                        if (ret.equalsIgnoreCase("ACK"))
                        {
                            Logger.info("DATASYNC Record size",""+recordscount);
                            // ACK with rows whose first row has no data field is a plain result
                            // set, and success runs after a one-second delay. Example: rows
                            // [{"id":1}] saves one row, then success runs.
                            if ((recordscount > 0) && ((lastobject == null) || (!lastobject.has("data")))) {
                                NSArray runAction = (NSArray)callbacks.objectForKey("success");
                                DatabaseSynch.this.runActionDelayed(runAction);
                                return;
                            }
                            // A first row whose data is JSON null prints as "null" and runs the
                            // error actions at once. Any other data value, or no rows at all,
                            // leads to the delayed success.
                            if ((lastobject != null) && (lastobject.get("data").toString().equalsIgnoreCase("null")))
                            {
                                NSArray runAction = (NSArray)callbacks.objectForKey("error");
                                new ActionRunner(runAction).runAll();
                            } else {
                                NSArray runAction = (NSArray)callbacks.objectForKey("success");
                                DatabaseSynch.this.runActionDelayed(runAction);
                            }
                        }else if (ret.equalsIgnoreCase("NACK")) {
                            if (retdic.has("code")) {
                                // DOWNTIME_ERROR only shows an alert with the server's msg; no
                                // error actions run for it.
                                if (retdic.getString("code").equalsIgnoreCase("DOWNTIME_ERROR")) {
                                    String msg = retdic.getString("msg");
                                    MobAlertDialog alertDialog=new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg);
                                    alertDialog.show();
                                } else {
                                    // The server's error_message is stored in
                                    // TemplateResolver.lastResult before the error actions run, so
                                    // those actions can reach it.
                                    if (retdic.has("error_message")) {
                                        TemplateResolver.lastResult = retdic.getString("error_message");
                                    }
                                    NSArray runAction = (NSArray)callbacks.objectForKey("error");
                                    new ActionRunner(runAction).runAll();
                                }
                            } else {
                                if (retdic.has("error_message")) {
                                    TemplateResolver.lastResult = retdic.getString("error_message");
                                }
                                NSArray runAction = (NSArray)callbacks.objectForKey("error");
                                new ActionRunner(runAction).runAll();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A malformed body, a missing ret or retdic, or a failure inside
                        // saveRecords all end up here and run the error actions.
                        Logger.logException(e);
                        NSArray runAction = (NSArray)callbacks.objectForKey("error");
                        new ActionRunner(runAction).runAll();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMessage = "Unknown error";
                    if (error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class))
                            errorMessage = "Request timeout";
                        else if (error.getClass().equals(NoConnectionError.class)) {
                            errorMessage = "Failed to connect server";
                        }
                    } else {
                        // The body must be JSON with both status and message keys; otherwise the
                        // JSONException leaves errorMessage as "Unknown error".
                        String result = new String(error.networkResponse.data);
                        try
                        {
                            JSONObject response = new JSONObject(result);
                            String status = response.getString("status");
                            String message = response.getString("message");
                            // Only 404, 401, 400 and 500 change the text; other status codes keep
                            // "Unknown error".
                            if (error.networkResponse.statusCode == 404)
                                errorMessage = "Resource not found";
                            else if (error.networkResponse.statusCode == 401)
                                errorMessage = message + " Please login again";
                            else if (error.networkResponse.statusCode == 400)
                                errorMessage = message + " Check your inputs";
                            else if (error.networkResponse.statusCode == 500)
                                errorMessage = message + " Something is getting wrong";
                        }
                        catch (JSONException e)
                        {
                            Logger.logException(e);
                        }
                    }
                    Logger.error("Volley Error", errorMessage);

                    error.printStackTrace();
                    queue.stop();
                    NSArray runAction = (NSArray)callbacks.objectForKey("error");
                    new ActionRunner(runAction).runAll();
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("llcommand", "sndmsg");
                    data.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""));
                    data.put("command", ((NSString)message.objectForKey("command")).toString());
                    data.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
                    data.put("os", "android");
                    try {
                        data.put("dataset", commUtil.toJson(dataset).toString());
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                    data.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid", ""));

                    // The map that encryptParams returns is what Volley encodes into the body.
                    return CryptoUtils.getInstance().encryptParams(data);
                }
            };
            stringRequest.setShouldCache(false);
            // Allows 55 seconds per attempt with zero retries, so a timeout goes straight to
            // onErrorResponse.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1.0F));

            queue.add(stringRequest);
        }catch (Exception e){
            Logger.info("post log",e.getMessage());
        }
    }
    /**
     * previous versions request
     */
    private void sendSyncRequestLegacy(String sName, String table, String where, final NSDictionary callbacks) {
        NSDictionary message = new NSDictionary();
        message.put("command", new NSString("remoteselect"));

        CommMgrUtil commUtil = CommMgrUtil.getInstance();
        commUtil.setContext(AppExeMain.getInstance());

        NSDictionary dataset = new NSDictionary();
        dataset.put("servicename", new NSString(sName));
        dataset.put("database", new NSString(commUtil.getDbName()));
        dataset.put("table", new NSString(table));
        if ((where != null) && (!where.equalsIgnoreCase("NOT_USED")) && (!where.trim().equalsIgnoreCase(""))) {
            dataset.put("where", new NSString(where));
        }

        ContentValues cv = new ContentValues();

        cv.put("llcommand", "sndmsg");
        cv.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""));
        cv.put("command", ((NSString)message.objectForKey("command")).toString());
        cv.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
        cv.put("os", "android");
        try {
            cv.put("dataset", commUtil.toJson(dataset).toString());
        } catch (JSONException e) {
            Logger.logException(e);
        }
        cv.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid", ""));

        // Each field is URL-encoded as &key=value; a key whose encoding fails is skipped.
        String query = "";
        for (Object key : cv.keySet()) {
            try {
                query = query + "&" + URLEncoder.encode(key.toString(), "UTF-8") + "=" + URLEncoder.encode(cv.get(key.toString()).toString(), "UTF-8");
            }
            catch (UnsupportedEncodingException localUnsupportedEncodingException)
            {
            }
        }
        try
        {
            // substring(1) drops the leading & from the first pair; with an empty query it would
            // throw.
            requestUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + query.substring(1, query.length()));
            Logger.info("URL Of SynchDB", requestUrl.toString());

        } catch (MalformedURLException e) {
            Logger.logException(e);
        }
        RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());
        // Method 0 is Volley's GET constant, so all data travels in the URL.
        StringRequest stringRequest = new StringRequest(0, requestUrl.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.info("Answer Of SynchDB", response);
                queue.stop();
                try
                {
                    JSONObject jobj = new JSONObject(response);
                    String ret = jobj.getString("ret");
                    JSONObject retdic = jobj.getJSONObject("retdic");
                    JSONObject lastobject = null;
                    int recordscount = 0;
                    if (response.contains("rows"))
                    {
                        JSONArray rows = retdic.getJSONArray("rows");
                        recordscount = rows.length();
                        if (recordscount > 0) {
                            lastobject = (JSONObject)rows.get(0);
                        }
                        // The first row's fields are also copied into the current page's db data
                        // and page data. When there is no first row, the exception is swallowed
                        // and nothing is copied.
                        try
                        {
                            NSDictionary pm = CommMgrUtil.jsonToMap((JSONObject)rows.get(0));

                            for (String key : pm.allKeys())
                            {
                                PageUtils.getCurrentPage().putDbData(key, pm.objectForKey(key));
                                PageUtils.getCurrentPage().putPageData(key, pm.objectForKey(key));
                            }
                        } catch (Exception exe) {
                        }
                        if (recordscount > 0) {
                            saveRecords(rows);
                        }
                    }

                    if (ret.equalsIgnoreCase("ACK"))
                    {
                        // Unlike the 4.0 path, both success branches here run the actions at once,
                        // without the one-second delay.
                        if ((recordscount > 0) && ((lastobject == null) || (!lastobject.has("data")))) {
                            NSArray runAction = (NSArray)callbacks.objectForKey("success");
                            new ActionRunner(runAction).runAll();
                        }
                        else if ((lastobject != null) && lastobject.get("data").toString().equalsIgnoreCase("null")) {
                            NSArray runAction = (NSArray)callbacks.objectForKey("error");
                            new ActionRunner(runAction).runAll();
                        } else {
                            NSArray runAction = (NSArray)callbacks.objectForKey("success");
                            new ActionRunner(runAction).runAll();
                        }
                    }
                    else if (ret.equalsIgnoreCase("NACK")){
                        // NACK handling matches the 4.0 path: downtime shows an alert, and any
                        // other failure stores error_message and runs the error actions.
                        if (retdic.has("code")){
                            if(retdic.getString("code").equalsIgnoreCase("DOWNTIME_ERROR")){
                                String msg = retdic.getString("msg");
                                MobAlertDialog alertDialog=new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg);
                                alertDialog.show();
                            }
                            else {
                                if(retdic.has("error_message")){
                                    TemplateResolver.lastResult = retdic.getString("error_message");
                                }
                                NSArray runAction = (NSArray)callbacks.objectForKey("error");
                                new ActionRunner(runAction).runAll();
                            }
                        }
                        else{
                            if(retdic.has("error_message")){
                                TemplateResolver.lastResult = retdic.getString("error_message");
                            }
                            NSArray runAction = (NSArray)callbacks.objectForKey("error");
                            new ActionRunner(runAction).runAll();
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.logException(e);
                    NSArray runAction = (NSArray)callbacks.objectForKey("error");
                    new ActionRunner(runAction).runAll();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error){
                // The same status-to-message mapping as the 4.0 path; the message is only logged
                // before the error actions run.
                String errorMessage = "Unknown error";
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class))
                        errorMessage = "Request timeout";
                    else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    String result = new String(error.networkResponse.data);
                    try
                    {
                        JSONObject response = new JSONObject(result);
                        String status = response.getString("status");
                        String message = response.getString("message");
                        if (error.networkResponse.statusCode == 404)
                            errorMessage = "Resource not found";
                        else if (error.networkResponse.statusCode == 401)
                            errorMessage = message + " Please login again";
                        else if (error.networkResponse.statusCode == 400)
                            errorMessage = message + " Check your inputs";
                        else if (error.networkResponse.statusCode == 500)
                            errorMessage = message + " Something is getting wrong";
                    }
                    catch (JSONException e)
                    {
                        Logger.logException(e);
                    }
                }
                Logger.error("Volley Error", errorMessage);

                error.printStackTrace();
                queue.stop();
                NSArray runAction = (NSArray)callbacks.objectForKey("error");
                new ActionRunner(runAction).runAll();
            }
        });
        stringRequest.setShouldCache(false);
        // 55 seconds and no retries, as in the 4.0 request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1.0F));
        queue.add(stringRequest);
    }

    /**
     * Logs exceptions only while debug is true; otherwise failures passed here are silently
     * dropped.
     */
    private void logError(Exception ex)
    {
        if (this.debug)
            Logger.logException(ex);
    }

    /**
     * Loads the rows of the local table into records, using fieldNames as the projection and
     * whereClause as the selection. Returns false only in local-to-remote mode when no rows were
     * found.
     */
    private boolean loadRecords()
    {
        // fieldNames must already be filled by buildFieldList; in remote-to-local mode it is
        // empty.
        String[] fields = new String[this.fieldNames.size()];
        this.fieldNames.toArray(fields);
        // Read-only status decides below whether rows are indexed by primary key.
        this.readOnly = LocalDbManager.getInstance().isReadOnly(this.localTable);
        Cursor localCursor;
        try
        {
            if (this.whereClause.equalsIgnoreCase("")) {
                localCursor = LocalDbManager.getInstance().query(this.localTable, fields, null, null, null, null, null);
            } else {
                localCursor = LocalDbManager.getInstance().query(this.localTable, fields, this.whereClause, null, null, null, null);
            }
        }
       catch (Exception ex) {
            logError(ex);
            LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
            if (this.whereClause.equalsIgnoreCase("")) {
                localCursor = LocalDbManager.getInstance().query(this.localTable, fields, null, null, null, null, null);
            } else {
                localCursor = LocalDbManager.getInstance().query(this.localTable, fields, this.whereClause, null, null, null, null);
            }
        }
        boolean noRecords = true;
        // A null cursor is treated as no records.
        if (localCursor != null)
        {
            int count = localCursor.getCount();
            if (count > 0)
            {
                for (int k = 0; k < count; ++k)
                {
                    localCursor.moveToPosition(k);
                    // Each row is read with the types in localSchema; the read-only flag is passed
                    // on as well.
                    NSDictionary row = MobListUtils.readCursorRowTyped(localCursor, this.localSchema, this.primaryKey, this.readOnly);
                    this.records.add(row);
                    // Rows are indexed in idMap only when they have a primary key value.
                    if (!(this.readOnly))
                    {
                        String id = PageUtils.getStringValue(row,this.primaryKey);
                        if ((id != null) && (row != null))
                        {
                            // The same dictionary object was just added to records, so removing
                            // rowid also removes it from the row that runSync will send.
                            row.remove("rowid");
                            this.idMap.put(id, row);
                        }
                    }
                }
                noRecords = false;
                localCursor.close();
            }
            else
            {
                localCursor.close();
                noRecords = true;
            }

        }

        // The first condition is covered by the second as well, so in effect only local-to-remote
        // with no rows returns false.
        if ((noRecords) && (this.syncMode == REMOTE_TO_LOCAL))
            return true;
        return !noRecords || this.syncMode != LOCAL_TO_REMOTE;
    }

    /**
     * Picks the request style from CommMgr.releaseVersion: 4.0 or later uses the encrypted POST,
     * anything lower the legacy GET.
     */
    private void sendRemote()
    {
        int comparVerFlag = CommMgr.compareVersion(CommMgr.releaseVersion, "4.0");
        if (comparVerFlag >= 0)
        {
             sendSyncRequest(this.serviceName, this.remoteTable, this.whereClause, this.params);
        }
        else
        {
            sendSyncRequestLegacy(this.serviceName, this.remoteTable, this.whereClause, this.params);
        }
    }

    /**
     * Posts the upload dataset as an encrypted remotesyncdb command and runs successAction on ACK
     * or errorAction on NACK or on any failure.
     */
    private String postDatasetSync(NSDictionary dataset)
    {
        try {
            SSLSocketFactory sf = null;
            TrustManager[] myTrustManagerArray = new TrustManager[1];
            TrustManager myTrustManager = new CertTrustManager(EncodedBlobs.encodedBlobs);
            myTrustManagerArray[0] = myTrustManager;
            try
            {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, myTrustManagerArray, null);
                sf = sc.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                Logger.logException(e);
            } catch (KeyManagementException e) {
                Logger.logException(e);
            }
            RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null, sf));
            StringRequest stringRequest = new StringRequest(1, CommMgr.getInstance().llcommUrl + "post", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.info("Answer Of SynchDB", response);
                    queue.stop();
                    // Saved before parsing, so lastResponse is set even when the body cannot be
                    // parsed.
                    lastResponse = response;
                    try
                    {
                        JSONObject jobj = new JSONObject(response);
                        String ret = jobj.getString("ret");
                        ActionRunner ac;
                        // A ret that is neither ACK nor NACK runs no actions.
                        if (ret.equalsIgnoreCase("ACK")){
                            ac = new ActionRunner(successAction);
                            ac.runAll();

                        }else if(ret.equalsIgnoreCase("NACK")){
                            ac = new ActionRunner(errorAction);
                            ac.runAll();
                        }
                    }
                    catch (Exception e)
                    {
                        // An unparseable body or a missing ret runs the error actions.
                        ActionRunner ac = new ActionRunner(errorAction);
                        ac.runAll();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMessage = "Unknown error";
                    if (error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class))
                            errorMessage = "Request timeout";
                        else if (error.getClass().equals(NoConnectionError.class)) {
                            errorMessage = "Failed to connect server";
                        }
                    } else {
                        String result = new String(error.networkResponse.data);
                        try
                        {
                            JSONObject response = new JSONObject(result);
                            String status = response.getString("status");
                            String message = response.getString("message");
                            if (error.networkResponse.statusCode == 404)
                                errorMessage = "Resource not found";
                            else if (error.networkResponse.statusCode == 401)
                                errorMessage = message + " Please login again";
                            else if (error.networkResponse.statusCode == 400)
                                errorMessage = message + " Check your inputs";
                            else if (error.networkResponse.statusCode == 500)
                                errorMessage = message + " Something is getting wrong";
                        }
                        catch (JSONException e)
                        {
                            Logger.logException(e);
                        }
                    }
                    Logger.error("Volley Error", errorMessage);

                    error.printStackTrace();
                    queue.stop();
                    ActionRunner ac = new ActionRunner(errorAction);
                    ac.runAll();
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("llcommand", "sndmsg");
                    data.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""));
                    // remotesyncdb marks this as an upload; the download path sends remoteselect
                    // instead.
                    data.put("command", "remotesyncdb");
                    data.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
                    data.put("os", "android");
                    try
                    {
                        data.put("dataset", CommMgrUtil.getInstance().toJson(dataset).toString());
                    }
                    catch (JSONException e)
                    {
                        Logger.logException(e);
                    }
                    data.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid", ""));

                    return CryptoUtils.getInstance().encryptParams(data);
                }
            };
            stringRequest.setShouldCache(false);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1.0F));
            queue.add(stringRequest);
        }catch (Exception e){
            Logger.info("post log",e.getMessage());
        }
        // The request is asynchronous, so this returns whatever lastResponse held before this
        // request completes, possibly null.
        return lastResponse;
    }

    /**
     * Dispatches successAction when status is "success" (any case) and errorAction otherwise, each
     * through ActionMgr with message type 2. A null action array sends nothing.
     */
    private void sendResults(String status, String function) {
        log("DatabaseSynch", (status == "error" ? "" : "") + "sendResults : " + status + " function " + function + " localtable : " + this.localTable + " remotetable : " + this.remoteTable);
        if (status.equalsIgnoreCase("success")) {
            if (this.successAction != null)
                ActionMgr.getInstance().sendActionMessage(this.successAction, 2);
        }
        else if (this.errorAction != null)
            ActionMgr.getInstance().sendActionMessage(this.errorAction, 2);
    }

    /**
     * Uploads the local rows. Returns -1 when there are no rows or a failure occurs, 1 or -1 from
     * the server answer for releases before 4.0, and -2 when the answer will arrive later through
     * postDatasetSync.
     */
    private int runSync()
    {
        // Cleared first so that rows from an earlier run are not sent again.
        this.records.clear();
        loadRecords();
        // Nothing is sent for an empty table or a filter that matches no rows.
        if (this.records.size() == 0) {
            return -1;
        }
        // This path reads the release version from the CommSettings preferences, not from
        // CommMgr.releaseVersion as sendRemote does; a missing value is read as "".
        String version = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("releaseversion", "");
        // From 3.1.0 on the older protocol uses HTTPS; below 4.0 the JSON is written directly over
        // a URL connection.
        boolean useHttps = CommMgr.compareVersion(version, "3.1.0") >= 0;
        int comparVerFlag = CommMgr.compareVersion(version, "4.0");
        String url = CommMgr.getInstance().getLlcommUrl();
        // Before 4.0 the command and credentials go in the query string and the JSON payload is
        // the request body.
        if (comparVerFlag < 0) {
            url = url.concat("?llcommand=sndmsg&os=android&version=" + AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", "") + "&command=remotesyncdb&ak=");
            url = url.concat(AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""));
            try {
                if (useHttps) {
                    if (!url.contains("https")) {
                        url = url.replaceFirst("^http://", "https://");
                    }
                    url = url.replace("llcomm?", "syncDB?");
                }

                URL urlc = new URL(url);
                JSONObject jsonObject = new JSONObject();

                // The payload names a fixed service, the remote table and the database, followed
                // by the primary keys, records, schema and force flags.
                jsonObject.put("servicename", "beldevio");
                jsonObject.put("tablename", this.remoteTable);
                jsonObject.put("database", CommMgrUtil.getInstance().getDbName());
                JSONArray pkArray = new JSONArray();
                for (int i = 0; i < this.primaryKeys.size(); ++i) {
                    pkArray.put(this.primaryKeys.get(i));
                }

                // This structure is expected to be non-null; tablesExist checked it when the
                // instance was built.
                NSDictionary fields = LocalDbManager.getInstance().getTableStructure(this.remoteTable);

                String[] k = fields.allKeys();

                NSDictionary dbSchema = new NSDictionary();
                // Maps stored types to server types: TEXT to text; INTEGER, DOUBLE, REAL and LONG
                // to int; BOOLEAN to boolean; DATE, TIME, TIMESTAMP WITH TIME ZONE and DATETIME to
                // date. Columns of any other type are left out of dbschema.
                for (int m = 0; m < k.length; ++m) {
                    if (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("TEXT"))
                        dbSchema.put(k[m], new NSString("text"));
                    else if ((PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("INTEGER")) || (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("DOUBLE")) || (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("REAL")) ||(PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("LONG")))
                    {
                       dbSchema.put(k[m], new NSString("int"));
                    }
                    else if (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("BOOLEAN"))
                        dbSchema.put(k[m], new NSString("boolean"));
                    else if ((PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("DATE")) || (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("TIME")) || (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) ||(PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("DATETIME"))) {
                        dbSchema.put(k[m], new NSString("date"));
                    }
                }
                jsonObject.put("primarykeys", pkArray);
                JSONArray jsonbjectArray = new JSONArray();
                for (int g = 0; g < this.records.size(); ++g) {
                    JSONObject obj = new JSONObject();

                    // Each row dictionary is converted to JSON and becomes one element of the
                    // records array.
                    obj = CommMgrUtil.getInstance().toJson(this.records.get(g));
                    jsonbjectArray.put(obj);
                }
                JSONObject dbSchemaJson = CommMgrUtil.getInstance().toJson(dbSchema);
                jsonObject.put("records", jsonbjectArray);
                jsonObject.put("dbschema", dbSchemaJson);
                // Both flags are sent as strings, such as "true", rather than JSON booleans.
                jsonObject.put("forceflag", forceFlag+"");
                if (hasForceUpdate){
                    jsonObject.put("forceUpdate", this.forceUpdateValue + "");
                }
                String postParams = jsonObject.toString();
                Logger.info("SyncDb", "table:" + this.remoteTable);
                StringBuilder response = null;

                if (useHttps) {
                    HttpsURLConnection md = (HttpsURLConnection)urlc.openConnection();
                    try {
                    // Allows 3 seconds to connect; an exception here or later reaches the outer
                    // catch and returns -1.
                    md.setConnectTimeout(3000);
                    md.setDoOutput(true);
                    md.addRequestProperty("Content-Type", "application/POST");
                    OutputStream os = md.getOutputStream();
                    if (postParams != null) {
                        os.write(postParams.getBytes("UTF-8"));
                    }
                    os.flush();
                    // The whole body is read line by line with newlines kept, so it can be parsed
                    // as one JSON text.
                    BufferedReader in = new BufferedReader(new InputStreamReader(md.getInputStream()));

                    String inputLine = "";
                    response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null)
                    {
                        response.append(inputLine + "\n");
                    }
                    in.close();
                    os.close();
                    } finally {
                        md.disconnect();
                    }
                } else {
                    HttpURLConnection md = (HttpURLConnection)urlc.openConnection();
                    try {
                    md.setConnectTimeout(3000);
                    md.setDoOutput(true);
                    md.addRequestProperty("Content-Type", "application/POST");
                    if (postParams != null) {
                        md.getOutputStream().write(postParams.getBytes("UTF8"));
                    }
                    md.getOutputStream().flush();
                    md.getOutputStream().close();
                    BufferedReader in = new BufferedReader(new InputStreamReader(md.getInputStream()));

                    String inputLine = "";
                    response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null)
                    {
                        response.append(inputLine + "\n");
                    }
                    in.close();
                    } finally {
                        md.disconnect();
                    }
                }
                String responseString = response.toString();

                JSONObject jobj = new JSONObject(responseString);
                String ret = jobj.getString("ret");
                // When the text contains retdic, its status decides: "1" returns 1 and anything
                // else -1. Otherwise NACK gives -1 and any other ret gives 1.
                if (responseString.contains("retdic")) {
                    JSONObject retdic = jobj.getJSONObject("retdic");
                    if (retdic.getString("status").equalsIgnoreCase("1"))
                        return 1;
                    else
                        return -1;

                }
                if (ret.equalsIgnoreCase("NACK"))
                    return -1;
                else
                    return 1;
            } catch (Exception e) { Logger.logException(e);
                // A network, parse or schema error during the older upload comes back as -1.
                return -1;
            }
        }

        // Release 4.0 and later: the payload is assembled as a dictionary and handed to
        // postDatasetSync, which answers asynchronously.
        NSDictionary jsonObject = new NSDictionary();
        try
        {
            jsonObject.put("servicename", new NSString("Beldevio"));
            jsonObject.put("database", new NSString(CommMgrUtil.getInstance().getDbName()));
            jsonObject.put("tablename", new NSString(this.remoteTable));
            NSDictionary fields = null;
            // execute() calls runSync only outside remote-to-local mode, so in practice the local
            // table's column types are used here.
            if (REMOTE_TO_LOCAL == this.syncMode)

                fields = LocalDbManager.getInstance().getTableStructure(this.remoteTable);
            else {
                fields = LocalDbManager.getInstance().getColumnTypes(this.localTable);
            }

            String[] k = fields.allKeys();

            NSDictionary insertSchema = new NSDictionary();
            // Same type mapping as the older path; columns of any other type are left out of the
            // schema.
            for (int m = 0; m < k.length; ++m)
            {
                if (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("TEXT"))
                {
                    insertSchema.put(k[m], new NSString("text"));
                }
                else
                {
                    if ((PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("INTEGER")) || (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("DOUBLE")) || (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("REAL")) ||(PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("LONG")))
                    {
                        insertSchema.put(k[m], new NSString("int"));
                    }
                    else if (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("BOOLEAN"))
                        insertSchema.put(k[m], new NSString("boolean"));
                    else if ((PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("DATE")) || (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("TIME")) || (PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) ||(PageUtils.getStringValue(fields,k[m]).equalsIgnoreCase("DATETIME"))) {
                        insertSchema.put(k[m], new NSString("date"));
                    }
                }
            }
            NSArray pkArray1 =new NSArray();
            // Read-only tables send an empty primarykeys array.
            if (!(this.readOnly)) {
                for (int i = 0; i < this.primaryKeys.size(); ++i)
                {
                    // ArrayUtils.add returns a new array with the key appended, so the NSArray is
                    // rebuilt once per key.
                    pkArray1 = new NSArray(org.apache.commons.lang3.ArrayUtils.add(pkArray1.getArray(), new NSString(this.primaryKeys.get(i))));
                }

            }
            jsonObject.put("primarykeys", pkArray1);
            JSONArray jsonbjectArray = new JSONArray();
            for (int g = 0; g < this.records.size(); ++g) {
                JSONObject obj = new JSONObject();

                obj = CommMgrUtil.getInstance().toJson(this.records.get(g));
                jsonbjectArray.put(obj);
            }
            // Here records travel as one string holding the JSON array text, unlike the nested
            // array sent by the older path.
            jsonObject.put("records", new NSString(jsonbjectArray+""));
            jsonObject.put("dbschema", insertSchema);
            jsonObject.put("forceflag", new NSString(forceFlag+""));
            if (hasForceUpdate){
                jsonObject.put("forceUpdate", new NSString(this.forceUpdateValue + ""));
            }
        }
        catch (Exception e)
        {
            Logger.logException(e);
            return -1;
        }
        // The -2 return tells the caller the result will come through successAction or
        // errorAction, not through the return value.
        postDatasetSync(jsonObject);
        return -2;
    }

    /**
     * Resolves template markers and page expressions in the where clause. Without a current page
     * or page data it is returned unchanged.
     */
    private String resolveWhere(String where) {
        DataPageLayout currentPage = PageUtils.getCurrentPage();
        if (currentPage == null)
            return where;
        NSDictionary pageData = currentPage.getPageData();
        if (pageData == null) {
            return where;
        }
        // Templates are resolved with null data here, unlike the table names, which are resolved
        // with the page's data.
        if (TemplateResolver.isDynamic(where)) {
            where = TemplateResolver.resolve(where, null);
        }

        String temp = where;
        // Page expressions are resolved against the current page data, and the resolved text
        // becomes the clause.
        String whereTemp = PageUtils.resolveExpression(pageData, temp, null);
        return whereTemp;
    }
    /**
     * Runs the given actions one second later on the calling thread's looper; the 4.0 download
     * path uses this for success.
     */
    void runActionDelayed(final NSArray actionRun) {
        // The no-argument Handler binds to the current thread's Looper, so this has to be called
        // on a thread that has one, such as the main thread where Volley delivers responses.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new ActionRunner(actionRun).runAll();
            }
        }
                , 1000);
    }
   /**
    * Writes remote rows into the local table: rows whose primary key already exists are updated,
    * all others are collected into multi-row INSERT statements of up to 450 rows each. Any failure
    * is logged through logError and stops the remaining work.
    */
   public void saveRecords(JSONArray data) {
       int i;
       String insertStatement;
       StringBuilder insertColums;
       StringBuilder insertValues;
        /**
         * fields in the current  db table
         */
        String[] columnFields;
        // Null or empty data sends the error result through sendResults, and nothing is written.
        if (data == null || data.length() == 0) {
            String errMessage = data == null ? "callbackDBCallBack query result null" : "callbackDBCallBack try catch error";
            sendResults("error", errMessage);
        } else {
            try {
                // The column type map also holds the keys primary and autoinc, whose values name
                // the primary key column and the autoincrement column.
                NSDictionary dbSchemaMap = LocalDbManager.getInstance().getColumnTypes(localTable);
                String[] targetTableFields = dbSchemaMap.allKeys();
                List<String> columnFieldList = new ArrayList<>(Arrays.asList(targetTableFields));
                // Removing these metadata keys leaves only real column names.
                if(columnFieldList.contains("primary")){
                    columnFieldList.remove("primary");
                }
                if(columnFieldList.contains("autoinc")){
                    columnFieldList.remove("autoinc");
                }
                // The array size given is only a hint; toArray returns an array that holds every
                // element of the list.
                columnFields = columnFieldList.toArray(new String[columnFieldList.size() - 1]);
                insertColums = new StringBuilder();


                /** keep the table columns that are present in the received data;
                 *  an autoincrement column missing from the data is dropped */
                NSDictionary dataVarMap = CommMgrUtil.jsonToMap((JSONObject)data.get(0));
                // Only the keys of the first record decide which columns are written, so later
                // records are expected to have the same fields.
                String[] tempDataFields = dataVarMap.allKeys();
                List<String> dataFields = new ArrayList<>(Arrays.asList(tempDataFields));
                for(String targetField : columnFields){
                    // An autoincrement column that the data does not supply is dropped, so the
                    // database generates its value.
                    if (targetField.equals(PageUtils.getStringValue(dbSchemaMap,"autoinc")) && !dataFields.contains(targetField)) {
                        columnFieldList.remove(targetField);
                        columnFields = columnFieldList.toArray(new String[columnFieldList.size() - 1]);
                    }else{
                        // Columns enter the INSERT column list in table order, the same order used
                        // for each row's values below, which keeps the two aligned.
                        if(dataFields.contains(targetField)){
                            insertColums.append(targetField+", ");
                        }
                    }
                }

            // rows are inserted in batches of pageSize
            final    int pageSize = 450;
            // start and end mark the current batch; jsonArrayLength sets how many batches the
            // outer loop runs.
            int start = 0;
            int end = pageSize;
            int jsonArrayLength = data.length();
            // For example, 1000 rows run three passes: rows 0 to 449, 450 to 899, and 900 to 999,
            // where the break on the last row ends the third pass.
            for (int n = 0; n <= jsonArrayLength / pageSize; n++, end += pageSize, start += pageSize) {
                insertValues = new StringBuilder();
                for (i = start; i < end; ++i) {

                    NSDictionary varMap = CommMgrUtil.jsonToMap((JSONObject)data.get(i));
                    // row_index is dropped first, and then every key that is not a table column,
                    // so neither reaches the update.
                    varMap.remove("row_index");
                    String primaryKey = null;
                    for (String key : varMap.allKeys()) {
                        if (!columnFieldList.contains(key)) {
                            varMap.remove(key);
                        }
                    }
                    // The primary key value is taken only when the schema names a primary column;
                    // without one every row is inserted.
                    if ((dbSchemaMap.containsKey("primary"))) {
                        String primaryColumnName = (PageUtils.getStringValue(dbSchemaMap,"primary"));
                        primaryKey = PageUtils.getStringValue(varMap,primaryColumnName);
                    }

                    StringBuilder insertValue = new StringBuilder();
                    // Builds this row's value list in column order, skipping columns that the
                    // first record did not have.
                    for (String field : columnFields) {
                        String value = PageUtils.getStringValue(varMap,field);

                        String dbType = PageUtils.getStringValue(dbSchemaMap,field);

                        if (dbType != null) {
                            if(dataFields.contains(field)) {
                                // Empty numeric values become '0'. Every value has single quotes
                                // doubled, so 7 gives "'7', " and O'Brien gives "'O''Brien', ".
                                if (dbType.equalsIgnoreCase("INTEGER") || dbType.equalsIgnoreCase("INT") || dbType.equalsIgnoreCase("DOUBLE")) {
                                    if (value == null || (value != null && value.length() <= 0))
                                        value = "0";
                                    value = "'" + value.replace("'", "''") + "', ";
                                } else {
                                    // A missing non-numeric value is written as NULL, not as an
                                    // empty string.
                                    value = value != null ? "'" + value.replace("'", "''") + "', " : "NULL, ";
                                }
                                insertValue.append(value);
                            }
                        }

                    }
                    Cursor resultSet = null;
                    String searchCriteria = null;
                    // Single quotes in the key are doubled so the lookup below stays one literal.
                    if (primaryKey != null) {
                        if (primaryKey.contains("'")) {
                            primaryKey = primaryKey.replace("'", "''");
                        }
                        String primaryColumnName = (PageUtils.getStringValue(dbSchemaMap,"primary"));

                        // The lookup compares the primary key column with the escaped value, for
                        // example id='42'.
                        searchCriteria = (primaryColumnName + "=" + "\'" + primaryKey + "\'");
                        String selectSQL = ("SELECT * from " + localTable + " WHERE " + searchCriteria + ";");
                        // Query the Database
                        resultSet = LocalDbManager.getInstance().rawQuery(selectSQL);
                    }
                    if (primaryKey != null) {

                        // An existing row is updated from varMap and is left out of the INSERT; a
                        // new row's values join this batch.
                        if (resultSet.getCount() > 0) {
                            LocalDbManager.getInstance().update(PageUtils.getCurrentPage().getPageData(),localTable, varMap, searchCriteria);

                        } else {
                            // build insert value stmt
                            insertValue = new StringBuilder(insertValue.substring(0, insertValue.length() - 2));
                            // Strips the trailing ", " and wraps the rest, so "'1', 'a', " becomes
                            // "('1', 'a'), ".
                            insertValue.insert(0, "(").insert(insertValue.length(), "), ");
                            // adding them to insert values stmt
                            insertValues.append(insertValue);
                        }
                    } else {
                        // Rows without a primary key value are always inserted, never updated.
                        insertValue = new StringBuilder(insertValue.substring(0, insertValue.length() - 2));
                        insertValue.insert(0, "(").insert(insertValue.length(), "), ");
                        // adding them to insert values stmt
                        insertValues.append(insertValue);
                    }
                    // The lookup cursor is closed for each row once the update-or-insert choice is
                    // made.
                    if (resultSet != null){
                        resultSet.close();
                    }

                    // Stops the batch after the last record, so a short final batch does not read
                    // past the data.
                    if (i + 1 == jsonArrayLength)
                        break;
                }
                // A batch made only of updates has no values and runs no INSERT. Otherwise the
                // trailing separators are trimmed, giving for example INSERT INTO t(id, name)
                // VALUES('1', 'a'), ('2', 'b');
                if (insertValues.length() > 0) {
                    // build insert stmt
                    insertStatement = "INSERT INTO " + localTable + "(" + insertColums.substring(0, insertColums.length() - 2) + ") VALUES" + insertValues.substring(0, insertValues.length() - 2) +";";
                    Logger.info("localdb","dbmgr.java insert record sql : "+insertStatement);
                    // A failing batch is only logged, and later batches still run.
                    try {
                        LocalDbManager.getInstance().execSQL(insertStatement);
                    } catch (SQLException ex) {
                        logError(ex);
                    }
                }
            }
            } catch (Exception ex) {
                // Any other failure, such as a missing column map or a bad record, ends the whole
                // save and is only logged.
                logError(ex);
            }
        }

    }

    /**
     * Starts the sync. Returns -1 when the instance is not ready, -2 for remote-to-local because
     * the request completes later, and otherwise the result of runSync.
     */
    public int execute() {
        int result = 0;
        if (this.ready) {
            // The download result arrives later through the callbacks, which run the success or
            // error actions.
            if (REMOTE_TO_LOCAL == this.syncMode) {
                sendRemote();
                return -2;
            }

            // In local-to-remote mode the return value is 1 or -1 for an answer already received,
            // or -2 when it will come later.
            result = runSync();
            return result;
        }
        return -1;
    }
}
