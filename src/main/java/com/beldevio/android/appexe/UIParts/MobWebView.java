/*
 * Builds a JavaScript-enabled, zoomable web view from a plist dictionary that describes one page
 * element, resolves its source address from that dictionary and from the MobGadget override lists,
 * and loads it. Loading goes through loadSource, which either passes inline HTML straight to
 * loadData or completes a relative address with the app base URL, checks the content type in the
 * background, and sends PDFs through an online document viewer before calling loadPage. The inner
 * client answers start, finish and error callbacks in one of two ways: it sends the configured
 * action arrays to ActionMgr at once, or it hands them to the owning page through setPageActions.
 * The actionsPending flag and the per-event action fields carry state between those callbacks.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * 
 * MobWebView extends WebView. It creates a WebView to be displayed on the UI.
 * 
 */

public class MobWebView extends WebView {

	/**
	 * Resolved source address, set by applyRemoteSettings or loadSource; onLoadResource compares
	 * it with each loaded resource to spot requests for the view's own source.
	 */
	private String url;
	/**
	 * Set true in onPageStarted when a start action exists, and cleared when finish or fail
	 * actions are dispatched; without window focus it chooses which deferral branch runs.
	 */
	private boolean actionsPending;
	/**
	 * Created only by setupFileSource when the file name holds a placeholder; its callback reloads
	 * the view with the resolved string.
	 */
	private TemplateResolver variable;

	private String viewName;
	/**
	 * Read from the "actions" dictionary and possibly replaced by MobGadget events; the start
	 * action is cleared after the first onPageStarted, and the finish and fail actions once
	 * onPageFinished handles them, so those fire at most once, while the request action stays.
	 */
	private NSArray startLoadAction;
	private NSArray failLoadAction;
	private NSArray finishLoadAction;
	private NSArray requestAction;
	private BaseProperties baseProperties;
	/**
	 * Gains one true entry on every onPageStarted call.
	 */
	private ArrayList<Boolean> pageStartFlags = new ArrayList<Boolean>();

	/**
	 * Page that receives deferred actions through setPageActions when they cannot be sent right
	 * away.
	 */
	DataPageLayout pageOwner;

	public MobWebView(Context context, NSDictionary objc, DataPageLayout pageCtx) {

		super(context);

		baseProperties = new BaseProperties(pageCtx);
		pageContext = pageCtx;

		viewName = ViewAttributes.getName(objc);
		setId(PageUtils.getViewId(viewName));
		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		this.setWebViewClient(new MobWebviewClient());
		webSettings.setBuiltInZoomControls(true);
		this.setPadding(0, 0, 0, 0);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		pageOwner = pageCtx;
		actionsPending = false;
		// Removing the background colour here mutates the caller's dictionary, so the property
		// appliers below never see it.
		if (objc.containsKey("backgroundColor")) {
			objc.remove("backgroundColor");
		}
		MobUIProperty.applyBaseProperties(baseProperties, objc, 1);
		registerPropertyListener();
		MobUIProperty.applyViewProperties(this, objc, pageCtx);
		// The URL is resolved before it is stored as the page value and before the load starts
		// below.
		applyRemoteSettings(objc, context, pageCtx);
		if (url != null) {
			PageUtils.putPageValue(pageCtx, viewName, new NSString(url));
		} else {
			PageUtils.putPageValue(pageCtx, viewName, new NSString(""));
		}
		// Only a non-empty address starts a load; null or empty takes the failure path instead.
		if (url != null && url.length() > 0) {

			loadSource(url, pageCtx);
		} else {
			Logger.log("joven", "did fail to load");
			if (failLoadAction != null && isReadyForActions())
				ActionMgr.getInstance().sendActionMessage(failLoadAction, 1);

		}
		setActions(objc);
		baseProperties.applyHiddenState(this, objc);
		setupFileSource(objc, pageCtx);
	}

	/**
	 * The file name falls back to the dictionary's url entry, then to an empty string; a name with
	 * a placeholder is stored as a page parameter under the view's "name" and handed to a
	 * TemplateResolver.
	 */
	private void setupFileSource(NSDictionary objc, DataPageLayout pageCtx) {
		String fileName = "";
		String filePath = "";
		if (objc.containsKey("filename")) {
			NSDictionary fileSource = (NSDictionary) objc.objectForKey("filename");
			fileName = PageUtils.getStringValue(fileSource, "filename");
			filePath = PageUtils.getStringValue(fileSource, "url");
			if (fileName == null) {
				if (filePath != null)
					fileName = filePath;
				else
					fileName = "";
			}
		}
		if (fileName != null && PageUtils.containsPlaceholder(fileName)) {
			pageCtx.putParam(PageUtils.getStringValue(objc, "name"), fileName);
			StringCallback callback = new StringCallback() {
				
				@Override
				public void onResult(String result) {
					if (result != null && result.length() > 0)
						loadPage(result);
				}
			};
			variable = new TemplateResolver(fileName, callback);
		}
	}

