/*
 * Loads a project property-list configuration and turns it into application-wide state that the
 * rest of the app reads through one shared instance. init parses the configuration, then runs the
 * resolve, sync and apply steps in a fixed order; several steps persist results in the
 * "SytemSettings" and "CommSettings" shared preferences, which later launches and other classes
 * read back. After init, callers use the getters, openUrl for external links and CSV downloads,
 * the status, error and splash view builders, and the push-notification action senders. Every
 * member except createErrorView uses the context saved by init, so init must run first.
 */
package com.beldevio.android.appexe.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.variables.LocationLogger;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.crypto.CryptoUtils;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * AppMgr is a singleton class that represents the application itself. This class mainly deals with 
 * loading the required configuration files and location of the files. This can also be known as the 
 * root class. Instances of some dependent classes that relate to the application are stored here.
 * 
 */
public final class AppMgr
{

	/**
	 * True when the telephony service reports any phone type other than PHONE_TYPE_NONE; set in
	 * resolveDeviceType and used to match the configured device type.
	 */
	private boolean 	isPhone;
	private Context 	context;
	private String		title;
	/**
	 * Last result of isNetworkConnected; refreshConnection and init overwrite it, and init starts
	 * it at false.
	 */
	private boolean 	connected; 
	
	/**
	 * Set to true by init; isReady treats a true value as startup still in progress.
	 */
	public boolean 		initialized;
	
	/**
	 * Static, so every instance shares it; createSplashView sets it from the "Platform" key of the
	 * loaded screen entry and leaves it unchanged when that key is absent.
	 */
	public static String		 		platform;//platform
	private String 						language;
	/**
	 * -1 until resolved, then 1 for a release or production project and 0 otherwise; once stored
	 * in "SytemSettings" the stored value wins over the configuration.
	 */
	private int 						devStatus;
	/**
	 * 0 tab based, 1 view based, 2 navigation based, 3 split view based; resolveAppType fills it
	 * from preferences or the "Type" key.
	 */
	private int 						appType;
	/**
	 * 1 when the configuration is missing or has both "projectbuilder" and "availableScreens",
	 * otherwise 0; isTargetDevice lets every device run when it is 1.
	 */
	private int 						builderMode;
	/**
	 * Configured "devicetype" value ("both", "phone" or "tablet"); stays null when the
	 * configuration has no such key.
	 */
	private String 						deviceType;
	/**
	 * Localised strings for the device language, parsed by loadLocalStrings; null when the file
	 * could not be fetched or parsed, and localize then returns keys unchanged.
	 */
	private com.dd.plist.NSDictionary 					localStrings;
	/**
	 * Root dictionary of the parsed project configuration; null when parsing in init fails.
	 */
	private com.dd.plist.NSDictionary 					config;
	public TimerManager 				pageManager;
	private boolean						pushEnabled;
	private String						appTitle;
	private String						versionName;
	private String 						projectName;
	private Locale 						locale;
	private float 						density;

