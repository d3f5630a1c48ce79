/*
 * Brings app resources into local storage and memory. A single shared loader copies named assets
 * into the app's private files, parses the page plist into a dictionary returned by getStore,
 * fetches images over HTTP as drawables, and downloads files from a base URL into private storage.
 * load stores the Context that the copy and download methods use, so it must run first.
 * Placeholders and templates in paths are resolved through PageUtils and TemplateResolver against
 * page data. Failures are logged and reported through sentinel names or null returns rather than
 * exceptions.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ResourceLoader {
	private com.dd.plist.NSDictionary pageStore = null;
	private Context context;
	private static final ResourceLoader INSTANCE = new ResourceLoader();

	private ResourceLoader() {
	}

	public static ResourceLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * Joins name and extension with a dot, defaulting the extension to plist: (home, json) gives
	 * home.json and (home, null) gives home.plist.
	 */
	public com.dd.plist.NSString buildPlistName(com.dd.plist.NSString filename, com.dd.plist.NSString ext) {
		com.dd.plist.NSString retVal;
		if (ext != null) {
			retVal = new com.dd.plist.NSString(String.format("%s.%s", filename.toString(),
					ext.toString()));
		} else {
			retVal = new com.dd.plist.NSString(
					String.format("%s.plist", filename.toString()));
		}
		return retVal;
	}

	public com.dd.plist.NSDictionary getStore() {
		return pageStore;
	}

	/**
	 * Always copies the asset afresh (isReload is true) and parses the copy from the private files
	 * directory. If the copy failed, parsing looks for a file named by the sentinel instead. A
	 * missing file is logged at debug level and any other error, including a root that is not a
	 * dictionary, at error level; pageStore keeps its previous value in both cases.
	 */
	public void load(Context mainContext, com.dd.plist.NSString path) {

		context = mainContext;

		try {
			com.dd.plist.NSString fileName = ensureLocalFile(path, true);
			
			Object pType = com.dd.plist.PropertyListParser.parse(mainContext.getFileStreamPath(fileName.toString()));
			pageStore = (com.dd.plist.NSDictionary) pType;
		} catch (FileNotFoundException fnfe) {
			Logger.debug(fnfe);
		} catch (Exception e) {
			Logger.error(e);
		}

	}

	/**
	 * Builds name.ext (or name.plist) and makes sure that file is local, returning its name or a
	 * sentinel.
	 */
	public com.dd.plist.NSString resolveFile(com.dd.plist.NSString path, com.dd.plist.NSString path2,
			boolean isReload) {
		return ensureLocalFile(buildPlistName(path, path2), isReload);
	}

	/**
	 * Returns the name unchanged when it already names a file and no reload is asked for; that
	 * check uses the name as a plain File path. Otherwise it copies the asset of that name into
	 * private storage in 4 KB chunks, replacing any earlier copy, and returns the name. A missing
	 * asset or any failing copy step returns filenotfound, and another failure while opening the
	 * asset returns ioerror, so callers must compare against these names.
	 */
	public com.dd.plist.NSString ensureLocalFile(com.dd.plist.NSString _filename, boolean isReload) {
		com.dd.plist.NSString retVal;

		String fileName = new String(_filename.toString());

		File testFile = new File(fileName);
		if (testFile.isFile() && !isReload) {
			retVal = new com.dd.plist.NSString(fileName);
		} else {
			try {
				InputStream input;
				AssetManager assetMgr = context.getResources().getAssets();
				try {
					input = assetMgr.open(fileName);
				} catch (FileNotFoundException fnfe) {
					return new com.dd.plist.NSString("filenotfound");
				} catch (IOException e) {
					return new com.dd.plist.NSString("ioerror");
				}

				FileOutputStream output = context.openFileOutput(fileName, 0);

				byte[] buffer = new byte[4096];
				int numRead;
				while (-1 != (numRead = input.read(buffer))) {
					output.write(buffer, 0, numRead);
				}
				input.close();
				output.close();
				retVal = new com.dd.plist.NSString(fileName);
			} catch (Exception e) {
				Logger.error(e);
				return new com.dd.plist.NSString("filenotfound");
			}
		}
		return retVal;
	}
	
	/**
	 * Runs the same steps as ensureLocalFile, taking a plain String name.
	 */
	public com.dd.plist.NSString ensureLocalFileByName(String _filename, boolean isReload) {
		com.dd.plist.NSString retVal;

		String fileName = _filename;

		File testFile = new File(fileName);
		if (testFile.isFile() && !isReload) {
			retVal = new com.dd.plist.NSString(fileName);
		} else {
			try {
				InputStream input;
				AssetManager assetMgr = context.getResources().getAssets();
				try {
					input = assetMgr.open(fileName);
				} catch (FileNotFoundException fnfe) {
					return new com.dd.plist.NSString("filenotfound");
				} catch (IOException e) {
					return new com.dd.plist.NSString("ioerror");
				}

				FileOutputStream output = context.openFileOutput(fileName, 0);

				byte[] buffer = new byte[4096];
				int numRead;
				while (-1 != (numRead = input.read(buffer))) {
					output.write(buffer, 0, numRead);
				}
				input.close();
				output.close();
				retVal = new com.dd.plist.NSString(fileName);
			} catch (Exception e) {
				Logger.error(e);
				return new com.dd.plist.NSString("filenotfound");
			}
		}
		return retVal;
	}

	/**
	 * Returns null when no page is current, and also when the resolved path is empty or already a
	 * file and forceDownload is false, because no image is read in that branch. forceDownload must
	 * not be null, since it is unboxed. Otherwise it sends a GET to the resolved url argument, or
	 * to the resolved path when there is none, and decodes the response into a BitmapDrawable; any
	 * failure is logged and null is returned.
	 */
	public Drawable loadImage(com.dd.plist.NSString resourcePath, com.dd.plist.NSString url, Boolean forceDownload, DataPageLayout tag) {

		String resPath = new String(resourcePath.toString());
		Drawable img = null;
		if(PageUtils.getCurrentPage()==null) {
			return  null;
		}

		// Placeholders resolve against the tag's page data when a tag is given, and against the
		// current page's data otherwise.
		if(PageUtils.containsPlaceholder(resPath)) { 
			
			String expressionType;

			if(tag==null) {
				expressionType = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), resPath, null);
			}
			else {
				expressionType = PageUtils.resolveExpression(tag.getPageData(), resPath, null);
			}
			
			resPath = expressionType;
		}
		// Spaces become %20 so the path can serve as a URL; the file check below uses this encoded
		// form.
		resPath = resPath.replaceAll(" ", "%20");
		File testFile = new File(resPath);
		if ((resPath.equalsIgnoreCase("") || testFile.isFile()) && !forceDownload) {

			return img;

		} else {
			String imgPath = null;
			if (url != null) {
				imgPath = new String(url.toString());
				// Template expansion runs first, with no page data. A null result skips
				// placeholder resolution and makes the request fall back to resPath.
				if (TemplateResolver.isDynamic(imgPath)) {
					imgPath = TemplateResolver.resolve(imgPath, null);
				}
				if(imgPath!=null &&PageUtils.containsPlaceholder(imgPath)) { 
					String expressionType;

					if(tag==null) {
						expressionType = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), imgPath, null);
					}
					else {
						expressionType = PageUtils.resolveExpression(tag.getPageData(), imgPath, null);
					}
					imgPath = expressionType;
				}
			}
			try {

				URL aURL;
				if(imgPath!=null)
					 aURL= new URL(imgPath);
				else
					aURL= new URL(resPath);


				HttpURLConnection conn= (HttpURLConnection)aURL.openConnection();
				conn.setRequestMethod("GET");
				InputStream is = conn.getInputStream();

				BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
				bmpFactoryOptions.inJustDecodeBounds = false;


				Bitmap bitmap = BitmapFactory.decodeStream(is,null,bmpFactoryOptions);
				img = new BitmapDrawable(AppExeMain.getInstance().getResources(),bitmap);
				is.close();
				conn.disconnect();


			} catch (Exception e) {
				Logger.error(e);
			}

		}
		return img;

	}
	
	/**
	 * Downloads only when the file is missing from the private files directory or b is true. It
	 * fetches url followed by the encoded name, so base/ with a b.png becomes base/a%20b.png,
	 * after template expansion against the current page. The encoded name is returned even when
	 * the download failed and was only logged.
	 */
	public com.dd.plist.NSString downloadFile(com.dd.plist.NSString resourcePath, com.dd.plist.NSString url,
			Boolean b) {
		com.dd.plist.NSString retVal;
		String flName = new String(resourcePath.toString());
		flName = flName.replaceAll(" ", "%20");
		File testFile = new File(context.getFilesDir(), flName);
		if (!testFile.isFile() || b) {

			String path = new String(url.toString());
			path = path.concat(flName);
			if (path != null && TemplateResolver.isDynamic(path))
				path = TemplateResolver.resolve(path,
						PageUtils.getCurrentPage().getPageData());
			InputStream input = null;
			FileOutputStream output = null;
			try {

				URL aURL = new URL(path);
				Logger.log("MILO","Open Url "+aURL);
				input = aURL.openStream();

				// The output file is opened only after the network stream opens, so an unreachable
				// URL leaves any existing copy untouched.
				output = context.openFileOutput(flName, 0);

				byte[] buffer = new byte[4096];
				int numRead;
				while (-1 != (numRead = input.read(buffer))) {
					output.write(buffer, 0, numRead);
				}
				input.close();
				output.close();
			} catch (Exception e) {
				Logger.error(e);
			} finally {
				// The try block may already have closed the streams; closing them again here
				// covers the path where an exception skipped those closes.
				try {
					if (input != null) input.close();
				} catch (IOException e) {
					Logger.error(e);
				}
				try {
					if (output != null) output.close();
				} catch (IOException e) {
					Logger.error(e);
				}
			}

		}

		retVal = new com.dd.plist.NSString(flName);

		return retVal;
	}

}
