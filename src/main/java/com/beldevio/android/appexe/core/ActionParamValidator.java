/*
 * Holds a table from action method name to the param keys that method needs, and checks a params
 * dictionary against it. The table is filled by rule calls in the static initializer and is not
 * written anywhere else in the shown code. validate trims and lower-cases the method name, then
 * looks up its keys. For each key it tries every alternative through isPresent until one passes.
 * The first key with no passing alternative ends the check with -1.
 */
package com.beldevio.android.appexe.core;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.HashMap;
import java.util.Locale;

/**
 * Checks that an action's params hold the keys its method cannot do without. A key is present
 * when it exists with a value that is not blank text. "a|b" in the table means either key will
 * do.
 */
public final class ActionParamValidator {

    /**
     * Keys are lower-cased method names, so a later rule for the same name in any other case
     * replaces the earlier one. Each value keeps its keys in the order validate checks them.
     */
    private static final HashMap<String, String[]> REQUIRED = new HashMap<String, String[]>();

    static {
        // comm server
        rule("RemoteInsert", "table", "rec", "servicename");
        rule("RemoteUpdate", "table", "rec", "servicename");
        rule("RemoteDelete", "table", "servicename");
        rule("Register", "useremail", "userpassword");
        rule("Login", "useremail", "userpassword");
        rule("generalLogin", "username", "password", "usernameField", "passwordField", "table", "servicename");
        rule("DownloadFile", "source", "sourceUIPart");
        rule("RemoteSelect", "servicename", "tablename");
        rule("RemoteNumRecords", "servicename", "tablename");
        // local database and sync
        rule("selectLocal", "tablename");
        rule("countRecords", "tablename");
        rule("insertRecord", "tablename", "record");
        rule("updateRecord", "tablename", "record");
        rule("deleteRows", "tablename", "localwhere");
        rule("clearTable", "tablename");
        // The first key needs either fromService or toService, while fromTable and toTable are
        // both required.
        rule("DatabaseSynch", "fromService|toService", "fromTable", "toTable");
        // pages
        rule("pageTransition", "file");
        // Either tab or tabPageid satisfies the single requirement of switchTab.
        rule("switchTab", "tab|tabPageid");
        rule("navigateTo", "pageName");
        rule("setTransferFlag", "pageName");
        // elements and widgets
        rule("applyPosition", "name", "x", "y");
        rule("applyRotation", "name", "centerX", "centerY", "degree");
        rule("applyColors", "name", "uiproperty", "color");
        rule("applyDateFormat", "name", "dateFormatText");
        rule("applyNumberFormat", "name", "numberFormatText");
        rule("applyFrame", "name");
        rule("applyImage", "name");
        rule("applyValue", "name", "value");
        rule("clearValue", "name");
        rule("removeLastCharacter", "name");
        rule("calculate", "name", "value");
        rule("setMainValue", "name");
        rule("setParentData", "name");
        rule("setTextFromValue", "name", "value");
        rule("setHexValue", "name", "value");
        rule("focusTarget", "objectname");
        rule("validateTarget", "objectname");
        // map
        rule("addMarker", "name", "markerid");
        rule("removeMarker", "name", "markerid");
        rule("showLocation", "name", "locationName");
        rule("showRoute", "name", "fromLocation", "toLocation");
        rule("clearRoute", "name");
        rule("removeCurrentMarker", "name");
        rule("removeScope", "name");
        rule("showCurrentLocation", "name");
        rule("showAllMarkers", "name");
        rule("getDistance", "name");
        // contacts, calendar, timers, sensors, media
        rule("loadContact", "keyword");
        rule("createContact", "firstName", "familyName");
        rule("updateContact", "firstName", "familyName");
        rule("dialPhone", "phonenumber");
        rule("insertEvent", "fromDate", "toDate");
        rule("updateEvent", "fromDate", "toDate");
        rule("filterEvents", "filterFromDate", "filterToDate");
        rule("scheduleAlarm", "name", "time", "repeat");
        rule("startCountDown", "name", "time");
        rule("registerAction", "event");
        rule("startGyro", "event");
        rule("playSound", "srcLocation");
        // device pickers, uploads and others
        rule("scanCode", "name");
        rule("pickImage", "name");
        rule("pickImages", "names");
        rule("uploadVideo", "name");
        rule("deleteMedia", "mediaType", "path");
        rule("uploadExcel", "table");
        rule("openUrl", "url");
        rule("updateVariable", "name", "value");
        rule("showOverlay", "name");
    }

    private ActionParamValidator() {
    }

    private static void rule(String actionName, String... keys) {
        // Locale.ROOT keeps the lowering independent of the device language, matching the lowering
        // done in validate.
        REQUIRED.put(actionName.toLowerCase(Locale.ROOT), keys);
    }

    /**
     * Returns 1 when every required key is present, 0 for a method without requirements and -1
     * when params are null or a required key is missing. Method names are matched ignoring case.
     */
    public static int validate(String actionName, NSDictionary params) {
        // This test comes before the name lookup, so null params fail even for a method that has
        // no requirements.
        if (params == null) {
            return -1;
        }
        if (actionName == null) {
            return 0;
        }
        // Trimming happens here but not in rule, so " Login " still finds the login entry.
        String[] keys = REQUIRED.get(actionName.trim().toLowerCase(Locale.ROOT));
        if (keys == null) {
            return 0;
        }
        for (String key : keys) {
            boolean found = false;
            // The pipe is escaped because split takes a regex, and a key without a pipe yields
            // itself as the only alternative. Example: for DatabaseSynch with toService, fromTable
            // and toTable filled, fromService fails but toService passes, both table keys pass,
            // and the result is 1.
            for (String alternative : key.split("\\|")) {
                if (isPresent(params, alternative)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return -1;
            }
        }
        return 1;
    }

    private static boolean isPresent(NSDictionary params, String key) {
        // containsKey is checked first, so an absent key never reaches the value tests.
        if (!params.containsKey(key)) {
            return false;
        }
        NSObject value = params.objectForKey(key);
        if (value == null) {
            return false;
        }
        // Only text values are tested for blankness, so a string holding just spaces counts as
        // missing.
        if (value instanceof NSString) {
            return ((NSString) value).getContent().trim().length() > 0;
        }
        // Any non-text value counts as present, even an empty array or dictionary.
        return true;
    }
}
