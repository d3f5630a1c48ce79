package com.beldevio.android.appexe.UIParts.MapSpotDatabase;

import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.CommServerProtocol.CommStatus;

import org.json.JSONArray;

/**
 * Listener for a remote spot query in two rounds: first a row count, then that many rows from
 * spotdetail, parsed and handed to the callback.
 */
class SpotDatabaseManager$1 implements RemoteDBCallBackListener {
    SpotDatabaseCallback callback;
    String name;
    SpotDatabaseManager manager;

    @Override
    public void OnErrorCallback(CommStatus.CommResult result) {
        callback.onError();
    }

    @Override
    public void onRowCount(int totalCount) {
        if (totalCount <= 0) {
            callback.onError();
        }
        // This same listener is registered for the row request, so the rows arrive in
        // onRowsReceived.
        manager.requestRemoteSpots("spotdetail", name, this, manager.fieldNames, totalCount);
    }

    @Override
    public void onRowsReceived(JSONArray spotArray) {
        new a_2();
        a_2 spots = manager.parseSpotArray(spotArray);
        if (spots.count() <= 0) {
            callback.onError();
        }
        callback.onSuccess(spots);
    }
}
