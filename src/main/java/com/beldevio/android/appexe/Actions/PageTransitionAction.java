/*
 * Carries out page navigation actions described by a plist dictionary. pageTransition opens the
 * page named by file/filename through PageManager, and switchTab selects a tab in the root
 * TabHost. pageTransition returns -1 for a missing file entry, for the current page, for the
 * current page's parent on a View transition, or for the name "filenotexist". Before starting the
 * page it stores the target's transfer flag from transferData. switchTab records its choice in the
 * static selectedTab and, when resetEvent is "true", then runs the current page's stack and single
 * actions.
 */
package com.beldevio.android.appexe.Actions;

import android.widget.TabHost;

import com.dd.plist.NSArray;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.TableDefCache;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.pages.PageRegistry;
import com.beldevio.android.appexe.utils.Logger;

public class PageTransitionAction {

	private NSDictionary params;

	/**
	 * Stays null when the transition entry is absent, and null selects the default branch in
	 * pageTransition.
	 */
	private String transitionType;
	private String viewPageName;

	public PageTransitionAction(NSDictionary prms) {
		params = prms;
	}
	
	/**
	 * A type of "View" adds the check against the parent page. The method returns 1 when a page is
	 * started or data is handed to a scroll page, and -1 on each rejection.
	 */
	public int pageTransition(String type) {
		
		if (params.containsKey("transition")) {
			transitionType = PageUtils.getStringValue(params, "transition");
		}
		
		if(params.containsKey("viewPage")){
			viewPageName = PageUtils.getStringValue(params, "viewPage");
		}

		NSDictionary fileDictionary = null;

		if (params.containsKey("file")) {

			fileDictionary = (NSDictionary) params.objectForKey("file");
			if (fileDictionary == null) {
				Logger.error("view", "Error : fileDictionary is null ");
				return -1;
			}

			// In builder mode 1, the target definition is registered before navigating.
			if (AppMgr.getInstance().getBuilderMode() == 1) {
				PageRegistry.getInstance().register(fileDictionary);
			}

			Logger.debug("pagetrace", "pageTransition to : "
					+ PageUtils.getStringValue(fileDictionary, "filename"));
			if (fileDictionary != null
					&& fileDictionary.containsKey("filename")) {

				if (!PageUtils.getStringValue(fileDictionary, "filename")
						.equalsIgnoreCase(PageManager.getInstance().getCurrentPageNode().getName())) {

					if (type.equalsIgnoreCase("View")
							&& PageManager.getInstance().getCurrentPageNode().getParent() != null
							&& PageUtils.getStringValue(fileDictionary, "filename")
									.equalsIgnoreCase(PageManager.getInstance().getCurrentPageNode().getParent()
											.getName())) {
						Logger.debug("view",
								"Error : pagetransition GTC for Parent Page");
						return -1;
					}

					if (PageUtils.getStringValue(fileDictionary, "filename").equalsIgnoreCase("filenotexist")) {
						Logger.error("pagetrace",
								"(MobUtils.getString(fileDict, "
										+ PageUtils.getStringValue(fileDictionary,
												"filename")
										+ ").equalsIgnoreCase(filenotexist)");
						return -1;
					}
					
					// transferData may be a NSNumber or a NSString. A failed NSNumber
					// cast drops into the catch, which treats the text "true" as set.
					try {
						if(((NSNumber) params.objectForKey("transferData")).boolValue()){
							PageManager.getInstance().setTransferFlag(PageUtils.getStringValue(fileDictionary,
									"filename"), true);
						}
						else{
							PageManager.getInstance().setTransferFlag(PageUtils.getStringValue(fileDictionary,
									"filename"), false);
							Logger.debug("pagetrace", "pageTransition to without transfer data ");
						}
					} catch (Exception e) {
						PageManager.getInstance().setTransferFlag(PageUtils.getStringValue(fileDictionary,
								"filename"), false);
						if(params.objectForKey("transferData") != null && ((NSString) params.objectForKey("transferData")).toString().equalsIgnoreCase("true"))
							PageManager.getInstance().setTransferFlag(PageUtils.getStringValue(fileDictionary,
									"filename"), true);
						else
							Logger.debug("pagetrace", "pageTransition to without transfer data ");
					}
					
					// With no transition type, a target that has not been built yet is started
					// fresh, and the current page's name is passed in place of viewPageName. If
					// the current page is a PageScrollView, the visible pager page is first set as
					// the page override for the target.
					if(transitionType==null) {
						if(!PageManager.getInstance().getViews().containsKey(fileDictionary.objectForKey("filename").toString())){
							
							DataPageLayout basePageLayout = (DataPageLayout) PageManager.getInstance().getViews().get(PageUtils.getCurrentPage().getPageName());
							if(basePageLayout.getPageType().equalsIgnoreCase("PageScrollView")){
								MobPageScrollView view = (MobPageScrollView) basePageLayout.getPageView().getChildAt(0);
								int scrollItem = view.pager.getCurrentItem();
								
								DataPageLayout scrollPage = MobPageScrollView.pagesByFile.get(view.getPageName(scrollItem)); 
								if(scrollPage!=null)
									PageManager.getInstance().setPageOverride(PageUtils.getStringValue(fileDictionary, "filename"), scrollPage);
							}
							
							PageManager.getInstance().startPage(fileDictionary, transitionType, PageUtils.getCurrentPage().getPageName());
						}
						else{
							// A target that is already built and sits in a scrollable page is not
							// restarted. Its scroll view, three parents up, receives the file
							// dictionary through transferPageData instead.
							if (((DataPageLayout) PageManager.getInstance().getViews().get(fileDictionary.objectForKey("filename").toString())).isScrollablePage()) {
								MobPageScrollView scrollView = (MobPageScrollView) ((DataPageLayout) PageManager.getInstance().getViews().get(fileDictionary.objectForKey("filename").toString())).getParent().getParent().getParent();
																
								
								scrollView.transferPageData(fileDictionary);
								return 1;
							}
							PageManager.getInstance().startPage(fileDictionary, transitionType, viewPageName);
						}
					}
					else
						PageManager.getInstance().startPage(fileDictionary, transitionType, viewPageName);
				} else {
					Logger.debug("view", "Error : pagetransition on same page ");
					return -1;
				}
			} else {
				Logger.error("view",
						"Error : filename is empty "
								+ PageUtils.getStringValue(fileDictionary,
										"filename"));
				return -1;
			}
		} else {
			Logger.error("view", "Error : params contains no file property ");
			return -1;
		}

		return 1;
	}

