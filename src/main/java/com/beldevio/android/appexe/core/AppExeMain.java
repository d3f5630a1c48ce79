package com.beldevio.android.appexe.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.Actions.ElementAction;
import com.beldevio.android.appexe.UIParts.ExcelUpload;
import com.beldevio.android.appexe.UIParts.MapSpotDatabase.SpotDatabaseManager;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobCamera2;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.keyboard.KeypadDialog;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.images.MediaManager;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.pages.PageRegistry;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.service.MyFirebaseMessagingService;
import com.beldevio.android.appexe.utils.CheckAppVersion;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.JsonFileReader;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppExeMain extends FragmentActivity implements ComponentCallbacks2, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>
{
    /**
     * Set to true in onCreate as soon as the activity is being built.
     */
    public static boolean appRunning;
    /**
     * Set for release builds of the runtime; while it is false the splash view also shows the
     * runtime's release date.
     */
    public static boolean artRelease;
    /**
     * Assigned in onCreate before any manager is initialized, so getInstance returns null until
     * the first onCreate runs.
     */
    private static AppExeMain instance;

    /**
     * Holds the contents of the last barcode scan handled in onActivityResult; it is null when the
     * scanner came back without contents.
     */
    public static String scannedCode;

    /**
     * Modification time of the installed package file, read in onCreate and compared with the
     * "lastmodifiedApp" preference to tell a first run after install or update from a normal
     * start; it stays 0 when the lookup fails.
     */
    static long lastModifiedTime;
    /**
     * Both are set from the display rotation in onCreate; orientationName starts as "portrait" and
     * changes only for rotations 1 and 3.
     */
    public static boolean landscape;
    public static String orientationName;
    public static com.dd.plist.NSDictionary appConfig;
    /**
     * Raised by markBusy and lowered by a delayed runnable about one second later.
     */
    public boolean busy = false;
    /**
     * Read when a contact pick returns (request 42000), where its "detectRecords" array is
     * resolved and run; it must be set before that result arrives, because its keys are read
     * without a null check.
     */
    public static com.dd.plist.NSDictionary formData;

    public ArrayList<Integer> pendingRequestCodes = new ArrayList<Integer>();
    public HashMap<String, HashMap<View, Integer>> viewsByName = new HashMap<String, HashMap<View, Integer>>();
    public HashMap<View, Integer> viewIndexMap;
    public KeypadDialog keyboardHelper;
    /**
     * Wait in milliseconds before the ink keyboard submits its strokes; a "kbd_timer" label sets
     * it.
     */
    public int delayMillis = 500;
    public int counter = 0;

    //region Progress Dialog
    public ProgressDialog progressDialog;
    //endregion Progress Dialog

    private AppMgr appMgr;
    private PageManager pageManager;
    private ActionMgr actionMgr;
    private RelativeLayout rootLayout;
    /**
     * The view last built by createMainView or createStatusView and passed to setContentView.
     */
    private ViewGroup currentView;
    private BroadcastReceiver notificationReceiver;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    boolean notificationCheck = false;

    private com.google.android.gms.location.LocationRequest locationRequest;
    /**
     * Written by the location callback; saveLocationPrefs does nothing while it is null.
     */
    private Location lastLocation;
    private String lastLocationTime;

    /**
     * An instance field, so each new activity object starts false and runs the manager setup in
     * onCreate once.
     */
    private boolean initialized = false;
    /**
     * Set when onCreate throws; onDestroy, onKeyDown, onPause and onResume then skip the calls
     * that need the managers a full start would have set up.
     */
    private boolean startupFailed = false;

    /**
     * Links the settings-resolution dialog started in onResult to its branch in onActivityResult.
     */
    private static int locationSettingsRequestCode = 115;

    /**
     * True for two seconds after a back press that found no page back button; a second press
     * within that window leaves the activity.
     */
    boolean backPressedOnce = false;

    /**
     * Built by connectGoogleApi; onConnected uses both the client and apiLocationRequest to check
     * location settings.
     */
    protected GoogleApiClient apiClient;
    protected com.google.android.gms.location.LocationRequest apiLocationRequest;

    /**
     * The device's Settings.Secure ANDROID_ID, read and logged in onCreate; it stays null if the
     * read throws.
     */
    String androidId = null;

    /**
     * Downloads the home page's definition file on a worker thread and hands it to
     * AppMgr.savePageFile. The loading flag is volatile because loadRemotePageFile polls it on the
     * main thread while doInBackground clears it on the worker.
     */
    private class RemoteFileLoader extends AsyncTask<com.dd.plist.NSDictionary, Void, Void>
    {
        public volatile boolean loading;

        @Override
        protected Void doInBackground(com.dd.plist.NSDictionary... files)
        {
            try
            {
                // A FileNotFoundException from the download is logged and the load is treated as
                // finished, so the waiting loop still ends.
                AppMgr am = AppMgr.getInstance();
                File pageFile = PageUtils.downloadFile(am.getContext(), files[0]);
                appMgr.savePageFile(pageFile);
            }
            catch (FileNotFoundException e)
            {
                Logger.warn(e);
            }
            // Cleared here on the worker thread because onPostExecute is delivered on the main
            // thread, which is blocked in loadRemotePageFile's polling loop until this flag drops.
            loading = false;
            return null;
        }

        public boolean isLoading()
        {
            return this.loading;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            this.loading = false;
        }

        /**
         * AsyncTask runs onPreExecute on the calling thread before execute returns, so the flag is
         * already true when the polling loop starts.
         */
        @Override
        protected void onPreExecute()
        {
            this.loading = true;
        }
    }

    /**
     * Waits 300 ms on the calling thread's looper, then builds the first page, shows it, records
     * the "appstatus_foreground" state and replays any actions ActionMgr queued before the page
     * existed through AppMgr.sendClickActions. When createMainView leaves currentView null (an app
     * type other than 0, 1 or 2), nothing is shown and the splash remains.
     */
    final void showMainPageDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                createMainView();

                if (currentView != null) {
                    setContentView(currentView);
                    appMgr.initialized = false;
                    ExtPrefs.saveState(AppMgr.getInstance().getContext(), "appstate", "appcurrentstate", "appstatus_foreground");
                    // Pending actions are replayed only after setContentView, so they act on the
                    // page just shown.
                    int pendingActionsCount = ActionMgr.getInstance().getPendingActionCount();
                    if (pendingActionsCount > 0) {
                        com.dd.plist.NSArray arrayValue = actionMgr.getPendingActions();
                        appMgr.sendClickActions(arrayValue);
                    }
                }
                appMgr.initialized = false;
            }
        }, 300);
    }

    /**
     * Fetches the first tab's definition file from the server before the first page is built,
     * blocking the calling thread until the download task finishes. It returns without loading
     * when the connection refresh fails, the tab list is null or the list is empty.
     */
    private void loadRemotePageFile()
    {
        if ( !appMgr.refreshConnection() )
        {
            return;
        }
        com.dd.plist.NSArray pagesDef = appMgr.getTabs();
        if (pagesDef == null)
        {
            return;
        }
        if (pagesDef.count() <= 0)
        {
            return;
        }
        // The first tab must carry a "deffile" dictionary with a "srcLocation" entry; a missing
        // entry throws here, and onCreate's catch then shows the error view.
        com.dd.plist.NSDictionary homePage = ((com.dd.plist.NSDictionary)pagesDef.getArray()[0]);
        com.dd.plist.NSDictionary pageFile = (com.dd.plist.NSDictionary) homePage.objectForKey("deffile");
        // Only a source location of "remoteFile", compared without case, triggers a download; any
        // other value uses the file already present.
        if (pageFile.objectForKey("srcLocation").toString().equalsIgnoreCase("remoteFile"))
        {
            // onPreExecute sets the loading flag before execute returns, so the wait below cannot
            // read a stale false and skip the download.
            RemoteFileLoader fileLoader = new RemoteFileLoader();
            // From Honeycomb on, the thread pool executor keeps this download from queuing behind
            // other AsyncTasks on the default serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                fileLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageFile);
            else
                fileLoader.execute(pageFile);
            // Wait until the remote page file has been loaded
            while (fileLoader.isLoading());
        }

    }

    /**
     * Returns the activity stored by the most recent onCreate, or null before any onCreate.
     */
    public static AppExeMain getInstance()
    {
        return instance;
    }

    /**
     * Hides the soft keyboard using the decor view's window token, which hides it for whatever
     * view has focus in that window; a null activity, window or decor view makes it do nothing.
     */
    public static void hideKeyboard(Activity activity)
    {
        if ((activity != null) && (activity.getWindow() != null) && (activity.getWindow().getDecorView() != null))
        {
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View windowToken = activity.getWindow().getDecorView();
            inputMethodManager.hideSoftInputFromWindow(windowToken.getWindowToken(), 0);
        }
    }

    /**
     * Checks the permissions for a feature type and prompts only for the ones missing, returning
     * false when a prompt was started so the caller must wait for onRequestPermissionsResult, and
     * true when nothing is missing or the type is unknown. Types map to request codes: 0 and 2
     * location (111), 1 camera (110), 3 storage (112), 4 audio plus storage (113), 5 phone call
     * (1141), 6 spreadsheet import storage (1121). Example: type 3 with read granted and write
     * denied asks only for WRITE_EXTERNAL_STORAGE under 112.
     */
    public boolean ensurePermissions(int type)
    {
        List<String> permissions = new ArrayList<String>();
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        if (type == 1) // camera
        {
            permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.CAMERA);

            if (!permissions.isEmpty())
            {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 110);
                return false;
            }
        }
        else if (type == 2) // location
        {
            permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCheck1 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck1 != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (!permissions.isEmpty())
            {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 111);
                return false;
            }
        }
        else if (type == 3) // files
        {
            int permissionCheck1 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheck2 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck1 != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck2 != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!permissions.isEmpty())
            {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 112);
                return false;
            }
        }
        else if (type == 4) // audio
        {
            permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.RECORD_AUDIO);
            int permissionCheck1 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheck2 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck1 != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck2 != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (!permissions.isEmpty())
            {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 113);
                return false;
            }
        }
        else if (type == 5) // dial phone
        {
            // Only CALL_PHONE decides the outcome for type 5; a prompt returns under 1141, where
            // onRequestPermissionsResult opens the dialer.
            int permissionCheck1 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            int permissionCheck2 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            int permissionCheck3 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
            if (permissionCheck2 != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.CALL_PHONE);
            if (!permissions.isEmpty())
            {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1141);
                return false;
            }
        }
        else if (type == 6)// import excel
        {
            // Same storage pair as type 3 but under 1121, so a grant continues straight into the
            // spreadsheet picker in onRequestPermissionsResult.
            int permissionCheck1 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheck2 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck1 != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck2 != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!permissions.isEmpty())
            {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1121);
                return false;
            }
        }
        else if (type == 0) // location
        {
            // Type 0 repeats type 2's location check and also asks under request code 111.
            int permissionCheck1 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCheck2 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionCheck1 != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck2 != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (!permissions.isEmpty())
            {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 111);
                return false;
            }
        }

        return true;
    }

    /**
     * For a launch with ACTION_VIEW, reads "apiParam.txt" through JsonFileReader; any exception is
     * logged and the launch goes on.
     */
    public void handleViewIntent()
    {
        try
        {
            String action = getIntent().getAction();

            if (Intent.ACTION_VIEW.equals(action))
            {
                JsonFileReader.readJsonFile("apiParam.txt");
            }
        }
        catch (Exception e)
        {
            Logger.error(e);
        }
    }

    /**
     * Checks permissions without prompting and returns false as soon as a required one is missing;
     * unknown types return true. The sets differ from ensurePermissions in places: type 0 checks
     * only fine location while type 2 needs fine and coarse, 3 and 6 share the storage pair, and 5
     * depends only on CALL_PHONE.
     */
    public boolean hasPermissions(int type)
    {
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        if (type == 1) // camera
        {
            permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        else if (type == 0) // location
        {
            permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        else if (type == 2) // location
        {
            permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCheck1 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if ((permissionCheck != PackageManager.PERMISSION_GRANTED) || (permissionCheck1 != PackageManager.PERMISSION_GRANTED))
            {
                return false;
            }
        }
        else if ((type == 3) || (type == 6)) // files
        {
            int permissionCheck1 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheck2 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if ((permissionCheck1 != PackageManager.PERMISSION_GRANTED) || (permissionCheck2 != PackageManager.PERMISSION_GRANTED))
            {
                return false;
            }
        }
        else if (type == 4) // audio
        {
            permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        else if (type == 5) // dial phone
        {
            int permissionCheck1 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            int permissionCheck2 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            int permissionCheck3 = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
            if (permissionCheck2 != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    /**
     * Releases what the managers hold: page views, media, the local database, the actions cache
     * and any running location tracking. onDestroy calls it only when startup succeeded, since
     * these managers are set up by onCreate.
     */
    public void releaseResources() {
        pageManager.getViews().clear();
        MediaManager.getInstance().disable();
        LocalDbManager.getInstance().close();
        AppMgr.getInstance().getActionsCache().close();
        if (LocationTracker.getInstance().isTracking()) {
            LocationTracker.getInstance().stopTracking();
        }
    }
    /**
     * Runs an update check against the server named by the "BaseURL" preference when asked to; any
     * failure is printed and the check is skipped.
     */
    void checkAppVersion(boolean checkAppVersion) {
        try {
            if (checkAppVersion) {
                PackageInfo pInfo = AppExeMain.getInstance().getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                // A base URL that starts with "http:" is changed to start with "https:"; an empty
                // preference stays empty.
                String baseurl = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("BaseURL", "").replaceFirst("^http:", "https:");
                // The installed versionName is parsed as a double, so "2.1" becomes 2.1, while a
                // name such as "2.1.3" throws NumberFormatException, which the catch below absorbs
                // and no check is made.
                CheckAppVersion mCheckappversion = new CheckAppVersion(baseurl, Double.parseDouble(pInfo.versionName), "production");
                mCheckappversion.checkForUpdate();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts a GoogleApiClient connection for the location API with this activity as its
     * callbacks; when it connects, onConnected checks location settings with apiLocationRequest
     * and the outcome comes back through onResult.
     */
    public void connectGoogleApi()
    {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);

        apiClient = builder.build();
        apiClient.connect();

        // The settings check in onConnected reads this request, so it has to exist by the time the
        // connection callback arrives.
        apiLocationRequest = com.google.android.gms.location.LocationRequest.create();
    }

    /**
     * The same first-view flow as onCreate. On a target device the splash is shown, and the main
     * page follows either straight away or once the comm callback fires after a successful
     * connection refresh. Other devices get the status view. The developer-mode dialog starts the
     * app this way, with debug output turned on.
     */
    public void startApp()
    {
        // onCreate sets this flag false; this path sets it true before any view is built.
        EncodedBlobs.enabled = true;
        if ( AppMgr.getInstance().isTargetDevice() )
        {
            rootLayout = appMgr.createSplashView();
            setContentView(rootLayout);

            if ( CommMgr.getInstance().isConnected() )
            {
                if ( AppMgr.getInstance().refreshConnection() )
                {
                    // With a successful refresh, the first page waits for the comm callback
                    // instead of appearing at once.
                    RemoteActionsCallback mActions = new RemoteActionsCallback()
                    {
                        public void commMgrCallback(CommServerHandler.CommResult result)
                        {
                            showMainPageDelayed();
                        }
                    };
                    CommMgr.getInstance().setRemoteActionsCallback(mActions);
                }
                else
                {
                    showMainPageDelayed();
                }
            }
            else
            {
                showMainPageDelayed();
            }
        }
        else
        {
            currentView = appMgr.createStatusView((byte) 1);
            setContentView(currentView);
        }
    }

    /**
     * Raises busy and lowers it one second later on the calling thread's looper. Overlapping calls
     * each post their own timer: calls at 0 ms and 600 ms clear the flag at 1000 ms, only 400 ms
     * after the second call, and clear it again at 1600 ms.
     */
    public void markBusy()
    {
        instance.busy = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                instance.busy = false;
            }
        }, 1000);
    }

    /**
     * Picks the page definition by app type and asks PageManager to build it, storing the result
     * in currentView. Type 0 passes the whole tab array, types 1 and 2 pass the first tab's
     * "deffile" dictionary, and any other type returns without touching currentView.
     */
    protected void createMainView()
    {
        com.dd.plist.NSObject deffile;
        com.dd.plist.NSDictionary firstTab;

        int appType = appMgr.getAppType();
        switch (appType)
        {
            case 0:
                deffile = appMgr.getTabs();
                break;
            case 1:
            case 2:
                // Types 1 and 2 need at least one tab; an empty tab array throws here.
                firstTab = (com.dd.plist.NSDictionary)appMgr.getTabs().getArray()[0];
                deffile = (com.dd.plist.NSDictionary)firstTab.objectForKey("deffile");
                break;
            default:
                return;
        }
        currentView = pageManager.showPage(deffile, appType, true, false, null);
    }

    /**
     * Clears focus from a text field when a touch is released or moved outside it, so the keyboard
     * goes away, and gives up focus on the search field on any touch. The event is then passed on
     * whatever happens, and exceptions in the focus handling are ignored.
     */
    @Override
    public boolean dispatchTouchEvent( MotionEvent ev )
    {
        View v = getCurrentFocus() ;
        try
        {
            // Views whose class name starts with "android.webkit." are excluded, so text fields
            // inside web content keep their keyboard.
            if (( v != null) && ( (ev.getAction() == MotionEvent.ACTION_UP) || (ev.getAction() == MotionEvent.ACTION_MOVE)) && (v instanceof EditText) && !v.getClass().getName().startsWith("android.webkit.") )
            {
                int loc[] = new int[2] ;
                v.getLocationOnScreen( loc) ;
                // Converts screen coordinates into the view's parent coordinates so they can be
                // compared with getLeft and getRight. Example: a view at left 20 in its parent,
                // placed at screen x 120, touched at raw x 100 gives x = 100 + 20 - 120 = 0, which
                // is below 20, so the keyboard is hidden.
                float x = ev.getRawX() + v.getLeft() - loc[0] ;
                float y = ev.getRawY() + v.getTop() - loc[1] ;
                if ((x < v.getLeft()) || (x > v.getRight()) || (y < v.getTop()) || (y > v.getBottom()))
                {
                    hideKeyboard( this) ;
                    v.clearFocus() ;
                }
            }
            else if
                    (
                            (v!=null) &&
                                    (getResources().getResourceEntryName(v.getId())!=null) &&
                                    (getResources().getResourceEntryName(v.getId()).equalsIgnoreCase("searchAutoComplete"))
                    )
            {
                // A focused view whose resource entry name is "searchAutoComplete" loses focus on
                // any touch. A view with no id makes getResourceEntryName throw, and the empty
                // catch absorbs it.
                v.clearFocus();
            }
        }
        catch (Exception e){}
        // Every path reaches this call, so focus handling never consumes the touch.
        return super.dispatchTouchEvent( ev ) ;
    }

    /**
     * Creates the fused location client, a callback and a high-accuracy request asking for updates
     * every 10 s but accepting them as often as every 5 s. The callback stores the fix and its
     * time, then calls saveLocationPrefs, which removes the updates again, so one run yields a
     * single fix followed by the location success actions.
     */
    public void createLocationRequest()
    {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        LocationServices.getSettingsClient(this);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
                DateFormat df = DateFormat.getTimeInstance();
                lastLocationTime = df.format(new Date());
                saveLocationPrefs();
            }
        };

        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.build();
    }

    /**
     * Receives the result of the settings check started in onConnected: satisfied settings start
     * location updates, while RESOLUTION_REQUIRED opens the system dialog, whose answer returns to
     * onActivityResult under request code 115. Other status codes leave location off and run no
     * actions.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult)
    {
        final Status status = locationSettingsResult.getStatus();

        switch (status.getStatusCode())
        {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied.
                instance.startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but could be fixed by showing the user a dialog.
                try {
                    // The result is checked in onActivityResult().
                    status.startResolutionForResult(this, locationSettingsRequestCode);
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the app's store page through the market: scheme and falls back to the store's web
     * address when no app handles that scheme.
     */
    public void openMarketPage() {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("market://details?id=com.tsl.tfpdev"));
            // Starting an activity from the application context, rather than from an activity,
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // The fallback intent is started outside the catch, so a device with no browser either
            // lets that second ActivityNotFoundException reach the caller.
            Toast.makeText(instance, "App Crash" + anfe.getMessage(), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.tsl.tfpdev"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Copies up to eleven optional string parameters into the current page's data under the same
     * keys, wrapped as NSString, after showing them all in a long toast. A null argument does
     * nothing, and JSON errors are logged.
     */
    public void applyCustomUrlParams(JSONObject params) {
        if (params == null) {
            return;
        }

        try
        {
            String user_id = null;
            if (params.has("user_id")) {
                user_id = params.getString("user_id");
            }
            String belong_cd = null;
            if (params.has("belong_cd")) {
                belong_cd = params.getString("belong_cd");
            }
            String case_reg_no = null;
            if (params.has("case_reg_no")) {
                case_reg_no = params.getString("case_reg_no");
            }
            String case_name = null;
            if (params.has("case_name")) {
                case_name = params.getString("case_name");
            }
            String case_belong_cd = null;
            if (params.has("case_belong_cd")) {
                case_belong_cd = params.getString("case_belong_cd");
            }
            String rep_ref = null;
            if (params.has("rep_ref")) {
                rep_ref = params.getString("rep_ref");
            }
            String rep_mod = null;
            if (params.has("rep_mod")) {
                rep_mod = params.getString("rep_mod");
            }

            String rep_acpt_mod = null;
            if (params.has("rep_acpt_mod")) {
                rep_acpt_mod = params.getString("rep_acpt_mod");
            }

            String rep_confirm = null;
            if (params.has("rep_confirm")) {
                rep_confirm = params.getString("rep_confirm");
            }
            String rep_accept = null;
            if (params.has("rep_accept")) {
                rep_accept = params.getString("rep_accept");
            }

            String term_id = null;
            if (params.has("term_id")) {
                term_id = params.getString("term_id");
            }

            // Missing keys appear as "null" in the toast text: input holding only "user_id":"7"
            // shows "user_id : 7, belong_cd : null, ..." through to "term_id : null".
            String displayparams = "user_id : " + user_id + ", belong_cd : " + belong_cd + ", case_reg_no : " + case_reg_no
                            + ", case_name : " + case_name + ", case_belong_cd : " + case_belong_cd
                            + ", rep_ref : " + rep_ref + ", rep_mod : " + rep_mod + ", rep_acpt_mod : " + rep_acpt_mod + ", rep_confirm : " + rep_confirm + ", rep_accept : " + rep_accept
                            + ", term_id : " + term_id;

            Toast.makeText(instance, displayparams, Toast.LENGTH_LONG).show();

            // The values are stored only when a current page with page data exists; otherwise they
            // are shown in the toast and then dropped.
            if (PageUtils.getCurrentPage() != null && PageUtils.getCurrentPage().getPageData() != null) {
                Logger.info("CUSTOM URL", "Page layout is created");
                if (user_id != null) {
                    PageUtils.getCurrentPage().getPageData().put("user_id", new com.dd.plist.NSString(user_id));
                }
                if (belong_cd != null) {
                    PageUtils.getCurrentPage().getPageData().put("belong_cd", new com.dd.plist.NSString(belong_cd));
                }
                if (case_reg_no != null) {
                    PageUtils.getCurrentPage().getPageData().put("case_reg_no", new com.dd.plist.NSString(case_reg_no));
                }
                if (case_name != null) {
                    PageUtils.getCurrentPage().getPageData().put("case_name", new com.dd.plist.NSString(case_name));
                }
                if (case_belong_cd != null) {
                    PageUtils.getCurrentPage().getPageData().put("case_belong_cd", new com.dd.plist.NSString(case_belong_cd));
                }
                if (rep_ref != null) {
                    PageUtils.getCurrentPage().getPageData().put("rep_ref", new com.dd.plist.NSString(rep_ref));
                }
                if (rep_mod != null) {
                    PageUtils.getCurrentPage().getPageData().put("rep_mod", new com.dd.plist.NSString(rep_mod));
                }
                if (rep_acpt_mod != null) {
                    PageUtils.getCurrentPage().getPageData().put("rep_acpt_mod", new com.dd.plist.NSString(rep_acpt_mod));
                }
                if (rep_confirm != null) {
                    PageUtils.getCurrentPage().getPageData().put("rep_confirm", new com.dd.plist.NSString(rep_confirm));
                }
                if (rep_accept != null) {
                    PageUtils.getCurrentPage().getPageData().put("rep_accept", new com.dd.plist.NSString(rep_accept));
                }
                if (term_id != null) {
                    PageUtils.getCurrentPage().getPageData().put("term_id", new com.dd.plist.NSString(term_id));
                }
            }
        }
        catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Turns on hardware acceleration for this window; onCreate calls it on API 14 and later.
     */
    @TargetApi(11)
    public void enableHardwareAcceleration()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    /**
     * Rebuilds the request and callback, then requests updates on the calling thread's looper, so
     * it must run on a thread that has one, such as the main thread. It then calls
     * saveLocationPrefs at once: if an earlier run left a fix in lastLocation, that fix is saved,
     * the success actions run straight away and the updates just requested are removed.
     */
    public void startLocationUpdates()
    {
        createLocationRequest();
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                Looper.myLooper());

        saveLocationPrefs();
    }

    /**
     * Removes the location callback; fusedLocationClient must already exist, which
     * createLocationRequest ensures.
     */
    public void stopLocationUpdates()
    {
        fusedLocationClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {

                    }
                });
    }

    /**
     * Writes the last fix into "CommSettings" as text, stops updates and runs the location
     * action's "success" array. Latitude 35.5 is stored as "35.5", and the float speed 1.5f is
     * widened and stored as "1.5". ActionMgr.locationAction must hold an "actions" dictionary when
     * a fix exists, because it is read without null checks.
     */
    public void saveLocationPrefs(){
        if(lastLocation != null) {
            Logger.debug("location", "Lat: " + lastLocation.getLatitude() + ", Lng: " + lastLocation.getLongitude());

            // Each key is committed on its own, so five synchronous disk writes happen per fix.
            AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
                Context.MODE_PRIVATE).edit().putString("__LAT__", Double.toString(lastLocation.getLatitude())).commit();
            AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
                Context.MODE_PRIVATE).edit().putString("__ALT__", Double.toString(lastLocation.getAltitude())).commit();
            AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
                Context.MODE_PRIVATE).edit().putString("__LONG__", Double.toString(lastLocation.getLongitude())).commit();
            AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
                Context.MODE_PRIVATE).edit().putString("__GPSSPD__", Double.toString(lastLocation.getSpeed())).commit();
            // The fix time in milliseconds is formatted as "yyyy-MM-dd HH:mm" in the default
            // locale and time zone; java.sql.Date is used only as a Date carrying those
            // milliseconds.
            String myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new java.sql.Date(lastLocation.getTime()));
            AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString("__GPSDATE__", myDate).commit();

            // Stopping here turns each request into a single fix.
            stopLocationUpdates();

            com.dd.plist.NSDictionary actionNode = ActionMgr.getInstance().locationAction;
            com.dd.plist.NSDictionary actionSet = (com.dd.plist.NSDictionary)actionNode.objectForKey("actions");

            com.dd.plist.NSArray clickActions = (com.dd.plist.NSArray)actionSet.objectForKey("success");

            ActionRunner runner = new ActionRunner(clickActions);
            runner.runAll();
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data)
    {
        super.onActivityReenter(resultCode, data);
        return;
    }

    /**
     * Dispatches each returned activity by request code and writes its result into the views that
     * the launching action stored on ActionMgr's static fields before the launch. Most branches
     * end by running ActionMgr.successActions or failureActions, which must match the request that
     * was started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request codes 1200 to 1203 return a picked file: its name, size and path go to the
        // recorded views, then the success actions run. Views are matched with getClass().equals,
        // so only exact MobEditText or MobLabelView instances are updated, not subclasses.
        if ((requestCode == 1200) || (requestCode == 1201) || (requestCode == 1202) || (requestCode == 1203))
        {
            if (intent != null)
            {
                String fileName = PageUtils.getFileName(AppExeMain.getInstance(), intent.getData());
                String fileSize = String.valueOf(PageUtils.getFileSize(intent.getData()));

                if (ActionMgr.fileNameView != null) {
                    if (ActionMgr.fileNameView.getClass().equals(MobEditText.class))
                        ((MobEditText) ActionMgr.fileNameView).setTextValue(fileName, ActionMgr.targetPage);
                    else if (ActionMgr.fileNameView.getClass().equals(MobLabelView.class))
                        ((MobLabelView) ActionMgr.fileNameView).updateText(fileName, ActionMgr.targetPage);
                }

                if (ActionMgr.fileSizeView != null) {
                    if (ActionMgr.fileSizeView.getClass().equals(MobEditText.class))
                        ((MobEditText) ActionMgr.fileSizeView).setTextValue(fileSize, ActionMgr.targetPage);
                    else if (ActionMgr.fileSizeView.getClass().equals(MobLabelView.class))
                        ((MobLabelView) ActionMgr.fileSizeView).updateText(fileSize, ActionMgr.targetPage);
                }

                // The path is written only when it resolves to a non-empty string; the name and
                // size above are written in any case.
                if (ActionMgr.targetView != null) {
                    String fileUrl = PageUtils.getPath(intent.getData(), false);
                    if (fileUrl != null && !fileUrl.equalsIgnoreCase("")) {
                        if (ActionMgr.targetView.getClass().equals(MobEditText.class))
                            ((MobEditText) ActionMgr.targetView).setTextValue(fileUrl, ActionMgr.targetPage);
                        else if (ActionMgr.targetView.getClass().equals(MobLabelView.class))
                            ((MobLabelView) ActionMgr.targetView).updateText(fileUrl, ActionMgr.targetPage);
                    }
                }

                com.dd.plist.NSArray clickActions = ActionMgr.successActions;
                ActionRunner runner = new ActionRunner(clickActions);
                runner.runAll();
            }
        }
        else if (requestCode == 11199) {
            if (intent != null)
            {
                // Request 11199 returns several picked images as file paths; the image at index i
                // goes to ActionMgr.imageViews at index i, so that list must hold at least as many
                // views as were picked.
                ArrayList<String> mSelected = (ArrayList<String>) com.zhihu.matisse.Matisse.obtainPathResult(intent);

                for (int i = 0; i < mSelected.size(); i++) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding at one quarter of each side cuts memory: a 4000x3000 photo decodes
                    // to 1000x750.
                    options.inSampleSize = 4;
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bmp = BitmapFactory.decodeFile(mSelected.get(i), options);

                    MobImageView imgView = (MobImageView) ActionMgr.getInstance().imageViews.get(i);

                    try {
                        if(imgView.imageView.getScaleType().toString().equalsIgnoreCase("CENTER_INSIDE")) {
                            int imgWidth = bmp.getWidth();
                            int imgHeight = bmp.getHeight();
                            int lyWidth = imgView.getWidth();
                            int lyHeight = imgView.getHeight();
                            int newWidth;
                            int newHeight;

                            // Fit the image into the view while keeping its aspect ratio
                            if (imgWidth > lyWidth) {
                                // Width pass: a 1000x750 image in a 500x600 view becomes 500 wide
                                // and 500*750/1000 = 375 high; integer division truncates any
                                // fraction.
                                newWidth = lyWidth;
                                newHeight = lyWidth * imgHeight / imgWidth;
                            } else {
                                newWidth = imgWidth;
                                newHeight = imgHeight;
                            }
                            // Height pass: a 400x900 image in a 500x600 view first keeps 400x900,
                            // then becomes 400*600/900 = 266 wide and 600 high. It is computed
                            // from the original size, so it can override the width pass.
                            if (newHeight > lyHeight) {
                                newWidth = imgWidth * lyHeight / imgHeight;
                                newHeight = lyHeight;
                            }
                            // Layout params shrink only when the fitted size is smaller than the
                            // view; errors such as a null bitmap are swallowed and the image is
                            // shown unscaled.
                            if (newHeight < imgView.getHeight()) {
                                imgView.imageView.getLayoutParams().height = newHeight;
                            }
                            if (newWidth <= imgView.getWidth()) {
                                imgView.imageView.getLayoutParams().width = newWidth;
                            }
                            imgView.setGravity(Gravity.CENTER);
                        }
                    } catch (Exception ex)
                    {
                    }

                    try {
                        // Applies the EXIF rotation so photos appear upright; flipped orientations
                        // are left as decoded, and an unreadable file is ignored.
                        ExifInterface ei = new ExifInterface(mSelected.get(i));
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        switch (orientation)
                        {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bmp = ElementAction.rotateBitmap(bmp, 90);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bmp = ElementAction.rotateBitmap(bmp, 180);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bmp = ElementAction.rotateBitmap(bmp, 270);
                                break;

                            case ExifInterface.ORIENTATION_UNDEFINED:
                                bmp = ElementAction.rotateBitmap(bmp, 0);
                                break;
                        }
                    }
                    catch (Exception ex){}

                    // Each image is applied with its file path and the recorded target page; the
                    // success actions run once, after the last image.
                    imgView.applyLoadedDrawable(mSelected.get(i).toString(),
                        (new BitmapDrawable(getResources(), bmp)), ActionMgr.targetPage);
                }

                com.dd.plist.NSArray clickActions = ActionMgr.successActions;
                ActionRunner runner = new ActionRunner(clickActions);
                runner.runAll();
            }
        }
        else if (requestCode == 100)
        {
            if (intent != null)
            {
                // Request 100 returns one picked image. It is accepted only with a png, jpeg or
                // jpg extension (case ignored); any other extension shows a toast and returns
                // without running success or failure actions.
                String fileName = PageUtils.getFileName(AppExeMain.getInstance(), intent.getData());
                String fileSize = String.valueOf(PageUtils.getFileSize(intent.getData()));
                String filePath = PageUtils.getPath(intent.getData(), false);

                try
                {
                    String fileExtn = PageUtils.getFileExtension(fileName);
                    if (!fileExtn.equalsIgnoreCase("png") && !fileExtn.equalsIgnoreCase("jpeg") && !fileExtn.equalsIgnoreCase("jpg"))
                    {
                        Toast.makeText(AppExeMain.getInstance(), "only png,jpeg,jpg format supported", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Decoded at full size; a file that cannot be decoded runs the failure actions
                    // and stops here.
                    Bitmap bmp = BitmapFactory.decodeFile(filePath, new BitmapFactory.Options());
                    new ByteArrayOutputStream();
                    if (bmp == null)
                    {
                        ActionRunner runner = new ActionRunner(ActionMgr.failureActions);
                        runner.runAll();
                        return;
                    }

                    if (!fileExtn.equalsIgnoreCase("gif"))
                    {
                        File file = null;
                        try
                        {
                            file = new File(filePath);
                            file.length();

                            try
                            {
                                ExifInterface ei = new ExifInterface(file.getPath());
                                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        bmp = ElementAction.rotateBitmap(bmp, 90);
                                        break;

                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        bmp = ElementAction.rotateBitmap(bmp, 180);
                                        break;

                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        bmp = ElementAction.rotateBitmap(bmp, 270);
                                        break;

                                    case ExifInterface.ORIENTATION_UNDEFINED:
                                        // On devices whose Build.MANUFACTURER matches this one
                                        // string, an undefined orientation is treated as
                                        // upside-down and turned 180 degrees; elsewhere it is
                                        // passed through at 0 degrees.
                                        if (Build.MANUFACTURER.equalsIgnoreCase("LGE"))
                                            bmp = ElementAction.rotateBitmap(bmp, 180);
                                        else
                                            bmp = ElementAction.rotateBitmap(bmp, 0);
                                        break;
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                        finally
                        {
                            // Scale down images larger than 4 MB
                            int imgWidth;
                            int imgHeight;
                            // Sized at four bytes per pixel: a 3000x2000 image is 24,000,000
                            // bytes, about 22.9 MB, so it becomes 1000x666, while a 1000x1000
                            // image is about 3.81 MB and keeps its size. This runs in finally, so
                            // the scaling happens even when the rotation step fails.
                            if (bmp.getByteCount() / 1024.0 / 1024.0 > 4.0) {
                                imgWidth = bmp.getWidth() / 3;
                                imgHeight = bmp.getHeight() / 3;
                            } else {
                                imgWidth = bmp.getWidth();
                                imgHeight = bmp.getHeight();
                            }
                            bmp = Bitmap.createScaledBitmap(bmp, imgWidth, imgHeight, false);
                        }

                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
                        // Only an exact MobImageView target shows the picture; it is set as the
                        // inner view's background with the image bitmap cleared, and the view is
                        // drawn with a software layer.
                        if (ActionMgr.targetView != null && ActionMgr.targetView.getClass().equals(MobImageView.class))
                        {
                            MobImageView imgView = (MobImageView) ActionMgr.targetView;
                            imgView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            imgView.imageView.setImageBitmap(null);
                            imgView.imageView.setBackground(drawable);

                            // The saved name is the absolute path of the picked file and is
                            // recorded against the current page.
                            if (file != null) {
                                imgView.saveImageName(file.getAbsolutePath(), PageUtils.getCurrentPage());
                            }
                        }
                    }

                    // The name and size views are updated whether or not an image target exists,
                    // then the success actions run.
                    if (ActionMgr.fileNameView != null) {
                        if (ActionMgr.fileNameView.getClass().equals(MobEditText.class))
                            ((MobEditText) ActionMgr.fileNameView).setTextValue(fileName, ActionMgr.targetPage);
                        else if (ActionMgr.fileNameView.getClass().equals(MobLabelView.class))
                            ((MobLabelView) ActionMgr.fileNameView).updateText(fileName, ActionMgr.targetPage);
                    }

                    if (ActionMgr.fileSizeView != null) {
                        if (ActionMgr.fileSizeView.getClass().equals(MobEditText.class))
                            ((MobEditText) ActionMgr.fileSizeView).setTextValue(fileSize, ActionMgr.targetPage);
                        else if (ActionMgr.fileSizeView.getClass().equals(MobLabelView.class))
                            ((MobLabelView) ActionMgr.fileSizeView).updateText(fileSize, ActionMgr.targetPage);
                    }

                    ActionRunner runner = new ActionRunner(ActionMgr.successActions);
                    runner.runAll();
                }
                catch (Exception ex)
                {
                    // Any failure in this branch, after the extension check, logs the error and
                    // runs the failure actions instead.
                    Logger.error(ex);
                    ActionRunner runner = new ActionRunner(ActionMgr.failureActions);
                    runner.runAll();
                }
            }
        }
        else if (requestCode == 1000)
        {
            if (intent != null) {
                // Request 1000 uploads the returned picture under the name "file_" followed by a
                // yyyyMMdd_HHmmss timestamp; a path that resolves to null skips the upload
                // silently.
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date myDate = new Date();
                String fileName = timeStampFormat.format(myDate);
                String filePath = PageUtils.getPath(intent.getData(), false);
                if(filePath!=null)
                    MobCamera2.uploadPicture(filePath, MobCamera.getCurrent(),ActionMgr.uploadAction,"file_"+fileName,ActionMgr.cameraUploadTarget);
            }
        } else if (requestCode == 11198) {
            // Request 11198 returns a picked video; only a path with an mp4 extension (case
            // ignored) is accepted, and any other result shows a toast without running actions.
            if (intent != null) {
                try {
                    Uri imageUri = intent.getData();
                    String mp4FileExtn = PageUtils.getFileExtension(PageUtils.getFileNameFromPath(PageUtils.getPath(intent.getData(), false)));
                    if(mp4FileExtn !=null && mp4FileExtn.equalsIgnoreCase("mp4"))
                    {
                        if (ActionMgr.targetView != null) {
                            // Targets are matched with instanceof here, so subclasses qualify. A
                            // video view plays the content URI and keeps it as its file name,
                            // while label and text targets receive the resolved path, and only a
                            // non-empty one.
                            if (ActionMgr.targetView instanceof MobVideoView)
                            {
                                MobVideoView mobVideoView = (MobVideoView) ActionMgr.targetView;
                                mobVideoView.videoView.setVideoURI(Uri.parse(imageUri.toString()));
                                mobVideoView.setFileName(imageUri.toString());
                                mobVideoView.videoView.start();
                            }
                            else if (ActionMgr.targetView instanceof MobLabelView)
                            {
                                String filePath = PageUtils.getPath(intent.getData(), false);
                                if (filePath != null && !filePath.equalsIgnoreCase(""))
                                    ((MobLabelView) ActionMgr.targetView).updateText(filePath, ActionMgr.targetPage);
                            }
                            else if (ActionMgr.targetView instanceof MobEditText)
                            {
                                String filePath = PageUtils.getPath(intent.getData(), false);
                                if (filePath != null && !filePath.equalsIgnoreCase(""))
                                    ((MobEditText) ActionMgr.targetView).setTextValue(filePath, ActionMgr.targetPage);
                            }
                        }

                        String fileName1 = PageUtils.getFileName(AppExeMain.getInstance(), intent.getData());
                        String fileSize = String.valueOf(PageUtils.getFileSize(intent.getData()));

                        if (ActionMgr.fileNameView != null) {
                            if (ActionMgr.fileNameView.getClass().equals(MobEditText.class))
                                ((MobEditText) ActionMgr.fileNameView).setTextValue(fileName1, ActionMgr.targetPage);
                            else if (ActionMgr.fileNameView.getClass().equals(MobLabelView.class))
                                ((MobLabelView) ActionMgr.fileNameView).updateText(fileName1,ActionMgr.targetPage);
                        }

                        if (ActionMgr.fileSizeView != null) {
                            if (ActionMgr.fileSizeView.getClass().equals(MobEditText.class))
                                ((MobEditText) ActionMgr.fileSizeView).setTextValue(fileSize, ActionMgr.targetPage);
                            else if (ActionMgr.fileSizeView.getClass().equals(MobLabelView.class))
                                ((MobLabelView) ActionMgr.fileSizeView).updateText(fileSize,ActionMgr.targetPage);
                        }

                        com.dd.plist.NSArray clickActions = ActionMgr.successActions;
                        ActionRunner runner = new ActionRunner(clickActions);
                        runner.runAll();
                    } else {
                        Toast.makeText(AppExeMain.getInstance(), "only mp4 files supported", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception exp) {
                    // Any exception in this branch runs the failure actions.
                    Logger.error(exp);
                    ActionRunner runner = new ActionRunner(ActionMgr.failureActions);
                    runner.runAll();
                }
            }
        }
        else if (requestCode == 42000 && intent != null)
        {
            // Request 42000 returns a picked contact row; the first row must expose phone number
            // and display name columns, because getColumnIndexOrThrow throws otherwise.
            Cursor nameCursor = managedQuery(intent.getData(), null, null, null, null);
            nameCursor.moveToFirst();


            String phoneNo = nameCursor.getString(nameCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String name = nameCursor.getString(nameCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));


            // The current page's data is replaced by a new dictionary holding just these two
            // entries, which are also written into its database data and page data.
            com.dd.plist.NSDictionary pmData = new com.dd.plist.NSDictionary();
            pmData.put("mobileNumber", new com.dd.plist.NSString(phoneNo));
            pmData.put("firtstName", new com.dd.plist.NSString(name));

            DataPageLayout currentPage = PageUtils.getCurrentPage();
            currentPage.setPageData(pmData);
            currentPage.putDbData("mobileNumber", new com.dd.plist.NSString(phoneNo));
            currentPage.putDbData("firtstName",new com.dd.plist.NSString(name));
            currentPage.putPageData("mobileNumber", new com.dd.plist.NSString(phoneNo));
            currentPage.putPageData("firtstName",new com.dd.plist.NSString(name));

            // When formData defines "detectRecords", those records are resolved and run as actions
            // after the pick.
            if (formData.containsKey("detectRecords"))
            {
                // The records are resolved on event, a clone of formData, and event's array is the
                // one run below.
                com.dd.plist.NSDictionary event = formData.clone();

                try
                {
                    com.dd.plist.NSArray pendingRecords = (com.dd.plist.NSArray) event.objectForKey("detectRecords");
                    for (int index = 0; index < pendingRecords.count(); index++)
                    {
                        com.dd.plist.NSDictionary rec = (com.dd.plist.NSDictionary) pendingRecords.objectAtIndex(index);
                        String value, key;

                        // Resolve expressions and variables in the record's params
                        if( rec.containsKey("params") )
                        {
                            com.dd.plist.NSDictionary paramsDict = (com.dd.plist.NSDictionary)rec.objectForKey("params");

                            c.d.a.a_2 params = new c.d.a.a_2(paramsDict);
                            String[] paramKeys = paramsDict.allKeys();

                            // The "record" sub-dictionary gets each of its entries resolved and is
                            // put back into params before the outer value for that key is
                            // processed.
                            for (String param : paramKeys){
                                key = param;
                                if( key.equalsIgnoreCase("record") ){
                                    com.dd.plist.NSDictionary recordDict = (com.dd.plist.NSDictionary) paramsDict.objectForKey("record");
                                    c.d.a.a_2 recordDictNew = new c.d.a.a_2(recordDict);
                                    for (String recParam : recordDict.allKeys()){
                                        value = recordDictNew.r(recParam);
                                        if( value != null )
                                        {
                                            if( PageUtils.containsPlaceholder(value) )
                                            {
                                                // Resolution order matters: placeholders are filled
                                                // from the current page data first, then template
                                                // variables are resolved in the result.
                                                value = PageUtils.resolveExpression( currentPage.getPageData(), value, null );
                                            }

                                            if( TemplateResolver.containsVariable(value) )
                                                value = TemplateResolver.resolve(value, null);
                                        }

                                        recordDictNew.t(recParam, value);
                                    }
                                    params.put(key, recordDictNew.clone());
                                }
                                // A non-null value goes through the same two-step resolution as
                                // the record entries above.
                                value = params.r(key);
                                if( value != null ) {
                                    if( PageUtils.containsPlaceholder(value) ) {
                                        value = PageUtils.resolveExpression( currentPage.getPageData(), value, null  );
                                    }
                                    if( TemplateResolver.containsVariable(value) ) {
                                        value = TemplateResolver.resolve(value, null);
                                    }

                                    //Saving data in temporary database
                                    if (org.apache.commons.lang3.ArrayUtils.contains(paramKeys, "name")
                                        && org.apache.commons.lang3.ArrayUtils.contains(paramKeys, "value")) {
                                        // When params has both "name" and "value" keys, the
                                        // resolved value is stored under the name given by "name".
                                        // Example: params with name "qty" and some value; when the
                                        // loop reaches key "value", the resolved text is written
                                        // under "qty" into the page's database data, page data and
                                        // updated data.
                                        if(key.equalsIgnoreCase("value")) {
                                            PageUtils.getCurrentPage().putDbData(params.r("name"), new com.dd.plist.NSString(value));
                                            PageUtils.getCurrentPage().putPageData(params.r("name"), new com.dd.plist.NSString(value));
                                            PageUtils.getCurrentPage().putUpdatedData(params.r("name"), new com.dd.plist.NSString(value));
                                        }
                                    }
                                }

                                params.t(key, value);
                            }
                            // Writing the resolved params back into the record changes the records
                            // in event, so the runner below sees resolved values.
                            rec.put("params", params.clone());
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                }

                // The "detectRecords" array itself is the list of actions that runs.
                com.dd.plist.NSArray clickActions = (com.dd.plist.NSArray)event.objectForKey("detectRecords");
                if (clickActions != null) {
                    ActionRunner runner = new ActionRunner(clickActions);
                    runner.runAll();
                }
            }
        }
        else if (requestCode==41000)
        {
            // Request 41000 uploads the picked spreadsheet under "file_" plus a yyyyMMdd_HHmmss
            // timestamp when its path is non-empty.
            if (intent != null) {
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date myDate = new Date();
                String fileName = "file_" + timeStampFormat.format(myDate);
                String filePath = PageUtils.getPath(intent.getData(), false);
                if(filePath!=null && !filePath.equalsIgnoreCase(""))
                    ExcelUpload.uploadExcel(filePath, ActionMgr.uploadAction, fileName, ActionMgr.excelUploadTarget);
            } else {
                // With no returned data, a cancel runs the upload action's "notAvailable" actions;
                // in every no-data case the progress dialog is dismissed if it is showing.
                // ActionMgr.uploadAction must be set for the cancel path.
                if (resultCode == RESULT_CANCELED) {
                    com.dd.plist.NSArray failureActions = (com.dd.plist.NSArray) ActionMgr.uploadAction.objectForKey("notAvailable");
                    ActionRunner runner = new ActionRunner(failureActions);
                    runner.runAll();
                    if (progressDialog!=null) {
                        if (progressDialog.isShowing()) {
                            getInstance().progressDialog.dismiss();
                        }
                    }
                } else {
                    if (progressDialog!=null) {
                        if (progressDialog.isShowing()) {
                            getInstance().progressDialog.dismiss();
                        }
                    }
                }
            }
        }
        else if (requestCode == locationSettingsRequestCode) {
            // Request 115 is the location settings dialog: a cancel runs the location action's
            // "error" actions, and any other answer starts location updates. Failures in either
            // path are swallowed.
            if (resultCode == AppExeMain.RESULT_CANCELED) {
                try {
                    com.dd.plist.NSDictionary locationNode = ActionMgr.getInstance().locationAction;
                    com.dd.plist.NSDictionary actionSet = (com.dd.plist.NSDictionary)locationNode.objectForKey("actions");
                    com.dd.plist.NSArray failureActions = (com.dd.plist.NSArray) actionSet.objectForKey("error");
                    ActionRunner runner = new ActionRunner(failureActions);
                    runner.runAll();
                } catch (Exception e) {
                }
            }
            else
            {
                try {
                    startLocationUpdates();
                } catch (Exception e) {
                }
            }
        }
        else if (requestCode == 116)
        {
            try {
                // Request 116 reads the GPS state on return: with GPS off the "error" actions run;
                // with it on, distance-based tracking starts at 1.0 and the "success" actions run.
                if (!LocationTracker.getInstance().isGpsEnabled()) {
                    com.dd.plist.NSDictionary locationNode = ActionMgr.getInstance().locationAction;
                    com.dd.plist.NSDictionary actionSet = (com.dd.plist.NSDictionary)locationNode.objectForKey("actions");
                    com.dd.plist.NSArray failureActions = (com.dd.plist.NSArray) actionSet.objectForKey("error");
                    ActionRunner runner = new ActionRunner(failureActions);
                    runner.runAll();
                } else {
                    LocationTracker.getInstance().startTrackingByDistance (1.0f);
                    com.dd.plist.NSDictionary locationNode = ActionMgr.getInstance().locationAction;
                    com.dd.plist.NSDictionary actionSet = (com.dd.plist.NSDictionary)locationNode.objectForKey("actions");
                    com.dd.plist.NSArray sucessActions = (com.dd.plist.NSArray) actionSet.objectForKey("success");
                    ActionRunner runner = new ActionRunner(sucessActions);
                    runner.runAll();
                }
            } catch (Exception e) {
            }
        }
        else if ( requestCode == 19876 )
        {
            // Request 19876 resumes the video in MobVideoView.fullScreenOwner only when the result
            // is RESULT_OK.
            if (resultCode == RESULT_OK) {
                MobVideoView.fullScreenOwner.play();
            }
        }
        else if ((requestCode == com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE))
        {
            // A result the scanner library cannot parse finishes the activity.
            com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult == null) {
                finish();
                return;
            } else {
                // A null content, such as a scan left without a code, runs no actions.
                scannedCode = scanResult.getContents();
                if (scannedCode != null)
                {
                    // A result of -1 from setMainProperty is treated as failure for this target.
                    int result = ViewAttributes.setMainProperty( ActionMgr.targetView, scannedCode, ActionMgr.targetPage);

                    if( result == -1 )
                    {
                        // With continuousScan "true", a new scan is launched before the failure
                        // actions run, so the scanner reopens after a rejected code.
                        if(ActionMgr.continuousScan.equalsIgnoreCase("true")) {
                            ActionMgr.scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(getInstance());
                            ActionMgr.scanIntegrator.setCameraId(R.layout.qrcustomlayout);
                            ActionMgr.scanIntegrator.initiateScan();
                        }
                        com.dd.plist.NSArray failureActions = ActionMgr.failureActions;
                        ActionRunner runner = new ActionRunner(failureActions);
                        runner.runAll();
                    }
                    else
                    {
                        try{
                            // After a successful write, the current page refreshes so the value
                            // shows; a refresh error is ignored and the success actions still run.
                            DataPageLayout currentPage = PageUtils.getCurrentPage();
                            currentPage.refresh();
                        }
                        catch(Exception e){

                        }

                        if( scanResult == null )
                        {
                            super.onActivityResult(requestCode, resultCode, intent);
                            return;
                        }

                        if (scanResult.getContents() != null)
                        {
                            com.dd.plist.NSArray clickActions = ActionMgr.successActions;
                            ActionRunner runner = new ActionRunner(clickActions);
                            runner.runAll();

                            // With continuousScan "true", success also reopens the scanner,
                            // looping until the user leaves it.
                            if(ActionMgr.continuousScan.equalsIgnoreCase("true")) {
                                ActionMgr.scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(getInstance());
                                ActionMgr.scanIntegrator.setCameraId(R.layout.qrcustomlayout);
                                ActionMgr.scanIntegrator.initiateScan();
                            }
                        }
                        else
                        {
                            com.dd.plist.NSArray failureActions = ActionMgr.failureActions;
                            ActionRunner runner = new ActionRunner(failureActions);
                            runner.runAll();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks for a page back button and runs its "clicked" actions instead of leaving. The search
     * order is top toolbar, bottom toolbar, left toolbar, then the page's own children, and the
     * first System back Button with a non-empty "clicked" list wins. With none found, the first
     * press shows a toast and a second press within two seconds uses the default back handling.
     * The current page must exist, since it is read before any try.
     */
    @Override
    public void onBackPressed()
    {
        com.dd.plist.NSDictionary toolBar = PageUtils.getCurrentPage().getToolBarTopInfo();
        com.dd.plist.NSDictionary rightView = PageUtils.getCurrentPage().getToolBarBottomInfo();
        com.dd.plist.NSDictionary leftView = PageUtils.getCurrentPage().getToolBarLeftInfo();
        com.dd.plist.NSArray pageActions = null;
        com.dd.plist.NSArray clickActions = null;
        ActionRunner runner;
        boolean aapd = false;
        // A top toolbar without "Children" is caught here, but the button check in the loop below
        // is outside any try, so every child there must carry "viewType", "type" and "buttonType".
        try
        {
            pageActions = (com.dd.plist.NSArray) toolBar.objectForKey("Children");
        }
        catch (Exception ex)
        {}
        if (pageActions != null) {
            for (int index = 0; index < pageActions.count(); index++) {
                com.dd.plist.NSDictionary action = (com.dd.plist.NSDictionary) pageActions.objectAtIndex(index);
                if ((action.objectForKey("viewType").toString().equalsIgnoreCase("Button")) &&
                    (action.objectForKey("type").toString().equalsIgnoreCase("System")) &&
                    (action.objectForKey("buttonType").toString().equalsIgnoreCase("back"))
                )
                {
                    try
                    {
                        com.dd.plist.NSDictionary actionsList = (com.dd.plist.NSDictionary) ((com.dd.plist.NSDictionary) pageActions.objectAtIndex(index)).objectForKey("actions");
                        clickActions = (com.dd.plist.NSArray) actionsList.objectForKey("clicked");
                        // A matching button with an empty "clicked" list stops the search in this
                        // list only: clickActions is reset to null and the next list is tried.
                        if (clickActions.count() > 0)
                        {
                            aapd = true;
                        }
                        else
                        {
                            clickActions = null;
                        }
                        break;
                    }
                    catch (Exception ex)
                    {
                        break;
                    }
                }
            }
        }
        // In the three lists below, a missing key or wrong type ends that list's search silently
        // through the surrounding catch.
        if (!aapd)
        {
            try
            {
                pageActions = (com.dd.plist.NSArray) rightView.objectForKey("Children");
                if (pageActions != null) {
                    for (int index = 0; index < pageActions.count(); index++) {
                        com.dd.plist.NSDictionary action = (com.dd.plist.NSDictionary) pageActions.objectAtIndex(index);
                        if ((action.objectForKey("viewType").toString().equalsIgnoreCase("Button")) &&
                            (action.objectForKey("type").toString().equalsIgnoreCase("System")) &&
                            (action.objectForKey("buttonType").toString().equalsIgnoreCase("back"))) {
                            try {
                                com.dd.plist.NSDictionary actionsList = (com.dd.plist.NSDictionary) ((com.dd.plist.NSDictionary) pageActions.objectAtIndex(index)).objectForKey("actions");
                                clickActions = (com.dd.plist.NSArray) actionsList.objectForKey("clicked");
                                if (clickActions.count() > 0) {
                                    aapd = true;
                                } else {
                                    clickActions = null;
                                }
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception exp)
            {

            }
        }

        if (!aapd)
        {
            try
            {
                pageActions = (com.dd.plist.NSArray) leftView.objectForKey("Children");
                if (pageActions != null)
                {
                    for (int index = 0; index < pageActions.count(); index++) {
                        com.dd.plist.NSDictionary action = (com.dd.plist.NSDictionary) pageActions.objectAtIndex(index);
                        if ((action.objectForKey("viewType").toString().equalsIgnoreCase("Button")) &&
                                (action.objectForKey("type").toString().equalsIgnoreCase("System")) &&
                                (action.objectForKey("buttonType").toString().equalsIgnoreCase("back"))) {
                            try {
                                com.dd.plist.NSDictionary actionsList = (com.dd.plist.NSDictionary) ((com.dd.plist.NSDictionary) pageActions.objectAtIndex(index)).objectForKey("actions");
                                clickActions = (com.dd.plist.NSArray) actionsList.objectForKey("clicked");
                                if (clickActions.count() > 0) {
                                    aapd = true;
                                } else {
                                    clickActions = null;
                                }
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception exp)
            {

            }
        }

        if(!aapd)
        {
            try
            {
                pageActions = PageUtils.getCurrentPage().getPageChildrenInfo();
                if (pageActions != null) {
                    for (int index = 0; index < pageActions.count(); index++) {
                        com.dd.plist.NSDictionary action = (com.dd.plist.NSDictionary) pageActions.objectAtIndex(index);
                        if ((action.objectForKey("viewType").toString().equalsIgnoreCase("Button")) &&
                                (action.objectForKey("type").toString().equalsIgnoreCase("System")) &&
                                (action.objectForKey("buttonType").toString().equalsIgnoreCase("back"))) {
                            try {
                                com.dd.plist.NSDictionary actionsList = (com.dd.plist.NSDictionary) ((com.dd.plist.NSDictionary) pageActions.objectAtIndex(index)).objectForKey("actions");
                                clickActions = (com.dd.plist.NSArray) actionsList.objectForKey("clicked");
                                if (clickActions.count() > 0) {
                                    aapd = true;
                                } else {
                                    clickActions = null;
                                }
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception exp)
            {

            }
        }

        // When onKeyDown handles the back key, the page node's goBack also runs after these
        // actions.
        if (aapd) {
            runner = new ActionRunner(clickActions);
            runner.runAll();
        }
        else
        {
            if (backPressedOnce)
            {
                // The second press within the window hands over to the default back handling and
                // stops here.
                super.onBackPressed();
                return;
            }

            backPressedOnce = true;
            Toast.makeText(this, "Please click back once again to exit", Toast.LENGTH_SHORT).show();
            // Runs on this thread's looper two seconds later, closing the exit window.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    backPressedOnce = false;
                }}, 2000);
        }
    }

    /**
     * Reapplies the fullscreen flag after every configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Keep the fullscreen view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Builds the app: managers are initialized once per activity object, the splash goes up, and
     * the first view follows through the target-device flow shared with startApp. Any exception
     * from the try block replaces the screen with the error view and sets startupFailed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lets the main thread do disk and network work without StrictMode penalties; this startup
        // blocks the main thread, for example in loadRemotePageFile's wait and in synchronous
        // preference commits.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try
        {
            // Reads the installed package file's modification time; if the lookup fails,
            // lastModifiedTime keeps its previous value, 0 on a fresh process.
            ApplicationInfo ai = getPackageManager().getApplicationInfo("com.tsl.tfpdev", 0);
            String sourceApk = ai.sourceDir;
            File packageApkFile = new File(sourceApk);
            lastModifiedTime = packageApkFile.lastModified();
        }
        catch (Exception ex) {}

        EncodedBlobs.enabled = false;

        appRunning = true;
        // Set before the managers are initialized, since they and later callbacks reach the
        // activity through getInstance.
        instance = this;
        // Panning keeps the focused field in view when the keyboard opens, without resizing the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            enableHardwareAcceleration();
        }

        try
        {
            // On a rooted device, a non-cancelable dialog appears whose OK finishes the activity;
            // startup continues behind the dialog until then.
            RootDetector rootDetector = new RootDetector();
            if (rootDetector.isRooted())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("The app dosen't support rooted device.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }

            Display display;

            orientationName = "portrait";

            android.content.SharedPreferences app_preferences = getPreferences(0);
            android.content.SharedPreferences.Editor editor = app_preferences.edit();

            if (Build.VERSION.SDK_INT < 13)
            {
                display = getWindowManager().getDefaultDisplay();
            }
            else
            {
                display = getWindowManager().getDefaultDisplay();
            }

            // Rotations 1 and 3 set landscape and rotations 0 and 2 clear it.
            int rotation = display.getRotation();
            if ((rotation == 1) || (rotation == 3))
            {
                landscape = true;
                orientationName = "landscape";
            }
            else if (rotation != 3)
            {
                landscape = false;
            }

            try
            {
                // ANDROID_ID read failures are logged and leave androidId null.
                androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                Logger.debug("ANDROID_ID", androidId);
            }
            catch (Exception ex)
            {
                Logger.debug("ANDROID_ID", ex.getMessage());
            }

            // Setup order matters: the resource store is loaded first because its "mainfile" entry
            // feeds AppMgr.init, and AppMgr must be initialized before the preference writes
            // below, which use its context.
            if (!initialized)
            {
                WifiMacHolder.getInstance().init(this);
                // The media players of the pages' audio and video controls are kept from here on.
                MediaManager.init();

                ResourceLoader resourceLoader = ResourceLoader.getInstance();
                resourceLoader.load( this, new com.dd.plist.NSString("GenApp.plist") );
                com.dd.plist.NSString mainFile = (com.dd.plist.NSString)ResourceLoader.getInstance().getStore().objectForKey("mainfile");
                appMgr = AppMgr.getInstance();
                appMgr.init(this, mainFile);

                // Empties the five location keys that saveLocationPrefs fills, so values left from
                // an earlier run are not read as current.
                AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
                Context.MODE_PRIVATE).edit().putString("__LAT__", "").commit();
                AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
                Context.MODE_PRIVATE).edit().putString("__ALT__", "").commit();
                AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
                Context.MODE_PRIVATE).edit().putString("__LONG__", "").commit();
                AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
                Context.MODE_PRIVATE).edit().putString("__GPSSPD__", "").commit();
                AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
                Context.MODE_PRIVATE).edit().putString("__GPSDATE__", "").commit();

                pageManager = PageManager.getInstance();
                pageManager.init(this);

                ViewFactory.getInstance().init(this);
                actionMgr = ActionMgr.getInstance();
                actionMgr.initialize();
                appMgr.applyDeviceDefs();
                CommMgr.getInstance().init(instance);
                initialized = true;

                SpotDatabaseManager.getInstance().init();
                PageRegistry.getInstance().scanAssetPages();
                // Applies the orientation ScreenMetrics reports, after the managers are up.
                setRequestedOrientation(ScreenMetrics.getInstance().getOrientation());
            }

            MediaManager.setEnabled(false);

            rootLayout = appMgr.createSplashView();

            setContentView(rootLayout);

            // Posting to the root layout delays measuring until the splash view has been attached,
            // so the window size can be read.
            rootLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ScreenMetrics.getInstance().measureWindow();
                }
            });
            // A differing stored time marks the first start after install or update; the new time
            // is committed first. Example: a stored 0 against a real modification time takes this
            // branch, while a failed time lookup (0) with nothing stored (0) takes the other
            // branch.
            if ( lastModifiedTime != app_preferences.getLong("lastmodifiedApp", 0) )
            {
                editor.putLong("lastmodifiedApp", lastModifiedTime);
                editor.commit();

                // Without a connection, an empty comm callback is registered before the remote
                // page file is loaded.
                if ( !CommMgr.getInstance().isConnected() )
                {
                    RemoteActionsCallback mActions = new RemoteActionsCallback() {
                        public void commMgrCallback(CommServerHandler.CommResult result)
                        {

                        }
                    };
                    CommMgr.getInstance().setRemoteActionsCallback(mActions);
                }
                // Both branches fetch the remote page file before the first page is built, then
                // follow the same target-device flow as startApp.
                loadRemotePageFile();
                if ( AppMgr.getInstance().isTargetDevice() )
                {
                    if ( CommMgr.getInstance().isConnected() )
                    {
                        if ( AppMgr.getInstance().refreshConnection() )
                        {
                            RemoteActionsCallback mActions = new RemoteActionsCallback()
                            {
                                public void commMgrCallback(CommServerHandler.CommResult result)
                                {
                                    showMainPageDelayed();
                                }
                            };
                            CommMgr.getInstance().setRemoteActionsCallback(mActions);
                        }
                        else
                        {
                            showMainPageDelayed();
                        }
                    }
                    else
                    {
                        showMainPageDelayed();
                    }
                }
                else
                {
                    currentView = appMgr.createStatusView((byte) 1);
                    setContentView(currentView);
                }
            }
            else
            {
                loadRemotePageFile();
                if ( AppMgr.getInstance().isTargetDevice() )
                {
                    if ( CommMgr.getInstance().isConnected() )
                    {
                        if ( AppMgr.getInstance().refreshConnection() )
                        {
                            RemoteActionsCallback mActions = new RemoteActionsCallback()
                            {
                                public void commMgrCallback(CommServerHandler.CommResult result)
                                {
                                    showMainPageDelayed();
                                }
                            };
                            CommMgr.getInstance().setRemoteActionsCallback(mActions);
                        }
                        else
                        {
                            showMainPageDelayed();
                        }
                    }
                    else
                    {
                        showMainPageDelayed();
                    }
                }
                else
                {
                    currentView = appMgr.createStatusView((byte) 1);
                    setContentView(currentView);
                }
            }

            // The update check runs on every successful start, after the first view has been
            // scheduled.
            checkAppVersion(true);

        }
        catch (Exception exp)
        {
            // Any failure above is logged, and startupFailed makes later lifecycle callbacks skip
            // manager cleanup and media calls.
            Logger.error(exp);
            startupFailed = true;
            setContentView(AppMgr.createErrorView(this));
        }
    }

    /**
     * Records "appstatus_terminated", releases resources unless startup failed, and then ends the
     * process.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            ExtPrefs.saveState(AppMgr.getInstance().getContext(), "appstate", "appcurrentstate",
                    "appstatus_terminated");
            if (!startupFailed)
                releaseResources();
        }
        catch(Exception e)
        {

        }
        // Exiting the process discards static state such as instance, appRunning and the manager
        // singletons, so the next launch starts from scratch.
        System.exit(0);
    }
    /**
     * After a successful start, the back key runs onBackPressed and then tells the current page
     * node to go back, returning true so the key is consumed. After a failed start, the key goes
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (!startupFailed) {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                onBackPressed();
                if (pageManager.getCurrentPageNode() != null)
                    pageManager.getCurrentPageNode().goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the new intent so getIntent returns it; when it carries "NotificationCheck" set to
     * true, AppMgr's clicked events run at once.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        notificationCheck = getIntent().getBooleanExtra("NotificationCheck",false);
        if(notificationCheck)
        {
            com.dd.plist.NSArray clickActions = AppMgr.getInstance().getClickedEvents();
            ActionRunner runner = new ActionRunner(clickActions);
            runner.runAll();
            // Clearing the flag keeps the delayed check posted by onResume, which follows
            // onNewIntent, from running the same events again.
            MyFirebaseMessagingService.notificationShown = false;
        }
    }
    /**
     * Clears the "distance" and "duration" preferences, unregisters the push receiver when push is
     * enabled, records the background state, and closes the local database and media after a
     * successful start. Exceptions are ignored so onPause always completes.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        try {
            SharedPreferences.Editor edit_profileprefs = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit();
            edit_profileprefs.putString("distance", "");
            edit_profileprefs.putString("duration", "");
            edit_profileprefs.commit();

            if (appMgr.isPushEnabled()) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
            }

            ExtPrefs.saveState(AppMgr.getInstance().getContext(), "appstate", "appcurrentstate",
                    "appstatus_background");

            if (!startupFailed) {
                LocalDbManager.getInstance().close();
                MediaManager.getInstance().stopAll();
            }
        }
        catch(Exception e){

        }
    }

    /**
     * Continues a feature once its permission prompt returns. An empty permissions array means the
     * prompt was cancelled and nothing runs, and request codes other than 112, 1141 and 1121 are
     * ignored here. For each handled code, one denied permission makes the grant count as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        PackageManager pm = getPackageManager();
        // If request is cancelled, the result arrays are empty.
        if (permissions.length == 0)
        {
            return;
        }
        int len;
        com.dd.plist.NSArray successEvents = null;
        // Storage grants run the actions cached in TableDefCache under the key "112", if any.
        if (requestCode == 112) //Storage
        {
            boolean grantedNow = true;
            for (int value : grantResults)
            {
                if (value == pm.PERMISSION_DENIED)
                {
                    grantedNow = false;
                }
            }
            successEvents = TableDefCache.getInstance().getRecords(String.valueOf(112));
            if (grantedNow)
            {
                if (successEvents != null)
                {
                    if (successEvents.count() > 0)
                    {
                        ActionRunner runner = new ActionRunner(successEvents);
                        runner.runAll();
                    }
                }
            }
            else
            {
                if (successEvents != null)
                {
                    len = successEvents.count();
                }
            }
        }
        else if (requestCode == 1141) // dial phone
        {
            boolean grantedNow = true;
            for (int value : grantResults)
            {
                if (value == pm.PERMISSION_DENIED)
                {
                    grantedNow = false;
                }
            }
            successEvents = TableDefCache.getInstance().getRecords(String.valueOf(1141));
            if (grantedNow)
            {
                if (successEvents != null)
                {
                    if (successEvents.count() > 0)
                    {
                        try
                        {
                            // Only the first cached record is read; its "phoneNumber" opens the
                            // dialer pre-filled through ACTION_DIAL, which does not place the call
                            // itself.
                            com.dd.plist.NSDictionary data = (com.dd.plist.NSDictionary)successEvents.objectAtIndex(0);
                            if (data.containsKey("phoneNumber"))
                            {
                                String phoneNumber = data.objectForKey("phoneNumber").toString();
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppMgr.getInstance().getContext().startActivity(callIntent);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else
            {
                if (successEvents != null)
                {
                    len = successEvents.count();
                }
            }
        }
        else if (requestCode == 1121) // import excel
        {
            boolean grantedNow = true;
            for (int value : grantResults)
            {
                if (value == pm.PERMISSION_DENIED)
                {
                    grantedNow = false;
                }
            }
            // A spreadsheet-import grant opens a picker for .xls and .xlsx types, returning under
            // request code 41000 where the upload runs.
            if (grantedNow)
            {
                String[] mimeTypes =
                        {"application/vnd.ms-excel",
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};

                Intent photoPickerIntent = new Intent();
                photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    photoPickerIntent.setType("*/*");
                    photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }
                else
                {
                    String mimeTypesStr = "";
                    for (int i = 0; i < mimeTypes.length; i++)
                    {
                        mimeTypesStr += mimeTypes[i] + "|";
                    }
                    // Older versions get one type string joined with "|" and the trailing
                    // separator cut off:
                    // "application/vnd.ms-excel|application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".
                    photoPickerIntent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
                }
                AppExeMain.getInstance().startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Excel"), 41000);
            }
        }
    }

    /**
     * Schedules a check for a pending notification, then records the foreground state and
     * refreshes video players once pages exist.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Posted before the empty-views return below, so three seconds later the clicked events
        // run whenever a notification is marked shown, even before the first page exists.
        new android.os.Handler().postDelayed(
            new Runnable()
            {
                public void run() {
                    if(MyFirebaseMessagingService.notificationShown) {
                        com.dd.plist.NSArray clickActions = AppMgr.getInstance().getClickedEvents();
                        ActionRunner runner = new ActionRunner(clickActions);
                        runner.runAll();
                    }
                }
            },
            3000);
        // Before the first page has been built, no state is recorded and the players are left
        // alone.
        if (PageManager.getInstance().getViews().isEmpty())
            return;
        try
        {
            ExtPrefs.saveState(AppMgr.getInstance().getContext(), "appstate", "appcurrentstate",
                    "appstatus_foreground");
        }
        catch (Exception ex)
        {
            // If AppMgr's context cannot be used, the state is saved with the activity itself as
            // context.
            ExtPrefs.saveState(this, "appstate", "appcurrentstate", "appstatus_foreground");
        }
        if (!startupFailed)
            MediaManager.getInstance().refreshVideoPlayers();
    }

    /**
     * Only TRIM_MEMORY_RUNNING_CRITICAL shows a non-cancelable warning; its OK button just closes
     * the dialog, and other trim levels do nothing.
     */
    @Override
    public void onTrimMemory(int level)
    {

        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("! Memory Low !");
            builder.setMessage("The device is running much lower on memory. Please restart your application.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }

    /**
     * Once the API client connects, checks whether device settings satisfy apiLocationRequest; the
     * result comes back through onResult.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(apiLocationRequest);
        // Asks for the settings dialog to be shown without a "never" choice.
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(this);
    }
}
