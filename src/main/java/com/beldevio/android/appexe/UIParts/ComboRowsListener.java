/*
 * Loads rows from a remote query into a MobEditableComboBox. onRowsResult appends each row's
 * display column to items and records it in the combo box's valueMap under the row's value column.
 * It then installs a new dropdown adapter and selects the combo box's initialValue if it matches
 * an item exactly. items, textField, valueField and comboBox must be set before rows arrive. The
 * success and error callbacks do nothing.
 */
package com.beldevio.android.appexe.UIParts;

import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ComboRowsListener implements RemoteDBCallBackListener {

    ArrayList items;
    String textField;
    String valueField;
    MobEditableComboBox comboBox;


    @Override
    public void onSuccess(int progress) {

    }

    @Override
    public void OnErrorCallback(CommServerHandler.CommResult errorResult) {

    }

    @Override
    public void onRowsResult(JSONArray recievedRows) {

        Logger.debug("RemoteCombo", "" + recievedRows);

        for (int i = 0; i < recievedRows.length(); i++) {
            try {
                JSONObject rowObject = recievedRows.getJSONObject(i);

                // Column names may be written in bracket form. Removing the brackets gives the
                // JSON key, so "[city]" reads the key "city". A row missing either key throws, and
                // the catch skips it.
                items.add(rowObject.getString(textField.replace("[",
                        "").replace("]", "")));

                comboBox.valueMap.put(rowObject.getString(valueField.replace("[",
                        "").replace("]", "")),
                        rowObject.getString(textField.replace("[",
                                "").replace("]", "")));


            } catch (JSONException e) {
            }
        }

        // The adapter is built over comboBox.items, so rows appear in the dropdown only when that
        // is the same list this listener filled.
        comboBox.adapter = comboBox.new MyAutoCompleteAdapter(AppExeMain.getInstance(),
                R.layout.spinner_editable_dropdown,
                R.id.textAutoComplete, comboBox.items);
        comboBox.autoCompleteView.setAdapter(comboBox.adapter);

        if (comboBox.initialValue != null) {

            for (int i = 0; i < comboBox.items.size(); i++) {

                if (comboBox.initialValue.equals(comboBox.items.get(i))) {

                    comboBox.selectedIndex = i + "";
                    comboBox.selectedText = comboBox.initialValue;
                    break;
                }
            }
        }

        if (!comboBox.selectedText.equalsIgnoreCase(""))
            comboBox.autoCompleteView.setText(comboBox.selectedText, false);

    }
}