	/**
	 * Tab index chosen by the last switchTab; it is static, so it outlives the action instance.
	 */
	public static int selectedTab = 0;
	
	/**
	 * Runs only when resetEvent reads "true" in any case. It then runs the current page's stack
	 * actions and then its single actions, each through its own ActionRunner. A missing resetEvent
	 * makes toString throw, and the catch leaves keepValue empty, so nothing runs.
	 */
	private void clearPageStacks() {
		String keepValue = "";
		try {
			keepValue = params.objectForKey("resetEvent").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (keepValue != null && keepValue.equalsIgnoreCase("true")) {
			DataPageLayout currentPage = PageUtils.getCurrentPage();

			NSArray vStack = TableDefCache.getInstance().getStackActions(
					currentPage.getPageName());
			if (vStack != null && vStack.count() > 0) {
				ActionRunner vRunner = new ActionRunner(vStack);
				vRunner.runAll();
			}
			NSArray vSingle = TableDefCache.getInstance().getSingleActions(
					currentPage.getPageName());
			if (vSingle != null && vSingle.count() > 0) {
				ActionRunner vRunner = new ActionRunner(vSingle);
				vRunner.runAll();
			}
		}
	}

	/**
	 * Works only when the root page's view is exactly a TabHost, which is then fetched under
	 * "TopPage". It returns 1 after a switch and -1 otherwise, including after any exception.
	 */
	public int switchTab() {
		try {
			if (PageManager
					.getInstance()
					.getViews()
					.get(PageManager.getInstance().getRootPageNode().getName())
					.getClass().equals(TabHost.class)) {

				TabHost tabHost = (TabHost) PageManager.getInstance()
						.getViews().get("TopPage");
				boolean isReady = false;

				// tabPageid picks the tab whose definition filename is "page_<id>", so 4 matches
				// "page_4". The last match wins and sets isReady, which makes the index in the tab
				// entry be ignored, though that entry must still be present.
				if (params.containsKey("tabPageid")) {
					int tabPageId = ((NSNumber) params.objectForKey("tabPageid"))
							.intValue();

					try {
						int j = 0;
						final NSArray db = AppMgr.getInstance().getTabs();

						for (int i = 0; i < db
								.count(); i++) {
							if (((NSDictionary) ((NSDictionary) db.objectAtIndex(
									i)).objectForKey(
									"deffile")).objectForKey("filename").toString()
									.equalsIgnoreCase("page_" + tabPageId)) {
								Logger.error(
										"tabPageid-value",
										i
												+ " :: "
												+ ((NSDictionary) ((NSDictionary) db
														.objectAtIndex(i))
														.objectForKey("deffile")).objectForKey("filename").toString());
								j = i;
								isReady = true;
								selectedTab = j;
							}
						}
					} catch (Exception e) {
						Logger.error("tabPageid-value-exception",
								e.getMessage());
					}
				}

				if (params.containsKey("tab")) {

					if (params.objectForKey("tab").getClass().equals(
							NSNumber.class)) {

						if (!isReady)
							selectedTab = (((NSNumber) params
									.objectForKey("tab")).intValue());

						final int[] i = new int[1];
						// Until tabs are initialized, each tab's pages are created once.
						// pendingRequestCodes records the created indexes in order, and that order
						// gives the TabHost position below: after creating tabs 3 and then 1,
						// selecting tab 1 uses position 1.
						if (
				         !PageManager.tabsInitialized && 
				         !AppExeMain.getInstance().pendingRequestCodes.contains(Integer.valueOf(selectedTab))) {
				         PageManager.getInstance().createPagesFrom(selectedTab);
				         AppExeMain.getInstance().pendingRequestCodes.add(Integer.valueOf(selectedTab));
				        }
				        
				        final NSDictionary pageDef = (NSDictionary) ((NSDictionary) PageManager.pageDefs[selectedTab])
				        	      .objectForKey("deffile");
				        final NSString fileName = (NSString)pageDef.objectForKey("filename");
				        // Binds a fresh page layout when the tab's definition file has no view
				        // yet.
				        if (!PageManager.getInstance().getViewsByFile()
				        	        .containsKey(fileName.toString().trim())) {
				        	final DataPageLayout pageLayout = new DataPageLayout(AppExeMain.getInstance());
				        	PageManager.getInstance().bindPageView(pageDef, pageLayout);
				        }
				        // The previous tab index is saved so that selectTab can be given it after
				        // the switch.
				        i[0] = tabHost.getCurrentTab();
				        tabHost.setCurrentTab((PageManager.tabsInitialized) ? 
				        	      selectedTab : AppExeMain.getInstance().pendingRequestCodes.indexOf(Integer.valueOf(selectedTab)));
				        // For two specific project names, back navigation takes the place of the
				        // selectTab call.
				        if ((AppMgr.getInstance().getProjectName().toLowerCase().contains("tatasampoorna"))||(AppMgr.getInstance().getProjectName().toLowerCase().contains("tatashaktee")))
				        	PageManager.getInstance().goBack(false);
				        else {
				        	PageManager.getInstance().selectTab(i[0]);
				        }
				        // Errors while settling dialog combos are logged only and do not stop the
				        // switch.
				        try {
				        	PageUtils.settleDialogCombos(PageUtils.getCurrentPage());
				        }
				        catch (Exception e) {
				        	Logger.error("Dialog reset", e.getMessage());
				        }
				        clearPageStacks();
				        return 1;
					} else if (!(params.objectForKey("tab")
							.getClass().equals(NSNumber.class))) {
						// A text tab entry may be an expression. Integer.parseInt throws on a
						// non-number, and the outer catch turns that into -1.
						String tabString = PageUtils.getStringValue(params,
								"tab");

						if (PageUtils.containsPlaceholder(tabString)
								&& PageUtils.getCurrentPage() != null)
							tabString = PageUtils.resolveExpression(
									PageUtils.getCurrentPage().getPageData(),
									tabString, null);

						if (!isReady)
							selectedTab = Integer.parseInt(tabString);

						// An index at or past the tab count skips the switch and the method ends
						// with -1.
						if (selectedTab < tabHost.getTabWidget()
								.getChildCount()) {

							tabHost.getCurrentTab();
							tabHost.setCurrentTab(selectedTab);

							PageManager.getInstance().goBack(false);
							clearPageStacks();
							return 1;
						}
					}
				} else
					return -1;
			} else {
				return -1;
			}
			return -1;
		} catch (Exception e) {
			Logger.logException(e);
			return -1;
		}
	}
	
}