	/**
	 * Public and never written by this class, so it holds whatever other code last assigned (0 by
	 * default).
	 */
	public int							selectedIndex;
	/**
	 * One listener instance is attached to every status view icon, so its click counter is shared
	 * by all those icons and survives between views.
	 */
	View.OnClickListener 				devModeListener =	new View.OnClickListener() 
	{
		
		int clickCount = 0;
		
		@Override
		public void onClick(View v) 
		{
			// Each click adds one; only the tenth click opens the dialog, after which the counter
			// goes back to zero, so another ten clicks are needed.
			clickCount++;
			if(clickCount==10)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(AppMgr.getInstance().getContext());
				builder.setTitle("DEVMODE");
				final EditText input =new EditText(AppMgr.getInstance().getContext());
				input.setId(200);
				input.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
				input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				builder.setView(input);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				{
				    @Override
				    public void onClick(DialogInterface dialog, int which) 
				    {	
				    	// The typed text is mapped to an int by PageUtils.getViewId and compared
				    	// with a fixed number; only a match starts the app, and any other input
				    	// closes the dialog without effect.
				    	int password = PageUtils.getViewId(input.getText().toString());
				    	if(password == 16544448)
				    	{
				    		AppExeMain.getInstance().startApp();
				    	}
				    }
				});

				builder.show();
				clickCount=0;
			}
			
		}
	};
	
	/**
	 * a generic singleton instance supporting class. 
	 */
	public static AppMgr getInstance( )
    {
         // The instance is created eagerly when the class loads, so this never returns null, but
         // its state stays empty until init runs.
         return instance;
    }
    /**
     * Private so the static field below holds the only instance.
     */
    private AppMgr( )
    {
        
    }
    /**
     * Copies project-level values from the configuration into "CommSettings" preferences and into
     * the title, project name and template variable fields; it does nothing when the configuration
     * is null or empty.
     */
    private void applyProjectSettings()
    {
    	if(!(config!=null && config.count()>0))
    	{
    		return;
    	}

    	if(config.containsKey("projectid"))
    	{

    		// This block runs only for projects with a "projectid"; it requires "projectstate" and
    		// "BaseURL" to exist, and "projectid" must be a number, because their values are read
    		// without checks.
    		SharedPreferences commPrefPrefs = context.getSharedPreferences("CommSettings",0);
    		SharedPreferences.Editor prefeditor = commPrefPrefs.edit();
    		prefeditor.putString("projectid", ((com.dd.plist.NSNumber)config.objectForKey("projectid")).toString());
    		String projState;
    		// Both "release" and "production" (in any case) map to "release"; any other state, for
    		// example "staging", is stored as "development".
    		if(config.objectForKey("projectstate").toString().equalsIgnoreCase("release") || config.objectForKey("projectstate").toString().equalsIgnoreCase("production"))
    		{
    			projState = "release";
			}
    		else
    		{
    			projState = "development";
    		}
    		if(config.objectForKey("releaseversion")!=null)
    		{
    			prefeditor.putString("releaseversion", config.objectForKey("releaseversion").toString());
    		}
    		prefeditor.putString("projectstate", projState);
    		// "gBaseURL" keeps the full configured URL, while "BaseURL" below keeps only the
    		// scheme and host.
    		prefeditor.putString("gBaseURL", config.objectForKey("BaseURL").toString());
    		if(config.objectForKey("version")!=null)
    		{
    			prefeditor.putString("version", config.objectForKey("version").toString());
    		}
    		// Reading the Android id is wrapped so a failure only skips that one preference, and
    		// the commit below still runs.
    		try
    		{
    			if(AppExeMain.getInstance().androidId!=null)
    			{
    				prefeditor.putString("androidid",AppExeMain.getInstance().androidId);
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    		prefeditor.commit();
    	}

    	// A missing key gives an empty key rather than null, so "googleAppKey" is always written.
    	String devKey = config.containsKey("googleMapKeyDevelopment")?config.objectForKey("googleMapKeyDevelopment").toString():"";
    	String prodKey = config.containsKey("googleMapKeyProduction")?config.objectForKey("googleMapKeyProduction").toString():"";

    	//Saving Google Map Api Key
    	SharedPreferences commPrefPrefs = context.getSharedPreferences("CommSettings",0);
    	// The stored state decides which key is saved: a "release" state picks the production key,
    	// anything else, including no stored state, picks the development key.
    	String stateKey = commPrefPrefs.getString("projectstate", "");
    	if(stateKey.equalsIgnoreCase("release"))
    	{
    		SharedPreferences.Editor prefeditor = commPrefPrefs.edit();
    		prefeditor.putString("googleAppKey", prodKey);
    		prefeditor.commit();
    	}
    	else
    	{
    		SharedPreferences.Editor prefeditor = commPrefPrefs.edit();
    		prefeditor.putString("googleAppKey", devKey);
    		prefeditor.commit();
    	}

    	if(config.containsKey("version"))
    	{
    		
    		SharedPreferences commPrefPrefs1 = context.getSharedPreferences("CommSettings",0);
    		SharedPreferences.Editor prefeditor = commPrefPrefs1.edit();
    		prefeditor.putString("versionApp", config.objectForKey("version").toString());
    		prefeditor.commit();
    	}
    	if(config.containsKey("BaseURL"))
    	{
    		
    		SharedPreferences commPrefPrefs1 = context.getSharedPreferences("CommSettings",0);
    		SharedPreferences.Editor prefeditor = commPrefPrefs1.edit();
    		String baseUrl = ((com.dd.plist.NSString)config.objectForKey("BaseURL")).toString();
    		StringBuilder reqUrlBuffer = new StringBuilder(baseUrl);
    		URI uri = null;
    		try {
    			uri= new URI(reqUrlBuffer.toString());
    		} catch (URISyntaxException e) {
    			Logger.error(e);
    		}

    		String domain = uri.getHost();
    		baseUrl="http://"+domain;

    		reqUrlBuffer = new StringBuilder(((com.dd.plist.NSString)config.objectForKey("BaseURL")).toString());

    		String userID =null;

    		try {
    			// The user id is the path segment right after "appexe/", and it is taken only when
    			// another "/" follows it; in the example above "u1" is stored as "projectuserid".
    			if(reqUrlBuffer.toString().contains("appexe/"))
    			{
    				String strArr[] =reqUrlBuffer.toString().split("appexe/");
    				if(strArr.length > 1)
    				{
    					if(strArr[1].contains("/") && strArr[1].split("/").length > 1)
    					{
    						userID =strArr[1].split("/")[0];
    					}
    				}
    			}
    		} catch (Exception e) {
    			Logger.debug("USERID", e.getMessage());
    		}
    		prefeditor.putString("BaseURL", baseUrl);
    		// An empty or missing segment leaves any earlier "projectuserid" in place.
    		if(userID!=null && !userID.equalsIgnoreCase(""))
    		{
    			prefeditor.putString("projectuserid", userID);
    		}
    		prefeditor.commit();
    	}        	

    	// Runs after the BaseURL block, so a non-empty "UserName" replaces a user id taken from
    	// the URL.
    	if(config.containsKey("UserName"))
    	{
    		String userId =PageUtils.getStringValue(config, "UserName");
    		SharedPreferences commPrefPrefs1 = context.getSharedPreferences("CommSettings",0);
    		SharedPreferences.Editor prefeditor = commPrefPrefs1.edit();
    		if(userId!=null && !userId.equalsIgnoreCase(""))
    		{
    			prefeditor.putString("projectuserid", userId);
    			prefeditor.commit();
    		}
    	}

    	// A key present with no string value gives the literal text "null", not a null reference.
    	if(config.containsKey("ProjectName"))
    	{
    		projectName = PageUtils.getStringValue(config, "ProjectName");
    		if(projectName==null)
    		{
    			projectName="null";
    		}
    	}        	

    	if(config.containsKey("Title"))
    	{
    		title = PageUtils.getStringValue(config, "Title");
    		if(title==null)
    		{
    			title="null";
    		}
    	}

    	//FOR SETTING APPVARIABLE
    	if(config.objectForKey("appVariables")!=null)
    	{
    		try
    		{
    			// Each entry must be a dictionary with a "key"; a missing "value" stores an empty
    			// string. A non-dictionary entry throws, the catch ends the loop, and the
    			// remaining entries are not stored.
    			com.dd.plist.NSArray appVariables =(com.dd.plist.NSArray) config.objectForKey("appVariables");
    			if(appVariables.count()>0)
    			{
    				for(int i=0;i<appVariables.count();i++)
    				{
    					com.dd.plist.NSDictionary obj =(com.dd.plist.NSDictionary) appVariables.objectAtIndex(i);
    					if(obj.containsKey("key"))
    					{
    						if(obj.containsKey("value"))
    							TemplateResolver.variables.put(obj.objectForKey("key").toString(), obj.objectForKey("value").toString());
    						else
    							TemplateResolver.variables.put(obj.objectForKey("key").toString(),"");
    					}
    				}
    			}        				
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}    	
    }
    /**
     * Prepares the local database, registers table, view, CSV and remote table definitions with
     * LocalDbManager, optionally starts migration of a previous database, then syncs and closes
     * the manager.
     */
    private void syncDatabases()
    {
    	File dbfile = context.getFileStreamPath("genappdb.db");
    	SharedPreferences settings = AppExeMain.getInstance().getPreferences(0); //0 - for private mode
    	// The reset runs when the database file exists and the stored "lastmodifiedApp" equals
    	// AppExeMain.lastModifiedTime; otherwise prepareDatabase runs first, thanks to
    	// short-circuit evaluation, and only its success triggers the reset.
    	if((dbfile.exists() && AppExeMain.lastModifiedTime == settings.getLong("lastmodifiedApp", 0)) || prepareDatabase(context))
    	{
    		LocalDbManager.getInstance().resetDatabase(context);
    	}
    	// "TableDefs" and "RemoteTableDefs" must both be present as arrays, because their counts
    	// are read directly.
    	com.dd.plist.NSArray tableDefsarr = (com.dd.plist.NSArray)config.objectForKey("TableDefs");
    	if(tableDefsarr.count()>0)
    	{
    		com.dd.plist.NSDictionary tables = new com.dd.plist.NSDictionary();
    		com.dd.plist.NSDictionary views  = new com.dd.plist.NSDictionary();
    		com.dd.plist.NSDictionary csvfiles = new com.dd.plist.NSDictionary();
    		for(com.dd.plist.NSObject obj : tableDefsarr.getArray())
    		{
    			com.dd.plist.NSDictionary tobj = (com.dd.plist.NSDictionary)obj;
    			// Definitions without "tablename" are skipped; a repeated table name replaces the
    			// earlier fields, view and CSV entry because these are dictionary puts.
    			if(tobj.containsKey("tablename"))
    			{
    				tables.put(((com.dd.plist.NSString)tobj.objectForKey("tablename")).toString(), (com.dd.plist.NSArray)tobj.objectForKey("fields"));
    				views.put(((com.dd.plist.NSString)tobj.objectForKey("tablename")).toString(), (com.dd.plist.NSNumber)tobj.objectForKey("view"));
    				if(tobj.containsKey("csvfilename"))
    				{
    					// CSV files are recorded only for tables that name one, so csvfiles can be
    					// smaller than tables.
    					csvfiles.put(((com.dd.plist.NSString)tobj.objectForKey("tablename")).toString(), (com.dd.plist.NSString) tobj.objectForKey("csvfilename"));
    				}
    			}
    		}
    		if(tables.count()>0)
    		{
    			LocalDbManager.getInstance().saveTables(tables);
    		}
    		
    		if(views.count()>0)
    		{
    			LocalDbManager.getInstance().saveViews(views);
    		}
    		if(csvfiles.count() > 0){
    			LocalDbManager.getInstance().saveCsvFiles(csvfiles);
    		}
    	}
    		
    	
    	com.dd.plist.NSArray remoteTableDefsarr = (com.dd.plist.NSArray)config.objectForKey("RemoteTableDefs");
    	if(remoteTableDefsarr.count()>0)
    	{
    		com.dd.plist.NSDictionary tables = new com.dd.plist.NSDictionary();
    		com.dd.plist.NSDictionary authTypes = new com.dd.plist.NSDictionary();
    		for(com.dd.plist.NSObject obj : remoteTableDefsarr.getArray())
    		{
    			com.dd.plist.NSDictionary tobj = (com.dd.plist.NSDictionary)obj;
    			if(tobj.containsKey("tablename"))
    			{
    				tables.put(((com.dd.plist.NSString)tobj.objectForKey("tablename")).toString(), (com.dd.plist.NSArray)tobj.objectForKey("fields"));
    				

					// Only services other than "Beldevio" get an auth type; a missing "auth_type"
					// defaults to "OAuth2". Tables whose service name is missing still get their
					// fields stored.
					if(PageUtils.getStringValue(tobj,"servicename") != null && !"Beldevio".equals(PageUtils.getStringValue(tobj,"servicename")))
					{
						if(tobj.containsKey("auth_type"))
						{
							authTypes.put(PageUtils.getStringValue(tobj,"servicename"),new com.dd.plist.NSString(PageUtils.getStringValue(tobj,"auth_type")));
						}
						else
						{
							authTypes.put(PageUtils.getStringValue(tobj,"servicename"),new com.dd.plist.NSString("OAuth2"));
						}
						
					}

    				
    			}
    		}
    		// Auth types are saved only together with at least one remote table, even when
    		// authTypes is empty.
    		if(tables.count()>0)
    		{
    			LocalDbManager.getInstance().saveRemoteTables(tables);
    			LocalDbManager.getInstance().saveRemoteAuth(authTypes);
    		}
    	}
    	
    	// The flag is set by prepareDatabase when an older database was backed up, possibly
    	// earlier in this same call.
    	if(getInstance().getContext().getSharedPreferences("CommSettings",0).getBoolean("is_previous_db_synch", false))
    	{
    		Intent dbService = new Intent(AppExeMain.getInstance(),DBPreviousToNewIntentService.class);
    		AppExeMain.getInstance().startService(dbService);
    		
    	}
    	// Sync must run after every definition above has been saved; close releases the manager
    	// when the sync returns.
    	LocalDbManager.getInstance().syncAll();
    	LocalDbManager.getInstance().close();
    }
    /**
     * Builds the name of the localisation file as apptitle_language.plist, for example
     * "MyApp_ja.plist", fetches it into local storage and parses it; any failure silently leaves
     * localStrings null.
     */
    private void loadLocalStrings()
    {
		// The language is taken from the default locale at init time, and localize compares
		// against this saved value later.
		language = Locale.getDefault().getLanguage();
		appTitle = PageUtils.getStringValue(ResourceLoader.getInstance().getStore(), "apptitle");
		if(appTitle == null)
		{
			appTitle  = "null";
		}
		com.dd.plist.NSString filename = null;
    	try
    	{
    		filename = ResourceLoader.getInstance().ensureLocalFile(new com.dd.plist.NSString(appTitle+"_"+language+".plist"),true);
    	}
    	catch(Exception e)
    	{
    	}
    	
    	if(filename!=null)
    	{
    		try
    		{
    			localStrings = (com.dd.plist.NSDictionary)com.dd.plist.PropertyListParser.parse(context.getFileStreamPath(filename.toString()));
    		}
    		catch(Exception e)
    		{
    		}
    	}
    	
    }
    /**
     * A network that is only connecting counts as not connected: the final answer comes from
     * isConnected.
     */
    private boolean isNetworkConnected()
    {
    	  ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
   	 
    	  if (cm.getActiveNetworkInfo()==null)
    	  {
    		  return false;
    	  }
    	  else
    	  {
    		  if(cm.getActiveNetworkInfo().isConnectedOrConnecting())
	    	  {
    			  return cm.getActiveNetworkInfo().isConnected();
	    	  }
    		  else
    		  {
    			  return false;
    		  } 
    	  }
   	 
    }
    
    /**
     * Reads the stored type first; only a stored 0 lets the configuration decide, so a stored 1, 2
     * or 3 stays fixed across launches.
     */
    private void resolveAppType()
    {
    	// The byte cast keeps values 0 to 3 unchanged; the default 0 means no type has been stored
    	// yet.
    	appType = (byte)context.getSharedPreferences("SytemSettings",0).getInt("APPTYPE", 0);
		
		if(appType==0)
		{
			if(config.containsKey("Type"))
			{
				String type = ((com.dd.plist.NSString) config.objectForKey("Type")).toString();
				if(type.equalsIgnoreCase("ViewBase"))
				{
					appType=1;
					context.getSharedPreferences("SytemSettings",0).edit().putInt("APPTYPE",appType).commit();
					return;
				}
				else if(type.equalsIgnoreCase("TabBase"))
				{
					// TabBase stores 0, the same as "unset", so the configuration is consulted
					// again on every launch for tab-based apps.
					appType=0;
					context.getSharedPreferences("SytemSettings",0).edit().putInt("APPTYPE",appType).commit();
				}
				else if(type.equalsIgnoreCase("NavigationBase"))
				{
					appType=2;
					context.getSharedPreferences("SytemSettings",0).edit().putInt("APPTYPE",appType).commit();
					return;
				}
				else if(type.equalsIgnoreCase("SplitViewBase"))
				{
					appType=3;
					context.getSharedPreferences("SytemSettings",0).edit().putInt("APPTYPE",appType).commit();
					return;
				}
				else if(type.equalsIgnoreCase("debugmode"))
				{
					// "debugmode", like an unknown type or a missing "Type" key, stores nothing
					// and leaves appType at 0.
					return;
				}
			}
		}
    }
    private void resolveBuilderMode()
    {
    	// A failed configuration parse counts as builder mode, which lets isTargetDevice accept
    	// any device.
    	if(config==null)
		{
			builderMode=1;
			return;
		}
		if(config.containsKey("projectbuilder") && config.containsKey("availableScreens") )
		{
			builderMode=1;
		}
		else
		{
			builderMode=0;
		}
    }
    private void resolveDevStatus()
    {
    	// The default -1 survives the byte cast, so -1 means no status has been stored yet.
    	devStatus = (byte)context.getSharedPreferences("SytemSettings",0).getInt("APPDEVSTATUS", -1);
		if(devStatus==-1)
		{
			if(config!= null && config.count()>0)
			{
				if(config.containsKey("projectstate"))
				{
					String status = PageUtils.getStringValue(config, "projectstate");
					if(status==null)
						status="development";
					// Same mapping as the project state in applyProjectSettings: "release" or
					// "production" gives 1 and anything else gives 0, with a missing value treated
					// as "development".
					if(status.equalsIgnoreCase("release") || status.equalsIgnoreCase("production"))
					{
						context.getSharedPreferences("SytemSettings",0).edit().putInt("APPDEVSTATUS",1).commit();
						devStatus=1;
					}
					else
					{
						context.getSharedPreferences("SytemSettings",0).edit().putInt("APPDEVSTATUS",0).commit();
						devStatus=0;
					}
				}
				// Push support and the version name are read only inside this unresolved-status
				// branch, so on launches where APPDEVSTATUS is already stored they keep their
				// defaults (false and null).
				if(config.containsKey("pushNotification"))
				{
					String status = PageUtils.getStringValue(config, "pushNotification");
					// Only the exact text "1" enables push; any other value disables it.
					if(status.equalsIgnoreCase("1"))
					{
						pushEnabled=true;
					}
					else
					{
						pushEnabled=false;
					}
				}
				// A configuration without "version" reports the literal "INVALID".
				versionName = config.containsKey("version")?PageUtils.getStringValue(config, "version"):"INVALID";
				try
				{
					// The key is stored only when both push keys exist; a failure, such as a value
					// that is not a string, is ignored.
					if(config.containsKey("projectNumber") && config.containsKey("AndroidPNapiKey"))
					{
						SharedPreferences commPrefPrefs = context.getSharedPreferences("CommSettings",0);
						SharedPreferences.Editor prefeditor = commPrefPrefs.edit();
						prefeditor.putString("pushnotiserverkey",((com.dd.plist.NSString)config.objectForKey("AndroidPNapiKey")).toString());
						prefeditor.commit();
					}
				}
				catch(Exception e)
				{
					
				}
				
			}
		}
    }
    private void resolveDeviceType()
    {
    	// Devices reporting any telephony radio count as phones and all others as tablets.
    	isPhone =!(((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType()== TelephonyManager.PHONE_TYPE_NONE);
		if(config!=null && config.count()>0)
		{
			if(config.containsKey("devicetype"))
			{
				deviceType = ((com.dd.plist.NSString)config.objectForKey("devicetype")).toString();
			}	    			
		}	    		
    }	    
    /**
     * Applies the "systemstatusbar" flag from defaultPageStyle.pageControl: true forces a window
     * with the status bar, false makes it fullscreen, and a missing key changes nothing. The
     * context must be an Activity.
     */
    private void applyStatusBarFlags()
    {
    	if((config!=null && config.count()>0) && config.containsKey("defaultPageStyle") && ((com.dd.plist.NSDictionary)config.objectForKey("defaultPageStyle")).containsKey("pageControl"))
		{
			if(((com.dd.plist.NSDictionary)((com.dd.plist.NSDictionary)config.objectForKey("defaultPageStyle")).objectForKey("pageControl")).containsKey("systemstatusbar"))
			{
				if(((com.dd.plist.NSNumber)((com.dd.plist.NSDictionary)((com.dd.plist.NSDictionary)config.objectForKey("defaultPageStyle")).objectForKey("pageControl")).objectForKey("systemstatusbar")).boolValue())
				{
					((Activity)context).getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
				else
				{
					((Activity)context).getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					
				}
			}
		}
    }
    
    private void applyTabBarStyle()
    {
    	if((config!=null && config.count()>0) && config.containsKey("defaultPageStyle") && ((com.dd.plist.NSDictionary)config.objectForKey("defaultPageStyle")).containsKey("pageControl"))
		{
			if(((com.dd.plist.NSDictionary)((com.dd.plist.NSDictionary)config.objectForKey("defaultPageStyle")).objectForKey("pageControl")).containsKey("tabbar"))
			{
				((com.dd.plist.NSNumber)((com.dd.plist.NSDictionary)((com.dd.plist.NSDictionary)config.objectForKey("defaultPageStyle")).objectForKey("pageControl")).objectForKey("tabbar")).boolValue();
			}
		}
    	if((config!=null && config.count()>0) && config.containsKey("defaultPageStyle") && ((com.dd.plist.NSDictionary)config.objectForKey("defaultPageStyle")).containsKey("tabBar"))
		{
			if(((com.dd.plist.NSDictionary)((com.dd.plist.NSDictionary)config.objectForKey("defaultPageStyle")).objectForKey("tabBar")).containsKey("tintColor"))
			{
				com.dd.plist.NSDictionary tintColor = (com.dd.plist.NSDictionary)((com.dd.plist.NSDictionary)((com.dd.plist.NSDictionary)config.objectForKey("defaultPageStyle")).objectForKey("tabBar")).objectForKey("tintColor");
				if(tintColor!=null)
				{
					// its our tab colour codes
					PageUtils.parseColor(tintColor, Color.BLACK);
				}
			}
		}
    }
    
    /**
     * The single instance returned by getInstance.
     */
    private static final AppMgr instance = new AppMgr();
        
	/**
	 * initialization method that needs to be called to make this singleton live.
	 * @param ctx Context of the activity. 
	 * @param config name of the project configuration file
	 */
	
	public void init(Context ctx, com.dd.plist.NSString config) 
	{
		
		// The context is kept for the life of the instance and used by almost every other method.
		this.context = ctx;
		this.pageManager = new TimerManager();
		this.initialized = true;
		
		LocationLogger.getInstance().touch();
		
		final float scale = ctx.getResources().getDisplayMetrics().scaledDensity;
    	density = ctx.getResources().getDisplayMetrics().density;
		locale = ctx.getResources().getConfiguration().locale;
		int layout = ctx.getResources().getConfiguration().orientation;
		
		connected = false;
		
		// The configuration name is resolved to a local .plist file and parsed; any failure is
		// swallowed and leaves config null.
		try
		{
			this.config = (com.dd.plist.NSDictionary)com.dd.plist.PropertyListParser.parse(ctx.getFileStreamPath(ResourceLoader.getInstance().resolveFile(config, new com.dd.plist.NSString("plist"), false).toString()));
		}
		catch(Exception e)
		{
			
		}
		// Status must be resolved before applyProjectSettings, which also writes the project
		// state; type and builder mode only read the configuration.
		resolveDevStatus();
		
		resolveAppType();
		
		resolveBuilderMode();
		
		// The database sync runs before the string, project and style steps, so table definitions
		// are in place even if a later step throws.
		syncDatabases();
		
		loadLocalStrings();
		
		// Project settings are applied after loadLocalStrings, which reads the app title from the
		// resource store rather than from these settings.
		applyProjectSettings();
		
		applyStatusBarFlags();
		
		applyTabBarStyle();
		
		resolveDeviceType();
		
		// The connection state is taken last, after all the slower startup work.
		connected = isNetworkConnected();
		
		// Screen metrics receive the configuration even when it is null.
		ScreenMetrics.getInstance().loadAvailableScreens(this.config);
		
	}
	/**
	 * 
	 * @return boolean whether the application may run on this kind of device
	 */
	public boolean isTargetDevice()
	{
		
		// Builder mode always accepts the device; otherwise the configured type must match:
		// "phone" needs telephony, "tablet" needs none, and "both" accepts either.
		if(getInstance().getBuilderMode()==1)
			return true;
		
		// An unknown device type falls through every branch and returns false.
		if(deviceType.equalsIgnoreCase("both"))
		{
			return true;
		}
		else if(deviceType.equalsIgnoreCase("phone") && isPhone)
		{
			return true;
		}
		else if(deviceType.equalsIgnoreCase("tablet") && !isPhone)
		{
			return true;
		}
		return false;
	}
	/**
	 * 
	 * @return boolean push notification support on the project
	 */
	public boolean isPushEnabled()
	{
		return this.pushEnabled;
	}
	/**
	 * starts the external web browser app installed in the device to display the contents of a url resource
	 * @param url is valid web url
	 * @param isCSV  is a boolean value to denote whether this url instance is CSV file
	 * @return return code 
	 */
	public int openUrl(String url, boolean isCSV) 
	{
		// The URL is matched by substring in this order: youtube, skype, calshow, facebook, sms,
		// then CSV. The first match wins, so a link containing "facebook" in its query is still
		// sent to the YouTube handler if it also contains "youtube".
		String appUrl = url;
		// Each app-specific branch returns 1 after starting a chooser and -1 when starting fails;
		// none of them reaches the Chrome step at the end.
		if (url.contains("youtube")) {

			Intent ytLink = new Intent(Intent.ACTION_VIEW);

			ytLink.setData((Uri.parse(url)));
			ytLink.setPackage("com.google.android.youtube");

			Intent browserIntent = Intent.createChooser(ytLink,
					"select an application");

			try {
				AppExeMain.getInstance().startActivityForResult(browserIntent, 1);

				return 1;
			} catch (Exception e) {
				return -1;
			}
		} else if (url.contains("skype")) {
			Intent skypeLink = new Intent(Intent.ACTION_VIEW);
			skypeLink.setClassName("com.skype.raider", "com.skype.raider.Main");

			skypeLink.setData(Uri.parse(url));

			Intent browserIntent = Intent.createChooser(skypeLink,
					"select an application");

			try {
				AppExeMain.getInstance().startActivityForResult(browserIntent, 1);

				return 1;
			} catch (Exception e) {
				return -1;
			}
		} else if (url.contains("calshow")) {
			// The calendar branch ignores the URL and opens an event editor with a fixed title,
			// description and start and end times.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", "Check Time");
			intent.putExtra("description", "Some description");
			Calendar beginTime = new GregorianCalendar(2013, 0, 31, 13, 30);
			Calendar endTime = new GregorianCalendar(2013, 0, 31, 14, 30);
			intent.putExtra("beginTime", beginTime.getTimeInMillis());
			intent.putExtra("endTime", endTime.getTimeInMillis());

			Intent browserIntent = Intent.createChooser(intent,
					"select an application");

			try {
				AppExeMain.getInstance().startActivityForResult(browserIntent, 1);

				return 1;
			} catch (Exception e) {
				return -1;
			}
		} else if (url.contains("facebook")) {
			// The "fb:" scheme is tried first; only an ActivityNotFoundException retries with the
			// original URL, and any other failure returns -1.
			Intent facebookAppIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("fb:"));

			Intent browserIntent = Intent.createChooser(facebookAppIntent,
					"select an application");

			try {
				AppExeMain.getInstance().startActivityForResult(browserIntent, 1);

				return 1;
			} catch (android.content.ActivityNotFoundException ex) {
				facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));
				browserIntent = Intent.createChooser(facebookAppIntent,
						"select an application");
				try {
					AppExeMain.getInstance().startActivityForResult(browserIntent, 1);

					return 1;
				} catch (Exception e) {
					return -1;
				}
			} catch (Exception e) {
				return -1;
			}
		} else if (url.contains("sms")) {

			// The retry after ActivityNotFoundException builds the same intent again from the same
			// URL.
			Intent smsApp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			Intent browserIntent = Intent.createChooser(smsApp,
					"select an application");
			try {
				AppExeMain.getInstance().startActivityForResult(browserIntent, 1);

				return 1;
			} catch (android.content.ActivityNotFoundException ex) {
				smsApp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				browserIntent = Intent.createChooser(smsApp,
						"select an application");
				try {
					AppExeMain.getInstance().startActivityForResult(browserIntent, 1);

					return 1;
				} catch (Exception e) {
					return -1;
				}

			} catch (Exception e) {
				return -1;
			}

		} else if(isCSV && url.contains("?")) {

			boolean success = false;

			// Everything after the first "?" is split on "&"; for the query
			// "dbname=d1&tablename=t1&where=a=1" the JSON becomes dbname d1, tablename t1 and
			// where "a=1".
			String urlQuery = url.split("\\?")[1];

			try {

				String[] nameValuePairs = urlQuery.split("&");
				JSONObject jsonObj = new JSONObject();
				String where = "where";
				for (int i = 0; i < nameValuePairs.length; i++) {

					// If any query has where attribute which contains more than
					// one "=" symbol
					if (nameValuePairs[i].indexOf(where) == 0) {
						// A pair that starts with "where" is kept whole after the prefix is
						// removed, so "=" signs inside the condition stay; a fixed extra filter
						// text is also removed from it.
						jsonObj.put(where.trim(),
								nameValuePairs[i].replace("where=", "").replace("and brands='TISCON' ", ""));
					} else {
						// Other pairs keep only the text before the first "=" as name and the text
						// between the first and second "=" as value; a pair with no "=" throws,
						// and the catch falls back to the original URL.
						String name = nameValuePairs[i].split("=")[0];
						String value = nameValuePairs[i].split("=")[1];
						jsonObj.put(name, value);
					}
				}
				
				// The dataset describes a remote select: database, table, fields and where clause,
				// always with the service "Beldevio".
				com.dd.plist.NSDictionary dataSet=new com.dd.plist.NSDictionary();

				if (jsonObj.has("dbname")) {
					dataSet.put("database", new com.dd.plist.NSString(jsonObj.get("dbname").toString()));
				}
				dataSet.put("servicename", new com.dd.plist.NSString("Beldevio"));
				if (jsonObj.has("tablename")) {
					dataSet.put("table",new com.dd.plist.NSString(jsonObj.get("tablename").toString()));
				}
				if (jsonObj.has("fields")) {
					dataSet.put("fields", new com.dd.plist.NSString(jsonObj.get("fields").toString()));
				}
				if (jsonObj.has("where")) {
					dataSet.put("where", new com.dd.plist.NSString(jsonObj.get("where").toString()));
				}
				
				// All request values are collected in a map so the encryptor can process them
				// together, but only its encrypted "dataset" entry is used below.
				Map<String, String> map = new HashMap<>();
				map.put("llcommand", "sndmsg");
				map.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings",0).getString("ak", ""));
				map.put("command", "remoteselect");
				map.put("version",AppExeMain.getInstance().getSharedPreferences("CommSettings",0).getString("versionApp", ""));
				map.put("os", "android");

				try {
					map.put("dataset", CommMgrUtil.getInstance().toJson(dataSet).toString());
				} catch (Exception e) {
					Logger.error(e);
				}

				String projectID = AppExeMain.getInstance().getSharedPreferences("CommSettings",0).getString("projectid", "");
				map.put("project_id", projectID);

				// The encrypted dataset is URL-encoded because it is appended to the query string
				// as is.
				String encryptedStr = (String) CryptoUtils.getInstance().encryptParams(map).get("dataset");
				String ds=URLEncoder.encode(encryptedStr, "UTF-8");

				// The download URL is the stored host-only BaseURL switched from http to https,
				// with port 8181 and the CSV download path, followed by the plain command, key,
				// project, version and OS parameters.
				StringBuffer bufferCsv = new StringBuffer(AppExeMain.getInstance().getSharedPreferences("CommSettings",0).getString("BaseURL", "").replaceFirst("^http://", "https://")+":8181/"+"commapi/comaction/downloadCSVFile?");

                bufferCsv.append("llcommand="+ "sndmsg");
                bufferCsv.append("&command="+"remoteselect");
                bufferCsv.append("&ak="+AppExeMain.getInstance().getSharedPreferences("CommSettings",0).getString("ak", ""));
                bufferCsv.append("&dataset="+ds);
                bufferCsv.append("&project_id="+projectID);
                bufferCsv.append("&version="+AppExeMain.getInstance().getSharedPreferences("CommSettings",0).getString("versionApp", ""));
                bufferCsv.append("&os="+"android");
                appUrl = bufferCsv.toString();

				// Set only after the whole URL has been built, so any earlier exception leaves the
				// original URL in use.
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
				appUrl = url;
			}

			if (!success) {
				appUrl = url;
			}
		}

		// Chrome's presence is checked through its package name; NameNotFoundException means it is
		// not installed.
		PackageManager pm = AppExeMain.getInstance().getPackageManager();
		boolean app_installed = false;
		try {
		    pm.getApplicationInfo("com.android.chrome", 0);
		    app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		    app_installed = false;
		}
		
		// Every URL that reaches this point, plain or rewritten for CSV, opens only in Chrome,
		// because the intent is bound to Chrome's package.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(appUrl));
		browserIntent.setPackage("com.android.chrome");
		if(app_installed) {
			AppExeMain.getInstance().startActivity(browserIntent);
			return 1;
		} else {
			// Without Chrome, the user sees a dialog whose button opens Chrome's store page, and
			// the method returns -1 right away without waiting for the user.
			AlertDialog alertDialog = new AlertDialog.Builder(AppExeMain.getInstance()).create();
	        alertDialog.setTitle("Info");
	        alertDialog.setMessage("Please download chrome to download the file");

	        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
	        		AppExeMain.getInstance().startActivity(viewIntent);
	            }
	        });
	        alertDialog.show();
	        return -1;
		}
		

	}
	/**
	 * applies the device level definitions from the project
	 */
	public void applyDeviceDefs()
	{
		// here we will have the triggers for accelerometer and timer
		if(config.containsKey("DeviceDefs"))
		{
			// Accelerometer actions go to MotionSensors and timer actions to the page manager
			// created in init; the configuration must be non-null when this runs.
			com.dd.plist.NSDictionary deviceDefs = (com.dd.plist.NSDictionary)config.objectForKey("DeviceDefs");
			if(deviceDefs.containsKey("Accelerometer"))
			{
				MotionSensors.getInstance().setAction((com.dd.plist.NSDictionary)deviceDefs.objectForKey("Accelerometer"));
			}
			if(deviceDefs.containsKey("Timer"))
			{
				pageManager.loadTimerActions((com.dd.plist.NSDictionary)deviceDefs.objectForKey("Timer"));
			}
		}
		
	}
	/**
	 * 
	 * @return NSArray click event actions for push notifications
	 */
	public com.dd.plist.NSArray getClickedEvents()
	{
		// Reads the "clicked" array under "pnEvents"; both keys are expected to exist.
		return (com.dd.plist.NSArray) ((com.dd.plist.NSDictionary)this.config.objectForKey("pnEvents")).objectForKey("clicked");
	}
	 /**
	  * Backs up an existing database, installs a fresh copy into the app's databases directory,
	  * and records whether a backup was made; returns true only when the install steps finish
	  * without an I/O failure.
	  */
	 public boolean prepareDatabase(Context context)
	 { 
		 
		boolean previousDb = false;
		// The backup runs only when a database file already exists in the app's private files.
		if(context.getFileStreamPath("genappdb.db").exists())
		{
			try 
			{ 	
				//Copying old Database to New One
				File oldDB=new File(context.getApplicationInfo().dataDir+"/databases/genappdb.db");
				
				// The backup directory is created if needed; mkdir returning false for an existing
				// directory is harmless.
				new File(context.getApplicationInfo().dataDir+"/previousdatabase/").mkdir();
				File newDB=new File(context.getApplicationInfo().dataDir+"/previousdatabase/genappdb.db");
				
				// Opening a writer with append false creates or empties the backup file before the
				// copy writes into it.
				FileWriter fw = new FileWriter(newDB,false);
				PrintWriter pw = new PrintWriter(fw,false);
				pw.flush();
				pw.close();
				fw.close();
				
				// previousDb becomes true only when a database existed in the databases directory
				// and its copy did not throw.
				if(oldDB.exists())
				{
					PageUtils.copyFile(oldDB, newDB,context);
					previousDb = true;
				}
				
			}
			catch(IOException io) 
			{ 
				io.printStackTrace(); 
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
			
	 	// A missing bundled "genappdb.db" asset, or an I/O failure here, returns false, so
	 	// syncDatabases skips its reset.
	 	AssetManager am = context.getResources().getAssets();
	 	try
	 	{
	 		InputStream inputStream = am.open("genappdb.db");
	 		FileOutputStream fout = context.openFileOutput("genappdb.db", Context.MODE_PRIVATE);
	 		inputStream.close();
	 		fout.close();
	 		
	 		ResourceLoader.getInstance().resolveFile(new com.dd.plist.NSString("genappdb"), new com.dd.plist.NSString("db"), false);
	 		
	 	}
	 	catch (FileNotFoundException e)
	 	{ 
	 		return false;
	 	}
	 	catch (IOException e) 
	 	{
	 		return false;
	 	}
	 	
	 	// The databases directory is created if missing, so the copy below has a target folder.
	 	File commonDB=new File(context.getApplicationInfo().dataDir+"/databases/");
	 	
			commonDB.mkdir();

	 	final File dbFile = context.getFileStreamPath("genappdb.db");
	 	final File newDB = new File(context.getApplicationInfo().dataDir+"/databases/genappdb.db");
	 	
	 	try 
	 	{
			PageUtils.copyFile(dbFile, newDB, context);
		} 
	 	catch (IOException e1) 
		{
			return false;
		}
	 	
	 	// The flag tells syncDatabases, in this run or a later one, to start migration of the
	 	// backed-up data.
	 	if(previousDb)
		 {
			 AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",0).edit().putBoolean("is_previous_db_synch", true).commit();
		 }
	 	return true;							
		
	 }
	 
	 
	/**
	 * Copies the given file into the app's pages directory under the same name, replacing a file
	 * of that name; returns false and logs the error when the copy fails.
	 */
	public boolean savePageFile(File abc)
	{			
	 	File commonDB=new File(context.getApplicationInfo().dataDir+"/pages/");
	 	commonDB.mkdir();
	 	final File dbFile = abc;
	 	final File newDB = new File(context.getApplicationInfo().dataDir+"/pages/"+abc.getName());
	 	
	 	try 
	 	{
			PageUtils.copyFile(dbFile, newDB, context);
		} 
	 	catch (IOException e1) 
		{
			Logger.error(e1);
			return false;
		}
	 	return true;							
	}
	
	
	
	/**
	 * fires the click actions associated with push notification events.
	 * @param actions with the definition NSArray
	 */
	public void sendClickActions(com.dd.plist.NSArray actions)
	{
    	// Each element must itself be an array of actions; each one is sent as its own message to
    	// the action data store.
    	for(com.dd.plist.NSObject action : actions.getArray())
    	{
    		Message msg = Message.obtain();
    		// A non-array element throws ClassCastException and stops the loop, so the remaining
    		// actions are not sent.
    		msg.obj = (com.dd.plist.NSArray)action;
    		msg.arg1=1; // first action
    		ActionMgr.getInstance().getDataStore().sendMessage(msg);
    	}
	}
	
	/**
	 * fires the tap actions associated with push notification events.
	 * @param actions with the definition NSArray
	 */
	public void sendTapActions(com.dd.plist.NSArray actions)
	{
    	// Handles tap events exactly like sendClickActions, one message per action array.
    	for(com.dd.plist.NSObject action : actions.getArray())
    	{
    		Message msg = Message.obtain();
    		msg.obj = (com.dd.plist.NSArray)action;
    		msg.arg1=1; // first action
    		ActionMgr.getInstance().getDataStore().sendMessage(msg);
    	}
	}
	/**
	 * 
	 * @return String baseurl of the project
	 */
	public String getBaseURL() {
		return this.context.getSharedPreferences("CommSettings",0).getString("BaseURL", "");
	}
	/**
	 * 
	 * @return true once the comm server has accepted a login; the login reply stores the status
	 */
	public boolean isLoggedIn() {
		return this.context.getSharedPreferences("CommSettings",0).getBoolean("loginstatus", false);
	}
	/**
	 * 
	 * @return true when startup has finished (initialized is cleared once the main page shows) and
	 * the network can be reached, so a database sync may start
	 */
	public boolean isReady() {
		// The connection is refreshed only when initialization is finished, because of
		// short-circuit evaluation; a refresh also updates the connected field.
		return !this.initialized && refreshConnection();
	}
	/**
	 * 
	 * @return the cache of table rows and page actions, closed when the app releases its resources
	 */
	public TableDefCache getActionsCache() {
		return TableDefCache.getInstance();
	}
	/**
	 * 
	 * @return the devStatus as int where 1 is release and 0 is stage
	 */
	public int getDevStatus() {
		return devStatus;
	}
	/**
	 * 
	 * @return the versionName
	 */
	public String getVersionName() {
		return versionName;
	}
	/**
	 * 
	 * @return the context of the application
	 */
	public Context getContext()
	{
		return this.context;
	}
	/**
	 * 
	 * @return String localized application title
	 */
	public String getAppTitle() {
		return appTitle;
	}
	/**
	 * 
	 * @return the appType as int where 0 is tab based, 1 view based, 2 navigation based and 3 split view based
	 */
	public int getAppType() {
		return appType;
	}
	/**
	 * 
	 * @return the builderMode as int where 1 is means Screen Builder mode and 0 is stage
	 */
	public int getBuilderMode() {
		return builderMode;
	}
	/**
	 * 
	 * @return boolean based on device capability
	 */
	public boolean hasTelephony()
	{
		return this.isPhone;
	}
	
	/**
	 * 
	 * @param viewType as int where 1 is device compatibility and 2 device registration is needed
	 * @return the RelativeLayout containing the error view 
	 */
	public RelativeLayout createStatusView(byte viewType) 
	{
		// Builds a full-screen view with the app icon, title and a message chosen by viewType; any
		// other viewType shows only the icon and title.
		RelativeLayout rootView = new RelativeLayout(context);
	    rootView.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	    rootView.setBackgroundColor(Color.WHITE);
	    //icon view 
	    ImageView iconView = new ImageView(context);
	    // Ids 7 and 8 are fixed so the relative layout rules can place the title right of the icon
	    // and the texts below it.
	    iconView.setId(7);
	    
	    
	    try
	    {
	    	// Drawable.createFromStream returns null for an unreadable image, which falls back to
	    	// the launcher icon as does a missing file.
	    	Drawable drawable = Drawable.createFromStream(PageUtils.openImageStream(context,(com.dd.plist.NSDictionary) config.objectForKey("AppIcon"), false), "src");
	    	if(drawable==null)
	    		iconView.setBackgroundResource(R.drawable.ic_launcher);
	    	else
	    		iconView.setImageDrawable(drawable);
	    }
	    catch (FileNotFoundException e)
	    {
	    	iconView.setBackgroundResource(R.drawable.ic_launcher);
	    }
	    catch (OutOfMemoryError e)
	    {
	    	// On an out-of-memory error the icon is left empty and garbage collection is
	    	// requested.
	    	System.gc();
	    }
	    iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	    rootView.addView(iconView);
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Tapping the icon drives the hidden dialog in devModeListener.
	    iconView.setOnClickListener(devModeListener);
	      
	    //title view
	    TextView textView = new TextView(context);
	    textView.setText(((com.dd.plist.NSString)config.objectForKey("Title")).toString());
	    textView.setTextSize(25);
	    textView.setTextColor(Color.BLACK);
	    // The title view has no id, so nothing is positioned relative to it.
	    lp.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
	    rootView.addView(textView,lp);
	    
	    //main message
	    TextView mSGView = new TextView(context);
	    mSGView.setId(8);
	    
	    TextView description = new TextView(context);
	  
	    // For type 1 a message appears only on a mismatch: a phone with a tablet-only app or a
	    // tablet with a phone-only app; any other case leaves the message empty.
	    if(viewType==1)
	    {
	    	if(isPhone)
	    	{
	    		
	    		if(deviceType.equalsIgnoreCase("tablet"))
	    		{
	    			mSGView.setText("This application cannot be run on phones");
	    		}
	    	}
	    	else
	    	{
	    		if(deviceType.equalsIgnoreCase("phone"))
	    		{
	    			mSGView.setText("This application cannot be run on tablets");
	    		}
	    	}
	    	
	    }
	    else if(viewType==2)
	    {
	    	// Type 2 shows a registration message in Japanese when the device language is "ja" and
	    	// in English otherwise.
	    	String message ="This Application is still on development state and cannot be run on this device.\n " +
		    		"\nFirst register this device on the console to use this device for your testing.";
	    	String japaMessage = "このアプリケーションはまだ開発途上であり、デバイス登録ができていないのでこのデバイスでは起動できません。\n " +
	    			"\nテスト段階のアプリのテストをするには、コンソールからこのデバイスの MACアドレスを最初に登録してください。";
	    	String language = Locale.getDefault().getLanguage();
	    	String command1 ="Please turn ON your device's WIFI and restart this application.";
	    	String japacomman1 = "テストアプリを動かすには WiFi(無線LAN) をオンにする必要があります。WiFi(無線LAN)を有効にし、このアプリケーションを再起動して下さい。";
    		if(language.equalsIgnoreCase("ja"))
    			mSGView.setText(japaMessage);
    		else
    			mSGView.setText(message);
	    	
	    	// With a known MAC address, it appears under the message for the user to register;
	    	// without one, the message is replaced by a request to turn on WiFi and restart.
	    	if(WifiMacHolder.getInstance().getMacAddress()!=null && WifiMacHolder.getInstance().getMacAddress().length()>0)
	    	{
	    		description.setText("\nMAC : "+WifiMacHolder.getInstance().getMacAddress());
	    		
	    	}
	    	else
	    	{
	    		if(language.equalsIgnoreCase("ja"))
	    			mSGView.setText(japacomman1);
	    		else
	    			mSGView.setText("\n "+command1);
	    	}
	    	description.setTextColor(Color.BLACK);
		    description.setTextSize(25);
	    }
	    
	    
	    

	    mSGView.setTextColor(Color.BLACK);
	    mSGView.setTextSize(25);
	    
	    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    // The message sits below the icon and the description below the message, using their fixed
	    // ids.
	    lp1.addRule(RelativeLayout.BELOW, iconView.getId());
	    rootView.addView(mSGView, lp1);
	    
	    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    lp2.addRule(RelativeLayout.BELOW, mSGView.getId());
	    rootView.addView(description, lp2);
	    
	    RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    lp5.addRule(RelativeLayout.BELOW, mSGView.getId());
	   
	    //rootview gravity
	    rootView.setGravity(Gravity.CENTER);
	    // A gray-white-gray vertical gradient replaces the plain white background set at the
	    // start.
	    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF888888,0xFFFFFFFF,0xFF888888});
	    drawable.setAlpha(255);
	    ImageLoader.setViewBackground(rootView, drawable);
	    return rootView;
	}

	/**
	 * 
	 * @param context Context used to create the views
	 * @return the RelativeLayout containing a generic application error view
	 */
	public static RelativeLayout createErrorView(Context context)
	{
		// Static and independent of init: only the given context is used, so this view can be
		// shown even when the application failed to start.
		RelativeLayout rootView = new RelativeLayout(context);
	    rootView.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	    rootView.setBackgroundColor(Color.WHITE);
	    //icon view 
	    ImageView iconView = new ImageView(context);
	    // Id 7 lets the message be placed below the icon; the icon has no image set.
	    iconView.setId(7);
	    iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	    rootView.addView(iconView);
	    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

	    //main message
	    TextView mSGView = new TextView(context);
	    // Japanese text for a "ja" default locale, English otherwise.
	    if(Locale.getDefault().getLanguage().equalsIgnoreCase("ja"))
	    	mSGView.setText("アプリケーションでは、エラーが発生しました。これはすべての時間を発生した場合は このアプリケーションを再インストールするか、または開発者に連絡してください。");
	    else
	    	mSGView.setText("Application has encountered an error, If this happens all the time.Please re-install this application or contact the developer.");
	    mSGView.setTextColor(Color.BLACK);
	    mSGView.setTextSize(25);
	    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    lp1.addRule(RelativeLayout.BELOW, iconView.getId());
	    rootView.addView(mSGView, lp1);

	    //rootview gravity
	    rootView.setGravity(Gravity.CENTER);
	    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF888888,0xFFFFFFFF,0xFF888888});
	    drawable.setAlpha(255);
	    ImageLoader.setViewBackground(rootView, drawable);
	    return rootView;
	}
	
	/**
	 * 
	 * @return if the connection is refreshed and it is possible to connect to the server
	 */
	 public boolean refreshConnection() 
	{
		// Re-checks the network and remembers the answer, so later reads of connected match this
		// call.
		connected = isNetworkConnected();
		return connected;
	}
	 /**
	  * 
	  * @param key as string key for a localy defined task
	  * @return String localized application level string 
	  */
	public String localize(String key)
	{
		// The key is returned unchanged when no strings were loaded, when the language saved at
		// startup is English, or when the key has no entry.
		if(localStrings==null)
		{
			return key;
		}
		if(language.equalsIgnoreCase("en"))
		{
			return key;
		}
		else
		{
			if(localStrings.containsKey(key))
			{
				return PageUtils.getStringValue(localStrings, key);
			}
			else
			{
				return key;
			}
		}
	}
	/**
	 * 
	 * @return NSDictionary configuration file parsed  
	 */
	public com.dd.plist.NSDictionary getConfig()
	{
		return this.config;
	}
	/**
	 * 
	 * @return String project name
	 */
	public String getProjectName() {
		return projectName;
	}
	/**
	 * 
	 * @return float density of the screen
	 */
	public float getDensity() {
		return density;
	}
	/**
	 * 
	 * @return int selected index
	 */
	public int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	/**
	 * 
	 * @return the RelativeLayout containing the splash screen view 
	 */
	public RelativeLayout createSplashView()
	{
		// Picks a splash image for the current screen from the configuration and falls back to the
		// bundled splash resource when none loads.
		RelativeLayout rootView = new RelativeLayout(context);
	    rootView.setGravity(Gravity.CENTER);
	    rootView.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	    rootView.setBackgroundColor(Color.WHITE);
	    
	    //icon view 
	    ImageView iconView = new ImageView(context);
	    iconView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT));
		iconView.setId(7);
		boolean loaded = false;

		
		// availableScreens must exist when the load status is not -1, because the loaded entry is
		// taken from it by index.
		com.dd.plist.NSArray availableScreens = (com.dd.plist.NSArray)this.config.objectForKey("availableScreens");
		// -1 means no screen entry was loaded, which skips straight to the bundled splash
		// resource.
		int index =ScreenMetrics.getInstance().getLoadStatus();
		// Screen size is compared as width plus height, the same measure getImageSize returns, for
		// example 1080 plus 1920 gives 3000.
		int currentsize = (ScreenMetrics.getInstance().getCurrentHeight()+ScreenMetrics.getInstance().getCurrentWidth());
		if(index!=-1)
		{
			com.dd.plist.NSDictionary screens= (com.dd.plist.NSDictionary) availableScreens.objectAtIndex(index);//only loaded screen file

			//Setting Platform
			if(screens.containsKey("Platform")){
				platform= PageUtils.getStringValue(screens, "Platform");	
			}

			if(screens.containsKey("SplashIcon"))
			{	
				// An array of icons is matched by closest size; a single string name instead
				// triggers the search over all screen entries below.
				if(screens.objectForKey("SplashIcon").getClass().equals(com.dd.plist.NSArray.class))	
				{			
					com.dd.plist.NSObject[] apssplashImagearray = ((com.dd.plist.NSArray)screens.objectForKey("SplashIcon")).getArray();
					if(apssplashImagearray!=null && apssplashImagearray.length>0)
					{
						String temp_filename="";					
						// temp_sizeDiff is the best difference seen so far, where 0 means none
						// yet; splashIndex starts at the first image.
						int temp_sizeDiff = 0;
						int splashIndex = 0;
						for(int i=0;i<apssplashImagearray.length;i++)
						{								
							if(apssplashImagearray[i].getClass().equals(com.dd.plist.NSDictionary.class))
							{
								temp_filename = PageUtils.getStringValue((com.dd.plist.NSDictionary)apssplashImagearray[i], "filename");
							}
							else if(apssplashImagearray[i].getClass().equals(com.dd.plist.NSString.class))
							{
								temp_filename = String.valueOf((com.dd.plist.NSString)apssplashImagearray[i]);
							}
								
							int sizeTotal = getImageSize(temp_filename);

							int tempDiffsize;
							// The difference is the absolute gap between screen size and image
							// size; an image that could not be fetched has size -1, so its gap is
							// one more than the screen size.
							if(currentsize>sizeTotal)//upscaling
							{
								tempDiffsize =currentsize-sizeTotal;
							}
							else if(currentsize<sizeTotal)//downscaling
							{
								tempDiffsize =sizeTotal-currentsize;
							}
							else
							{
								tempDiffsize =temp_sizeDiff;
							}

							// An exact match with no earlier candidate stops the search at once.
							if(tempDiffsize==0)
							{
								splashIndex = i;
								break;
							}
							else
							{
								// The first non-zero gap is only recorded, with the index still 0;
								// later images replace it only with a strictly smaller gap. For a
								// screen of 3000 and images of 2000, 2900 and 3100, the gaps are
								// 1000, 100 and 100, so the second image wins.
								if(temp_sizeDiff!=0)						  
								{
									if(temp_sizeDiff>tempDiffsize)
									{
										temp_sizeDiff 	= 	tempDiffsize;
										splashIndex	=	i;
									}
								}
								else
								{
									temp_sizeDiff 	= tempDiffsize;
								}
							}
						}

						// The chosen entry is read again because temp_filename holds the last
						// image examined, not the chosen one.
						if(apssplashImagearray[splashIndex].getClass().equals(com.dd.plist.NSDictionary.class))
						{
							temp_filename = PageUtils.getStringValue((com.dd.plist.NSDictionary)apssplashImagearray[splashIndex], "filename");
						}
						else if(apssplashImagearray[splashIndex].getClass().equals(com.dd.plist.NSString.class))
						{
							temp_filename = String.valueOf((com.dd.plist.NSString)apssplashImagearray[splashIndex]);
						}
						if(!temp_filename.equalsIgnoreCase(""))
						{
							com.dd.plist.NSDictionary resFile = new com.dd.plist.NSDictionary();
							// The name is split at dots into base name and extension; only the
							// first two parts are used.
							String fileElements[] = temp_filename.split("\\.");
							resFile.put("filename", new com.dd.plist.NSString(fileElements[0]));
							resFile.put("fileext",new com.dd.plist.NSString(fileElements[1]));
							// "bundle" marks these icons as packaged, while the single-name search
							// below loads with "local".
							resFile.put("srcLocation",new com.dd.plist.NSString("bundle"));

							Drawable drawable = ImageLoader.getInstance().getImage(resFile);
							if(drawable!=null)
							{
								iconView.setBackgroundDrawable(drawable);
								loaded = true;
							}
						}
					}
				}
				else if(screens.objectForKey("SplashIcon").getClass().equals(com.dd.plist.NSString.class))	
				{
					if(availableScreens!=null)
					{
						String temp_filename="";

						LinkedList<RowInfo> list = new LinkedList<RowInfo>();
						// These two values are read crosswise from the metrics, and the fit test
						// below compares each screen's height with currentWidth and its width with
						// currentHeight.
						int currentHeight   = ScreenMetrics.getInstance().getCurrentWidth();
						int currentWidth    = ScreenMetrics.getInstance().getCurrentHeight();
						int order = 0;

						for(int i = 0;availableScreens.count()>i;i++)
						{
							com.dd.plist.NSDictionary screenConfig = (com.dd.plist.NSDictionary)availableScreens.objectAtIndex(i);
							if(screenConfig.containsKey("SplashIcon"))
							{
								temp_filename = PageUtils.getStringValue(screenConfig, "SplashIcon");
								int screenwidth = Integer.parseInt(PageUtils.getStringValue(screenConfig, "width"));
								int screenheight = Integer.parseInt(PageUtils.getStringValue(screenConfig, "height"));

								// A screen qualifies only if its area and each of its two sides
								// fit within the current screen; its order is the total leftover
								// in pixels, so smaller means closer.
								if((screenwidth*screenheight)<=(currentWidth*currentHeight)){
									if(screenheight<=currentWidth && screenwidth<=currentHeight){
										order = (currentWidth-screenheight)+(currentHeight-screenwidth);
										list.add(new RowInfo(temp_filename, order));
									}
								}

								// The list grows across iterations, so each pass picks the best
								// screen found so far, and until one qualifies nothing is loaded.
								if(list.isEmpty())
									continue;
								//To sort List
								Collections.sort(list, new RowInfo(temp_filename, order));
								// The comparator sorts by descending order, so the last element
								// has the smallest leftover, the closest fit.
								String splashFile = list.get(list.size() - 1).getName();

								com.dd.plist.NSDictionary resFile = new com.dd.plist.NSDictionary();
								String fileElements[] = splashFile.split("\\.");
								resFile.put("filename", new com.dd.plist.NSString(fileElements[0]));
								resFile.put("fileext",new com.dd.plist.NSString(fileElements[1]));
								resFile.put("srcLocation",new com.dd.plist.NSString("local"));

								Drawable drawable = ImageLoader.getInstance().getImage(resFile);
								if(drawable!=null)
								{
									loaded = true;
								}
								// The background is set on every pass, even with a null drawable,
								// so the last screen that reaches this point decides the final
								// image.
								iconView.setBackgroundDrawable(drawable);
							}
						}	
					}				
				}
			}
		}

		// With no loaded image, the bundled splash resource fills the screen.
		if(!loaded)
		{
			iconView.setBackgroundResource(R.drawable.splash_screen);
		    iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		else
		{
			if(loaded==false)
			{
				try
				{
					Drawable drawable = Drawable.createFromStream(PageUtils.openImageStream(context, (com.dd.plist.NSDictionary) config.objectForKey("AppIcon"), false), "src");
					if(drawable==null)
						iconView.setBackgroundResource(R.drawable.ic_launcher);
					else
						iconView.setImageDrawable(drawable);
				}
				catch (FileNotFoundException e)
				{
					iconView.setBackgroundResource(R.drawable.ic_launcher);
				}
				catch (OutOfMemoryError e)
				{
					new MobAlertDialog(context, "System Error", "Sorry, The application is trying to open a picture file that is not supported by your Android Device.").show();
				}

				iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				rootView.addView(iconView);
				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

				//title view
				TextView textView = new TextView(context);
				textView.setText(PageUtils.getStringValue(config, "Title"));
				textView.setTextSize(25);
				textView.setTextColor(Color.BLACK);
				lparam.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
				rootView.addView(textView,lparam);

				//main message
				TextView mSGView = new TextView(context);
				String message ="Please Wait..";
				mSGView.setText(message);
				mSGView.setTextColor(Color.BLACK);
				mSGView.setTextSize(25);
				mSGView.setId(1010);
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				lp1.addRule(RelativeLayout.BELOW, iconView.getId());
				rootView.addView(mSGView,lp1);
				if(!AppExeMain.artRelease) {
					//release details
					TextView release = new TextView(context);
					String releaseDetails ="ART Release Date 05.01.2018";
					release.setText(releaseDetails);
					release.setTextColor(Color.BLACK);
					release.setTextSize(14);
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					lp2.addRule(RelativeLayout.BELOW, mSGView.getId());
					rootView.addView(release,lp2);
				}

				//rootview gravity
				rootView.setGravity(Gravity.CENTER);
				return rootView;
			}
			// A loaded splash image is stretched over the whole view.
			iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}

		// The icon is added last so its final layout parameters apply.
		rootView.addView(iconView);
		return rootView;
	}

	/**
	 * @return width plus height of the named image, or -1 if it cannot be made available locally
	 */
	private int getImageSize(String filename) 
	{
		// A file not yet in local storage is fetched first; the two error strings from the
		// resource loader mean it could not be made local, reported as -1.
		if(!context.getFileStreamPath(filename).exists())
			{
				String value =ResourceLoader.getInstance().ensureLocalFileByName(filename, true).toString();
					if(value.equalsIgnoreCase("filenotfound") || value.equalsIgnoreCase("ioerror"))
					{
						return -1;
					}
			}
		String path = context.getFileStreamPath(filename).getAbsolutePath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding only the bounds reads the width and height without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path,options);
		// Width plus height is compared with the screen's width plus height in createSplashView.
		return (options.outWidth+options.outHeight);
	}
	/**
	 * 
	 * @return the current language set to this application. this is useful for loading correct localized data 
	 */
	public Locale getLocale()
	{
		return this.locale;
	}
	/**
	 * 
	 * @return TimerManager current instance of page manager
	 */
	public TimerManager getPageManager()
	{
		return pageManager;
	}
	/**
	 * Dismiss any active popups that are visible on the screen currently.
	 */
	public void dismissPopups() 
	{
		// The keyboard is hidden using the window token of the view with id 703710 in the main
		// activity; any failure, such as that view being missing, is logged and the popup step
		// still runs.
		try{//Hiding Keyboard
			((InputMethodManager)((Activity) AppMgr.getInstance().getContext()).getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(AppExeMain.getInstance().findViewById(703710).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e)
		{
			Logger.error(e);
		}
		//Dismissing Popuwindow if already open
		try{
			// The keyboard helper popup is closed only if it exists and is showing.
			if(AppExeMain.getInstance().keyboardHelper!=null)
			{
				if(AppExeMain.getInstance().keyboardHelper.isShowing())
					AppExeMain.getInstance().keyboardHelper.dismiss();
			}
		}
		catch(Exception e)
		{
			Logger.error(e);
		}
		
	}


	public String getBuildMode() {
		// Only status 1 is "release"; both 0 and the unresolved -1 report "development".
		if(devStatus == 1) {
			return "release";
		} else {
			return "development";
		}
	}
	public com.dd.plist.NSArray getTabs()
	{
		// Returns the "Tabs" entry cast to an array; the configuration must be loaded.
		return (com.dd.plist.NSArray) this.config.objectForKey("Tabs");
	}

	/**
	 * Pairs a splash file name with its fit order; one instance also serves as the comparator when
	 * the list is sorted.
	 */
	public class RowInfo implements Comparator<RowInfo>{
        private int order;
        private String name;

        public RowInfo(String n,int o){
            this.name = n;
            this.order = o;
        }

        @Override
        public int compare(RowInfo o1, RowInfo o2) {
            // A smaller order sorts after a larger one, so a sorted list ends with the smallest
            // order.
            if(o1.getOrder()<o2.getOrder()){
                return 1;
            }else{
                return -1;
            }
        }

        public String getName(){
            return this.name;
        }

        public int getOrder(){
            return this.order;
        }
    }
}
