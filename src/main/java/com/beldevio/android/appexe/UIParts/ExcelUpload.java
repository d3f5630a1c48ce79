/*
 * Uploads a spreadsheet file so a server can load it into a table of the project's database, then
 * runs success or error actions from the page data. uploadExcel picks the server address by
 * release version, builds a multipart request from the file, stored settings and the params
 * dictionary, and sends it asynchronously through Retrofit and OkHttp. On a non-empty ACK reply,
 * processResult copies the first returned row into the current page's data before the success
 * actions run. Each ending of the upload handled here also dismisses the progress dialog held by
 * AppExeMain.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.ItemList;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ProgressFileBody;
import com.beldevio.android.appexe.utils.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ExcelUpload {

    /**
     * Shared by all calls and replaced each time with a client for the address chosen then.
     */
    private static ItemList service;

    /**
     * params must hold a non-empty "table"; "fieldrecords", "getlogs" and "loguid" are optional.
     */
    public static void uploadExcel(String fileName, NSDictionary mPageData, String filePath, NSDictionary params) {

        String BaseUrlpartvalue = null;
        // When compareVersion gives 0 or more, meaning a release version of 4.0 or later, the
        // stored "BaseURL" is used over https on port 8181; earlier versions use the communication
        // manager's llcommUrl on port 8080.
        int valueComp = CommMgr.compareVersion(CommMgr.releaseVersion, "4.0");
        if (valueComp >= 0) {
            try {
                BaseUrlpartvalue = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
                if (BaseUrlpartvalue.isEmpty())
                    throw new IllegalStateException("BaseURL not set");
                BaseUrlpartvalue = BaseUrlpartvalue.replaceFirst("^http://", "https://");
                BaseUrlpartvalue = BaseUrlpartvalue + ":8181/";
            } catch (Exception e) {
                // Error actions in this branch come from the "error" array inside the page data's
                // "actions" dictionary, while the later paths read "error" and "success" directly
                // from mPageData.
                NSArray actionsMap = (NSArray) ((NSDictionary) mPageData.objectForKey("actions")).objectForKey("error");
                ActionRunner actionsProcess = new ActionRunner(actionsMap);
                actionsProcess.runAll();
                AppExeMain.getInstance().progressDialog.dismiss();
                return;
            }
        } else {
            try {
                BaseUrlpartvalue = CommMgr.getInstance().llcommUrl;
                BaseUrlpartvalue = BaseUrlpartvalue + ":8080/";
            } catch (Exception e) {
                Logger.log("MalformedURLException", "" + e);
                NSArray actionsMap = (NSArray) ((NSDictionary) mPageData.objectForKey("actions")).objectForKey("error");
                ActionRunner actionsProcess = new ActionRunner(actionsMap);
                actionsProcess.runAll();
            }
        }

        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        // Two-minute limits for connect, read and write; an upload that stalls longer ends in
        // onFailure.
        okClientBuilder.connectTimeout(2, TimeUnit.MINUTES);
        okClientBuilder.readTimeout(2, TimeUnit.MINUTES);
        okClientBuilder.writeTimeout(2, TimeUnit.MINUTES);
        OkHttpClient client = okClientBuilder.build();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(BaseUrlpartvalue).client(client).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build();
        service = retrofit.create(ItemList.class);

        try {
            File file = new File(fileName);
            ProgressFileBody fileBody = new ProgressFileBody(file, new ProgressFileBody.ProgressListener() {
                @Override
                public void onProgress(int progressPercentage) {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError() {
                }
            });
            // The file travels as form field "file" under its own name, and the remaining fields
            // are sent as plain form text.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
            String mAccesskeyretrive = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
            String version = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "");
            String mProjectIdRetrive = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
            // Project id "42" gives database name "db_42", or "db_42_release" when the developer
            // status is 1.
            String mDB_Name = "db_" + mProjectIdRetrive;
            if (AppMgr.getInstance().getDevStatus() == 1) {
                mDB_Name = mDB_Name + "_release";
            }
            String mTableName = "";
            if (params.containsKey("table")) {
                mTableName = params.objectForKey("table").toString();
            }
            String mProjectUserIdRetrive = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectuserid", "");

            String mFieldRecords = "[]";
            // A missing or empty table name stops the upload before any request is sent.
            if(mTableName.equalsIgnoreCase("")) {
                NSArray actionsMap = (NSArray) mPageData.objectForKey("error");
                ActionRunner actionsProcess = new ActionRunner(actionsMap);
                actionsProcess.runAll();
                AppExeMain.getInstance().progressDialog.dismiss();
                return;
            }
            if(params.containsKey("fieldrecords")) {
                String mFieldRecordsTemp = params.objectForKey("fieldrecords").toString();
                // Single quotes become double quotes before placeholders are resolved against the
                // current page's data.
                mFieldRecordsTemp = mFieldRecordsTemp.replaceAll("'", "\"");
                if(mFieldRecordsTemp != null && PageUtils.containsPlaceholder(mFieldRecordsTemp)){
                    mFieldRecordsTemp = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), mFieldRecordsTemp, null);
                }
                if(mFieldRecordsTemp != null && !mFieldRecordsTemp.equalsIgnoreCase("")) {
                    // A non-empty result is wrapped in brackets, so {'id':'5'} is sent as
                    // [{"id":"5"}]; an empty result keeps the default "[]".
                    mFieldRecords = "[" + mFieldRecordsTemp + "]";
                }
            }
            String mAppTitle = null;
            String mLogUID = null;
            // "getlogs" must be a plist number or boolean; any other type fails the cast, and the
            // outer catch runs the error actions.
            if(params.containsKey("getlogs") && ((NSNumber)params.objectForKey("getlogs")).boolValue()) {
                if(params.containsKey("loguid")) {
                    String mLogUIDTemp = params.objectForKey("loguid").toString();
                    if(mLogUIDTemp != null && PageUtils.containsPlaceholder(mLogUIDTemp)){
                        mLogUIDTemp = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), mLogUIDTemp, null);
                    }
                    if(mLogUIDTemp != null && !mLogUIDTemp.equalsIgnoreCase("")) {
                        mLogUID = mLogUIDTemp;
                    }
                }
                // The app title and log id are sent only when getlogs is true; otherwise both
                // fields go out as empty strings.
                mAppTitle = AppMgr.getInstance().getAppTitle();
            }
            RequestBody dBNamePart = RequestBody.create(MultipartBody.FORM, mDB_Name);
            RequestBody tableNamePart = RequestBody.create(MultipartBody.FORM, mTableName);
            RequestBody projectidPart = RequestBody.create(MultipartBody.FORM, mProjectIdRetrive);
            RequestBody projectUseridPart = RequestBody.create(MultipartBody.FORM, mProjectUserIdRetrive);
            RequestBody fieldrecordsPart = RequestBody.create(MultipartBody.FORM, mFieldRecords);
            RequestBody apptitlePart = RequestBody.create(MultipartBody.FORM, mAppTitle != null ? mAppTitle : "");
            RequestBody loguidPart = RequestBody.create(MultipartBody.FORM, mLogUID != null ? mLogUID : "");

            // The request is queued and uploadExcel returns; the outcome is handled in the
            // callbacks below.
            service.uploadExcel(dBNamePart, tableNamePart, projectidPart, projectUseridPart, fieldrecordsPart,
                    apptitlePart, loguidPart, filePart).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    String resultFromServer = null;
                    try {
                        // A null body, which Retrofit gives for an unsuccessful HTTP status, makes
                        // this throw; the exception is swallowed, resultFromServer stays null, and
                        // the error actions run.
                        resultFromServer = response.body().string();
                        Logger.log("upload excel Results:--> ", resultFromServer);
                    } catch (Exception e) {

                    }
                    try {
                        if (resultFromServer != null) {
                            JSONObject jsonResponseValue = new JSONObject(resultFromServer);
                            if (resultFromServer.contains("ret")) {
                                // Success needs "ret" equal to "ACK", ignoring case, and a
                                // non-empty "retdic" object.
                                if (jsonResponseValue.getString("ret").equalsIgnoreCase("ACK")
                                        && jsonResponseValue.getJSONObject("retdic").length() > 0) {
                                    JSONObject jsonResponseResult = jsonResponseValue.getJSONObject("retdic");
                                    // Page data is filled first so the success actions can read
                                    // the returned values.
                                    processResult(jsonResponseResult);
                                    NSArray actionsMap = (NSArray) mPageData.objectForKey("success");
                                    ActionRunner actionsProcess = new ActionRunner(actionsMap);
                                    actionsProcess.runAll();
                                } else {
                                    // For any other reply, the "result" text from "retdic" is
                                    // shown as a toast before the error actions run; if "retdic"
                                    // or "result" is missing, the lookup throws and the catch
                                    // below runs the error actions instead.
                                    JSONObject jsonResponseResult = jsonResponseValue.getJSONObject("retdic");
                                    String responseMsg = jsonResponseResult.getString("result");
                                    Toast.makeText(AppExeMain.getInstance().getApplicationContext(), responseMsg, Toast.LENGTH_SHORT ).show();
                                    NSArray actionsMap = (NSArray) mPageData.objectForKey("error");
                                    ActionRunner actionsProcess = new ActionRunner(actionsMap);
                                    actionsProcess.runAll();
                                }
                            } else {
                                NSArray actionsMap = (NSArray) mPageData.objectForKey("error");
                                ActionRunner actionsProcess = new ActionRunner(actionsMap);
                                actionsProcess.runAll();
                            }
                        } else {
                            NSArray actionsMap = (NSArray) mPageData.objectForKey("error");
                            ActionRunner actionsProcess = new ActionRunner(actionsMap);
                            actionsProcess.runAll();

                        }
                        // Reached after every branch above, so the dialog closes whether success
                        // or error actions ran.
                        AppExeMain.getInstance().progressDialog.dismiss();
                    } catch (Exception e1) {

                        NSArray actionsMap = (NSArray) mPageData.objectForKey("error");
                        ActionRunner actionsProcess = new ActionRunner(actionsMap);
                        actionsProcess.runAll();
                        if(AppExeMain.getInstance().progressDialog != null && AppExeMain.getInstance().progressDialog.isShowing()) {
                            AppExeMain.getInstance().progressDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    // Network failures and timeouts run the error actions; the dialog is dismissed
                    // only if it exists and is showing.
                    NSArray actionsMap = (NSArray) mPageData.objectForKey("error");
                    ActionRunner actionsProcess = new ActionRunner(actionsMap);
                    actionsProcess.runAll();
                    throwable.printStackTrace();
                    if(AppExeMain.getInstance().progressDialog != null && AppExeMain.getInstance().progressDialog.isShowing()) {
                        AppExeMain.getInstance().progressDialog.dismiss();
                    }
                }
            });
        } catch (Exception exception) {
            System.out.println("MainActivity.multipartExcelUpload " + exception);
            Logger.log("Excel Upload", exception.getMessage());
            // Exceptions while preparing the request are logged, then the error actions run and
            // the dialog is closed.
            NSArray actionsMap = (NSArray) mPageData.objectForKey("error");
            ActionRunner actionsProcess = new ActionRunner(actionsMap);
            actionsProcess.runAll();
            AppExeMain.getInstance().progressDialog.dismiss();
        }
    }

    /**
     * Copies every key of the first element of "rows" into the current page's data as a string,
     * replacing entries with the same key; a row {"count":3} stores "count" = "3". Other rows are
     * ignored.
     */
    static void processResult(JSONObject jsonObj) {
        try{
            JSONObject credential = (JSONObject) jsonObj.getJSONArray("rows").get(0);
            Iterator<String> i = credential.keys();
            while (i.hasNext()) {
                String key = i.next();
                try {
                    String value = credential.get(key).toString();
                    PageUtils.getCurrentPage().getPageData().put(key, new NSString(value));
                } catch (JSONException e) {
                    Logger.log("Inner ProcessResult", e.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.log("ProcessResult", e.getMessage());
        }
    }
}
