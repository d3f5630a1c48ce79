/*
 * Callback that fills a MobComboBox from remote database rows. Each row's display column goes into
 * items, and its key column maps to that text in the owner's valueMap, both read with brackets
 * removed from the column names. The placeholder, a new adapter and the initialValue selection are
 * then applied to owner.items. Success counts and errors are ignored.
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

/**
 * The fields are assigned by whoever creates the listener; there is no constructor.
 */
class RemoteComboRowsListener implements RemoteDBCallBackListener {
    MobComboBox owner;
    String displayColumn;
    String keyColumn;
    ArrayList items;

    @Override
    public void onSuccess(int rowsAffected) {

    }

    @Override
    public void onRowsResult(JSONArray result) {
        Logger.log("RemoteCombo", "" + result);
        for (int i = 0; i < result.length(); i++) {
            JSONObject fields;
            try {
                fields = result.getJSONObject(i);
                // A row missing either column is skipped silently.
                items.add(fields.getString(displayColumn.replace("[", "").replace("]", "")));
                owner.valueMap.put(fields.getString(keyColumn.replace("[", "").replace("]",
                        "")), fields.getString(displayColumn.replace("[", "").replace("]", "")));
            } catch (JSONException e) {
            }
        }
        if (owner.items != null && owner.placeholder != null) {
            owner.items.add(0, owner.placeholder);
        }
        owner.adapter = owner.new MyAdapter(AppExeMain.getInstance(), R.layout.spinner_row,
                R.id.textView1, owner.items);
        owner.spinner.setAdapter(owner.adapter);
        //selecting initial value
        if (owner.initialValue != null) {
            for (int i = 0; i < owner.items.size(); i++) {
                String item = (String) owner.items.get(i);
                String key = owner.findKeyForValue(item);
                if (key != null && owner.initialValue.equals(key)) {
                    owner.selectedIndex = "" + i;
                    break;
                }
            }
        }
        // selectedIndex keeps its earlier value when initialValue matches no entry.
        owner.spinner.setSelection(Integer.parseInt(owner.selectedIndex));
    }

    @Override
    public void OnErrorCallback(CommServerHandler.CommResult error) {

    }
}
