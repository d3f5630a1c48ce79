package com.beldevio.android.appexe.UIParts.listeners;

import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;

/**
 * Receives the reply to a comm-server action (session init, login, register, logoff,
 * authenticate, table login). It is registered under a request key with
 * CommServerHandler.registerActionCallback and called once.
 */
public interface RemoteActionsCallback {

	void commMgrCallback(CommServerHandler.CommResult result);
}
