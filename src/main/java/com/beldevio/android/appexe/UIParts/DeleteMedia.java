/*
 * Asks a server to delete one stored media file, then runs the page's success or error actions
 * depending on the reply. The address comes from the stored "BaseURL" setting, moved to https on
 * port 8181; the call is built with Retrofit and OkHttp and sent asynchronously, so deleteMedia
 * returns before any action runs. Videos go to a separate endpoint with project fields, other
 * types to a general one. A missing address, a failed call or any reply other than a non-empty ACK
 * runs the "error" array of the page's "actions" dictionary.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.ItemList;
import com.beldevio.android.appexe.utils.Logger;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DeleteMedia {
    /**
     * Shared by all calls and replaced on each one with a client for the address read at that
     * time.
     */
    private static ItemList service;
    /**
     * mPageData must hold an "actions" dictionary with "success" and "error" action arrays.
     */
    public static void deleteMedia(String mediaType, NSDictionary mPageData, String filePath, NSDictionary params) {

        String BaseUrlpartvalue = null;
        try {
            BaseUrlpartvalue = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
                    .getString("BaseURL", "");
            // An unset address is turned into an exception so it takes the same error-actions exit
            // as any other failure reading the setting.
            if (BaseUrlpartvalue.isEmpty())
                throw new IllegalStateException("BaseURL not set");
            BaseUrlpartvalue = BaseUrlpartvalue.replaceFirst("^http://", "https://");
            BaseUrlpartvalue = BaseUrlpartvalue + ":8181/";
        } catch (Exception e) {
            NSArray actionsMap = (NSArray) ((NSDictionary) mPageData.objectForKey("actions")).objectForKey("error");
            ActionRunner actionsProcess = new ActionRunner(actionsMap);
            actionsProcess.runAll();
            return;
        }
        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        // Five minutes each for connect, read and write, so a slow server can hold the call open
        // that long before onFailure runs.
        okClientBuilder.connectTimeout(5, TimeUnit.MINUTES);
        okClientBuilder.readTimeout(5, TimeUnit.MINUTES);
        okClientBuilder.writeTimeout(5, TimeUnit.MINUTES);
        OkHttpClient client = okClientBuilder.build();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(BaseUrlpartvalue).client(client).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build();
        service = retrofit.create(ItemList.class);
        try {

            String mAccesskeyretrive = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
                    .getString("ak", "");

            String mProjectIdRetrive = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
                    .getString("projectid", "");
            String mProjectUserIdRetrive = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
                    .getString("projectuserid", "");
            RequestBody akPart = RequestBody.create(MediaType.parse("text/plain"), mAccesskeyretrive);
            RequestBody appnamePart = RequestBody.create(MediaType.parse("text/plain"), "android");
            RequestBody typePart = RequestBody.create(MediaType.parse("text/plain"), mediaType);
            RequestBody pathPart = RequestBody.create(MediaType.parse("text/plain"), filePath);
            RequestBody projectidPart = RequestBody.create(MediaType.parse("text/plain"), mProjectIdRetrive);
            RequestBody projectUseridPart = RequestBody.create(MediaType.parse("text/plain"), mProjectUserIdRetrive);
            Call<ResponseBody> resultCall;
            // The check ignores case, so "Video" also takes the video endpoint, which gets the
            // project fields; every other type sends the fixed app name "android" and the media
            // type.
            if (mediaType.equalsIgnoreCase("video"))
                resultCall = service.deleteVideo(akPart,pathPart,projectidPart,projectUseridPart);
            else
                resultCall = service.deleteMedia(akPart, appnamePart, typePart, pathPart);
            // enqueue returns at once; the reply is handled in the callbacks below.
            resultCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    String resultFromServer = null;
                    try {
                        // For an unsuccessful HTTP status Retrofit gives a null body, so this
                        // throws, the exception is swallowed, and resultFromServer stays null,
                        // which leads to the error actions.
                        resultFromServer = response.body().string();
                        Logger.log("delete media Results:--> ", resultFromServer);
                    } catch (Exception e) {

                    }
                    try {
                        if (resultFromServer != null) {
                            JSONObject jsonResponseValue = new JSONObject(resultFromServer);
                            // Success needs three things: the raw text contains "ret", its "ret"
                            // value equals "ACK" ignoring case, and "retdic" has at least one
                            // entry. If "ret" or "retdic" is absent, the lookup throws and the
                            // catch below runs the error actions.
                            if (resultFromServer.contains("ret")) {
                                if (jsonResponseValue.getString("ret").equalsIgnoreCase("ACK")) {
                                    if (jsonResponseValue.getJSONObject("retdic").length() > 0) {
                                        jsonResponseValue.getJSONObject("retdic");
                                        NSArray actionsMap = (NSArray) ((NSDictionary) mPageData.objectForKey("actions")).objectForKey("success");
                                        ActionRunner actionsProcess = new ActionRunner(actionsMap);
                                        actionsProcess.runAll();
                                    } else {
                                        NSArray actionsMap = (NSArray) ((NSDictionary) mPageData.objectForKey("actions")).objectForKey("error");
                                        ActionRunner actionsProcess = new ActionRunner(actionsMap);
                                        actionsProcess.runAll();
                                    }
                                } else {
                                    NSArray actionsMap = (NSArray) ((NSDictionary) mPageData.objectForKey("actions")).objectForKey("error");
                                    ActionRunner actionsProcess = new ActionRunner(actionsMap);
                                    actionsProcess.runAll();
                                }
                            } else {
                                NSArray actionsMap = (NSArray) ((NSDictionary) mPageData.objectForKey("actions")).objectForKey("error");
                                ActionRunner actionsProcess = new ActionRunner(actionsMap);
                                actionsProcess.runAll();
                            }
                        } else {
                            NSArray actionsMap = (NSArray) ((NSDictionary) mPageData.objectForKey("actions")).objectForKey("error");
                            ActionRunner actionsProcess = new ActionRunner(actionsMap);
                            actionsProcess.runAll();

                        }
                    } catch (Exception e1) {

                        NSArray actionsMap = (NSArray) ((NSDictionary) mPageData.objectForKey("actions")).objectForKey("error");
                        ActionRunner actionsProcess = new ActionRunner(actionsMap);
                        actionsProcess.runAll();

                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    // Network failures and timeouts arrive here and run the error actions before
                    // the stack trace is printed.
                    NSArray actionsMap = (NSArray) ((NSDictionary) mPageData.objectForKey("actions")).objectForKey("error");
                    ActionRunner actionsProcess = new ActionRunner(actionsMap);
                    actionsProcess.runAll();
                    throwable.printStackTrace();
                }
            });
        } catch (Exception exception) {
            // Failures while building the request are only logged; no error actions run for them.
            System.out.println("MainActivity.multipartExcelUpload " + exception);
            Logger.log("Excel Upload", exception.getMessage());
        }
    }
}
