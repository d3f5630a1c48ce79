/*
 * Runs database actions for a page. It reads records from the local database or from the server
 * into the page's data, counts records and reloads list and combo views. Each instance is built
 * from one action's parameter dictionary and its target page. selectLocal, selectRemote,
 * countRecords and fillView each read that dictionary and resolve placeholders and templates in
 * the where and order text against page data. They then either query LocalDbManager at once or
 * queue an HTTP request whose listener writes rows into the page and runs the action's success,
 * error or detectRecords lists. Local selects read the tableName, orderBy, columns and primaryKey
 * fields, and loadColumns must fill them before any cursor row is read. The static request queues
 * and lastRequest are shared by every instance.
 */
package com.beldevio.android.appexe.Actions;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.beldevio.android.appexe.UIParts.ListFactory.DBListView;
import com.beldevio.android.appexe.UIParts.ListFactory.LocalDBListView;
import com.beldevio.android.appexe.UIParts.ListFactory.MobRemoteDBTableViewV2;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.crypto.CryptoUtils;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.CertTrustManager;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call overwrites the instance fields tableName and orderBy, so a value from an earlier call
 * on the same instance stays in place when the next call's parameters lack that key. The public
 * methods return -1 on failure, a positive result when the work finished at once, and 3 when the
 * outcome is reported later through actions or callbacks.
 */
public class ContDBAction {


	/**
	 * Rebuilt by each sendRemoteSelectGet call from the server base URL and the URL-encoded
	 * request fields; no other method reads it.
	 */
	private URL remoteUrl;
	
	/**
	 * Wraps the dictionary passed to the constructor. Every entry point reads its keys (tablename,
	 * localwhere, remotewhere, where, order, servicename, resultFields, selectall, index, name)
	 * from here rather than from its own argument.
	 */
	c.d.a.a_2 params; 
	String tableName;
	/**
	 * Filled by loadColumns from each table definition's fieldname and dbType entries, plus a
	 * final rowid entry. It is handed to MobListUtils.readCursorRowTyped so each cursor row can be
	 * read by type.
	 */
	c.d.a.a_2 columns= new c.d.a.a_2();
	/**
	 * Stays an empty string until loadColumns meets an entry whose primary flag is true; when
	 * several entries are flagged, the last one wins.
	 */
	String primaryKey = new String();
	String orderBy;
	/**
	 * fillView compares its listType argument with this value and sends a match to the remote view
	 * path. It starts equal to remoteType.
	 */
	public static int remoteListType=1;
	private static int localType=0;
	private static int remoteType=1;
	/**
	 * Set by selectRemote to the action dictionary just before the request is sent. The response
	 * listeners capture the dictionary at send time, so a later selectRemote that overwrites this
	 * field does not change which success or error lists an earlier request runs.
	 */
	public static com.dd.plist.NSDictionary lastRequest;
	public static int lastCount;
	/**
	 * Created on the first POST select and kept for the app's lifetime. The HurlStack with the TLS
	 * socket factory from that first call is the one this queue keeps; later calls build a new
	 * stack but reuse the queue.
	 */
	private static RequestQueue postQueue;
	/**
	 * Created on the first GET select with Volley's default network stack, not the TLS context
	 * used for POST.
	 */
	private static RequestQueue getQueue;

	/**
	 * Target page that receives row values, __NUMREC__ and record counts; selectRemote and
	 * countRecords return -1 when it is null.
	 */
	DataPageLayout page ;

	/**
	 * Only stores its arguments; no query runs until one of the public methods is called.
	 */
	public ContDBAction(com.dd.plist.NSDictionary dict, DataPageLayout paramPage) {
		params = new c.d.a.a_2(dict);
		page = paramPage;
	}
	
