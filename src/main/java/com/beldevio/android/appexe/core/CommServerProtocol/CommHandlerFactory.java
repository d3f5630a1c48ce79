/*
 * Builds one Handler per outgoing request. That Handler receives the post thread's outcome, where
 * what is 0 or 1, and forwards it to the single outHandler given at construction. The forwarded
 * message carries the request type in arg1, the request key as an int in arg2 and the reply in
 * obj. createHandler chooses the wrapper by request type: types 2, 4, 9 and 10 get a
 * DbResponseHandler and the other listed types a CommResponseHandler. Only DbResponseHandler can
 * set what, which it fills with a view id.
 */
package com.beldevio.android.appexe.core.CommServerProtocol;

import android.os.Handler;
import android.os.Message;

import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.Logger;

public class CommHandlerFactory extends Handler {

	/**
	 * Only startHandler writes this field, so it always holds the handler made for the most recent
	 * type -1 request.
	 */
	private Handler activeHandler;
	/**
	 * Every forwarded reply from both inner handler kinds goes to this handler.
	 */
	private Handler outHandler;

	public CommHandlerFactory(Handler outHandler) {
		this.outHandler = outHandler;
	}

	/**
	 * Forwards both failures and successes, so the receiver always learns how the request ended.
	 */
	class CommResponseHandler extends Handler {
		private String requestKey;
		private int msgType;

		public CommResponseHandler(String requestKey, int msgType) {
			this.requestKey = requestKey;
			this.msgType = msgType;
		}

		public String getRequestKey() {
			return this.requestKey;
		}

		// what is 0 when the post failed and 1 when it succeeded
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 0:
					// The failure message carries no obj, so the receiver sees a null response,
					// and its parsers turn that into success false.
					Message outMessage = Message.obtain();	
					outMessage.arg1 = msgType;
					// The key must be decimal integer text, or parseInt throws; for example "43"
					// arrives as arg2 43 and is turned back into the callback key "43" downstream.
					outMessage.arg2 = Integer.parseInt(getRequestKey());

					outHandler.sendMessage(outMessage);
					Logger.log("dalen","commHandler HttpPostThread.FAILURE");
					break;
				case 1:
					outMessage = Message.obtain();
					outMessage.arg1 = msgType;
					outMessage.arg2 = Integer.parseInt(getRequestKey());
					outMessage.obj = msg.obj;

					outHandler.sendMessage(outMessage);
					Logger.log("dalen","commHandler HttpPostThread.SUCCESS");
					break;
			}
		}
	}

	/**
	 * Unlike CommResponseHandler, it forwards only successes and can tag them with a view id in
	 * what.
	 */
	class DbResponseHandler extends Handler {
		private String requestKey;
		private int msgType;
		private String dbAction;

		public DbResponseHandler(String requestKey, int msgType) {
			this.requestKey = requestKey;
			this.msgType = msgType;
		}

		public String getRequestKey() {
			return this.requestKey;
		}

		public void setDbAction(String dbAction) {
			this.dbAction = dbAction;
		}

		// what is 0 when the post failed and 1 when it succeeded
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				// A failure is only logged and nothing reaches outHandler, so no callback
				// registered under this key is told.
				case 0:
					Logger.log("dalen","dbHandler HttpPostThread.FAILURE");
					break;
				case 1:
					Message outMessage = Message.obtain();
					outMessage.arg1 = msgType;
					outMessage.arg2 = Integer.parseInt(getRequestKey());

					// Without a dbAction, what stays at 0; the receiver reads what as the view id
					// for type 4 and binds nothing when it is not above 0.
					if (dbAction != null) {
						outMessage.what = PageUtils.getViewId(dbAction);
					}

					outMessage.obj = msg.obj;

					outHandler.sendMessage(outMessage);
					Logger.log("dalen", "dbHandler HttpPostThread.SUCCESS");
					break;
			}
		}
	}

	public CommResponseHandler newCommResponseHandler(String requestKey, int type) {
		return new CommResponseHandler(requestKey, type);
	}

	public DbResponseHandler newDbResponseHandler(String requestKey, int type) {
		return new DbResponseHandler(requestKey, type);
	}

	public Handler startHandler(String requestKey, int type) {
		activeHandler = newCommResponseHandler(requestKey, type);
		return (Handler) activeHandler;
	}

	/**
	 * value is used only for type 4, where it names the view whose id rides in what; any type not
	 * listed returns null.
	 */
	public Handler createHandler(int type, String requestKey, String value) {
		switch (type) {
			case -1:
				// Type -1 goes through startHandler, so besides being returned the handler is kept
				// in activeHandler.
				return startHandler(requestKey, type);
			case 0:
				return newCommResponseHandler(requestKey, type);
			case 1:
				return newCommResponseHandler(requestKey, type);
			case 2:
			case 10:
				return newDbResponseHandler(requestKey, type);
			case 3:
				return newCommResponseHandler(requestKey, type);
			case 4:
				DbResponseHandler externalServiceHandler = newDbResponseHandler(requestKey, type);
				externalServiceHandler.setDbAction(value);
				return externalServiceHandler;
			case 5:
				return newCommResponseHandler(requestKey, type);
			case 6:
				return newCommResponseHandler(requestKey, type);
			case 7:
				return newCommResponseHandler(requestKey, type);
			case 8:
				return newCommResponseHandler(requestKey, type);
			case 9:
				return newDbResponseHandler(requestKey, type);
			case 11:
			case 12:
			case 13:
			case 14:
				return newCommResponseHandler(requestKey, type);
		}
		return null;
	}
}
