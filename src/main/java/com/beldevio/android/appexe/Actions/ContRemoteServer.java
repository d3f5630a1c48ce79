/*
 * Runs the remote-server actions a page can trigger: registration, login, logout, condition
 * changes, file downloads, and remote insert, update and delete of table rows. execute picks a
 * branch by action name. The session branches register one callback under a fresh request key with
 * both ActionMgr and CommMgr, then hand the work to CommMgr, so the reply comes back through that
 * key. The row branches build a command dataset, flatten it into form parameters and send it with
 * Volley. For row actions, the server's reply or a network failure decides whether the "success"
 * or the "error" action list of the caller's result dictionary is run by ActionRunner.
 */
package com.beldevio.android.appexe.Actions;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.config.DebugConfig;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.ActionParamValidator;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.crypto.CryptoUtils;
import com.beldevio.android.appexe.utils.CertTrustManager;
import com.beldevio.android.appexe.utils.Logger;
import com.beldevio.android.appexe.utils.EncodedBlobs;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own ActionMgr handle and last built URL, while the two Volley queues are
 * static, so every instance that sends a request shares them.
 */
public class ContRemoteServer {

    /**
     * Assigned once in the constructor. Every result built in this class, including locally made
     * failure results, is delivered through it.
     */
    private ActionMgr actionMgr = null;
    /**
     * Rebuilt by each insert, update or delete before sending. Only the GET path reads it, so the
     * URL built by the latest call is the one used there.
     */
    private URL requestUrl;
    /**
     * Created by the first GET and reused by every later GET from any instance.
     */
    private static RequestQueue getRequestQueue = null;
    /**
     * Created by the first POST, around the socket factory built in that call. Later POSTs reuse
     * this queue, so the factories they build are not passed to Volley.
     */
    private static RequestQueue postRequestQueue = null;

    static {
        // Builds and discards an instance when the class loads, so ActionMgr.getInstance() is
        // called once at that point.
        new ContRemoteServer();
    }

    /**
     * remoteInsert and remoteUpdate store the caller's result dictionary here. remoteDelete and
     * generalLogin store theirs in ContDBAction.lastRequest instead.
     */
    public static NSDictionary lastCallback = null;

    /**
     * ActionMgr is a singleton, so all instances share one manager even though each keeps its own
     * reference.
     */
    public ContRemoteServer() {
        actionMgr = ActionMgr.getInstance();
    }

    /**
     * Each call returns a new callback. The session branches register the same object both with
     * ActionMgr and with CommMgr's callback registry under one request key.
     */
    public RemoteActionsCallback createCallback() {
        return new RemoteActionsCallback() {

            @Override
            public void commMgrCallback(CommServerHandler.CommResult result) {
                // Forwards a communication result to the shared manager, which matches it to the
                // actions registered for the same request id.
                actionMgr.onCommCallback(result);
            }
        };
    }

