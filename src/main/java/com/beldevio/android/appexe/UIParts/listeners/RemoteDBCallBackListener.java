package com.beldevio.android.appexe.UIParts.listeners;

import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;

import org.json.JSONArray;

/**
 * Receives the reply to a remote database request. It is registered under a request key with
 * CommServerHandler.registerDbCallback, and exactly one of the three methods is called once.
 */
public interface RemoteDBCallBackListener {

	/** The request failed; result carries the error code and message the server sent, if any. */
	void OnErrorCallback(CommServerHandler.CommResult result);

	/** A select succeeded; rows holds one JSON object per record. */
	void onRowsResult(JSONArray rows);

	/** A count succeeded; count is the number of matching records. */
	void onSuccess(int count);
}
