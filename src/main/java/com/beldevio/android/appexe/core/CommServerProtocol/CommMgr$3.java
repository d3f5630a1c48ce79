package com.beldevio.android.appexe.core.CommServerProtocol;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;

import org.json.JSONArray;

class CommMgr$3 implements RemoteDBCallBackListener {
   String serviceName;
   CommMgr owner;
   String errorCode;
   String endPointName;

   @Override
   public void OnErrorCallback(CommServerHandler.CommResult result) {
      result.requestKey = Integer.parseInt(this.errorCode);
      this.owner.callbacks.notifyDbResult(result);
      NSDictionary map1 = new NSDictionary();
      map1.put("servicename", new NSString(this.serviceName));
      this.owner.authenticate(this.endPointName, map1, this.serviceName);
   }

   @Override
   public void onSelectResult(JSONArray rows) {
   }

   @Override
   public void onCountResult(int count) {
   }
}