    /**
     * The action name is compared ignoring case, and a name no branch matches does nothing. result
     * carries the caller's action lists and may be null in the session branches. callbackParams is
     * used only by ChangeRemoteCondition, which passes it on to runAction.
     */
    public void execute(NSString actionName, NSDictionary params,
                        NSDictionary result, NSDictionary callbackParams) {

        String actionName_ = actionName.toString();
        // Stays -1 unless a branch runs the validator. Only Register and Login check it, and they
        // accept zero or above.
        int ret = -1;
        String requestKey;
        RemoteActionsCallback callback;
        // The three row actions run synchronously and create no request key. They report back only
        // through the lists in result, not through the callback registry.
        if (actionName_.equalsIgnoreCase("RemoteInsert")) {
            ContRemoteServer.this.remoteInsert(params, result);

        } else if (actionName_.equalsIgnoreCase("RemoteUpdate")) {

            ContRemoteServer.this.remoteUpdate(params, result);
        } else if (actionName_.equalsIgnoreCase("RemoteDelete")) {
            ContRemoteServer.this.remoteDelete(params, result);
        } else if (actionName_.equalsIgnoreCase("Register")) {
            // Validation runs before the key is made, but its outcome is checked only after the
            // callbacks are registered. This lets a failed request still answer through the same
            // key.
            ret = ActionParamValidator.validate(actionName.toString(), params);

            // The key must parse as an int, because sendMissingParameterError and the
            // ChangeRemoteCondition branch pass it to Integer.parseInt.
            requestKey = CommMgr.getInstance().getCallbacks().generateRequestKey(1);
            callback = createCallback();
            // The caller's actions are tied to the key only when a result dictionary is given. The
            // callback itself is registered either way.
            if (result != null)
                actionMgr.registerCallbackAction(result, requestKey);
            // The callback is registered twice: with ActionMgr so it can route results, and with
            // CommMgr so a reply for this key reaches it. sendMissingParameterError removes only
            // the CommMgr entry.
            actionMgr.registerRemoteCallback(callback, requestKey);
            CommMgr.getInstance().getCallbacks().registerActionCallback(callback, requestKey);
            if (ret >= 0) {
                // email holds the "userpassword" value and num holds the "useremail" value. Each
                // one is resolved against the current page data only if it contains a placeholder
                // and a page is showing.
                String email = PageUtils.getStringValue(params, "userpassword");
                String num = PageUtils.getStringValue(params, "useremail");
                if (num != null && PageUtils.containsPlaceholder(num) && PageUtils.getCurrentPage() != null) {
                    num = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), num, null);
                }
                if (email != null && PageUtils.containsPlaceholder(email) && PageUtils.getCurrentPage() != null) {
                    email = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), email, null);
                }
                // Both values must be non-null; empty strings pass here, unlike in Login. The two
                // are handed to CommMgr as (num, email). The return stops the missing-parameter
                // result below from also being sent.
                if (num != null && email != null) {
                    CommMgr.getInstance().setUserCredentials(num, email, requestKey);
                    return;
                }
            }
            // Reached when validation failed or either credential is null. The caller then gets a
            // failed result with status 202 instead of a server reply.
            sendMissingParameterError(requestKey, 202, params);
        } else if (actionName_.equalsIgnoreCase("LogOut")) {
            // Logout takes no parameters, so there is no validation step. The key and callbacks
            // are set up exactly as in the other session actions before CommMgr.logoff is called.
            requestKey = CommMgr.getInstance().getCallbacks().generateRequestKey(1);
            callback = createCallback();
            if (result != null)
                actionMgr.registerCallbackAction(result, requestKey);
            actionMgr.registerRemoteCallback(callback, requestKey);
            CommMgr.getInstance().getCallbacks().registerActionCallback(callback, requestKey);
            CommMgr.getInstance().logoff(requestKey);

        } else if (actionName_.equalsIgnoreCase("Login")) {
            // Same registration order as Register: validate, make the key, register the callbacks,
            // and only then check the validation result.
            ret = ActionParamValidator.validate(actionName.toString(), params);
            requestKey = CommMgr.getInstance().getCallbacks().generateRequestKey(1);
            callback = createCallback();
            if (result != null)
                actionMgr.registerCallbackAction(result, requestKey);
            actionMgr.registerRemoteCallback(callback, requestKey);
            CommMgr.getInstance().getCallbacks().registerActionCallback(callback, requestKey);
            if (ret >= 0) {
                // servicename is read as given and is never resolved as a placeholder. The user
                // name and password are resolved against the current page data when they hold
                // placeholders.
                String serviceName = PageUtils.getStringValue(params, "servicename");
                String password = PageUtils.getStringValue(params, "userpassword");
                String username = PageUtils.getStringValue(params, "useremail");
                if (username != null && PageUtils.containsPlaceholder(username) && PageUtils.getCurrentPage() != null) {
                    username = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), username, null);
                }
                if (password != null && PageUtils.containsPlaceholder(password) && PageUtils.getCurrentPage() != null) {
                    password = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), password, null);
                }
                // Without a service name, login falls back to a fixed default service.
                if (serviceName == null)
                    serviceName = "Beldevio";
                // Both values must be non-null and non-empty after resolution. For example, a
                // password placeholder that resolves to "" ends in the missing-parameter result.
                if (username != null && password != null && username.length() > 0 && password.length() > 0) {
                    CommMgr.getInstance().login(requestKey, serviceName, username, password);
                    return;
                }
            }
            // Status 202 with MissingParameter, the same failure shape Register uses.
            sendMissingParameterError(requestKey, 202, params);
        } else if (actionName_.equalsIgnoreCase("generalLogin")) {
            // generalLogin stores its result dictionary for ContDBAction, not in lastCallback.
            ContDBAction.lastRequest = result;
            String username, password;
            // Credentials come from the page first. When there is no page, both start empty and
            // the params supply them further down.
            DataPageLayout view = PageUtils.getCurrentPage();
            if (view != null) {
                username = "";
                try {
                    // If the page has views whose ids are "username" and "password", both values
                    // are left empty on purpose, so the raw params further down supply them.
                    if (view.getPageView().findViewById(PageUtils.getViewId("username")) != null && view.getPageView().findViewById(PageUtils.getViewId("password")) != null) {
                        password = "";
                        username = "";
                    } else {
                        // The parameters name the edit fields holding the credentials
                        MobEditText usernameview = (MobEditText) PageUtils.findViewInPage(PageUtils.getStringValue(params, "username").replace("[", "").replace("]", ""), view);
                        // Brackets are stripped before the lookup, so a param "[loginField]" looks
                        // up the view named loginField. Each view that is not found gives an empty
                        // value.
                        MobEditText passwordview = (MobEditText) PageUtils.findViewInPage(PageUtils.getStringValue(params, "password").replace("[", "").replace("]", ""), view);

                        // A view that exists but is not a MobEditText fails the cast above and
                        // lands in the catch.
                        if (usernameview != null) {
                            username = usernameview.getText();
                        } else {
                            username = "";
                        }
                        if (passwordview != null) {
                            password = passwordview.getText();
                        } else {
                            password = "";
                        }
                    }
                } catch (Exception e) {
                    // Any exception here leaves password empty and username as it stood when the
                    // exception was thrown.
                    Logger.logException(e);
                    password = "";
                }
            } else {
                password = "";
                username = "";
            }

            // A blank page value falls back to the raw param. That value may still be a
            // placeholder, which is resolved once all required params are known to be present.
            if (username.trim().equalsIgnoreCase("")) {
                username = PageUtils.getStringValue(params, "username");
            }

            // Same fallback for the password. A password consisting only of spaces is also treated
            // as blank.
            if (password.trim().equalsIgnoreCase("")) {
                password = PageUtils.getStringValue(params, "password");
            }
            // These name the credential columns, the table and the service for the remote select.
            // None of them is resolved as a placeholder.
            String usernamefiled = PageUtils.getStringValue(params, "usernameField");

            String passwordfiled = PageUtils.getStringValue(params, "passwordField");
            String tablefield = PageUtils.getStringValue(params, "table");
            String servicename = PageUtils.getStringValue(params, "servicename");

            // All six values must be non-null. Empty strings are accepted here.
            boolean valid = true;
            if (username == null)
                valid = false;
            if (password == null)
                valid = false;
            if (usernamefiled == null)
                valid = false;
            if (passwordfiled == null)
                valid = false;
            if (tablefield == null)
                valid = false;
            if (servicename == null)
                valid = false;
            // Placeholders are resolved only after all six values are present. A resolution that
            // yields null then invalidates the request.
            if (valid) {
                if (username != null && PageUtils.containsPlaceholder(username) && PageUtils.getCurrentPage() != null) {
                    username = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), username, null);
                }
                if (password != null && PageUtils.containsPlaceholder(password) && PageUtils.getCurrentPage() != null) {
                    password = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), password, null);
                }
                if (username == null)
                    valid = false;
                if (password == null)
                    valid = false;

            }

            // The key and callbacks are set up even when the request is invalid, so the
            // missing-parameter result below has a key to carry.
            requestKey = CommMgr.getInstance().getCallbacks().generateRequestKey(1);
            callback = createCallback();
            if (result != null)
                actionMgr.registerCallbackAction(result, requestKey);
            actionMgr.registerRemoteCallback(callback, requestKey);
            CommMgr.getInstance().getCallbacks().registerActionCallback(callback, requestKey);
            if (valid) {
                // Quotes in the credentials are doubled so they stay inside the SQL string literals
                String where = usernamefiled + " = '" + username.replace("'", "''") + "' AND " + passwordfiled + " ='" + password.replace("'", "''") + "'";
                // The where clause from the previous line is sent under the request key registered
                // above. For example, usernameField email, passwordField pwd, username O'Neil and
                // password x give: email = 'O''Neil' AND pwd ='x'. The column names are inserted
                // without quoting.
                CommMgr.getInstance().remoteSelectFromAction(where, servicename, tablefield, requestKey);
                return;
            }
            // Reached when any required value is missing or resolves to null.
            sendMissingParameterError(requestKey, 202, params);

        } else if (actionName_.equalsIgnoreCase("ChangeRemoteCondition")) {
            // The key and callbacks are registered first, so that either a failure or a local
            // success result can be routed to the caller's actions.
            requestKey = CommMgr.getInstance().getCallbacks().generateRequestKey(1);
            callback = createCallback();
            if (result != null)
                actionMgr.registerCallbackAction(result, requestKey);
            actionMgr.registerRemoteCallback(callback, requestKey);
            CommMgr.getInstance().getCallbacks().registerActionCallback(callback, requestKey);
            // A return of -1 from runAction is treated as missing parameters. Any other return
            // value counts as success.
            if (ActionMgr.getInstance().runAction(actionName, params, result, callbackParams) == -1) {
                sendMissingParameterError(requestKey, 202, params);
                return;
            }
            // This branch answers locally, not from the server. Removing CommMgr's entry leaves
            // ActionMgr's registration as the only route for this key.
            CommMgr.getInstance().getCallbacks().removeActionCallback(requestKey);
            CommServerHandler.CommResult commResult = new CommServerHandler().createResult();
            // The request id must match the registered key, so that ActionMgr can find the actions
            // registered under it.
            commResult.requestId = Integer.parseInt(requestKey);
            commResult.success = true;
            commResult.errorMessage = "error in parameter";
            commResult.status = 202;
            commResult.params = params;
            // Delivered synchronously, before execute returns.
            actionMgr.onCommCallback(commResult);
        } else if (actionName_.equalsIgnoreCase("DownloadFile")) {
            // Waits on ActionMgr's lock with the argument 3 before any page or view state is read.
            ActionMgr.getInstance().waitForLock(3);
            // targetPage changes only the page searched for the file-type view. The address view
            // below is always looked up on the current page.
            LinearLayout view = PageUtils.getCurrentPage();
            if (params.containsKey("targetPage"))
                view = PageUtils.getPageByKey(PageUtils.getStringValue(params, "targetPage"));
            String url = "", filetype = "";
            // source chooses how the address is built, and sourceUIPart names the view holding the
            // address text. Both are resolved against the current page data when they contain
            // placeholders.
            String source = PageUtils.getStringValue(params, "source");
            String uiPartName = PageUtils.getStringValue(params, "sourceUIPart");
            if (uiPartName != null && PageUtils.containsPlaceholder(uiPartName)) {
                uiPartName = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), uiPartName, null);
            }
            if (source != null && PageUtils.containsPlaceholder(source)) {
                source = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), source, null);
            }
            String refFileType = PageUtils.getStringValue(params, "refFiletype");
            View MobView = null;
            // refFiletype names a view whose text gives the file type. Label and edit views are
            // read, and any other view type leaves the type empty.
            if (refFileType != null)
                MobView = view.findViewById(PageUtils.getViewId(refFileType));
            if (MobView != null) {
                if (MobView instanceof MobLabelView)
                    filetype = ((MobLabelView) MobView).textView.getText().toString();
                else if (MobView instanceof MobEditText)
                    filetype = ((MobEditText) MobView).getText();
            }


            // Without both a source and a view name, no download is started.
            if (source != null && uiPartName != null) {
                MobView = PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(uiPartName));
                if (MobView instanceof MobLabelView)
                    url = ((MobLabelView) MobView).textView.getText().toString();
                else if (MobView instanceof MobEditText)
                    url = ((MobEditText) MobView).getText();
                // The type "video" keeps the view text as the full address whatever source says.
                // For example, source "remote" with type "video" does not get the base address
                // added.
                if (source.equalsIgnoreCase("url") || filetype.equalsIgnoreCase("video")) {
                    // The UI part already holds the full address
                } else if (source.equalsIgnoreCase("remote")) {
                    // Example: a BaseURL preference of B and view text a.png give B/images/a.png.
                    // If the preference is missing, the result is "/images/a.png".
                    url = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("BaseURL", "") + "/images/" + url;
                } else {
                    url = "";
                }
                // An address that is empty or only spaces starts no download, including the case
                // where the source was neither "url" nor "remote".
                if (!url.trim().equalsIgnoreCase("")) {

                    // Uses the platform download service, which shows a notification when the
                    // download completes.
                    DownloadManager downloadmanager = (DownloadManager) AppExeMain.getInstance().getSystemService(android.content.Context.DOWNLOAD_SERVICE);

                    // The same Uri is used both for the download request and for the media-scanner
                    // broadcast below.
                    final Uri uri = Uri.parse(url);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.allowScanningByMediaScanner();
                    String extension = "";
                    // For videos, the text after the last dot becomes the mime subtype, and no
                    // extension is added. For example, clip.mp4 gets video/mp4 and keeps its name.
                    if (filetype.equalsIgnoreCase("video")) {
                        String[] s = url.split("\\.");
                        request.setMimeType("video/" + s[s.length - 1]);
                    } else if (filetype.equalsIgnoreCase("presentation")) {
                        // For these types, the extension is appended to the file name taken from
                        // the address, and a matching mime type is set. For example, report with
                        // type pdf is saved as report.pdf.
                        extension = ".ppt";
                        request.setMimeType("application/vnd.ms-powerpoint");
                    } else if (filetype.equalsIgnoreCase("excel")) {
                        extension = ".xls";
                        request.setMimeType("application/vnd.ms-excel");
                    } else if (filetype.equalsIgnoreCase("pdf")) {
                        extension = ".pdf";
                        request.setMimeType("application/pdf");
                    } else if (filetype.equalsIgnoreCase("document")) {
                        extension = ".doc";
                        request.setMimeType("application/msword");
                    } else if (filetype.equalsIgnoreCase("image")) {
                        // Images get neither a mime type nor an extension
                    }

                    // Both Wi-Fi and mobile networks are allowed, including while roaming. The
                    // title and the saved file name are both taken from the last path segment of
                    // the address.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    request.setAllowedOverRoaming(true);

                    //Set the title of this download, to be displayed in notifications (if enabled).
                    request.setTitle(PageUtils.getFileNameFromPath(url));
                    //Set the local destination for the downloaded file to a path within the application's external files directory
                    request.setDestinationInExternalFilesDir(AppExeMain.getInstance(), Environment.DIRECTORY_DOWNLOADS, PageUtils.getFileNameFromPath(url) + extension);

                    // The download is queued first, and the completion receiver is registered
                    // after it.
                    downloadmanager.enqueue(request);
                    // The receiver unregisters itself on the first completion broadcast it gets.
                    // Each download therefore registers it again.
                    AppExeMain.getInstance().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    // A media-scanner broadcast is sent for the source Uri right after queuing,
                    // without waiting for the download to finish.
                    AppExeMain.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                }
            }

        }


    }

    /**
     * Receives the DOWNLOAD_COMPLETE broadcasts registered in the DownloadFile branch. It is
     * shared by every download this instance starts.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // If the receiver is no longer registered, unregistering throws
                // IllegalArgumentException. That case is logged and handling goes on.
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                Logger.logException(e);
            }
            // The rest of the handling is posted to the UI thread through the activity.
            AppExeMain.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    /**
     * Removes the CommMgr callback for the key and then delivers a failed result straight to
     * ActionMgr. This way the caller's error handling runs without any server reply. Every call in
     * this class passes status 202. The key must parse as an int.
     */
    private void sendMissingParameterError(String requestKey, int errorStatus, NSDictionary params) {
        CommMgr.getInstance().getCallbacks().removeActionCallback(requestKey);
        CommServerHandler.CommResult result = new CommServerHandler().createResult();
        result.requestId = Integer.parseInt(requestKey);
        result.success = false;
        result.errorMessage = "MissingParameter";
        result.status = errorStatus;
        result.params = params;
        actionMgr.onCommCallback(result);
    }

    /**
     * Checks the input, resolves the record's values in place against the current page, wraps the
     * record in a "remoteinsert" dataset, and sends it. Invalid input and any exception inside the
     * main try run the "error" list of result.
     */
    public void remoteInsert(NSDictionary _params, NSDictionary result) {
        final a_2 params = new a_2(_params);
        // Stored before validation, so the field is updated even for a request that is rejected.
        ContRemoteServer.lastCallback = result;
        String table = params.r("table");
        a_2 record = params.p("rec");
        String serviceName = params.r("servicename");

        // The local table structure maps column names to their type strings, and may also hold
        // "autoinc" and "primary" entries naming columns.
        NSDictionary tablestructure = LocalDbManager.getInstance().getTableStructure(table);


        // The table, record and service name must all be present and non-empty, and the table must
        // have a local structure; otherwise the error actions run and nothing is sent.
        if (table == null || table.length() <= 0 || record == null || record.count() <= 0 || serviceName == null || serviceName.length() <= 0 || tablestructure == null) {
            NSArray errorList = (NSArray) result.objectForKey("error");
            ActionRunner errorRunner = new ActionRunner(errorList);
            errorRunner.runAll();
            return;
        }

        // Stays null when no page is showing. Placeholders are then resolved against null.
        a_2 currentDataCtx = null;
        try {
            DataPageLayout currentPage = PageUtils.getCurrentPage();
            if (currentPage != null) {
                currentDataCtx = new a_2(currentPage.getPageData());
            }
            // Fetches the same structure again, under the name used by the column-type checks
            // below.
            NSDictionary tableDetail = LocalDbManager.getInstance().getTableStructure(table);
            for (String recordKey : record.allKeys()) {
                // Record keys that are not columns in the local structure are skipped, so they are
                // sent exactly as given.
                if (tablestructure.containsKey(recordKey)) {

                    String recordValue = record.r(recordKey);
                    if (recordValue != null) {
                        // The auto-increment primary key is dropped from the record
                        if (tableDetail.containsKey("autoinc") && (PageUtils.getStringValue(tableDetail, "autoinc").equalsIgnoreCase(recordKey))) {
                            // A column that is both the auto-increment column and the primary key
                            // is removed from the record, so no value for it is sent.
                            if (PageUtils.getStringValue(tableDetail, "primary").equalsIgnoreCase(recordKey)) {
                                record.remove(recordKey);
                                continue;
                            }
                        }
                        try {
                            PageUtils pageutil = new PageUtils();
                            // A value containing @@DATEDIFF is replaced by its evaluated result as
                            // a string. If the evaluation throws, the original text is kept.
                            if (recordValue.contains("@@DATEDIFF")) {
                                recordValue = pageutil.evaluateDateDiff(recordValue, currentDataCtx) + "";
                            }
                        } catch (Exception e) {
                            // The value is kept as it is when the date difference fails
                        }
                        // The block runs for non-empty values and for TEXT columns. A literal ""
                        // in a non-TEXT column skips it and stays in the record as it is.
                        if (!recordValue.equalsIgnoreCase("") || PageUtils.getStringValue(tableDetail, recordKey).equalsIgnoreCase("TEXT")) {
                            if (PageUtils.containsPlaceholder(recordValue)) {
                                recordValue = PageUtils.resolveExpression(currentDataCtx, recordValue, null);
                            }
                            // Template resolution runs after placeholder resolution, so a
                            // placeholder may resolve to a template.
                            if (TemplateResolver.isDynamic(recordValue)) {
                                recordValue = TemplateResolver.resolve(recordValue, null);
                            }
                            NSString storedValue;
                            // TEXT columns keep their value even if it resolved to empty. A
                            // non-TEXT value that became empty only after resolution is removed.
                            // For example, "[price]" resolving to "" is dropped, while a literal
                            // "" stays.
                            if (PageUtils.getStringValue(tableDetail, recordKey).equalsIgnoreCase("TEXT")) {
                                storedValue = new NSString(recordValue);
                            } else if (recordValue.equalsIgnoreCase("")) {
                                record.remove(recordKey);
                                continue;
                            } else {
                                storedValue = new NSString(recordValue);
                            }
                            // Replaces the entry under the same key, so the record sent is the one
                            // that was rewritten here.
                            record.put(recordKey, storedValue);
                        }
                    }
                }
            }


            // The context is set before getDbName is called, which names the database for the
            // dataset.
            CommMgrUtil.getInstance().setContext(AppExeMain.getInstance());
            // Builds the shape {command: remoteinsert, dataset: {table, rec, database,
            // servicename}}. Only the command and the JSON form of the dataset are sent.
            NSDictionary datain = new NSDictionary();
            datain.put("command", new NSString("remoteinsert"));
            NSDictionary dataset = new NSDictionary();
            dataset.put("table", new NSString(table));
            dataset.put("rec", record);
            dataset.put("database", new NSString(CommMgrUtil.getInstance().getDbName()));
            dataset.put("servicename", new NSString(serviceName));
            datain.put("dataset", dataset);

            // Builds the form fields sent with every row command. ak, version and project_id come
            // from the CommSettings preferences and default to "" when missing.
            Map<String, String> params_ = new HashMap<String, String>();
            params_.put("llcommand", "sndmsg");
            // The preferences are read in private mode each time, so a change saved between calls
            // is picked up by the next request.
            params_.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
            params_.put("command", ((NSString) datain.objectForKey("command")).toString());
            params_.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
            params_.put("os", "android");
            try {
                // If the JSON conversion fails, the dataset field is left out, and the request is
                // still sent without it.
                params_.put("dataset", CommMgrUtil.getInstance().toJson(dataset).toString());
            } catch (JSONException e1) {
                Logger.logException(e1);
            }
            params_.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
            String data = "";
            // Each key and value is URL-encoded as UTF-8 and prefixed with &. HashMap order is
            // unspecified, so the field order can vary between runs. For example, a=1 and b=x y
            // give "&a=1&b=x+y".
            for (Object key : params_.keySet()) {
                try {
                    data += "&" + URLEncoder.encode(key.toString(), "UTF-8") + "=" + URLEncoder.encode(params_.get(key.toString()).toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            try {
                // substring(1) drops the leading &, so the example gives llcommUrl?a=1&b=x+y. This
                // URL is built on every call, but only the GET path sends it.
                requestUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + data.substring(1, data.length()));
            } catch (MalformedURLException e) {
                Logger.info("MalformedURLException", "" + e);
                NSArray errorList = (NSArray) result.objectForKey("error");
                ActionRunner errorRunner = new ActionRunner(errorList);
                errorRunner.runAll();
            }
            // Placeholders in the params of the success actions are resolved against the current page
            NSDictionary processedResult = result.clone();
            // Works on a clone of result, so the placeholders in the success actions' params are
            // resolved when the request is made and not when the reply arrives.
            try {
                NSArray successList = (NSArray) processedResult.objectForKey("success");
                // Every success action that has params is rewritten. Actions without params are
                // passed on unchanged.
                for (int it = 0; it < successList.count(); it++) {
                    NSDictionary obj = (NSDictionary) successList.objectAtIndex(it);
                    if (obj.containsKey("params")) {
                        NSDictionary parameter = (NSDictionary) obj.objectForKey("params");
                        a_2 parameters = new a_2(parameter);
                        String[] keysTobeTraversed = parameter.allKeys();
                        for (String key : keysTobeTraversed) {
                            // A "record" entry is a nested dictionary. Each value in it is
                            // resolved against the page data first and then as a template, and the
                            // resolved copy replaces it.
                            if (key.equalsIgnoreCase("record")) {
                                NSDictionary parameterRec = (NSDictionary) parameter.objectForKey("record");
                                a_2 recs = new a_2(parameterRec);
                                String[] recsKeys = parameterRec.allKeys();

                                for (String recKey : recsKeys) {
                                    String value = recs.r(recKey);
                                    if (value != null) {
                                        if (PageUtils.containsPlaceholder(value)) {
                                            value = PageUtils.resolveExpression(currentDataCtx, value, null);
                                        }
                                        if (TemplateResolver.isDynamic(value)) {
                                            value = TemplateResolver.resolve(value, null);
                                        }
                                    }
                                    recs.t(recKey, value);
                                }
                                // Placed back under "record" before the loop goes on to read that
                                // key's value.
                                parameters.put("record", recs.clone());
                            }
                            // Every other param value goes through the same two-step resolution as
                            // the record entries.
                            String value = parameters.r(key);
                            if (value != null) {
                                if (PageUtils.containsPlaceholder(value)) {
                                    value = PageUtils.resolveExpression(currentDataCtx, value, null);
                                }
                                if (TemplateResolver.isDynamic(value)) {
                                    value = TemplateResolver.resolve(value, null);
                                }
                                // When the params have both a "name" and a "value" key, the
                                // resolved value is written into the current page's db, page and
                                // updated data under that name before the request is sent. For
                                // example, name total with value [sum], where sum is 5, stores 5
                                // under total.
                                if ((org.apache.commons.lang3.ArrayUtils.contains(keysTobeTraversed, "name")) && (org.apache.commons.lang3.ArrayUtils.contains(keysTobeTraversed, "value")) && key.equalsIgnoreCase("value")) {
                                    PageUtils.getCurrentPage().putDbData(parameters.r("name"), new NSString(value));
                                    PageUtils.getCurrentPage().putPageData(parameters.r("name"), new NSString(value));
                                    PageUtils.getCurrentPage().putUpdatedData(parameters.r("name"), new NSString(value));
                                }
                            }
                            // Writes the resolved value back under the same key.
                            parameters.t(key, value);
                        }
                        // The rewritten params replace the ones in the cloned action, so only
                        // processedResult carries the resolved values.
                        obj.put("params", parameters.clone());
                    }
                }
            } catch (Exception e) {
                // Any failure while rewriting is logged, and the request is still sent with
                // whatever had been processed by then.
                Logger.logException(e);
            }

            // When compareVersion(releaseVersion, "4.0") is zero or above, the fields are posted
            // encrypted. Otherwise the URL built above is sent with GET.
            if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0)
                sendPostRequest(params_, processedResult);
            else
                sendGetRequest(requestUrl.toString(), processedResult);
        } catch (Exception e) {
            // Any other exception from the main steps is logged, and the original result's error
            // actions run.
            Logger.logException(e);
            NSArray errorList = (NSArray) result.objectForKey("error");
            ActionRunner errorRunner = new ActionRunner(errorList);
            errorRunner.runAll();
        }
    }

    // Keys holding placeholders are replaced by their resolved names
    private a_2 replaceWithPageValues(a_2 dataset, a_2 sourceDict) {
        // Works on a snapshot of the keys and changes dataset in place. For example, a key [field]
        // whose expression resolves to amount has its value moved to amount. Keys that resolve to
        // null or to themselves stay where they are.
        String[] datakeys = dataset.allKeys();
        for (String key : datakeys) {
            // Only keys that contain a placeholder are resolved, against sourceDict, which may be
            // null.
            if (PageUtils.containsPlaceholder(key)) {
                String value = PageUtils.resolveExpression(sourceDict, key, null);
                if (value != null && !value.equalsIgnoreCase(key)) {
                    dataset.put(value, dataset.objectForKey(key));
                    dataset.remove(key);
                }
            }
        }
        return dataset;
    }

    /**
     * Checks the input, builds the where clause, resolves the record into a separate set of column
     * values, and sends a "remoteupdate" dataset. Resolved values are also stored in the current
     * page's db data as they are produced.
     */
    private void remoteUpdate(NSDictionary _params, NSDictionary callback) {
        final a_2 params = new a_2(_params);
        ContRemoteServer.lastCallback = callback;
        String table = params.r("table");
        a_2 rec = params.p("rec");
        String serviceName = params.r("servicename");
        String where = params.r("where");
        // Unlike delete, update requires a local table structure. That structure decides which
        // record keys become columns.
        NSDictionary tablestructure = LocalDbManager.getInstance().getTableStructure(table);

        // The same required fields as insert. A missing table structure also runs the error
        // actions.
        if (table == null || table.length() <= 0 || rec == null || rec.count() <= 0 || serviceName == null || serviceName.length() <= 0 || tablestructure == null) {
            NSArray errorList = (NSArray) callback.objectForKey("error");
            ActionRunner errorRunner = new ActionRunner(errorList);
            errorRunner.runAll();
            return;
        }
        // The page is needed both for its data and, further down, for storing the updated values.
        DataPageLayout currentPage = PageUtils.getCurrentPage();
        a_2 currentDataCtx = null;
        if (currentPage != null) {
            currentDataCtx = new a_2(currentPage.getPageData());
        }

        // A non-empty where param is a manual clause. Without one, buildWhereClause derives the
        // clause from the current page data.
        boolean isManualWhere = false;
        if (where != null && where.length() > 0) {
            isManualWhere = true;
        }
        where = ContRemoteServer.this.buildWhereClause(where, currentDataCtx, serviceName, table, isManualWhere);
        // A null result means no usable row condition could be formed, so nothing is sent.
        if (where == null) {

            NSArray errorList = (NSArray) callback.objectForKey("error");
            ActionRunner errorRunner = new ActionRunner(errorList);
            errorRunner.runAll();
            return;
        }
        if (TemplateResolver.isDynamic(where)) {
            where = TemplateResolver.resolve(where, null);
        }
        // The record is rebuilt from the raw "rec" entry, not taken from the copy read during
        // validation.
        a_2 record = null;
        if (_params.containsKey("rec")) {
            NSDictionary parameterRec = (NSDictionary) _params.objectForKey("rec");
            record = new a_2(parameterRec);
        }
        if (record != null && record.count() > 0) {

            // Placeholder keys are renamed to their resolved names only when debug is enabled.
            if (DebugConfig.debugEnabled) {
                record = replaceWithPageValues(record, currentDataCtx);
            }
            String[] recordKeyList = record.allKeys();
            // Collects only the columns that are sent. The record itself is left unchanged.
            a_2 requestDataParams = new a_2();
            for (String recordkey : recordKeyList) {
                // Keys that are not columns of the table are ignored, so they are never sent.
                if (tablestructure.containsKey(recordkey)) {
                    String valueToBeUpdate = record.r(recordkey);
                    // Single quotes are stripped from update values, not doubled as in the login
                    // clause. For example, O'Neil is sent as ONeil.
                    if (valueToBeUpdate != null && valueToBeUpdate.contains("'"))
                        valueToBeUpdate = valueToBeUpdate.replace("'", "");
                    if (valueToBeUpdate != null) {

                        // The auto-increment primary key column is skipped entirely.
                        if (tablestructure.containsKey("autoinc") && (PageUtils.getStringValue(tablestructure, "autoinc").equalsIgnoreCase(recordkey))) {
                            if (PageUtils.getStringValue(tablestructure, "primary").equalsIgnoreCase(recordkey)) {
                                requestDataParams.remove(recordkey);
                                continue;
                            }
                        }
                        // An empty value in a non-TEXT column is skipped and not sent at all,
                        // unlike insert, which keeps such a value.
                        if (!valueToBeUpdate.equalsIgnoreCase("") || PageUtils.getStringValue(tablestructure, recordkey).equalsIgnoreCase("TEXT")) {
                            if (PageUtils.containsPlaceholder(valueToBeUpdate)) {
                                // Row click data is tried first; an empty result falls back to the page data
                                String rowClickValue = valueToBeUpdate;
                                // With row click enabled, the row click data is tried first. A
                                // result containing two adjacent single quotes is taken as
                                // unresolved, and the page data is used instead.
                                if (ActionMgr.getInstance().isRowClickEnabled())
                                    rowClickValue = PageUtils.resolveExpression(currentPage.getRowClickPageData(), valueToBeUpdate, null);
                                if (rowClickValue.contains("''"))
                                    valueToBeUpdate = PageUtils.resolveExpression(currentDataCtx, valueToBeUpdate, null);
                                else
                                    valueToBeUpdate = rowClickValue;
                                // A second pass against the page data resolves any placeholder the
                                // row click data left behind.
                                if (PageUtils.containsPlaceholder(valueToBeUpdate)) {
                                    valueToBeUpdate = PageUtils.resolveExpression(currentDataCtx, valueToBeUpdate, null);
                                }
                            }
                            // Template resolution runs after placeholder resolution, as in insert.
                            if (TemplateResolver.isDynamic(valueToBeUpdate)) {
                                valueToBeUpdate = TemplateResolver.resolve(valueToBeUpdate, null);
                            }
                            // TEXT columns are sent even when empty, and each one is also stored
                            // in the page's db data.
                            if (PageUtils.getStringValue(tablestructure, recordkey).equalsIgnoreCase("TEXT")) {
                                requestDataParams.put(recordkey, new NSString(valueToBeUpdate));
                                currentPage.putDbData(recordkey, new NSString(valueToBeUpdate));
                                continue;
                            }
                            // A non-TEXT value that resolved to empty is sent as the string "Null"
                            // and is not stored in the page.
                            if (valueToBeUpdate.equalsIgnoreCase("")) {
                                requestDataParams.put(recordkey, new NSString("Null"));
                                continue;
                            }
                            // Other values are sent and stored in the page's db data.
                            requestDataParams.put(recordkey, new NSString(valueToBeUpdate));
                            currentPage.putDbData(recordkey, new NSString(valueToBeUpdate));
                        }
                    }
                }
            }
            // If no column is left to send, the error actions run instead of sending an empty
            // update.
            if (requestDataParams.count() > 0) {
                NSDictionary datain = new NSDictionary();
                datain.put("command", new NSString("remoteupdate"));
                NSDictionary outdataset = new NSDictionary();
                outdataset.put("table", new NSString(table));
                outdataset.put("servicename", new NSString(serviceName));
                outdataset.put("database", new NSString(CommMgrUtil.getInstance().getDbName()));
                // Logs the final where clause at debug level.
                Logger.debug("jdoe", "where : " + where);
                // The table's primary key column is removed from the values sent, so a primary key
                // is never updated. It can only take part in the where clause.
                String primaryKeyValue = LocalDbManager.getInstance().getPrimaryKey(table);
                if (primaryKeyValue != null) {
                    requestDataParams.remove(primaryKeyValue);
                }
                // The where clause travels inside the dataset, next to the column values.
                outdataset.put("where", new NSString(where));
                outdataset.put("rec", requestDataParams);
                datain.put("dataset", outdataset);
                // The same form fields and encoding as insert, with the update dataset in JSON.
                Map<String, String> params_ = new HashMap<String, String>();
                params_.put("llcommand", "sndmsg");
                params_.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
                params_.put("command", ((NSString) datain.objectForKey("command")).toString());
                params_.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
                params_.put("os", "android");
                try {
                    params_.put("dataset", CommMgrUtil.getInstance().toJson(outdataset).toString());
                } catch (JSONException e1) {
                    Logger.logException(e1);
                }
                params_.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));

                String data = "";
                for (Object key : params_.keySet()) {
                    try {
                        data += "&" + URLEncoder.encode(key.toString(), "UTF-8") + "=" + URLEncoder.encode(params_.get(key.toString()).toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                try {

                    // As in insert, the leading & is dropped, and a malformed address runs the
                    // error actions.
                    requestUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + data.substring(1, data.length()));
                } catch (MalformedURLException e) {
                    Logger.info("MalformedURLException", "" + e);
                    NSArray errorList = (NSArray) callback.objectForKey("error");
                    ActionRunner errorRunner = new ActionRunner(errorList);
                    errorRunner.runAll();
                }
                // Placeholders in the params of the success actions are resolved against the current page
                NSDictionary processedResult = callback.clone();
                // The success actions' params are resolved exactly as in insert, against the page
                // data read at the start of this call.
                try {
                    NSArray successList = (NSArray) processedResult.objectForKey("success");
                    for (int it = 0; it < successList.count(); it++) {
                        NSDictionary obj = (NSDictionary) successList.objectAtIndex(it);
                        if (obj.containsKey("params")) {
                            NSDictionary parameter = (NSDictionary) obj.objectForKey("params");
                            a_2 parameters = new a_2(parameter);
                            String[] keysTobeTraversed = parameter.allKeys();
                            for (String key : keysTobeTraversed) {
                                if (key.equalsIgnoreCase("record")) {
                                    NSDictionary parameterRec = (NSDictionary) parameter.objectForKey("record");
                                    a_2 recs = new a_2(parameterRec);
                                    String[] recsKeys = parameterRec.allKeys();

                                    for (String recKey : recsKeys) {
                                        String value = recs.r(recKey);
                                        if (value != null) {
                                            if (PageUtils.containsPlaceholder(value)) {
                                                value = PageUtils.resolveExpression(currentDataCtx, value, null);
                                            }
                                            if (TemplateResolver.isDynamic(value)) {
                                                value = TemplateResolver.resolve(value, null);
                                            }
                                        }
                                        recs.t(recKey, value);
                                    }
                                    parameters.put("record", recs.clone());
                                }

                                String value = parameters.r(key);
                                if (value != null) {
                                    if (PageUtils.containsPlaceholder(value)) {
                                        value = PageUtils.resolveExpression(currentDataCtx, value, null);
                                    }
                                    if (TemplateResolver.isDynamic(value)) {
                                        value = TemplateResolver.resolve(value, null);
                                    }
                                    // The same name/value write into the current page happens
                                    // here, before the update is sent.
                                    if ((org.apache.commons.lang3.ArrayUtils.contains(keysTobeTraversed, "name")) && (org.apache.commons.lang3.ArrayUtils.contains(keysTobeTraversed, "value")) && key.equalsIgnoreCase("value")) {
                                        PageUtils.getCurrentPage().putDbData(parameters.r("name"), new NSString(value));
                                        PageUtils.getCurrentPage().putPageData(parameters.r("name"), new NSString(value));
                                        PageUtils.getCurrentPage().putUpdatedData(parameters.r("name"), new NSString(value));
                                    }
                                }
                                parameters.t(key, value);
                            }
                            obj.put("params", parameters.clone());
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                // Same transport choice as insert.
                if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0)
                    sendPostRequest(params_, processedResult);
                else
                    sendGetRequest(requestUrl.toString(), processedResult);

            } else {
                // Reached when every record key was skipped or was not a column.
                NSArray errorList = (NSArray) callback.objectForKey("error");
                ActionRunner errorRunner = new ActionRunner(errorList);
                errorRunner.runAll();
            }
        } else {

            // Reached when the raw params have no "rec" entry, or an empty one.
            NSArray errorList = (NSArray) callback.objectForKey("error");
            ActionRunner errorRunner = new ActionRunner(errorList);
            errorRunner.runAll();
        }

    }

    /**
     * Returns the clause to send, or null when no row condition can be formed. isManualWhere is
     * true only for a non-empty where, so the first two branches never see null. The last two read
     * row data from currentDataCtx.
     */
    private String buildWhereClause(String where, a_2 currentDataCtx, String serviceName, String table, boolean isManualWhere) {
        // A manual clause with both brackets is evaluated against the page data. It gives null
        // when there is no page data, when the data is empty, or when the clause contains no
        // placeholder or does not evaluate.
        if (isManualWhere && where.contains("[") && where.contains("]")) {
            // Empty page data cannot fill the placeholders, so the request is rejected.
            if (currentDataCtx != null && currentDataCtx.count() > 0) {
                where = (where != null && PageUtils.containsPlaceholder(where)) ? PageUtils.evaluateExpression(currentDataCtx, where, null, true) : null;
                // A clause that does not evaluate is rejected, with no fallback to the derived
                // conditions.
                if (where == null) {
                    return null;
                }
            } else {
                return null;
            }
        } else if (isManualWhere && (!where.contains("[") || !where.contains("]"))) {
            // A manual clause that lacks either bracket is returned unchanged.
            return where;
        } else if (!isManualWhere && serviceName.equalsIgnoreCase("beldevio")) {
            // For the same fixed service name that Login defaults to, rows are picked by the
            // page's row_index.
            String rowIndexValue = currentDataCtx.r("row_index");
            // Example: row_index 7 gives: row_index = '7'. A missing or empty row_index gives
            // null.
            if (rowIndexValue != null && rowIndexValue.length() > 0) {
                where = "row_index = " + toSqlLiteral(rowIndexValue);
            } else {
                return null;
            }
        } else if (!isManualWhere && !serviceName.equalsIgnoreCase("beldevio")) {
            // For any other service, the row is picked by the table's primary key and its value in
            // the page data.
            String primaryKey = LocalDbManager.getInstance().getPrimaryKey(table);
            String primaryKeyValue = currentDataCtx.r(primaryKey);
            // Example: primary key id with value 42 gives: id = '42'. Both the column name and its
            // value must be non-empty.
            if ((primaryKey != null && primaryKey.length() > 0) && (primaryKeyValue != null && primaryKeyValue.length() > 0))
                where = primaryKey + " = " + toSqlLiteral(primaryKeyValue);
            else {
                return null;
            }
        }
        // In the bracketed manual branch this is the evaluated clause; in the derived branches it
        // is the built condition.
        return where;
    }

    // Quotes are doubled so the value stays inside the SQL string literal
    private static String toSqlLiteral(String value) {
        // Example: 7 becomes '7', and O'Neil becomes 'O''Neil'.
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Sends the pre-4.0 form of a row command as a GET. The reply, or a failure, chooses which
     * action list of result runs.
     */
    private void sendGetRequest(String url, final NSDictionary result) {
        // Creating the queue lazily means the application context is needed only when the first
        // GET is sent.
        if (getRequestQueue == null)
            getRequestQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());
        RequestQueue queue = getRequestQueue;

        // The reply is a JSON object with a "ret" string and a "retdic" object. A missing key
        // throws, and the catch below runs the error actions.
        Request<String> jsonStringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String arg1) {

                // Logs the raw reply before parsing it.
                Logger.info("Answer Of RemoteCall", arg1);
                try {
                    JSONObject valueOfJson = new JSONObject(arg1);
                    String ret = valueOfJson.getString("ret");
                    JSONObject retdic = valueOfJson.getJSONObject("retdic");
                    NSArray actionList = null;
                    ActionRunner errorRunner;
                    // A NACK whose code is DOWNTIME_ERROR shows the message in a dialog and runs
                    // no actions. Any other NACK stores the error_message, if present, in
                    // TemplateResolver.lastResult and runs the error list.
                    if (ret.equalsIgnoreCase("NACK")) {
                        if (retdic.has("code")) {
                            if (retdic.getString("code").equalsIgnoreCase("DOWNTIME_ERROR")) {
                                String msg = retdic.getString("msg");
                                final MobAlertDialog handler = new MobAlertDialog(
                                        AppMgr.getInstance().getContext(), "Error!!", msg);
                                handler.show();
                                return;
                            }
                            // Stored before the error actions run, so those actions can read it
                            // through TemplateResolver.
                            if (retdic.has("error_message")) {
                                TemplateResolver.lastResult = retdic.getString("error_message");
                            }
                            actionList = (NSArray) result.objectForKey("error");
                            errorRunner = new ActionRunner(actionList);
                        } else {
                            if (retdic.has("error_message")) {
                                TemplateResolver.lastResult = retdic.getString("error_message");
                            }
                            actionList = (NSArray) result.objectForKey("error");
                            errorRunner = new ActionRunner(actionList);
                        }

                    } else {
                        // ACK runs the success list. Any other ret value leaves actionList null
                        // when the runner is built.
                        if (ret.equalsIgnoreCase("ACK")) {
                            actionList = (NSArray) result.objectForKey("success");
                        } else if (ret.equalsIgnoreCase("NACK")) {
                            actionList = (NSArray) result.objectForKey("error");

                        }
                        errorRunner = new ActionRunner(actionList);
                    }
                    // Every branch except the downtime dialog gets here.
                    errorRunner.runAll();
                } catch (Exception e) {
                    // A reply that is not JSON, or lacks ret or retdic, runs the error actions.
                    NSArray errorList = (NSArray) result.objectForKey("error");
                    ActionRunner errorRunner = new ActionRunner(errorList);
                    errorRunner.runAll();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg1) {
                // The message is only logged. The error actions below run whatever the cause.
                String message = "Unknown error";
                NetworkResponse networkResponse = arg1.networkResponse;
                // Without a response, only an exact TimeoutError or NoConnectionError class gets a
                // specific message; other errors keep "Unknown error".
                if (networkResponse == null) {
                    if (arg1.getClass().equals(TimeoutError.class)) {
                        message = "Request timeout";
                    } else if (arg1.getClass().equals(NoConnectionError.class)) {
                        message = "Failed to connect server";
                    }
                } else {
                    // The body is decoded with the platform default charset.
                    String result_ = new String(networkResponse.data);
                    try {
                        JSONObject response = new JSONObject(result_);
                        // A body without a status is treated as unparsable
                        response.getString("status");
                        // Both status and message must be present. Otherwise JSONException keeps
                        // "Unknown error".
                        String message_ = response.getString("message");

                        // Example: a 401 body with message "Session ended" gives "Session ended
                        // Please login again". A code not listed here keeps "Unknown error".
                        if (networkResponse.statusCode == 404) {
                            message = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            message = message_ + " Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            message = message_ + " Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            message = message_ + " Something is getting wrong";
                        }
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }

                }
                // The message and the stack trace are only logged; nothing is shown to the user.
                Logger.error("Volley Error", message);
                arg1.printStackTrace();
                // Every network failure runs the error list of the same result that success would
                // have used.
                NSArray errorList = (NSArray) result.objectForKey("error");
                ActionRunner errorRunner = new ActionRunner(errorList);
                errorRunner.runAll();
            }
        });

        // Replies are never cached. Each request is sent once, with no retries.
        jsonStringRequest.setShouldCache(false);
        jsonStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));

        // Volley sends asynchronously, so this method returns before either listener runs.
        queue.add(jsonStringRequest);
    }

    /**
     * Posts the row command for release 4.0 and above. The form fields are encrypted when Volley
     * builds the body, and the reply is handled the same way as for GET.
     */
    private void sendPostRequest(final Map<String, String> extraParams, final NSDictionary result) {
        SSLSocketFactory sf = null;
        // The single trust manager is built from the embedded data in EncodedBlobs.
        TrustManager tmList[] = {new CertTrustManager(EncodedBlobs.encodedBlobs)};
        try {
            // Requests a TLS 1.2 context. Passing null key managers and a null random source makes
            // init use the defaults.
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, tmList, null);

            sf = sc.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e1) {
            // If the context cannot be built, the failure is logged and sf stays null.
            Logger.logException(e1);
        }

        // The factory is used only when this call creates the queue. Later calls reuse the queue
        // as it was first built.
        if (postRequestQueue == null)
            postRequestQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null, sf));
        RequestQueue queue = postRequestQueue;
        try {
            // The endpoint is llcommUrl with "post" appended directly, while GET appends "?" and
            // the query string.
            Request<String> jsonStringRequest = new StringRequest(Request.Method.POST, CommMgr.getInstance().llcommUrl + "post", new Response.Listener<String>() {


                @Override
                public void onResponse(String arg1) {


                    Logger.info("Answer Of RemoteCall", arg1);
                    try {
                        JSONObject valueOfJson = new JSONObject(arg1);
                        String ret = valueOfJson.getString("ret");
                        JSONObject retdic = valueOfJson.getJSONObject("retdic");
                        NSArray actionList = null;
                        ActionRunner errorRunner;
                        if (ret.equalsIgnoreCase("NACK")) {
                            if (retdic.has("code")) {
                                if (retdic.getString("code").equalsIgnoreCase("DOWNTIME_ERROR")) {
                                    String msg = retdic.getString("msg");
                                    final MobAlertDialog handler = new MobAlertDialog(
                                            AppMgr.getInstance().getContext(), "Error!!", msg);
                                    handler.show();
                                    return;
                                }
                                if (retdic.has("error_message")) {
                                    TemplateResolver.lastResult = retdic.getString("error_message");
                                }
                                actionList = (NSArray) result.objectForKey("error");
                                errorRunner = new ActionRunner(actionList);
                            } else {
                                if (retdic.has("error_message")) {
                                    TemplateResolver.lastResult = retdic.getString("error_message");
                                }
                                actionList = (NSArray) result.objectForKey("error");
                                errorRunner = new ActionRunner(actionList);
                            }
                        } else {
                            if (ret.equalsIgnoreCase("ACK")) {
                                actionList = (NSArray) result.objectForKey("success");
                            } else if (ret.equalsIgnoreCase("NACK")) {
                                actionList = (NSArray) result.objectForKey("error");

                            }
                            errorRunner = new ActionRunner(actionList);

                        }
                        errorRunner.runAll();
                    } catch (Exception e) {
                        NSArray errorList = (NSArray) result.objectForKey("error");
                        ActionRunner errorRunner = new ActionRunner(errorList);
                        errorRunner.runAll();

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg1) {
                    String message = "Unknown error";
                    NetworkResponse networkResponse = arg1.networkResponse;
                    if (networkResponse == null) {
                        if (arg1.getClass().equals(TimeoutError.class)) {
                            message = "Request timeout";
                        } else if (arg1.getClass().equals(NoConnectionError.class)) {
                            message = "Failed to connect server";
                        }
                    } else {
                        String result_ = new String(networkResponse.data);
                        try {
                            JSONObject response = new JSONObject(result_);
                            // A body without a status is treated as unparsable
                            response.getString("status");
                            String message_ = response.getString("message");

                            if (networkResponse.statusCode == 404) {
                                message = "Resource not found";
                            } else if (networkResponse.statusCode == 401) {
                                message = message_ + " Please login again";
                            } else if (networkResponse.statusCode == 400) {
                                message = message_ + " Check your inputs";
                            } else if (networkResponse.statusCode == 500) {
                                message = message_ + " Something is getting wrong";
                            }
                        } catch (JSONException e) {
                            Logger.logException(e);
                        }

                    }
                    Logger.error("Volley Error", message);
                    arg1.printStackTrace();
                    NSArray errorList = (NSArray) result.objectForKey("error");
                    ActionRunner errorRunner = new ActionRunner(errorList);
                    errorRunner.runAll();
                }
            }) {
                @Override
                public String getBodyContentType() {
                    // Volley encodes the map returned by getParams using this form content type.
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected Map<String, String> getParams() {

                    // Encrypts the plain fields at send time. The map is captured from the caller
                    // and read again if Volley rebuilds the body.
                    return CryptoUtils.getInstance().encryptParams(extraParams);

                }
            };

            // Same cache and retry settings as the GET path.
            jsonStringRequest.setShouldCache(false);
            jsonStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0F));
            // Sending is asynchronous; the listeners above run when the reply or failure arrives.
            queue.add(jsonStringRequest);
        } catch (Exception e) {
            // A failure while building or queuing the request is only logged. No error actions run
            // for it.
            Logger.info("post log", e.getMessage());
        }
    }

    /**
     * Deletes remote rows matched by a where clause built like update's. It needs only a table and
     * a service name, no record and no local table structure.
     */
    private void remoteDelete(final NSDictionary _params, NSDictionary result) {
        final a_2 params = new a_2(_params);

        // Stores the result for ContDBAction, as generalLogin does, not in lastCallback.
        ContDBAction.lastRequest = result;
        String table = params.r("table");
        String serviceName = params.r("servicename");
        String where = params.r("where");
        // An empty or missing table or service name runs the error actions before any page data is
        // read.
        if ((table == null || table.length() <= 0) || (serviceName == null || serviceName.length() <= 0)) {
            NSArray errorList = (NSArray) result.objectForKey("error");
            ActionRunner errorRunner = new ActionRunner(errorList);
            errorRunner.runAll();
            return;
        }

        // The page data feeds both buildWhereClause and the placeholder resolution in the success
        // actions.
        DataPageLayout currentPage = PageUtils.getCurrentPage();
        a_2 currentDataCtx = null;
        if (currentPage != null) {
            currentDataCtx = new a_2(currentPage.getPageData());
        }

        // The same choice as in update: a manual clause, or a derived one from row_index or the
        // primary key.
        boolean isManualWhere = false;
        if (where != null && where.length() > 0) {
            isManualWhere = true;
        }
        where = ContRemoteServer.this.buildWhereClause(where, currentDataCtx, serviceName, table, isManualWhere);
        // With no usable condition, nothing is sent.
        if (where == null) {
            NSArray errorList = (NSArray) result.objectForKey("error");
            ActionRunner errorRunner = new ActionRunner(errorList);
            errorRunner.runAll();
            return;
        }
        // Template resolution runs on the final clause, after any placeholder evaluation.
        if (TemplateResolver.isDynamic(where)) {
            where = TemplateResolver.resolve(where, null);
        }

        // The dataset holds only the service, database, table and where; no record is sent.
        NSDictionary datain = new NSDictionary();
        datain.put("command", new NSString("remotedelete"));
        NSDictionary outdataset = new NSDictionary();
        outdataset.put("servicename", new NSString(serviceName));
        outdataset.put("database", new NSString(CommMgrUtil.getInstance().getDbName()));
        outdataset.put("table", new NSString(table));
        outdataset.put("where", new NSString(where));
        datain.put("dataset", outdataset);

        // The same form fields, built in the same order as in insert and update.
        Map<String, String> params_ = new HashMap<String, String>();
        params_.put("llcommand", "sndmsg");
        params_.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
        params_.put("command", ((NSString) datain.objectForKey("command")).toString());
        params_.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
        params_.put("os", "android");
        try {
            params_.put("dataset", CommMgrUtil.getInstance().toJson(outdataset).toString());
        } catch (JSONException e1) {
            Logger.logException(e1);
        }
        params_.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));

        // The same encoding as insert: every pair is prefixed with &, and the first & is dropped
        // when the URL is built.
        String data = "";
        for (Object key : params_.keySet()) {
            try {
                data += "&" + URLEncoder.encode(key.toString(), "UTF-8") + "=" + URLEncoder.encode(params_.get(key.toString()).toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        try {

            // A malformed address runs the error actions here.
            requestUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + data.substring(1, data.length()));
        } catch (MalformedURLException e) {
            Logger.info("MalformedURLException", "" + e);
            NSArray errorList = (NSArray) result.objectForKey("error");
            ActionRunner errorRunner = new ActionRunner(errorList);
            errorRunner.runAll();
        }
        // Placeholders in the params of the success actions are resolved against the current page
        final NSDictionary processedResult = result.clone();
        // The success actions' params, including any nested record, are resolved against the page
        // data as in insert.
        try {
            NSArray successList = (NSArray) processedResult.objectForKey("success");
            for (int it = 0; it < successList.count(); it++) {
                NSDictionary obj = (NSDictionary) successList.objectAtIndex(it);
                if (obj.containsKey("params")) {
                    NSDictionary parameter = (NSDictionary) obj.objectForKey("params");
                    a_2 parameters = new a_2(parameter);
                    String[] keysTobeTraversed = parameter.allKeys();
                    for (String key : keysTobeTraversed) {
                        // The nested record values are resolved one by one, and the resolved copy
                        // replaces the original.
                        if (key.equalsIgnoreCase("record")) {
                            NSDictionary parameterRec = (NSDictionary) parameter.objectForKey("record");
                            a_2 recs = new a_2(parameterRec);
                            String[] recsKeys = parameterRec.allKeys();

                            for (String recKey : recsKeys) {
                                String value = recs.r(recKey);
                                if (value != null) {
                                    if (PageUtils.containsPlaceholder(value)) {
                                        value = PageUtils.resolveExpression(currentDataCtx, value, null);
                                    }

                                    if (TemplateResolver.isDynamic(value)) {
                                        value = TemplateResolver.resolve(value, null);
                                    }
                                }
                                recs.t(recKey, value);
                            }
                            parameters.put("record", recs.clone());
                        }

                        String value = parameters.r(key);
                        if (value != null) {
                            if (PageUtils.containsPlaceholder(value)) {
                                value = PageUtils.resolveExpression(currentDataCtx, value, null);
                            }

                            if (TemplateResolver.isDynamic(value)) {
                                value = TemplateResolver.resolve(value, null);
                            }

                            // The name/value write into the current page also happens for deletes,
                            // before the request is sent.
                            if ((org.apache.commons.lang3.ArrayUtils.contains(keysTobeTraversed, "name")) && (org.apache.commons.lang3.ArrayUtils.contains(keysTobeTraversed, "value")) && key.equalsIgnoreCase("value")) {
                                PageUtils.getCurrentPage().putDbData(parameters.r("name"), new NSString(value));
                                PageUtils.getCurrentPage().putPageData(parameters.r("name"), new NSString(value));
                                PageUtils.getCurrentPage().putUpdatedData(parameters.r("name"), new NSString(value));
                            }
                        }
                        parameters.t(key, value);
                    }
                    // Only the cloned actions change. The caller's result dictionary keeps the
                    // placeholders.
                    obj.put("params", parameters.clone());
                }
            }

        } catch (Exception e) {
            Logger.logException(e);
        }

        // Same transport choice as insert and update, sending the resolved clone of result.
        if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0)
            sendPostRequest(params_, processedResult);
        else
            sendGetRequest(requestUrl.toString(), processedResult);
    }


}
