/*
 * Singleton that loads spot definitions and spot rows from the app's local database, or asks the
 * server when localReady is false. init builds the shared lists and, through loadFieldNames,
 * decides localReady. When localReady is true, queryLocalDBGroup scans the spotgroup table and
 * fills localSpots, uiMapNameList and groupAndLocNameList. Those lists drive
 * isMapUsingSpotDatabase, getSpots and the where clause of queryDetails, so init must run before
 * any of them. queryDetails reads spotdetail rows locally, or through a count request followed by
 * a paged row request, and reports the outcome through SpotDatabaseCallback.
 */
package com.beldevio.android.appexe.UIParts.MapSpotDatabase;

import android.database.Cursor;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpotDatabaseManager {

    /**
     * Starts true and decides whether queryDetails reads locally or asks the server.
     */
    boolean localReady = true;
    boolean remoteReady = true;
    /**
     * Comma-separated spotdetail column names, sent as the field list of the remote row request.
     */
    String fieldNames;
    /**
     * Created eagerly and returned by getInstance; its list fields stay null until init runs.
     */
    private static final SpotDatabaseManager instance = new SpotDatabaseManager();
    /**
     * Passed as the column map when init reads spotgroup rows.
     */
    private a_2 spotDetailFields;
    /**
     * Receives the fieldname and dbType of each spotdetail column during loadFieldNames. It is
     * then passed as the column map when spotdetail rows are read.
     */
    private a_2 spotGroupFields;

    /**
     * Spot group rows that carry no mapname or an empty one. A non-empty list makes
     * isMapUsingSpotDatabase return true for every map.
     */
    private ArrayList<a_2> localSpots = new ArrayList<a_2>();
    private ArrayList<a_2> remoteSpots = new ArrayList<a_2>();

    /**
     * spotgroup rows stored under their groupid value; filled by init and used by getSpots in
     * remote mode.
     */
    a_2 groupResults;
    a_2 groupDetails;
    /**
     * Holds the mapname and locname of spotgroup rows. queryDetails and isMapUsingSpotDatabase
     * look up the map name here.
     */
    private a_2 uiMapNameList;
    private a_2 remoteNameList;

    /**
     * Holds the locname and groupid of spotgroup rows; getGroup looks up a locname here to find
     * the group id.
     */
    private a_2 groupAndLocNameList;

    /**
     * Mode codes for getSpots and isMapUsingSpotDatabase. Any other value makes getSpots return an
     * empty result.
     */
    public static int MODE_LOCAL = 0;
    public static int MODE_REMOTE = 1;

    /**
     * Reads the spotdetail table definition and sets fieldNames. localReady ends false only when
     * the definition is null or buildFieldNames returns null; every other path leaves it true or
     * sets it true.
     */
    private void loadFieldNames(){
        NSArray localdefinition = LocalDbManager.getInstance().getTableDef("spotdetail");

        NSObject[] values;

        if ((localdefinition) != null) {

            values = localdefinition.getArray();

        }else
        {
            Logger.debug("spotdb", "detail and group local  definition null");
            localReady = false;
            values = null;

        }



        if (values != null) {

            //compute build field name
            String localdefinitionfieldNames = buildFieldNames(values,spotGroupFields);
            if(localdefinitionfieldNames == null)
            {
                localReady = false;
                return;
            }

            if(localdefinitionfieldNames.length() <= 0)
                localReady = false;


            fieldNames = localdefinitionfieldNames;
            if(localReady){
                return;
            }
            if(localdefinitionfieldNames.equalsIgnoreCase(localdefinitionfieldNames)){

                localReady = true;

                return;
            }


        }
        else
        {
            localReady = false;
        }
    }

    /**
     * Joins every column's fieldname with commas. For example, columns id and name first give
     * "id,name,", and dropping the last comma gives "id,name". When spotGroupProperties is
     * non-null, each column's fieldname and dbType are also passed to its t. An empty values array
     * makes deleteCharAt(-1) throw; that, or a column that is not a dictionary, is logged and
     * returns null.
     */
    private String buildFieldNames(NSObject[] values, a_2 spotGroupProperties) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for (NSObject value : values) {
                a_2 columnProperties = new a_2((NSDictionary) value);
                if (spotGroupProperties != null) {
                    String fieldName = columnProperties.r("fieldname");
                    String dbType = columnProperties.r("dbType");
                    spotGroupProperties.t(fieldName, dbType);
                }
                stringBuilder.append(columnProperties.r("fieldname"));
                stringBuilder.append(",");
            }
            int stringLength = stringBuilder.length();
            stringBuilder.deleteCharAt(stringLength - 1);
        }
        catch (Exception exp)
        {
            Logger.logException(exp);


            return null;
        }

        return stringBuilder.toString();

    }

    /**
     * Converts each JSON row to a dictionary, drops its row_index field and stores it under its id
     * value. Rows that convert to null or have no id are left out. An exception stops parsing but
     * keeps the rows already stored, and a null array gives an empty result.
     */
    final a_2 parseSpotArray(JSONArray array)
    {

        a_2 spotsRemote = new a_2();
        if(array != null)
        {
            NSDictionary item;
            int count = array.length();

            try
            {

                for (int j = 0; j < count; j++)
                {
                    item = CommMgrUtil.jsonToMap((JSONObject) array.get(j));
                    if(item == null)continue;

                    if(item.containsKey("row_index"))
                    {
                        item.remove("row_index");
                    }


                        String id = PageUtils.getStringValue(item, "id");
                        if(id != null)
                        {
                            spotsRemote.put(id,item);
                        }

                }
            }catch (Exception exp)
            {
                Logger.logException(exp);

            }

        }
        return  spotsRemote;
    }

    /**
     * Registers callback under a fresh request key before asking CommMgr for the rows, so the
     * reply can be routed back to it. count is the total from the preceding record count.
     */
    final void requestRemoteSpots(String tablename, String where, RemoteDBCallBackListener callback,String fieldname, int count)
    {
        String key = CommMgr.getInstance().getCallbacks().generateRequestKey(10);
        CommMgr.getInstance().getCallbacks().registerDbCallback(callback,key );

        CommMgr.getInstance().remoteSelectPaged("beldevio",tablename,where,null,fieldname,key,10,count,0);
    }

    /**
     * Returns a new container holding one group under the map name. It stays empty when details is
     * null or empty, or when the name lookup fails.
     */
    private a_2 getGroup(a_2 details, String name)
    {
        a_2 group = new a_2();

        // reject calls if the spot db is not initialized
        if (details == null) return  group;
        if (details.count() <= 0) return  group;

        a_2 localGroupMap;
        String detailsName;

        NSObject spotGroup;

        Logger.debug("spotdb","getGroup GroupAndLocNameListLocal : "+groupAndLocNameList.toXMLPropertyList());
        Logger.debug("spotdb","getGroup UiMapNameListLocal : "+uiMapNameList.toXMLPropertyList());


        // Without any name mappings, the first key of details is taken and its group stored under
        // the fixed name GoogleMap_01, whatever name was passed.
        if (uiMapNameList.count() <= 0 || groupAndLocNameList.count() <= 0) {
            localGroupMap = details;
            detailsName = localGroupMap.allKeys()[0];
            name = "GoogleMap_01";

            spotGroup = localGroupMap.objectForKey(detailsName);
        }
        else {
            // Two-step lookup: the map name gives a locname, and the locname gives a group id.
            // details must hold that group id or the result stays empty.
            String locName = PageUtils.getStringValue(uiMapNameList, name);
            String wareHouseName = PageUtils.getStringValue(groupAndLocNameList, locName);

            Logger.debug("spotdb","getGroup GroupAndLocNameListLocal : "+groupAndLocNameList.toXMLPropertyList());

            if (details.containsKey(wareHouseName))
                spotGroup = details.objectForKey(wareHouseName);
            else
            {
                return group;
            }
        }
        group.put(name,spotGroup);




        return group;
    }

    /**
     * Copies the local or remote spot list into details under the list index as a string, skipping
     * null entries. For example, a list of three gives keys "0", "1" and "2". Any other Mode
     * leaves details untouched.
     */
    private a_2 fillSpots(a_2 details,int Mode)
    {
        if(Mode == MODE_LOCAL)
        {
            if(localSpots.size() > 0)
            {
                for(int i = 0; i < localSpots.size(); i ++)
                {
                    if(localSpots.get(i) != null)
                         details.put(i+"", localSpots.get(i));
                }
            }
        }
        else if(Mode == MODE_REMOTE)
        {
            if(remoteSpots.size() > 0)
            {
                for(int i = 0; i < remoteSpots.size(); i ++)
                {
                    if(remoteSpots.get(i) != null)
                        details.put(i+"", remoteSpots.get(i));
                }
            }

        }

        return details;
    }
