package com.beldevio.android.appexe.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.ListFactory.CellListView;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobIndicator;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.UIParts.MobScrollView;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.pages.NavigationBar;
import com.beldevio.android.appexe.core.pages.PageLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/**
 * Pages and navigation: each test starts AppExeMain with a test app from
 * src/test/resources/apps/nav_* and works it through its controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NavigationRealTabHost.class, NavigationRealTabHost.Spec.class})
public class NavigationJobsTest {

	/** Job 13: the first page is built from its definition with bar, toolbars, drawer, overlay and children. */
	@Test
	public void pageIsBuiltFromItsDefinition() {
		AppExeMain activity = AppHarness.start("nav_view");
		DataPageLayout page = AppHarness.page();
		assertEquals("page_navhome", page.getPageName());
		assertEquals("Home", page.getPageTitle());
		assertNotNull(barButton(activity, "Next"));
		assertNotNull(AppHarness.view(activity, "lblTopBar"));
		assertNotNull(page.leftPane.findViewById(PageUtils.getViewId("lblDrawer")));
		assertTrue(page.pageOverlays.containsKey("Dialog_0"));
		assertEquals("Ada", ((MobEditText) AppHarness.view(activity, "txtName")).editText.getText().toString());
		assertEquals("Ada", AppHarness.pageValue("txtName"));
	}

	/** Job 14: ScrollView, PageScrollView, SplitView and list pages get their own layouts. */
	@Test
	public void pageTypesGetTheirLayouts() {
		AppExeMain activity = AppHarness.start("nav_types");
		open(activity, "btnScroll");
		assertTrue(AppHarness.view(activity, "lblScroll").getParent().getParent().getParent().getParent() instanceof MobScrollView);
		back();
		open(activity, "btnPager");
		MobPageScrollView pager = (MobPageScrollView) AppHarness.page().getPageView().getChildAt(0);
		assertEquals(2, pager.pager.getAdapter().getCount());
		assertNotNull(AppHarness.view(activity, "lblPageTwo"));
		back();
		open(activity, "btnSplit");
		assertNotNull(AppHarness.view(activity, "lblLeft"));
		assertNotNull(AppHarness.view(activity, "lblRight"));
		back();
		open(activity, "btnList");
		CellListView list = (CellListView) AppHarness.page().findViewById(31);
		assertTrue(AppHarness.describe(list).contains("Row two"));
	}

	/** A page scroller's pages, restored from saved state into a new process, do not stop the app. */
	@Test
	public void pageScrollerPagesRestoredFromSavedStateDoNotStopTheApp() {
		AppExeMain activity = AppHarness.start("nav_types");
		open(activity, "btnPager");
		Bundle state = new Bundle();
		AppHarness.controller().saveInstanceState(state);
		Robolectric.buildActivity(AppExeMain.class).setup(state);
		AppHarness.idle(1500);
		assertEquals("page_navtypes", AppHarness.page().getPageName());
	}

	/** Job 14: a transitView transition in a split pane, without category and with View, shows the new page in its pane beside the other. */
	@Test
	public void splitPaneTransitionShowsTheNewPageInThatPane() {
		for (String button : new String[] {"btnPane", "btnPaneView"}) {
			AppExeMain activity = AppHarness.start("nav_types");
			open(activity, "btnSplit");
			open(activity, button);
			View pane = AppHarness.view(activity, "lblPane");
			assertNotNull(button, pane);
			assertTrue(button, pane.isShown() && AppHarness.view(activity, "lblLeft").isShown());
			int[] at = new int[2];
			pane.getLocationOnScreen(at);
			assertTrue(button, at[0] >= activity.findViewById(android.R.id.content).getWidth() / 2);
		}
	}

	/** Job 15: the navigation bar shows the title and its button runs its clicked actions. */
	@Test
	public void navigationBarButtonRunsItsActions() {
		AppExeMain activity = AppHarness.start("nav_view");
		assertTrue(AppHarness.describe(navigationBar(activity)).contains("text=\"Home\""));
		barButton(activity, "Mark").performClick();
		AppHarness.idle(300);
		assertEquals("tapped", TemplateResolver.variables.get("navBar"));
	}

	/** Job 16: the top and bottom toolbars and the side drawer hold their controls. */
	@Test
	public void toolbarsAndDrawerHoldControls() {
		AppExeMain activity = AppHarness.start("nav_view");
		DataPageLayout page = AppHarness.page();
		View top = AppHarness.view(activity, "lblTopBar");
		View bottom = AppHarness.view(activity, "lblBottomBar");
		assertTrue(top.getParent() instanceof PageLayout);
		assertTrue(bottom.getParent() instanceof PageLayout);
		assertTrue(screenY(top) < screenY(AppHarness.view(activity, "lblStage")));
		assertTrue(screenY(bottom) > screenY(AppHarness.view(activity, "txtName")));
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, page.drawerLayout.getDrawerLockMode(page.leftPane));
		page.drawerLayout.openDrawer(page.leftPane, false);
		AppHarness.idle(500);
		assertTrue(page.drawerLayout.isDrawerOpen(page.leftPane));
		assertTrue(AppHarness.describe(page.leftPane).contains("text=\"Drawer\""));
	}

	/** Job 17: an action opens the page overlay dialog; its button runs its actions and closes it. */
	@Test
	public void pageOverlayOpensAndRunsItsButton() {
		AppExeMain activity = AppHarness.start("nav_view");
		click(activity, "btnOverlay");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MobPageOverlay);
		assertTrue(dialog.isShowing());
		String shown = AppHarness.describe(dialog.getWindow().getDecorView());
		assertTrue(shown.contains("text=\"Details\""));
		assertTrue(shown.contains("text=\"Inside the overlay\""));
		dialog.findViewById(PageUtils.getViewId("OK0")).performClick();
		AppHarness.idle(300);
		assertFalse(dialog.isShowing());
		assertEquals("ok", TemplateResolver.variables.get("navOverlay"));
	}

	/** Job 18: before-view actions run before the controls are built, after-view actions once it shows. */
	@Test
	public void pageLifecycleActionsRun() {
		AppExeMain activity = AppHarness.start("nav_view");
		assertTrue(AppHarness.describe(AppHarness.view(activity, "lblStage")).contains("before ran"));
		assertEquals("after ran", TemplateResolver.variables.get("navAfter"));
	}

	/** Job 19: a page transition shows the new page and pushes it onto the tab's stack. */
	@Test
	public void transitionOpensAnotherPage() {
		AppExeMain activity = AppHarness.start("nav_tabs");
		open(activity, "btnOpen");
		assertEquals("page_navdeep1", PageManager.getInstance().getCurrentPageNode().getName());
		assertNotNull(AppHarness.view(activity, "btnDeeper"));
		assertSame(AppHarness.page(), PageManager.getInstance().pageStacks.get(0).peek());
		assertEquals(2, PageManager.getInstance().pageStacks.get(0).size());
	}

	/** Job 19: a transition whose params leave out transferData opens the page all the same. */
	@Test
	public void transitionWithoutTransferDataOpensThePage() {
		AppExeMain activity = AppHarness.start("nav_tabs");
		open(activity, "btnOpenPlain");
		assertEquals("page_navdeep1", PageManager.getInstance().getCurrentPageNode().getName());
		assertNotNull(AppHarness.view(activity, "btnDeeper"));
	}

	/** Job 20: the switch-tab action selects the other tab. */
	@Test
	public void switchTabSelectsTheTab() {
		AppExeMain activity = AppHarness.start("nav_tabs");
		assertEquals(null, AppHarness.view(activity, "lblSecond"));
		click(activity, "btnToSecond");
		assertEquals(1, PageManager.getInstance().getTabHost().getCurrentTab());
		assertTrue(AppHarness.describe(AppHarness.view(activity, "lblSecond")).contains("Second tab page"));
	}

	/** Job 20: a tab page whose definition has no viewType is built as a plain page when its tab is chosen. */
	@Test
	public void tabPageWithoutViewTypeOpens() {
		AppExeMain activity = AppHarness.start("nav_tabs");
		PageManager.getInstance().getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		AppHarness.idle(600);
		assertEquals(2, PageManager.getInstance().getTabHost().getCurrentTab());
		assertTrue(AppHarness.describe(AppHarness.view(activity, "lblThird")).contains("Third tab page"));
	}

	/** Job 21: navigateTo pops to the named page, the Back bar button closes it, goBack returns home. */
	@Test
	public void backClosePopToNamedPage() {
		AppExeMain activity = AppHarness.start("nav_tabs");
		open(activity, "btnOpen");
		open(activity, "btnDeeper");
		click(activity, "btnPopTo");
		assertEquals("page_navdeep1", PageManager.getInstance().getCurrentPageNode().getName());
		assertNotNull(AppHarness.view(activity, "btnDeeper"));
		assertEquals(2, PageManager.getInstance().pageStacks.get(0).size());
		barButton(activity, "").performClick();
		AppHarness.idle(300);
		assertEquals("TopPage", PageManager.getInstance().getCurrentPageNode().getName());
		assertNotNull(AppHarness.view(activity, "btnOpen"));
		assertEquals(1, PageManager.getInstance().pageStacks.get(0).size());
		open(activity, "btnOpen");
		open(activity, "btnDeeper");
		click(activity, "btnHome");
		assertEquals("TopPage", PageManager.getInstance().getCurrentPageNode().getName());
		assertNotNull(AppHarness.view(activity, "btnOpen"));
	}

	/** Job 21: a Back bar button defined without actions closes its page. */
	@Test
	public void backBarButtonWithoutActionsClosesThePage() {
		AppExeMain activity = AppHarness.start("nav_tabs");
		open(activity, "btnPlain");
		assertEquals("page_navplain", PageManager.getInstance().getCurrentPageNode().getName());
		barButton(activity, "").performClick();
		AppHarness.idle(300);
		assertEquals("TopPage", PageManager.getInstance().getCurrentPageNode().getName());
		assertNotNull(AppHarness.view(activity, "btnOpen"));
	}

	/** Job 22: transferData carries the page data over; setParentData writes back into the parent page. */
	@Test
	public void dataPassesBetweenPages() {
		AppExeMain activity = AppHarness.start("nav_view");
		barButton(activity, "Next").performClick();
		AppHarness.idle(500);
		assertTrue(AppHarness.describe(AppHarness.view(activity, "lblGreeting")).contains("Ada"));
		click(activity, "btnReturn");
		barButton(activity, "").performClick();
		AppHarness.idle(300);
		assertEquals("page_navhome", AppHarness.page().getPageName());
		assertEquals("Grace", ((MobEditText) AppHarness.view(activity, "txtName")).editText.getText().toString());
	}

	/** Job 23: a gadget part embeds gadget_&lt;name&gt;.plist and its property overrides apply to its children; a label without textAlignment follows. */
	@Test
	public void gadgetEmbedsItsDefinition() {
		AppExeMain activity = AppHarness.start("nav_view");
		View gadget = AppHarness.view(activity, "navgadget");
		MobEditText field = (MobEditText) gadget.findViewById(PageUtils.getViewId("txtGadget"));
		assertEquals("from the gadget", field.editText.getText().toString());
		assertTrue(AppHarness.describe(gadget).contains("below"));
		// A restyled indicator animates the style it shows; one the gadget stops stays still.
		AppHarness.idle(300);
		MobIndicator restyled = (MobIndicator) gadget.findViewById(PageUtils.getViewId("indRestyled"));
		assertTrue(((AnimationDrawable) restyled.getBackground()).isRunning());
		MobIndicator stopped = (MobIndicator) gadget.findViewById(PageUtils.getViewId("indStopped"));
		assertFalse(((AnimationDrawable) stopped.getBackground()).isRunning());
	}

	/** Job 24: frames are scaled from the design screen (320 wide) to the device (640 wide). */
	@Test
	@Config(qualifiers = "w640dp-h960dp-mdpi")
	public void framesScaleToTheDevice() {
		AppExeMain activity = AppHarness.start("nav_view");
		View half = AppHarness.view(activity, "lblHalf");
		assertEquals(640, activity.findViewById(android.R.id.content).getWidth());
		assertEquals(320, half.getLeft());
		assertEquals(320, half.getWidth());
	}

	private static void click(AppExeMain activity, String name) {
		AppHarness.view(activity, name).performClick();
		AppHarness.idle(300);
	}

	/** Clicks a control that opens a page, then waits out the 500 ms double-tap guard of the next page's buttons. */
	private static void open(AppExeMain activity, String name) {
		AppHarness.view(activity, name).performClick();
		AppHarness.idle(600);
	}

	/** Closes the page on screen, as a Back bar button does. */
	private static void back() {
		PageManager.getInstance().closePage();
		AppHarness.idle(600);
	}

	private static int screenY(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at[1];
	}

	private static NavigationBar navigationBar(AppExeMain activity) {
		return (NavigationBar) find(activity.getWindow().getDecorView(), NavigationBar.class, null);
	}

	/** The navigation bar button of the page on screen that shows this text ("" for an icon item). */
	private static View barButton(AppExeMain activity, String text) {
		return find(navigationBar(activity), Button.class, text);
	}

	private static View find(View view, Class<?> type, String text) {
		if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
