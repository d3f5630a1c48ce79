/*
 * Turns plist image descriptions into Drawables and applies them to views on the UI thread.
 * getImage and getPropertyImage build a key from a bundled filename, check the shared singleton's
 * LRU cache, and otherwise call loadDrawable. loadDrawable branches on srcLocation. Remote and URL
 * sources go through loadRemoteDrawable, which runs an ImageLoadTask on a new thread pool and
 * polls its loading flag until the work ends. Bundled, local, gallery and library sources decode
 * files, rotate non-bundle files by EXIF orientation, and fall back to the "url" entry read as a
 * file path.
 */
package com.beldevio.android.appexe.core.images;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import com.beldevio.android.appexe.Actions.ElementAction;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.Logger;
import com.beldevio.android.appexe.utils.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ImageLoader {

	/**
	 * Source kinds passed to loadRemoteDrawable and stored in ImageLoadTask.sourceType to choose
	 * how the image is fetched.
	 */
	public static int SOURCE_REMOTE_FILE = 0;
	public static int SOURCE_URL = 1;

    private static final ImageLoader instance = new ImageLoader();

    /**
     * Shared by every caller through the singleton; keys are bundled filenames, with a
     * "_width_height" suffix when added by getPropertyImage.
     */
    public LruCache<String, Drawable> cache= new LruCache<String, Drawable>(100); // max size 100
    
	private ImageLoader() {
		
	}
	
	public static ImageLoader getInstance() {
		return instance;		
	}
	
	/**
	 * setBackground exists only from API 16, so older devices use setBackgroundDrawable, and a
	 * MobImageView gets the drawable on its inner imageView. The exact class is compared, so
	 * subclasses of MobImageView take the plain-view path.
	 */
	public static void setViewBackground(final View view, final Drawable drawable) { 
		AppExeMain.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT < 16) 
				{
					if(view.getClass().equals(MobImageView.class))
						((MobImageView)view).imageView.setBackgroundDrawable(drawable);
					else
						view.setBackgroundDrawable(drawable); 
				}
				else
					applyViewBackground(view, drawable);
			}
		});
	}
	/**
	 * Shows drawable as the image of view, or clears the image when drawable is null. Like
	 * setViewBackground, this posts to the UI thread, so it may be called from any thread.
	 */
	public static void setImage(final ImageView view, final Drawable drawable) {
		AppExeMain.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				view.setImageDrawable(drawable);
			}
		});
	}

	/**
	 * For a MobImageView, the inner image bitmap is cleared so only the background shows, and
	 * bitmap drawables also update its scale mode. For a plain ImageView, the grandparent is
	 * assumed to be a MobImageView. With AspectFit mode, a non-bitmap drawable goes on that
	 * MobImageView's inner imageView instead of this view.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void applyViewBackground(View view, Drawable drawable) 
	{
		if(view.getClass().equals(MobImageView.class))
		{
			MobImageView img = ((MobImageView)view);
			img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			img.imageView.setImageBitmap(null);
			if(drawable instanceof BitmapDrawable)						
				img.setScaleMode(drawable);
			img.imageView.setBackground(drawable);
		}
		else
		{
			if(view.getClass().equals(ImageView.class))
			{
				try
				{
					// When the view does not sit two levels below a MobImageView, the cast or
					// getParent fails and the catch sets the background on the view itself.
					MobImageView imgView=(MobImageView)view.getParent().getParent();
					if(imgView.getScaleMode()!=null &&!imgView.getScaleMode().equalsIgnoreCase(""))
					{
						if(imgView.getScaleMode().equalsIgnoreCase("AspectFit"))
						{
							if(!(drawable instanceof BitmapDrawable))
							{
								imgView.imageView.setBackground(drawable);
								return;
							}
							imgView.setScaleMode(drawable);
						}
					}
					view.setBackground(drawable);

				}
				catch(Exception ex)
				{
					view.setBackground(drawable);
				}
			}
			else				
				view.setBackground(drawable);
		}
    }


	/**
	 * Key example: filename "logo.png" with width 120 and height 40 gives "logo.png_120_40". The
	 * suffix is added only when both sizes are present. A width or height that is not an NSNumber
	 * throws, and the catch logs it and returns null.
	 */
	public Drawable getPropertyImage(NSDictionary propertyMap,NSDictionary imageMap) {
		String key = null;
		Drawable drawable;
		try {
			if(imageMap.containsKey ("srcLocation") && imageMap.objectForKey("srcLocation").toString().equalsIgnoreCase("bundle")
					&& imageMap.containsKey ("filename") && !imageMap.objectForKey("filename").toString().equalsIgnoreCase(""))
			{					
				key = imageMap.objectForKey("filename").toString();
				if(propertyMap.containsKey("width")&&propertyMap.containsKey("height"))
				key+= "_" + (propertyMap.containsKey("width") ? ((NSNumber) propertyMap.objectForKey("width")).intValue() : FrameLayout.LayoutParams.WRAP_CONTENT) + "_"+(propertyMap.containsKey("height") ? ((NSNumber) propertyMap.objectForKey("height")).intValue() 
                        : FrameLayout.LayoutParams.WRAP_CONTENT);

			}
			// Only bundled images get a key, so remote and local images are loaded again on every
			// call.
			if (key != null && !key.equalsIgnoreCase("") && this.cache.containsKey(key)) {
				return this.cache.get(key);
			}
			drawable = this.loadDrawable( imageMap, null);
			if (key != null && !key.equalsIgnoreCase("")) {
				// The drawable returned is the one read back from the cache, so later hits for
				// this key share the same instance.
				this.cache.put(key, drawable);
				drawable = cache.get(key);
			}
		} catch (Exception ex) {
			Logger.log("propertyGetImage process", ex.getMessage());
			drawable=null;
		}
		return drawable;
	}

	/**
	 * Same flow as getPropertyImage, but the key is the bare filename. All sizes of one bundled
	 * file therefore share a single cache entry.
	 */
	public Drawable getImage(NSDictionary param) {
		String key = null;
		Drawable drawable;
		try {
			if(param.containsKey ("srcLocation") && param.objectForKey("srcLocation").toString().equalsIgnoreCase("bundle")
                    && param.containsKey ("filename") && !param.objectForKey("filename").toString().equalsIgnoreCase(""))
                key = param.objectForKey("filename").toString();
			if (key != null && !key.equalsIgnoreCase("") && this.cache.containsKey(key)) {
				return this.cache.get(key);
			}
			drawable = this.loadDrawable(param, null);
			if (key != null && !key.equalsIgnoreCase("")) {
				this.cache.put(key, drawable);
				drawable = cache.get(key);
			}
		} catch (Exception ex) {
			Logger.log("Image process", ex.getMessage());
			drawable=null;
		}
		return drawable;
    }

    /**
     * Bypasses the cache; parent supplies the data used to resolve a placeholder in the filename.
     */
    public Drawable loadImageWithParent(NSDictionary param, NSDictionary parent) {
        return loadDrawable(param, parent);
    }

    /**
     * loads a drawable from a remote, bundled or local source
     *
     * @param param the map of properties required to load the image
     * @param parent the data used to evaluate a placeholder file name, or null for the current page's data
     * @return a Drawable corresponding to the image that was loaded or null
     */
    private Drawable loadDrawable(NSDictionary param, NSDictionary parent) {

        // Remote, URL, bundle and local sources are matched as substrings of srcLocation, while
        // "gallery" and "library" must match whole, ignoring case. A missing srcLocation yields
        // null.
        String srcLocation = PageUtils.getStringValue(param, "srcLocation");
        Drawable drw = null;
        if (srcLocation == null) return null;
        // The remote branch blocks this thread until the background load finishes.
        if (srcLocation.contains("remoteFile")) {
            drw = loadRemoteDrawable(param, SOURCE_REMOTE_FILE);

        } else if (srcLocation.contains("url")){
            drw = loadRemoteDrawable(param, SOURCE_URL);
        }
		// Runs only when no remote image was loaded.
		if (drw == null && (srcLocation.contains("bundle") || srcLocation.contains("local") || srcLocation.equalsIgnoreCase("gallery") || srcLocation.equalsIgnoreCase("library"))) {
            try {
                String file = PageUtils.getStringValue(param, "filename");
                String ext = PageUtils.getStringValue(param, "fileext");
                // Without a parent, placeholders resolve against the current page's data.
                if(PageUtils.containsPlaceholder(file)) {
                    if (parent == null) {
                        parent = PageUtils.getCurrentPage().getPageData();
                    }
                    file = PageUtils.evaluateExpression(parent, file, param, false);
                }
                String filePath = file;
                // An extension is appended only when the name has no dot: "photo" with ext "jpg"
                // gives "photo.jpg", but "photo.png" stays as is.
                if (file != null && ! file.contains("."))
                    filePath = file + "." +  ext;

				if (file != null || ext != null) {
                    // Only an exact "bundle" source loads through PageUtils.loadBitmap with
                    // filePath. Other sources decode the raw file value, without the appended
                    // extension.
                    if (srcLocation.equalsIgnoreCase("bundle")){
                        drw = new BitmapDrawable(AppExeMain.getInstance().getResources(),
                                PageUtils.loadBitmap(filePath));
                    }
                    else
                    {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(
                                AppExeMain.getInstance().getResources(),
                                BitmapFactory.decodeFile(file));
                        drw = bitmapDrawable;
                        try {
                            // Orientation is read from the same path that was decoded. Any value
                            // other than undefined, 90, 180 or 270 (such as normal or a mirrored
                            // value) keeps the bitmap unrotated.
                            ExifInterface exif = new ExifInterface(file);
                            int rotateImage = exif.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED);

                            float rotationAngle = 0;
                            boolean rotate = true;
                            switch (rotateImage) {
                                case ExifInterface.ORIENTATION_UNDEFINED:
                                    rotationAngle = 0;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    rotationAngle = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    rotationAngle = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    rotationAngle = 270;
                                    break;
                                default:
                                    rotate = false;
                                    break;
                            }
                            Bitmap rotatedImage = rotate
                                    ? ElementAction.rotateBitmap(bitmapDrawable.getBitmap(), rotationAngle)
                                    : bitmapDrawable.getBitmap();
                            drw = new BitmapDrawable(AppExeMain.getInstance().getResources(), rotatedImage);
                        }catch(Exception ex){
                            // keep the image without rotation
                        }
                    }
                }

				// This check runs for every source in this block. When loadBitmap cannot find
				// filePath and the "url" entry names an existing file, that file replaces whatever
				// was decoded above.
				if (PageUtils.loadBitmap(filePath) == null) {
					String filename = PageUtils.getStringValue(param, "url");
					if (filename != null) {
						File libFile = new File(PageUtils.getStringValue(param, "url"));
						if (libFile.exists()) {
							BitmapDrawable bitmapDrawable = new BitmapDrawable(
									AppExeMain.getInstance().getResources(),
									BitmapFactory.decodeFile(libFile.getAbsolutePath()));
							drw = bitmapDrawable;
						}
					}
				}
			} catch (Exception ex) {
				// return whatever was loaded before the failure
			}
		}
        return drw;
    }

    /**
     * loads an asset drawable from the bundle
     *
     * @param fileName the drawable to load
     * @return the drawable or null if there's an error.
     */
    public Drawable loadAssetDrawable(String fileName) {
        // Any failure, including an open or decode error, is logged and yields null.
        Drawable drawable = null;

        try {
            InputStream in = PageUtils.openFileInputStream(AppMgr.getInstance().getContext(), fileName, false);
            drawable = Drawable.createFromStream(in, "src");
            if (in != null) in.close();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return drawable;
    }

    /**
     * loads a remote file
     *
     * @param url the location of the file
     * @return a drawable representation of the file or null
     * @throws IOException
     */
    public Drawable downloadDrawable(final String url) throws IOException {
        // Only strings containing "http" are fetched; others return null without a connection. The
        // read happens on the calling thread, and this class calls it only from
        // ImageLoadTask.doInBackground. A stream that does not decode gives null, and I/O errors
        // propagate to the caller.
        Drawable drawable = null;
        if (url != null && url.contains("http")) {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl
                    .openConnection();
            conn.connect();
            Bitmap bm = BitmapFactory.decodeStream(conn.getInputStream());
            if (bm != null)
                drawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), bm);
            conn.getInputStream().close();
            conn.disconnect();
        }

        return drawable;
    }

    /**
     * loads a remote image and waits until loading has finished
     *
     * @param param       the parameter map for the image
     * @param source_type SOURCE_REMOTE_FILE or SOURCE_URL
     * @return the Drawable or null
     */
    public Drawable loadRemoteDrawable(NSDictionary param, int source_type) {

        // Each call creates its own pool (60 core threads, up to 80, queue of 80). Calling
        // shutdown right after submission lets the queued task finish and then lets the pool's
        // threads end.
        ImageLoadTask ilt = new ImageLoadTask(param);
        ilt.setSourceType(source_type);
        // The task reads its params field rather than these varargs, so an empty array is enough.
        NSDictionary[] paramArray = new NSDictionary[0];
        // loading the asset asynchronously
        LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<Runnable>(80);
        java.util.concurrent.Executor mExecutor = new ThreadPoolExecutor(60, 80, 20, TimeUnit.SECONDS, linkedBlockingQueue);
        // executeOnExecutor exists only from API 11; older devices use AsyncTask's default
        // executor.
        if (Build.VERSION.SDK_INT >= 11) {

            ilt.executeOnExecutor(mExecutor, paramArray);
        } else {
            ilt.execute(paramArray);
        }
        ((ThreadPoolExecutor) mExecutor).shutdown();
        // The loading flag is set in onPreExecute during the execute call, so it is already true
        // here. doInBackground clears it itself, so the wait ends even if this is the main thread,
        // which cannot run onPostExecute while blocked here. An interrupt is logged and waiting
        // continues.
        while (ilt.loading) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
        }
        return ilt.result;
    }

    /**
     * AsyncTask for loading a remote image
     *
     */
    private class ImageLoadTask extends AsyncTask<NSDictionary, Void, Void> {
        /**
         * Written by the pool thread and polled by the waiting caller, hence volatile. Because
         * result is written before this flag is cleared, the caller sees the result.
         */
        public volatile boolean loading;
        Drawable result;
        NSDictionary params;
        int sourceType=0;

        public ImageLoadTask(NSDictionary params) {
            super();
            this.params = params;

        }

        @Override
        protected Void doInBackground(NSDictionary... values) {
            Drawable image = null;
            // Without a filename nothing is fetched, even for URL sources whose address is under
            // imageName or url.
            if (!params.containsKey("filename")) {
                loading = false;
                return null;
            }
            try {
                if (sourceType == SOURCE_REMOTE_FILE) {
                    image = PageUtils.loadImageDrawable(AppMgr.getInstance().getContext(), params, false, null);
                    result = image;
                } else {
                    // For an exact "url" source, the first of filename, imageName and url that
                    // contains "http" is downloaded. Other URL-like sources are read as a stream
                    // from PageUtils.openImageStream.
                    if (PageUtils.getStringValue(params, "srcLocation").equalsIgnoreCase("url")) {
                        if (PageUtils.getStringValue(params, "filename").contains("http")) {
                            image = downloadDrawable(PageUtils.getStringValue(params, "filename"));
                            result = image;
                        } else if (PageUtils.getStringValue(params, "imageName") != null && PageUtils.getStringValue(params, "imageName").contains("http")) {
                            image = downloadDrawable(PageUtils.getStringValue(params, "imageName"));
                            result = image;
                        } else if (PageUtils.getStringValue(params, "url") != null && PageUtils.getStringValue(params, "url").contains("http")) {
                            Logger.log("IMAGE-URL", PageUtils.getStringValue(params, "url") );
                            image = downloadDrawable(PageUtils.getStringValue(params, "url"));
                            result = image;
                        }
                    } else {
                        InputStream in = PageUtils.openImageStream(AppMgr.getInstance().getContext(), params, true);
                        image = Drawable.createFromStream(in, "src");
                        if (in != null) in.close();
                        result = image;
                    }
                }

            } catch (Exception e) {
                // On failure, result stays null and the flag below is still cleared, so the caller
                // never waits forever on an exception.
                Logger.logException(e);
            }
            loading = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void values) {
            loading = false;
        }

        public void setSourceType(int source_type) {
            sourceType=source_type;
        }

        @Override
        protected void onPreExecute() {
            loading = true;
        }
    }
}