public static SpotDatabaseManager getInstance() {
        return instance;
    }

    /**
     * Reads every row of table into resultslocal under each row's key value, using map as the
     * column map. Returns false when no cursor comes back or the table is empty, and true
     * otherwise.
     */
    private boolean queryLocalDB(String table,a_2 map,String where,String key,a_2 resultslocal)
    {

        Logger.debug("spotdb","queryLocalDB : start tablename "+table+ " where ");
        Cursor someCursor;
        // An IllegalStateException from the first query reopens the local database with the app
        // context and retries once; a failure on the retry propagates to the caller.
        try {
            someCursor = LocalDbManager.getInstance().query(table, null, null, null, null, null, null);
        }
        catch (IllegalStateException exp)
        {
            LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
            someCursor = LocalDbManager.getInstance().query(table, null, null, null, null, null, null);
        }
        if (someCursor == null)
        {
            return false;
        }
        else {
            int localDBNumberOfResult = someCursor.getCount();

            Logger.debug("spotdb","localDBNumberOfResult : "+localDBNumberOfResult);

            if (localDBNumberOfResult <= 0) {
                someCursor.close();
                return false;
            }
            NSDictionary entry;
            for (int j = 0; j < localDBNumberOfResult; j++) {
                someCursor.moveToPosition(j);

                // readCursorRow may return null for a row; such rows are skipped.
                entry = MobListUtils.readCursorRow(someCursor, map, key);
                if (entry != null)
                {
                    resultslocal.put(PageUtils.getStringValue(entry, key), entry);
                }

            }
            someCursor.close();

            return true;
        }

    }

    /**
     * Same scan as queryLocalDB, but filtered by where, and it also sorts each row into the shared
     * lists. Rows without a usable mapname go into localSpots, and rows with one are recorded in
     * uiMapNameList. The locname and key value of each row go into groupAndLocNameList. Every
     * non-null row also lands in resultslocal.
     */
    private boolean queryLocalDBGroup(String table,a_2 map,String where,String key,a_2 resultslocal)
    {
        Logger.debug("spotdb","queryLocalDBGroup start");

        Cursor someCursor;
        try
        {
            someCursor = LocalDbManager.getInstance().query(table, null, where, null, null, null, null);
        }
        catch (IllegalStateException exp)
        {
            LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
            someCursor = LocalDbManager.getInstance().query(table, null, where, null, null, null, null);

        }
        if (someCursor == null)
        {
            return false;
        }
        else {

            int localDBNumberOfResult = someCursor.getCount();

            Logger.debug("spotdb","queryLocalDBGroup localDBNumberOfResult : "+localDBNumberOfResult);
            if (localDBNumberOfResult <= 0) {
                someCursor.close();
                return false;
            }
            NSDictionary entry;
            for (int j = 0; j < localDBNumberOfResult; j++) {
                someCursor.moveToPosition(j);

                entry = MobListUtils.readCursorRow(someCursor, map, key);
                if (entry != null)
                {
                    // Rows lacking the mapname column are added to localSpots, which makes them
                    // count for every map.
                    if(!entry.containsKey("mapname")){
                        //local db doesnt have mapname field

                        this.localSpots.add(new a_2( entry));

                        String locName = PageUtils.getStringValue(entry, "locname");
                        String wid = PageUtils.getStringValue(entry, key);

                        groupAndLocNameList.t(locName,wid);


                    }
                    else
                    {
                        String muiname = PageUtils.getStringValue(entry, "mapname");
                        String locName = PageUtils.getStringValue(entry, "locname");
                        String wid = PageUtils.getStringValue(entry, key);


                        if(locName != null)
                        {
                            groupAndLocNameList.t(locName,wid);
                        }

                        // A null or empty mapname puts the row into localSpots, just like a row
                        // without the column.
                        if(muiname != null && muiname.length() > 0)
                        {
                            uiMapNameList.t(muiname,locName);
                        }
                        else
                        {
                            this.localSpots.add(new a_2 (entry));
                        }
                    }
                    resultslocal.put(PageUtils.getStringValue(entry, key), entry);

                }

            }
            someCursor.close();

            return true;
        }

    }

    public boolean isLocalSpotDBReady()
    {
        return localReady;
    }

    public boolean isRemoteSpotDBReady()
    {
        return remoteReady;
    }
    /**
     * Local mode returns only the numbered local spots and ignores name. Remote mode starts from
     * the group for name and adds the numbered remote spots.
     */
    public a_2 getSpots(String name,final int Mode)
    {
        a_2 spots = new a_2();

        if(Mode == MODE_LOCAL)
        {
            spots = fillSpots(spots,Mode);
        }

         else if(Mode == MODE_REMOTE)
        {
            spots = getGroup(groupResults,name);
            spots = fillSpots(spots,Mode);
        }
        return  spots;
    }

    /**
     * The callback runs before this method returns. It succeeds when spotdetail has at least one
     * row.
     * Without the local spot database (localReady false) the details are asked from the server
     * instead, and the callback runs when its replies arrive.
     */
    public void queryDetails(final String name,final SpotDatabaseCallback callback)
    {
        // where stays null, meaning no filter, when name has no entry in uiMapNameList. Otherwise
        // it selects rows whose locname matches the mapped value.
        String where = null;

        if(uiMapNameList.containsKey(name))
        {
            where = "locname = '" + uiMapNameList.r(name) + "'";
        }
        // Without the local spot database the details come from the server.
        if(!localReady)
        {
            final String remoteWhere = where;
            // The listener first receives the count reply and then the rows reply. A zero count or
            // an empty parse is reported as an error.
            RemoteDBCallBackListener remoteListener = new RemoteDBCallBackListener() {

                @Override
                public void OnErrorCallback(CommServerHandler.CommResult result) {
                    callback.onError();
                }

                @Override
                public void onSuccess(int totalCount) {
                    if (totalCount <= 0) {
                        callback.onError();
                        return;
                    }
                    // This same listener is registered for the row request, so the rows arrive in
                    // onRowsResult.
                    requestRemoteSpots("spotdetail", remoteWhere, this, fieldNames, totalCount);
                }

                @Override
                public void onRowsResult(JSONArray spotArray) {
                    new a_2();
                    a_2 spots = parseSpotArray(spotArray);
                    if (spots.count() <= 0) {
                        callback.onError();
                        return;
                    }
                    callback.onSuccess(spots);
                }
            };
            // The count request is registered under its own key; the row request later gets a
            // separate key in requestRemoteSpots.
            String key = CommMgr.getInstance().getCallbacks().generateRequestKey(10);
            CommMgr.getInstance().getCallbacks().registerDbCallback(remoteListener, key);
            CommMgr.getInstance().getNumberOfRecords("beldevio", "spotdetail", where, key, null, 3);
            return;
        }
        a_2 localscanresult = new a_2();
        // Local rows are read with the spotdetail column map collected by loadFieldNames and
        // stored under their id.
        boolean localResult = queryLocalDB("spotdetail", spotGroupFields, where, "id", localscanresult);
        if(localResult)
        {
            callback.onSuccess(localscanresult);
        }
        else
         callback.onError();

    }

    /**
     * Must run before queryDetails, getSpots and isMapUsingSpotDatabase, because it creates the
     * lists they read.
     */
    public void init()
    {
        fieldNames = new String();
        spotDetailFields = new a_2();
        spotGroupFields = new a_2();

        uiMapNameList = new a_2();
        remoteNameList = new a_2();

        groupAndLocNameList = new a_2();

        new a_2();
        groupResults  = new a_2();

        // loadFieldNames fills spotGroupFields and decides localReady, which controls whether
        // spotgroup is scanned below.
        loadFieldNames();

        Logger.debug("spotdb","isLocalSpotDBReady "+localReady);
        Logger.debug("spotdb","isRemoteSpotDBReady "+remoteReady);

        if(localReady) {
            // spotgroup rows are read with spotDetailFields as the column map and stored in
            // groupResults under their groupid.
            queryLocalDBGroup("spotgroup", spotDetailFields, null, "groupid", groupResults);

        }

    }

    /**
     * Any local spot makes every map count as using the database. Otherwise only MODE_LOCAL can
     * succeed, and only for a map name present in uiMapNameList.
     */
    public boolean isMapUsingSpotDatabase(String mapUIName, int Mode)
    {
        boolean result = false;

        if(!localSpots.isEmpty()) return true;
        Logger.debug("spotdb","namelist mapUIName : "+mapUIName);
        Logger.debug("spotdb","namelist local : "+uiMapNameList.toXMLPropertyList());
        Logger.debug("spotdb","namelist remote : "+remoteNameList.toXMLPropertyList());
        Logger.debug("spotdb","isMapUsingSpotDatabase localGroupMapAll.isEmpty() : "+localSpots.isEmpty());


        if(Mode == MODE_LOCAL)
        {
            if(uiMapNameList.containsKey(mapUIName))
            {
                result = true;
            }
        }


        return  result;
    }
}
