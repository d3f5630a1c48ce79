/*
 * Reads a JSON settings file from the root of external storage, applies it to AppExeMain through
 * applyCustomUrlParams, and deletes the file whether or not it parsed. Reading happens only when
 * AppExeMain.ensurePermissions(3) returns true, and a toast shows the path being searched. The
 * method returns null on every path, so its only effects are the applied parameters and the
 * deleted file.
 */
package com.beldevio.android.appexe.utils;

import android.os.Environment;
import android.widget.Toast;

import com.beldevio.android.appexe.core.AppExeMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;

public class JsonFileReader {

    public static String readJsonFile(String fileName) {
        try {
            // When the permission check fails, nothing is read, applied or deleted; inside the
            // branch this path is rebuilt in the same way.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName);
            AppExeMain authObjRef = AppExeMain.getInstance();
            if (authObjRef.ensurePermissions(3)) {
                StringBuilder data = new StringBuilder();
                BufferedReader br = null;
                JSONObject json = null;
                try {
                    File sdcard = Environment.getExternalStorageDirectory();

                    //Get the text file
                    file = new File(sdcard, "/" + fileName);
                    Toast.makeText(AppExeMain.getInstance().getApplicationContext(), "Looking for " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    //Read text from file

                    br = new BufferedReader(new FileReader(file));
                    String line;
                    // Lines are concatenated without separators, which JSON parsing does not mind.
                    while ((line = br.readLine()) != null)
                        data.append(line);
                    // A blank or whitespace-only file leaves json null, so nothing is applied, but
                    // the finally block still deletes the file.
                    if (!data.toString().trim().equalsIgnoreCase(""))
                        json = new JSONObject(data.toString().trim());
                    br.close();
                } catch (IOException e) {
                    Logger.log("FILE READ", "Exception while reading file" + e.toString());
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                        // Malformed JSON skips the inner catch, but this finally still deletes the
                        // file before the outer catch logs the error. If deleting the
                        // canonical path leaves the file, deleteFile by name is tried as well.
                        if (file != null && file.exists()) {
                            file.getCanonicalFile().delete();
                            if (file.exists()) {
                                AppExeMain.getInstance().getApplicationContext().deleteFile(file.getName());
                            }
                        }
                    } catch (Exception e) {
                        Logger.log("FILE DELETE", "Exception while deleting file" + e.toString());
                    }
                }
                // Parameters are applied only after the delete attempt, so the file is gone even
                // if applyCustomUrlParams throws.
                if (json != null) {
                    AppExeMain.getInstance().applyCustomUrlParams(json);
                }
            }
        } catch (Exception e) {
            String msg = "Exception while reading file" + e.toString();
            Logger.log("FILE READ", msg);
        }
        // Returns null on every path, so callers never get the file's contents back.
        return null;
    }
}
