package com.beldevio.android.appexe.core;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.HashMap;

/**
 * Keeps the actions of each page by page file name: the before-view actions, the after-view
 * actions and the on-show actions. PageManager registers them while it sets a page up and reads
 * them when the page is built, shown or selected as a tab.
 */
public class PageActionRegistry {

    private static final PageActionRegistry instance = new PageActionRegistry();

    private final HashMap<String, NSArray> beforeViewActions = new HashMap<String, NSArray>();
    private final HashMap<String, NSArray> afterViewActions = new HashMap<String, NSArray>();
    private final HashMap<String, NSArray> onShowActions = new HashMap<String, NSArray>();

    private PageActionRegistry() {
    }

    public static PageActionRegistry getInstance() {
        return instance;
    }

    /**
     * Returns the before-view actions of the page, or null when none are registered.
     */
    public synchronized NSArray getBeforeViewActions(String page) {
        return beforeViewActions.get(page);
    }

    /**
     * Appends one action to the page's before-view actions.
     */
    public synchronized void addBeforeViewAction(String page, NSDictionary action) {
        append(beforeViewActions, page, action);
    }

    /**
     * Returns the after-view actions of the page, or null when none are registered.
     */
    public synchronized NSArray getAfterViewActions(String page) {
        return afterViewActions.get(page);
    }

    /**
     * Appends one action to the page's after-view actions.
     */
    public synchronized void addAfterViewAction(String page, NSDictionary action) {
        append(afterViewActions, page, action);
    }

    /**
     * Returns the actions that run each time the page is shown, or null when none are
     * registered.
     */
    public synchronized NSArray getOnShowActions(String page) {
        return onShowActions.get(page);
    }

    // The stored array is replaced by a longer copy, so an array handed out earlier stays as it
    // was.
    private static void append(HashMap<String, NSArray> store, String page, NSDictionary action) {
        if (page == null || action == null) {
            return;
        }
        NSArray current = store.get(page);
        int size = current == null ? 0 : current.count();
        NSArray longer = new NSArray(size + 1);
        for (int i = 0; i < size; i++) {
            longer.setValue(i, current.objectAtIndex(i));
        }
        longer.setValue(size, action);
        store.put(page, longer);
    }
}
