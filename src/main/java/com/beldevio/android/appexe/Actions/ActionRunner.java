/*
 * Runs a list of plist-described actions through ActionMgr, choosing and chaining follow-up
 * actions by each action's result code. Each entry is run by runActionChain, which calls
 * executeAction to check the entry's condition and dispatch it. buildResult then maps the result
 * code to the "success", "error" or "onElse" list under the entry's "actions". A single follow-up
 * replaces the current action in the same loop, while several follow-ups run through a nested
 * ActionRunner. The conditionsDisabled flag is set by whichever public run method was last called
 * and stays in effect until another one resets it.
 */
package com.beldevio.android.appexe.Actions;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.ConditionChecker;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.Logger;

public class ActionRunner {
    NSArray actionList;
    /**
     * Set to false by runAll and runActions and to true by runWithoutChecks; executeAction reads
     * it to skip ConditionChecker.
     */
    private boolean conditionsDisabled = false;

    public ActionRunner(NSArray actionList) {
        this.actionList = actionList;
    }

    /**
     * Returns -1 when the action has no "params" key, the dispatcher's code when the condition
     * passes, 99 or -2 for a usable or empty "onElse" list, and 1 when the condition fails and
     * there is no "onElse".
     */
    private int executeAction(NSDictionary action, boolean z) {
        int executeResult = -1;
        NSString actionName;
        NSDictionary properties = action.clone();

        if (properties.containsKey("params")) {
            boolean checkCondition;
            NSDictionary params = (NSDictionary) properties.objectForKey("params");
            NSDictionary functionActions = (NSDictionary) properties.objectForKey("actions");
            String actionString = PageUtils.getStringValue(properties, "method");
            actionName = (NSString) properties.objectForKey("category");
            // Copies the action's category into params so that both the condition check and the
            // dispatcher receive it.
            if (actionName != null) {
                params.put("category", actionName);
            }
            try {
                // A condition check that throws counts as passed, so the action is still
                // dispatched.
                checkCondition = this.conditionsDisabled ? true : new ConditionChecker().check(params);
            } catch (Exception e8) {
                Logger.logException(e8);
                checkCondition = true;
            }
            if (checkCondition) {
                executeResult = ActionMgr.getInstance().dispatchAction(new NSString(actionString), params, functionActions, properties, this.actionList, z);
            } else if (functionActions != null && functionActions.containsKey("onElse")) {
                NSArray actions = (NSArray) functionActions.objectForKey("onElse");
                if (actions == null || actions.count() <= 0) {
                    executeResult = -2;
                } else {
                    executeResult = 99;
                }
            } else {
                // A failed condition with no "onElse" yields 1, the same code as success, so
                // buildResult will pick the "success" follow-ups.
                executeResult = 1;
            }
            String str;
            try {
                // Only logging depends on the code from here on; executeResult is returned
                // unchanged.
                if (checkCondition) {
                    if (executeResult == 1) {
                        Logger.logInfo("functioncallstack", "RESULT OK: " + actionString);
                    } else if (executeResult == -1) {
                        Logger.logError("functioncallstack", "RESULT FAILED: " + actionString);
                    } else {
                        if (executeResult == 2) {
                            str = "RESULT DELAYEDACTION: " + actionString;
                            Logger.logWarning("functioncallstack", str);
                        } else if (executeResult == -2) {
                            Logger.logDebug("functioncallstack", "RESULT IGNORED: " + actionString);
                        } else if (executeResult == 3) {
                            str = "RESULT DELAYED_ASYNCH_ACTION: " + actionString;
                            Logger.logWarning("functioncallstack", str);
                        } else if (executeResult == 444) {
                            str = "RESULT HOLD_SMV_ACTION: " + actionString;
                            Logger.logWarning("functioncallstack", str);
                        } else {
                            str = "RESULT unknown result: " + actionString;
                            Logger.logDebug("functioncallstack", str);
                        }
                    }
                } else {
                    String prevFName = (PageUtils.getStringValue(params, "name"));
                    Logger.logDebug("functioncallstack", "checkcondition ERROR : " + actionString + " target " + prevFName + " result " + checkCondition);
                }
            } catch (NullPointerException e) {
                Logger.logException(e);
            }
        }
        return executeResult;
    }

