/*
 * Forwards each resolved template string to the switch view's setState without firing actions;
 * switchView must be set before onResult runs.
 */
package com.beldevio.android.appexe.UIParts;

import com.beldevio.android.appexe.UIParts.variables.StringCallback;

class SwitchStateCallback implements StringCallback {

    MobSwitchView switchView;
    /* (non-Javadoc)
     * @see com.beldevio.android.appexe.UIParts.variables.StringCallback#onResult(java.lang.String)
     */
    @Override
    public void onResult(String resolvedString) {
        switchView.setState(resolvedString, false);
    }
}
