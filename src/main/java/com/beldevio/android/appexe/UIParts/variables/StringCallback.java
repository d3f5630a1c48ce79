/*
 * Receives a single string result, as TemplateResolver.setValue delivers it.
 */
package com.beldevio.android.appexe.UIParts.variables;

public interface StringCallback {

	public void onResult(String result);
}