    // Runs an action and keeps following single follow-up actions; multiple follow-ups run in a nested runner.
    private boolean runActionChain(NSDictionary action, boolean z) {
        NSDictionary subActions;
        NSArray actionList;
        boolean chained;
        NSDictionary action2 = action.clone();
        // Loops instead of recursing, so a long chain of single follow-ups does not deepen the
        // stack.
        do {
            subActions = buildResult(executeAction(action2, z), (NSDictionary) action2.objectForKey("actions"));
            actionList = (NSArray) subActions.objectForKey("actions");
            if (actionList == null || actionList.count() <= 0 || actionList.count() <= 0) {
                isChained = false;
            } else if (actionList.count() == 1) {
                action2 = (NSDictionary) actionList.objectAtIndex(0);
                isChained = true;
            } else if (actionList.count() > 1) {
                Logger.logInfo("functioncallstack", "executing subaction of : " + PageUtils.getStringValue(action2, "method") + " START -------------------------- ");
                new ActionRunner(actionList).runAll();
                isChained = false;
                Logger.logInfo("functioncallstack", "executing subaction of : " + PageUtils.getStringValue(action2, "method") + " FINISH -------------------------- ");
            } else {
                isChained = false;
            }
            // isChained is a static field shared by every runner, so its value is copied to the
            // local right after it is assigned.
            chained = isChained;
        } while (chained);
        // The loop exits only when chained is false, so this always returns false.
        return chained;
    }

    /**
     * Result codes 1 and 2 select "success", -1 selects "error", and 99 selects "onElse". Codes 3
     * and 444 give result true with no follow-ups. Other codes such as -2 give no follow-ups.
     */
    private NSDictionary buildResult(int result, NSDictionary subActionResult) {
        NSDictionary map = new NSDictionary();

        map.put("result", new NSNumber(false));
        if (subActionResult != null) {
            if (result == 1 || result == 2) {
                if (subActionResult.containsKey("success")) {
                    NSArray subActionsArray = (NSArray) subActionResult.objectForKey("success");
                    if (subActionsArray != null && subActionsArray.count() > 0) {
                        map.put("result", new NSNumber(true));
                        map.put("actions", subActionsArray);
                    }
                }
            } else if (result == -1) {
                if (subActionResult.containsKey("error")) {
                    NSArray subActionsArray = (NSArray) subActionResult.objectForKey("error");
                    if (subActionsArray != null && subActionsArray.count() > 0) {
                        map.put("result", new NSNumber(false));
                        map.put("actions", subActionsArray);
                    }
                }
            } else if (result != 3 && result != 444) {
                if (result == 99) {
                    if (subActionResult.containsKey("onElse")) {
                        NSArray actions = (NSArray) subActionResult.objectForKey("onElse");
                        if (actions != null && actions.count() > 0) {
                            map.put("result", new NSNumber(false));
                            map.put("actions", actions);
                        }
                    }
                }
            } else {
                // Reached only for 3 and 444; no "actions" key is set, so runActionChain stops the
                // chain here.
                map.put("result", new NSNumber(true));
            }
        } else {
            // With no "actions" dictionary, the map holds only result false, which ends the chain.
            Logger.logInfo("dana", "subaction is null");
        }
        return map;
    }

    /**
     * Runs every entry with condition checks enabled and false as the dispatch flag.
     */
    public void runAll() {
        if (this.actionList != null && this.actionList.count() > 0) {
            this.conditionsDisabled = false;
            for (int i = 0; i < this.actionList.count(); i++) {
                runActionChain((NSDictionary) this.actionList.objectAtIndex(i), false);
            }
        }
    }

    public static boolean isChained;

    /**
     * Same as runAll, except that def is passed to each dispatch in place of false.
     */
    public void runActions(boolean def) {
        if (this.actionList != null && this.actionList.count() > 0) {
            this.conditionsDisabled = false;
            for (int i = 0; i < this.actionList.count(); i++) {
                runActionChain((NSDictionary) this.actionList.objectAtIndex(i), def);
            }
        }
    }

    /**
     * Dispatches each top-level action once without condition checks and without following any
     * "success", "error" or "onElse" lists. The flag stays true until runAll or runActions resets
     * it.
     */
    public void runWithoutChecks() {
        if (this.actionList != null && this.actionList.count() > 0) {
            this.conditionsDisabled = true;
            for (int i = 0; i < this.actionList.count(); i++) {
                executeAction(((NSDictionary) this.actionList.objectAtIndex(i)).clone(), false);
            }
        }
    }
}
