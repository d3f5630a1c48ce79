package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.MyApplication;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Picture files of the camera control and their upload to the comm server.
 */
public class MobCamera2 {

	private static final String TAG = "MobCamera2";

	/** Path of the file given to the last uploadPicture call, "" before the first. */
	public static String lastUploadPath = "";

	private static String mediaPath = "";

	/**
	 * Path of the latest picture of a camera control, or "" when none was taken or shown.
	 */
	public static String getMediaPath() {
		return mediaPath == null ? "" : mediaPath;
	}

	static void setMediaPath(String path) {
		mediaPath = path;
	}

	/**
	 * A new file IMG_yyyyMMdd_HHmmss_SSS.jpg in the app's picture folder on external storage, or
	 * in a "pictures" folder of the app's files when there is no external storage.
	 */
	static File newPictureFile(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = new File(context.getFilesDir(), "pictures");
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Logger.debug(TAG, "cannot create " + dir);
		}
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(dir, "IMG_" + stamp + ".jpg");
	}

	/**
	 * Posts the picture at filePath to the comm server as a multipart request. The file goes in
	 * the part "filename" as fileName plus the file's extension, with the text parts ak,
	 * projectid and projectuserid from the CommSettings preferences. The URL is the "url" entry of
	 * target or uploadAction when one is given, otherwise
	 * &lt;BaseURL&gt;:8080/commapi/comaction/uploadPicture.
	 *
	 * <p>A reply {"ret":"ACK","file":{"&lt;field&gt;":"&lt;fileId&gt;"}} gives the file id to the
	 * camera (setImageId), or without a camera to the page value named by MobCamera.targetName,
	 * and, when target names a view ("name", optionally on "targetPage"), to that label, text field or button. Then the
	 * "success" actions run; any other reply, a transport error or a missing file runs the "error"
	 * actions. The actions are read from uploadAction's "actions" map, or from uploadAction itself.
	 */
	public static void uploadPicture(final String filePath, final MobCamera cam,
			final NSDictionary uploadAction, final String fileName, final NSDictionary target) {
		lastUploadPath = filePath;
		final File file = filePath == null ? null : new File(filePath);
		if (file == null || !file.isFile()) {
			Logger.error(TAG, "no picture to upload at " + filePath);
			runActions(uploadAction, "error");
			return;
		}
		final byte[] content;
		try {
			content = readFile(file);
		} catch (IOException e) {
			Logger.logException(e);
			runActions(uploadAction, "error");
			return;
		}

		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String ext = dot >= 0 ? name.substring(dot) : ".jpg";
		final String partName = (fileName == null || fileName.length() == 0 ? name : fileName + ext);
		final String mimeType = ext.equalsIgnoreCase(".png") ? "image/png" : "image/jpeg";

		Context context = AppMgr.getInstance().getContext();
		final String ak = prefs(context, "ak");
		final String projectId = prefs(context, "projectid");
		final String projectUserId = prefs(context, "projectuserid");

		String url = readString(target, "url");
		if (url == null) {
			url = readString(uploadAction, "url");
		}
		if (url == null) {
			url = prefs(context, "BaseURL") + ":8080/commapi/comaction/uploadPicture";
		}

		Request<NetworkResponse> request = new VolleyMultipartRequest(Request.Method.POST, url,
				new Response.Listener<NetworkResponse>() {
					@Override
					public void onResponse(NetworkResponse response) {
						String body = response.data == null ? "" : new String(response.data);
						Logger.debug(TAG, "upload reply: " + body);
						String fileId = readFileId(body);
						if (fileId == null) {
							runActions(uploadAction, "error");
							return;
						}
						applyFileId(fileId, cam, target);
						runActions(uploadAction, "success");
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.error(TAG, "upload failed: " + error);
						runActions(uploadAction, "error");
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("ak", ak);
				params.put("projectid", projectId);
				params.put("projectuserid", projectUserId);
				return params;
			}

			@Override
			protected Map<String, DataPart> getFileParts() {
				Map<String, DataPart> parts = new HashMap<String, DataPart>();
				parts.put("filename", new DataPart(partName, content, mimeType));
				return parts;
			}
		};
		// A failed upload is not sent again.
		request.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 0.0F));
		MyApplication.getInstance().addToRequestQueue(request);
	}

	/**
	 * The first value of the reply's "file" object when "ret" is "ACK", otherwise null.
	 */
	private static String readFileId(String body) {
		try {
			JSONObject json = new JSONObject(body);
			if (!"ACK".equalsIgnoreCase(json.optString("ret"))) {
				return null;
			}
			JSONObject files = json.optJSONObject("file");
			if (files == null || files.length() == 0) {
				return null;
			}
			Iterator<String> keys = files.keys();
			String value = files.optString(keys.next(), "");
			return value.length() > 0 ? value : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static void applyFileId(String fileId, MobCamera cam, NSDictionary target) {
		DataPageLayout current = PageUtils.getCurrentPage();
		if (cam != null) {
			cam.setImageId(fileId);
		} else {
			MobCamera.imageInfo.put("imageid", new NSString(fileId));
			if (current != null && MobCamera.targetName != null) {
				PageUtils.putPageValue(current, MobCamera.targetName, new NSString(fileId));
			}
		}
		String viewName = readString(target, "name");
		if (viewName == null) {
			return;
		}
		DataPageLayout targetPage = current;
		String pageKey = readString(target, "targetPage");
		if (pageKey != null && PageUtils.getPageByKey(pageKey) != null) {
			targetPage = PageUtils.getPageByKey(pageKey);
		}
		if (targetPage == null) {
			return;
		}
		View view = targetPage.findViewById(PageUtils.getViewId(viewName));
		if (view instanceof MobLabelView) {
			((MobLabelView) view).updateText(fileId, targetPage);
		} else if (view instanceof MobEditText) {
			((MobEditText) view).setTextValue(fileId, targetPage);
		} else if (view instanceof MobButton) {
			((MobButton) view).setTextValue(fileId, targetPage);
		}
	}

	private static void runActions(NSDictionary uploadAction, String key) {
		if (uploadAction == null) {
			return;
		}
		NSObject list = null;
		NSObject actions = uploadAction.objectForKey("actions");
		if (actions instanceof NSDictionary) {
			list = ((NSDictionary) actions).objectForKey(key);
		}
		if (list == null) {
			list = uploadAction.objectForKey(key);
		}
		if (list instanceof NSArray) {
			ActionMgr.getInstance().sendActionMessage((NSArray) list, 1);
		}
	}

	private static String readString(NSDictionary dict, String key) {
		if (dict == null || !dict.containsKey(key)) {
			return null;
		}
		String value = dict.objectForKey(key).toString();
		if (PageUtils.containsPlaceholder(value) && PageUtils.getCurrentPage() != null) {
			value = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), value, null);
		}
		return value == null || value.length() == 0 ? null : value;
	}

	private static String prefs(Context context, String key) {
		return context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString(key, "");
	}

	private static byte[] readFile(File file) throws IOException {
		byte[] content = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int offset = 0;
			while (offset < content.length) {
				int read = in.read(content, offset, content.length - offset);
				if (read < 0) {
					break;
				}
				offset += read;
			}
		} finally {
			in.close();
		}
		return content;
	}
}