	/**
	 * True only while AppMgr's initialized flag is false and the view is not INVISIBLE; a GONE
	 * view still passes, because only INVISIBLE is checked.
	 */
	private boolean isReadyForActions() {
		return ((!AppMgr.getInstance().initialized) && (getVisibility() != View.INVISIBLE));
	}

	/**
	 * A remote address is taken only when srcLocation equals "remoteFIle" ignoring case; dynamic
	 * templates are resolved first, then page-data placeholders, and any exception such as a
	 * missing srcLocation is printed and leaves url unchanged.
	 */
	private void applyRemoteSettings(NSDictionary objc, Context context,
			DataPageLayout pageCtx) {
		if (objc.containsKey("filename")) {
			NSDictionary fileSource = (NSDictionary) objc.objectForKey("filename");
			try {
				String srcLocation = ((NSString) fileSource.objectForKey("srcLocation")).toString();
				if (srcLocation != null
						&& srcLocation.equalsIgnoreCase("remoteFIle")) {
					if (fileSource.containsKey("url")) {
						url = ((NSString) fileSource.objectForKey("url")).toString();
						if (TemplateResolver.isDynamic(url))
							url = TemplateResolver.resolve(url, null);
						if (PageUtils.containsPlaceholder(url))
							url = PageUtils.resolveExpression(
									pageCtx.getPageData(), url, null);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (objc.containsKey("scalesPageToFit")
				&& ((NSNumber) objc.objectForKey("scalesPageToFit")).boolValue()) {
			// setInitialScale takes a percentage, so the page starts at 10% and the wide viewport
			// lets it fit the screen.
			setInitialScale(10);
		}
		if (objc.containsKey("web")) {
			String urlValue = PageUtils.getStringValue(objc, "web");
			PageUtils.resolveExpression(pageCtx.getPageData(), urlValue,
					null);
		}

		// The three MobGadget lists are read in parallel by index; entries whose object name,
		// after placeholder resolution, matches this view override settings, and because "link"
		// and "filename.url" both write url, the last matching entry wins.
		if (MobGadget.objectNames != null) {

			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				String name = MobGadget.objectNames.get(i);
				if (PageUtils.containsPlaceholder(name))
					name = PageUtils.resolveExpression(pageContext
							.getPageData(), name, null);

				if (viewName.equalsIgnoreCase(name)) {
					if ("link".equalsIgnoreCase(MobGadget.propertyNames.get(i)))
						url = MobGadget.propertyValues.get(i);
					if ("scalesPageToFit"
							.equalsIgnoreCase(MobGadget.propertyNames.get(i))
							&& MobGadget.propertyValues.get(i)
									.equalsIgnoreCase("true"))
						setInitialScale(10);
					if ("filename.url"
							.equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						url = MobGadget.propertyValues.get(i);
					}

				}
			}
		}
	}

	/**
	 * The listener returns -1 for null or non-String values (the failed cast is caught), otherwise
	 * loadSource's result.
	 */
	private void registerPropertyListener() {
		baseProperties
				.setValueListener(new BaseProperties.mainValueListener() {

					@Override
					public int resolve(DataPageLayout pageCtx, Object value) {
						if (value == null)
							return -1;
						String url1 = null;
						try {
							url1 = (String) value;
						} catch (Exception e) {
							return -1;
						}

						if (url1 == null)
							return (-1);
						return loadSource(url1, pageCtx);
					}
				});
	}

	/**
	 * Same page as pageOwner; it is assigned in the constructor before applyRemoteSettings, which
	 * needs it for placeholder resolution.
	 */
	private DataPageLayout pageContext;

	/**
	 * Gadget event keys override the dictionary actions; each matching list is walked in order, so
	 * with two arrays under "web1$DidFinishLoad" the second becomes finishLoadAction.
	 */
	private void setActions(NSDictionary objc) {
		startLoadAction = (NSArray) ((NSDictionary) objc.objectForKey("actions"))
				.objectForKey("DidStartLoad");
		failLoadAction = (NSArray) ((NSDictionary) objc.objectForKey("actions"))
				.objectForKey("DidFailToLoad");
		finishLoadAction = (NSArray) ((NSDictionary) objc.objectForKey("actions"))
				.objectForKey("DidFinishLoad");
		requestAction = (NSArray) ((NSDictionary) objc.objectForKey("actions"))
				.objectForKey("shouldStartLoadRequest");
		if (MobGadget.gadgetEvents != null) {
			for (String event1 : MobGadget.gadgetEvents.keySet()) {
				// keys have the form "<viewName>$<eventName>"
				String[] event = event1.split("\\$");
				if ((viewName.equalsIgnoreCase(event[0]))) {
					for (NSArray arr : MobGadget.gadgetEvents.get(event1)) {
						if (event[1].equalsIgnoreCase("DidStartLoad")) {
							startLoadAction = arr;
						} else if (event[1].equalsIgnoreCase("DidFailToLoad")) {
							failLoadAction = arr;
						} else if (event[1].equalsIgnoreCase("DidFinishLoad")) {
							finishLoadAction = arr;
						} else if (event[1]
								.equalsIgnoreCase("shouldStartLoadRequest")) {
							requestAction = arr;
						}
					}
				}
			}
		}
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public TemplateResolver getVariable() {
		return variable;
	}

	/**
	 * Opens a connection only to read the Content-Type header and reports whether it contains
	 * application/pdf; any failure, including a null content type, yields false.
	 */
	class FetchContentTypeAsync extends
			AsyncTask<Void, Void, Boolean> {
		private String url;

		FetchContentTypeAsync(String url) {
			this.url = url;
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean result = false;
			try {
				// Fetch the headers from the server
				URL httpUrl = new URL(url);
				URLConnection urlConnection = httpUrl.openConnection();
				String contentType = urlConnection.getContentType();
				if (urlConnection instanceof HttpURLConnection)
					((HttpURLConnection) urlConnection).disconnect();
				// Check if the Content-Type is PDF
				result = contentType.contains("application/pdf");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Blocks the calling thread on get() until the background fetch ends; interruption or failure
	 * gives false.
	 */
	boolean isPdfContent(String url) {
		boolean result = false;
		try {
			result = new FetchContentTypeAsync(url).execute().get();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	public class MobWebviewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			// The request action fires only when the resource equals the view's own source
			// ignoring case; it is sent now when focused and ready, or handed to the page when the
			// window lacks focus.
			if (requestAction != null
					&& MobWebView.this.url != null
					&& (MobWebView.this.url.equalsIgnoreCase(url))) {
				if (hasWindowFocus()) {
					if (isReadyForActions())
						ActionMgr.getInstance().sendActionMessage(requestAction,
								1);
					
				} else{
					if (pageOwner != null) {
						pageOwner.setPageActions(requestAction);
					}
					
				}
			}
			super.onLoadResource(view, MobWebView.this.url);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// A title that reads Webpagenotavailable once spaces are removed is treated as a
			// failed load, and any other title as a finished one.
			String title = view.getTitle();
			if (title != null) {
				title = title.replace(" ", "");
				if (title.equalsIgnoreCase("Webpagenotavailable")) {
					if (failLoadAction != null) {
						Logger.log("joven", "DidFailToLoad");
						if (hasWindowFocus()) {
							if (isReadyForActions()) {
								actionsPending = false;
								Logger.log("joven",
										"hasWindowFocus  isReadyTosendActions DidFailToLoad");
								ActionMgr.getInstance().sendActionMessage(
										failLoadAction, 1);
							} else if (pageOwner != null) {
								actionsPending = false;
								Logger.log("joven",
										"hasWindowFocus  setPageActions DidFailToLoad");
								pageOwner.setPageActions(failLoadAction);
							} 
						} else {
							if (actionsPending) {
								actionsPending = false;
								pageOwner.setPageActions(failLoadAction);
							} else if (pageOwner != null) {
								actionsPending = false;
								Logger.log("joven",
										"else  setPageActions DidFailToLoad");
								pageOwner.setPageActions(failLoadAction);
							} 
						}
						failLoadAction = null;

					}
				} else {
					// In each branch, the finish action is sent now if isReadyForActions holds, or
					// else handed to the owning page; when neither applies it is lost, since it is
					// cleared afterwards.
					if (finishLoadAction != null) {
						if (hasWindowFocus()) {
							if (!isReadyForActions()) {
								if (pageOwner != null) {
									actionsPending = false;
									pageOwner.setPageActions(finishLoadAction);
								}
							} else {
								actionsPending = false;
								ActionMgr.getInstance().sendActionMessage(
										finishLoadAction, 1);
							}
						} else {
							if (actionsPending) {
								if (!isReadyForActions())  {
									if(pageOwner != null)  {
										actionsPending = false;
										pageOwner.setPageActions(finishLoadAction);
									}
								} else {
									actionsPending = false;
									ActionMgr.getInstance().sendActionMessage(
											finishLoadAction, 1);
								}
							} else {
								if (isReadyForActions() && pageOwner != null) {
									actionsPending = false;
									ActionMgr.getInstance().sendActionMessage(
											finishLoadAction, 1);
								} else {
									if (pageOwner != null) {
										actionsPending = false;
										pageOwner.setPageActions(finishLoadAction);
									} 
								}
							}
						}
						finishLoadAction = null;
					}
				}
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is appended before the start action check, so every page start counts, even
			// after the action is gone.
			pageStartFlags.add(true);
			if (startLoadAction != null) {
				// Marks that a start action was issued so the later finish or error handling can
				// see it.
				actionsPending = true;
				if (hasWindowFocus()) {
					if (isReadyForActions())
						ActionMgr.getInstance().sendActionMessage(startLoadAction,
								1);
					else if (pageOwner != null)
						pageOwner.setPageActions(startLoadAction);
				} else {
					if (pageOwner != null)
						pageOwner.setPageActions(startLoadAction);
				}
			}
			// Cleared on every start, so only the first navigation, including redirects, can fire
			// the start action.
			startLoadAction = null;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedHttpError(WebView view,
				WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, final String failingUrl) {
			// Any error for an address not already going through the document viewer reloads it
			// through that viewer with the failing address appended unencoded.
			if (failingUrl != null && !failingUrl.contains("docs.google.com/gview"))
				loadPage("https://docs.google.com/gview?embedded=true&url="
						+ failingUrl);
			if (failLoadAction != null) {
				if (hasWindowFocus()) {
					if (isReadyForActions())
						ActionMgr.getInstance().sendActionMessage(failLoadAction,
								1);
				} else if (!actionsPending) {
					if (pageOwner != null)
						pageOwner.setPageActions(failLoadAction);
				} else if (isReadyForActions()) { 
					ActionMgr.getInstance().sendActionMessage(failLoadAction,
							1);
				} 
			}
			// After an error the pending flag is always cleared, whether or not a fail action ran.
			actionsPending = false;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view,
				final SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links ending in .pdf that are not on the viewer host get wrapped; every URL is then
			// loaded in this same view, and returning true keeps navigation from leaving it.
			if ((url.endsWith(".pdf")) && (!url.contains("https://docs.google.com")))
				url = "https://docs.google.com/viewer?embedded=true&url=" 
						+ url;
			else if (url.endsWith(".pdf")) {
			}
			
			view.loadUrl(url);

			return true;
		}

	}

	/**
	 * Loads the given url inside the webview.
	 * 
	 * @param url
	 * @return true if a url was loaded
	 */
	public boolean loadPage(String url) {
		if (url != null && url.length() > 0) {
			loadUrl(url);
			return true;
		} else {
			// With an empty address no load happens; the fail action is sent only if it exists and
			// isReadyForActions holds.
			if (failLoadAction != null && isReadyForActions())
				ActionMgr.getInstance().sendActionMessage(failLoadAction, 1);
			return false;
		}
	}

	/**
	 * Returns -1 for a null source and 1 otherwise; the actual page load for an address happens
	 * later, on the async task's completion.
	 */
	public int loadSource(String url, DataPageLayout pageCtx) {
		if (url == null)
			return (-1);
		// A source that holds "html" markup (a "<") is loaded with loadData.
		if (url.contains("html") && url.contains("<")) {
			// Inline markup gets the HTML5 doctype prepended unless it already contains it.
			if (!url.contains("<!DOCTYPE html>"))
				url = "<!DOCTYPE html>" + url;
			loadData(url, "text/html", "UTF-8");
			return 1;
		} else {

			// Any source without "http" is treated as relative, so "page.html" becomes the app
			// base URL followed by "page.html".
			if(!(url.contains("http")))
			 url = AppMgr.getInstance().getBaseURL() + url;
			// Stored before the async check so onLoadResource can match requests for this source.
			this.url = url;
			
			
			// The content type is fetched off the UI thread; the page loads when it arrives.
			final String source = url;
			new FetchContentTypeAsync(url) {
				@Override
				protected void onPostExecute(Boolean isPdf) {
					String url = source;
					// A source counts as PDF when its address contains ".pdf" or the header check
					// said so; it is then wrapped in the viewer address with Uri.encode applied.
					if(url.contains(".pdf") || isPdf){
						url ="https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
					}

					loadPage(url);
				}
			}.execute();
			return 1;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		requestFocus(View.FOCUS_DOWN);
		int action = event.getAction();
	    switch (action) {
	    // On press the parent is told not to intercept touches, so pans and zooms stay in the web
	    // view; release hands control back, and the method always returns true, consuming every
	    // event.
	    case MotionEvent.ACTION_DOWN:
	        // Disallow the parent to intercept touch events.
	        this.getParent().requestDisallowInterceptTouchEvent(true);
	        break;

	    case MotionEvent.ACTION_UP:
	        // Allow the parent to intercept touch events.
	        this.getParent().requestDisallowInterceptTouchEvent(false);
	        break;
	    }

	    super.onTouchEvent(event);
	    return true;
	}

}
