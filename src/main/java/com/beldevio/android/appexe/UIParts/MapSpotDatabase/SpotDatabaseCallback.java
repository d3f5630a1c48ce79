/*
 * Callback through which SpotDatabaseManager.queryDetails reports spot details or failure.
 */
package com.beldevio.android.appexe.UIParts.MapSpotDatabase;

import c.d.a.a_2;

public interface SpotDatabaseCallback {

    void onSuccess(a_2 spotDetails);

    void onError();

}
