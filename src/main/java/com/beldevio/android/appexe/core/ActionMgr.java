package com.beldevio.android.appexe.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeWriter;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.Actions.ContRemoteServer;
import com.beldevio.android.appexe.Actions.ContactSyncer;
import com.beldevio.android.appexe.Actions.ElementAction;
import com.beldevio.android.appexe.Actions.FocusObjectAction;
import com.beldevio.android.appexe.Actions.MapMarkerAction;
import com.beldevio.android.appexe.Actions.PageTransitionAction;
import com.beldevio.android.appexe.Actions.WidgetAction;
import com.beldevio.android.appexe.UIParts.DeleteMedia;
import com.beldevio.android.appexe.UIParts.MobActionSheet;
import com.beldevio.android.appexe.UIParts.MobAlertDialogV2;
import com.beldevio.android.appexe.UIParts.MobEmailView;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.VideoUpload;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.images.MediaManager;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.pages.SplitPageManager;
import com.beldevio.android.appexe.core.sync.DatabaseSynch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Runs action lists and dispatches each action to its handler.
 * <p>
 * An action list reaches the runner through {@link #sendActionMessage(NSArray, int)}, which
 * posts it to the main thread, or through a Message sent to {@link #getDataStore()}. The runner
 * (ActionRunner) calls {@link #dispatchAction} for each action and follows the action's
 * success, error or onElse list by the code it returns.
 * <p>
 * The static target fields carry the state of the picker, camera, scan and upload actions to
 * AppExeMain.onActivityResult, which fills the target views and runs successActions or
 * failureActions when the result arrives.
 */
public class ActionMgr {

    private static final String TAG = "ActionMgr";

    /** The action worked; its success list runs. */
    private static final int RESULT_OK = 1;
    /** The action failed; its error list runs. */
    private static final int RESULT_FAILED = -1;
    /** The action finishes later and runs its own success or error list then. */
    private static final int RESULT_ASYNC = 3;
    /** The action did nothing; neither list runs. */
    private static final int RESULT_IGNORED = -2;

    // Request codes that AppExeMain.onActivityResult handles.
    private static final int REQUEST_ANY_FILE = 1200;
    private static final int REQUEST_IMAGE_FILE = 1201;
    private static final int REQUEST_VIDEO_FILE = 1202;
    private static final int REQUEST_AUDIO_FILE = 1203;
    private static final int REQUEST_IMAGE = 100;
    private static final int REQUEST_IMAGES = 11199;
    private static final int REQUEST_MP4 = 11198;
    private static final int REQUEST_CAMERA_UPLOAD = 1000;
    private static final int REQUEST_CONTACT = 42000;
    private static final int REQUEST_EXCEL = 41000;

    // Permission kinds of AppExeMain.ensurePermissions.
    private static final int PERMISSION_LOCATION = 0;
    private static final int PERMISSION_EXCEL = 6;

    /** The view that shows a picked file's path, or the view a scan result is written to. */
    public static View targetView;
    /** The view that shows a picked file's name. */
    public static View fileNameView;
    /** The view that shows a picked file's size. */
    public static View fileSizeView;
    /** The page of the target views. */
    public static DataPageLayout targetPage;
    /** Runs when a picked file or a scan result has been applied. */
    public static NSArray successActions;
    /** Runs when a picked file or a scan result cannot be applied. */
    public static NSArray failureActions;
    /**
     * The lists of the running upload action: success, error and notAvailable, and the same
     * lists again under "actions".
     */
    public static NSDictionary uploadAction;
    /** The params of the running camera upload. */
    public static NSDictionary cameraUploadTarget;
    /** The params of the running spreadsheet upload. */
    public static NSDictionary excelUploadTarget;
    /** The running sound action; its "actions" map holds the success and error lists. */
    public static NSDictionary mediaResultAction;
    /** "true" reopens the scanner after each scan. */
    public static String continuousScan = "false";
    /** The scanner of the running scan action. */
    public static IntentIntegrator scanIntegrator;
    /** Set while PageManager builds or selects tabs, so before-view actions wait for the tab. */
    public static boolean selectingTab;

    /** The running location action; its "actions" map holds the success and error lists. */
    public NSDictionary locationAction;
    /** The image views that receive the images of a multiple-image pick, in order. */
    public List<View> imageViews = new ArrayList<View>();
    /** Makes PageManager.goBack show the root's current page. */
    public boolean popToRoot;

    private static final ActionMgr instance = new ActionMgr();

    private Handler dataStore;
    private final ArrayList<NSArray> pendingActions = new ArrayList<NSArray>();
    private final ArrayList<NSArray> queuedActions = new ArrayList<NSArray>();
    private final HashMap<String, RemoteActionsCallback> remoteCallbacks = new HashMap<String, RemoteActionsCallback>();
    private final HashMap<String, NSDictionary> callbackActions = new HashMap<String, NSDictionary>();
    private final Set<Integer> requestedPermissions = new HashSet<Integer>();
    private volatile boolean rowClick;
    private boolean trackerReady;
    private int mediaType;

    private ActionMgr() {
    }

    public static ActionMgr getInstance() {
        return instance;
    }

    /**
     * Prepares the manager at startup, before the device definitions are applied: it creates the
     * main-thread data store, drops held action lists, lets the next tracking action set up the
     * location tracker for this activity, and readies the motion sensors, whose actions the device
     * definitions load next.
     */
    public void initialize() {
        getDataStore();
        synchronized (this) {
            pendingActions.clear();
            queuedActions.clear();
        }
        rowClick = false;
        popToRoot = false;
        trackerReady = false;
        Context context = AppMgr.getInstance().getContext();
        if (context != null) {
            MotionSensors.getInstance().init(context);
        }
    }

    /**
     * The main-thread handler that runs action lists. A Message's obj is the list, arg1 the mode
     * and arg2 1 for a list that runs on a row's data.
     */
    public synchronized Handler getDataStore() {
        if (dataStore == null) {
            dataStore = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.obj instanceof NSArray) {
                        runList((NSArray) msg.obj, msg.arg2 == 1);
                    }
                    return true;
                }
            });
        }
        return dataStore;
    }

    /**
     * Runs an action list for an event. Mode tells where the event comes from: 2 a control, 1
     * the system (media, location, timers, pages), 0 a sensor. Mode 0 runs the list at once
     * when called on the main thread; the others post it to the data store.
     * <p>
     * While the app starts (AppMgr.initialized), lists are held as pending actions, which
     * AppExeMain sends once the main page shows. While a page loads, lists are held as queued
     * actions, which PageManager sends once the page shows.
     */
    public void sendActionMessage(NSArray actions, int mode) {
        sendActionMessage(actions, mode, 0);
    }

    /**
     * Same as {@link #sendActionMessage(NSArray, int)}; rowClick 1 runs the list on the data of
     * the tapped row, so {@link #isRowClickEnabled()} is true while it runs.
     */
    public void sendActionMessage(NSArray actions, int mode, int rowClick) {
        if (actions == null || actions.count() == 0) {
            return;
        }
        if (AppMgr.getInstance().initialized) {
            synchronized (this) {
                pendingActions.add(actions);
            }
            return;
        }
        if (PageManager.getInstance().isLoading()) {
            synchronized (this) {
                queuedActions.add(actions);
            }
            return;
        }
        if (mode == 0 && Looper.myLooper() == Looper.getMainLooper()) {
            runList(actions, rowClick == 1);
            return;
        }
        Message msg = Message.obtain();
        msg.obj = actions;
        msg.arg1 = mode;
        msg.arg2 = rowClick;
        getDataStore().sendMessage(msg);
    }

    private void runList(NSArray actions, boolean onRow) {
        boolean previous = rowClick;
        rowClick = onRow;
        try {
            new ActionRunner(actions).runAll();
        } catch (Exception e) {
            Log.e(TAG, "action list failed", e);
        } finally {
            rowClick = previous;
        }
    }

    public synchronized int getPendingActionCount() {
        return pendingActions.size();
    }

    /**
     * Returns the lists held while the app started, each as one entry, and forgets them.
     */
    public synchronized NSArray getPendingActions() {
        NSArray held = new NSArray(pendingActions.toArray(new NSObject[0]));
        pendingActions.clear();
        return held;
    }

    /**
     * Returns the lists held while the page loaded, each as one entry, and forgets them.
     */
    public synchronized NSArray getQueuedActions() {
        NSArray held = new NSArray(queuedActions.toArray(new NSObject[0]));
        queuedActions.clear();
        return held;
    }

    public synchronized void resetQueuedActions() {
        queuedActions.clear();
    }

    /**
     * True while a list runs on the data of a tapped row.
     */
    public boolean isRowClickEnabled() {
        return rowClick;
    }

    /**
     * Makes sure the permissions of a kind (AppExeMain.ensurePermissions: 0 location, 1 camera,
     * 3 storage, 5 phone, 6 spreadsheet import) are granted or have been asked for.
     */
    public void waitForLock(int kind) {
        tryAcquireLock(kind);
    }

    /**
     * Returns true when the permissions of the kind are granted. Otherwise it asks for them once,
     * until {@link #releaseLock(int)}, and returns false; the answer arrives in
     * AppExeMain.onRequestPermissionsResult.
     */
    public boolean tryAcquireLock(int kind) {
        AppExeMain main = AppExeMain.getInstance();
        if (main == null) {
            return false;
        }
        if (main.hasPermissions(kind)) {
            synchronized (requestedPermissions) {
                requestedPermissions.remove(kind);
            }
            return true;
        }
        boolean ask;
        synchronized (requestedPermissions) {
            ask = requestedPermissions.add(kind);
        }
        if (ask) {
            main.ensurePermissions(kind);
        }
        return false;
    }

    /**
     * Lets the next {@link #tryAcquireLock(int)} of the kind ask for its permissions again.
     */
    public void releaseLock(int kind) {
        synchronized (requestedPermissions) {
            requestedPermissions.remove(kind);
        }
    }

    /**
     * Records the kind of media the next media action works on (4 is an audio recording).
     */
    public void setMediaType(int type) {
        mediaType = type;
    }

    /**
     * Keeps the callback of a comm-server request until its result arrives.
     */
    public synchronized void registerRemoteCallback(RemoteActionsCallback callback, String requestKey) {
        if (requestKey != null && callback != null) {
            remoteCallbacks.put(requestKey, callback);
        }
    }

    /**
     * Keeps the success and error lists of a comm-server request until its result arrives.
     */
    public synchronized void registerCallbackAction(NSDictionary actions, String requestKey) {
        if (requestKey != null && actions != null) {
            callbackActions.put(requestKey, actions);
        }
    }

    /**
     * Takes the result of a comm-server request: a failure stores its message and code in the
     * current page's __ERR_MSG__ and __ERR_CODE__, then the success or error list registered
     * under the request key runs. Each registration is used once.
     */
    public void onCommCallback(CommServerHandler.CommResult result) {
        if (result == null) {
            return;
        }
        String requestKey = String.valueOf(result.requestId);
        NSDictionary actions;
        synchronized (this) {
            remoteCallbacks.remove(requestKey);
            actions = callbackActions.remove(requestKey);
        }
        if (!result.success) {
            DataPageLayout page = PageUtils.getCurrentPage();
            if (page != null) {
                if (result.errorMessage != null) {
                    page.putPageData("__ERR_MSG__", new NSString(result.errorMessage));
                }
                String code = result.errorCode != null ? result.errorCode : String.valueOf(result.status);
                page.putPageData("__ERR_CODE__", new NSString(code));
            }
        }
        NSArray list = listOf(actions, result.success ? "success" : "error");
        if (list != null && list.count() > 0) {
            new ActionRunner(list).runAll();
        }
    }

    /**
     * Runs one action without a runner: ChangeRemoteCondition reloads the remote list of the
     * target page (or the current page) with the params' where and order; any other method goes
     * through {@link #dispatchAction}.
     */
    public int runAction(NSString name, NSDictionary params, NSDictionary functionActions, NSDictionary properties) {
        if (name != null && "ChangeRemoteCondition".equalsIgnoreCase(name.toString())) {
            DataPageLayout page = actionPage(params);
            if (page == null || params == null) {
                return RESULT_FAILED;
            }
            return new ContDBAction(params, page).fillView(params, page, listType(page));
        }
        return dispatchAction(name, params, functionActions, properties, null, false);
    }

    /**
     * Routes an action to its handler by method name (ignoring case) and returns the handler's
     * code: 1 ok (success runs), -1 failed (error runs), 2 delayed (success runs), 3 the handler
     * runs success or error itself later, 444 hold, -2 ignored. Missing required params
     * (ActionParamValidator) give -1, an unknown method -2. The target page is the one named by
     * "targetPage", else the current page.
     * <ul>
     * <li>Comm server (ContRemoteServer): RemoteInsert, RemoteUpdate, RemoteDelete, Register,
     * Login, LogOut, generalLogin, ChangeRemoteCondition, DownloadFile.</li>
     * <li>Databases (ContDBAction, DatabaseSynch): RemoteSelect, RemoteNumRecords, selectLocal,
     * countRecords, fillView, DatabaseSynch.</li>
     * <li>Local tables (LocalDbManager): insertRecord, updateRecord, deleteRows, clearTable.</li>
     * <li>Pages (PageTransitionAction, PageManager): pageTransition (the category is the
     * transition type), switchTab, navigateTo, goBack, popToRoot, closePage,
     * setTransferFlag.</li>
     * <li>Elements (ElementAction): applyPosition, applyRotation, applyColors,
     * applyDateFormat, applyNumberFormat, applyFrame, applyImage, applyValue.</li>
     * <li>Widgets (WidgetAction): applyValue with a category naming a widget, clearValue,
     * removeLastCharacter, calculate, setMainValue, setParentData, setTextFromValue,
     * setHexValue.</li>
     * <li>Focus (FocusObjectAction): focusTarget, validateTarget.</li>
     * <li>Map (MapMarkerAction): addMarker, removeMarker, showLocation, showRoute, clearRoute,
     * removeCurrentMarker, removeScope, showCurrentLocation, showAllMarkers, getDistance.</li>
     * <li>Contacts (ContactSyncer): loadContact, createContact, updateContact, deleteContact,
     * dialPhone.</li>
     * <li>Calendar (CalendarEvents): insertEvent, updateEvent, deleteEvent, filterEvents.</li>
     * <li>Timers (TimerManager): scheduleAlarm, startCountDown (both keyed by "name"),
     * cancelAllTimers.</li>
     * <li>Sensors (MotionSensors, "event" names the motion): registerAction, stopSensors,
     * startGyro, stopGyro.</li>
     * <li>Location: startTracking, startTrackingByDistance ("distance" in metres),
     * stopTracking (LocationTracker); getLocation (one fix through AppExeMain).</li>
     * <li>Media: playSound (MediaManager), uploadVideo, deleteMedia.</li>
     * <li>Pickers and uploads: pickFile, pickImage, pickImages, pickVideo, pickContact,
     * uploadPicture, uploadExcel, scanCode.</li>
     * <li>Others: showAlert, showActionSheet, sendEmail, openUrl, updateVariable, ShowGadget,
     * HideGadget, showOverlay (shows the page overlay dialog named by "name").</li>
     * </ul>
     *
     * @param name            the method
     * @param params          the action's params
     * @param functionActions the action's "actions" map (success, error and others)
     * @param properties      the whole action
     * @param list            the list the action belongs to; map markers keep it for their
     *                        button actions
     * @param pageValuesOnly  for RemoteSelect: rows go into the page values but not into the
     *                        page's db data
     */
    public int dispatchAction(NSString name, NSDictionary params, NSDictionary functionActions,
                              NSDictionary properties, NSArray list, boolean pageValuesOnly) {
        if (name == null || name.getContent() == null || params == null) {
            return RESULT_FAILED;
        }
        String method = name.getContent().trim();
        if (ActionParamValidator.validate(method, params) < 0) {
            Log.w(TAG, "missing params: " + method);
            return RESULT_FAILED;
        }
        NSDictionary actions = functionActions != null ? functionActions : new NSDictionary();
        NSDictionary action = properties != null ? properties : new NSDictionary();
        DataPageLayout page = actionPage(params);
        try {
            switch (method.toLowerCase(Locale.ROOT)) {
                // comm server
                case "remoteinsert":
                case "remoteupdate":
                case "remotedelete":
                case "register":
                case "login":
                case "logout":
                case "generallogin":
                case "changeremotecondition":
                    new ContRemoteServer().execute(name, params, actions, action);
                    return RESULT_ASYNC;
                case "downloadfile":
                    new ContRemoteServer().execute(name, params, actions, action);
                    return RESULT_OK;

                // databases
                case "remoteselect":
                case "remotenumrecords":
                    return new ContDBAction(params, page).selectRemote(actions, name, pageValuesOnly);
                case "selectlocal":
                    openLocalDb();
                    return new ContDBAction(params, page).selectLocal(actions);
                case "countrecords":
                    openLocalDb();
                    return new ContDBAction(params, page).countRecords(actions);
                case "insertrecord":
                case "updaterecord":
                case "deleterows":
                case "cleartable":
                    return writeLocal(method, params, page);
                case "fillview":
                    return page == null ? RESULT_FAILED
                            : new ContDBAction(params, page).fillView(params, page, listType(page));
                case "databasesynch":
                    return new DatabaseSynch(params, actions).execute();

                // pages
                case "pagetransition": {
                    String type = PageUtils.getStringValue(params, "category");
                    SplitPageManager.transitionType = type;
                    return new PageTransitionAction(params).pageTransition(type == null ? "" : type);
                }
                case "switchtab":
                    return new PageTransitionAction(params).switchTab();
                case "navigateto":
                    return PageManager.getInstance().navigateTo(params);
                case "goback":
                    return PageManager.getInstance().goBack(ViewAttributes.readBoolean(params, "complete"));
                case "poptoroot":
                    popToRoot = true;
                    try {
                        return PageManager.getInstance().goBack(ViewAttributes.readBoolean(params, "complete"));
                    } finally {
                        popToRoot = false;
                    }
                case "closepage":
                    return PageManager.getInstance().closePage();
                case "settransferflag":
                    PageManager.getInstance().setTransferFlag(resolve(PageUtils.getStringValue(params, "pageName"), page),
                            ViewAttributes.readBoolean(params, "transferData"));
                    return RESULT_OK;

                // elements and widgets
                case "applyposition":
                    return element(params, page).applyPosition();
                case "applyrotation":
                    return element(params, page).applyRotation();
                case "applycolors":
                    return element(params, page).applyColors();
                case "applydateformat":
                    return element(params, page).applyDateFormat();
                case "applynumberformat":
                    return element(params, page).applyNumberFormat();
                case "applyframe":
                    return element(params, page).applyFrame();
                case "applyimage":
                    return element(params, page).applyImage();
                case "applyvalue":
                    if (isWidgetCategory(params)) {
                        return new WidgetAction(params, page).applyValue();
                    }
                    return element(params, page).applyValue();
                case "clearvalue":
                    return new WidgetAction(params, page).clearValue();
                case "removelastcharacter":
                    return new WidgetAction(params, page).removeLastCharacter();
                case "calculate":
                    return new WidgetAction(params, page).calculate();
                case "setmainvalue":
                    return new WidgetAction(params, page).setMainValue();
                case "setparentdata":
                    return new WidgetAction(params, page).setParentData();
                case "settextfromvalue":
                    return new WidgetAction(params, page).setTextFromValue();
                case "sethexvalue":
                    return new WidgetAction(params, page).setHexValue();
                case "focustarget":
                    // The constructor focuses the target and toggles the keyboard open; focusing
                    // a second time would toggle it shut again.
                    new FocusObjectAction(context(), params);
                    return RESULT_OK;
                case "validatetarget":
                    return new FocusObjectAction(context(), params).validateTarget();

                // map
                case "addmarker":
                    return new MapMarkerAction(params, list, page).addMarker();
                case "removemarker":
                    return new MapMarkerAction(params, list, page).removeMarker();
                case "showlocation":
                    return new MapMarkerAction(params, list, page).showLocation();
                case "showroute":
                    return new MapMarkerAction(params, list, page).showRoute(actions);
                case "clearroute":
                    return new MapMarkerAction(params, list, page).clearRoute();
                case "removecurrentmarker":
                    return new MapMarkerAction(params, list, page).removeCurrentMarker();
                case "removescope":
                    return new MapMarkerAction(params, list, page).removeScope();
                case "showcurrentlocation":
                    return new MapMarkerAction(params, list, page).showCurrentLocation();
                case "showallmarkers":
                    return new MapMarkerAction(params, list, page).showAllMarkers();
                case "getdistance":
                    return new MapMarkerAction(params, list, page).getDistance();

                // contacts and calendar
                case "loadcontact":
                    return ContactSyncer.getInstance().loadContact(params, RESULT_OK, context());
                case "createcontact":
                    return ContactSyncer.getInstance().createContact(params, RESULT_OK, context());
                case "updatecontact":
                    return ContactSyncer.getInstance().updateContact(params, RESULT_OK, context());
                case "deletecontact":
                    return ContactSyncer.getInstance().deleteContact(params, RESULT_OK, context());
                case "dialphone":
                    return ContactSyncer.getInstance().dialPhone(params, context());
                case "insertevent":
                    return new CalendarEvents(params).insertEvent();
                case "updateevent":
                    return new CalendarEvents(params).updateEvent();
                case "deleteevent":
                    return new CalendarEvents(params).deleteEvent();
                case "filterevents":
                    return new CalendarEvents(params).filterEvents(params);

                // timers, sensors and location
                case "schedulealarm":
                case "startcountdown":
                case "cancelalltimers":
                    return timer(method, params);
                case "registeraction":
                case "stopsensors":
                case "startgyro":
                case "stopgyro":
                    return sensors(method, params);
                case "starttracking":
                case "starttrackingbydistance":
                case "stoptracking":
                    return tracking(method, params);
                case "getlocation":
                    return getLocation(action);

                // media
                case "playsound":
                    mediaResultAction = withActions(action);
                    return MediaManager.getInstance().playSound(params);
                case "uploadvideo":
                    return uploadVideo(params, action, page);
                case "deletemedia":
                    DeleteMedia.deleteMedia(PageUtils.getStringValue(params, "mediaType"), withActions(action),
                            resolve(PageUtils.getStringValue(params, "path"), page), params);
                    return RESULT_ASYNC;

                // pickers and uploads
                case "pickfile":
                    return pickFile(params, actions, page);
                case "pickimage":
                    setTargets(params, actions, page);
                    return startForResult(contentIntent("image/*"), REQUEST_IMAGE);
                case "pickimages":
                    return pickImages(params, actions, page);
                case "pickvideo":
                    setTargets(params, actions, page);
                    return startForResult(contentIntent("video/mp4"), REQUEST_MP4);
                case "pickcontact":
                    AppExeMain.formData = actions;
                    return startForResult(new Intent(Intent.ACTION_PICK,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CONTACT);
                case "uploadpicture":
                    setTargets(params, actions, page);
                    uploadAction = uploadActionOf(actions);
                    cameraUploadTarget = params;
                    return startForResult(contentIntent("image/*"), REQUEST_CAMERA_UPLOAD);
                case "uploadexcel":
                    return uploadExcel(params, actions);
                case "scancode":
                    return scanCode(params, actions, page);

                // others
                case "showalert":
                    new MobAlertDialogV2(context(), dialogProps(params, actions), page).show();
                    return RESULT_ASYNC;
                case "showactionsheet":
                    new MobActionSheet(context(), dialogProps(params, actions), page).show();
                    return RESULT_ASYNC;
                case "sendemail":
                    new MobEmailView(context(), params).launch();
                    return RESULT_OK;
                case "openurl":
                    return AppMgr.getInstance().openUrl(resolve(PageUtils.getStringValue(params, "url"), page),
                            ViewAttributes.readBoolean(params, "isCSV"));
                case "updatevariable":
                    return TemplateResolver.updateVariable(PageUtils.getStringValue(params, "name"),
                            resolve(PageUtils.getStringValue(params, "value"), page));
                case "showgadget":
                case "hidegadget":
                    return MobGadget.handleVisibilityAction(name);
                case "showoverlay":
                    return showOverlay(params, page);

                default:
                    Log.w(TAG, "unknown method: " + method);
                    return RESULT_IGNORED;
            }
        } catch (Exception e) {
            Log.e(TAG, "action " + method + " failed", e);
            return RESULT_FAILED;
        }
    }

    /**
     * Encodes text as a square QR code sized to the image view (256 px when the view has no size
     * yet). Returns null for empty text or when encoding fails.
     */
    public Bitmap generateQrBitmap(String text, MobImageView view) {
        if (text == null || text.length() == 0) {
            return null;
        }
        int size = qrSize(view);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            Log.e(TAG, "QR encoding failed", e);
            return null;
        }
    }

    private static int qrSize(View view) {
        int width = 0;
        int height = 0;
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                width = lp.width;
                height = lp.height;
            }
            if (width <= 0 || height <= 0) {
                width = view.getWidth();
                height = view.getHeight();
            }
        }
        if (width <= 0 || height <= 0) {
            return 256;
        }
        return Math.min(width, height);
    }

    // --- helpers of dispatchAction ---

    private static Context context() {
        AppExeMain main = AppExeMain.getInstance();
        return main != null ? main : AppMgr.getInstance().getContext();
    }

    private static DataPageLayout actionPage(NSDictionary params) {
        String key = params == null ? null : PageUtils.getStringValue(params, "targetPage");
        if (key != null && key.length() > 0) {
            DataPageLayout page = PageUtils.getPageByKey(key);
            if (page != null) {
                return page;
            }
        }
        return PageUtils.getCurrentPage();
    }

    /**
     * Shows the page overlay dialog that the target page's pageOverlay definition built under
     * the params' "name"; -1 when there is none. The dialog's close and action buttons close it.
     */
    private static int showOverlay(NSDictionary params, DataPageLayout page) {
        MobPageOverlay overlay = page == null || page.pageOverlays == null ? null
                : page.pageOverlays.get(resolve(PageUtils.getStringValue(params, "name"), page));
        if (overlay == null) {
            return RESULT_FAILED;
        }
        overlay.show();
        return RESULT_OK;
    }

    // The local database is closed after startup and on pause; the local selects need it open.
    private static void openLocalDb() {
        if (!LocalDbManager.getInstance().isOpen()) {
            LocalDbManager.getInstance().open(context());
        }
    }

    // Writes to the local table "tablename": "record" maps fields to values ([key] placeholders
    // take the page data), "localwhere" picks the rows to update or delete. clearTable empties
    // the table and resets its key counter.
    private static int writeLocal(String method, NSDictionary params, DataPageLayout page) {
        LocalDbManager db = LocalDbManager.getInstance();
        String table = resolve(PageUtils.getStringValue(params, "tablename"), page);
        String where = resolve(PageUtils.getStringValue(params, "localwhere"), page);
        NSObject value = params.objectForKey("record");
        NSDictionary record = value instanceof NSDictionary ? ((NSDictionary) value).clone() : new NSDictionary();
        switch (method.toLowerCase(Locale.ROOT)) {
            case "insertrecord":
                for (String key : record.allKeys()) {
                    record.put(key, new NSString(resolve(PageUtils.getStringValue(record, key), page)));
                }
                return db.insert(table, record) ? RESULT_OK : RESULT_FAILED;
            case "updaterecord":
                return db.update(page != null ? page.getPageData() : new NSDictionary(), table, record, where)
                        ? RESULT_OK : RESULT_FAILED;
            case "deleterows":
                return db.delete(table, where) > 0 ? RESULT_OK : RESULT_FAILED;
            default:
                db.clearTable(table);
                return RESULT_OK;
        }
    }

    // Remote list pages reload from the comm server, the others from the local database.
    private static int listType(DataPageLayout page) {
        String type = page.getPageType();
        return type != null && type.startsWith("Remote") ? ContDBAction.remoteListType : 0;
    }

    private static String resolve(String value, DataPageLayout page) {
        if (value != null && page != null && PageUtils.containsPlaceholder(value)) {
            return PageUtils.resolveExpression(page.getPageData(), value, null);
        }
        return value;
    }

    private static View findView(NSDictionary params, String key, DataPageLayout page) {
        String name = resolve(PageUtils.getStringValue(params, key), page);
        if (name == null || name.length() == 0) {
            return null;
        }
        return PageUtils.findViewInPage(name, page);
    }

    private static NSArray listOf(NSDictionary actions, String key) {
        if (actions == null) {
            return null;
        }
        NSObject value = actions.objectForKey(key);
        return value instanceof NSArray ? (NSArray) value : null;
    }

    private static boolean isWidgetCategory(NSDictionary params) {
        String category = PageUtils.getStringValue(params, "category");
        return category != null && category.toLowerCase(Locale.ROOT).contains("widget");
    }

    private static ElementAction element(NSDictionary params, DataPageLayout page) {
        return new ElementAction(page, params, PageUtils.getStringValue(params, "name"));
    }

    // The action itself, with an empty "actions" map when it has none, for readers that look
    // the lists up under "actions".
    private static NSDictionary withActions(NSDictionary action) {
        if (action.objectForKey("actions") instanceof NSDictionary) {
            return action;
        }
        NSDictionary copy = action.clone();
        copy.put("actions", new NSDictionary());
        return copy;
    }

    // The lists at the top level (read by AppExeMain) and again under "actions" (read by
    // ExcelUpload).
    private static NSDictionary uploadActionOf(NSDictionary actions) {
        NSDictionary copy = actions.clone();
        copy.put("actions", actions);
        return copy;
    }

    // The dialog reads its texts from the params and its button lists from "actions".
    private static NSDictionary dialogProps(NSDictionary params, NSDictionary actions) {
        NSDictionary props = params.clone();
        props.put("actions", actions);
        return props;
    }

    private static void setTargets(NSDictionary params, NSDictionary actions, DataPageLayout page) {
        targetPage = page;
        targetView = findView(params, "name", page);
        fileNameView = findView(params, "fileNameField", page);
        fileSizeView = findView(params, "fileSizeField", page);
        successActions = listOf(actions, "success");
        failureActions = listOf(actions, "error");
    }

    private static Intent contentIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    private static int startForResult(Intent intent, int requestCode) {
        Activity activity = AppExeMain.getInstance();
        if (activity == null) {
            return RESULT_FAILED;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
            return RESULT_ASYNC;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for request " + requestCode, e);
            return RESULT_FAILED;
        }
    }

    // "fileType" image, video or audio narrows the picker; anything else allows every file.
    private static int pickFile(NSDictionary params, NSDictionary actions, DataPageLayout page) {
        setTargets(params, actions, page);
        String type = PageUtils.getStringValue(params, "fileType");
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        switch (type) {
            case "image":
                return startForResult(contentIntent("image/*"), REQUEST_IMAGE_FILE);
            case "video":
                return startForResult(contentIntent("video/*"), REQUEST_VIDEO_FILE);
            case "audio":
                return startForResult(contentIntent("audio/*"), REQUEST_AUDIO_FILE);
            default:
                return startForResult(contentIntent("*/*"), REQUEST_ANY_FILE);
        }
    }

    // "names" lists the image views, separated by commas; the n-th picked image goes to the n-th
    // view.
    private int pickImages(NSDictionary params, NSDictionary actions, DataPageLayout page) {
        setTargets(params, actions, page);
        List<View> views = new ArrayList<View>();
        for (String viewName : PageUtils.getStringValue(params, "names").split(",")) {
            View view = PageUtils.findViewInPage(viewName.trim(), page);
            if (view instanceof MobImageView) {
                views.add(view);
            }
        }
        if (views.isEmpty()) {
            return RESULT_FAILED;
        }
        imageViews = views;
        Intent intent = contentIntent("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return startForResult(intent, REQUEST_IMAGES);
    }

    private static int uploadExcel(NSDictionary params, NSDictionary actions) {
        uploadAction = uploadActionOf(actions);
        excelUploadTarget = params;
        AppExeMain main = AppExeMain.getInstance();
        if (main == null) {
            return RESULT_FAILED;
        }
        // The upload's reply dismisses the progress dialog; so does a cancelled pick.
        main.progressDialog = ProgressDialog.show(main, null, "Uploading...", true);
        // Without the storage permission, the grant in onRequestPermissionsResult opens the
        // picker.
        if (!main.ensurePermissions(PERMISSION_EXCEL)) {
            return RESULT_ASYNC;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
        return startForResult(Intent.createChooser(intent, "Select Excel"), REQUEST_EXCEL);
    }

    // The file path is the page value of the control named by "name".
    private static int uploadVideo(NSDictionary params, NSDictionary action, DataPageLayout page) {
        if (page == null) {
            return RESULT_FAILED;
        }
        String path = PageUtils.getStringValue(page.getPageData(), PageUtils.getStringValue(params, "name"));
        if (path == null || path.length() == 0) {
            return RESULT_FAILED;
        }
        VideoUpload.upload(path, withActions(action), params);
        return RESULT_ASYNC;
    }

    private static int scanCode(NSDictionary params, NSDictionary actions, DataPageLayout page) {
        setTargets(params, actions, page);
        if (targetView == null) {
            return RESULT_FAILED;
        }
        continuousScan = ViewAttributes.readBoolean(params, "continuousScan") ? "true" : "false";
        AppExeMain main = AppExeMain.getInstance();
        if (main == null) {
            return RESULT_FAILED;
        }
        scanIntegrator = new IntentIntegrator(main);
        scanIntegrator.initiateScan();
        return RESULT_ASYNC;
    }

    // One location fix through AppExeMain, which stores it and runs the success list.
    private int getLocation(NSDictionary action) {
        AppExeMain main = AppExeMain.getInstance();
        if (main == null) {
            return RESULT_FAILED;
        }
        locationAction = withActions(action);
        if (!main.ensurePermissions(PERMISSION_LOCATION)) {
            return RESULT_FAILED;
        }
        main.startLocationUpdates();
        return RESULT_ASYNC;
    }

    private static int timer(String method, NSDictionary params) {
        TimerManager timers = AppMgr.getInstance().getPageManager();
        if (timers == null) {
            return RESULT_FAILED;
        }
        String id = PageUtils.getStringValue(params, "name");
        switch (method.toLowerCase(Locale.ROOT)) {
            case "schedulealarm":
                return timers.scheduleAlarm(params, id);
            case "startcountdown":
                return timers.startCountDown(params, id);
            default:
                timers.cancelAllTimers();
                return RESULT_OK;
        }
    }

    // The sensors report 0 when nothing was registered or stopped; that counts as a failure.
    private static int sensors(String method, NSDictionary params) {
        MotionSensors sensors = MotionSensors.getInstance();
        NSDictionary event = new NSDictionary();
        String eventName = PageUtils.getStringValue(params, "event");
        if (eventName != null) {
            event.put(eventName, new NSString(eventName));
        }
        int result;
        switch (method.toLowerCase(Locale.ROOT)) {
            case "registeraction":
                result = sensors.registerAction(event);
                break;
            case "startgyro":
                sensors.action = event;
                result = sensors.startGyro();
                break;
            case "stopgyro":
                result = sensors.stopGyro();
                break;
            default:
                result = sensors.stopSensors();
                break;
        }
        return result > 0 ? RESULT_OK : RESULT_FAILED;
    }

    private int tracking(String method, NSDictionary params) {
        LocationTracker tracker = LocationTracker.getInstance();
        String lower = method.toLowerCase(Locale.ROOT);
        if (lower.equals("stoptracking")) {
            return tracker.stopTracking();
        }
        // The tracker needs init before its first start; a map control may have run it already.
        // init forgets the tracker's actions, so the GPS actions of the device definitions are
        // loaded again.
        if (!trackerReady && !tracker.isTracking()) {
            tracker.init(context());
            tracker.loadActions(gpsActions());
            trackerReady = true;
        }
        if (lower.equals("starttrackingbydistance")) {
            float distance = 1.0f;
            String value = PageUtils.getStringValue(params, "distance");
            if (value != null) {
                distance = Float.parseFloat(value.trim());
            }
            return tracker.startTrackingByDistance(distance);
        }
        return tracker.startTracking();
    }

    // DeviceDefs.GPS of the main file, or null.
    private static NSDictionary gpsActions() {
        NSDictionary config = AppMgr.getInstance().getConfig();
        NSObject deviceDefs = config == null ? null : config.objectForKey("DeviceDefs");
        if (!(deviceDefs instanceof NSDictionary)) {
            return null;
        }
        NSObject gps = ((NSDictionary) deviceDefs).objectForKey("GPS");
        return gps instanceof NSDictionary ? (NSDictionary) gps : null;
    }
}
