/*
 * A LinearLayout wraps a FrameLayout holding an ImageView, and it builds itself from a plist
 * dictionary that describes one image component. The "srcLocation" entry of the component's
 * "image" dictionary picks how the view is filled: a generated QR bitmap, a remote or URL image
 * loaded into the view through GlideHelper, or a bundled file name stored into the page values.
 * Unless GridAdapter.initialized is set, an AsyncTask runs loadImageInBackground off the UI thread
 * to fill imageDrawable, and onPostExecute then draws that drawable, with an optional border and,
 * for bundle images, aspect-fit sizing. The imageSet flag links these paths: once the constructor
 * or setScaleMode sets it, onPostExecute draws nothing. Names holding placeholders are resolved
 * against page data, and a filename placeholder also gets a TemplateResolver callback that reloads
 * the image whenever its value resolves.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.Actions.ElementAction;
import com.beldevio.android.appexe.MyApplication;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.keyboard.CanvasView;
import com.beldevio.android.appexe.UIParts.keyboard.DrawingData;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.localdbredirector.SignatureView;
import com.beldevio.android.appexe.utils.GlideHelper;
import com.beldevio.android.appexe.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint({"NewApi", "DefaultLocale"})
@SuppressWarnings({"deprecation", "unused"})
public class MobImageView extends LinearLayout {

	// componentId always equals componentName. scaleMode comes from the "scaleMode" key and stays
	// null if that key is absent, which gives CENTER_INSIDE; "ScaleToFill" in any case gives
	// FIT_XY.
	public String componentId, scaleMode;
	// Holds the forcedResize argument of the last applyDrawable call; it is not read anywhere in
	// this class.
	public boolean forced=false;
	public BaseProperties	baseProperties;
	public ImageView imageView;
	// Kept so the background task can resolve names against this page's data.
	private DataPageLayout page;
	public NSDictionary component;
	// fileExtension is set only in the constructor's last branch ("png" unless "fileext" is
	// given), so the template callback's bundle path sees null when that branch did not run.
	private String imageName, srcLocation,componentName,fileExtension;
	// When true, onPostExecute skips drawing the background-loaded drawable, so an image already
	// placed by the constructor or setScaleMode is not covered. The base listener sets it back to
	// false.
	private boolean imageSet;
	// Border properties
	public  int borderWidth, borderColor;
	public  double borderAlpha;
	// Read from the frame dictionary and applied with setRotation at the end of the constructor.
	private float rotation;
	// Stacks imageView and, on some pages, redirectorView, so the signature layer sits over the
	// picture.
	public FrameLayout frameLayout;
	// Created only by setLocalDbRedirectorView on its listed pages, and null elsewhere. Every
	// redirector method below needs it to exist.
	private SignatureView redirectorView;
	// Non-null only when the "image" filename held a placeholder when the view was built.
	private TemplateResolver variable;
	// Written by the background thread in loadImageInBackground and read on the UI thread in
	// onPostExecute.
	private Drawable imageDrawable;

	public MobImageView(Context context, NSDictionary props, DataPageLayout page) {
		super(context);

		// The base properties, including the frame that later sizing reads through getFrame(),
		// must be filled before anything below uses them.
		baseProperties = new BaseProperties(page);
		MobUIProperty.applyBaseProperties(baseProperties, props, 2);
		component = props;
		this.page = page;
		componentName = ViewAttributes.getName(props);
		componentId = componentName;
		setId(PageUtils.getViewId(componentName));

		// configureImageView needs componentName, so it must run after that field is set. It also
		// creates imageView, which the scale type and all loaders below rely on.
		frameLayout=new FrameLayout(AppExeMain.getInstance());
		LinearLayout.LayoutParams framelayoutparams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		frameLayout.setLayoutParams(framelayoutparams);
		configureImageView(page);
		// These static PageUtils fields are shared across instances, so each new image view
		// overwrites them with its own frame height and width.
		PageUtils.modeFlag=baseProperties.getFrame().height;
		PageUtils.retryCount=baseProperties.getFrame().width;
		try
		{
		// On the page titled "Login" at a current screen height of 2074, Image_0 and Image_1 get a
		// frame height of 2280. Any exception in this check is ignored and leaves the frame
		// unchanged.
		if(page.getPageTitle().equalsIgnoreCase("Login") && ScreenMetrics.getInstance().getCurrentHeight()==2074)
		{
			if(componentName.equalsIgnoreCase("Image_0")||(componentName.equalsIgnoreCase("Image_1")))
			{
		baseProperties.getFrame().height=2280;
			}
		}
	
		}catch(Exception e){}
		// setupImageSource runs before readStyleAttributes, so scaleMode is still null during it.
		// The scale type below must come after readStyleAttributes, because that method is what
		// sets scaleMode.
		setupImageSource(props, page);
		readStyleAttributes(props, page);

		if (scaleMode != null && scaleMode.equalsIgnoreCase("ScaleToFill")) {
			imageView.setScaleType(ScaleType.FIT_XY);
		} else {
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
		}

		// Apply common styles from the component
		MobUIProperty.applyViewProperties(this, props, page);
		// The background load starts before the source-specific branch below. That branch may set
		// imageSet, which later stops onPostExecute from drawing over the image.
		if (!GridAdapter.initialized) {
			startDownloadTask();
		}
		// props must hold an "image" dictionary, because map is used at once without a null check.
		NSDictionary map = (NSDictionary) props.objectForKey("image");
		// Defaulting to "" sends a missing srcLocation to the last else branch and keeps the
		// equalsIgnoreCase calls from failing on null.
		srcLocation="";
		if (map.containsKey("srcLocation")) {
			srcLocation = map.objectForKey("srcLocation").toString();
		}

		// For a QR source, the optional "encstring" is resolved against page data, encoded, and
		// set as the image content rather than the background.
		if (srcLocation.equalsIgnoreCase("QRview")) {
			try {
				if(props.containsKey("encstring"))
				{
					String encstring=props.objectForKey("encstring").toString();
					if(PageUtils.containsPlaceholder(encstring))
				{
					encstring=PageUtils.resolveExpression(page.getPageData(), encstring, null);
				}
				this.setImageBitmap(ActionMgr.getInstance().generateQrBitmap(encstring,this));
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}else if(srcLocation.equalsIgnoreCase("remoteFile")){
			try{
				// The remoteFile branch reads the name from "filename", while the url branch below
				// reads "imageName".
				imageName = PageUtils.getStringValue(map, "filename");
				
				
				if (imageName != null && PageUtils.containsPlaceholder(imageName))
				{
					imageName = PageUtils.resolveExpression(page.getPageData(), imageName,
							null);
				}
				String url;
				// Any name containing "http" is used as a full URL. Otherwise the base URL is
				// prefixed, so "cat.png" becomes baseURL + "/images/cat.png".
				if( imageName!=null && imageName.contains("http")==true)
					url=imageName;
				else
					url = AppMgr.getInstance().getBaseURL() + "/images/" + imageName;
				// An empty name or the literal text "null" loads nothing, even though a URL string
				// was already built.
				if (imageName != null && !imageName.equalsIgnoreCase("") && !imageName.equalsIgnoreCase("null"))
				{
					 SharedPreferences sp = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
					 String mRelVersion = sp.getString("releaseversion", "");
					 int retValRel = CommMgr.getInstance().compareVersion(mRelVersion, "3.1.0");
		        	
	                 if(url.startsWith("http:")==true && retValRel>0)
	                 {
	                	url=url.replaceFirst("^http://", "https://");
	                 }
					
					// imageSet stays false only when tabs are off, the grid is not initialized and
					// scaleMode equals "scaleTofill" in any case; only then may onPostExecute
					// still draw the background result.
					if(PageManager.tabsEnabled || GridAdapter.initialized || !"scaleTofill".equalsIgnoreCase(scaleMode))
					{
					imageSet = true;
					}
					  // Unlike the url branch, this load runs even when tabs are enabled.
					  GlideHelper.withActivity(AppExeMain.getInstance()).load(url).into(imageView);
				}
				}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}else if(srcLocation.equalsIgnoreCase("url")) {
			try{
				imageName = PageUtils.getStringValue(map, "imageName");

				if (imageName != null && PageUtils.containsPlaceholder(imageName))
				{
					imageName = PageUtils.resolveExpression(page.getPageData(), imageName,
							null);
				}
                String url;
				if( imageName!=null && imageName.contains("http")==true)
					url=imageName;
				else
					url = AppMgr.getInstance().getBaseURL() + "/images/" + imageName;
				if (imageName != null && !imageName.equalsIgnoreCase("") && !imageName.equalsIgnoreCase("null"))
                {
              		SharedPreferences sp = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
					
					String mRelVersion = sp.getString("releaseversion", "");
					int retValRel = CommMgr.getInstance().compareVersion(mRelVersion, "3.1.0");
		        	
	                 if(url.startsWith("http:")==true && retValRel>0)
	                 {
	                	url=url.replaceFirst("^http://", "https://");
	                 }
	                 if(PageManager.tabsEnabled || GridAdapter.initialized || !"scaleTofill".equalsIgnoreCase(scaleMode))
				  {
						imageSet = true;
				  }
               
                       // With tabs enabled, the url branch starts no load here, though imageSet
                       // may already be true.
                       if(!PageManager.tabsEnabled) {
						   GlideHelper.withActivity(AppExeMain.getInstance()).load(url).into(imageView);
					   }
                }
				}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else {
			// Any other source draws nothing here and only records the file name in the page
			// values; the picture itself comes from the background task. For example, filename
			// "logo" with no "fileext" stores "logo.png", and "logo.jpg" is stored as is.
			if(!PageManager.tabsEnabled) {
				imageName = PageUtils.getStringValue(map, "filename");
				if (map.containsKey("fileext"))
					fileExtension = PageUtils.getStringValue(map, "fileext");
				else fileExtension = "png";

				if (imageName != null && !imageName.equalsIgnoreCase("")) {

					if (PageUtils.containsPlaceholder(imageName)) {
						imageName = PageUtils.resolveExpression(page.getPageData(), imageName, null);
					}
					// If the placeholder resolves to "", the unresolved template text from
					// "filename" is stored instead.
					if (imageName.equalsIgnoreCase("")) {
						PageUtils.putPageValue(page, componentName, new NSString(PageUtils.getStringValue(map, "filename")));
					} else {
						if (imageName.contains(".")) {
							PageUtils.putPageValue(page, componentName, new NSString(imageName));
						} else {
							PageUtils.putPageValue(page, componentName, new NSString(imageName + "." + fileExtension));
						}
					}
				}
			}

		}
		registerBaseListener();

		// imageView is added first, so an overlay added later by setLocalDbRedirectorView is drawn
		// above it.
		this.frameLayout.addView(imageView);
		this.addView(frameLayout);
		baseProperties.applyHiddenState(this, props);
		// Apply rotation
		this.setRotation(rotation);

		// Add the signature view on the pages that use it
		setLocalDbRedirectorView(page);
	}

	// Draws imageDrawable as imageView's background, or clears the background to transparent when
	// there is none. A non-bitmap drawable fails the cast and is only logged.
	private void applyBorderedDrawable() {

		if (imageDrawable != null) {
			try {
				if (borderAlpha > 0 && borderWidth > 0&& ((BitmapDrawable) imageDrawable).getBitmap() != null) {
					// The border bitmap is larger by borderWidth on each side, so a 100x50 image
					// with borderWidth 4 becomes 108x58. It is filled with borderColor, and the
					// image is drawn at offset (4,4).
					Bitmap bmp = Bitmap.createBitmap(
							((BitmapDrawable) imageDrawable).getBitmap()
									.getWidth()
					+ borderWidth
					* 2,
					((BitmapDrawable) imageDrawable).getBitmap()
					.getHeight()
					+ borderWidth
					* 2,
					((BitmapDrawable) imageDrawable).getBitmap()
					.getConfig());

					Canvas canvas = new Canvas(bmp);
					canvas.drawColor(borderColor);
					canvas.drawBitmap(((BitmapDrawable) imageDrawable)
							.getBitmap(), borderWidth, borderWidth, null);
					BitmapDrawable bmd = new BitmapDrawable(getResources(),
							bmp);
					ImageLoader.setViewBackground(imageView, bmd);
				} else {
					// Without a border, the image content is cleared so only the background
					// drawable shows.
					imageView.setImageDrawable(null);
					ImageLoader.setViewBackground(imageView, imageDrawable);
				}
			}
			catch(Exception e)
			{
				Logger.e(e);
			}
		} else {
			imageView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private void readStyleAttributes(NSDictionary props, DataPageLayout page) {

		if (props.containsKey("borderWeight")) {
			borderWidth = ViewAttributes.readInt(props, "borderWeight");
		}

		if (props.containsKey("borderColor")) {
			// The alpha is read from the "borderColor" dictionary on its own, and it alone decides
			// whether a border is drawn.
			borderAlpha = ViewAttributes.readDouble((NSDictionary) props.objectForKey(
					"borderColor"), "alpha");
			borderColor = ViewAttributes.getBorderColor(props, Color.TRANSPARENT);
		}
		if (props.containsKey("frame")) {
			NSDictionary frame = (NSDictionary) props.objectForKey("frame");
			if (frame.containsKey("rotation")) {
				// Stored as a float for setRotation; a frame without "rotation" leaves 0.
				rotation = (float) ((NSNumber) frame.objectForKey("rotation")).doubleValue();
			}

		}

		if (props.containsKey("scaleMode")) {
			scaleMode = props.objectForKey("scaleMode").toString();
		}
	}

	private void registerBaseListener() {
		// The listener returns -1 when the value is null, is not a String or names no loadable
		// asset, and returns 1 once the asset is shown and its name stored in the page.
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(DataPageLayout mPage, Object val) {

				if (val == null) {
					return -1;
				}

				String imageName;

				try {
					imageName = (String) val;
				} catch (Exception e) {
					return -1;
				}
                Drawable mainDrawable=ImageLoader.getInstance().loadAssetDrawable(
                        imageName);


				if (mainDrawable == null) {
					return -1;
				}
				// Reset so that a later onPostExecute may still draw the background-loaded
				// drawable over this one.
				imageSet = false;
				applyLoadedDrawable(imageName, mainDrawable, mPage);
				return 1;
			}
        });
    }

	private void configureImageView(DataPageLayout page) {
		setBackgroundColor(Color.TRANSPARENT);
		// The layout params set here are LinearLayout params, but setScaleMode and onPostExecute
		// later treat imageView's params as FrameLayout params.
		imageView = new ImageView(AppMgr.getInstance().getContext());
		LinearLayout.LayoutParams imageviewlayoutparams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		try
		{
			// A 20px bottom margin is added only for Image_0 on the "profile" or "myuploads" page
			// when the screen height is strictly between 1000 and 1300. Failures are ignored.
			if((page.getPageTitle().equalsIgnoreCase("profile")||page.getPageTitle().equalsIgnoreCase("myuploads")) && componentName.equalsIgnoreCase("Image_0") && ScreenMetrics.getInstance().getCurrentHeight()>1000 && ScreenMetrics.getInstance().getCurrentHeight()<1300 )
		{
		imageviewlayoutparams.setMargins(0, 0, 0, 20);
		}
		}catch(Exception e){}
		imageView.setLayoutParams(imageviewlayoutparams);
	}

	// Downloads and decodes path, scales it to exactly width by height without keeping the aspect
	// ratio, caches a PNG copy, rotates it by that copy's EXIF orientation and returns it. It
	// returns null if decoding fails and passes I/O errors on to the caller. Width and height must
	// be positive for createScaledBitmap.
	public static Drawable loadScaledBitmap(String path, int width, int height) throws IOException {
		
		Drawable scaledDrawable = null;
		URL url = new URL(path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    	connection.connect();
		InputStream input=connection.getInputStream();
		Bitmap image = BitmapFactory.decodeStream(input);
		input.close();
		connection.disconnect();
    	if (image != null) {
    			Bitmap bm=Bitmap.createScaledBitmap(image, width, height, false);
				String bitmap_path="";
    			// The cached file is named after the last URL segment, which is the name
    			// loadImageInBackground later looks up before downloading again.
    			bitmap_path=	saveBitmapToCache(bm, path);
    			
				int orientation=0;
				ExifInterface exif;
				exif = new ExifInterface(bitmap_path);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				switch (orientation) {
		        case ExifInterface.ORIENTATION_ROTATE_90:
		        	bm=ElementAction.rotateBitmap(bm, 90);
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_180:
		        	bm=ElementAction.rotateBitmap(bm, 180);
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_270:
		        	bm=ElementAction.rotateBitmap(bm, 270);
		            break;
		        // UNDEFINED goes through rotateBitmap with 0 degrees, while any other value keeps
		        // the scaled bitmap as it is.
		        case ExifInterface.ORIENTATION_UNDEFINED:
		        	bm=ElementAction.rotateBitmap(bm, 0);
		        	break;
		        default:
		        	break;
				}
				scaledDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(),
						bm);
    	}
		return scaledDrawable;
	}
	
	// Decodes the file and rotates it by the file's own EXIF orientation. Because d is set before
	// the EXIF read, a failure there still returns the unrotated drawable rather than null.
	private Drawable loadLocalFile(File f){
		Drawable d=null;
		try{
			String bitmap_path=f.getAbsolutePath();
			Bitmap bm=null;
			bm=BitmapFactory.decodeFile(bitmap_path);
			d=new BitmapDrawable(AppExeMain.getInstance().getResources(),
					bm);
			int orientation=0;
			ExifInterface exif;
				exif = new ExifInterface(bitmap_path);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				
				switch (orientation) {
		        case ExifInterface.ORIENTATION_ROTATE_90:
		        	bm=ElementAction.rotateBitmap(((BitmapDrawable) d).getBitmap(), 90);
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_180:
		        	bm=ElementAction.rotateBitmap(((BitmapDrawable) d).getBitmap(), 180);
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_270:
		        	bm=ElementAction.rotateBitmap(((BitmapDrawable) d).getBitmap(), 270);
		            break;
		        case ExifInterface.ORIENTATION_UNDEFINED:
		        	bm=ElementAction.rotateBitmap(((BitmapDrawable) d).getBitmap(), 0);
		        	break;
		        default:
		        	// Unlike loadScaledBitmap, the default case here reuses the decoded bitmap
		        	// explicitly.
		        	bm=((BitmapDrawable) d).getBitmap();
		        	break;
				
			}
				d=new BitmapDrawable(AppExeMain.getInstance().getResources(),
						bm);
		}catch(Exception e)
		{
		}
		return d;
	}
	static String saveBitmapToCache(Bitmap bitmapImage, String url) {
	    ContextWrapper cw = new ContextWrapper(AppExeMain.getInstance());
	    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
	    String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
	    File myPath = new File(directory, filename);
	    FileOutputStream fos = null;
	    try {
	        fos = new FileOutputStream(myPath);
	        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
	        fos.close();
	    } catch (Exception e) {
			Logger.e(e);
	    }
	    return myPath.toString();
	}

	private void setupImageSource(NSDictionary props, DataPageLayout page) {
		NSDictionary map = (NSDictionary) props.objectForKey("image");
		String imageName = PageUtils.getStringValue(map, "filename");
		page.getPageData();

		// The callback is set up only when the filename holds a placeholder; the raw template is
		// also stored as a page parameter under the component name.
		if (imageName != null && PageUtils.containsPlaceholder(imageName)) {
			page.putParam(componentName, imageName);

			StringCallback callback = new StringCallback() {

				@SuppressWarnings("deprecation")
				@Override
				public void onResult(String result) {
					try {
						if (((NSDictionary) component.objectForKey("image"))
								.containsKey("srcLocation")) {
							String srcLoc = PageUtils.getStringValue(
									(NSDictionary) component.objectForKey("image"),
									"srcLocation");

							// The source is matched with contains rather than equals, so any
							// srcLocation containing "bundle" takes this path.
							if (srcLoc.contains("bundle")) {
								NSDictionary map = new NSDictionary();
								Drawable image;
								if(result.contains("."))
								{
									// A name like "a.png" splits into filename "a" and extension
									// "png". A name with more than one dot, such as "a.b.png",
									// splits into three parts and leaves the image unchanged.
									String vals[]=result.split("\\.");
									if(vals.length==2)
									{
										map.put("filename", new NSString(vals[0]));
										map.put("fileext", new NSString(vals[1]));
										map.put("srcLocation", new NSString("bundle"));
										image = ImageLoader.getInstance().getImage(map);
									}
									else
									{
										return;
									}
								}
								else
								{
									map.put("filename", new NSString(result));
									// A name without a dot uses the fileExtension field as the
									// constructor left it.
									map.put("fileext", new NSString(fileExtension));
									map.put("srcLocation", new NSString("bundle"));
									image = ImageLoader.getInstance().getImage(map);
								}
								ImageLoader.setViewBackground(imageView, image);

							} else if (srcLoc.contains("url")) {
								NSDictionary map = new NSDictionary();
								map.put("filename", new NSString(result));
								map.put("srcLocation", new NSString(srcLoc));
								
								Drawable image = ImageLoader.getInstance()
										.getImage(map);
								Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
								// URL images are stretched to exactly the frame width and height
								// before being set as background.
								Bitmap modBmp = Bitmap.createScaledBitmap(bitmap, baseProperties.getFrame().width, baseProperties.getFrame().height, false);
								BitmapDrawable drawable=new BitmapDrawable(AppMgr.getInstance().getContext()
										.getResources(), modBmp);
								ImageLoader.setViewBackground(imageView, drawable);
							} else if(srcLoc.contains("remoteFile")){
								
								// Results containing "storage" and a dot are treated as local file
								// paths and shown only if the file exists and decodes.
								if(result.contains("storage") && result.contains(".")){
									File f=new File(result);
									if(f.exists()){
										Drawable d=loadLocalFile(f);
										if(d!=null){
											imageView.setImageDrawable(d);
										}
										else
											return;
									}else
										return;
								}else{
									// Any other result is fetched from the server's "/images/"
									// path, with the same https upgrade as the constructor.
									String url = AppMgr.getInstance().getBaseURL() + "/images/" + result;
								 
								 SharedPreferences sp = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
		                 		 String mRelVersion = sp.getString("releaseversion", "");
								 int retValRel = CommMgr.getInstance().compareVersion(mRelVersion, "3.1.0");
				                  if(url.startsWith("http:")==true && retValRel>0)
									url=url.replaceFirst("^http://", "https://");
				                  GlideHelper.withActivity(AppExeMain.getInstance()).load(url).into(imageView);
								}
							}else {
								NSDictionary map = new NSDictionary();
								map.put("filename", new NSString(result));
								map.put("srcLocation", new NSString(srcLoc));
								Drawable image = ImageLoader.getInstance()
										.getImage(map);
								ImageLoader.setViewBackground(imageView, image);
							}
						}
					} catch (Exception ex) {
						Logger.e(ex);
					}
				}

			};

			variable = new TemplateResolver(imageName, callback);
		}
	}

	// Only runs when tabs are disabled. From Honeycomb on, the task uses the application's
	// executor instead of the default one.
	private void startDownloadTask() {
		if (!PageManager.tabsEnabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				DownloadFilesTask task = new DownloadFilesTask();
				task.executeOnExecutor(MyApplication.getInstance().executor);
			} else {
				new DownloadFilesTask().execute();
				
			}
			
		}
	} 

	// Runs on the background thread and leaves its result in imageDrawable, trying several sources
	// in turn until one gives a drawable. The source-specific branches run only when the name
	// still contains a placeholder after the first resolution below; every other name goes to
	// loadImageWithParent in the final else.
	private void loadImageInBackground(NSDictionary props, DataPageLayout page) throws IOException {
		NSDictionary map = (NSDictionary) props.objectForKey("image");
		String imageName = PageUtils.getStringValue(map, "filename");
		if (PageUtils.containsPlaceholder(imageName)) {
				imageName = PageUtils.resolveExpression(page.getPageData(), imageName, null);
		}
String devImgName=null;
		// The separate "imageName" entry is resolved twice, first against page data and then
		// through TemplateResolver, and the url branch uses it when it is a full http address.
		if (map.containsKey("imageName")) {
			devImgName = PageUtils.getStringValue(map, "imageName");
			if (PageUtils.containsPlaceholder(devImgName)) {

				devImgName = PageUtils.resolveExpression(page.getPageData(), devImgName,
						null);
			}
			if (TemplateResolver.isDynamic(devImgName)) {
				devImgName = TemplateResolver.resolve(devImgName, null);
			}
		}

		String srcLoc = PageUtils.getStringValue(map, "srcLocation");
		if (PageUtils.containsPlaceholder(imageName)) {
			String resolvedName = PageUtils.resolveExpression(page.getPageData(), imageName, null);

			if (TemplateResolver.isDynamic(imageName)) {
				TemplateResolver.resolve(imageName, null);
			}
		
		if (srcLoc.equalsIgnoreCase("bundle")) {

			imageDrawable = Drawable.createFromStream(
					PageUtils.openImageStream(AppMgr.getInstance()
							.getContext(), props, false, resolvedName), "src");

				// When the bundle stream gives no drawable, the resolved name is tried as a local
				// file path.
				if(imageDrawable ==null)
				{
					if(!resolvedName.toString().equalsIgnoreCase(""))
					{	File file = new File(resolvedName.toString());
					if(file.exists()){
						Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						imageDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), bitmap);
					}
					}
			
				}
		} else if (srcLoc.equalsIgnoreCase("url")) {
			// Keep only the last path segment of a full URL
			if(resolvedName.contains("http")==true || resolvedName.contains("https")==true)
			{
				
		try
		{
       		StringBuilder builder=new StringBuilder(resolvedName);
       		
       		builder.delete(0, builder.lastIndexOf("/")+1);
       		resolvedName = builder.toString(); 
		}catch(Exception e)
		{
			Logger.e(e);
		}
			}

			try {
				if(devImgName != null && !devImgName.equalsIgnoreCase("") && devImgName.contains("http"))
				{
					 ContextWrapper cw =null;
					 try{
					   cw = new ContextWrapper(AppExeMain.getInstance());
					  File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
					    // The cache file is looked up under the same last-segment name that
					    // saveBitmapToCache writes. A missing file throws, and the catch below
					    // then downloads instead.
					    String filename = devImgName.substring(devImgName.lastIndexOf("/")+1, devImgName.length());
					    File myPath = new File(directory, filename);
					    FileInputStream cachedStream = new FileInputStream(myPath);
					    Bitmap bm =BitmapFactory.decodeStream(cachedStream);
					    cachedStream.close();
					    
					    // Use the cached copy if there is one, else download it
					    if(bm !=null)
					    {
					    	  imageDrawable =  new BitmapDrawable(AppExeMain.getInstance().getResources(),bm);
					    }
					    else
					    {
					    	imageDrawable=loadScaledBitmap(devImgName, baseProperties.getFrame().width, baseProperties.getFrame().height);
					    }
					 }catch(Exception e)
					 {
						 try
						 {
							 imageDrawable=loadScaledBitmap(devImgName, baseProperties.getFrame().width, baseProperties.getFrame().height);
						 }catch(Exception e1)
						 {
							 imageDrawable=null;
						 }
					 }
				}
			}
			catch(Exception e)
			{
				Logger.e(e);
			}
				
			// The first fallback needs both "filename" and "url". A filename placeholder is
			// resolved against props first, then against page data.
			if(imageDrawable==null)
			{
				try{
					String fileName = PageUtils.getStringValue(map, "filename");
					String fileext= PageUtils.getStringValue(map, "fileext");
					String imageUrl = PageUtils.getStringValue(map, "url");
				if(fileName!=null && fileName.length()>0 && imageUrl!=null && imageUrl.length()>0)
				{
				if (PageUtils.containsPlaceholder(fileName)) {
				 fileName = PageUtils.resolveExpression(props, fileName, null);
				}
				// A placeholder that props lack resolves to ""; the page data is tried next.
				if (fileName.length()==0) {
					
					 fileName = PageUtils.resolveExpression(page.getPageData(), PageUtils.getStringValue(map, "filename"), null);
					}
				if (PageUtils.containsPlaceholder(imageUrl)) {
					 imageUrl = PageUtils.resolveExpression(page.getPageData(), imageUrl, null);
					}

				// Because && binds tighter than ||, this holds when both resolved values are
				// non-empty, or when resolvedName contains "http" whatever they are.
				if( fileName!=null && fileName.length()>0 && imageUrl!=null && imageUrl.length()>0 || resolvedName.contains("http") || resolvedName.contains("https"))
				{
				if(fileext!=null && fileext.length()>0)
				{
					if(PageUtils.containsPlaceholder(fileext))
					{
				fileext = PageUtils.resolveExpression(page.getPageData(), fileext, null);
					}
				// These puts change the component's own "image" dictionary, so later loads of this
				// component see the resolved values instead of the templates.
				map.put("fileext", new NSString(fileext));
			
				}
				map.put("filename", new NSString(fileName));
				map.put("url", new NSString(imageUrl));
				
				imageDrawable = Drawable.createFromStream(
						PageUtils.openDownloadedFile(AppMgr.getInstance()
								.getContext(), map), "src");
				} else {
					imageDrawable=null;
				}
				} else {
					imageDrawable=null;
				}
				}catch(Exception e)
				{
					Logger.e(e);
				}
			}
			// The second fallback resolves "filename", "url" and "fileext" through both resolvers
			// and builds one address from them.
			if(imageDrawable==null)
				{
					String fileName1 = PageUtils.getStringValue(map, "filename");
					String fileext1= PageUtils.getStringValue(map, "fileext");
					String imageUrl1 = PageUtils.getStringValue(map, "url");
						if (PageUtils.containsPlaceholder(fileName1)) {
						 fileName1 = PageUtils.resolveExpression(page.getPageData(), fileName1, null);
						}
						if (PageUtils.containsPlaceholder(imageUrl1)) {
							 
							 imageUrl1 = PageUtils.resolveExpression(page.getPageData(), imageUrl1, null);
							}
						if(fileext1!=null && fileext1.length()>0)
						{	if (PageUtils.containsPlaceholder(fileext1)) {
							 fileext1 = PageUtils.resolveExpression(page.getPageData(), fileext1, null);
							}
							map.put("fileext", new NSString(fileext1));
						}
						if(imageUrl1!=null && TemplateResolver.isDynamic(imageUrl1))
							imageUrl1=TemplateResolver.resolve(imageUrl1, page.getPageData());
						if(fileName1!=null && TemplateResolver.isDynamic(fileName1))
							fileName1=TemplateResolver.resolve(fileName1,page.getPageData());
						if(fileext1!=null && TemplateResolver.isDynamic(fileext1))
							fileext1=TemplateResolver.resolve(fileext1,page.getPageData());
						
							if(fileName1!=null && fileName1.length()>0 ||  (imageUrl1!=null && imageUrl1.length()>0)){
							try
							{
								String baseURL=null;
								 SharedPreferences sp = AppExeMain.getInstance().
					                    getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
								 baseURL=sp.getString("BaseURL", "");
								 
								 if(imageUrl1!=null && !imageUrl1.contains("http"))
								 {
									 // A relative url is joined to the stored BaseURL with "/".
									 imageUrl1=baseURL+"/"+imageUrl1;
								 }
								 
						// The parts are joined with nothing between them, so "url" must end with
						// '/' and "fileext" must include its dot. For example, "files/" + "a" +
						// ".png" gives BaseURL + "/files/a.png".
						InputStream urlStream = (InputStream) new URL((imageUrl1==null?"":imageUrl1)+fileName1+(fileext1==null?"":fileext1)).getContent();
						try {
							imageDrawable = Drawable.createFromStream(urlStream, "");
						} finally {
							urlStream.close();
						}
							}catch(Exception e)
							{
								Logger.e(e);
							}
						}
				}
			
		} else if (srcLoc.equalsIgnoreCase("remoteFile")) {
			
			String baseurl="";
			// Full http names need no base. Names containing ".png" or ".jpg" get the "/image/"
			// path, others get "/images/", and the stored scheme is switched to https.
			if(resolvedName.contains("http")){
				baseurl="";
			}else{
				if(resolvedName.contains(".png") || resolvedName.contains(".jpg"))
			{	baseurl = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
					Context.MODE_PRIVATE).getString("BaseURL", "").replaceFirst("^http:", "https:") + "/image/";
				
			}
				else{
					baseurl = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",
					Context.MODE_PRIVATE).getString("BaseURL", "").replaceFirst("^http:", "https:") + "/images/";
				}
			}
			if(!resolvedName.contains(".png")){
				String url = new NSString(baseurl).toString()+resolvedName;
				
				imageDrawable = loadScaledBitmap(url, baseProperties.getFrame().width, baseProperties.getFrame().height);
				
			}
			else{ 
				
				imageDrawable=Drawable.createFromStream(PageUtils.openImageStream(
						AppMgr.getInstance().getContext(), props, false, resolvedName), "src");
				if(imageDrawable ==null)
				{
					if(!resolvedName.toString().equalsIgnoreCase(""))
					{	
						File file = new File(resolvedName.toString());
					if(file.exists()){
						Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						imageDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), bitmap);
					}
					}
			
				}
				
			}
			
		} 
		}
		else {
				// Sources with no placeholder are loaded through ImageLoader using the page data.
				imageDrawable=ImageLoader.getInstance().loadImageWithParent((NSDictionary) props.objectForKey("image"), page.getPageData());

			if(imageDrawable == null)
			{
				if(srcLoc.equalsIgnoreCase("local"))
				{
					if(imageName !=null)
					{
						// As a last resort, a local "storage" path is decoded, stretched to the
						// frame and always turned by 90 degrees; any failure leaves imageDrawable
						// null.
						if(imageName.contains("storage"))
						{
							try
							{
							File file = new File(imageName.toString());
							if(file.exists()){
								Bitmap bitmap = BitmapFactory.decodeFile(imageName);
								bitmap = Bitmap.createScaledBitmap(bitmap, baseProperties.getFrame().width, baseProperties.getFrame().height, false);
								bitmap =ElementAction.rotateBitmap(bitmap, 90);
								
								imageDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), bitmap);
							}
							}catch(Exception e){}
						}
					}
				}
			}
			
		}
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	// Returns the background, which is where applyBorderedDrawable, applyDrawable and the template
	// callback put their drawables; a bitmap set through setImageBitmap is not part of it.
	public Drawable getDrawable() {
		return imageView.getBackground();
	}
	
	public String getImageName() {
		return imageName;
	}

	public String getScaleMode() {
		return scaleMode;
	}

	// This and the other redirector methods below need redirectorView to exist, so they may only
	// be called for views on the pages that setLocalDbRedirectorView handles.
	public void refreshRedirector()
	{
		redirectorView.removeLabels();
	}

	public void pauseRedirector()
	{
		redirectorView.clearPaper();
	}
	public void resetRedirector()
	{
		redirectorView.removeLabel(null);
	}
	public void hideRedirector()
	{
		redirectorView.clearPaper();
	}
	public void setRedirectorCallback(NSArray props) {
		redirectorView.loadStrokes(props);
	}
	public void setKeyboardListener(DrawingData props) {
		redirectorView.drawStrokes(props);
	}

	public void setCanvasData(CanvasView canvasView)
	{
	}
	public void setImageBitmap(Bitmap bm)
	{
		imageView.setImageBitmap(bm);
	}
	public void setLocalDbRedirectorView(DataPageLayout page) {
		// The overlay is added on two pages for every image and on a third only for Image_0. Both
		// the second and the third are read-only, and the first is editable.
		if(page.getPageName().equalsIgnoreCase("page_43929") ||  page.getPageName().equalsIgnoreCase("page_43875") || (page.getPageName().equalsIgnoreCase("page_43931") && componentName.equalsIgnoreCase("Image_0")))
		{
			// The overlay is sized to the component's frame, not to the measured view.
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(baseProperties.getFrame().width, baseProperties.getFrame().height);
			redirectorView=new SignatureView(AppExeMain.getInstance());
			redirectorView.setLayoutParams(params);
			frameLayout.addView(redirectorView);
			if(page.getPageName().equalsIgnoreCase("page_43875") || page.getPageName().equalsIgnoreCase("page_43931")  )
				redirectorView.setReadOnly(true);
			else
				redirectorView.setReadOnly(false);
			// Once the page is on screen, its stored strokes and marks are drawn again, and the next
			// mark is numbered after the highest stored one.
			redirectorView.post(new Runnable() {
				@Override
				public void run() {
					com.beldevio.android.appexe.localdbredirector.DamageImageController controller =
							new com.beldevio.android.appexe.localdbredirector.DamageImageController();
					controller.loadPaper();
					controller.loadDamage();
					redirectorView.countLabels();
				}
			});
		}

	}
	// Acts only when the scale type is CENTER_INSIDE, fitting the drawable into the measured size
	// or into the frame size before layout. A non-bitmap drawable or any other failure is ignored
	// and changes nothing.
	public void setScaleMode(Drawable draw)
	{
		try
		{
		int intrinsicWidth=((BitmapDrawable)draw).getIntrinsicWidth();
		int intrinsicHeight=((BitmapDrawable)draw).getIntrinsicHeight();
		boolean scale=false;

		if(imageView.getScaleType().toString().equalsIgnoreCase("CENTER_INSIDE"))
		{

		{
			int modifiedWidth,modifiedHeight;

			int maxWidth,maxHeight;
			maxWidth=getWidth();
			maxHeight=getHeight();
			Logger.f("dimension", ""+intrinsicWidth+", "+intrinsicHeight+", "+maxWidth+", "+maxHeight);
			if(maxWidth==0)
				maxWidth=getBaseProperties().getFrame().width;
			if(maxHeight==0)
				maxHeight=getBaseProperties().getFrame().height;
			
			// A 400x200 image in a 300x300 box becomes 300x150. A 100x50 image takes the next
			// branch, also becomes 300x150 and sets scale.
			if(intrinsicWidth>maxWidth && maxWidth!=0)
			{
				modifiedWidth=maxWidth;
				modifiedHeight=(maxWidth*intrinsicHeight)/intrinsicWidth;
			}
			else if(maxWidth!=0){
				modifiedWidth=maxWidth;
				modifiedHeight=(maxWidth*intrinsicHeight)/intrinsicWidth;
				scale=true;
			}
			else{
				modifiedWidth=intrinsicWidth;
				modifiedHeight=intrinsicHeight;
				scale=true;
			}
			// A result taller than the box is narrowed to keep the ratio, so 100x400 in a 300x300
			// box ends at 75x300.
			if(modifiedHeight>maxHeight && maxHeight !=0)
			{
				modifiedHeight=maxHeight;
				modifiedWidth=(maxHeight*intrinsicWidth)/intrinsicHeight;
			}
			// When scaled, the layout takes the larger of the box and the fitted size in each
			// direction. Otherwise it only ever shrinks to the fitted size.
			if(scale)
			{
				if(maxHeight>0 && maxHeight>modifiedHeight)
				{
					getLayoutParams().height=maxHeight;
				}
				else{
					getLayoutParams().height=modifiedHeight;
				}
				if(maxWidth>0 && maxWidth > modifiedWidth)
					getLayoutParams().width=maxWidth;
				else
					getLayoutParams().width=modifiedWidth;
			}
			
			else
			{
				if(modifiedHeight<getHeight())
					getLayoutParams().height=modifiedHeight;
				if(modifiedWidth<=getWidth())
					getLayoutParams().width=modifiedWidth;
			}
			setGravity(Gravity.CENTER);
			try{
			// For AspectFit, the image view itself is given the fitted size and centred, and
			// imageSet stops onPostExecute from redrawing it.
			if(scaleMode !=null && scaleMode.equalsIgnoreCase("AspectFit"))
			{
				imageSet = true;
				Logger.f("new-dimension", ""+intrinsicWidth+", "+intrinsicHeight+", "+modifiedWidth+", "+modifiedHeight);
				FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)imageView.getLayoutParams();
				params.width=modifiedWidth;
				params.height=modifiedHeight;
				params.gravity=Gravity.CENTER;
				imageView.setLayoutParams(params);
			}
			}catch (Exception e) 
			{
				e.printStackTrace();
			}

		}

		}
		}catch(Exception e){}
	}
	public void linkView(MobImageView view)
	{
		redirectorView.saveImage(view);
	}



	/**
	 * Shows the given drawable and stores the image name in the page.
	 * @param imageName
	 * @param drawable
	 * @param mPage
	 */
	public void applyLoadedDrawable(String imageName, Drawable drawable,
			DataPageLayout mPage) {
		applyDrawable(imageName, drawable, mPage, false);
		}

	// The drawable is always shown as the background. The page value under the component name is
	// updated only for a non-empty name.
	public void applyDrawable(String imageName ,Drawable drawable,DataPageLayout mPage, boolean forcedResize) {
		this.imageName = imageName;
		
		if (imageName != null && !imageName.equalsIgnoreCase("")) {
			PageUtils.putPageValue(mPage, componentName, new NSString(this.imageName));
		}
		ImageLoader.setViewBackground(imageView, drawable);
		forced = forcedResize;
	}
	
	// Stores the name the same way as applyDrawable without changing what is drawn; failures are
	// only printed.
	public void saveImageName(String imgName, DataPageLayout page) {
		try {
			this.imageName = imgName;
			if (imageName != null && !imageName.equalsIgnoreCase("")) {
				PageUtils.putPageValue(page, componentName, new NSString(this.imageName));
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	public String getimagename(){
		return this.imageName;
		
	}
	
	public TemplateResolver getVariable() {
		return variable;
	}

	// Loads the component's image through loadImageInBackground, then draws it on the UI thread.
	private class DownloadFilesTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			// This code will be executed in the background thread.
			if (component.containsKey("image")) {
				try{
					// Any failure is logged and leaves imageDrawable as it was, so onPostExecute
					// may draw nothing or an earlier drawable.
					loadImageInBackground(component, page);
				}catch(Exception e){
					Logger.e(e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// This code will be executed on the UI thread once our background task will be finished. 
			if(!imageSet)
				applyBorderedDrawable();
			
			// Aspect sizing runs only for "bundle" sources that are not ScaleToFill, and only when
			// imageSet is still false.
			if(srcLocation.equalsIgnoreCase("bundle")){
				if(!imageSet){
				
				if(scaleMode !=null && !scaleMode.equalsIgnoreCase("ScaleToFill")){
				try
				{
					
					int modifiedWidth,modifiedHeight;
					int intrinsicWidth=((BitmapDrawable) imageDrawable).getBitmap().getWidth();
					int intrinsicHeight=((BitmapDrawable) imageDrawable).getBitmap().getHeight();
					
					int maxWidth,maxHeight;
					maxWidth=baseProperties.getFrame().width;
					maxHeight=baseProperties.getFrame().height;
					
					// With a 200x100 frame, a 400x100 bitmap becomes 200x50. A 100x400 bitmap
					// first keeps its size, then is clamped by height to 25x100.
					if(intrinsicWidth>maxWidth)
					{
						modifiedWidth=maxWidth;
						modifiedHeight=(maxWidth*intrinsicHeight)/intrinsicWidth;
					}
					else
					{
						modifiedWidth=intrinsicWidth;
						modifiedHeight=intrinsicHeight;
					}
					if(modifiedHeight>maxHeight )
					{
						modifiedHeight=maxHeight;
						modifiedWidth=(maxHeight*intrinsicWidth)/intrinsicHeight;
					}
				 
			     	// Sizes are only ever reduced: height when strictly smaller than the frame,
			     	// width when not larger.
			     	if(modifiedHeight<baseProperties.getFrame().height )
						imageView.getLayoutParams().height=modifiedHeight;
					if(modifiedWidth<=baseProperties.getFrame().width )
						imageView.getLayoutParams().width=modifiedWidth;
				setGravity(Gravity.CENTER);
				FrameLayout.LayoutParams params;
				// AspectFit swaps in new centred FrameLayout params with the fitted size. Any
				// failure, such as a null imageDrawable, is ignored.
				if(scaleMode !=null && scaleMode.equalsIgnoreCase("AspectFit")){
					params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.width=modifiedWidth;
					params.height=modifiedHeight;
					params.gravity=Gravity.CENTER;
					imageView.setLayoutParams(params);
				}
				}catch(Exception e){}
				}
				}
			}
		}
	}
}