	/**
	 * Used by fillView for remote list types. It picks the loader by page type and hands back the
	 * view's own return value. A RemoteTableView page whose layout or view is missing yields -1,
	 * and so does any other page type.
	 */
	private int selectRemoteView(com.dd.plist.NSDictionary paramMap,DataPageLayout page){
		
		String sql=null;
		String where="";
		
		if (page.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
			RelativeLayout relativeLayout = page.getPageView();
			if(relativeLayout!=null){
			// The list view is looked up under id 255 and cast to MobRecycleView; any other view
			// type under that id throws ClassCastException.
			MobRecycleView recyclerView=(MobRecycleView)relativeLayout.findViewById(255);
			
			if(params.containsKey("remotewhere") && recyclerView!=null){
				where=params.objectForKey("remotewhere").toString();
				// The where text is resolved in a fixed order: against the current page's data,
				// then against this page's data if placeholders remain, then through
				// TemplateResolver. A placeholder the current page cannot fill still gets a second
				// chance from this page.
				if(PageUtils.containsPlaceholder(where)){
					where=PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(),where, null);
				}
				if(PageUtils.containsPlaceholder(where)){
					where=PageUtils.resolveExpression(page.getPageData(),where, null);
				}
				if(TemplateResolver.isDynamic(where)){
					where=TemplateResolver.resolve(where, null);
				}
				// The order text gets the same three-step resolution, but only when the action
				// also has an order key; otherwise null is passed as the sort.
				if(params.containsKey("order")){
				   sql=params.objectForKey("order").toString();
				   if(PageUtils.containsPlaceholder(sql)){
				       sql=PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(),sql, null);
				     }
				   if(PageUtils.containsPlaceholder(sql)){
					   sql=PageUtils.resolveExpression(page.getPageData(),sql, null);
					   }
				   if(TemplateResolver.isDynamic(sql)){
					   sql=TemplateResolver.resolve(sql, null);
				     }
				}
				return recyclerView.loadRemoteRecords(where,sql,page);
		    }
			else if(params.containsKey("order") && recyclerView!=null){
				sql=params.objectForKey("order").toString();
				if(PageUtils.containsPlaceholder(sql)){
					sql=PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(),sql, null);
				}
				if(PageUtils.containsPlaceholder(sql)){
					sql=PageUtils.resolveExpression(page.getPageData(),sql, null);
				}
				if(TemplateResolver.isDynamic(sql)){
					sql=TemplateResolver.resolve(sql, null);
				}
				return recyclerView.loadRemoteRecords("",sql, page);
			}
			else
				return recyclerView.loadRemoteRecords("",null,page);
			}
			}
		else if (page.getPageType().equalsIgnoreCase("RemoteTableView")) {
			RelativeLayout relativeLayout = page.getPageView();
			if(relativeLayout!=null){
				// The table view gets the raw parameter dictionary; no placeholder resolution
				// happens here for this page type.
				MobRemoteDBTableViewV2 tableview=(MobRemoteDBTableViewV2)relativeLayout.findViewById(255);
				if(tableview!=null)
					return tableview.loadRemoteRecords(params);
			}
			
		}
		return -1;
	}

	/**
	 * Reads the table definition for tableName and fills columns and primaryKey; returns false
	 * when the definition is unavailable. Remote tables come from the cached table list and local
	 * ones from the local table definitions. Each entry must be a dictionary whose primary value
	 * is an NSNumber, because the cast and boolValue call run on every entry.
	 */
	private boolean loadColumns(int type) {
		com.dd.plist.NSArray tableDefs;
		if(type==remoteType){
			// Remote column data is refused when the server requires authentication and nobody is
			// logged in, which makes selectRemote and countRecords return -1.
			if(CommMgr.getInstance().isNeedsAuth() && !AppMgr.getInstance().isLoggedIn()){
				return false;
			}
			if(LocalDbManager.getInstance().getCachedTable(tableName) == null){
				return false;
			}

			tableDefs = LocalDbManager.getInstance().getCachedTable(tableName);
		}
		else{

			if(LocalDbManager.getInstance().getTableDef(tableName) == null){
				return false;
			}

			tableDefs = LocalDbManager.getInstance().getTableDef(tableName);
		}

		// A definition array with no backing entries counts as unavailable, the same as a missing
		// definition.
		com.dd.plist.NSObject[] entries = tableDefs.getArray();
		if(entries == null) {

			return false;
		}

		for(int i=0; i<entries.length; i++) {

			com.dd.plist.NSObject propMap = entries[i];
			c.d.a.a_2 dict = new c.d.a.a_2( (com.dd.plist.NSDictionary)propMap );

			columns.t(dict.r("fieldname"), dict.r("dbType"));

			if(((com.dd.plist.NSNumber)dict.objectForKey("primary")).boolValue() == true) {
				primaryKey = dict.r("fieldname");
			}
		}

		// Added after the defined fields so the column map also covers SQLite's implicit rowid
		// column, even though no definition lists it.
		columns.t("rowid", "rowid");

		return true;
	}
	
	/**
	 * Sends a select or record-count request as a form POST to the server's post endpoint and
	 * handles the JSON reply on Volley's callback. ignoreBusy only controls whether rows also go
	 * into page data. On every path, success or failure is reported by running one of the dict's
	 * action lists.
	 */
	private void sendRemoteSelect(final String servicename, String table,  String where, String order,String fields, int offset, final String action,
			final com.dd.plist.NSDictionary dict, final boolean ignoreBusy) {
		
        com.dd.plist.NSDictionary paramDict = new com.dd.plist.NSDictionary();
		
		com.dd.plist.NSString command;
		// RemoteNumRecords maps to the numrec command; every other action name, including
		// RemoteSelect, sends remoteselect.
		if(action.equalsIgnoreCase("RemoteNumRecords")){
			command=new com.dd.plist.NSString("numrec");
		}else
			command = new com.dd.plist.NSString("remoteselect");
		
		paramDict.put("command", command);

		CommMgrUtil comm = CommMgrUtil.getInstance();
		comm.setContext(AppExeMain.getInstance());

		com.dd.plist.NSDictionary dataSet = new com.dd.plist.NSDictionary();

		com.dd.plist.NSString serviceNameValue = new com.dd.plist.NSString(servicename);
		dataSet.put("servicename", serviceNameValue);

		com.dd.plist.NSString d = new com.dd.plist.NSString(comm.getDbName());
		dataSet.put("database", d);

		// The offset travels as a decimal string; selectRemote always passes 0, so paging starts
		// at the first record.
		com.dd.plist.NSString offsetValue = new com.dd.plist.NSString(Integer.toString(offset));
		dataSet.put("offset", offsetValue);

		com.dd.plist.NSString t = new com.dd.plist.NSString(table);
		dataSet.put("table", t);
			

		if(order != null) {
			com.dd.plist.NSString o = new com.dd.plist.NSString(order);
			dataSet.put("order", o);
		}

		if(fields != null) {
			com.dd.plist.NSString f = new com.dd.plist.NSString(fields);
			dataSet.put("fields", f);
		}

		// The where clause is left out entirely when it is null, blank, or the literal NOT_USED,
		// so the server applies no filter.
		if( where != null && !where.equalsIgnoreCase("NOT_USED") && !(where.trim().equalsIgnoreCase("")) ) {

			com.dd.plist.NSString w = new com.dd.plist.NSString(where);
			dataSet.put("where", w);
		}
		

		try {


			// The SSL context uses TLS 1.2 with CertTrustManager over EncodedBlobs.encodedBlobs as
			// its only trust manager. If setting up the context throws, the exception is logged
			// and factory stays null.
			TrustManager[] trustManager = new TrustManager[] {new CertTrustManager(EncodedBlobs.encodedBlobs) };
			SSLSocketFactory factory = null ;
			try {
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, trustManager, null);
				factory = sslContext.getSocketFactory();
			}catch (NoSuchAlgorithmException e) {
				Logger.logException(e);
			} catch (KeyManagementException e) {
				Logger.logException(e);
			}

			HurlStack hurlStack = new HurlStack(null,factory);
			// The queue is created lazily on the first POST and then reused; see the postQueue
			// field about which HurlStack it keeps.
			if(postQueue == null) {
				postQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), hurlStack);
			}
			RequestQueue requestQueue = postQueue;


			StringRequest postRequest = new StringRequest(Request.Method.POST,
					CommMgr.getInstance().llcommUrl+"post",
					new Response.Listener<String>()
					{

						@Override
						public void onResponse(String response) {
							Logger.debug("Answer Of RemoteSelect", response);
							
							try {
								// A reply without a ret string or a retdic object throws here, and
								// the outer catch then runs the error actions.
								JSONObject jObject = new JSONObject(response);

								// get result
								String ret = jObject.getString("ret");

								// get retDic (dictionary)
								JSONObject jObjRetDic = jObject.getJSONObject("retdic");
								int num_records = 0;
								// When the reply carries a count, it is stored in three places:
								// the numrecord preference, the page's record count, and the
								// __NUMREC__ page value. Later templates and views can read any of
								// them.
								if (jObjRetDic!=null && jObjRetDic.has("count")) {
									num_records = jObjRetDic.getInt("count");

									SharedPreferences preferencesTemp=AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0);
									SharedPreferences.Editor editor=preferencesTemp.edit();
									editor.putInt("numrecord", num_records );
									editor.commit();
									
									page.setNumRec(num_records);
									
									com.dd.plist.NSNumber numresValue = new com.dd.plist.NSNumber(num_records);
									page.putPageData("__NUMREC__",numresValue);
								}
								
								int numOfLoadedRecords =0;
								// This is a substring test on the raw reply text, not a key
								// lookup. If it matches but retdic holds no rows array,
								// getJSONArray throws and the catch runs the error actions.
								if (response.contains("rows")){
									JSONArray jRows = jObjRetDic.getJSONArray("rows");
									
									numOfLoadedRecords=jRows.length();
									
									// Only RemoteSelect copies rows into the page; for
									// RemoteNumRecords the rows are counted but their values are
									// dropped.
									if(action.equalsIgnoreCase("RemoteSelect")){
										// Every row writes the same keys, so after the loop the
										// page holds the last row's values. The detectRecords
										// actions run once per row, each time with that row's
										// values in place.
										for(int f=0;f<numOfLoadedRecords;f++)
										{
											JSONObject jRow = (JSONObject) jRows.get(f);
											com.dd.plist.NSDictionary rowDict = CommMgrUtil.jsonToMap(jRow);
									
											for(String key : rowDict.allKeys()) {
												page.putDbData(key, rowDict.objectForKey(key));
											}
											// With ignoreBusy set, a row reaches only the page's
											// db data; its page data keeps its earlier values.
											if(!ignoreBusy) {
											for(String key : rowDict.allKeys()) {
												page.putPageData(key, rowDict.objectForKey(key));
											}
											}
											
											if(dict.containsKey("detectRecords")==true)
											{
												// detectRecords runs from a clone of the action
												// dictionary; the resolved params are written into
												// that clone's entries.
												com.dd.plist.NSDictionary newDict = dict.clone();
												try {
													
													// resolve page data references in the detectRecords params
													com.dd.plist.NSArray paramArray=(com.dd.plist.NSArray) newDict.objectForKey("detectRecords");
													
													// For each detectRecords entry that has params,
													// every param value is resolved against page data
													// and then through TemplateResolver. A nested record
													// dictionary has each of its values resolved on its
													// own and is stored back before the other keys are
													// handled.
													for(int ii=0;ii<paramArray.count();ii++)
													{
														com.dd.plist.NSDictionary p = (com.dd.plist.NSDictionary) paramArray.objectAtIndex(ii);
														if(p.containsKey("params")==true)
														{
															com.dd.plist.NSDictionary pp = (com.dd.plist.NSDictionary) p.objectForKey("params");
															c.d.a.a_2 par=new c.d.a.a_2(pp);
															String[] paramKeys=pp.allKeys();
															
															for(String paramKey : paramKeys) {
																if(paramKey.equalsIgnoreCase("record"))
																{
																	com.dd.plist.NSDictionary dd = (com.dd.plist.NSDictionary) pp.objectForKey("record");
																	c.d.a.a_2 d=new c.d.a.a_2(dd);
																	
																	String[] dKeys=dd.allKeys();
									 
																	for(String dKey : dKeys) {
																		String value2 = d.r(dKey);
																		if(value2!=null)
																		{
																			if(PageUtils.containsPlaceholder(value2))
																				value2=PageUtils.resolveExpression(page.getPageData(), value2, null);
																			if(TemplateResolver.isDynamic(value2)) 
																				value2=TemplateResolver.resolve(value2, null);
																		}
																		d.t(dKey, value2);
																	}																
																	
																	par.put("record", d.clone());
																}																

																String value = par.r(paramKey);
																if(value!=null)
																{
																	if(PageUtils.containsPlaceholder(value))
																		value=PageUtils.resolveExpression(page.getPageData(),value, null);
																	
																	if(TemplateResolver.isDynamic(value)) 
																		value=TemplateResolver.resolve(value, null);
																	
																}
																par.t(paramKey,value);					
															}
															// The resolved copy replaces params inside newDict's
															// detectRecords entry, which is the array run just
															// below.
															p.put("params", par.clone());	
														}
													}
												}
												catch (Exception e) {
													Logger.logException(e);
												}	
												// An exception during resolution is only logged; the
												// detectRecords actions still run with whatever was
												// resolved before the failure.
												com.dd.plist.NSArray detectRecords = (com.dd.plist.NSArray) newDict.objectForKey("detectRecords");
												if(detectRecords != null)
													new ActionRunner(detectRecords).runAll();
											}
										}
									}
								}

								
								// ACK with no loaded rows counts as failure for RemoteSelect and
								// runs the error list. For RemoteNumRecords any ACK runs the
								// success list, even with a count of 0.
								if(ret.equalsIgnoreCase("ACK"))
								{
									
									if(action.equalsIgnoreCase("RemoteSelect") && numOfLoadedRecords<=0){
										
										new ActionRunner((com.dd.plist.NSArray)dict.objectForKey("error")).runAll();
										
									}else{
										
										com.dd.plist.NSArray array = (com.dd.plist.NSArray)dict.objectForKey("success");
										new ActionRunner(array).runAll();
									}

								}
								else if(ret.equalsIgnoreCase("NACK"))
								{

									// NACK with code DOWNTIME_ERROR shows the server's msg in an
									// alert and returns without running the error actions. Any
									// other NACK copies error_message, when present, into
									// TemplateResolver.lastResult before the error list runs. A
									// ret that is neither ACK nor NACK runs no action list.
									if(jObjRetDic.has("code")){
										String Code=jObjRetDic.getString("code");
										if(Code.equalsIgnoreCase("DOWNTIME_ERROR")){
											String Message=jObjRetDic.getString("msg");

											new MobAlertDialog(AppMgr.getInstance().getContext(),"Error!!",Message).show();
											return;
										}
										else {

											if(jObjRetDic.has("error_message")){
												String ErrorMessage= jObjRetDic.getString("error_message");
												TemplateResolver.lastResult=ErrorMessage;
											}

											com.dd.plist.NSArray array = (com.dd.plist.NSArray)dict.objectForKey("error");
											new ActionRunner(array).runAll();
										}
									}else {

										if(jObjRetDic.has("error_message")){
											String ErrorMessage= jObjRetDic.getString("error_message");
											TemplateResolver.lastResult=ErrorMessage;
										}

										com.dd.plist.NSArray array = (com.dd.plist.NSArray)dict.objectForKey("error");
										new ActionRunner(array).runAll();

									}
								}


							}
							catch(Exception e){
								// Any exception from parsing or from the branches above is logged
								// and reported through the error list.
								Logger.logException(e);
								com.dd.plist.NSArray array = (com.dd.plist.NSArray)dict.objectForKey("error");
								new ActionRunner(array).runAll();
							}


						}
					},
					new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error) {
							// The message only goes to the log; every network failure runs the
							// same error actions. For example, a 401 reply logs the error's text
							// followed by "Please login again". A failure that has no HTTP
							// response and is neither a timeout nor a connection error logs
							// "Unknown error".
							String message = "Unknown error";
							if (error.networkResponse == null) {
								if (error.getClass().equals(TimeoutError.class)) {
									message = "Request timeout";
								} else if (error.getClass().equals(NoConnectionError.class)) {
									message = "Failed to connect server";
								}
							} else {
								if (error.networkResponse.statusCode==404) {
									message = "Resource not found";
								} else if (error.networkResponse.statusCode==401) {
									message =error+" Please login again";
								} else if (error.networkResponse.statusCode==400) {
									message =error+" Check your inputs";
								} else if (error.networkResponse.statusCode==500) {
									message =error+" Something is getting wrong";
								}
							}
							Logger.info("Volley Error", message);

							com.dd.plist.NSArray array = (com.dd.plist.NSArray)dict.objectForKey("error");
							new ActionRunner(array).runAll();
							
						}
					})
			{

				@Override
				public String getBodyContentType() {
					return "application/x-www-form-urlencoded";
				}
				@Override
				protected Map<String, String> getParams() {
				    Map<String, String> params = new HashMap<>();
				    params.put("llcommand" ,"sndmsg");
				    params.put("ak" ,AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""));
				    params.put("command" ,((com.dd.plist.NSString)paramDict.objectForKey("command")).toString());
				    params.put("version",AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
				    params.put("os", "android");
				
					try {
					    params.put("dataset",(comm.toJson(dataSet)).toString());
					
					} catch (JSONException e) {
						Logger.logException(e);
					}
					params.put("project_id",AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid",""));



					Map<String, String> payload = CryptoUtils.getInstance().encryptParams(params);

					// only the keys are logged, the payload carries the access key
					Logger.debug("Remote select payload", ""+(payload != null ? payload.keySet() : null));

					return payload;
				}
			};

			// A 55000 ms timeout with 0 retries and a backoff multiplier of 1.0 means a single
			// attempt. When it times out, the error listener logs "Request timeout" and runs the
			// error actions.
			postRequest.setShouldCache(false);
			postRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1.0F));

			requestQueue.add(postRequest);

		}catch (Exception e){
			// An exception while building or queuing the request is only logged. No action list
			// runs, so a caller that already got 3 hears nothing further.
			Logger.logException(e);
		}




	}

	/**
	 * Older-server variant of sendRemoteSelect. It always sends remoteselect as a GET whose fields
	 * sit in the URL query string, without CryptoUtils and without the custom TLS context. Here
	 * the stored record count is the number of rows returned, not a server-side count, and rows
	 * always go into both db and page data.
	 */
	private void sendRemoteSelectGet(final String servicename, String table,  String where, String order,String fields, int offset, final String action,
			final com.dd.plist.NSDictionary dict) {
		
		com.dd.plist.NSDictionary paramDict = new com.dd.plist.NSDictionary();
		
		com.dd.plist.NSString command = new com.dd.plist.NSString("remoteselect");
		paramDict.put("command", command);

		CommMgrUtil comm = CommMgrUtil.getInstance();
		comm.setContext(AppExeMain.getInstance());

		com.dd.plist.NSDictionary dataSet = new com.dd.plist.NSDictionary();

		com.dd.plist.NSString serviceNameValue = new com.dd.plist.NSString(servicename);
		dataSet.put("servicename", serviceNameValue);

		com.dd.plist.NSString d = new com.dd.plist.NSString(comm.getDbName());
		dataSet.put("database", d);

		com.dd.plist.NSString offsetValue = new com.dd.plist.NSString(Integer.toString(offset));
		dataSet.put("offset", offsetValue);

		com.dd.plist.NSString t = new com.dd.plist.NSString(table);
		dataSet.put("table", t);

		if(order != null) {
			com.dd.plist.NSString o = new com.dd.plist.NSString(order);
			dataSet.put("order", o);
		}

		if(fields != null) {
			com.dd.plist.NSString f = new com.dd.plist.NSString(fields);
			dataSet.put("fields", f);
		}

		if( where != null && !where.equalsIgnoreCase("NOT_USED") && !(where.trim().equalsIgnoreCase("")) ) {

			com.dd.plist.NSString w = new com.dd.plist.NSString(where);
			dataSet.put("where", w);
		}

		// ContentValues holds the same fields the POST variant sends; the order of pairs in the
		// URL follows its key iteration, not the order of these put calls.
		ContentValues postData = new ContentValues();
		postData.put("llcommand" ,"sndmsg");
		postData.put("ak" ,AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""));
		postData.put("command" ,((com.dd.plist.NSString)paramDict.objectForKey("command")).toString());
		postData.put("version",AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
		postData.put("os", "android");
		try {
			postData.put("dataset",(comm.toJson(dataSet)).toString());

		} catch (JSONException e) {
			Logger.logException(e);
		}
		postData.put("project_id",AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid",""));

		StringBuilder result = new StringBuilder();

		// Each pair is URL-encoded as UTF-8 and prefixed with "&". For example, os and android
		// become "&os=android", and the leading "&" of the whole string is cut off below.
		for (Object key:postData.keySet()) {

			try
			{
				String fullKey = URLEncoder.encode(key.toString(), "UTF-8");
				String fullValue = URLEncoder.encode(postData.get(key.toString()).toString(), "UTF-8");
				result.append("&").append(fullKey).append("=").append(fullValue);
			}
			catch (UnsupportedEncodingException ex)
			{

			}
		}
		try {
			// The query string is added to the server's base URL with "?"; a malformed result is
			// only logged.
			remoteUrl=new URL(CommMgr.getInstance().llcommUrl+"?"+(result.toString()).substring(1,result.length()));
		} catch (MalformedURLException e) {
			Logger.logException(e);
		}


		
		// Created lazily once and shared by every GET select.
		if(getQueue == null) {
			getQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());
		}
		RequestQueue requestQueue = getQueue;
		
		StringRequest postRequest = new StringRequest(Request.Method.GET,
				remoteUrl.toString(), 
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response) {
						Logger.debug("Answer Of RemoteSelect", response);
						
						try {
							JSONObject jObject = new JSONObject(response);

							// get result
							String ret = jObject.getString("ret");

							// get retDic (dictionary)
							JSONObject jObjRetDic = jObject.getJSONObject("retdic");

							int numOfLoadedRecords =0;
							// The count saved here is jRows.length(). For example, a reply holding
							// 20 of 500 matching rows stores 20 in numrecord, in the page's record
							// count and in __NUMREC__.
							if (response.contains("rows")){
								JSONArray jRows = jObjRetDic.getJSONArray("rows");
								numOfLoadedRecords=jRows.length();
								
								SharedPreferences preferenceNumrec=AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0);
								SharedPreferences.Editor editor=preferenceNumrec.edit();
								editor.putInt("numrecord", numOfLoadedRecords );
								editor.commit();
								
								page.setNumRec(numOfLoadedRecords);
								
								com.dd.plist.NSNumber numresValue = new com.dd.plist.NSNumber(numOfLoadedRecords);
								page.putPageData("__NUMREC__",numresValue);
								
								if(action.equalsIgnoreCase("RemoteSelect")){
									for(int f=0;f<numOfLoadedRecords;f++)
									{
										JSONObject jRow =(JSONObject) jRows.get(f);
										com.dd.plist.NSDictionary rowDict = CommMgrUtil.jsonToMap(jRow);
								
										// Unlike the POST variant, every row is written to both db
										// data and page data regardless of any busy flag, and
										// later rows overwrite earlier ones.
										for(String key : rowDict.allKeys()) {
											page.putDbData(key, rowDict.objectForKey(key));
											page.putPageData(key, rowDict.objectForKey(key));
										}
										// Same per-row detectRecords resolution as the POST
										// variant, with one added step for name/value params.
										if(dict.containsKey("detectRecords")==true)
										{
											com.dd.plist.NSDictionary newDict = dict.clone();
											try {
												
												// resolve page data references in the detectRecords params
												com.dd.plist.NSArray paramArray=(com.dd.plist.NSArray) newDict.objectForKey("detectRecords");
												
												for(int ii=0;ii<paramArray.count();ii++)
												{
													com.dd.plist.NSDictionary p = (com.dd.plist.NSDictionary) paramArray.objectAtIndex(ii);
													if(p.containsKey("params")==true)
													{
														com.dd.plist.NSDictionary pp = (com.dd.plist.NSDictionary) p.objectForKey("params");
														c.d.a.a_2 par=new c.d.a.a_2(pp);
														String[] paramKeys=pp.allKeys();
														
														for(String paramKey : paramKeys) {
															if(paramKey.equalsIgnoreCase("record"))
															{
																com.dd.plist.NSDictionary dd = (com.dd.plist.NSDictionary) pp.objectForKey("record");
																c.d.a.a_2 d=new c.d.a.a_2(dd);
																
																String[] dKeys=dd.allKeys();
								 
																for(String dKey : dKeys) {
																	String value2 = d.r(dKey);
																	if(value2!=null)
																	{
																		if(PageUtils.containsPlaceholder(value2))
																			value2=PageUtils.resolveExpression(page.getPageData(), value2, null);
																		if(TemplateResolver.isDynamic(value2)) 
																			value2=TemplateResolver.resolve(value2, null);
																	}
																	d.t(dKey, value2);
																}																
																par.put("record", d.clone());
															}
															
															String value = par.r(paramKey);
															if(value!=null)
															{
																if(PageUtils.containsPlaceholder(value))
																	value=PageUtils.resolveExpression(page.getPageData(),value, null);
																
																if(TemplateResolver.isDynamic(value)) 
																	value=TemplateResolver.resolve(value, null);
																
																// a name/value pair is also stored on the current page
																if((org.apache.commons.lang3.ArrayUtils.contains(paramKeys, "name") && org.apache.commons.lang3.ArrayUtils.contains(paramKeys, "value")) && paramKey.equalsIgnoreCase("value")){
																	PageUtils.getCurrentPage().putDbData(par.r("name"),new com.dd.plist.NSString(value));
																	PageUtils.getCurrentPage().putPageData(par.r("name"),new com.dd.plist.NSString(value));
																	PageUtils.getCurrentPage().putUpdatedData(par.r("name"),new com.dd.plist.NSString(value));
																}
															}
															par.t(paramKey,value);							
														}
														p.put("params", par.clone());	
													}
												}
											}
											catch (Exception e) {
												Logger.logException(e);
											}	
											com.dd.plist.NSArray detectRecords = (com.dd.plist.NSArray) newDict.objectForKey("detectRecords");
											if(detectRecords != null)
												new ActionRunner(detectRecords).runAll();
										}
				
									}
								}
							}
							
							if(ret.equalsIgnoreCase("ACK"))
							{
								if(action.equalsIgnoreCase("RemoteSelect") && numOfLoadedRecords<=0){
									
									new ActionRunner((com.dd.plist.NSArray)dict.objectForKey("error")).runAll();
									
								}else{
									
									com.dd.plist.NSArray array = (com.dd.plist.NSArray)dict.objectForKey("success");
									new ActionRunner(array).runAll();
								}
								

							}
							else if(ret.equalsIgnoreCase("NACK"))
							{

								if(jObjRetDic.has("code")){
									String Code=jObjRetDic.getString("code");
									// Same NACK handling as the POST variant: a downtime alert
									// runs no actions, and other NACKs set
									// TemplateResolver.lastResult before running the error list.
									if(Code.equalsIgnoreCase("DOWNTIME_ERROR")){
										String Message=jObjRetDic.getString("msg");
										new MobAlertDialog(AppMgr.getInstance().getContext(),"Error!!",Message).show();

										return;
									}else {
										if(jObjRetDic.has("error_message")){
											String ErrorMessage= jObjRetDic.getString("error_message");
											TemplateResolver.lastResult=ErrorMessage;
										}
										com.dd.plist.NSArray array = (com.dd.plist.NSArray)dict.objectForKey("error");
										new ActionRunner(array).runAll();
									}
								}else {
									if(jObjRetDic.has("error_message")){
										String ErrorMessage= jObjRetDic.getString("error_message");

										TemplateResolver.lastResult=ErrorMessage;
									}
									com.dd.plist.NSArray array = (com.dd.plist.NSArray)dict.objectForKey("error");
									new ActionRunner(array).runAll();

								}
							}
						}
						catch(Exception e){
							Logger.logException(e);
							com.dd.plist.NSArray array = (com.dd.plist.NSArray)dict.objectForKey("error");
							new ActionRunner(array).runAll();
						}
						

					}
				}, 
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						String message = "Unknown error";
						if (error.networkResponse == null) {
							if (error.getClass().equals(TimeoutError.class)) {
								message = "Request timeout";
							} else if (error.getClass().equals(NoConnectionError.class)) {
								message = "Failed to connect server";
							}
						} else {
							// The error body is parsed as JSON with status and message keys. If it
							// is not JSON, or either key is missing, the JSONException is logged
							// and the message stays "Unknown error", whatever the status code.
							String result = new String(error.networkResponse.data);
							try {
								JSONObject response = new JSONObject(result);
								response.getString("status");
								String msg = response.getString("message");

								if (error.networkResponse.statusCode==404) {
									message = "Resource not found";
								} else if (error.networkResponse.statusCode==401) {
									message =msg+" Please login again";
								} else if (error.networkResponse.statusCode==400) {
									message =msg+" Check your inputs";
								} else if (error.networkResponse.statusCode==500) {
									message =msg+" Something is getting wrong";
								}
							} catch (JSONException e) {
								Logger.logException(e);
							}
						}
						Logger.info("Volley Error", message);
						error.printStackTrace();
						
						// Whatever the cause, network failures end by running the error actions.
						com.dd.plist.NSArray array = (com.dd.plist.NSArray)dict.objectForKey("error");
						new ActionRunner(array).runAll();
						
					}
				});

		postRequest.setShouldCache(false);
		postRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1.0F));

		requestQueue.add(postRequest);

	}

	/**
	 * Reloads the view that belongs to the page. Remote list types go to selectRemoteView; other
	 * values pick a local loader from the page type. Returns the loader's result, 1 for a handled
	 * scroll view, or -1 when no matching page type or view is found.
	 */
	public int fillView(com.dd.plist.NSDictionary paramMap,DataPageLayout page,int listType) {
		
		if(listType==remoteListType){
			return selectRemoteView(paramMap,page);
		}
		
		
		if (page.getPageType().equalsIgnoreCase("DbTableViewList")) {
			RelativeLayout relativeLayout = page.getPageView();
			if(relativeLayout!=null){
				// The view under id 255 is cast to the local recycler type and gets both the raw
				// parameters and the page.
				MObDBRecyclerView recyclerView=(MObDBRecyclerView)relativeLayout.findViewById(255);
				if(recyclerView!=null)
					return recyclerView.loadLocalRecords(params,page);
			}
		}
		else if (page.getPageType().equalsIgnoreCase("DbTableView")) {
			RelativeLayout relativeLayout = page.getPageView();
			if(relativeLayout!=null){
				LocalDBListView localDBListView=(LocalDBListView)relativeLayout.findViewById(255);
				if(localDBListView!=null)
					return localDBListView.loadLocalRecords(params);
			}
			
		}
		else if(page.getPageType().equalsIgnoreCase("ScrollView")) {

			// On a scroll view, the named combo box or tile list is reloaded with a resolved
			// filter and sort.
			RelativeLayout parentLayout = page.getPageView();
			if(parentLayout != null) {
				String where = null;
				String order = null;

				try {
					// localwhere is optional; without it where stays null and the control loads
					// all rows.
					if(params.containsKey("localwhere")) {
						where = params.objectForKey("localwhere").toString();
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}

				// The where text is resolved against this page's data, while the order text below
				// is resolved against the current page's data. Order also skips the
				// TemplateResolver step.
				if(PageUtils.containsPlaceholder(where)) {
					where = PageUtils.resolveExpression(page.getPageData(), where, null);
				}

				if(TemplateResolver.isDynamic(where)) {
					where = TemplateResolver.resolve(where, null);
				}

				if(params.containsKey("order")) {
					order  = PageUtils.getStringValue(params,"order");
				}

				if(PageUtils.containsPlaceholder(order)) {
					order = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), order, null);
				}
	
				
				if(params.containsKey("name")) {
					
					// The view is found through the id PageUtils maps from the name. Class checks
					// use exact equality, so a subclass of one of these controls falls through to
					// -1.
					View uiPart = parentLayout.findViewById( PageUtils.getViewId(PageUtils.getStringValue(params, "name")) );

					if(uiPart != null && uiPart.getClass().equals(MobComboBox.class)) {
						return ( (MobComboBox)uiPart ).refreshItems(where, order, null, false);
					}
					else if(uiPart != null && uiPart.getClass().equals(MobEditableComboBox.class)) {
						return ( (MobEditableComboBox)uiPart ).reloadItems(where, order);
					}
					else if(uiPart != null && uiPart.getClass().equals(MobTileList.class)) {
						((MobTileList)uiPart ).loadItems(where);
					}
					else {
						return -1;
					}
				}
				// Also reached when the action names no control, so nothing is reloaded but 1 is
				// returned.
				return 1;
			}
		}

		return -1;
	}
	
	

	/**
	 * Counts records for the action's table. Without a servicename it counts rows synchronously in
	 * the local database and returns 1. Otherwise it asks the server and returns 3, reporting the
	 * outcome through the ActionMgr callback registered under a generated key. The dict argument
	 * is used only for that callback.
	 */
	public int countRecords(com.dd.plist.NSDictionary dict) {

		c.d.a.a_2 paramDict = new c.d.a.a_2(params);

		if(page == null) {
			return -1;
		}

		String servicename = null;
		// "DataBase" means the records are counted in the local database
		if(paramDict.containsKey("servicename")) {
			servicename = paramDict.r("servicename");
		} else {
			servicename = "DataBase";
		}

		String where = null;
		try {
			where = paramDict.r("localwhere");
			// A localwhere of exactly one space, or any exception while reading it, leaves where
			// null so every row is counted.
			if(where.equalsIgnoreCase(" ")){
				where = null;
			}

		} catch (Exception e){
			where = null;
		}

		tableName = paramDict.r("tablename");


		if(tableName == null) {
			return -1;
		}
		if(paramDict.containsKey("order") ) {
			orderBy = paramDict.r("order");
		}


		// Only the local path uses this resolved where; the remote path below reads remotewhere
		// instead.
		if(where != null && PageUtils.containsPlaceholder(where)) {
			com.dd.plist.NSDictionary pageData = page.getPageData();

			if(pageData == null) {
				return -1;
			}

			where = DBListView.resolveWhere(where, pageData);
		}
		
		if(servicename.equalsIgnoreCase("DataBase") ) { // get it from the local database
					
			// The local database must already be open; only the query failures below trigger a
			// reopen.
			if(!LocalDbManager.getInstance().isOpen() ) {
				return -1; 
			} 
			// Here loadColumns mainly confirms that a local table definition exists; the count
			// itself does not read columns.
			if(!loadColumns(localType)) {
				return -1; 
			}
			Cursor cursor=null;
			try {

				// An IllegalStateException from the query reopens the database once and retries;
				// if the retry fails, the count fails with -1.
				cursor = LocalDbManager.getInstance().query(tableName, null, where, null, null, null, orderBy);
	
			} catch(IllegalStateException ex) {
				
				try {

					LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
					cursor = LocalDbManager.getInstance().query(tableName, null, where, null, null, null, orderBy);
		
				} catch (Exception e) {
					return -1;
				}

			}

			if(cursor == null) {
				return -1; 
			}

			// Only the row count is needed, so the cursor is closed at once. The count is
			// published the same three ways as the remote counts: page record count, __NUMREC__
			// and the numrecord preference.
			int numrec = cursor.getCount();
			cursor.close();

			page.setNumRec(numrec);



			com.dd.plist.NSNumber numresValue = new com.dd.plist.NSNumber(numrec);

			page.putPageData("__NUMREC__",numresValue);
			
			
			SharedPreferences sharedPreferences=AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0);
			SharedPreferences.Editor editor=sharedPreferences.edit();
			editor.putInt("numrecord", numrec );
			editor.commit();
			
			
			Logger.trace("dbdebug","dbmgr.java numrec record tablename: " + tableName);
			Logger.trace("dbdebug","dbmgr.java numrec record where: " + where);

			
			if(numrec < 0) {
				return -1;
			}
		
		return 1;

		} else {

			String whereIfRemote = paramDict.r("remotewhere");
			
			
			// The remote where uses PageUtils.evaluateExpression against page data, not the
			// resolveExpression used by selectRemote, and then TemplateResolver with page data.
			if(PageUtils.containsPlaceholder(whereIfRemote)) {

				if(page.getPageData() == null) {
					return -1;
				}

				whereIfRemote = PageUtils.evaluateExpression(page.getPageData(), whereIfRemote, null,false);
				Logger.debug("dbdebug", "remote select where condition data2 : " + whereIfRemote);

			}
			
			if (TemplateResolver.isDynamic(whereIfRemote)) {
				whereIfRemote=TemplateResolver.resolve(whereIfRemote, page.getPageData());
			}
			
			
			if(loadColumns(remoteType)==false)
				return -1;
			
			
			// Two keys are generated. number identifies the action's callback in ActionMgr, where
			// the dict actions are also registered. recordNumber identifies the database listener
			// that CommMgr calls back with the count.
			String number=CommMgr.getInstance().getCallbacks().generateRequestKey(1);
			
			RemoteActionsCallback remoteActionsCallback=new RemoteActionsCallback(){
				@Override
				public void commMgrCallback(CommServerHandler.CommResult nack) {
					ActionMgr.getInstance().onCommCallback(nack);
				}
				};
				 
				// The callback simply forwards to ActionMgr.onCommCallback, which is what
				// sendResult calls directly below.
				ActionMgr.getInstance().registerRemoteCallback(remoteActionsCallback,number);
				
				if(dict!=null)
					ActionMgr.getInstance().registerCallbackAction(dict,number);
				
				final String requestKey=number;
				RemoteDBCallBackListener listener=new RemoteDBCallBackListener()
				{
					@Override
					public void onSuccess(int count) 
					{
						SharedPreferences sharedPreferences=AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0);
						SharedPreferences.Editor editor=sharedPreferences.edit();
						editor.putInt("numrecord", count);
						editor.commit();
						
						// The server count is published the same way as the local count before the
						// result is reported.
						page.setNumRec(count);
						com.dd.plist.NSNumber numresValue = new com.dd.plist.NSNumber(count);
						page.putPageData("__NUMREC__",numresValue);
						// A negative count is reported as failure and any other count as success,
						// both under the action's key so the registered dict actions can react.
						if(count<0){
							sendResult(false,requestKey);
						} else {
							sendResult(true,requestKey);
						}
					}
					@Override
					public void OnErrorCallback(CommServerHandler.CommResult nack) {
						sendResult(false,requestKey);
					}
					@Override
					public void onRowsResult(JSONArray response) {}
				};
				String recordNumber=CommMgr.getInstance().getCallbacks().generateRequestKey(10);
				CommMgr.getInstance().getCallbacks().registerDbCallback(listener, recordNumber);
						
				CommMgr.getInstance().getNumberOfRecords(servicename, tableName, whereIfRemote, recordNumber, null, 3);
				
				// The count arrives later through the listener, so 3 only means the request was
				// issued.
				return 3;	
		}

	}

	/**
	 * Runs a local query and copies each row into the page. It returns 1 when at least one row was
	 * read and nothing failed, and -1 when there is no table name, the page data is needed but
	 * missing, the database is closed, the definition is missing, the query fails, or no rows
	 * match.
	 */
	public int selectLocal(com.dd.plist.NSDictionary dict) {

		c.d.a.a_2 paramDict = new c.d.a.a_2(params);

		int result=-1;
		// ret collects failures so the raw and resolved where clauses are both logged before the
		// method gives up below.
		int ret= page == null ? -1 : 1;
		String where = paramDict.r("localwhere");
		tableName = paramDict.r("tablename");

		if(tableName == null) {
			ret= -1;
		}
		Logger.info("localdb","raw where " + tableName + " " + where);
		if(paramDict.containsKey("order") ) {
			orderBy = paramDict.r("order");
		}

		// Placeholders are filled from this page's data, then TemplateResolver runs with no extra
		// data.
		if(PageUtils.containsPlaceholder(where)) {
			com.dd.plist.NSDictionary pageData = page.getPageData();

			if(pageData !=null) {
				where = PageUtils.resolveExpression(page.getPageData(), where, null);
			} else {
				ret= -1;
			}
		}
		if(where!=null &&TemplateResolver.isDynamic(where)) {
			where=TemplateResolver.resolve(where, null);
		}

		Logger.info("localdb","local SELECT where " +tableName + " "+where);
		if(ret ==-1){
			return -1;
		}

		if(LocalDbManager.getInstance().isOpen()==false){
			return -1;
		}
		if(loadColumns(localType)==false){
			return -1;
		}

		// Gather the result field names

		String[] queries = null;

		// The flag tells readCursorRowTyped whether the table is a remote one; if the check
		// throws, it stays false.
		boolean isRemote=false;
		try {
			isRemote=LocalDbManager.getInstance().isRemoteTable(tableName);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {

			String selectall = null;
			if(paramDict.containsKey("selectall")) {
				selectall = paramDict.r("selectall");
			}
			// When selectall is "true" in any letter case, or resultFields is absent or empty,
			// queries stays null and every column is read. Otherwise the projection lists each
			// entry's fieldname in order, and an entry without fieldname leaves its slot null.
			if(selectall == null || !selectall.equalsIgnoreCase("true")) {
				{
					com.dd.plist.NSArray resultFields = null;
					if(paramDict.containsKey("resultFields")) 
						resultFields = (com.dd.plist.NSArray) paramDict.objectForKey("resultFields");
					if(resultFields != null && ((resultFields).count() > 0)) {

						queries=new String [resultFields.count()];
						for(int i =0; i < resultFields.count(); ++i) 
						{
							try {
								com.dd.plist.NSDictionary entry= (com.dd.plist.NSDictionary) resultFields.objectAtIndex(i);
								if(entry != null) {
									if (!entry.containsKey("fieldname"))
										continue;

									queries[i] = entry.objectForKey("fieldname").toString();
								}
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		Cursor cursor=null;
		try {
			// An IllegalStateException reopens the database once and retries; an SQLException
			// returns -1 without retrying.
			cursor = LocalDbManager.getInstance().query(tableName, queries, where, null, null, null, orderBy);
		} catch(IllegalStateException ex) {

			try {

				LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
				cursor = LocalDbManager.getInstance().query(tableName, queries, where, null, null, null, orderBy);
			} catch (Exception e ) {
				Logger.debug("localdb","localDatabaseSelect " +"SELECT * FROM "+tableName+" WHERE "+where+" ' result CRASHED");
				Logger.logException(e);
				return -1;
			}
		} catch(android.database.SQLException ex) {
			return -1;
		}

		if(cursor !=null && cursor.getCount()>0) {

			// Every row is read with the typed column map, the primary key and the remote flag,
			// then written to db and page data. Later rows overwrite earlier ones, so the page
			// ends up holding the last row.
			cursor.moveToFirst();
			do {
				
				com.dd.plist.NSDictionary resultDict = new com.dd.plist.NSDictionary();
				resultDict= MobListUtils.readCursorRowTyped(cursor, columns,primaryKey,isRemote);

				for(String key : resultDict.allKeys()) {
					page.putDbData(key, resultDict.objectForKey(key));
					page.putPageData(key, resultDict.objectForKey(key));
				}

				// The detectRecords actions run once per row, with params resolved against the
				// page data of that row, as in the remote selects.
				if(dict.containsKey("detectRecords")==true)
				{
					com.dd.plist.NSDictionary newDict = dict.clone();
					try {

						// resolve page data references in the detectRecords params
						com.dd.plist.NSArray paramArray=(com.dd.plist.NSArray) newDict.objectForKey("detectRecords");

						for(int ii=0;ii<paramArray.count();ii++)
						{
							com.dd.plist.NSDictionary p = (com.dd.plist.NSDictionary) paramArray.objectAtIndex(ii);
							if(p.containsKey("params")==true)
							{
								com.dd.plist.NSDictionary pp = (com.dd.plist.NSDictionary) p.objectForKey("params");
								c.d.a.a_2 par=new c.d.a.a_2(pp);
								String[] paramKeys=pp.allKeys();
							
								
								for(String paramKey : paramKeys) {
									if(paramKey.equalsIgnoreCase("record"))
									{
										com.dd.plist.NSDictionary dd = (com.dd.plist.NSDictionary) pp.objectForKey("record");
										c.d.a.a_2 d=new c.d.a.a_2(dd);
										
										String[] dKeys=dd.allKeys();
		 
										for(String dKey : dKeys) {
											String value2 = d.r(dKey);

											if(value2!=null)
											{
												if(PageUtils.containsPlaceholder(value2))
													value2=PageUtils.resolveExpression(page.getPageData(), value2, null);
												if(TemplateResolver.isDynamic(value2)) 
													value2=TemplateResolver.resolve(value2, null);
											}
											d.t(dKey, value2);
										}
										
									
										par.put("record", d.clone());
										
									}

									String value = par.r(paramKey);
									if(value!=null)
									{
										if(PageUtils.containsPlaceholder(value))
											value=PageUtils.resolveExpression(page.getPageData(),value, null);
										if(TemplateResolver.isDynamic(value)) 
											value=TemplateResolver.resolve(value, null);
									}
									par.t(paramKey,value);								
								
								}

								p.put("params", par.clone());
								
							}

							if(!AppMgr.getInstance().getProjectName().contains("clienta") && !AppMgr.getInstance().getProjectName().contains("CLIENTB") && !AppMgr.getInstance().getProjectName().toLowerCase().contains("clientc") && !AppMgr.getInstance().getProjectName().contains("localdbtest28") )
							{
								AppMgr.getInstance().getProjectName().contains("CLIENTD");
							}
						}

					}
					catch (Exception e) {
						Logger.logException(e);
					}	
					com.dd.plist.NSArray detectRecords = (com.dd.plist.NSArray) newDict.objectForKey("detectRecords");
					if(detectRecords != null)
						new ActionRunner(detectRecords).runAll();
				}

			}
			while (cursor.moveToNext());
			// result only takes ret when at least one row was read; an empty result keeps -1.
			result= ret;
		} else {
			Logger.debug("localdb","localDatabaseSelect " +"SELECT * FROM "+ tableName+ " WHERE "+where+" cursor is null");
		}
		
		try {
			// If the query returned null, close throws; the catch only logs it.
			cursor.close();


		}catch (Exception e){
			Logger.debug("Error in catch block",""+e);
		}
		Logger.info("localdb", "localDatabaseSelect : table name " + tableName +" data ");

		// Logs the page data after all rows have been written.
		page.logPageData("localdb");


		return result;

	}

	/**
	 * Sends a remote select or remote count and returns 3 once the request is queued. Checks that
	 * fail before sending return -1 at once. It needs a logged-in user, a page, servicename and
	 * tablename, and the remote columns that loadColumns provides. The outcome is reported later
	 * by running the success or error actions from dict.
	 */
	public int selectRemote( final com.dd.plist.NSDictionary dict, com.dd.plist.NSString commandName, boolean ignoreBusy) {
		if (AppMgr.getInstance().isLoggedIn()==false)
		{
			return -1;
		}
		
		// dict is published as lastRequest, and that static field is what is passed on to the send
		// methods.
		ContDBAction.lastRequest=null;
		ContDBAction.lastRequest=dict;
		
		c.d.a.a_2 paramDict = new c.d.a.a_2(params);

		if(page == null) {
			return -1;
		}

		// getting parameters
		String servicename = paramDict.r("servicename");
		
		// A RemoteNumRecords command reads remotewhere; every other command reads where. A missing
		// value becomes an empty string, which the send methods then leave out of the request.
		String where = paramDict.r("where");
		if (commandName.toString().equalsIgnoreCase("RemoteNumRecords")) {
			where = paramDict.r("remotewhere");
		}
		Logger.debug("dbdebug", "remote select where condition raw : " + where);
		if(where==null) {
			where = "";
		}

		if(servicename == null) {
			return -1;
		}

		if(where == null) {
			return -1;
		}

		// index is only checked: a non-numeric value rejects the call with -1.
		String strIndex = paramDict.r("index");
		if(strIndex != null) {
			try {
				Integer.parseInt(strIndex);
			} catch (NumberFormatException ex) {
				return -1;
			}
		}

		tableName = paramDict.r("tablename");


		if(tableName == null) {
			return -1;
		}

		if(PageUtils.containsPlaceholder(where)) {
			com.dd.plist.NSDictionary pageData = page.getPageData();

			if(pageData == null) {
				return -1;
			}

			String resolvedWhere = where;
			// When row click is enabled and row-click data is present and non-empty, the where is
			// first resolved against it.
			if(ActionMgr.getInstance().isRowClickEnabled() && (page.getRowClickPageData()!=null && page.getRowClickPageData().count()>0)){
				resolvedWhere = PageUtils.resolveExpression(page.getRowClickPageData(), where, null);
			}
			
			// If that result contains two adjacent single quotes, the original where is resolved
			// against page data instead. Any placeholders still left are resolved against page
			// data next.
			if(resolvedWhere.contains("''")){
				resolvedWhere = PageUtils.resolveExpression(pageData, where, null);
			}
			
			if(PageUtils.containsPlaceholder(resolvedWhere)) {
				where = PageUtils.resolveExpression(page.getPageData(), resolvedWhere, null);
			} else {
				where = resolvedWhere;
			}
			
			Logger.debug("dbdebug", "remote select where condition data2 : " + where);
			
		}
		if (TemplateResolver.isDynamic(where)){
			where=TemplateResolver.resolve(where, page.getPageData());
		}

		String order = paramDict.r("order");
		if(PageUtils.containsPlaceholder(order)) {
			com.dd.plist.NSDictionary pageData = page.getPageData();

			if(pageData == null) {
				return -1;
			}
			String resolvedOrder = order;
			// Unlike where, order uses row-click data whenever it is non-null, even when it is
			// empty.
			if(ActionMgr.getInstance().isRowClickEnabled() && (page.getRowClickPageData()!=null)){
				resolvedOrder = PageUtils.resolveExpression(page.getRowClickPageData(), order, null);
			}
			
			// An order that came out with two adjacent single quotes is resolved again from page
			// data; otherwise the row-click result is kept.
			if(resolvedOrder.contains("''")){
				order = PageUtils.resolveExpression(pageData, order, null);
			} else {
				order = resolvedOrder;
			}
			
			if(PageUtils.containsPlaceholder(order)) {
				order = PageUtils.resolveExpression(page.getPageData(), order, null);
			}
			
		}

		if(TemplateResolver.isDynamic(order)){
			order=TemplateResolver.resolve(order, page.getPageData());
		}

		// Loading remote columns also enforces the login and cached-table checks before anything
		// is sent.
		if(loadColumns(remoteType)==false)
			return -1;


		String fields = null;
		try {
			String selectall = null;
			if(paramDict.containsKey("selectall")) {
				selectall = paramDict.r("selectall");
			}

			if(selectall == null || !selectall.equalsIgnoreCase("true")) {
				{
					com.dd.plist.NSArray resultFields = null;
					if(paramDict.containsKey("resultFields")) 
						resultFields = (com.dd.plist.NSArray) paramDict.objectForKey("resultFields");
					
					if(resultFields != null && ((resultFields).count() > 0)) {

						for(int i =0; i < resultFields.count(); ++i) 
						{
							try {
								com.dd.plist.NSDictionary entry= (com.dd.plist.NSDictionary) resultFields.objectAtIndex(i);
								if(entry != null) {
									if (!( entry).containsKey("fieldname"))
										continue;

									// Field names are quoted and joined with commas, then wrapped
									// in brackets below. For example, fieldnames id and name give
									// ["id","name"]. With no usable names, fields stays null and
									// the request carries no fields key.
									String fieldName = entry.objectForKey("fieldname").toString();
									if(fields != null) {
										fields += ",\""+fieldName+"\"";
									} else {
										fields = "\""+fieldName+"\"";
									}
									
								}
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}

			if(fields != null) {
				fields = "[" + fields + "]";
			}
		
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}


		// CommMgr.compareVersion compares releaseVersion with 4.0. A non-negative result uses the
		// POST request, which honours ignoreBusy; otherwise the GET variant is used, which has no
		// ignoreBusy parameter.
		String numberAppVersionRemoteServer="4.0";
		String appVersionRemoteServerNumber=CommMgr.releaseVersion;
		int isOuthDated=CommMgr.compareVersion(appVersionRemoteServerNumber,numberAppVersionRemoteServer);
		if(isOuthDated>=0){
			sendRemoteSelect(servicename, tableName, where, order,fields, 0,commandName.toString(),lastRequest,ignoreBusy);
		}else{
			sendRemoteSelectGet (servicename, tableName, where, order,fields, 0,commandName.toString(),lastRequest );
		}

		return 3;// result arrives asynchronously

	}
	
	/**
	 * Reports a remote count's outcome to ActionMgr.onCommCallback under the given request key,
	 * which countRecords registered with the action's dict. The key must be a decimal integer
	 * string, or parseInt throws NumberFormatException.
	 */
	public void sendResult(boolean data,String StringGetKey){
		
		String _switch			=	"MissingParameter";
		int 	_error  		= 	202;
		
		Logger.debug("dbdebug","send Result is called");
        CommServerHandler.CommResult result       =   new CommServerHandler().createResult();
        result.requestId        		= 	Integer.parseInt(StringGetKey);
        result.success         		=	data;
        // The error message and status 202 are set on every result, whether it reports success or
        // failure; only success tells the two apart.
        result.errorMessage         		=	_switch;
        result.status         		=	_error;

        ActionMgr.getInstance().onCommCallback(result);
	}
	
}
