/*
 * Loads spot details for one map and turns each usable spot into a marker on that map. The
 * constructor asks the SpotDatabaseManager singleton whether the map uses the local spot database
 * and sets mode from the answer. start passes the MapView to fetchMapDetails, which queries spot
 * details by map name. On success those details go to addMarkers, which records each spot in the
 * controller's lookup fields and calls MobMap2.addMarker. SpotDatabaseManager.init must have run
 * before construction, because the manager's name lists are created there.
 */
package com.beldevio.android.appexe.UIParts.MapSpotDatabase;

import com.dd.plist.NSDictionary;
import c.d.a.a_2;

import com.google.android.gms.maps.MapView;
import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.Logger;

public class MapSpotController {

    /**
     * Spot details from the last successful query. Set only inside the success callback, so it
     * stays null while no query has succeeded.
     */
    private a_2 mapDetails;

    /**
     * Spot detail entries put under the spot's own key from the details result; an entry is put
     * only when that key is not present yet.
     */
    private a_2 spotsByName;

    /**
     * Spot detail entries put under their markerid value.
     */
    private a_2 spotsById;

    /**
     * The limitzoom value of each spot key, recorded before the coordinate checks, so spots that
     * get no marker still have an entry here.
     */
    private a_2 zoomLimits;

    private MapView mapView;

    /**
     * -1 while the map does not use the spot database; SpotDatabaseManager.MODE_LOCAL is the only
     * other value this constructor selects.
     */
    private int mode;

    MobMap2 map;

    public MapSpotController(MobMap2 map)
    {
        mode = -1;

        this.map = map;
        new a_2();
        new a_2();
        spotsByName = new a_2();
        spotsById = new a_2();
        zoomLimits = new a_2();

        SpotDatabaseManager spotDatabase = SpotDatabaseManager.getInstance();

        boolean usesSpotDb = spotDatabase.isMapUsingSpotDatabase(this.map.getName(), SpotDatabaseManager.MODE_LOCAL);
        Logger.debug("spotdb","MapSpotController isMapUsingSpotDatabase SPOTDBLOCAL : "+usesSpotDb);
        mode = usesSpotDb?SpotDatabaseManager.MODE_LOCAL:mode;

        // Maps outside the spot database stop here, leaving every lookup field empty.
        if(mode < 0)return;

        // In local mode getSpots numbers the manager's local spots as "0", "1", and so on; for
        // example, two spots give keys "0" and "1". An entry named after the map itself is removed
        // below.
        a_2 newSpots = spotDatabase.getSpots(this.map.getName(), mode);

        if(newSpots.count() > 0)
        {
            if(newSpots.containsKey(this.map.getName()))
            {
                a_2 spot = (a_2) newSpots.objectForKey(this.map.getName());
                newSpots.remove(this.map.getName());
            }

            newSpots.count();
        }

    }

    /**
     * The details are queried by map name. onError does nothing, so a failed query leaves
     * mapDetails and mapView unchanged and adds no markers.
     */
    private void fetchMapDetails(final MapView view)
    {

        Logger.info("spotdb", "getMapDetailsFromDefinition start : ");

        SpotDatabaseCallback callback = new SpotDatabaseCallback() {
            @Override
            public void onSuccess(a_2 spotDetails) {

                mapDetails = spotDetails;
                mapView = view;

                if (mapDetails.count() > 0)
                    addMarkers(mapDetails);

            }
            @Override
            public void onError() {
            }
        };

        SpotDatabaseManager.getInstance().queryDetails(map.getName(), callback);

    }

    /**
     * Each value under markers must be an NSDictionary, or the cast throws. A spot is skipped when
     * latitude, longitude or markerid is null or empty. Missing title, subtitle, view names and
     * action names get placeholder defaults before the marker is added.
     */
    private void addMarkers(a_2 markers){
        String[] markerKeys = markers.allKeys();


            for(String key : markerKeys)
            {
                a_2 spotDetail = new a_2((NSDictionary) markers.objectForKey(key));

                int zoomLimit = ViewAttributes.readInt(spotDetail,"limitzoom");

                if(zoomLimits.containsKey(key) == false)
                    zoomLimits.s(key,zoomLimit);

                String latitude = PageUtils.getStringValue(spotDetail, "latitude");
                if (latitude == null || latitude.length()<= 0)continue;

                String longitude = PageUtils.getStringValue(spotDetail, "longitude");
                if (longitude == null || longitude.length()<= 0)continue;


                String markerId = PageUtils.getStringValue(spotDetail, "markerid");

                if (markerId == null || markerId.length() <= 0)continue;

                boolean calloutDisplay = ViewAttributes.readBoolean(spotDetail,"callout");

                Logger.verbose( "spotdb", "updateOwnerView_addMarker ALL passed ");



                if(spotsByName.containsKey(key) == false)
                    spotsByName.put(key,spotDetail);
                if(spotsById.containsKey(key) == false)
                    spotsById.put(markerId,spotDetail);



                String title = spotDetail.r("title");
                String subtitle = spotDetail.r("subtitle");


                String leftView = spotDetail.r("leftview");

                String rightView = spotDetail.r("rightview");

                String leftAction = spotDetail.r("leftaction");

                String rightAction = spotDetail.r("rightaction");


                if (title == null || title.length() <= 0)
                    title = "title";

                if (subtitle == null || subtitle.length() <= 0)
                    subtitle = "subtitle";

                if (leftView == null || leftView.length() <= 0)
                    leftView = "none";

                if (rightView == null || rightView.length() <= 0)
                    rightView = "none";

                if (leftAction == null || leftAction.length() <= 0)
                    leftAction = "none";

                if (rightAction == null || rightAction.length() <= 0)
                    rightAction = "none";





                // Used only in the debug log. For example, latitude 1.5 and longitude 2 start the
                // string as '1.5','2'.
                String js = "'" + latitude + "'" + "," + "'" + longitude + "'" + "," +
                        "'" + title + "'" + "," + "'" + subtitle + "'" + "," +
                        "'" + markerId + "'" + "," + "'" + leftView + "'" + "," +
                        "'" + leftAction + "'" + "," + "'" + rightView + "'" + "," +
                        "'" + rightAction + "'" + "," + "'" + calloutDisplay + "'";

                Logger.debug("spotdb","javascript:spotDatabaseMarker(" + js + ")");


                if(map != null){
                    map.addMarker(latitude,longitude,title,subtitle,markerId,leftView,rightView,calloutDisplay,null);
                }


            }



    }

    /**
     * Entry point after construction; markers appear only once the details query succeeds.
     */
    public void start(final MapView view) {
        fetchMapDetails(view);
    }
}
