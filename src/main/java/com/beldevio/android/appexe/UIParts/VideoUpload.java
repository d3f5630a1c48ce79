/*
 * Uploads a local file as a multipart request through a Retrofit ItemList service and runs action
 * lists from the component dictionary according to the outcome. upload first picks a base URL,
 * either "BaseURL" from the "CommSettings" preferences when CommMgr.releaseVersion is at least
 * "4.0" or CommMgr's llcommUrl otherwise, and appends port 8080. It then builds an OkHttp client
 * with long timeouts, wraps the file in a ProgressFileBody that can drive a progress bar on the
 * current page, and sends it with values from the same preferences. The asynchronous callback
 * writes the returned url into a label or edit text named by the field and runs the component's
 * "success" or "error" actions.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.ItemList;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ProgressFileBody;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class VideoUpload {
    /**
     * Static and replaced on every upload call, so all calls share whichever service was built
     * last.
     */
    private static ItemList service;

    /**
     * component must hold an "actions" dictionary with "success" and "error" arrays; field
     * supplies "showprogress", "refProgressUI", "targetPage" and "name".
     */
    public static void upload(String path, final NSDictionary component, NSDictionary field) {
        String Url = null;
        // A result of 0 or more means releaseVersion is equal to or newer than "4.0".
        if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0) {
            try {
                Url = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
                // An empty stored URL is treated like any other failure here: the catch runs the
                // error actions and returns before any request is built.
                if (Url.isEmpty())
                    throw new IllegalStateException("BaseURL not set");

                Url = Url.replace("http", "http");
                Url = Url + ":8080/";
            } catch (Exception e) {
                NSArray actions;
                actions = (NSArray) ((NSDictionary) component.get("actions")).get("error");
                ActionRunner actionRunner = new ActionRunner(actions);
                actionRunner.runAll();
                return;
            }
        } else {
            try {
                Url = CommMgr.getInstance().llcommUrl;
                // Unlike the branch above, no return follows this handler, so the code below still
                // runs with whatever Url holds.
                Url = Url + ":8080/";
            } catch (Exception e) {
                Logger.log("MalformedURLException", "" + e);
                NSArray actions;
                actions = (NSArray) ((NSDictionary) component.get("actions")).get("error");
                ActionRunner actionRunner = new ActionRunner(actions);
                actionRunner.runAll();
            }
        }

        try {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Five-minute connect, read and write timeouts leave room for large files.
        clientBuilder.connectTimeout(5, TimeUnit.MINUTES);
        clientBuilder.readTimeout(5, TimeUnit.MINUTES);
        clientBuilder.writeTimeout(5, TimeUnit.MINUTES);
        OkHttpClient client = clientBuilder.build();
        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder();
        builder.baseUrl(Url);
        builder.client(client);
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        service = retrofit.create(ItemList.class);
        String videoName = "";
            final File file = new File(path);
            // Of the four listener methods, only onProgress does any work.
            final ProgressFileBody fileBody = new ProgressFileBody(file, new ProgressFileBody.ProgressListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress) {
                    Toast.makeText(AppExeMain.getInstance(), progress + " ", Toast.LENGTH_SHORT).show();
                    // The progress value is divided by 100, so 45 becomes 0.45 and is passed to
                    // the bar as the string "0.45".
                    final double percent = (double) progress / 100d;
                    try {
                        // The progress bar is a view, so the update is posted to the UI thread;
                        // any exception from posting is ignored.
                        AppExeMain.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The bar is updated only when "showprogress" is "true";
                                // "refProgressUI" names its view on the current page.
                                if (field != null && PageUtils.getStringValue(field, "showprogress").equalsIgnoreCase("true")) {
                                    final MobProgressBar pbar = (MobProgressBar) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(PageUtils.getStringValue(field, "refProgressUI")));
                                    pbar.setProgressValue(String.valueOf(percent), PageUtils.getCurrentPage());
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError() {

                }

                @Override
                public void onComplete() {

                }
            });

            // Sent under the form field "file" with the file's own name.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
            videoName = file.getName();

            // Each value falls back to an empty string when it is missing from "CommSettings".
            String ak = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
            String projectid = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
            String projectuserid = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectuserid", "");

            RequestBody ak1 = RequestBody.create(MultipartBody.FORM, ak);
            RequestBody fileName = RequestBody.create(MultipartBody.FORM, videoName);
            RequestBody projectId = RequestBody.create(MultipartBody.FORM, projectid);
            RequestBody projectuserId = RequestBody.create(MultipartBody.FORM, projectuserid);
            // The snapshot part is always "1".
            RequestBody snapshot = RequestBody.create(MultipartBody.FORM, "1");

            // The parts are passed in the order that uploadVideo declares them.
            Call<ResponseBody> requestCall = service.uploadVideo(ak1, fileName, projectId, projectuserId, snapshot, filePart);
            // enqueue sends the request asynchronously; exactly one of onResponse or onFailure
            // runs.
            requestCall.enqueue(new Callback<ResponseBody>() {
                              @Override
                              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                  String result = null;
                                  try {
                                      // The body is read once into result; if reading fails,
                                      // result stays null and the error actions run below.
                                      result = response.body().string();
                                      Logger.log("upload video Results:--> ", result);

                                  } catch (Exception e) {
                                  }
                                  try {
                                      String iskls = "";
                                      try {
                                          JSONObject object = new JSONObject(result);
                                          // Expected reply shape:
                                          // {"ret":"ACK","retdic":{"url":...}}; for any other
                                          // reply iskls stays empty.
                                          if (result.contains("ret") && object.getString("ret").equalsIgnoreCase("ACK")) {
                                              if (object.getJSONObject("retdic").length() > 0)
                                                  iskls = object.getJSONObject("retdic").getString("url");
                                          }
                                          // "targetPage" picks the page that holds the view; the
                                          // current page is used when it finds none, but only when
                                          // the field has a "name".
                                          DataPageLayout tpage = PageUtils.getPageByKey(PageUtils.getStringValue(field, "targetPage"));
                                          String tobject = null;
                                          View tview = null;
                                          if (field.containsKey("name")) {
                                              tobject = PageUtils.getStringValue(field, "name");
                                              if (tpage == null)
                                                  tpage = PageUtils.getCurrentPage();
                                              tview = tpage.getPageView().findViewById(PageUtils.getViewId(tobject));
                                          }
                                          // Exact class comparison: only MobLabelView and
                                          // MobEditText instances are updated, and any other view
                                          // type is left unchanged.
                                          if (tview.getClass().equals(MobLabelView.class)) {
                                              ((MobLabelView) tview).updateText(iskls, PageUtils.getCurrentPage());
                                          } else if (tview.getClass().equals(MobEditText.class)) {
                                              ((MobEditText) tview).setTextValue(iskls, PageUtils.getCurrentPage());
                                          }
                                      } catch (Exception e) {
                                          e.printStackTrace();
                                      }
                                      ActionRunner actionRunner;
                                      NSArray actions;
                                      // Success actions run only when "ret" is "ACK" and "retdic"
                                      // is non-empty; every other case runs the error actions.
                                      if (result != null) {
                                          JSONObject object = new JSONObject(result);
                                          if (result.contains("ret")) {
                                              if (object.getString("ret").equalsIgnoreCase("ACK") && object.getJSONObject("retdic").length() > 0) {
                                                  actions = (NSArray) ((NSDictionary) component.get("actions")).get("success");
                                                  actionRunner = new ActionRunner(actions);
                                              } else {
                                                  String r;
                                                  // If "retdic" or its "result" is missing, the
                                                  // JSONException goes to the catch below, which also
                                                  // runs the error actions.
                                                  r = object.getJSONObject("retdic").getString("result");
                                                  Toast toast = Toast.makeText(AppExeMain.getInstance().getApplicationContext(), r, Toast.LENGTH_SHORT);
                                                  toast.show();
                                                  actions = (NSArray) ((NSDictionary) component.get("actions")).get("error");
                                                  actionRunner = new ActionRunner(actions);
                                              }
                                          } else {
                                              actions = (NSArray) ((NSDictionary) component.get("actions")).get("error");
                                              actionRunner = new ActionRunner(actions);
                                          }
                                      } else {
                                          actions = (NSArray) ((NSDictionary) component.get("actions")).get("error");
                                          actionRunner = new ActionRunner(actions);
                                      }
                                      actionRunner.runAll();
                                  } catch (Exception e) {
                                      NSArray actions;
                                      actions = (NSArray) ((NSDictionary) component.get("actions")).get("error");
                                      ActionRunner actionRunner = new ActionRunner(actions);
                                      actionRunner.runAll();
                                  }
                              }

                              @Override
                              public void onFailure(Call<ResponseBody> call, Throwable t) {
                                  // A network or transport failure runs the component's error
                                  // actions.
                                  NSArray actions;
                                  actions = (NSArray) ((NSDictionary) component.get("actions")).get("error");
                                  ActionRunner actionRunner = new ActionRunner(actions);
                                  actionRunner.runAll();
                                  t.printStackTrace();
                              }
                          }
            );

        } catch (Exception e) {
            // Failures while building the client or the request are only logged here; no actions
            // run.
            System.out.println("MainActivity.multipartVideoUpload " + e);
            e.printStackTrace();
        }
    }
}
