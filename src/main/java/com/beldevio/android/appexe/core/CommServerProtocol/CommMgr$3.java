package com.beldevio.android.appexe.core.CommServerProtocol;

import c.b.a.PropertyMap;
import c.b.a.StringValue;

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
      PropertyMap map1 = new PropertyMap();
      map1.put("servicename", new StringValue(this.serviceName));
      this.owner.authenticate(this.endPointName, map1, this.serviceName);
   }

   @Override
   public void onSelectResult(JSONArray rows) {
   }

   @Override
   public void onCountResult(int count) {
   }
}
